/*
 * Servlet filter that, on each request, fills in OS-specific paths if they are still unset,
 * rereads a config file when it has changed, sets the request character encoding, and hands the
 * request to a module class loaded by reflection from a jar directory. Settings taken from the
 * config (encoding, debug flag, module class name, excluded extensions and the loaded Class) live
 * in the DfGlobalStored singleton, so later requests and reloads share them. Paths and the
 * container-type flag sit in instance fields. The map returned by the module's inspector method
 * decides what happens next: set headers, write a fixed body, send 403, redirect, or continue the
 * chain.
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
import java.util.List;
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

public class DfFilterJ implements Filter {
	FilterConfig filterConfig = null;
	/**
	 * Stays empty until the first request fills it, along with jarPath, jarFile and osName, based
	 * on the OS name. Because it is then non-empty, that step runs once per filter instance.
	 */
	String configFilePath = "";
	String jarPath = "";
	/**
	 * A jarfile line in the config replaces this value. The module is loaded only while this file
	 * exists.
	 */
	String jarFile = "/usr/local/deepfinder/lib/DfFilterJNew.jar";
	String moduleName = "DfFilterModule";
	String className ="";
	/**
	 * Only a config line naming both wastype and the container marker sets this. Nothing resets
	 * it, so a later config without that line keeps the old value.
	 */
	String wasType = "";
	boolean debugMod = false;
	int action = 0; 
	String osName = "";
	/**
	 * Overwritten on every request from the JVM's sun.arch.data.model property, for example "64",
	 * and passed to the module as a string.
	 */
	String osBit = "64";
	
	
	public void init(FilterConfig filterConfig) throws ServletException {

	}

	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain filterChain) throws IOException, ServletException {
		LibFilterI libFilter = NativeLoader.getInstance();
		String webType = ""; //pc or mobile
		String encoding = "";
		// These are copies of the shared settings. A reread jarfile line overwrites the local
		// className, but debugMod and debug keep this copy until the next request.
		encoding = DfGlobalStored.getInstance().getEncoding();
		debugMod = DfGlobalStored.getInstance().isDebugMod();
		className = DfGlobalStored.getInstance().getClassname();
		int debug = 0;
		if(debugMod) debug=1;
		
		// With no stored encoding yet, the JVM default becomes the stored value, so this branch is
		// taken only until something is stored.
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
		// Each entry is matched against the lowercased User-Agent. For example, "Mozilla/5.0
		// (Linux; Android 10)" contains "android" and is classed as MOBILE.
		String filter = "iphone|ipod|android|windows ce|blackberry|symbian|"
				+ "windows phone|webos|opera mini|opera mobi|"
				+ "polaris|iemobile|lgtelecom|nokia|sonyericsson|lg|samsung|unavailable";
		String[] filters = filter.split("\\|");
		if(debugMod) libFilter.LIBFILTER_WriteFilterLogMsg("[User-Agent: " + ((HttpServletRequest)request).getHeader("User-Agent") + "]"); //debug Msg
		
		String userAgent = ((HttpServletRequest)request).getHeader("User-Agent");
		// The first match sets MOBILE and stops the loop. No match, or a null User-Agent, leaves
		// PC.
		for (String tmp : filters) {
			if (userAgent != null && userAgent.toLowerCase().indexOf(tmp) != -1) {
				webType = "MOBILE";
				break;
			} else {
				webType = "PC";
			}
		}

		FileCheckUtil fcu = new FileCheckUtil();
		// The config is reread only when FileCheckUtil reports the file as new. Otherwise the
		// stored settings from the last read stay in force.
		boolean isNew = fcu.modifyDateChk(configFilePath);

		if (isNew) {
			try {
				// Clearing first means the except_ext lines from this read replace the old list
				// instead of adding to it.
				DfGlobalStored.getInstance().clearExceptExt();
				
				BufferedReader in = new BufferedReader(new FileReader(configFilePath));
				String s;
				// Lines are checked with plain substring tests, not parsed as XML, so any line
				// containing a keyword counts. Values are the text after the first '='.
				while ((s = in.readLine()) != null) {
					if (s.contains("wastype") && s.contains("JEUS")) {
						wasType = "JEUS";
					}
					// Any '1' anywhere on a line mentioning debug turns debug mode on, for example
					// debug="1".
					if (s.contains("debug")) {
						if(s.contains("1")){
							DfGlobalStored.getInstance().setDebugMod(true);
						} else {
							DfGlobalStored.getInstance().setDebugMod(false);
						}
					}
					if (s.contains("filter_encoding")) {
						// For filter_encoding="EUC-KR" the value is EUC-KR once quotes are removed
						// and it is trimmed. It is stored only when it differs from the current
						// encoding, ignoring case.
						if(!encoding.toLowerCase().equals(s.split("=")[1].replace("\"", "").trim().toLowerCase())) {
							encoding = s.split("=")[1].replace("\"", "").trim();
							DfGlobalStored.getInstance().setEncoding(s.split("=")[1].replace("\"", "").trim());
						}
					}
					if (s.contains("jarfile")) {
						// The module name is built from the part of the jar name after the marker.
						// For example, "/lib/DfFilterJNew.jar" splits into "/lib/" and "New.jar",
						// giving DfFilterModuleNew and the class com.df.main.DfFilterModuleNew.
						if (s.contains("DfFilterJ")) {
							String[] tempStr1 = s.split("=");
							String tmpjarFile = tempStr1[1].replace("\"", "").trim();
							jarFile = tmpjarFile;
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
						// This runs for every jarfile line. If a line matches neither marker, the
						// previous moduleName is kept.
						className = "com.df.main." + moduleName; // class type setting
						DfGlobalStored.getInstance().setClassname("com.df.main." + moduleName);
					}
					// except method ext set
					if (s.contains("except_ext")) {
						// The whole value is lowercased and trimmed before splitting on commas. So
						// except_ext="JSP,GIF" stores "jsp" and "gif", while "jsp, gif" stores
						// "jsp" and " gif".
						s = s.split("=")[1];
						s = s.replace("\"", "").trim().toLowerCase();
						String[] tempStr1 = s.split(",");
						for(int t1=0; t1<tempStr1.length; t1++){
							DfGlobalStored.getInstance().setExceptExt(tempStr1[t1]); 
						}
					}
				}
				in.close();

			} catch (IOException e) {
				// A read failure is only printed. Settings applied before the failure stay, and
				// the request continues.
				System.err.println(e);

			}

		}

			// If the stored encoding contains '_', the underscores are removed (for example
			// "_UTF-8" becomes "UTF-8") and the result is set only for mobile clients. Otherwise
			// the encoding is set for every client.
			if (DfGlobalStored.getInstance().getEncoding().contains("_")) { 
				if(debugMod) libFilter.LIBFILTER_WriteFilterLogMsg("[2 webType: " + webType + "]"); //debug Msg
				encoding = DfGlobalStored.getInstance().getEncoding().replace("_", "");
				if (webType.equals("MOBILE")) {
					request.setCharacterEncoding(encoding);
				}
			} else {
				if(debugMod) libFilter.LIBFILTER_WriteFilterLogMsg("[1 webType: " + webType + "]"); //debug Msg
				request.setCharacterEncoding(encoding);
			}


		//Security Start....
		HttpServletRequest req = (HttpServletRequest)request;
		HttpServletResponse res = (HttpServletResponse)response;
	
		try {
	
			File jar_file = new File(jarFile);
			
			boolean isExists = jar_file.exists(); 
			
			// With no module jar, the request passes down the chain without inspection.
			if(!isExists){
				if (debugMod)	libFilter.LIBFILTER_WriteFilterLogMsg(jarFile + " is not exist."); //debug Msg
				filterChain.doFilter(req, res);
			}else{
				//To check JAR file
				fcu = new FileCheckUtil();
				isNew = fcu.modifyDateChk(jarFile);
				Class clazz= null;
				// A new class loader is built only when the jar has changed. Otherwise the Class
				// stored by an earlier request is reused.
				if (isNew) {
					if(debugMod) libFilter.LIBFILTER_WriteFilterLogMsg("JAR file is changed."); //debug Msg
	
					ArrayList<URL> urls = new ArrayList<URL>();
					URLStreamHandler urlStreamHandler = null;
					File classPath = new File(jarPath);
					// The class path holds the jar directory itself plus each .jar file directly
					// inside it.
					urls.add(new URL(null, "file:" + classPath.getCanonicalPath() + File.separator, urlStreamHandler));
	
					// add JARS in the dir
					File[] files = classPath.listFiles();
					for (File file : files) {
						if (file.isFile() && file.getName().endsWith(".jar")) {
							urls.add(new URL(null, "file:" + file.getCanonicalPath(), urlStreamHandler));
						}
					}
					URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[urls.size()]));
					clazz = loader.loadClass(className); //string class name ==> class
					if(debugMod) libFilter.LIBFILTER_WriteFilterLogMsg(clazz.getName() + " reading...."); //debug Msg
					// One instance is created and thrown away, so a class that cannot be
					// constructed fails here, before it is stored for later requests.
					clazz.newInstance();
	
					DfGlobalStored.getInstance().setClazz(clazz);
				} 
				//DfFilterJ module execute
				clazz = DfGlobalStored.getInstance().getClazz();
				// A new module instance is made for every request. inspector is looked up by its
				// exact seven-parameter signature, and the int parameter receives the 0/1 debug
				// flag.
				Object obj = clazz.newInstance();
				
				Class[] args = new Class[]{
						ServletRequest.class, ServletResponse.class, 
						FilterChain.class, String.class,
						String.class, Integer.TYPE, List.class
				};
				Method method = clazz.getMethod("inspector", args);

				List<String> extList = DfGlobalStored.getInstance().getExceptExt();
				
				@SuppressWarnings("unchecked")
				Map<String, Object> result = (Map<String, Object>)method.invoke(obj, request, response,  filterChain, encoding, osBit, debug, extList);
				
				if(result != null){
					int r_action 	  = (Integer)result.get("action");
					String err404Str   = (String)result.get("err404Str");
					String err500Str   = (String)result.get("err500Str");
					String r_redirectStr = (String)result.get("redirectStr");
					
					int r_flag  		= (Integer)result.get("flag");
					String fixedResponse = (String)result.get("fixedResponse");
					String[] r_h_name	  = (String[])result.get("arrExName");
					String[] r_h_value   = (String[])result.get("arrExVal");
					
					// Header arrays take priority over the action code. When both are present, the
					// first five name/value pairs are applied, skipping empty names and null
					// values, before anything else is decided.
					if( r_h_name != null && r_h_value != null){
						for(int i=0;i<5;i++){ // 5개 정해져 있음
							if(!r_h_name[i].equals("") && r_h_value[i] != null)
								res.setHeader(r_h_name[i], r_h_value[i]); // Header Value 수정후 추가.
						}
						// With no fixed response, flushing commits the headers before the chain
						// runs. With a fixed response the flush is skipped, so the buffer can
						// still be reset.
						if(fixedResponse == null) res.flushBuffer(); // Header 나 Content 를 강제적으로 write 처리!!
					
						if(fixedResponse != null){ 
							if(!res.isCommitted()){
								// Action 5 discards buffered output and prints the fixed response
								// through the byte stream. Other actions write it through the
								// character writer.
								if(r_action==5){
									response.resetBuffer();
									ServletOutputStream so = response.getOutputStream();
									so.println(fixedResponse);
									response.flushBuffer();
								}else{
									response.getWriter().write(fixedResponse);
								}
							}
						}else {
							filterChain.doFilter(req, res); 
						}
					}else if(r_action == 3){
						// block
						if(!res.isCommitted()){
							// A block is sent only if the response is not yet committed. If it
							// already is, nothing is sent and the chain is not run.
							res.sendError(HttpServletResponse.SC_FORBIDDEN);
							return;
						}
					}else if(r_action != 4){
						// For actions other than 3 and 4, a non-empty fixed response is encoded
						// with the request encoding and written only for action 5; otherwise the
						// response is just flushed. A null fixed response continues the chain.
						if(fixedResponse != null){
							if(!fixedResponse.equals("")){
								if(!res.isCommitted()){
									if(r_action==5){
										response.resetBuffer();
										ServletOutputStream so = response.getOutputStream();
										so.write(fixedResponse.getBytes(encoding));
										response.flushBuffer();
									}else{
										response.flushBuffer();
									}
								}
							}else if(!res.isCommitted()){
								response.flushBuffer();
							}
						}else if(!res.isCommitted()){
							filterChain.doFilter(req, res);
						}
					}else if(!res.isCommitted()){
						// redirect, or 403 when no redirect target is given
						if(!r_redirectStr.equals("")){
							// When the container flag is set, a User-Agent containing the first
							// substring but not the second gets 403 instead of the redirect.
							if(wasType.equals("JEUS")){
								String ua = req.getHeader("User-Agent");
								if(ua.indexOf("Chrome") > -1){
									if(ua.indexOf("Edge") > -1){
										res.sendRedirect(r_redirectStr);
										return;
									}
									res.sendError(HttpServletResponse.SC_FORBIDDEN);
									return;
								}
								res.sendRedirect(r_redirectStr);
								return;
							}
							res.sendRedirect(r_redirectStr);
							return;
						}
						res.sendError(HttpServletResponse.SC_FORBIDDEN);
						return;
					}
					
				}
				

			}
			

		} catch (Exception e) {
			// Failures in loading, reflection or inspector all come out as a ServletException, so
			// the chain is not run for this request.
			throw new ServletException(e);
		}
		destroy();
	}
	
	public void destroy() {

	}


}
