/*
 * Servlet filter that fills in OS-specific paths if they are still unset, rereads a config file
 * line by line when it has changed, and applies the configured request encoding. It then calls a
 * module class loaded by reflection from a jar directory. Encoding, debug flag, module class name
 * and the loaded Class are kept in the DfGlobalStored singleton and shared across requests. Before
 * calling the module it wraps the request by content type, and the module's returned action
 * decides between 403, redirect, or continuing the chain.
 */
package com.df.filter;

import com.df.net.MultiReadHttpServletRequest;
import com.df.net.UrlencodedWrapper;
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
import java.util.Iterator;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DfFilterJ190411 implements Filter {
	FilterConfig filterConfig = null;
	/**
	 * Filled together with jarPath, jarFile and osName on the first request. Once non-empty, that
	 * step does not run again for this instance.
	 */
	String configFilePath = "";
	String jarPath = "";
	String jarFile = "/usr/local/deepfinder/lib/DfFilterJNew.jar";
	String moduleName = "DfFilterModule";
	String className ="";
	boolean debugMod = false;
	int action = 0; 
	String osName = "";
	/**
	 * Replaced on every request by the JVM's sun.arch.data.model value, for example "64".
	 */
	String osBit = "64";
	
	
	public void init(FilterConfig filterConfig) throws ServletException {

	}

	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain filterChain) throws IOException, ServletException {
		LibFilterI libFilter = NativeLoader.getInstance();
		String encoding = "";
		System.out.println("ddddddddddddddddddddddddddddd");
		encoding = DfGlobalStored.getInstance().getEncoding();
		debugMod = DfGlobalStored.getInstance().isDebugMod();
		className = DfGlobalStored.getInstance().getClassname();
		int debug = 0;
		if(debugMod) debug=1;
		
		// With no stored encoding, the JVM default is stored, so later requests skip this branch.
		if(encoding == null){
			encoding = System.getProperty("file.encoding");
			DfGlobalStored.getInstance().setEncoding(encoding); // query string encoding (default : system encoding)
		}
		
		if (configFilePath.equals("") ) {
			if (System.getProperty("os.name").toLowerCase().startsWith("window")) {
				//Windows
				configFilePath = "C:\\DeepFinder\\conf\\config.xml";
				jarPath = "C:\\DeepFinder\\java\\";
				jarFile = "C:\\DeepFinder\\java\\DfFilterJNew.jar";
				osName = "win"; 
			}else{
				//Linux
				configFilePath = "/usr/local/deepfinder/conf/config.xml";
				jarPath = "/usr/local/deepfinder/lib/";
				jarFile = "/usr/local/deepfinder/lib/DfFilterJNew.jar";
				osName = "linux";
			} 
		}
		osBit = System.getProperty("sun.arch.data.model");

		FileCheckUtil fcu = new FileCheckUtil();
		// The config is reread only when FileCheckUtil reports it as new. Otherwise the earlier
		// stored settings apply.
		boolean isNew = fcu.modifyDateChk(configFilePath);

		if (isNew) {
			try {
				
				BufferedReader in = new BufferedReader(new FileReader(configFilePath));
				String s;
				while ((s = in.readLine()) != null) {
					// Any line mentioning debug and containing a '1' anywhere turns debug mode on.
					if (s.contains("debug")) {
						if(s.contains("1")){
							DfGlobalStored.getInstance().setDebugMod(true);
						} else {
							DfGlobalStored.getInstance().setDebugMod(false);
						}
					}
					if (s.contains("filter_encoding") && s.contains("=")) {
						// The value is the text after the first '=', with quotes removed and
						// trimmed. For example, filter_encoding="UTF-8" gives UTF-8. It is stored
						// only if it differs ignoring case.
						if(!encoding.toLowerCase().equals(s.split("=")[1].replace("\"", "").trim().toLowerCase())) {
							encoding = s.split("=")[1].replace("\"", "").trim();
							DfGlobalStored.getInstance().setEncoding(s.split("=")[1].replace("\"", "").trim());
						}
					}
					if (s.contains("jarfile")) {
						System.out.println("AA");
						if (s.contains("DfFilterJ")) {
							System.out.println("BB");
							String[] tempStr1 = s.split("=");
							String tmpjarFile = tempStr1[1].replace("\"", "").trim();
							jarFile = tmpjarFile;
							// The module name comes from the text after the marker. For example,
							// "DfFilterJ2.jar" gives DfFilterModule2, and the class
							// com.df.main.DfFilterModule2.
							String[] tempStr2 = tmpjarFile.split("DfFilterJ");
							moduleName = "DfFilterModule" + tempStr2[1].replace(".jar", ""); // class type setting
							
						}
						else if(s.contains("DfFilterResin")) {
							String[] tempStr1 = s.split("=");
							String tmpjarFile = tempStr1[1].replace("\"", "").trim();
							jarFile = tmpjarFile;
							String[] tempStr2 = tmpjarFile.split("DfFilterResin");
							moduleName = "DfCauchoFilterModule" + tempStr2[1].replace(".jar", ""); // class type setting
							
						}
						
						// This runs for every jarfile line, so a line matching neither marker
						// reuses the previous moduleName.
						className = "com.df.main." + moduleName; // class type setting
						DfGlobalStored.getInstance().setClassname("com.df.main." + moduleName);
					}
				}
				in.close();

			} catch (IOException e) {
				// A read error is only printed. Values already applied stay.
				System.err.println(e);

			}

		}
			// Without '_', the encoding is set on the request. With '_', underscores are removed
			// (for example "_EUC-KR" becomes "EUC-KR") and only the module gets that name; the
			// request encoding is not set.
			if (!DfGlobalStored.getInstance().getEncoding().contains("_")) { 
				request.setCharacterEncoding(encoding);
			} else {
				encoding = DfGlobalStored.getInstance().getEncoding().replace("_", "");
			}


		//Security Start....
		HttpServletRequest req = (HttpServletRequest)request;
		HttpServletResponse res = (HttpServletResponse)response;
	
		try {
	
			File jar_file = new File(jarFile);
			
			boolean isExists = jar_file.exists(); 
			
			if(!isExists){
				if (debugMod)	libFilter.LIBFILTER_WriteFilterLogMsg(jarFile + " is not exist."); //debug Msg
				// With no module jar, the request passes through without inspection.
				filterChain.doFilter(req, res);
			}else{
				//To check JAR file
				fcu = new FileCheckUtil();
				isNew = fcu.modifyDateChk(jarFile);
				Class clazz= null;
				// A new class loader is built only when the jar has changed. Otherwise the stored
				// Class is reused.
				if (isNew) {
					if(debugMod) libFilter.LIBFILTER_WriteFilterLogMsg("JAR file is changed."); //debug Msg
	
					ArrayList<URL> urls = new ArrayList<URL>();
					URLStreamHandler urlStreamHandler = null;
					File classPath = new File(jarPath);
					// The class path is the jar directory plus each .jar file directly inside it.
					urls.add(new URL(null, "file:" + classPath.getCanonicalPath() + File.separator, urlStreamHandler));
	
					// add JARS in the dir
					File[] files = classPath.listFiles();
					for (File file : files) {
						if (file.isFile() && file.getName().endsWith(".jar")) {
							urls.add(new URL(null, "file:" + file.getCanonicalPath(), urlStreamHandler));
						}
					}
					URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[urls.size()]));
					System.out.println(className);
					clazz = loader.loadClass(className); //string class name ==> class
					if(debugMod) libFilter.LIBFILTER_WriteFilterLogMsg(clazz.getName() + " reading...."); //debug Msg
					// One instance is created and thrown away, so a class that cannot be
					// constructed fails before it is stored.
					clazz.newInstance();
	
					DfGlobalStored.getInstance().setClazz(clazz);
				} 
				//DfFilterJ module execute
				clazz = DfGlobalStored.getInstance().getClazz();
				// A fresh module instance is made for every request. inspector is matched on six
				// parameters, ending with the encoding, osBit and the 0/1 debug flag.
				Object obj = clazz.newInstance();
				
				Class[] args = new Class[]{
						ServletRequest.class, ServletResponse.class, FilterChain.class, String.class, String.class, Integer.TYPE
				};
				Method method = clazz.getMethod("inspector", args);
				
				System.out.println("before END -------------------------------------------- ");
				// These request attributes are printed to standard output on every request.
				String req_url = req.getRequestURI(); // url
				int req_urlsize = req_url.length(); // url
				String req_domain = req.getHeader("host");
				String req_content_type = req.getHeader("content-type");
				String req_query = req.getQueryString();
				String req_method = req.getMethod();
				
				System.out.println(req_method);
				System.out.println(req_url);
				System.out.println(req_urlsize);
				System.out.println(req_domain);
				System.out.println(req_content_type);
				System.out.println(req_query);

				MultiReadHttpServletRequest reqWrapper = null;
				UrlencodedWrapper reqWrapper2 = null;
				
				// Content types mentioning multi, xml, json or text (for example
				// multipart/form-data or application/json) get a MultiReadHttpServletRequest. Any
				// other non-null type gets a UrlencodedWrapper. A missing content type gets
				// neither.
				if(req_content_type != null) {
					if( req_content_type.toLowerCase().contains("multi") || req_content_type.toLowerCase().contains("xml") || req_content_type.toLowerCase().contains("json") || req_content_type.toLowerCase().contains("text")) {
					System.out.println("multi");
					reqWrapper = new MultiReadHttpServletRequest(req);
					
					}else {
						
						System.out.println("URL ----------------- s");
						reqWrapper2 = new UrlencodedWrapper(req);
						
						
						Map map = reqWrapper2.getOrgParameterMap();
						
						Iterator it = map.entrySet().iterator();
						
						// Builds a query-style string from the original parameter map using only
						// the first value of each name. For example, a=[1], b=[2,3] gives
						// "a=1&b=2&", in the map's iteration order.
						StringBuffer sb = new StringBuffer();
						while (it.hasNext()) {
						    Map.Entry entry = (Map.Entry) it.next();
						    Object key = entry.getKey();
						    String[] value = (String[]) entry.getValue();
						    
						    sb.append((String) key);
						    sb.append("=");
						    sb.append(value[0]);
						    sb.append("&");
						}
						System.out.println("URL ----------------- e");
					}
				} 

				// the module found above decides: 3 blocks, 4 redirects
				@SuppressWarnings("unchecked")
				Map<String, Object> result = (Map<String, Object>) method.invoke(obj, request, response, filterChain, encoding, osBit, debug);
				int r_action = (Integer) result.get("action");
				if (r_action == 3) {
					res.sendError(HttpServletResponse.SC_FORBIDDEN);
					return;
				} else if (r_action == 4) {
					res.sendRedirect((String) result.get("redirectStr"));
					return;
				}
				// Any action other than 3 or 4 continues the chain with the unwrapped request and
				// response.
				filterChain.doFilter(req, res);
				System.out.println("END -------------------------------------------- ");
			}
			

		} catch (Exception e) {
			// Loading, reflection and inspector failures are rethrown as a ServletException, so
			// the chain does not run for this request.
			throw new ServletException(e);
		}
		destroy();
	}
	
	public void destroy() {

	}

}
