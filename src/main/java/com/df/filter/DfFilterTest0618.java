/*
 * Servlet filter that passes each HTTP request, and for GET and POST the captured response, to a
 * native policy library through JNA structures, then blocks, redirects or lets the request through
 * based on the numeric codes the library returns. doFilter rereads a config file when
 * FileCheckUtil reports a change and stores the encoding, debug flag and skipped extensions in the
 * DfGlobalStored singleton; requests for skipped extensions then go straight down the chain. It
 * fills a RequestInfoStruct with fixed-size NUL-terminated byte buffers and header pointer arrays
 * and calls CheckPolicyOnPreProc. For POST bodies and GET JSON bodies it then fills a PostInfo and
 * calls CheckPolicyOnPrePost and CheckPolicyOnPostData. After the chain writes into a capture
 * wrapper, CheckPolicyOnSendResponse and CheckPolicyOnSendRawData run, returned extra headers are
 * copied onto the response, and the filter writes the body itself.
 */
package com.df.filter;

import com.df.net.DfHttpServletRequestWrapper;
import com.df.net.DfResponseWrapperResin;
import com.df.net.MultiReadHttpServletRequest;
import com.df.net.UrlencodedWrapper;
import com.df.structureVO.ExportPropertyStruct;
import com.df.structureVO.PostFormData;
import com.df.structureVO.PostInfo;
import com.df.structureVO.RequestInfoStruct;
import com.df.utils.DfGlobalStored;
import com.df.utils.FileCheckUtil;
import com.df.utils.LibFilterI;
import com.df.utils.NativeLoader;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.StringArray;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

/**
 * One instance handles every request, so the fields below are shared between concurrent calls, and
 * each call to doFilter overwrites them.
 */
public class DfFilterTest0618 implements Filter{
	
	/**
	 * Copied from DfGlobalStored at the start of each request and only read afterwards, so a debug
	 * flag changed in the config file takes effect from the next request on.
	 */
	boolean debugMod = false; 
	
	/**
	 * Charset used to decode request bodies when the request declares none; it comes from
	 * DfGlobalStored, the JVM's file.encoding, or the config file's filter_encoding entry, in that
	 * order of override.
	 */
	private String encoding = "";
	
	/**
	 * Left empty until the first request, which picks the Windows or Linux config path from the
	 * os.name property.
	 */
	String configFilePath = "";
	
	String osName = "";
	/**
	 * Overwritten on every request with sun.arch.data.model; "64" or "32" later selects an 8- or
	 * 4-byte stride when reading pointers out of the JNA StringArray.
	 */
	String osBit = "64";
	/**
	 * Upper-cased value of the config file's wastype entry; it is only written to the debug log.
	 */
	String wasType = "";
	

	/**
	 * Rebuilt on every request as the context path plus "/DfError"; it is the redirect target
	 * whenever a check fails and the library supplied no page of its own.
	 */
	String df_errPage = "";
	
	/**
	 * Does nothing; every setting is read lazily inside doFilter.
	 */
	public void init(FilterConfig config) throws ServletException {
		
	}

	/**
	 * Runs the checks in a fixed order: config reload, extension skip, header collection,
	 * pre-processing check, body checks, downstream chain, then response checks. Each check may
	 * end the request with a redirect or a 403 before the next one runs.
	 */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
		// the request's own state: one filter instance serves every request at once
		String ori_encoding = "";
		String webType = "PC";
		String err500Str = "";
		String err404Str = "";
		String redirectStr = "";
		
		//0 : Request ->로그 생성여부설정
		encoding = DfGlobalStored.getInstance().getEncoding();
		// This reads the flag before the config file is reread, so the value set further down
		// reaches only later requests.
		debugMod = DfGlobalStored.getInstance().isDebugMod();
		// When nothing is stored yet, the JVM default charset is used and saved so later requests
		// find it.
		if(encoding == null){
			encoding = System.getProperty("file.encoding"); 
			DfGlobalStored.getInstance().setEncoding(encoding);
		}
		
		// The empty string is the "not yet chosen" marker; once set, the path is never recomputed.
		if(configFilePath.equals("")){
			if(System.getProperty("os.name").toLowerCase().startsWith("window")) {	// Window
				configFilePath = "C:\\DeepFinder\\conf\\config.xml"; 
				osName = "win";
			}else{   																// Linux
				configFilePath = "/usr/local/deepfinder/conf/config.xml"; 
				osName = "linux";
			}
		}
		
		// Read on every request; any value other than "64" or "32" leaves pointerSize at 0 when
		// the header arrays are built.
		osBit = System.getProperty("sun.arch.data.model");
		FileCheckUtil fcu = new FileCheckUtil();
		// The config file is parsed only when modifyDateChk returns true; otherwise the values
		// already in DfGlobalStored and the fields are reused.
		boolean isModified = fcu.modifyDateChk(configFilePath);
		
		if(isModified){
			BufferedReader in = null;
			try{
				in = new BufferedReader(new FileReader(configFilePath));
				String s;
				// Each line is matched by substring, so one line can trigger several of the
				// branches below, and the value is whatever follows the first '=', with quotes
				// removed and trimmed.
				while( (s = in.readLine()) != null) {
					
					// For example, wastype="resin" gives RESIN.
					if(s.contains("wastype")){ wasType = s.split("=")[1].replace("\"", "").trim().toUpperCase(); }
					// Any line containing "debug" turns debug on if it contains the character 1
					// anywhere, for example debug="1", and off otherwise.
					if(s.contains("debug")){
						if(s.contains("1")){
							DfGlobalStored.getInstance().setDebugMod(true);
						}
						else{
							DfGlobalStored.getInstance().setDebugMod(false);
						}
					}
					// The stored encoding is replaced only when the new value differs ignoring
					// case; the original case of the new value is kept.
					if(s.contains("filter_encoding")){
						if(!encoding.toLowerCase().equals(s.split("=")[1].replace("\"", "").trim().toLowerCase())){
							encoding = s.split("=")[1].replace("\"", "").trim();
							DfGlobalStored.getInstance().setEncoding(encoding);
						}
					}
					// The stored list is cleared before refilling, so removing an extension from
					// the config file takes effect at the next reload.
					if(s.contains("except_ext")){
						DfGlobalStored.getInstance().clearExceptExt();
						s = s.split("=")[1];
						s = s.replace("\"","").trim().toLowerCase();
						// The whole value is lower-cased and split on commas; for example,
						// except_ext="GIF,png" stores "gif" and "png".
						String[] exceptArr = s.split(",");
						for(int t1 = 0; t1 < exceptArr.length; t1++){
							DfGlobalStored.getInstance().setExceptExt(exceptArr[t1]);
						}
					}
					
				}
				in.close();
			}
		catch (IOException e) {
			System.err.println(e);
		} finally {
			if (in != null) {                    
				try {
					in.close(); 
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}	
	}
		
	System.out.println("@@@@@22@@@@@@@@@@@@@@@@@@@@@ "+request.getCharacterEncoding());
	
	// When the request declares no charset, the filter's encoding is set on the request and also
	// remembered as ori_encoding, which later decodes raw bodies.
	ori_encoding = request.getCharacterEncoding();
	if(ori_encoding == null || ori_encoding.equals("")){
		request.setCharacterEncoding(encoding);
		ori_encoding = encoding;
	} 
	
		//1.1 : LibFilter Instance 생성
		LibFilterI libFilter = NativeLoader.getInstance();
		//1.2 : Http 요청 헤더처리를 위한 선언
		HttpServletRequest req= (HttpServletRequest) request;
		HttpServletResponse res = (HttpServletResponse) response;
		
		// Every debug log call below goes through the native library, so logging needs the library
		// instance obtained just above.
		if(debugMod) libFilter.LIBFILTER_WriteFilterLogMsg("======================================       REQUEST       ======================================");
		//2.1:RequestInfo Test를 위한 Method, Url, queryString, user-agent 추출		
		String req_method =  req.getMethod();
		String req_content_type = req.getHeader("content-type");
		String req_content_length = req.getHeader("content-length");
		String req_user_agent = req.getHeader("User-Agent");
		
		int req_urlsize = 0;
		byte req_method_type = 0;
		
		String req_domain = req.getHeader("host");
		String req_remote_ip = req.getRemoteAddr();
		// Kept as the fallback when no configured real-IP header yields an address.
		String req_remote_ip_org = req.getRemoteAddr();
		String req_url = req.getRequestURI();
		// This length is of the full URI before any truncation and is passed to the library as
		// nUrlLineSize.
		req_urlsize = req_url.length();
		String req_referer = req.getHeader("referer"); 
		// Missing referer and host become empty strings so the fixed-size buffers below can be
		// filled without null checks.
		if(req_referer == null){
			req_referer = "";
		}
		if(req_domain == null){
			req_domain = "";
		}
		
		String req_query = req.getQueryString();
		String req_protocol = req.getProtocol();  
		String req_cookie = req.getHeader("cookie");
		String req_boundary = "";
		
		// Set before any check can fail, because every failure branch below may redirect here.
		df_errPage = req.getContextPath() + "/DfError"; 

		if(debugMod && !wasType.equals("")){ libFilter.LIBFILTER_WriteFilterLogMsg(" WasType: {" + wasType + "}"); }
		if(debugMod){ libFilter.LIBFILTER_WriteFilterLogMsg(" WebType: {" + webType + "}"); }
		if(debugMod){ libFilter.LIBFILTER_WriteFilterLogMsg(" Request METHOD: {" + req.getMethod() + "} URI:{" + req.getRequestURI() + "  (LEN : " + req_urlsize + " )}  "); }
		if(debugMod){ libFilter.LIBFILTER_WriteFilterLogMsg(" Request PROTOCOL - {" + req.getProtocol() + "} "); }
		if(debugMod){ libFilter.LIBFILTER_WriteFilterLogMsg(" Request QUERY - {" + req.getQueryString() + "} "); }
       
        System.out.println("http method ::   "+req_method);
        System.out.println("http content type ::   "+req_content_type);

        // The user agent is lower-cased and matched by substring against these tokens; for
        // example, "Mozilla/5.0 (Linux; Android 10)" contains "android" and sets MOBILE. webType
        // is only logged.
        String filter = "iphone|ipod|android|windows ce|blackberry|symbian|windows phone|webos|opera mini|opera mobi|polaris|iemobile|lgtelecom|nokia|sonyericsson|lg|samsung|unavailable|okhttp/3.12.1";
        String[] filters = filter.split("\\|");

        if (req_user_agent != null) {
            for (String tmp : filters) {
                if ( req_user_agent.toLowerCase().indexOf(tmp) != -1) {
                    webType = "MOBILE";
                    break;
                }
            }
        } else {
            webType = "PC";
        }
		
		ExportPropertyStruct.ByReference exportProperty = new ExportPropertyStruct.ByReference();
		// The three configured real-IP header names come back from the library; unset entries are
		// null and set ones carry a leading "null" text, which the loops below strip.
		String[] realIpList = checkAgentProperties(libFilter, exportProperty);

		for(int iptext = 0; iptext < realIpList.length; iptext++){
			if(realIpList[iptext] != null){
				if(debugMod){ libFilter.LIBFILTER_WriteFilterLogMsg(" Real ip Text: {" + realIpList[iptext] + "}"); }
			}	
		}
		
		//2-2. 예외처리 확장자 검사 
		boolean extchk_flg = false;
        // Path parameters are removed before the extension is taken; for example,
        // "/static/app.JS;jsessionid=ab" becomes "/static/app.JS" and yields "js".
        String extPath = req_url.replaceAll(";[^/]*", "");
        // With no dot, lastIndexOf returns -1 and the whole path becomes ext, such as
        // "/app/login", which matches no listed extension.
        String ext = extPath.substring(extPath.lastIndexOf(".") + 1, extPath.length());
        if(ext.contains("?")){ext = ext.split("\\?")[0];}
        
        ext = ext.toLowerCase();
        
        if(ext != null && !ext.equals("")){
        	List<String> extList = DfGlobalStored.getInstance().getExceptExt();
        	if(extList.size() > 0){
        		for(int chkext = 0; chkext < extList.size(); chkext++){
        			if(extList.get(chkext) != null && !extList.get(chkext).equals("")){
        				if(ext.equals(extList.get(chkext))){
        					extchk_flg = true;
        					break;
        				}
        			}
        		}
        	}
        	// css and js are skipped even when absent from the configured list; swf is skipped
        	// whenever req_referer is non-null, which it always is after the empty-string default
        	// above.
        	if(!extchk_flg){
	        	if(ext.equals("css") || ext.equals("js")){
		        	extchk_flg = true;
		        }
	        	if(req_referer != null && ext.equals("swf")){
	        		extchk_flg = true;
	        	}
        	}
        }
        
        // Skipped requests reach the chain with the original request and response, with no native
        // check and no capture.
        if(extchk_flg){
        	if(debugMod){ libFilter.LIBFILTER_WriteFilterLogMsg(" >>>>>>>> Except Inspection URI: (" + req.getMethod() + ") " + req.getRequestURI() + " <<<<<<<<" );}
			filterChain.doFilter(req, res);
			return;
        }
		
		// 3. get request header info
		StringBuffer req_header = new StringBuffer();
		
		ArrayList List_HeaderName =new ArrayList();
		ArrayList List_HeaderValue =new ArrayList();
		
		// Holds, per lower-cased header name, the client address taken from a configured real-IP
		// header.
		Map<String, String> realIpListMap = new HashMap<String, String>();
		Enumeration requestHeaderNames = req.getHeaderNames();
		while (requestHeaderNames.hasMoreElements()) {  
			String headerName = (String) requestHeaderNames.nextElement(); 
				
			Enumeration headers = req.getHeaders(headerName);  
				
				while (headers.hasMoreElements()) { 
					String headerValue = (String) headers.nextElement(); 
					req_header.append(headerName + ": ");
					req_header.append(headerValue + "\n");
					List_HeaderName.add(headerName);
					List_HeaderValue.add(headerValue);
				
					//realIp(x-forwarded-for) client IP
					for(int i = 0; i < realIpList.length; i++){
						if(realIpList[i] != null){
							if(headerName != null && realIpList[i].replace("null", "").equalsIgnoreCase(headerName)){
								if(headerValue.contains(",")){
									req_remote_ip = headerValue.split(",")[0];
								}else{
									req_remote_ip = headerValue;
								}
								realIpListMap.put(headerName.toLowerCase(), req_remote_ip);	
							}
						}	
					}

					if(debugMod){ libFilter.LIBFILTER_WriteFilterLogMsg(" Request HEADER [] - {" + headerName + "} : {" + headerValue + "} "); }	
				}	
			}
			
		// The address finally used is the first configured name, in list order, whose key is found
		// in the map. The lookup uses the configured name as given, while the map keys were
		// lower-cased.
		for(int q = 0; q < realIpList.length; q++){
			if(realIpList[q] != null){
				String tmpKey = realIpList[q].replace("null", "");
				String tmpValue = realIpListMap.get(tmpKey);
				if(tmpValue != null && !tmpValue.equals("")){
					req_remote_ip = tmpValue;
					break;
				}
			}
		}
		
		// Falls back to getRemoteAddr when a matched header carried an empty value.
		if(req_remote_ip == null || req_remote_ip.equals("")){ req_remote_ip = req_remote_ip_org; }
			
		
		//JNA Class 형식으로 SetString하여 데이터 전송 
		RequestInfoStruct.ByReference requestInfo = new RequestInfoStruct.ByReference();
		
		// The boundary is the text after the first '=' in the second ';' part; for example,
		// "multipart/form-data; boundary=XYZ" gives "XYZ".
		if(req_content_type != null){
			if(req_content_type.toLowerCase().contains("multipart")){
				req_boundary = req_content_type.split(";")[1].split("=")[1];				
			}	
		}else{
			req_content_type = "";
		}
		
		// Method codes passed to the library: GET 1, POST 2, HEAD 3, anything else 0.
		if(req_method != null){
			if(req_method.toUpperCase().equals("GET")){
				req_method_type = 1;
			}else if(req_method.toUpperCase().equals("POST")){
				req_method_type = 2;
			}else if(req_method.toUpperCase().equals("HEAD")){
				req_method_type = 3;
			}else{
				req_method_type = 0;
			}
		}else{
			req_method_type = 0;
		}
	
		requestInfo.nUrlLineSize = req_urlsize;
		requestInfo.cMethod = req_method_type;					 	
		
		// Each string is cut to one byte less than its buffer so setString's terminating NUL fits;
		// getByteArray then copies the whole buffer, zeros included, into the struct's byte array.
		Memory mDomain = new Memory(128);
		if(req_domain.length() > 127){req_domain = req_domain.substring(0, 127);}
		mDomain.setString(0, req_domain); 
		requestInfo.szDomain = mDomain.getByteArray(0, 128);
		
		// Up to 20 characters of address plus the terminating NUL.
		Memory mRemoteIP = new Memory(21);   
		if(req_remote_ip.length() > 20){req_remote_ip = req_remote_ip.substring(0, 20);}
		mRemoteIP.setString(0, req_remote_ip);
		requestInfo.szRemoteIP = mRemoteIP.getByteArray(0, 21);
	
		Memory mMethod = new Memory(16);  
		if(req_method.length() > 15){req_method = req_method.substring(0, 15);}
		mMethod.setString(0, req_method);
		requestInfo.szMethod  =  mMethod.getByteArray(0, 16);
        
		Memory mFixedURI = new Memory(2560);
		if(req_url.length() > 2559){req_url = req_url.substring(0, 2559);}
		mFixedURI.setString(0, req_url);
		requestInfo.szFixedURI = mFixedURI.getByteArray(0, 2560);
        
		// The real file name and the three redirect page fields start empty; the library may fill
		// the redirect fields during the pre-processing check, and they are read back afterwards.
		Memory mRealFileName = new Memory(1024);
		mRealFileName.setString(0, "");
		requestInfo.szRealFileName = mRealFileName.getByteArray(0, 1024);
        
		Memory mContentType = new Memory(256);
		if(req_content_type.length() > 255){req_content_type = req_content_type.substring(0, 255);}
		mContentType.setString(0, req_content_type);
		requestInfo.szContentType = mContentType.getByteArray(0, 256);
     
		//--------------------------------------------------
		Memory mRequestURI = new Memory(4096);         
		// Path and query are joined with '?'; for example, "/a" and "x=1" give "/a?x=1", and a
		// missing query leaves the path alone.
		String mRequestURIStr = req_query == null ? req_url : req_url+"?"+req_query;  
		if(mRequestURIStr.length() > 4095){mRequestURIStr = mRequestURIStr.substring(0, 4095);}
		mRequestURI.setString(0, mRequestURIStr);  
		requestInfo.szRequestURI = mRequestURI.getByteArray(0, 4096);
     
		requestInfo.szCookie = req_cookie; 
        
		Memory mReferer = new Memory(1024);  
		if(req_referer.length() > 1023){req_referer = req_referer.substring(0, 1023);}
		mReferer.setString(0, req_referer);
		requestInfo.szReferer = mReferer.getByteArray(0, 1024);
		
		Memory mRedirPg01 = new Memory(256);
		mRedirPg01.setString(0, "");    
		requestInfo.szRedirPg01 = mRedirPg01.getByteArray(0, 256);
        
		Memory mRedirPg02 = new Memory(256);
		mRedirPg02.setString(0, "");
		requestInfo.szRedirPg02 = mRedirPg02.getByteArray(0, 256);
		
		Memory mRedirPg03 = new Memory(256);
		mRedirPg03.setString(0, "");
		requestInfo.szRedirPg03 = mRedirPg03.getByteArray(0, 256);
		
		Memory mRedirArgs = new Memory(1024);
		mRedirArgs.setString(0, "");
		requestInfo.szRedirArgs = mRedirArgs.getByteArray(0, 1024);
        
		// The raw header built next starts with the request line, such as "GET /a?x=1 HTTP/1.1",
		// followed by the collected header lines.
		requestInfo.szQueryString = req_query;
     
		//raw data(req_header) 합침(메소드+ 전체) 
		requestInfo.szRawHeader =  req_method+" "+req_url + (req_query == null ? "" : "?" + req_query)+" "+req_protocol+"\n"+ req_header.toString();
	 		 					          
		// Slot num of a StringArray sits at byte offset pointerSize*num, so this stride must match
		// the JVM's pointer width.
		int pointerSize = 0;
		if(osBit.equals("64")){ pointerSize = 8; }
		else if(osBit.equals("32")){ pointerSize = 4; }
		
		// The StringArray instances must stay referenced until the native calls finish, because
		// the struct stores pointers into their memory.
		String[] arr_HeaderName = (String[]) List_HeaderName.toArray(new String[0]);
		StringArray strArr_HeaderName = new StringArray(arr_HeaderName);
		// One slot of the struct's array is held back so a null pointer can end the list; for
		// example, with three header values, slots 0 to 2 get pointers and slot 3 gets null.
		int headerNameLimit = Math.min(arr_HeaderName.length, requestInfo.szHeaderName.length - 1);
		for(int num = 0 ; num<headerNameLimit ; num++){ 
			requestInfo.szHeaderName[num] = strArr_HeaderName.getPointer(pointerSize * num);
		}
		// This is false only when the struct's array has no slots, making the limit -1.
		if(headerNameLimit >= 0){
			requestInfo.szHeaderName[headerNameLimit] = null;
		}
		
		String[] arr_HeaderValue = (String[]) List_HeaderValue.toArray(new String[0]); 
		StringArray strArr_HeaderValue = new StringArray(arr_HeaderValue);
		int headerValueLimit = Math.min(arr_HeaderValue.length, requestInfo.szHeaderValue.length - 1);
		for(int num = 0 ; num<headerValueLimit; num++){
			requestInfo.szHeaderValue[num] = strArr_HeaderValue.getPointer(pointerSize * num);
		}
		if(headerValueLimit >= 0){
			requestInfo.szHeaderValue[headerValueLimit] = null;
		}
		
		// 4. checkPolicyOnPreProc (Client 접근 허용/차단 검사)
		int CheckPolicyOnPreProc_rtn = libFilter.LIBFILTER_CheckPolicyOnPreProc(requestInfo);
		
		// Each redirect field is read as a NUL-terminated byte string: the first zero byte gives
		// its length. If no zero byte is found, or the first byte is zero, the result is the empty
		// string.
		int redirectLength = 0;
		
		for(int i = 0; i < requestInfo.szRedirPg01.length; i++){
			if(requestInfo.szRedirPg01[i] == 0){
				redirectLength = i;
				break;
			}
		}
		
		if(redirectLength > 0){
			// The bytes are decoded with the platform default charset.
			err404Str = new String(requestInfo.szRedirPg01, 0, redirectLength);
		}else{
			err404Str = "";
		}
		
		redirectLength = 0;
		for(int i = 0; i < requestInfo.szRedirPg02.length; i++){
			if(requestInfo.szRedirPg02[i] == 0){
				redirectLength = i;
				break;
			}
		}
		if(redirectLength > 0){
			err500Str = new String(requestInfo.szRedirPg02, 0, redirectLength);
		}else{
			err500Str = "";
		}
		redirectLength = 0;
		for(int i = 0; i < requestInfo.szRedirPg03.length; i++){
			if(requestInfo.szRedirPg03[i] == 0){
				redirectLength = i;
				break;
			}
		}
		if(redirectLength > 0){
			redirectStr = new String(requestInfo.szRedirPg03, 0, redirectLength);
		}else{
			redirectStr = "";
		}
		
		
		// Code 1 is the only result not logged.
		if(debugMod && !Integer.toString(CheckPolicyOnPreProc_rtn).equals("1")){
			  libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnPreProc): "+CheckPolicyOnPreProc_rtn);
		}
        
		// Codes handled throughout this method: 0 and any unknown value redirect to the library's
		// error page, or to df_errPage if none was given; 1, 2 and 5 continue; 3 sends 403; 4
		// redirects to the third redirect page or sends 403 if none. For 3 and 4 on an already
		// committed response, and for 3 when sendError throws, processing continues.
		if(CheckPolicyOnPreProc_rtn == 0){
        	if(!err500Str.equals("")){
				res.sendRedirect(err500Str);
        	}else{
        		res.sendRedirect(df_errPage);
        	}
            return;
        }else if ((CheckPolicyOnPreProc_rtn == 1) || (CheckPolicyOnPreProc_rtn == 2)){
        }else if (CheckPolicyOnPreProc_rtn == 3){
        	if (!res.isCommitted()){
        		try {
        			res.sendError(HttpServletResponse.SC_FORBIDDEN);  
        			return;
        		} 
        		catch (Exception e) {}
			}
		}else if (CheckPolicyOnPreProc_rtn == 4){
			if (!res.isCommitted()){
				if(!redirectStr.equals("")){
					res.sendRedirect(redirectStr);
					return;
				}else{
					res.sendError(HttpServletResponse.SC_FORBIDDEN);
					return;
				} 
			}
		}else if (CheckPolicyOnPreProc_rtn == 5){
        }else{
        	if(!err500Str.equals("")){
				res.sendRedirect(err500Str);
        	}else{
        		res.sendRedirect(df_errPage);
        	}
            return;
        }
		
		  // 5. Post data 분석을 위한 처리: getBody() - POST Data check 검사

		int reqBodysize = 0;
		// These wrappers are chosen by body type below and later passed to the chain in place of
		// req, so the downstream code still gets a readable body after the filter has consumed it.
		String reqBody = "";
        //JNA Class 형식으로SetString하여 데이터 전송 
        PostInfo.ByReference postInfo = new PostInfo.ByReference();
        DfHttpServletRequestWrapper reqWrapper = null;
		MultiReadHttpServletRequest multireqWrapper =null;
		UrlencodedWrapper urlreqWrapper = null;
               
		// The method comparison is case-sensitive here, unlike the method code mapping above.
		if(req_method.equals("POST")){
			
			if(req_content_type.toLowerCase().contains("multipart")){
                  
                  multireqWrapper = new MultiReadHttpServletRequest(req);
                  // Bodies of 150000000 bytes or more are passed down unchecked, and the response
                  // is not captured. Content-Length must parse as a long, or a
                  // NumberFormatException is thrown.
                  if(req_content_length != null && Long.parseLong(req_content_length) >= 150000000){
                	  System.out.println(" >>>>>>>> File size is too large !! <<<<<<<<");
                	  filterChain.doFilter(multireqWrapper, res);
                	  return;
                  }
                  // Reads the whole body into memory before any check.
                  byte[] reqBodyarr = IOUtils.toByteArray(multireqWrapper.getInputStream());
           
                  reqBodysize = reqBodyarr.length;
                  // An empty body is sent as a null pointer with size 0.
                  if(reqBodyarr.length == 0){
                     postInfo.pPostData = null;
                  }
                  else{
                     // The native copy lives as long as ptr does, which postInfo keeps alive
                     // through both checks.
                     Pointer ptr = new Memory(reqBodyarr.length);
                     ptr.write(0, reqBodyarr, 0, reqBodyarr.length);
                     postInfo.pPostData = ptr ;
                     ptr.clear(0);
                  }
                  
                  reqBody = new String(reqBodyarr);
                  if(debugMod){ libFilter.LIBFILTER_WriteFilterLogMsg(" boundary: " +req_boundary); }
                  postInfo.nStartSec = 0;
                  postInfo.nStartUSec = 0;
                  postInfo.nPostAttackCheck = 0;
                  postInfo.nCurRecvLen = 0;
                  // Content type codes sent in PostInfo: 1 multipart, 3 urlencoded, 5 any other
                  // body.
                  postInfo.cContentType = 1;
                  // This parse cannot overflow int in this branch, because larger bodies already
                  // returned above the 150000000 cap.
                  if(req_content_length != null){ postInfo.nContentSize = Integer.parseInt(req_content_length); }
                  else{ postInfo.nContentSize = 0; }
                              
                  Memory mBoundary = new Memory(256);
                  mBoundary.setString(0, req_boundary);
                  postInfo.szBoundary = mBoundary.getByteArray(0, 256);
                  postInfo.nBoundarySize = req_boundary.length();
                  postInfo.nPostDataSize = reqBodysize;    
                         
                  PostFormData postData = new PostFormData();
                  postInfo.FormData= postData;
                  
                  // Same code mapping as the pre-processing check; a blocked result ends the
                  // request before the chain runs.
                  int CheckPolicyOnPrePost_rtn = libFilter.LIBFILTER_CheckPolicyOnPrePost(requestInfo, postInfo);
                  
                  if(debugMod && !Integer.toString(CheckPolicyOnPrePost_rtn).equals("1")){
                	  libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnPrePost): "+CheckPolicyOnPrePost_rtn);
                  }
                  if(CheckPolicyOnPrePost_rtn == 0){
                	  if(!err500Str.equals("")){
                		  res.sendRedirect(err500Str);
                	  }else{
                		  res.sendRedirect(df_errPage);
                	  }
                	  return;
                  }else if ((CheckPolicyOnPrePost_rtn == 1) || (CheckPolicyOnPrePost_rtn == 2)){
                  }else if (CheckPolicyOnPrePost_rtn == 3){
                	  if (!res.isCommitted()){
                		  try {
                			  res.sendError(HttpServletResponse.SC_FORBIDDEN);
                			  return;
                		  }
                		  catch (Exception e) {}
                	  }
                  }else if (CheckPolicyOnPrePost_rtn == 4){
                	  if (!res.isCommitted()){
                		  if(!redirectStr.equals("")){
                			  res.sendRedirect(redirectStr);
                			  return;
                		  }else{
                			  res.sendError(HttpServletResponse.SC_FORBIDDEN);
                			  return;
                		  }
                	  }
                  }else if (CheckPolicyOnPrePost_rtn == 5){
                  }else{
                	  if(!err500Str.equals("")){
                		  res.sendRedirect(err500Str);
                	  }else{
                		  res.sendRedirect(df_errPage);
                	  }
                	  return;
                  }
                  
                  // The body check runs only after the pre-post check has passed, with the same
                  // code mapping.
                  int CheckPolicyOnPostData_rtn = libFilter.LIBFILTER_CheckPolicyOnPostData(requestInfo,postInfo);
                  if(debugMod && !Integer.toString(CheckPolicyOnPostData_rtn).equals("1")){
                	  libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnPostData): "+CheckPolicyOnPostData_rtn);
                  }
                  
                  if(CheckPolicyOnPostData_rtn == 0){
                	  if(!err500Str.equals("")){
                		  res.sendRedirect(err500Str);
                	  }else{
                		  res.sendRedirect(df_errPage);
                	  }
                	  return;
                  }else if ((CheckPolicyOnPostData_rtn == 1) || (CheckPolicyOnPostData_rtn == 2)){
                  }else if (CheckPolicyOnPostData_rtn == 3){
                	  if (!res.isCommitted()){
                		  try {
                			  res.sendError(HttpServletResponse.SC_FORBIDDEN);
                			  return;
                		  }
                		  catch (Exception e) {}
                	  }
                  }else if (CheckPolicyOnPostData_rtn == 4){
                	  if (!res.isCommitted()){
                		  if(!redirectStr.equals("")){
                			  res.sendRedirect(redirectStr);
                			  return;
                		  }else{
                			  res.sendError(HttpServletResponse.SC_FORBIDDEN);
                			  return;
                		  }
                	  }
                  }else if (CheckPolicyOnPostData_rtn == 5){
                  }else{
                	  if(!err500Str.equals("")){
                		  res.sendRedirect(err500Str);
                	  }else{
                		  res.sendRedirect(df_errPage);
                	  }
                	  return;
                  }
			}
			
			else if(req_content_type.toLowerCase().contains("urlencoded")){
				urlreqWrapper = new UrlencodedWrapper(req);
				// The body sent for checking is rebuilt from the parameter map rather than read
				// raw, and only the first value of each name is kept; for example, a=[1,2] and
				// b=[x] give "a=1&b=x" in the map's iteration order.
				Map map = urlreqWrapper.getOrgParameterMap();
	
				Iterator it = map.entrySet().iterator();
				StringBuffer sb = new StringBuffer();
				
				while(it.hasNext()){
					Map.Entry entry = (Map.Entry) it.next();
					Object key = entry.getKey();
					String[] value = (String[]) entry.getValue();
					sb.append((String) key);
					sb.append("=");
					sb.append(value[0]);
					sb.append("&");
				}
				
				reqBody = sb.toString();
				   
				// estimated byte size: Hangul syllables count as 3, others as 2; the buffer takes the real length
				int checkSize = 0;
				for(int i=0;i<sb.toString().length();i++){
					if(sb.toString().charAt(i) >= 0xAC00 && sb.toString().charAt(i) <= 0xD743){
						checkSize +=3;
					}else{
						checkSize +=2;
					}
				}
				
				// Removes the trailing '&' added after the last pair; an empty map leaves the
				// empty string unchanged.
				if(reqBody.length() > 0){
					reqBody = reqBody.substring(0, reqBody.length()-1);
				}else{
					reqBody = reqBody.substring(0, reqBody.length());
				}
				
				// The size is in bytes of the platform default charset, and one extra byte is
				// reserved for the NUL that setString writes.
				reqBodysize = reqBody.getBytes().length;
				
				Pointer ptr = null;
				ptr = new Memory(reqBodysize+1);
				postInfo.pPostData = ptr;
				ptr.clear(0);
				ptr.setString(0,reqBody); 
				
				postInfo.cContentType = 3;
				postInfo.nStartSec = 0;
				postInfo.nStartUSec = 0;
				postInfo.nPostAttackCheck = 0;
				postInfo.nCurRecvLen = 0;

				if(req_content_length != null){ postInfo.nContentSize = Integer.parseInt(req_content_length); }
				else{ postInfo.nContentSize = 0; }
				
				Memory mBoundary = new Memory(256);
				mBoundary.setString(0, req_boundary);
				postInfo.szBoundary = mBoundary.getByteArray(0, 256);
				postInfo.nBoundarySize = req_boundary.length();
				postInfo.nPostDataSize = reqBodysize;    
				                
				PostFormData postData = new PostFormData();
				postInfo.FormData= postData;
				
				// Same two-stage check and code mapping as the multipart branch.
				int CheckPolicyOnPrePost_rtn = libFilter.LIBFILTER_CheckPolicyOnPrePost(requestInfo, postInfo);
				
				if(debugMod && !Integer.toString(CheckPolicyOnPrePost_rtn).equals("1")){
					libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnPrePost): "+CheckPolicyOnPrePost_rtn);
				}
				if(CheckPolicyOnPrePost_rtn == 0){
		        	if(!err500Str.equals("")){
						res.sendRedirect(err500Str);
		        	}else{
		        		res.sendRedirect(df_errPage);
		        	}
		            return;
		        }else if ((CheckPolicyOnPrePost_rtn == 1) || (CheckPolicyOnPrePost_rtn == 2)){
		        }else if (CheckPolicyOnPrePost_rtn == 3){
		        	if (!res.isCommitted()){
		        		try {
		        			res.sendError(HttpServletResponse.SC_FORBIDDEN);  
		        			return;
		        		} 
		        		catch (Exception e) {}
					}
				}else if (CheckPolicyOnPrePost_rtn == 4){
					if (!res.isCommitted()){
						if(!redirectStr.equals("")){
							res.sendRedirect(redirectStr);
							return;
						}else{
							res.sendError(HttpServletResponse.SC_FORBIDDEN);
							return;
						} 
					}
				}else if (CheckPolicyOnPrePost_rtn == 5){
		        }else{
		        	if(!err500Str.equals("")){
						res.sendRedirect(err500Str);
		        	}else{
		        		res.sendRedirect(df_errPage);
		        	}
		            return;
		        }
				
				int CheckPolicyOnPostData_rtn = libFilter.LIBFILTER_CheckPolicyOnPostData(requestInfo,postInfo);
				if(debugMod && !Integer.toString(CheckPolicyOnPostData_rtn).equals("1")){
					libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnPostData): "+CheckPolicyOnPostData_rtn);
				}

				if(CheckPolicyOnPostData_rtn == 0){
		        	if(!err500Str.equals("")){
						res.sendRedirect(err500Str);
		        	}else{
		        		res.sendRedirect(df_errPage);
		        	}
		            return;
		        }else if ((CheckPolicyOnPostData_rtn == 1) || (CheckPolicyOnPostData_rtn == 2)){
		        }else if (CheckPolicyOnPostData_rtn == 3){
		        	if (!res.isCommitted()){
		        		try {
		        			res.sendError(HttpServletResponse.SC_FORBIDDEN);  
		        			return;
		        		} 
		        		catch (Exception e) {}
					}
				}else if (CheckPolicyOnPostData_rtn == 4){
					if (!res.isCommitted()){
						if(!redirectStr.equals("")){
							res.sendRedirect(redirectStr);
							return;
						}else{
							res.sendError(HttpServletResponse.SC_FORBIDDEN);
							return;
						} 
					}
				}else if (CheckPolicyOnPostData_rtn == 5){
		        }else{
		        	if(!err500Str.equals("")){
						res.sendRedirect(err500Str);
		        	}else{
		        		res.sendRedirect(df_errPage);
		        	}
		            return;
		        }
			}		
			
           	else{
           		// Other POST bodies are read whole as text through the wrapper, which is later
           		// passed to the chain.
           		reqWrapper = new DfHttpServletRequestWrapper(req);
           		String deStr = reqWrapper.getBody();
           		
           		if(deStr != null && !deStr.equals("")){
           			try {
						// Every '%' is escaped before decoding, so percent sequences stay literal
						// while '+' still becomes a space; for example, "a=50%+b" becomes
						// "a=50%25+b" and then "a=50% b".
						reqBody = URLDecoder.decode(deStr.replace("%", "%25"),ori_encoding);
					} 
           			catch (UnsupportedEncodingException e) {
						throw e;
					}
           		}else{
           			reqBody = "";
           		}
           		
              	int checkSize = 0;
              	for(int i=0;i<reqBody.length();i++){
              		if(reqBody.charAt(i) >= 0xAC00 && reqBody.charAt(i) <= 0xD743){
              			checkSize +=3;
              		}else{
              			checkSize +=2;
              		}
              	}
           
              	// Size and buffer follow the same rule as the urlencoded branch: default-charset
              	// bytes plus one for the terminating NUL.
              	reqBodysize = reqBody.getBytes().length;
              	
              	Pointer ptr = null;
              	ptr = new Memory(reqBodysize+1);
              	postInfo.pPostData = ptr;
              	ptr.clear(0);
              	ptr.setString(0,reqBody); 
              
              
              	postInfo.cContentType = 5;
                postInfo.nStartSec = 0;
                postInfo.nStartUSec = 0;
                postInfo.nPostAttackCheck = 0;
                postInfo.nCurRecvLen = 0;
              
                if(req_content_length != null){ postInfo.nContentSize = Integer.parseInt(req_content_length); }
                else{ postInfo.nContentSize = 0; }
              
                Memory mBoundary = new Memory(256);
                mBoundary.setString(0, req_boundary);
                postInfo.szBoundary = mBoundary.getByteArray(0, 256);
                postInfo.nBoundarySize = req_boundary.length();
                postInfo.nPostDataSize = reqBodysize;    
            
                PostFormData postData = new PostFormData();
                postInfo.FormData= postData;	
                
                // Same two-stage check and code mapping as the other body branches.
                int CheckPolicyOnPrePost_rtn = libFilter.LIBFILTER_CheckPolicyOnPrePost(requestInfo, postInfo);
				
				if(debugMod && !Integer.toString(CheckPolicyOnPrePost_rtn).equals("1")){
					libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnPrePost): "+CheckPolicyOnPrePost_rtn);
				}
				
				System.out.println(CheckPolicyOnPrePost_rtn);
				
				if(CheckPolicyOnPrePost_rtn == 0){
		        	if(!err500Str.equals("")){
						res.sendRedirect(err500Str);
		        	}else{
		        		res.sendRedirect(df_errPage);
		        	}
		            return;
		        }else if ((CheckPolicyOnPrePost_rtn == 1) || (CheckPolicyOnPrePost_rtn == 2)){
		        }else if (CheckPolicyOnPrePost_rtn == 3){
		        	if (!res.isCommitted()){
		        		try {
		        			res.sendError(HttpServletResponse.SC_FORBIDDEN);  
		        			return;
		        		} 
		        		catch (Exception e) {}
					}
				}else if (CheckPolicyOnPrePost_rtn == 4){
					if (!res.isCommitted()){
						if(!redirectStr.equals("")){
							res.sendRedirect(redirectStr);
							return;
						}else{
							res.sendError(HttpServletResponse.SC_FORBIDDEN);
							return;
						} 
					}
				}else if (CheckPolicyOnPrePost_rtn == 5){
		        }else{
		        	if(!err500Str.equals("")){
						res.sendRedirect(err500Str);
		        	}else{
		        		res.sendRedirect(df_errPage);
		        	}
		            return;
		        }
				
                int CheckPolicyOnPostData_rtn = libFilter.LIBFILTER_CheckPolicyOnPostData(requestInfo,postInfo);
                
				if(debugMod && !Integer.toString(CheckPolicyOnPostData_rtn).equals("1")){
					libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnPostData): "+CheckPolicyOnPostData_rtn);
				}
				
				System.out.println(CheckPolicyOnPostData_rtn);
             
				if(CheckPolicyOnPostData_rtn == 0){
		        	if(!err500Str.equals("")){
						res.sendRedirect(err500Str);
		        	}else{
		        		res.sendRedirect(df_errPage);
		        	}
		            return;
		        }else if ((CheckPolicyOnPostData_rtn == 1) || (CheckPolicyOnPostData_rtn == 2)){
		        }else if (CheckPolicyOnPostData_rtn == 3){
		        	if (!res.isCommitted()){
		        		try {
		        			res.sendError(HttpServletResponse.SC_FORBIDDEN);  
		        			return;
		        		} 
		        		catch (Exception e) {}
					}
				}else if (CheckPolicyOnPostData_rtn == 4){
					if (!res.isCommitted()){
						if(!redirectStr.equals("")){
							res.sendRedirect(redirectStr);
							return;
						}else{
							res.sendError(HttpServletResponse.SC_FORBIDDEN);
							return;
						} 
					}
				}else if (CheckPolicyOnPostData_rtn == 5){
		        }else{
		        	if(!err500Str.equals("")){
						res.sendRedirect(err500Str);
		        	}else{
		        		res.sendRedirect(df_errPage);
		        	}
		            return;
		        }
			}
		}
			
		else if(req_method.equals("GET")){

			// A GET whose Content-Type contains "json" has its body checked exactly like an
			// unclassified POST body, with content type code 5; other GETs skip the body checks.
			if(req_content_type.toLowerCase().contains("json")){
				
           		reqWrapper = new DfHttpServletRequestWrapper(req);
           		String deStr = reqWrapper.getBody();
           		
           		if(deStr != null && !deStr.equals("")){
           			try {
						reqBody = URLDecoder.decode(deStr.replace("%", "%25"),ori_encoding);
					} 
           			catch (UnsupportedEncodingException e) {
						throw e;
					}
           		}else{
           			reqBody = "";
           		}
           		
            	int checkSize = 0;
            	for(int i=0;i<reqBody.length();i++){
            		if(reqBody.charAt(i) >= 0xAC00 && reqBody.charAt(i) <= 0xD743){
            			checkSize +=3;
            		}else{
            			checkSize +=2;
            		}
            	}

            	reqBodysize = reqBody.getBytes().length;
            	
            	Pointer ptr = null;
            	ptr = new Memory(reqBodysize+1);
            	postInfo.pPostData = ptr;
            	ptr.clear(0);
            	ptr.setString(0,reqBody); 
            
            
            	postInfo.cContentType = 5;
              postInfo.nStartSec = 0;
              postInfo.nStartUSec = 0;
              postInfo.nPostAttackCheck = 0;
              postInfo.nCurRecvLen = 0;
            
              if(req_content_length != null){ postInfo.nContentSize = Integer.parseInt(req_content_length); }
              else{ postInfo.nContentSize = 0; }
            
              Memory mBoundary = new Memory(256);
              mBoundary.setString(0, req_boundary);
              postInfo.szBoundary = mBoundary.getByteArray(0, 256);
              postInfo.nBoundarySize = req_boundary.length();
              postInfo.nPostDataSize = reqBodysize;    
          
              PostFormData postData = new PostFormData();
              postInfo.FormData= postData;	
              
              int CheckPolicyOnPrePost_rtn = libFilter.LIBFILTER_CheckPolicyOnPrePost(requestInfo, postInfo);
				
				if(debugMod && !Integer.toString(CheckPolicyOnPrePost_rtn).equals("1")){
					libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnPrePost): "+CheckPolicyOnPrePost_rtn);
				}
				
				System.out.println(CheckPolicyOnPrePost_rtn);
				
				if(CheckPolicyOnPrePost_rtn == 0){
		        	if(!err500Str.equals("")){
						res.sendRedirect(err500Str);
		        	}else{
		        		res.sendRedirect(df_errPage);
		        	}
		            return;
		        }else if ((CheckPolicyOnPrePost_rtn == 1) || (CheckPolicyOnPrePost_rtn == 2)){
		        }else if (CheckPolicyOnPrePost_rtn == 3){
		        	if (!res.isCommitted()){
		        		try {
		        			res.sendError(HttpServletResponse.SC_FORBIDDEN);  
		        			return;
		        		} 
		        		catch (Exception e) {}
					}
				}else if (CheckPolicyOnPrePost_rtn == 4){
					if (!res.isCommitted()){
						if(!redirectStr.equals("")){
							res.sendRedirect(redirectStr);
							return;
						}else{
							res.sendError(HttpServletResponse.SC_FORBIDDEN);
							return;
						} 
					}
				}else if (CheckPolicyOnPrePost_rtn == 5){
		        }else{
		        	if(!err500Str.equals("")){
						res.sendRedirect(err500Str);
		        	}else{
		        		res.sendRedirect(df_errPage);
		        	}
		            return;
		        }
				
              int CheckPolicyOnPostData_rtn = libFilter.LIBFILTER_CheckPolicyOnPostData(requestInfo,postInfo);
              
				if(debugMod && !Integer.toString(CheckPolicyOnPostData_rtn).equals("1")){
					libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnPostData): "+CheckPolicyOnPostData_rtn);
				}
				
				System.out.println(CheckPolicyOnPostData_rtn);
					  
				if(CheckPolicyOnPostData_rtn == 0){
		        	if(!err500Str.equals("")){
						res.sendRedirect(err500Str);
		        	}else{
		        		res.sendRedirect(df_errPage);
		        	}
		            return;
		        }else if ((CheckPolicyOnPostData_rtn == 1) || (CheckPolicyOnPostData_rtn == 2)){
		        }else if (CheckPolicyOnPostData_rtn == 3){
		        	if (!res.isCommitted()){
		        		try {
		        			res.sendError(HttpServletResponse.SC_FORBIDDEN);  
		        			return;
		        		} 
		        		catch (Exception e) {}
					}
				}else if (CheckPolicyOnPostData_rtn == 4){
					if (!res.isCommitted()){
						if(!redirectStr.equals("")){
							res.sendRedirect(redirectStr);
							return;
						}else{
							res.sendError(HttpServletResponse.SC_FORBIDDEN);
							return;
						} 
					}
				}else if (CheckPolicyOnPostData_rtn == 5){
		        }else{
		        	if(!err500Str.equals("")){
						res.sendRedirect(err500Str);
		        	}else{
		        		res.sendRedirect(df_errPage);
		        	}
		            return;
		        }
			}	
		
			else{
				System.out.println("http get querySTR ::   "+req.getQueryString());
			}						
		}
		else{
			System.out.println("not supported method. ");
		}

         DfResponseWrapperResin responseCopy =  null;
         // For POST and GET the response goes to a capture wrapper, and nothing reaches the client
         // until the filter writes the checked body at the end.
         if (req_method.equals("POST")) {
            responseCopy = new DfResponseWrapperResin(res);
            if(req_content_type.toLowerCase().contains("multipart")){
            	// Large multipart bodies already returned earlier, so this test only repeats the
            	// same cap.
            	if(req_content_length == null || Long.parseLong(req_content_length) < 150000000){ filterChain.doFilter(multireqWrapper, responseCopy); }
            }else if(req_content_type.toLowerCase().contains("urlencoded")){
             	filterChain.doFilter(urlreqWrapper, responseCopy);
             	System.out.println(responseCopy.getCaptureAsString());
             }else{
            	filterChain.doFilter(reqWrapper, responseCopy);
            }
         }else if(req_method.equals("GET")) {
        	 // The request wrapper exists only on the JSON path, so other GETs pass the original
        	 // request.
        	 if(req_content_type.toLowerCase().contains("json")){
        		 responseCopy = new DfResponseWrapperResin(res);
        		 filterChain.doFilter(reqWrapper, responseCopy);
        	 }
        	 else{
        		 System.out.println("http get querySTR ::   "+req.getQueryString());
        		 System.out.println("http get querySTR11 ::   "+req.getQueryString());
        		 responseCopy = new DfResponseWrapperResin(res);
        		 System.out.println("http get querySTR22 ::   "+req.getQueryString());
        		 filterChain.doFilter(req, responseCopy);
        		 System.out.println("http get querySTR33 ::   "+req.getQueryString());
        	 }
         }
         else {
        	 // Methods other than GET and POST are not captured, so the response checks below are
        	 // skipped.
        	 System.out.println("not supported method. ");
        	 filterChain.doFilter(req, res);
        	 // no captured response to inspect for other methods
        	 return;
         }
         
         String res_content_type = "";
         // Status is always reported as 200, whatever the downstream code set.
         requestInfo.nHttpStatus = 200;
         // The captured body is converted to a String, and both sizes are its byte count in the
         // platform default charset.
         requestInfo.szResponseBody = responseCopy.getCaptureAsString(); 
         requestInfo.nContentSize = requestInfo.szResponseBody.getBytes().length;
         requestInfo.nResponseBodySize = requestInfo.szResponseBody.getBytes().length;
         
		// The response's content type replaces the request's content type in the struct, which is
		// then passed to the response checks.
		res_content_type = responseCopy.getContentType();

		if(res_content_type != null){
			Memory mContentType2 = new Memory(256);
			mContentType2.setString(0, res_content_type);
			requestInfo.szContentType = mContentType2.getByteArray(0, 256);
		}else{
			res_content_type = "";
			Memory mContentType2 = new Memory(256);
			mContentType2.setString(0, "");
			requestInfo.szContentType = mContentType2.getByteArray(0, 256);
		}
	
		System.out.println("res_content_type1 ::  "+res_content_type);
    
         // 7. Response Header를 분석하기 위한 처리	 
		int CheckPolicyOnSendResponse_rtn = libFilter.LIBFILTER_CheckPolicyOnSendResponse(requestInfo);
		if(debugMod && !Integer.toString(CheckPolicyOnSendResponse_rtn).equals("1")){
			libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnSendResponse): "+CheckPolicyOnSendResponse_rtn);
		}
		
		// The library returns up to five extra headers in fixed slots: names take 20 bytes each
		// and values 100 bytes each, so name slot 1 covers bytes 20 to 39. Only positive bytes are
		// kept, which drops NUL padding and any byte with the high bit set.
		String[] arrExName = new String[5]; 
		for (int i = 0; i < 5 ; i ++)
            {
                StringBuffer sb = new StringBuffer();
                for (int j = 0; j < 20; j++)
                   if ((char) requestInfo.szExHeadName[i * 20 + j] > '\0')
                       sb.append((char) requestInfo.szExHeadName[i * 20 + j]);

                arrExName[i] = sb.toString();
            }

		String[] arrExVal = new String[5];
            for (int i = 0; i < 5; i++) {
                StringBuffer sb = new StringBuffer();
                for (int j = 0; j <100; j++)
                    if ((char) requestInfo.szExHeadValue[i * 100 + j] > '\0')
                        sb.append((char) requestInfo.szExHeadValue[i * 100 + j]);
                arrExVal[i] = sb.toString();
            }

            
            // Empty names are skipped. Headers are set on the original response, which has not
            // been written yet because output went to the capture wrapper.
            for (int i = 0; i < 5; i++)
                if (arrExName[i] != null && !arrExName[i].equals(""))
                    res.setHeader(arrExName[i], arrExVal[i]); 
            
         // 8. result 응답처리
         int CheckPolicyOnSendRawData_rtn = libFilter.LIBFILTER_CheckPolicyOnSendRawData(requestInfo, 0x01);
         // Flag 0x01 is passed to the raw-data check, and its body result is read back from
         // szResponseBody afterwards.
         if(debugMod && !Integer.toString(CheckPolicyOnSendRawData_rtn).equals("1")){
        	 libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnSendRawData): "+CheckPolicyOnSendRawData_rtn);
         }
         
         String result_str = requestInfo.szResponseBody;
         
         // Nothing is written when the response was already committed downstream.
         if(!res.isCommitted()){
        	 // For code 5 the String is encoded with the platform default charset and written as
        	 // bytes.
        	 if(CheckPolicyOnSendRawData_rtn == 5){
        		 res.getOutputStream().write(result_str.getBytes());
        	 }else if(CheckPolicyOnSendRawData_rtn == 3){
        		 res.sendError(HttpServletResponse.SC_FORBIDDEN);
        		 return;
        	 }else if(CheckPolicyOnSendRawData_rtn == 4){
				// Unlike the earlier checks, code 4 here redirects even when redirectStr is empty.
				res.sendRedirect(redirectStr);
				return;
        	 }else{
        		 // The request's content type decides the path first: any type containing "multi",
        		 // and any POST, are written as text.
        		 if(req_content_type.toLowerCase().contains("multi")){
        			 res.getWriter().write(result_str);	 
        		 }else if(req_method.equals("POST")){
        			 res.getWriter().write(result_str);
        		 }else{
        			 System.out.println("res_content_type::  "+res_content_type);
        			 
        			 // Image, video, audio and application responses are sent as the captured
        			 // bytes rather than the checked String, so binary output is not passed
        			 // through a charset conversion.
        			 if(!res_content_type.toLowerCase().contains("image") && !res_content_type.toLowerCase().contains("video") && !res_content_type.toLowerCase().contains("audio") && !res_content_type.toLowerCase().contains("application")){
        				 res.getWriter().write(result_str);	
        			 }else {
						res.getOutputStream().write(responseCopy.getCaptureAsBytes());
					}
        		 }	
        	 }	
         }	
	}

	public void destroy() {
	}
	
	/**
	 * Applies the same result-code mapping used inline in doFilter, with one difference: for code
	 * 3 it returns even when sendError throws. Any exception from a redirect is printed and
	 * swallowed, and its return only leaves this method, so a caller must stop on its own.
	 */
	public void checkResult(int action, HttpServletResponse res, String err500Str, String redirectStr){
		
		try{
			
	        if(action == 0){
	        	if(!err500Str.equals("")){
					res.sendRedirect(err500Str);
	        	}else{
	        		res.sendRedirect(df_errPage);
	        	}
	            return;
	        }else if ((action == 1) || (action == 2)){
	        	
	        }else if (action == 3){
	        	if (!res.isCommitted()){
	        		try {
	        			res.sendError(HttpServletResponse.SC_FORBIDDEN);  
	        		} 
	        		catch (Exception e) {}
	            	return;
				}
			}else if (action == 4){
				if (!res.isCommitted()){
					if(!redirectStr.equals("")){
						res.sendRedirect(redirectStr);
						return;
					}else{
						res.sendError(HttpServletResponse.SC_FORBIDDEN);
						return;
					} 
				}
			}else if (action == 5){
	            
	        } else {
	        	if(!err500Str.equals("")){
					res.sendRedirect(err500Str);
	        	}else{
	        		res.sendRedirect(df_errPage);
	        	}
	            return;
	        }
		}catch(Exception e){
			e.printStackTrace();
		}
	}
		
	/**
	 * Asks the library for its default agent properties and decodes the three real-IP header names
	 * from a 120-byte buffer split into three 40-byte slots. All entries stay null unless the
	 * library returns 1.
	 */
	public String[]  checkAgentProperties(LibFilterI libFilter , ExportPropertyStruct.ByReference exportProperty){
		
		// The run, bypass, control and debug flags are cleared before the call, so values left
		// from an earlier use of the struct are not sent back.
		exportProperty.setnIsRun(0);
		exportProperty.setnBypass(0);
		exportProperty.setnControlFlag(0);
		exportProperty.setnIsDebug(0);
		
		// (3) Check Default Init Property (Agent 정보 획득)
		String[] realIpList = new String[3];  
		
		// Three 40-byte slots, zeroed before being handed to the library for it to fill.
		byte[] temp = new byte[120]; 

		for (int i = 0; i < 40; i++) temp[i] = 0x00;
		for (int i = 40; i < 80; i++) temp[i] = 0x00;
		for (int i = 80; i < 120; i++) temp[i] = 0x00;
		exportProperty.setSzRealIP(temp);

		int property_rtn = libFilter.LIBFILTER_GetDefaultProperty(exportProperty);

		// Each slot is decoded by appending its positive bytes as characters. Appending to a null
		// element first produces the text "null", so a slot holding X-Forwarded-For yields
		// "nullX-Forwarded-For", and an all-zero slot stays null.
		if(property_rtn == 1){
			for(int i = 0; i < 40; i++)	{
				if(exportProperty.szRealIP[i] > 0){
					realIpList[0] += (char)exportProperty.szRealIP[i];
				}
			}
			for(int i = 40; i < 80; i++) {
				if(exportProperty.szRealIP[i] > 0){
					realIpList[1] += (char)exportProperty.szRealIP[i];	
				}
			}	
			for(int i = 80; i < 120; i++) {
				if(exportProperty.szRealIP[i] > 0){
					realIpList[2] += (char)exportProperty.szRealIP[i];
				}
			}
			// Both branches return the same array; only the result code decides whether any entry
			// was filled.
			return realIpList;
		}else { 
			return realIpList;  
		}
	}
}
