/*
 * Each request re-resolves the platform's default paths and rereads the config file whenever
 * FileCheckUtil reports it changed, updating the shared encoding and debug flag. When the module
 * jar is reported changed, com.df.main.<moduleName> is loaded through a new URLClassLoader over
 * jarPath and cached in DfGlobalStored. A fresh instance of the cached class then has its
 * inspector method called reflectively. The returned map's action, redirectStr and fixedResponse
 * decide between a 403, a redirect, a written body or continuing the chain.
 */
package com.df.filter;

import com.df.utils.DfGlobalStored;
import com.df.utils.FileCheckUtil;
import com.df.utils.LibFilterI;
import com.df.utils.NativeLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DfFilterJ_1mod implements Filter{
	FilterConfig filterConfig = null;
	String configFilePath = "";
	String jarPath = "";
	String jarFile = "/usr/local/deepfinder/DfFilterJNew.jar";
	/**
	 * Gets the jar name's suffix appended during config parsing to form the simple class name
	 * loaded from the jar.
	 */
	String moduleName = "DfFilterModule";
	boolean debugMod = false;
	int action = 0;
	String osName  = "";
	String osBit  = "64";

	public DfFilterJ_1mod() {
	}
	
	public void init(FilterConfig filterConfig) throws ServletException {
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException{
		LibFilterI libFilter = NativeLoader.getInstance();
		String encoding = "";
		encoding = DfGlobalStored.getInstance().getEncoding();
		// Read before the config is parsed, so a debug change found below affects logging only
		// from the next request.
		debugMod = DfGlobalStored.getInstance().isDebugMod();
		
		int debug = 0;
		if(debugMod){
			debug = 1;
		}
		// With nothing stored yet, the JVM default encoding is used and stored for later requests.
		if(encoding == null) {
			encoding = System.getProperty("file.encoding");
			DfGlobalStored.getInstance().setEncoding(encoding);
		}
		if(configFilePath.equals("")){
			if(System.getProperty("os.name").toLowerCase().startsWith("window")){
				configFilePath = "C:\\DeepFinder\\conf\\config.xml";
				jarPath = "C:\\DeepFinder\\java\\";
				jarFile = "C:\\DeepFinder\\java\\DfFilterJNew.jar";
				osName = "win";
			} else {
				configFilePath = "/usr/local/deepfinder/conf/config.xml";
				jarPath = "/usr/local/deepfinder/lib/";
				jarFile = "/usr/local/deepfinder/lib/DfFilterJNew.jar";
				osName = "linux";
			}
		}
		osBit = System.getProperty("sun.arch.data.model");

		FileCheckUtil fcu = new FileCheckUtil();
		
		// The config is parsed only when modifyDateChk returns true for its path.
		boolean isNew = fcu.modifyDateChk(configFilePath);	
		if(isNew) {
			 BufferedReader in;
			try {
				in = new BufferedReader(new FileReader(configFilePath));
		     String line;

		     while ((line = in.readLine()) != null)
		     {
		    	 // Matching is by substring: any line containing "debug" turns the flag on if it
		    	 // has a "1" anywhere, else off.
		    	 if(line.contains("debug")) {
		    		 if(line.contains("1")) 
		    			 DfGlobalStored.getInstance().setDebugMod(true);
		    		 else 
		    			 DfGlobalStored.getInstance().setDebugMod(false);
		    	 }
		       // The value is the second '='-separated field with quotes removed and trimmed, e.g.
		       // filter_encoding="UTF-8" gives UTF-8. It is stored only when it differs from the
		       // current encoding ignoring case.
		       if(line.contains("filter_encoding") && (!encoding.toLowerCase().equals(line.split("=")[1].replace("\"","").trim().toLowerCase()))) {
		    	   //file encoding
		    	   encoding = line.split("=")[1].replace("\"","").trim();
		    	   DfGlobalStored.getInstance().setEncoding(line.split("=")[1].replace("\"","").trim());		    	   
		       }
		       
               if(line.contains("jarfile")) {
			    	   String[] nameParts = line.split("=");
			    	   String tmpjarFile = nameParts[1].replace("\"","").trim();
			    	   jarFile = tmpjarFile;
			    	   // The text after DfFilterJNew, minus ".jar", becomes the module suffix,
			    	   // e.g. /opt/lib/DfFilterJNew_2.jar gives DfFilterModule_2.
			    	   String[] nameParts2 = tmpjarFile.split("DfFilterJNew");
			    	   moduleName = "DfFilterModule".concat(nameParts2[1].replace(".jar", ""));
			    	  }
		     }
		     in.close();
				
			} catch (IOException e) {
				// A read failure is only printed, and the request goes on with the values already
				// held.
				System.err.println(e);
			}
			
			
		}
		// An encoding containing '_' is not applied to the request; inspector gets it with
		// underscores removed, e.g. "UTF_8" becomes "UTF8".
		if(!(DfGlobalStored.getInstance().getEncoding().contains("_"))) {
			request.setCharacterEncoding(encoding);
		} else {
			encoding = DfGlobalStored.getInstance().getEncoding().replace("_", "");
		}
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse res = (HttpServletResponse) response;
		try {
			File jar_file = new File(jarFile);
			boolean isExists = jar_file.exists();
			// Without the module jar the request continues unfiltered.
			if(!isExists) {
				if(debugMod) {
    				libFilter.LIBFILTER_WriteFilterLogMsg(jarFile + " is not exist.");
				}
				filterChain.doFilter(req, res);
			} else {
				fcu = new FileCheckUtil();
				// When the jar is unchanged, the class cached in DfGlobalStored by an earlier load
				// is reused.
				isNew = fcu.modifyDateChk(jarFile);
				if(isNew) {
                	if(debugMod) {
	    				libFilter.LIBFILTER_WriteFilterLogMsg("JAR file is changed.");
	    			}
                	ArrayList<URL> urls = new ArrayList<URL>();
                	URLStreamHandler streamHandler = null;
                	File classPath = new File(jarPath);
                    // The loader's class path is the jarPath directory plus each .jar directly
                    // inside it, each given as a file: URL of its canonical path.
                    urls.add(new URL(null, "file:" + classPath.getCanonicalPath() + File.separator, streamHandler));
                    for (File file : classPath.listFiles()) {
                        if (file.isFile() && file.getName().endsWith(".jar")) {
                            urls.add(new URL(null, "file:" + file.getCanonicalPath(), streamHandler));
                        }
                    }
                    URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[urls.size()]));

                    String className = "com.df.main."+moduleName;
                    Class clazz = loader.loadClass(className);
                    
                    
                    if(debugMod) {
	    				libFilter.LIBFILTER_WriteFilterLogMsg(clazz.getName() + " reading....");
	    			}
                    // An instance made here raises any constructor failure before the class is
                    // cached.
                    clazz.newInstance();
                    
                    DfGlobalStored.getInstance().setClazz(clazz);
				}


	            Class clazz = DfGlobalStored.getInstance().getClazz();
	            Object obj = clazz.newInstance();

	            // This must match inspector(ServletRequest, ServletResponse, FilterChain, String,
	            // String, int) exactly, or getMethod throws NoSuchMethodException.
	            Class args[] = new Class[6];
	            args[0] = ServletRequest.class;
	            args[1] = ServletResponse.class;
	            args[2] = FilterChain.class;
	            args[3] = String.class;
	            args[4] = String.class;
	            args[5] = int.class;



				Method method = clazz.getMethod("inspector", args);

				@SuppressWarnings("unchecked")
				Map<String, Object> result = (Map<String, Object>) method.invoke(obj, request, response, filterChain, encoding, osBit, debug);
				if(result != null) {
					// action and flag are unboxed from Integer, so a missing key throws here and
					// ends as a ServletException.
					int resultAction = (int) result.get("action");
					String err404Str = (String) result.get("err404Str");
					String err500Str = (String) result.get("err500Str");
					String redirectUrl = (String) result.get("redirectStr");
					int flag = (int) result.get("flag");
					String fixedResponse = (String) result.get("fixedResponse");
					
					// Action 3 sends 403. Action 4 redirects to redirectStr, or sends 403 when it
					// is empty. Either returns only if the response was not yet committed.
					if(resultAction == 3) {
						if(!res.isCommitted()){
							res.sendError(HttpServletResponse.SC_FORBIDDEN);
							return;
						}
					} else if(resultAction == 4) {
						if(!res.isCommitted()){
							if(!redirectUrl.equals("")) {
								res.sendRedirect(redirectUrl);
								
							} else {
								res.sendError(HttpServletResponse.SC_FORBIDDEN);
							}
							return;
						}
					} else {
						// For any other action, fixedResponse is written when present, otherwise
						// the chain runs; neither happens once the response is committed.
						if(fixedResponse != null) {
							if(!res.isCommitted()){
								response.getWriter().write(fixedResponse);
							}
						} else {
							if(!res.isCommitted()) 
								filterChain.doFilter(req, res);
						}							
					}
				}
			}
		} catch(Exception e) {
			// Failures in loading, reflection or the invoked module all surface as a
			// ServletException.
			throw new ServletException(e);
		}
		destroy();
	}

	public void destroy() {
	}
}
