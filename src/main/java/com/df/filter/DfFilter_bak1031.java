/*
 * Screens each HTTP request through a native policy library loaded by NativeLoader, then passes it
 * on or blocks it. It packs the request line, headers and, for POST or JSON GET requests, the body
 * into fixed-size byte fields of JNA structures. The library rules on them before the request, on
 * the body (PrePost then PostData) and on the captured response. Every ruling is an action code: 0
 * and unknown codes redirect to an error page, 3 sends 403, 4 redirects or sends 403, and 1, 2 and
 * 5 let processing continue. Encoding, debug flag and excluded extensions live in the
 * DfGlobalStored singleton and are re-read from a config file whenever FileCheckUtil reports it as
 * new. The instance fields below are shared by every request the filter handles.
 */
package com.df.filter;

import com.df.net.DfResponseWrapperEtc;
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
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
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

public class DfFilter_bak1031 implements Filter {
	
	FilterConfig filterConfig = null;
	/**
	 * Empty means not yet resolved; the first request fills it from os.name and it then stays for
	 * the life of the instance.
	 */
	String configFilePath = ""; //conf/config.xml 경로
	
	/**
	 * Copied from DfGlobalStored at the start of each request, before the config is re-read, so a
	 * changed debug line only shows from the next request on.
	 */
	boolean debugMod = false; //로그 미출력
	
	
	/**
	 * Set to "win" or "linux" together with configFilePath; later it picks how an urlencoded body
	 * is re-encoded.
	 */
	String osName = "";
	/**
	 * Refreshed from sun.arch.data.model on every request; "64" gives an 8-byte pointer stride and
	 * "32" a 4-byte one when header pointers are copied.
	 */
	String osBit = "64";
	
	
	/**
	 * Set when a config line holds both "wastype" and the server name tested below; a later reload
	 * without that line leaves it unchanged.
	 */
	String wasType = "";
	
	/**
	 * Nothing is prepared here; paths, encoding and settings are resolved lazily inside doFilter.
	 */
	public void init(FilterConfig config) throws ServletException {
	}

	/**
	 * Runs the full pipeline in a fixed order: settings, user-agent class, encoding, bypass
	 * checks, request packing, pre-check, body checks, then response capture and final output.
	 * Each policy stage can end the request early with a redirect or 403.
	 */
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain filterChain) throws IOException, ServletException {
		
		// The library handle is fetched from the NativeLoader singleton on each call and used for
		// every check and log line below.
		LibFilterI libFilter = NativeLoader.getInstance();	
		int action = 0;
		String encoding = "";
		String webType = "";
		// Written on every request, whether or not debug mode is on.
		libFilter.LIBFILTER_WriteFilterLogMsg("[DeepFinder] JVM file encoding: "+System.getProperty("file.encoding"));
		
		// When no encoding has been stored yet, the JVM file.encoding is used and stored, so later
		// requests reuse it.
		encoding = DfGlobalStored.getInstance().getEncoding();
		debugMod = DfGlobalStored.getInstance().isDebugMod();
		if(encoding == null) {
			encoding = System.getProperty("file.encoding");
			DfGlobalStored.getInstance().setEncoding( encoding);
		}
		
		//conf/config.xml 경로 지정 start ////
		if(configFilePath.equals("")) {
			// Any os.name starting with "window" gets the drive path; every other OS is treated as
			// the Unix-style layout.
			if(System.getProperty("os.name").toLowerCase().startsWith("window")){
				configFilePath = "C:\\DeepFinder\\conf\\config.xml";
				osName = "win";
			}else {
				configFilePath = "/usr/local/deepfinder/conf/config.xml";
				osName = "linux";
			}
		}
		osBit = System.getProperty("sun.arch.data.model");
		//conf/config.xml 경로 지정 end ////
		
		//User-Agent chk start /////////
		String filter ="iphone|ipod|android|windows ce|blackberry|symbian|windows phone|webos|opera mini|opera mobi|polaris|iemobile|lgtelecom|nokia|sonyericsson|lg|samsung|unavailable";
		// Tokens are matched as substrings of the lowercased User-Agent; for example "Mozilla/5.0
		// (Linux; Android 10)" contains "android" and is classed MOBILE.
		String[] filters = filter.split("\\|");
		if(debugMod) {libFilter.LIBFILTER_WriteFilterLogMsg("[User-Agent: "+((HttpServletRequest) request).getHeader("User-Agent")+"]");}
		if(((HttpServletRequest) request).getHeader("User-Agent") != null) {
			for(String filterToken : filters)
	        {
	        	// Each miss sets PC and a hit sets MOBILE and breaks, so the final value is MOBILE
	        	// exactly when some token matched.
	        	if(((HttpServletRequest) request).getHeader("User-Agent").toLowerCase().indexOf(filterToken) != -1)
	        	{
	        		webType ="MOBILE";
	        		break;
	        	}
	        	else
	        	{
	        		webType ="PC";
	        	}
	        }
		}else {
			webType = "PC";
		}
		//User-Agent chk end ///////////

		//config.xml 변경 체크 start
		FileCheckUtil fcu = new FileCheckUtil();
		// The config is parsed only when FileCheckUtil reports the file as new; otherwise the
		// values already in DfGlobalStored and the instance fields stand.
		boolean isNew = fcu.modifyDateChk(configFilePath);
		if(isNew){
    		try {
				// Parsing is line by line on plain substrings, not XML parsing, so one line can
				// match several of the keys below.
				BufferedReader in = new BufferedReader(new FileReader(configFilePath));
				String s;
				while((s = in.readLine()) != null) {
					//was type 구분
					if(s.contains("wastype") && s.contains("JEUS")) {
						wasType = "JEUS";
					}
					
					//debug 모드 설정
					if(s.contains("debug")) {
						// A "debug" line turns debug on if a "1" appears anywhere on it and off
						// otherwise.
						if(s.contains("1")) {
							DfGlobalStored.getInstance().setDebugMod( true);
						}else {
							DfGlobalStored.getInstance().setDebugMod( false);
						}
					}
					
					//encoding 변경 적용
					if(s.contains("filter_encoding")) {
						// The value is the piece after the first "=", with quotes stripped and
						// trimmed; for example filter_encoding="UTF-8" gives UTF-8. It is stored
						// only when it differs from the current value, ignoring case.
						if(!encoding.toLowerCase().equals(s.split("=")[1].replace("\"", "").trim().toLowerCase())) {
							encoding = s.split("=")[1].replace("\"", "").trim();
							DfGlobalStored.getInstance().setEncoding( s.split("=")[1].replace("\"", "").trim());
						}
					}
					
					// The value after "=" is unquoted, lowercased and split on commas; for example
					// except_ext="JPG,png" stores "jpg" and "png" one by one.
					if(s.contains("except_ext")) {
						s = s.split("=")[1];
						s = s.replace("\"", "").trim().toLowerCase();
						String tempStr1[] = s.split(",");
						for(int extIndex =0; extIndex < tempStr1.length; extIndex++) {
							DfGlobalStored.getInstance().setExceptExt( tempStr1[extIndex]);
						}
					}
					
				}
				in.close();
			} catch (IOException e) {
				// A read failure is only printed; settings applied from lines read before the
				// failure stay in effect.
				System.err.println(e);
			}
    	}
		//config.xml 변경 체크 end
		
		//encoding설정 start////
		//encoding "_" 설정 있는 경우, MOBILE 에서만 characterEncoding 수행함.
		if(!DfGlobalStored.getInstance().getEncoding().contains("_")){
				// Without "_" in the stored encoding, the encoding is applied to every request, PC
				// or MOBILE.
				if(debugMod) {libFilter.LIBFILTER_WriteFilterLogMsg("[1 webType: "+webType+"]");}
				
				request.setCharacterEncoding(encoding);
		}else {
			if(debugMod) {libFilter.LIBFILTER_WriteFilterLogMsg("[2 webType: "+webType+"]");}
			
			// A trailing or embedded underscore only marks the mobile-only rule; for example
			// "EUC-KR_" becomes EUC-KR, applied to MOBILE requests, while PC requests keep the
			// container default.
			encoding = DfGlobalStored.getInstance().getEncoding().replace("_","");
			if(webType.equals("MOBILE")) {
				request.setCharacterEncoding(encoding);
			}
		}
		//encoding설정 end ////
		
		//필드값 선언 start //////
		RequestInfoStruct.ByReference requestInfo = new RequestInfoStruct.ByReference();
	
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse res = (HttpServletResponse) response;
				
		int req_urlsize = 0;		
		byte req_method_type = 0;		
		// Holds the Host header; a missing header becomes "" so the later length checks and
		// setString calls have a string.
		String req_domain = "";		
		String req_remote_ip = "";		
		String req_remote_ip_org = "";		
		String req_method = "";		
		String req_url = "";		
		String req_content_type = "";		
		String req_referer = "";
		String req_query = "";		
		String req_cookie = "";		
		String req_boundary = "";
		String req_protocol = "";
		String errPage = "";
		//필드값 선언 end ////
		
		//urlsize
		req_protocol = req.getProtocol();
		req_url = req.getRequestURI();
		req_urlsize = req_url.length();
		//domain
		req_domain = req.getHeader("host");
		if(req_domain == null) req_domain = "";
		req_remote_ip_org = req.getRemoteAddr();
		// Starts as the socket address; a configured real-IP header can replace it below, and the
		// _org copy is the fallback.
		req_remote_ip = req.getRemoteAddr();
		//redir 주소 설정 start
		errPage = req.getContextPath()+"/DfError";
		//redir 주소 설정 end
		
		boolean extchk_flg = false;
		
		// Flags are zeroed before GetDefaultProperty, which can fill szRealIP with up to three
		// header names.
		ExportPropertyStruct.ByReference exportProperty = new ExportPropertyStruct.ByReference();
		exportProperty.setnIsRun(0);
		exportProperty.setnBypass(0);
		exportProperty.setnControlFlag(0);
		exportProperty.setnIsDebug(0);
		
		String []realIpList = new String[3];
		// Three 40-byte slots, one per real-IP header name: bytes 0–39, 40–79 and 80–119.
		byte [] temp = new byte[40*3];
		
		for(int i = 0; i < 40; i++) {
			temp[i] = 0x00;
		}
		
		int idx1 = 40;
		for(int i = idx1; i < (idx1+40); i++) {
			temp[i] = 0x00;
		}
		
		idx1= 80;
		for(int i = idx1; i < (idx1+40); i++) {
			temp[i] = 0x00;
		}
		
		exportProperty.setSzRealIP(temp);
		
		// A return of 1 means the names are read back. Each positive byte is appended as a char,
		// so NULs and bytes of 0x80 and above are dropped. The slots start as null, so
		// concatenation yields "null" plus the name, and that prefix is stripped wherever the
		// names are compared.
		int property_rtn = libFilter.LIBFILTER_GetDefaultProperty(exportProperty);
		if(property_rtn == 1) {
			for(int i = 0; i < 40; i++) {
				if(exportProperty.szRealIP[i] > 0) {
					realIpList[0] = realIpList[0] + (char)exportProperty.szRealIP[i];
				}
			}
			for(int i = 40; i < 80; i++) {
				if(exportProperty.szRealIP[i] > 0) {
					realIpList[1] = realIpList[1] + (char)exportProperty.szRealIP[i];
				}
			}
			for(int i = 80; i < 120; i++) {
				if(exportProperty.szRealIP[i] > 0) {
					realIpList[2] = realIpList[2] + (char)exportProperty.szRealIP[i];
				}
			}
		}
		
		//통과 확장자 지정 start
		String ext ="";
		// Path parameters are removed before the extension is taken; for example
		// "/a/app.js;jsessionid=7" becomes "/a/app.js", giving "js". A URI with no dot yields the
		// whole path, such as "/home", which matches no plain extension.
		String extPath = req_url.replaceAll(";[^/]*", "");
		ext = extPath.substring(extPath.lastIndexOf(".") + 1, extPath.length());
		// Drops anything after a "?" that is still in the extension, so "js?v=2" becomes "js".
		if(ext.contains("?")) {
			ext = ext.split("\\?")[0];
		}
		ext = ext.toLowerCase();
		// The extension is never null here; it is empty only when the URI ends with a dot, and
		// then the exclusion list is skipped.
		if(ext != null && !ext.equals("")) {
			List<String> extList = DfGlobalStored.getInstance().getExceptExt();
			if(extList.size() > 0) {
				for(int chkext =0 ; chkext < extList.size(); chkext++) {
					if(extList.get(chkext) != null && !extList.get(chkext).equals("")) {
						if(ext.equals(extList.get(chkext))) {
							extchk_flg = true;
							break;
						}
					}
				}
			}
		}
		
		if(!extchk_flg) {
			// css and js are always passed through, whatever the configured exclusion list holds.
			if(ext.equals("css") || ext.equals("js")) {
				extchk_flg = true;
			}
		}
		//통과 확장자 지정 end
		
		if(extchk_flg) {
			// Bypassed requests go down the chain unwrapped and never reach any native check.
			filterChain.doFilter(req, res);
			return;
		}
		
		if(req.getHeader("content-type")!= null) {
			req_content_type = req.getHeader("content-type");
			if(req_content_type.contains(";")) {
				// Takes the text after the first ";" and then after its "="; for example
				// "multipart/form-data; boundary=----X1" gives "----X1". "application/json;
				// charset=UTF-8" likewise stores "UTF-8" as the boundary.
				req_boundary = req_content_type.split(";")[1].split("=")[1];
			}
		}
		
		//Flash 
		if(req.getHeader("referer") != null) {
			req_referer = req.getHeader("referer");			
			// A swf request that carries a Referer is passed through without checks and logged
			// unconditionally.
			if(ext.equals("swf")) {
				libFilter.LIBFILTER_WriteFilterLogMsg("....from flash actionscript....");
				filterChain.doFilter(req, res);
				return;
			}
		}
		
		//method
		req_query = req.getQueryString();
		req_method = req.getMethod();
		// The method is coded for the library as GET 1, POST 2, HEAD 3, and 0 for anything else.
		if(req_method.equals("GET")){
			req_method_type = 1;
		}else if(req_method.equals("POST")){
			req_method_type = 2;
		}else if(req_method.equals("HEAD")) {
			req_method_type = 3;
		}else {
			req_method_type = 0;
		}
		
		//cookie
		req_cookie = req.getHeader("cookie");
		
		// request 헤더 데이터 정리
		if(debugMod) { 
			libFilter.LIBFILTER_WriteFilterLogMsg(" ----------- REQUEST info -----------");
			libFilter.LIBFILTER_WriteFilterLogMsg("req_url:: "+req_url);			
			libFilter.LIBFILTER_WriteFilterLogMsg("req_urlsize:: "+req_urlsize);			
			libFilter.LIBFILTER_WriteFilterLogMsg("req_domain:: "+req_domain);	
			libFilter.LIBFILTER_WriteFilterLogMsg("req_remote_ip:: "+req_remote_ip);			
			libFilter.LIBFILTER_WriteFilterLogMsg("req_content_type:: "+req_content_type);
			libFilter.LIBFILTER_WriteFilterLogMsg("req_referer:: "+req_referer);
			libFilter.LIBFILTER_WriteFilterLogMsg("req_query:: "+req_query);			
			libFilter.LIBFILTER_WriteFilterLogMsg("req_method:: "+req_method);
			libFilter.LIBFILTER_WriteFilterLogMsg("req_cookie:: "+req_cookie);
			libFilter.LIBFILTER_WriteFilterLogMsg("--------------------------------------");
		}
		
		//전체 헤더 data : req_header start ////////
		StringBuffer req_header = new StringBuffer();
		// Both lists are filled in the same enumeration step, so index i of the names always pairs
		// with index i of the values.
		ArrayList List_HeaderName = new ArrayList();
		ArrayList List_HeaderValue = new ArrayList();
		
		Enumeration hNames = req.getHeaderNames();
		
		Map<String, String> realIpListMap = new HashMap<String, String>();
		while(hNames.hasMoreElements()) {
			String name = (String)hNames.nextElement();
			String value = req.getHeader(name);
			List_HeaderName.add(name);
			List_HeaderValue.add(value);
			req_header.append(name+": ");
			req_header.append(value + "\n");
			
			for(int i = 0; i < realIpList.length; i++){
				if(realIpList[i] != null && name != null ){
					if(realIpList[i].replace("null", "").equalsIgnoreCase(name)) {
						if(value.contains(",")) {
							req_remote_ip = value.split(",")[0];
						}else {
							req_remote_ip = value;
						}
						
						realIpListMap.put(name.toLowerCase(),req_remote_ip);
					}
				}
			}
		}

		
		// Picks the IP by configured order: the first listed header with a non-empty stored value
		// wins and stops the search.
		for(int realIpIndex = 0; realIpIndex < realIpList.length; realIpIndex++){
			if(realIpList[realIpIndex] != null ){
				String tmpKey = realIpList[realIpIndex].replace("null","");
				String tmpValue = realIpListMap.get(tmpKey);
				if( tmpValue != null && !tmpValue.equals("")){
					req_remote_ip = tmpValue;
					break;
				}
			}
		}
		
		//req_remote_ip 값이 없을경우, req_remote_ip_org 초기 remoteAddr() 값으로 대체함.
		if(req_remote_ip == null || req_remote_ip.equals("")) {
			// With no usable real-IP value, the plain remote address from the container is used.
			req_remote_ip = req_remote_ip_org;
		}
		//전체 헤더 data : req_header end ////////

		//request 헤더 데이터 set & setting start /////////
		//byte cMethod Value; //get:1, post:2, head:3
		requestInfo.nUrlLineSize = req_urlsize;
		requestInfo.cMethod = req_method_type;
		
		//byte szDomain Value; 
		Memory mDomain = new Memory(128);
		// Each fixed buffer takes at most size minus 1 characters, leaving room for the NUL that
		// setString writes. For example, the 128-byte domain buffer holds 127 chars plus the
		// terminator. Truncation counts chars, not bytes.
		if(req_domain.length() > 127) {
			req_domain = req_domain.substring(0,127);
		}
		mDomain.setString(0, req_domain);
		// getByteArray copies the whole buffer, so the struct field is always exactly 128 bytes,
		// zero-padded after the string.
		requestInfo.szDomain = mDomain.getByteArray(0, 128);
		
		//byte szRemoteIP value; 
		Memory mRemoteIP = new Memory(21);
		if(req_remote_ip.length() > 20) {
			req_remote_ip = req_remote_ip.substring(0, 20);
		}
		mRemoteIP.setString(0, req_remote_ip);
		// The remote IP field is 21 bytes: a 20-character address plus its terminator.
		requestInfo.szRemoteIP = mRemoteIP.getByteArray(0, 21);
		
		//byte szMethod value; length 15
		Memory mMethod = new Memory(16);
		if(req_method.length() > 15) {
			req_method = req_method.substring(0, 15);
		}
		mMethod.setString(0, req_method);
		requestInfo.szMethod = mMethod.getByteArray(0,16);
		
		//byte szFixedURI value; 
		Memory mFixedURI = new Memory(2560);
		if(req_url.length() > 2559) {
			req_url = req_url.substring(0, 2559);
		}
		mFixedURI.setString(0, req_url);
		requestInfo.szFixedURI = mFixedURI.getByteArray(0, 2560);
		
		//byte szRealFileName value; //filename
		Memory mRealFileName= new Memory(1024); 
		mRealFileName.setString(0,"");
		// The file-name field is handed over as an all-zero 1024-byte block.
		requestInfo.szRealFileName = mRealFileName.getByteArray(0, 1024);
		
		//byte szContentType value; 
		Memory mContentType = new Memory(256);
		if(req_content_type.length() > 255) {
			req_content_type = req_content_type.substring(0,255);
		}
		mContentType.setString(0, req_content_type);
		requestInfo.szContentType = mContentType.getByteArray(0, 256);
		
		//byte szRequestURI value; 
		Memory mRequestURI = new Memory(4096);
		// The query is rejoined to the path; for example "/login.do" and "id=a" give
		// "/login.do?id=a", cut to 4095 chars.
		String mRequestURIStr = req_query == null ? req_url : req_url+"?"+req_query;
		if(mRequestURIStr.length() > 4095) {
			mRequestURIStr = mRequestURIStr.substring(0,4095);
		}
		
		mRequestURI.setString(0, mRequestURIStr);
		requestInfo.szRequestURI = mRequestURI.getByteArray(0, 4096);
		
		//byte[] szCookie value; 
		requestInfo.szCookie = req_cookie;
		
		//byte szReferer value; 
		Memory mReferer = new Memory(1024);
		if(req_referer.length() > 1023) {
			req_referer = req_referer.substring(0,1023);
		}
		mReferer.setString(0, req_referer);
		requestInfo.szReferer = mReferer.getByteArray(0, 1024);
		
		Memory mRedirPg01 = new Memory(256);
		mRedirPg01.setString(0, "");
		// The three redirect buffers start empty and are read back after the pre-check, so any
		// target the library places there is picked up.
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
		
		//byte* szQueryString get:url의 query 값(쿼리 URI ex: id=idid&passwd=passwd)
		requestInfo.szQueryString = req_query;
		
		//byte* szRawHeader; get: 전체 헤더 값
		requestInfo.szRawHeader = req_method+" "+req_url+(req_query == null ? "" : "?"+req_query)+" "+req_protocol+"\n"+req_header.toString();
		
		// Any other architecture string leaves the stride at 0, so every slot below would read the
		// first pointer.
		int pointerSize = 0;
		if(osBit.equals("64")) {
			pointerSize = 8;
		}else if(osBit.equals("32")) {
			pointerSize = 4;
		}
		
		String[] arr_HeaderName = (String[])List_HeaderName.toArray(new String[0]);
		StringArray strArr_HeaderName = new StringArray(arr_HeaderName);
		// The loop runs to length inclusive, copying n+1 pointer entries; that last entry is the
		// null terminator JNA StringArray places after the strings.
		for(int num =0; num <= arr_HeaderName.length; num++) {
			requestInfo.szHeaderName[num] = strArr_HeaderName.getPointer(pointerSize*num);
		}
		
		String[] arr_HeaderValue = (String[])List_HeaderValue.toArray(new String[0]);
		StringArray strArr_HeaderValue = new StringArray(arr_HeaderValue);
		for(int num =0; num <= arr_HeaderValue.length; num++) {
			requestInfo.szHeaderValue[num] = strArr_HeaderValue.getPointer(pointerSize*num);
		}
		//request 헤더 데이터 setting end /////////
		
		//lib set - CheckPolicyOnPreProc start /////////
		int CheckPolicyOnPreProc_rtn = libFilter.LIBFILTER_CheckPolicyOnPreProc(requestInfo);
		action = CheckPolicyOnPreProc_rtn;
		
		int redirectLength = 0;
		String err404Str = "";
		// Each returned buffer is read up to its first NUL in the platform charset; a buffer with
		// no NUL in all 256 bytes yields "".
		for(int i = 0; i < requestInfo.szRedirPg01.length; i++) {
			if(requestInfo.szRedirPg01[i] == 0) {
				redirectLength = i;
				break;
			}
		}
		if(redirectLength > 0) {
			err404Str = new String(requestInfo.szRedirPg01, 0, redirectLength);
		}else {
			err404Str = "";
		}
		
		// This second buffer is the redirect target for action 0 and for unknown codes.
		String err500Str = "";
		redirectLength = 0;
		for(int i = 0; i < requestInfo.szRedirPg02.length; i++) {
			if(requestInfo.szRedirPg02[i] == 0) {
				redirectLength = i;
				break;
			}
		}
		if(redirectLength > 0) {
			err500Str = new String(requestInfo.szRedirPg02, 0, redirectLength);
		}else {
			err500Str = "";
		}
		
		// This third buffer is the redirect target for action 4.
		String redirectStr = "";
		redirectLength = 0; 
		for(int i = 0; i < requestInfo.szRedirPg03.length; i++) {
			if(requestInfo.szRedirPg03[i] == 0) {
				redirectLength = i;
				break;
			}
		}
		if(redirectLength > 0) {
			redirectStr = new String(requestInfo.szRedirPg03, 0, redirectLength);
		}else {
			redirectStr = "";
		}
		
		if(debugMod) {libFilter.LIBFILTER_WriteFilterLogMsg("CheckPolicyOnPreProc Result: "+CheckPolicyOnPreProc_rtn);}
		/*action 값 지정해서 if 문 작성. 
			action:1 pass
			action:0 err_redir
			action:2 misuse
			action:3 block_403 ...
		 */
		if(action == 0) {
			// Action 0 redirects to the library's target, or to the context path plus "/DfError"
			// when none was returned.
			if(!err500Str.equals("")) {
				res.sendRedirect(err500Str);
			}else {
				res.sendRedirect(req.getContextPath()+"/DfError");
			}
			return;
		}else if(action == 1){
			
		}else if(action == 2){
			
		}else if(action == 3){
			// A 403 is sent only on an uncommitted response; if sendError throws, the exception is
			// swallowed and processing continues.
			if(!res.isCommitted()) {
				try {
					res.sendError(HttpServletResponse.SC_FORBIDDEN);
					return	;
				}catch(Exception e) {
					
				}
			}
		}else if(action == 4){
			if(!res.isCommitted()) {
				if(!redirectStr.equals("")) {
					//jeus 에서 Chrome 브라우저는 Edge 일때만 redirect 함.
					if(wasType.equals("JEUS")) {
						String ua = req.getHeader("User-Agent");
						if (ua.indexOf("Chrome") > -1) {
				            if (ua.indexOf("Edge") > -1) {
				               //ms edge
				            	res.sendRedirect(redirectStr);
				            } else {
				               //Chrome
				            	res.sendError(HttpServletResponse.SC_FORBIDDEN);
				            }
				       } else {
				    	   //Chrome 외 브라우저
				    	   res.sendRedirect(redirectStr);
				       }
					}else {
						res.sendRedirect(redirectStr);
					}
					return;
				}else {
					
					// Action 4 with no redirect target falls back to a plain 403.
					res.sendError(HttpServletResponse.SC_FORBIDDEN);
					return;
				}
			}
		}else if(action == 5){
			
		}else {
			// Any code outside 0–5 is handled like action 0.
			if(!err500Str.equals("")) {
				res.sendRedirect(err500Str);
			}else {
				res.sendRedirect(req.getContextPath()+"/DfError");
			}
			return;
		}
		
		// The wrappers stay null unless a body branch below creates them; the response phase picks
		// which object goes down the chain.
		MultiReadHttpServletRequest reqWrapper = null;
		UrlencodedWrapper reqWrapper2 = null;
		
		//lib set - CheckPolicyOnPreProc end ///////////////
		
		String result_str = "";
		if(req_method.equals("POST")){		
			int reqBodysize = 0;
			String reqBody = "";
			String req_content_length = req.getHeader("content-length");
			
			if(debugMod) {libFilter.LIBFILTER_WriteFilterLogMsg("[req_content_type: "+req_content_type+"]");}
			
			//checkPolicyOnPrePost start ///////////
			PostInfo.ByReference postInfo = new PostInfo.ByReference();
			//byte cContentType; multipart:1, urlencoded:3, xml:4, json:5, 그 외:6 
			if(req_content_type.toLowerCase().contains("multi") || req_content_type.toLowerCase().contains("xml") || req_content_type.toLowerCase().contains("json") 
					|| req_content_type.toLowerCase().contains("text")){
				// POST multi & xml data processing///			
				reqWrapper = new MultiReadHttpServletRequest(req);		
				
				if(req_content_type.toLowerCase().contains("json")) {
					String deStr = reqWrapper.getBody();
					// req is replaced by the wrapper, so later code, including the chain call for
					// JSON, uses the wrapper whose body was read here.
					req = reqWrapper;
					
					if(debugMod) {libFilter.LIBFILTER_WriteFilterLogMsg("[deStr: "+deStr+"]");}

					try {
						if(deStr != null && !deStr.equals("")) {
							// Each "%" is escaped first, so percent sequences survive the decode
							// and only "+" changes; for example "50%+1" becomes "50%25+1" and then
							// decodes to "50% 1".
							reqBody = URLDecoder.decode(deStr.replace("%", "%25"), encoding);
						}else {
							reqBody = "";
						}
					} catch (UnsupportedEncodingException e) {
						throw e;
					}

					if(debugMod) {libFilter.LIBFILTER_WriteFilterLogMsg("[deStr2 : "+deStr+"]");}
					
					// The size is the platform-charset byte length, the same bytes copied into
					// native memory.
					reqBodysize = reqBody.getBytes().length;
					if(reqBody.getBytes().length == 0) {
						postInfo.pPostData = null;
					}else {
						Pointer data = new Memory(reqBody.getBytes().length);
						data.write(0, reqBody.getBytes(),0,reqBody.getBytes().length);
						postInfo.pPostData = data;
						postInfo.pPostData.clear(0);
					}
				}else {
					// The body bytes go to native memory unchanged; reqBody is rebuilt from them
					// only for the debug log.
					byte[] reqBodyarr = IOUtils.toByteArray(reqWrapper.getInputStream());
					reqBodysize = reqBodyarr.length;
					
					if(reqBodyarr.length == 0) {
						postInfo.pPostData = null;
					}else {
						Pointer data = new Memory(reqBodyarr.length);
						data.write(0, reqBodyarr,0,reqBodyarr.length);
						postInfo.pPostData = data;
						postInfo.pPostData.clear(0);						
					}
					reqBody = new String(reqBodyarr);
				}
				
				// The first match wins, checked in the order multi, xml, json; for example
				// "application/xml" gives 4 and "text/plain" gives 6.
				if(req_content_type.toLowerCase().contains("multi")) {
					postInfo.cContentType = 1;
				}else if(req_content_type.toLowerCase().contains("xml")) {
					postInfo.cContentType = 4;
				}else if(req_content_type.toLowerCase().contains("json")) {
					postInfo.cContentType = 5;
				}else {
					postInfo.cContentType = 6;
				}
				
			}else {	
				//POST urlencoded data processing///
				reqWrapper2 = new UrlencodedWrapper(req); 
				// Rebuilds the body from the parameter map as key=value&. Only the first value of
				// each key is kept, so "a=1&a=2&b=3" becomes "a=1&b=3&", in map iteration order.
				Map map = reqWrapper2.getOrgParameterMap();                  
				Iterator it = map.entrySet().iterator();          
				StringBuffer sb = new StringBuffer();
				while(it.hasNext()) {        
					Map.Entry entry = (Map.Entry) it.next();             
					Object key = entry.getKey();            
					String[] value = (String[]) entry.getValue();           
					sb.append((String)key);
					sb.append("=");
					sb.append(value[0]);
					sb.append("&");
				}                    
				
				int bodySize_system = 0;
				int bodySize_utf = 0;
				
				try {
					bodySize_utf = reqBody.getBytes("utf-8").length;
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				
				if(osName.equals("win")) {
					// On Windows the text is round-tripped through the configured encoding, with
					// any underscore removed.
					encoding = encoding.replace("_", "");
					reqBody = new String(sb.toString().getBytes(encoding), encoding);
					
				}else {
					// Elsewhere, when no request encoding was set, the chars are taken back to
					// ISO-8859-1 bytes and read as EUC-KR, recovering text the container decoded
					// as Latin-1.
					reqBody = req.getCharacterEncoding() == null ? new String(sb.toString().getBytes("8859_1"), "euc-kr") : sb.toString();
				}
				
				if(debugMod) {libFilter.LIBFILTER_WriteFilterLogMsg("[reqBody: "+reqBody+"]");}
				
				//한글 범위 문자는 3byte, 그 외는 2byte 로 크기 추정 (버퍼는 실제 길이)
				int checkSize = 0;
				// Worked example: "a=가&" counts 2+2+3+2 = 9.
				for(int i = 0; i < sb.toString().length(); i++){
					if(sb.toString().charAt(i) >= '\uac00' && sb.toString().charAt(i) <= '\ud743'){
						checkSize = checkSize + 3;
					}else{
			            checkSize = checkSize + 2;
					}
				}
				//마지막 '&' 제거
				if(reqBody.length() > 0){
		            // Drops the trailing "&", for example "a=1&b=3&" becomes "a=1&b=3"; an empty
		            // body stays empty.
		            reqBody = reqBody.substring(0, reqBody.length()-1);
		        }else {
		            reqBody = reqBody.substring(0, reqBody.length());
		        }
				
				bodySize_system = reqBody.getBytes().length;				
				
				Pointer ptr = null;
				// One extra byte holds the NUL that setString appends after the body.
				ptr = new Memory(bodySize_system+1);
				postInfo.pPostData = ptr;
				
				ptr.clear(0);
				ptr.setString(0, reqBody);	
				
				postInfo.cContentType = 3;
				reqBodysize = bodySize_system;
			}
			
			if(debugMod) {libFilter.LIBFILTER_WriteFilterLogMsg("boundary: "+req_boundary);}
			if(debugMod) {libFilter.LIBFILTER_WriteFilterLogMsg("reqBody START ----\n "+reqBody+"reqBody END ------\n");}
			
			// Timing and progress fields start at zero for both the PrePost and PostData calls.
			postInfo.nStartSec = 0;
			postInfo.nStartUSec = 0;
			
			postInfo.nPostAttackCheck = 0;
			postInfo.nCurRecvLen = 0;
			postInfo.nContentSize = 0;
			if(req_content_length != null){
				Integer.parseInt(req_content_length);
			}	
			
			Memory mBoundary = new Memory(256);
			
			mBoundary.setString(0, req_boundary);
			postInfo.szBoundary = mBoundary.getByteArray(0, 256);
			// The boundary size is its character count, and the buffer holds up to 256 bytes.
			postInfo.nBoundarySize = req_boundary.length();
			postInfo.nPostDataSize = reqBodysize;
			
			PostFormData postData = new PostFormData();			
			postInfo.FormData = postData;
			
			//lib set - checkPolicyOnPrePost start ///////////////
			int rtn2 = libFilter.LIBFILTER_CheckPolicyOnPrePost(requestInfo, postInfo);
			action = rtn2;
			
			if(action == 0) {
				if(!err500Str.equals("")) {
					res.sendRedirect(err500Str);
				}else {
					res.sendRedirect(req.getContextPath()+"/DfError");
				}
				return	;
			}else if(action == 1){
				
			}else if(action == 2){
				
			}else if(action == 3){
				if(!res.isCommitted()) {
					try {
						res.sendError(HttpServletResponse.SC_FORBIDDEN);
						return	;
					}catch(Exception e) {
						
					}
				}
			}else if(action == 4){
				if(!res.isCommitted()) {
					if(!redirectStr.equals("")) {
						//jeus 에서 Chrome 브라우저는 Edge 일때만 redirect 함.
						if(wasType.equals("JEUS")) {
							String ua = req.getHeader("User-Agent");
							if (ua.indexOf("Chrome") > -1) {
					            if (ua.indexOf("Edge") > -1) {
					               //ms edge
					            	res.sendRedirect(redirectStr);
					            } else {
					               //Chrome
					            	res.sendError(HttpServletResponse.SC_FORBIDDEN);
					            }
					       } else {
					    	   //Chrome 외 브라우저
					    	   res.sendRedirect(redirectStr);
					       }
						}else {
							res.sendRedirect(redirectStr);
						}
						return;
					}else {
						res.sendError(HttpServletResponse.SC_FORBIDDEN);
						return;
					}
				}
			}else if(action == 5){
				
			}else {
				if(!err500Str.equals("")) {
					res.sendRedirect(err500Str);
				}else {
					res.sendRedirect(req.getContextPath()+"/DfError");
				}
				return;
			}
			// lib set - checkPolicyOnPrePost end ///////////////
			
			
			//lib set - checkPolicyOnPostData start /////////////
			int rtn4 = libFilter.LIBFILTER_CheckPolicyOnPostData(requestInfo, postInfo);			
			action = rtn4;
			
			if(debugMod) {
				libFilter.LIBFILTER_WriteFilterLogMsg("LIBFILTER_CheckPolicyOnPostData action: "+action);
			}
			if(action == 0) {
				if(!err500Str.equals("")) {
					res.sendRedirect(err500Str);
				}else {
					res.sendRedirect(req.getContextPath()+"/DfError");
				}
				return;
			}else if(action == 1){
				
			}else if(action == 2){
				
			}else if(action == 3){
				if(!res.isCommitted()) {
					try {
						res.sendError(HttpServletResponse.SC_FORBIDDEN);
						return	;
					}catch(Exception e) {
						
					}
				}
			}else if(action == 4){
				if(!res.isCommitted()) {
					if(!redirectStr.equals("")) {
						//jeus 에서 Chrome 브라우저는 Edge 일때만 redirect 함.
						if(wasType.equals("JEUS")) {
							String ua = req.getHeader("User-Agent");
							if (ua.indexOf("Chrome") > -1) {
					            if (ua.indexOf("Edge") > -1) {
					               //ms edge
					            	res.sendRedirect(redirectStr);
					            } else {
					               //Chrome
					            	res.sendError(HttpServletResponse.SC_FORBIDDEN);
					            }
					       } else {
					    	   //Chrome 외 브라우저
					    	   res.sendRedirect(redirectStr);
					       }
						}else {
							res.sendRedirect(redirectStr);
						}
						return;
					}else {
						res.sendError(HttpServletResponse.SC_FORBIDDEN);
						return;
					}
				}
			}else if(action == 5){
				
			}else {
				if(!err500Str.equals("")) {
					res.sendRedirect(err500Str);
				}else {
					res.sendRedirect(req.getContextPath()+"/DfError");
				}
				return;
			}			
			//lib set - checkPolicyOnPostData end ///////////////
			
		}else if(req_method.equals("GET") && req_content_type.toLowerCase().contains("json") ) {
			int reqBodysize = 0;
			String reqBody = "";
			String req_content_length = req.getHeader("content-length");
			
			if(debugMod) {libFilter.LIBFILTER_WriteFilterLogMsg("[req_content_type: "+req_content_type+"]");}
			
			//checkPolicyOnPrePost start ///////////
			PostInfo.ByReference postInfo = new PostInfo.ByReference();
			// GET json data processing///			
			reqWrapper = new MultiReadHttpServletRequest(req);	
			String deStr = reqWrapper.getBody();
			req = reqWrapper;
			
			try {
				// An empty or missing body leaves reqBody as "", giving a size of 0 and no native
				// data pointer.
				if(deStr != null && !deStr.equals("")) {
					reqBody = URLDecoder.decode(deStr.replace("%", "%25"), encoding);
				}
			} catch (UnsupportedEncodingException e1) {
				throw e1;
			}
			
			reqBodysize = reqBody.getBytes().length;
			if(reqBody.getBytes().length == 0) {
				postInfo.pPostData = null;
			}else {
				Pointer data = new Memory(reqBody.getBytes().length);
				data.write(0, reqBody.getBytes(),0,reqBody.getBytes().length);
				postInfo.pPostData = data;
				postInfo.pPostData.clear(0);
			}
			postInfo.cContentType = 5;
		
			
			if(debugMod) {libFilter.LIBFILTER_WriteFilterLogMsg("boundary: "+req_boundary);}
			if(debugMod) {libFilter.LIBFILTER_WriteFilterLogMsg("GET reqBody START ----\n "+reqBody+"reqBody END ------\n");}
			
			postInfo.nStartSec = 0;
			postInfo.nStartUSec = 0;
			
			postInfo.nPostAttackCheck = 0;
			postInfo.nCurRecvLen = 0;
			postInfo.nContentSize = 0;
			if(req_content_length != null){
				Integer.parseInt(req_content_length);
			}	
			
			Memory mBoundary = new Memory(256);
			mBoundary.setString(0, req_boundary);
			postInfo.szBoundary = mBoundary.getByteArray(0, 256);
			postInfo.nBoundarySize = req_boundary.length();
			postInfo.nPostDataSize = reqBodysize;
			
			PostFormData postData = new PostFormData();			
			postInfo.FormData = postData;
			
			//lib set - checkPolicyOnPrePost start ///////////////
			int rtn2 = libFilter.LIBFILTER_CheckPolicyOnPrePost(requestInfo, postInfo);
			action = rtn2;
			
			if(action == 0) {
				if(!err500Str.equals("")) {
					res.sendRedirect(err500Str);
				}else {
					res.sendRedirect(req.getContextPath()+"/DfError");
				}
				return	;
			}else if(action == 1){
				
			}else if(action == 2){
				
			}else if(action == 3){
				if(!res.isCommitted()) {
					try {
						res.sendError(HttpServletResponse.SC_FORBIDDEN);
						return	;
					}catch(Exception e) {
						
					}
				}
			}else if(action == 4){
				if(!res.isCommitted()) {
					if(!redirectStr.equals("")) {
						//jeus 에서 Chrome 브라우저는 Edge 일때만 redirect 함.
						if(wasType.equals("JEUS")) {
							String ua = req.getHeader("User-Agent");
							if (ua.indexOf("Chrome") > -1) {
					            if (ua.indexOf("Edge") > -1) {
					               //ms edge
					            	res.sendRedirect(redirectStr);
					            } else {
					               //Chrome
					            	res.sendError(HttpServletResponse.SC_FORBIDDEN);
					            }
					       } else {
					    	   //Chrome 외 브라우저
					    	   res.sendRedirect(redirectStr);
					       }
						}else {
							res.sendRedirect(redirectStr);
						}
						return;
					}else {
						res.sendError(HttpServletResponse.SC_FORBIDDEN);
						return;
					}
				}
			}else if(action == 5){
				
			}else {
				if(!err500Str.equals("")) {
					res.sendRedirect(err500Str);
				}else {
					res.sendRedirect(req.getContextPath()+"/DfError");
				}
				return;
			}
			// lib set - checkPolicyOnPrePost end ///////////////
			
			
			//lib set - checkPolicyOnPostData start /////////////
			int rtn4 = libFilter.LIBFILTER_CheckPolicyOnPostData(requestInfo, postInfo);			
			action = rtn4;
			
			if(debugMod) {
				libFilter.LIBFILTER_WriteFilterLogMsg("LIBFILTER_CheckPolicyOnPostData action: "+action);
			}
			if(action == 0) {
				if(!err500Str.equals("")) {
					res.sendRedirect(err500Str);
				}else {
					res.sendRedirect(req.getContextPath()+"/DfError");
				}
				return;
			}else if(action == 1){
				
			}else if(action == 2){
				
			}else if(action == 3){
				if(!res.isCommitted()) {
					try {
						res.sendError(HttpServletResponse.SC_FORBIDDEN);
						return	;
					}catch(Exception e) {
						
					}
				}
			}else if(action == 4){
				if(!res.isCommitted()) {
					if(!redirectStr.equals("")) {
						//jeus 에서 Chrome 브라우저는 Edge 일때만 redirect 함.
						if(wasType.equals("JEUS")) {
							String ua = req.getHeader("User-Agent");
							if (ua.indexOf("Chrome") > -1) {
					            if (ua.indexOf("Edge") > -1) {
					               //ms edge
					            	res.sendRedirect(redirectStr);
					            } else {
					               //Chrome
					            	res.sendError(HttpServletResponse.SC_FORBIDDEN);
					            }
					       } else {
					    	   //Chrome 외 브라우저
					    	   res.sendRedirect(redirectStr);
					       }
						}else {
							res.sendRedirect(redirectStr);
						}
						return;
					}else {
						res.sendError(HttpServletResponse.SC_FORBIDDEN);
						return;
					}
				}
			}else if(action == 5){
				
			}else {
				if(!err500Str.equals("")) {
					res.sendRedirect(err500Str);
				}else {
					res.sendRedirect(req.getContextPath()+"/DfError");
				}
				return;
			}			
			//lib set - checkPolicyOnPostData end ///////////////
			
		}
		
		// From here on, the response is captured in DfResponseWrapperEtc and checked before and
		// after the rest of the chain runs.
		int resAction = 1;
		
		if(debugMod) {libFilter.LIBFILTER_WriteFilterLogMsg("RES _ Content-Type ::"+req_content_type);}

		DfResponseWrapperEtc dwr = new DfResponseWrapperEtc((HttpServletResponse) response);
		try {
			
			requestInfo.nHttpStatus = 200;
			// Before the chain runs, the captured text comes from a wrapper nothing has written to
			// yet.
			requestInfo.szResponseBody = dwr.toString();
			requestInfo.nContentSize = requestInfo.szResponseBody.getBytes().length;
			requestInfo.nResponseBodySize= requestInfo.szResponseBody.getBytes().length;
									
			if(debugMod) {libFilter.LIBFILTER_WriteFilterLogMsg("RES _ Content-Type ::"+response.getContentType());}
			
			if(response.getContentType() != null) {
				Memory mContentType2 = new Memory(256);
				mContentType2.setString(0, response.getContentType());
				requestInfo.szContentType = mContentType2.getByteArray(0, 256);
			}else {
				Memory mContentType2 = new Memory(256);
				mContentType2.setString(0, "");
				requestInfo.szContentType = mContentType2.getByteArray(0, 256);
			}
			
			//lib set - checkPolicyOnSendResponse start ///////////////
			resAction = libFilter.LIBFILTER_CheckPolicyOnSendResponse(requestInfo);
			action = resAction;
			
			// res header start ///////////////////////////////////////
			StringBuffer sb = null;
			
			// Five name slots of 20 bytes each; every NUL is skipped rather than ending the name,
			// so padding never reaches the string.
			String []arrExName = new String[5];
			for(int i = 0; i < 5; i++) {
				sb = new StringBuffer();
				for(int j = 0; j < 20; j++) {
					if((char)requestInfo.szExHeadName[i*20+j] > 0x00) {
						sb.append((char)requestInfo.szExHeadName[i*20+j]);
					}
				}
				arrExName[i] = sb.toString();				
			}
			
			// Five value slots of 100 bytes each, read the same way as the names.
			String []arrExVal = new String[5];
			for(int i = 0; i < 5; i++) {
				sb = new StringBuffer();
				for(int j = 0; j < 100; j++) {
					if((char)requestInfo.szExHeadValue[i*100+j] > 0x00) {
						sb.append((char)requestInfo.szExHeadValue[i*100+j]);
					}
				}
				arrExVal[i] = sb.toString();				
			}
			
			for(int i = 0; i < arrExName.length; i++) {
				if(debugMod) {libFilter.LIBFILTER_WriteFilterLogMsg("1 ################# NAME :: "+arrExName[i]);}
			}
			
			for(int i = 0; i < arrExVal.length; i++) {
				if(debugMod) {libFilter.LIBFILTER_WriteFilterLogMsg("1 ################# VAL :: "+arrExVal[i]);}
			}
			
			for(int i = 0; i < 5; i++) {
				// Slots with an empty name are skipped; the rest are set on the wrapper before the
				// chain writes any output.
				if(!arrExName[i].equals("") && arrExName[i] != null) {
					dwr.setHeader(arrExName[i], arrExVal[i]);
					
				}
			}
			// res header end /////////////////////////////////////////
			
			if(req_method.equals("POST")) {
				// Multipart, XML and text POSTs continue with the wrapper whose body was read
				// above.
				if(req_content_type.toLowerCase().contains("multi") || req_content_type.toLowerCase().contains("xml")|| req_content_type.toLowerCase().contains("text")) {
					// POST multi & xml data processing///			
					
					filterChain.doFilter(reqWrapper, dwr);
									
				}else {
					// Types containing "encode" and any unmatched type use the urlencoded wrapper;
					// JSON uses req, which already points at the multi-read wrapper.
					if(req_content_type.toLowerCase().contains("encode")) {
						filterChain.doFilter(reqWrapper2, dwr);
					}else if(req_content_type.toLowerCase().contains("json")) {
						filterChain.doFilter(req, dwr);
					}else {
						filterChain.doFilter(reqWrapper2, dwr);						
					}
				}
				
				
			}else {				
				// Non-POST requests continue unwrapped on the request side, but only while the
				// response is still uncommitted.
				if(extchk_flg) {
					if(!res.isCommitted()) {
						filterChain.doFilter(req, dwr);
					}
				}else {
					if(!res.isCommitted()) {
						filterChain.doFilter(req, dwr);
					}
				}
			}
			
			requestInfo.nHttpStatus = 200;
			// After the chain, the full captured output becomes the response body, with both sizes
			// counted in platform-charset bytes.
			requestInfo.szResponseBody = dwr.toString();
			requestInfo.nContentSize = requestInfo.szResponseBody.getBytes().length;
			requestInfo.nResponseBodySize = requestInfo.szResponseBody.getBytes().length;
			
			if(debugMod) {libFilter.LIBFILTER_WriteFilterLogMsg("RES _ Content-Type ::"+dwr.getContentType());}
			
			// The content type is read from the real response now that the application has set it;
			// with none set, an empty field is sent.
			if(response.getContentType() != null) {
				Memory mContentType2 = new Memory(256);
				mContentType2.setString(0, response.getContentType());
				requestInfo.szContentType = mContentType2.getByteArray(0, 256);
			}else {
				Memory mContentType2 = new Memory(256);
				mContentType2.setString(0, "");
				requestInfo.szContentType = mContentType2.getByteArray(0, 256);
			}
			resAction = libFilter.LIBFILTER_CheckPolicyOnSendResponse(requestInfo);
			action = resAction;
			
			// The raw-data check runs last and its code alone decides the output below.
			int resAction2 = libFilter.LIBFILTER_CheckPolicyOnSendRawData(requestInfo, 1);

			if(debugMod) {libFilter.LIBFILTER_WriteFilterLogMsg("%%%%%%%%%%%%%%  requestInfo.szResponseBody:: "+requestInfo.szResponseBody);}
			if(debugMod) {libFilter.LIBFILTER_WriteFilterLogMsg("%%%%%%%%%%%%%%  raw action 2:: "+resAction2);}
			
			action = resAction2;
			
			if(debugMod) {libFilter.LIBFILTER_WriteFilterLogMsg("result_str2 ::"+requestInfo.szResponseBody+"......................");}
			result_str = requestInfo.szResponseBody;
		} catch (Exception e) {
			// A precise rethrow: only IOException and ServletException can arise in the try block,
			// so it fits the method's throws clause.
			throw e;
		}
		
		//lib set - checkPolicyOnSendResponse end ///////////////
				
		
		//front Print start /////		
		if(!response.isCommitted()) {
			//print command
			if(action == 5) {				
				//print filtered data.
				response.getWriter().write(requestInfo.szResponseBody);
				
			}else if(action == 3){
				res.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			}else if(action == 4){
				// Action 4 here redirects to the pre-check target held in redirectStr.
				res.sendRedirect(redirectStr);
				return;
			}else {			
				//front print start//// 
				if(requestInfo.szResponseBody == null) {
					// If the response body field is null, the chain runs again on the unwrapped
					// response before the captured bytes are written.
					filterChain.doFilter(req, res);
				}		
				
				// Any other code writes the captured output to the real response as raw bytes.
				response.getOutputStream().write(dwr.getCaptureAsBytes());
				//front print end////
			}
		}
		//front Print end /////
				
		destroy();
		
	}
	
	public void destroy() {
	}
	/**
	 * Reads the whole request stream in 1 KB chunks and decodes it in the platform charset. A read
	 * error is printed and null is returned. Both streams are closed in finally.
	 */
	public static String getBody(HttpServletRequest request) throws IOException {

	    String body = null;
	    InputStream inputStream = null;
	    

	    ByteArrayOutputStream byteOutStream = null;
	    
		try {
			inputStream = request.getInputStream();

	        byteOutStream = new ByteArrayOutputStream();
	        int len = 0;
	        byte[] buf = new byte[1024];
	        while ((len = inputStream.read(buf)) != -1) {
	            byteOutStream.write(buf, 0, len);
	        }
	        byte[] dataArray = byteOutStream.toByteArray();
	        body = new String(dataArray);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
	        inputStream.close();
	        byteOutStream.close();
		}
		return body;
	}
}
