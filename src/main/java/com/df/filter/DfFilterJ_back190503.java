/*
 * Each request resolves platform paths, rereads the config when it changes and reloads the module
 * class through a URLClassLoader when the jar changes. The module's inspector method is then
 * called reflectively on a new instance. The config parse also reads a wastype line and a jarfile
 * line naming either a DfFilterJ or a DfFilterResin jar. The resulting class name is kept in
 * DfGlobalStored for later requests. If inspector returns header arrays, headers are set and the
 * action codes 3 and 4 are skipped; otherwise those codes choose 403 or redirect, and other
 * actions a body, a flush or the chain.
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
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Same flow as DfFilterJ, plus extra response headers, a byte-stream fixed response for
 * action 5, and a User-Agent rule for redirects when the wastype line matches.
 */
public class DfFilterJ_back190503 implements Filter{
	FilterConfig filterConfig = null;
	String configFilePath = "";
	String jarPath = "";
	String jarFile = "/usr/local/deepfinder/lib/DfFilterJNew.jar";
	String moduleName = "DfFilterModule";
	/**
	 * Fully qualified module class name; read from DfGlobalStored on every request and replaced
	 * whenever a jarfile line is parsed.
	 */
	String className = "";
	/**
	 * Becomes "JEUS" when a wastype line contains that text and is never cleared afterwards; it
	 * changes how action 4 redirects are sent.
	 */
	String wasType = "";
	boolean debugMod = false;
	int action = 0;
	String osName  = "";
	String osBit  = "64";

	public DfFilterJ_back190503() {
	}
	
	public void init(FilterConfig filterConfig) throws ServletException {
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException{
		LibFilterI libFilter = NativeLoader.getInstance();
		String encoding = "";
		encoding = DfGlobalStored.getInstance().getEncoding();
		debugMod = DfGlobalStored.getInstance().isDebugMod();
		// Because the name lives in DfGlobalStored, a config reread with no jarfile line keeps the
		// earlier name.
		className = DfGlobalStored.getInstance().getClassname();
		int debug = 0;
		if(debugMod){
			debug = 1;
		}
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
		
		boolean isNew = fcu.modifyDateChk(configFilePath);	
		if(isNew) {
			 BufferedReader in;
			try {
				in = new BufferedReader(new FileReader(configFilePath));
		     String line;

		     while ((line = in.readLine()) != null)
		     {
		    	 // Substring match: only a wastype line that also contains JEUS changes wasType.
		    	 if(line.contains("wastype")) {
			    	 if(line.contains("JEUS")) {
			    		 wasType = "JEUS";
			    	 }
		    	 }
				
		    	 if(line.contains("debug")) {
		    		 if(line.contains("1")) 
		    			 DfGlobalStored.getInstance().setDebugMod(true);
		    		 else 
		    			 DfGlobalStored.getInstance().setDebugMod(false);
		    	 }
		       if(line.contains("filter_encoding") && (!encoding.toLowerCase().equals(line.split("=")[1].replace("\"","").trim().toLowerCase()))) {
		    	   //file encoding
		    	   encoding = line.split("=")[1].replace("\"","").trim();
		    	   DfGlobalStored.getInstance().setEncoding(line.split("=")[1].replace("\"","").trim());
		       }
		       if(line.contains("jarfile")) {
		    	   // DfFilterJ is checked first, so a path containing both names counts as a
		    	   // DfFilterJ jar. For example, .../DfFilterJNew.jar splits to the suffix "New",
		    	   // giving DfFilterModuleNew.
		    	   if(line.contains("DfFilterJ")) {
			    	   String[] nameParts = line.split("=");
			    	   String tmpjarFile = nameParts[1].replace("\"","").trim();
			    	   jarFile = tmpjarFile;
			    	   String[] nameParts2 = tmpjarFile.split("DfFilterJ");
			    	   moduleName = "DfFilterModule".concat(nameParts2[1].replace(".jar", ""));
		    	   } else if (line.contains("DfFilterResin")) {

			    	   String[] nameParts = line.split("=");
			    	   String tmpjarFile = nameParts[1].replace("\"","").trim();
			    	   jarFile = tmpjarFile;
			    	   // Resin jars map to DfCauchoFilterModule plus the suffix, e.g.
			    	   // DfFilterResin2.jar gives DfCauchoFilterModule2.
			    	   String[] nameParts2 = tmpjarFile.split("DfFilterResin");
			    	   moduleName = "DfCauchoFilterModule".concat(nameParts2[1].replace(".jar", ""));
		    	   }
		    	   // Runs for every jarfile line, including one naming neither jar; the previous
		    	   // moduleName is then reused.
		    	   className = "com.df.main.".concat(moduleName);
		    	   DfGlobalStored.getInstance().setClassname("com.df.main.".concat(moduleName));
		       }
		     }
		     in.close();
				
			} catch (IOException e) {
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
				isNew = fcu.modifyDateChk(jarFile);
				if(isNew) {
                	if(debugMod) {
	    				libFilter.LIBFILTER_WriteFilterLogMsg("JAR file is changed.");
	    			}
                	ArrayList<URL> urls = new ArrayList<URL>();
                	URLStreamHandler streamHandler = null;
                	File classPath = new File(jarPath);
                    // The loader's class path is the jarPath directory plus each .jar directly
                    // inside it, as file: URLs of canonical paths.
                    urls.add(new URL(null, "file:" + classPath.getCanonicalPath() + File.separator, streamHandler));
                    for (File file : classPath.listFiles()) {
                        if (file.isFile() && file.getName().endsWith(".jar")) {
                            urls.add(new URL(null, "file:" + file.getCanonicalPath(), streamHandler));
                        }
                    }
                    URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[urls.size()]));

                    // Loads the name kept from config parsing rather than a fixed package plus
                    // module name.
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
					int resultAction = (int) result.get("action");
					String err404Str = (String) result.get("err404Str");
					String err500Str = (String) result.get("err500Str");
					String redirectUrl = (String) result.get("redirectStr");
					int flag = (int) result.get("flag");
					String fixedResponse = (String) result.get("fixedResponse");
					String[] arrExName = (String[]) result.get("arrExName");
					String[] arrExVal = (String[]) result.get("arrExVal");
					// When both header arrays are present, the action codes 3 and 4 are not
					// consulted at all.
					if(arrExName != null && arrExVal != null) {				
						// Exactly five slots are read, so each array needs at least five entries.
						// A slot with an empty name or a null value is skipped.
						for(int i= 0; i < 5; i++) {
							if(!arrExName[i].equals("") && arrExVal[i] != null) {
								res.setHeader(arrExName[i], arrExVal[i]);
							}
						}
						// flushBuffer commits the status and headers set so far, unless a fixed response follows.
						if(fixedResponse == null) res.flushBuffer();
						if(fixedResponse != null) {

							if(!res.isCommitted()){
								// Action 5 clears the buffer, writes the body plus a line
								// terminator through the byte stream and commits. Other actions
								// write the body unchanged through the writer.
								if(resultAction == 5) {
									response.resetBuffer();
									ServletOutputStream out = response.getOutputStream();
									out.println(fixedResponse);
									response.flushBuffer();

								} else {
									response.getWriter().write(fixedResponse);
								}
							}
						} else {
							// Runs after the headers were flushed, so the rest of the chain sees a
							// committed response.
							filterChain.doFilter(req, res);
						}
					} else {
						if(resultAction == 3) {
							if(!res.isCommitted()){
								res.sendError(HttpServletResponse.SC_FORBIDDEN);
								return;
							}
						} else if(resultAction == 4) {
							if(!res.isCommitted()){
								if(!redirectUrl.equals("")) {
									// For JEUS, a User-Agent containing "Chrome" is redirected
									// only if it also contains "Edge", otherwise it gets 403;
									// agents without "Chrome" are redirected. For example, a plain
									// Chrome agent gets 403.
									if(wasType.equals("JEUS")) {
										String ua = req.getHeader( "User-Agent" );
										if(ua.indexOf("Chrome") > -1) {
											if(ua.indexOf("Edge") > -1) {
												res.sendRedirect(redirectUrl);
											}else {
												res.sendError(HttpServletResponse.SC_FORBIDDEN);
											}
										} else {
											res.sendRedirect(redirectUrl);
										}
									} else {
										res.sendRedirect(redirectUrl);
									}
									
								} else {
									res.sendError(HttpServletResponse.SC_FORBIDDEN);
								}
								return;
							}
						} else {
							// Here a body is written only for action 5. A non-empty body with
							// another action, or an empty body, just flushes what is buffered, and
							// the chain is not called.
							if(fixedResponse != null) {
								if(!fixedResponse.equals("")) {
									if(!res.isCommitted()){
										if(resultAction == 5) {
											response.resetBuffer();
											ServletOutputStream out = response.getOutputStream();
											out.println(fixedResponse);
											response.flushBuffer();
										} else {
											response.flushBuffer();
										}
									}
								} else {
									if(!res.isCommitted())
										response.flushBuffer();
								}
	
							} else {
								// Only a null fixedResponse lets the request continue down the
								// chain.
								if(!res.isCommitted()) 
									filterChain.doFilter(req, res);
							}							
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
