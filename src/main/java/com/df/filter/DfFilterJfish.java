/*
 * Servlet filter like the other inspection filters, except that the jar and module class are
 * configurable and inspector is called statically. When config.xml is reported changed, its lines
 * update the shared debug flag and encoding in DfGlobalStored and this instance's jarFile and
 * moduleName. A missing jar sends the request straight down the chain. Otherwise a change to the
 * jar reloads com.df.main plus moduleName from all jars in jarPath and caches it in
 * DfGlobalStored. The map returned by inspector then decides among 403, redirect, a fixed response
 * body or continuing the chain.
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

public class DfFilterJfish implements Filter {
	FilterConfig filterConfig = null;
	String configFilePath = "";
	String jarPath = "";
	/**
	 * Defaults; the OS branch and any "jarfile" config line replace them, and they persist on this
	 * instance between requests.
	 */
	String jarFile = "/usr/local/deepfinder/lib/DfFilterJFish.jar";
	String moduleName = "DfFilterModule";
	boolean debugMod = false; // true : 1 , false : 0
	int action = 0;
	String osName = "";
	String osBit  = "64";

	public void init(FilterConfig filterConfig) throws ServletException
	{
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		
		LibFilterI libFilter = NativeLoader.getInstance();
		String encoding = "";
		encoding = DfGlobalStored.getInstance().getEncoding();
		this.debugMod = DfGlobalStored.getInstance().isDebugMod();
		int debug = 0;
		if ( this.debugMod) debug = 1;


		if ( encoding == null ) {
			encoding = System.getProperty("file.encoding");
			DfGlobalStored.getInstance().setEncoding(encoding);
		}

		
		// config 파일 위치 및 jarpath 설정
		if (this.configFilePath.equals("")) {
			if ( System.getProperty("os.name").toLowerCase().startsWith("window") ) {
				this.configFilePath = "C:\\DeepFinder\\conf\\config.xml";
				this.jarPath = "C:\\DeepFinder\\java\\";
				this.jarFile = "C:\\DeepFinder\\java\\DfFilterJFish.jar";
				this.osName = "win";
			}
			else {
				this.configFilePath = "/usr/local/deepfinder/conf/config.xml";
				this.jarPath = "/usr/local/deepfinder/lib/";
				this.jarFile = "/usr/local/deepfinder/lib/DfFilterJFish.jar";
				this.osName = "linux";
			}
		}
		
		// Null on JVMs that do not define sun.arch.data.model.
		this.osBit = System.getProperty("sun.arch.data.model");
		
		FileCheckUtil fcu = new FileCheckUtil();
		boolean isNew = fcu.modifyDateChk(this.configFilePath);
		BufferedReader in;
		String s;
		if (isNew) {
			try {
				in = new BufferedReader(new FileReader(this.configFilePath));
				while ((s = in.readLine()) != null) {
					if (s.contains("debug")) {
						if (s.contains("1"))
							DfGlobalStored.getInstance().setDebugMod(true);
						else
							DfGlobalStored.getInstance().setDebugMod(false);
					}
					// The value is the text after the first '=' with quotes removed and trimmed,
					// stored only when it differs, ignoring case, from the current encoding; a
					// matching line without '=' throws ArrayIndexOutOfBoundsException, which this
					// catch does not handle.
					if (s.contains("filter_encoding") && !encoding.toLowerCase().equals(s.split("=")[1].replace("\"", "").trim().toLowerCase())) {
						encoding = s.split("=")[1].replace("\"", "").trim();
						DfGlobalStored.getInstance().setEncoding(s.split("=")[1].replace("\"", "").trim());
					}
					// The module name is derived from the jar file name, e.g.
					// jarfile="/usr/local/deepfinder/lib/DfFilterJFish.jar" splits on "DfFilterJ"
					// into ".../lib/" and "Fish.jar", giving DfFilterModuleFish. A file named
					// DfFilterResin4.jar gives DfCauchoFilterModule4. A name matching neither
					// pattern leaves both fields unchanged.
					if (s.contains("jarfile")) {
						if( s.contains("DfFilterJ")){
							String[] tempStr1 = s.split("=");
							String tmpjarFile = tempStr1[1].replace("\"", "").trim();
							this.jarFile = tmpjarFile;
							String[] tempStr2 = tmpjarFile.split("DfFilterJ");
							this.moduleName = "DfFilterModule" + tempStr2[1].replace(".jar", "");
							System.out.println(">>>>>>> moduleName::   "+this.moduleName);
						}else if( s.contains("DfFilterResin")){
							String[] tempStr1 = s.split("=");
							String tmpjarFile = tempStr1[1].replace("\"", "").trim();
							this.jarFile = tmpjarFile;
							String[] tempStr2 = tmpjarFile.split("DfFilterResin");
							this.moduleName = "DfCauchoFilterModule" + tempStr2[1].replace(".jar", "");
							System.out.println(">>>>>>> moduleName::   "+this.moduleName);
						}
					}
				}
				in.close();
			} catch (IOException e) {
				System.err.println(e);
			}
		}
		// With an underscore in the stored encoding, the request encoding is left as is and the
		// name without underscores is passed to inspector.
		if(!DfGlobalStored.getInstance().getEncoding().contains("_")){
			request.setCharacterEncoding(encoding);
		} else {
			encoding = DfGlobalStored.getInstance().getEncoding().replace("_", "");
		}
		
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse res = (HttpServletResponse) response;

		File jar_file = null;
		
		try {
			jar_file = new File(this.jarFile);
			boolean isExists = jar_file.exists();
			
			// A missing jar skips inspection entirely: the request continues down the chain and
			// the method returns, so destroy() is not reached.
			if ( !isExists ) {
				if( this.debugMod )
					libFilter.LIBFILTER_WriteFilterLogMsg(this.jarFile + " is not exist.");
				chain.doFilter(req, res);
				return;
			}
			
				
			fcu = new FileCheckUtil();
			// The reload is keyed on the configured jar, but the loader below covers every jar in
			// jarPath; listFiles returns null when jarPath is not a readable directory.
			isNew = fcu.modifyDateChk(this.jarFile);
			if(isNew){
				if( this.debugMod )
					libFilter.LIBFILTER_WriteFilterLogMsg("JAR file is changed.");
				
				ArrayList<URL> urls = new ArrayList<URL>();
				URLStreamHandler streamHandler = null;
				
				// 동적으로 jar파일을 로딩하기 위한 부분
				File classPath = new File(this.jarPath);
				urls.add(new URL(null, "file:" + classPath.getCanonicalPath() + File.separator, streamHandler));
				File[] files = classPath.listFiles();
				
				for (File file : files) {
					if (file.isFile() && file.getName().endsWith(".jar")) {
						urls.add(new URL(null, "file:" + file.getCanonicalPath(), streamHandler));
					}
				}
				
				URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[urls.size()]));

				Class clazz = null;
				String className = "com.df.main." + this.moduleName;
				
				
				clazz = loader.loadClass(className);
				
				String strClassPath = System.getProperty("java.class.path");
				System.out.println("load class -> " + className );
				System.out.println("classpath  ->  " + strClassPath );

				if( this.debugMod ) 
					libFilter.LIBFILTER_WriteFilterLogMsg(clazz.getName() + " reading....");


				// A throwaway instance makes a failing constructor throw before the class is
				// cached.
				clazz.newInstance();
				
				DfGlobalStored.getInstance().setClazz(clazz);
				
			}

			Class clazz = DfGlobalStored.getInstance().getClazz();
			// Unlike DfFilterJ_win, the signature uses ServletRequest, ServletResponse and a
			// primitive int, so the cached class must declare inspector with exactly these types.
			Class args[] = new Class[6];
			args[0] = ServletRequest.class;
			args[1] = ServletResponse.class;
			args[2] = FilterChain.class;
			args[3] = String.class;
			args[4] = String.class;
			args[5] = int.class;
			Method method = clazz.getMethod("inspector", args);
			@SuppressWarnings("unchecked")
			Map<String, Object> result = (Map<String, Object>) method.invoke(clazz, request, response, chain, encoding, this.osBit, debug);
			
			if(result != null){
				// "action" and "flag" are unboxed, so a missing or null entry throws
				// NullPointerException, which becomes a ServletException.
				int r_action = (Integer) result.get("action");
				
				String err404Str = (String) result.get("err404Str");
				String err500Str = (String) result.get("err500Str");
				String r_redirectStr = (String) result.get("redirectStr");
				int fixedResponseFlag = (Integer) result.get("flag");
				String fixedResponse = (String) result.get("fixedResponse");
				
				// Action 3 sends 403 and action 4 redirects, or sends 403 when redirectStr is
				// empty. Any other action writes fixedResponse as the body when present and
				// otherwise continues the chain, always only if the response is not yet committed.
				if (r_action == 3) { // 차단
					if (!res.isCommitted()) {
						res.sendError(HttpServletResponse.SC_FORBIDDEN);
						return;
					}
				} else if (r_action == 4) { // 리다이렉션
					if (!res.isCommitted()) {
						if (!r_redirectStr.equals("")) {
							res.sendRedirect(r_redirectStr);
							return;
						} else {
							res.sendError(HttpServletResponse.SC_FORBIDDEN);
							return;
						}
					}
				} else {
					if( fixedResponse != null ){
						if (!res.isCommitted()) {
								// getWriter throws IllegalStateException if getOutputStream was
								// already used on this response.
								response.getWriter().write(fixedResponse);
						}
					} else {
							if (!res.isCommitted()) {
								chain.doFilter(req, res);
							}
					}
				}
			}
			
			
			
		} catch ( Exception e) {
			// Every failure, including exceptions from chain.doFilter and from inspector, is
			// rethrown wrapped in a ServletException.
			throw new ServletException(e);
		}
		destroy();
	}

	public void destroy() {
	}
}
