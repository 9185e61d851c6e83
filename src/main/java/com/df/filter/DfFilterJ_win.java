/*
 * Per-request servlet filter that settles the request encoding and debug flag, then hands the
 * request to an inspector loaded at run time. Encoding, debug flag and the loaded class all live
 * in the DfGlobalStored singleton, so every request and thread shares them. When FileCheckUtil
 * reports config.xml changed, its lines are rescanned; when it reports DfFilterJNew.jar changed,
 * com.df.main.DfFilterModule is reloaded from all jars in the install directory and cached. Each
 * request then calls inspector reflectively on a new instance and acts on the "action" value in
 * the returned map, so a class must have been cached by a reload on this or an earlier request.
 */
package com.df.filter;

import com.df.utils.DfGlobalStored;
import com.df.utils.FileCheckUtil;
import com.df.utils.NativeLoader;
import com.df.utils.RuntimeJarLoader;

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


public class DfFilterJ_win implements Filter {
	FilterConfig filterConfig = null;
	
	String configFilePath = "";
	String jarPath = "";
	boolean debugMod = false; // true : 1 , false : 0
	int action = 0;
	String osName = "";
	/**
	 * The "64" default is replaced on every request by sun.arch.data.model, which is null on JVMs
	 * that do not define it.
	 */
	String osBit  = "64";

	public DfFilterJ_win() {
		super();
	}

	public void init(FilterConfig filterConfig) throws ServletException {
		System.out.println("#### init ####");
	}

	public void destroy() {
        System.out.println("#### destroy ####");
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		
		// The returned handle is not kept.
		NativeLoader.getInstance();
		String encoding = "";
		encoding = DfGlobalStored.getInstance().getEncoding();
		this.debugMod = DfGlobalStored.getInstance().isDebugMod();
		int debug = 0;
		if ( this.debugMod) debug = 1;
		
		// First request only: falls back to the JVM's file.encoding and stores it, so later
		// requests find a non-null value.
		if ( encoding == null ) {
			encoding = System.getProperty("file.encoding");
			DfGlobalStored.getInstance().setEncoding(encoding);
		}

		// config 파일 위치 및 jarpath 설정
		if (this.configFilePath.equals("")) {
			if ( System.getProperty("os.name").toLowerCase().startsWith("window") ) {
				this.configFilePath = "C:\\DeepFinder\\conf\\config.xml";
				this.jarPath = "C:\\DeepFinder\\java\\";
				this.osName = "win";
			}
			else {
				this.configFilePath = "/usr/local/deepfinder/conf/config.xml";
				this.jarPath = "/usr/local/deepfinder/lib/";
				this.osName = "linux";
			}
		}
		
		this.osBit = System.getProperty("sun.arch.data.model");
		
		FileCheckUtil fcu = new FileCheckUtil();
		// The config file is rescanned only when modifyDateChk returns true for it.
		boolean isNew = fcu.modifyDateChk(this.configFilePath);
		BufferedReader in;
		String s;
		if (isNew) {
			try {
				in = new BufferedReader(new FileReader(this.configFilePath));
				while ((s = in.readLine()) != null) {
					// A plain line scan, not XML parsing: any line containing "debug" sets the
					// global flag to whether the line contains a '1' anywhere, e.g. debug="1"
					// gives true, debug="0" gives false. The local debug value for this request is
					// already fixed, so the change shows from the next request.
					if (s.contains("debug")) {
						if (s.contains("1"))
							DfGlobalStored.getInstance().setDebugMod(true);
						else
							DfGlobalStored.getInstance().setDebugMod(false);
					}
					// The value is the text after the first '=' with quotes removed and trimmed,
					// e.g. filter_encoding="UTF-8" gives UTF-8; it is stored only when it differs,
					// ignoring case, from the current encoding. A matching line without '=' throws
					// ArrayIndexOutOfBoundsException, which the IOException catch does not handle.
					if (s.contains("filter_encoding")
							&& !encoding.toLowerCase().equals(
									s.split("=")[1].replace("\"", "").trim()
											.toLowerCase())) {
						encoding = s.split("=")[1].replace("\"", "").trim();
						DfGlobalStored.getInstance().setEncoding(
								s.split("=")[1].replace("\"", "").trim());
					}
				}
				in.close();
			} catch (IOException e) {
				System.err.println(e);
			}
		}
		// An underscore in the stored encoding works as a marker: the request's encoding is left
		// as is and the name without underscores is passed to inspector, e.g. "_UTF-8" becomes
		// "UTF-8".
		if(!DfGlobalStored.getInstance().getEncoding().contains("_")){
			request.setCharacterEncoding(encoding);
		} else {
			encoding = DfGlobalStored.getInstance().getEncoding().replace("_", "");
		}
		
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse res = (HttpServletResponse) response;
		
		try{
			fcu = new FileCheckUtil();
			// The reload is keyed on this one jar's check, although the class loader built below
			// covers every jar in jarPath.
			isNew = fcu.modifyDateChk(this.jarPath+"DfFilterJNew.jar");
			if(isNew){
				System.out.println("changed !!");
				
				// 동적으로 jar파일을 로딩하기 위한 부분
				RuntimeJarLoader.loadJarIndDir(this.jarPath);
				
				ArrayList<URL> urls = new ArrayList<URL>();
				URLStreamHandler streamHandler = null;
				File classPath = new File(this.jarPath);
				// The directory itself goes first, with a trailing separator so loose class files
				// resolve, then each .jar file. listFiles returns null when jarPath is not a
				// readable directory, and the loop then throws NullPointerException, which ends up
				// as a ServletException.
				urls.add(new URL(null, "file:" + classPath.getCanonicalPath() + File.separator, streamHandler));
				File[] files = classPath.listFiles();
				for (File file : files) {
					if (file.isFile() && file.getName().endsWith(".jar")) {
						urls.add(new URL(null, "file:" + file.getCanonicalPath(), streamHandler));
					}
				}
				
				
				// class 를 검사하기 위한 부분
				URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[urls.size()]));

				String className = "com.df.main.DfFilterModule";
				
				Class clazz = loader.loadClass(className);
				
				// loadClass reports a missing class by throwing ClassNotFoundException, which
				// reaches the catch below.
				if( clazz == null ) {
					System.out.println("######################  NULL");
				} else {
					System.out.println("######################  NOT NULL");
				}
				
				Method [] methods = clazz.getDeclaredMethods();
				

				// Prints the return and parameter types of each declared method to stdout; nothing
				// else uses them.
				for (int i = 0; i < methods.length; i++) {

				    Class [] params = methods[i].getParameterTypes();
				    
				    System.out.println("return:  " + methods[i].getReturnType().getName());
				    for (int j = 0; j < params.length; j++) {
					System.out.println("     param : " + params[j].getName());
				    }
				    
				}
				
				// A throwaway instance makes a failing constructor throw before the class is
				// cached.
				clazz.newInstance();
				
				DfGlobalStored.getInstance().setClazz(clazz);
				
			}
			else{
				System.out.println("nothing changed !!");
			}
			

			Class clazz = DfGlobalStored.getInstance().getClazz();
			// A fresh inspector instance is created for every request.
			Object obj = clazz.newInstance();
			
			// getMethod finds only a public inspector with exactly these parameter types; the last
			// is Integer, so the int debug value is boxed when invoked.
			Class args[] = new Class[6];
			args[0] = HttpServletRequest.class;
			args[1] = HttpServletResponse.class;
			args[2] = FilterChain.class;
			args[3] = String.class;
			args[4] = String.class;
			args[5] = Integer.class;
			Method method = clazz.getMethod("inspector", args);
			@SuppressWarnings("unchecked")
			Map<String, Object> result = (Map<String, Object>) method.invoke(obj, req, res, chain, encoding, this.osBit , debug);
			
			// A null result ends processing: the chain is not continued and the response is left
			// untouched.
			if(result != null){
				HttpServletRequest rst_req = (HttpServletRequest) result.get("request");
				HttpServletResponse rst_res = (HttpServletResponse) result.get("response");
				int rst_action = (Integer) result.get("action");
				
				System.out.println("service filter ::  rst_action :: " + rst_action);
				
				String rst_err404Str = (String) result.get("err404Str");
				String rst_err500Str = (String) result.get("err500Str");
				String rst_redirectStr = (String) result.get("redirectStr");
				

				System.out.println("##############################  rst_action >>>>>>>>>>>>  " + rst_action);
				
				// 정탐 or 비대상
				if (rst_action == 1) {
					// Actions 1 and 9 continue the chain with the original req and res; actions 3
					// and 4 act on the response returned in the map. Any other value, or a
					// committed response under 3 or 4, falls through without continuing the chain.
					chain.doFilter(req, res);
				}
				else if (rst_action == 3) { // 차단
					if (!rst_res.isCommitted()) {
						rst_res.sendError(HttpServletResponse.SC_FORBIDDEN);
						return;
					}
				} else if (rst_action == 4) { // 특정화면
					if (!rst_res.isCommitted()) {
						// A null redirectStr throws NullPointerException, which is wrapped below.
						if (!rst_redirectStr.equals("")) {
							rst_res.sendRedirect(rst_redirectStr);
							return;
						} else {
							rst_res.sendError(HttpServletResponse.SC_FORBIDDEN);
							return;
						}
					}
				}else if (rst_action == 9) { // 오탐
					chain.doFilter(req, res);
				}
				
			}
			
		}
		catch(Exception e){
			// Every failure, including reflection errors and exceptions thrown inside
			// chain.doFilter, is rethrown wrapped in a ServletException.
			throw new ServletException(e);
		}
		
			
		
		// destroy() here only prints a line; it runs at the end of each request that does not
		// return early.
		destroy();
	}
}
