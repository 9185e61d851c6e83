/*
 * Screens each HTTP request and its response through a native policy library reached over JNA, and
 * acts on the integer verdict each check returns. Request data is copied into a RequestInfoStruct,
 * which holds fixed-size byte buffers, the raw header text and parallel header-name and
 * header-value pointer arrays, and is checked first. For POST the body is also read and passed in
 * a PostInfo to two more checks. If no verdict stops the request, the chain runs with a
 * DfResponseWrapper, and the captured body, its content type and any extra headers the library
 * supplies go through a response check before the body is written out. The one requestInfo object
 * carries state between all checks, including redirect targets the library fills in after the
 * first check.
 */
package com.df.filter;

import com.df.net.DfResponseWrapper;
import com.df.net.MultiReadHttpServletRequest;
import com.df.net.UrlencodedWrapper;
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
import java.util.ArrayList;
import java.util.Enumeration;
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

import org.apache.commons.io.IOUtils;

public class DfFilter_back20171121 implements Filter {
	FilterConfig filterConfig = null;
	/**
	 * Empty until the first request picks a per-OS path; after that it is kept, so later requests
	 * skip OS detection.
	 */
	String configFilePath = "";
	/**
	 * Refreshed from the config file only when modifyDateChk returns true; otherwise the value
	 * from the last read stays in force.
	 */
	boolean debugMod = false;

	String osName ="";
	/**
	 * Overwritten on every request with sun.arch.data.model and used later to choose the native
	 * pointer width.
	 */
	String osBit = "64";

	/**
	 * JVM default encoding, read once when the filter is constructed; it is set on requests on
	 * non-Windows hosts and decides whether urlencoded bodies are re-decoded.
	 */
	private String encoding = System.getProperty("file.encoding");

	public void init(FilterConfig config) throws ServletException {
	}

	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain filterChain) throws IOException, ServletException {

		// Any os.name starting with "window" (lower-cased) selects the Windows path and sets
		// osName to "win"; every other OS is treated as "linux".
		if (configFilePath.equals("")) {
			if (System.getProperty("os.name").toLowerCase()
					.startsWith("window")) {
				configFilePath = "C:\\DeepFinder\\conf\\config.xml";
				osName ="win";
			} else {
				configFilePath = "/usr/local/deepfinder/conf/config.xml";
				osName ="linux";
			}
		}
		osBit = System.getProperty("sun.arch.data.model");

		
		FileCheckUtil fcu = new FileCheckUtil();
		boolean isNew = fcu.modifyDateChk(configFilePath);
		
		if (isNew) {
			try {
				BufferedReader in = new BufferedReader(new FileReader(
						configFilePath));
				String s;
				while ((s = in.readLine()) != null) {
					// Any line containing "debug" sets the mode: on if that same line contains a
					// "1" anywhere, off otherwise. With several such lines, the last one wins.
					// Example: "<debug>1</debug>" turns it on.
					if (s.contains("debug")) {
						if (s.contains("1")) {
							debugMod = true;
						} else {
							debugMod = false;
						}
					}
				}
				in.close();
			} catch (IOException e) {
				// A read failure is only printed, so debugMod keeps its previous value.
				System.err.println(e);
			}
			
		} 

		// On Windows the request keeps whatever character encoding the container already chose.
		if(!osName.equals("win")){
			request.setCharacterEncoding(encoding); 
		}
		
		// NATIVE  정의
		LibFilterI libFilter = NativeLoader.getInstance();
		int action = 0;
		// This struct is filled here, passed to every native check, and read back for redirect
		// targets and extra response headers.
		RequestInfoStruct.ByReference requestInfo = new RequestInfoStruct.ByReference();

		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse res =  (HttpServletResponse) response;
		
		// RequestInfoStruct 구조체 선언
		int req_urlsize = 0;
		byte req_method_type = 0;
		String req_domain = "";
		String req_remote_ip = "";
		String req_method = "";
		String req_url = "";
		String req_content_type = "";
		String req_referer = "";
		String req_query = "";
		String req_cookie = "";
		String req_boundary = "";

		//*** -- REQUSET START --------------------------------------------
		//* [Set structure - for NATIVE]
		req_url = req.getRequestURI();
		req_urlsize = req_url.length();

		req_domain = req.getHeader("host");
		if (req_domain == null) req_domain = "";
		req_remote_ip = req.getRemoteAddr(); 


		// The header lookup runs twice: once for the null test and once for the value.
		if (req.getHeader("content-type") != null) {
			req_content_type = req.getHeader("content-type");
			// The boundary is the text after the first '=' in the second ';' segment.
			// "multipart/form-data; boundary=XyZ" gives "XyZ", and "application/json;
			// charset=UTF-8" gives "UTF-8". A second segment without '=' makes the [1] index
			// throw.
			if(req_content_type.contains(";")){
				// content-type의 boundary 값만 추출
				req_boundary = req_content_type.split(";")[1].split("=")[1];
			}
			
		}
		
		if (req.getHeader("referer") != null) {
			req_referer = req.getHeader("referer");
		}

		// getQueryString returns null when there is no query, and that null is passed on unchanged
		// to szQueryString.
		req_query = req.getQueryString();
		req_method = req.getMethod();
		
		// Method codes for the native side: GET 1, POST 2, HEAD 3, and any other method 0.
		if(req_method.equals("GET")){
			req_method_type = 1;
		}else if(req_method.equals("POST")){
			req_method_type = 2;
		}else if(req_method.equals("HEAD")){
			req_method_type = 3;
		}else{
			req_method_type = 0;
		}
		
		
		// Null when the request has no cookie header; it is stored as is.
		req_cookie = req.getHeader("cookie");
		
		if(debugMod){
			libFilter.LIBFILTER_WriteFilterLogMsg(" ----------- REQUEST info -----------");
			libFilter.LIBFILTER_WriteFilterLogMsg("req_url:: "+ req_url);
			libFilter.LIBFILTER_WriteFilterLogMsg("req_urlsize:: "+ req_urlsize);
			
			libFilter.LIBFILTER_WriteFilterLogMsg("req_domain:: "+req_domain);
			libFilter.LIBFILTER_WriteFilterLogMsg("req_remote_ip:: "+req_remote_ip);
			
			libFilter.LIBFILTER_WriteFilterLogMsg("req_content_type:: "+req_content_type);
			libFilter.LIBFILTER_WriteFilterLogMsg("req_referer:: "+req_referer);
			
			libFilter.LIBFILTER_WriteFilterLogMsg("req_query:: "+req_query);
			libFilter.LIBFILTER_WriteFilterLogMsg("req_method:: "+req_method);
			
			libFilter.LIBFILTER_WriteFilterLogMsg("req_cookie:: "+req_cookie);	
			libFilter.LIBFILTER_WriteFilterLogMsg("--------------------------------------");
		}
		
		// -- 전체 header 담는다
		StringBuffer req_header = new StringBuffer();
		ArrayList List_HeaderName = new ArrayList();
		ArrayList List_HeaderValue = new ArrayList();
		
		// Configured header names that carry the real client address, for example one set by a
		// proxy.
		String[] realIpList = DfGlobalStored.getInstance().getSzRealIP();

		Enumeration hNames = req.getHeaderNames();
		
		while (hNames.hasMoreElements()) {
			String name = (String) hNames.nextElement();
			String value = req.getHeader(name);

			List_HeaderName.add(name);
			List_HeaderValue.add(value);
			
			req_header.append(name+": ");
			req_header.append(value+"\n");

			// 실제 IP 헤더로 지정된 이름이면 remote ip를 그 값으로 교체
			for (int i = 0; i < realIpList.length; i++) {
				if (realIpList[i] != null && name != null) {
					if (realIpList[i].equalsIgnoreCase(name)) {
						req_remote_ip = value; break;
					}
				}
			}
			
			
			if(debugMod){
				libFilter.LIBFILTER_WriteFilterLogMsg("Header [" + name + "] " + value);
			}
		}

		// RequestInfo 값 설정
		requestInfo.nUrlLineSize = req_urlsize;
		requestInfo.cMethod = req_method_type;

		// setString writes a NUL-terminated copy into the native block, and getByteArray copies
		// all 128 bytes back into the struct's fixed array, so unused bytes are included.
		Memory mDomain = new Memory(128);
		mDomain.setString(0, req_domain);
		requestInfo.szDomain=mDomain.getByteArray(0, 128);
		
		
		Memory mRemoteIP = new Memory(21);
		// Keeps at most 20 characters, so the text plus its terminator fits the 21-byte block. A
		// 25-character forwarded value loses its last 5.
		if (req_remote_ip.length() > 20) req_remote_ip = req_remote_ip.substring(0, 20);
		mRemoteIP.setString(0, req_remote_ip);
		requestInfo.szRemoteIP=mRemoteIP.getByteArray(0, 21);
		
		
		Memory mMethod = new Memory(16);
		mMethod.setString(0, req_method);
		requestInfo.szMethod = mMethod.getByteArray(0, 16);
		
		
		
		Memory mFixedURI = new Memory(2560);
		mFixedURI.setString(0, req_url);
		requestInfo.szFixedURI = mFixedURI.getByteArray(0, 2560);		
		
		
		// Empty buffers give the library room to write results. szRedirPg01 to szRedirPg03 are
		// read back after the pre-check as redirect targets.
		Memory mRealFileName = new Memory(1024);
		mRealFileName.setString(0, "");
		requestInfo.szRealFileName = mRealFileName.getByteArray(0, 1024);		
		
		
		Memory mContentType = new Memory(256);
		mContentType.setString(0, req_content_type);
		requestInfo.szContentType = mContentType.getByteArray(0, 256);		
		
		
		Memory mRequestURI = new Memory(4096);
		mRequestURI.setString(0, req_url);
		requestInfo.szRequestURI = mRequestURI.getByteArray(0, 4096);

		// Cookie, query string and raw headers are passed as Java Strings rather than fixed-size
		// byte arrays.
		requestInfo.szCookie = req_cookie;
		
		
		Memory mReferer = new Memory(1024);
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
		
		
		requestInfo.szQueryString = req_query;
		requestInfo.szRawHeader = req_header.toString();
		
		
		// header  배열에 넣어준다
		int pointerSize = 0;
		// The pointer width must match the native array layout: 8 bytes on a 64-bit JVM, 4 on a
		// 32-bit JVM, and 0 for any other reported value.
		if(osBit.equals("64")){
			pointerSize = 8;
		} else if(osBit.equals("32")){
			pointerSize = 4;
		}
		
		String[] arr_HeaderName = (String[]) List_HeaderName.toArray(new String[0]);
		StringArray strArr_HeaderName = new StringArray(arr_HeaderName);
		// The loop includes index length. JNA's StringArray adds a trailing NULL pointer, so the
		// last slot receives that terminator. With 3 headers, slots 0 to 2 point at names and slot
		// 3 is NULL.
		for (int num = 0; num <= arr_HeaderName.length; num++)
		{
			requestInfo.szHeaderName[num] = strArr_HeaderName.getPointer(pointerSize * (num));
		}
		
		String[] arr_HeaderValue = (String[]) List_HeaderValue.toArray(new String[0]);
		StringArray strArr_HeaderValue = new StringArray(arr_HeaderValue);
		for (int num = 0; num <= arr_HeaderValue.length; num++)
		{
			requestInfo.szHeaderValue[num] = strArr_HeaderValue.getPointer(pointerSize * (num));
		}
		
		
		// ============================================================================================
		// ------ CHECK REQUEST -------------------------------------------------
		int CheckPolicyOnPreProc_rtn = libFilter.LIBFILTER_CheckPolicyOnPreProc(requestInfo);
		
		action = CheckPolicyOnPreProc_rtn;

		String err404Str = "";
		int redirectLength = 0;
		// The result ends at the first NUL byte. If there is no NUL, or the NUL is at index 0,
		// redirectLength stays 0 and the result is empty. Example: "/e.jsp" followed by a NUL
		// gives length 6.
		for (int i = 0; i < requestInfo.szRedirPg01.length; i++) {
			if (requestInfo.szRedirPg01[i] == 0x00) {
				redirectLength = i; break;	
			}
		}
		if (redirectLength > 0) {
			err404Str = (new String(requestInfo.szRedirPg01, 0, redirectLength));
		}else {
			err404Str = "";
		 }
		String err500Str = "";
		redirectLength = 0;
		for (int i = 0; i < requestInfo.szRedirPg02.length; i++) {
			if (requestInfo.szRedirPg02[i] == 0x00) {
				redirectLength = i; break;
			}
		}
		if (redirectLength > 0) {
			err500Str = (new String(requestInfo.szRedirPg02, 0,redirectLength));
		} else {
			err500Str = "";
		}
		
		
		// szRedirPg03 is the redirect target for action 4 in every stage below, including the
		// response stage.
		String redirectStr = "";
		redirectLength = 0;
		for (int i = 0; i < requestInfo.szRedirPg03.length; i++) {
			if (requestInfo.szRedirPg03[i] == 0x00) {
				redirectLength = i; break;
			}
		}
		if (redirectLength > 0) {
			redirectStr = (new String(requestInfo.szRedirPg03, 0,redirectLength));
		} else {
			redirectStr = "";
		}
				
		
		
		if(debugMod){
			libFilter.LIBFILTER_WriteFilterLogMsg("CheckPolicyOnPreProc Result: "+CheckPolicyOnPreProc_rtn);
		}
		
		// [PROTECT ACTION ------------------------------------------
		// action
		if (action == 0) {
			if (!err500Str.equals("")) {
				res.sendRedirect(err500Str);
			} else {
				res.sendRedirect(req.getContextPath() + "/DfError");
			}
			return;
			
		} else if (action == 1 || action == 2) {
			
			
		} else if (action == 3) { // DROP
			// If the response is already committed, or sendError throws, nothing is returned and
			// the request carries on as if it had passed.
			if (!res.isCommitted()) {
				try {
					res.sendError(HttpServletResponse.SC_FORBIDDEN);
					return;
				} catch (Exception e) {}	
			}
			
			
		} else if (action == 4) { // REDIRECT
			// When already committed, this branch also falls through and processing continues.
			if (!res.isCommitted()) {
				if (!redirectStr.equals("")) {
					res.sendRedirect(redirectStr);
				} else {
					res.sendError(HttpServletResponse.SC_FORBIDDEN);
				}
				return;
				
			}
			
			
		} else if (action == 5) { // PASS
		
			
		} else {
			if (!err500Str.equals("")) {
				res.sendRedirect(err500Str);
			}else {
				res.sendRedirect(req.getContextPath() + "/DfError");
			}
			return;
		}

		// : [PROTECT ACTION ------------------------------------------
		//***-------------------------------------------------------------------
		// [Filterd REQUSET END ----------------------------------------------

		
		
		//***-------------------------------------------------------------------
		// [REQUSETBODY Filter START ----------------------------------------------
		MultiReadHttpServletRequest reqWrapper = null;
		UrlencodedWrapper reqWrapper2 = null;
		
		if (req_method.equals("POST")){

			
			//* [Set data]
			int reqBodysize = 0;
			String reqBody = "";
			String req_content_length = req.getHeader("content-length");
			
			if(debugMod){
				libFilter.LIBFILTER_WriteFilterLogMsg("[req_content_type: "+req_content_type+"]");
			}
			// [postInfo 생성 ----------------------------------------------
			PostInfo.ByReference postInfo = new PostInfo.ByReference();
			
			// Case-insensitive substring tests. "text/plain" matches "text".
			// "application/x-www-form-urlencoded" matches none, so it takes the parameter-map
			// branch.
			if(req_content_type.toLowerCase().contains("multi") || req_content_type.toLowerCase().contains("xml") 
					|| req_content_type.toLowerCase().contains("json") || req_content_type.toLowerCase().contains("text")){
				// Wrapper 적용 - multipart, xml, json, text
				reqWrapper = new MultiReadHttpServletRequest(req);
				// The body is read through reqWrapper, and that same wrapper object is what the
				// chain receives later.
				byte[] reqBodyarr = IOUtils.toByteArray(reqWrapper.getInputStream());
				
				reqBodysize = reqBodyarr.length;
				// The block is one byte longer than the body.
				Pointer ptr = new Memory(reqBodyarr.length + 1);
				ptr.write(0, reqBodyarr, 0, reqBodyarr.length);
				postInfo.pPostData = ptr;
				ptr.clear(0);
				
				reqBody = new String(reqBodyarr);	
				
				// Test order decides the code: "multipart/related; type=text/xml" contains
				// "multi", so it gets 1, not 4.
				if(req_content_type.toLowerCase().contains("multi")){
					postInfo.cContentType = 1;
				} else if(req_content_type.toLowerCase().contains("xml")){
					postInfo.cContentType = 4;
				}else if(req_content_type.toLowerCase().contains("json")){
					postInfo.cContentType = 5;
				}else{
					postInfo.cContentType = 6;
				}
				
			}else{ 
				reqWrapper2 = new UrlencodedWrapper(req);
				
				// Wrapper 적용 - 그 외 (urlencoded 등)
				Map map = reqWrapper2.getOrgParameterMap();
				
				// Iterator
				Iterator it = map.entrySet().iterator();
				
				// reqBody - StringBuffer 사용
				StringBuffer sb= new StringBuffer();
				
				// Iterator 적용
				while(it.hasNext()){
					// Each entry becomes "key=value&" using only the first value of its array.
					// Nothing is re-encoded. Example: a=[1], b=[2,3] gives "a=1&b=2&".
					Map.Entry entry = (Map.Entry)it.next();
					// Key
					Object key = entry.getKey();
					// Value
					String[] value = (String[])entry.getValue();
					
					sb.append((String) key); 	// key 추가
					sb.append("=");
					sb.append(value[0]); // value 추가
					sb.append("&");
				}
				
				// Re-decoding happens only when the default encoding is not UTF and the request
				// declared no encoding. Otherwise the parameter text is used unchanged.
				if(encoding.toLowerCase().contains("utf")){
					reqBody = sb.toString();
					
				}else{
					if(osName.equals("win")){
						
						// Getting ISO-8859-1 bytes maps each char below 256 back to its original
						// byte. Those bytes are then decoded as ms949 on Windows, or as euc-kr in
						// the next branch.
						reqBody = req.getCharacterEncoding() == null ? new String( sb.toString().getBytes("8859_1"), "ms949") : sb.toString();
					}else{
						
						reqBody = req.getCharacterEncoding() == null ? new String( sb.toString().getBytes("8859_1"), "euc-kr") : sb.toString();
					}
				}
				
				// 마지막 '&' 제거
				if(reqBody.length() > 0){
					reqBody = reqBody.substring(0, reqBody.length() - 1);
				}else{
					reqBody = reqBody.substring(0, reqBody.length());
				}
				// This is a count of characters. The native buffer below is sized in bytes of the
				// default charset, and for multibyte text the two numbers differ.
				reqBodysize = reqBody.length();

				//* [Set structure - for NATIVE]
				Pointer ptr = null;
				// The extra byte holds the NUL terminator that setString writes after the text.
				ptr = new Memory(reqBody.getBytes().length + 1);
				postInfo.pPostData = ptr;
				ptr.clear(0);
				ptr.setString(0, reqBody);

				postInfo.cContentType = 3;
			}

			if(debugMod){
				libFilter.LIBFILTER_WriteFilterLogMsg("boundary: "+req_boundary);
			}
			
			if(debugMod){
				libFilter.LIBFILTER_WriteFilterLogMsg("reqBody START ----"+"\n"
				+ reqBody+"reqBody END ------"+"\n");
			}
			
			postInfo.nStartSec = 0;
			postInfo.nStartUSec = 0;
			postInfo.nPostAttackCheck = 0;
			postInfo.nCurRecvLen = 0;
			// A missing Content-Length header gives 0. A non-numeric one makes parseInt throw
			// NumberFormatException.
			postInfo.nContentSize = req_content_length == null ? 0 : Integer.parseInt(req_content_length);
			
			
			Memory mBoundary = new Memory(256);
			mBoundary.setString(0, req_boundary);
			postInfo.szBoundary = mBoundary.getByteArray(0, 256);
			// Character count of the boundary extracted earlier, or 0 when the content type had no
			// ';'.
			postInfo.nBoundarySize = req_boundary.length();
			postInfo.nPostDataSize = reqBodysize;

			// postInfo 강제 초기화 (지우지 말것)
			PostFormData postData = new PostFormData();
			postInfo.FormData = postData;

			// Second check. It gets requestInfo again with the new PostInfo, and its verdict
			// replaces action.
			int rtn2 = libFilter.LIBFILTER_CheckPolicyOnPrePost(requestInfo, postInfo);
			action = rtn2;
			//------> ACTION  
			if (action == 0) {
				if (!err500Str.equals("")) {
					res.sendRedirect(err500Str);
				} else {
					res.sendRedirect(req.getContextPath() + "/DfError");
				}
				return;
				
			} else if (action == 1 || action == 2) {
				
				
			} else if (action == 3) { // DROP
				if (!res.isCommitted()) {
					try {
						res.sendError(HttpServletResponse.SC_FORBIDDEN);
						return;
					} catch (Exception e) {
					}	
				}


			} else if (action == 4) { // REDIRECT
				// Unlike the other stages, exceptions from sendRedirect and sendError are
				// swallowed here, and the request then continues to the next check.
				try {
					if (!res.isCommitted()) {
						if (!redirectStr.equals("")) {
							res.sendRedirect(redirectStr);
						} else {
							res.sendError(HttpServletResponse.SC_FORBIDDEN);
						}
						return;
						
					}
				}catch (Exception e) { }

				
			} else if (action == 5) { // PASS
				
				
			} else {
				if (!err500Str.equals("")) {
					res.sendRedirect(err500Str);
				}else {
					res.sendRedirect(req.getContextPath() + "/DfError");
				}
				return;
			}
			
			
			// POST data 분석
			
			
			int rtn4 = libFilter.LIBFILTER_CheckPolicyOnPostData(requestInfo, postInfo);
			action = rtn4 ;
			if (debugMod) {
				libFilter.LIBFILTER_WriteFilterLogMsg("LIBFILTER_CheckPolicyOnPostData action: "+action);
			}
			
			// [PROTECT ACTION ------------------------------------------
			if (action == 0) {
				if (!err500Str.equals("")) {
					res.sendRedirect(err500Str);
				} else {
					res.sendRedirect(req.getContextPath() + "/DfError");
				}
				return;
				
			} else if (action == 1 || action == 2) {
				
				
			} else if (action == 3) { // DROP
				if (!res.isCommitted()) {
					try {
						res.sendError(HttpServletResponse.SC_FORBIDDEN);
						return;
					} catch (Exception e) {}	
					
				}

			} else if (action == 4) { // REDIRECT
				if (!res.isCommitted()) {
					if (!redirectStr.equals("")) {
						res.sendRedirect(redirectStr);
					} else {
						res.sendError(HttpServletResponse.SC_FORBIDDEN);
					}
					
					return;
					
				}

			} else if (action == 5) { // PASS
				
				
			} else {
				if (!err500Str.equals("")) {
					res.sendRedirect(err500Str);
				}else {
					res.sendRedirect(req.getContextPath() + "/DfError");
				}
				return;
			}
		}

		// : [PROTECT ACTION ------------------------------------------
		//***-------------------------------------------------------------------
		// [POSTDATA Filter END ----------------------------------------------

		
		//*** [REQUEST END ---------------------------------------------------
		
		////////////////////////////////////
		//////  RESPOSNE CHECK 부분
		////////////////////////////////////
		
		
		ServletResponse responseWrapper = new DfResponseWrapper((HttpServletResponse)response);

		//*** [doChain START -------------------------------------------------
		if(req_method.equals("POST")){
			if(req_content_type.toLowerCase().contains("multi") || req_content_type.toLowerCase().contains("xml") 
					|| req_content_type.toLowerCase().contains("json") || req_content_type.toLowerCase().contains("text")){
				filterChain.doFilter(reqWrapper, responseWrapper); 
			}else{
				if(req_content_type.toLowerCase().contains("encode")){
					filterChain.doFilter(reqWrapper2, responseWrapper);
					
				}else{
					filterChain.doFilter(reqWrapper2, responseWrapper); 
	
				}
			}
		}else{
			filterChain.doFilter(req, responseWrapper);
		}
		//[doChain END --------------------------------------------------


		//***-------------------------------------------------------------------
		// [RESPONSE Filter START ----------------------------------------------

		//** RESPONSE INFO SETTING --------------
		requestInfo.nHttpStatus = 200;
		// The wrapper's toString text is used as the response body. Sizes are byte counts in the
		// default charset, so "é" counts as 2 under UTF-8.
		requestInfo.szResponseBody = responseWrapper.toString();
		requestInfo.nContentSize = requestInfo.szResponseBody.getBytes().length;
		requestInfo.nResponseBodySize = requestInfo.szResponseBody.getBytes().length;

		
		
		
		if(debugMod){
			libFilter.LIBFILTER_WriteFilterLogMsg("RES _ Content-Type ::" + responseWrapper.getContentType());
		}
		
		// The request content type in the struct is replaced by the response's, or by an empty
		// buffer when none was set.
		if (responseWrapper.getContentType() != null) {
			Memory mContentType2 = new Memory(256);
			mContentType2.setString(0, responseWrapper.getContentType());
			requestInfo.szContentType = mContentType2.getByteArray(0, 256);
			
		}else{

			Memory mContentType2 = new Memory(256);
			mContentType2.setString(0, "");
			requestInfo.szContentType = mContentType2.getByteArray(0, 256);
		}

		
		// Defaults to 1, so when no chunk check runs, the later stage takes the branch that writes
		// the body.
		int resAction = 1;
		
		
		// [ RESPONSE CHECK ------------------------------------------
		int resAction1 = libFilter.LIBFILTER_CheckPolicyOnSendResponse(requestInfo);

		//nativeWrapper 구조체에 헤더 정보

		//Headers
		String[] arrExName = new String[5];

		// szExHeadName is read as 5 slots of 20 bytes at index i*20+j; slot 2 covers bytes 40 to
		// 59. Zero bytes are skipped rather than ending the name.
		for (int i = 0; i < 5; i++) {
			StringBuffer sb = new StringBuffer();
			for (int j = 0; j < 20; j++) {
				if(debugMod){
					libFilter.LIBFILTER_WriteFilterLogMsg("RES ExHeaderName["+i+"-"+j+"]["+((i*20)+j)+"]"+requestInfo.szExHeadName[(i*20)+j]);
				}
				if ((char) requestInfo.szExHeadName[(i*20)+j] > '\0') {
					sb.append((char) requestInfo.szExHeadName[(i*20)+j]);
				}
			}
			arrExName[i] = sb.toString();
		}

		for (int i = 0; i < 5 ; i++) {
			if(debugMod){
				libFilter.LIBFILTER_WriteFilterLogMsg("arrExName["+i+"]"+arrExName[i]);
			}
		}


		String[] arrExVal = new String[5];
		for (int i = 0; i < 5; i++) {
			StringBuffer sb = new StringBuffer();
			// Values use the same scheme with 5 slots of 100 bytes each, at index i*100+j.
			for (int j = 0; j < 100; j++) {
				if ((char) requestInfo.szExHeadValue[(i*100)+j] > '\0') {
					sb.append((char) requestInfo.szExHeadValue[(i*100)+j]);
				}
			}
			arrExVal[i] = sb.toString();
		}

		for (int i = 0; i < 5; i++) {
		}

		// Only slots with a non-empty name become headers. They are set on the original response
		// before any body is written.
		for (int i = 0; i < 5; i++) {
			if ((!arrExName[i].equals(""))&&(arrExName[i] != null)) {
				if(debugMod){
					libFilter.LIBFILTER_WriteFilterLogMsg("=========================");
				}
				if(debugMod){
					libFilter.LIBFILTER_WriteFilterLogMsg(arrExName[i].length()+"::"+arrExName[i]);
				}
				if(debugMod){
					libFilter.LIBFILTER_WriteFilterLogMsg(arrExVal[i].length()+"::"+arrExVal[i]);
				}
				res.setHeader(arrExName[i], arrExVal[i]);
				
			}
		}
		
		// [PROTECT ACTION ------------------------------------------
		if (!response.isCommitted()) {
			// Verdict 5 and any unlisted verdict both write the captured body unchanged.
			if (resAction1 == 5) {
				response.getWriter().write(requestInfo.szResponseBody);
				return;
			} else if (resAction1 == 3) {
				res.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
				
			} else if (resAction1 == 4) {
				// Redirects to the target read from szRedirPg03 after the pre-check.
				res.sendRedirect(redirectStr);
				return;
				
			} else {
				response.getWriter().write(requestInfo.szResponseBody);
				return;
			}
			
		}
		
		
		// : [ RESPONSE CHECK ------------------------------------------
		//***-------------------------------------------------------------------

		
		//* [CHECK RESPONSE BODY CHUNK DATA]
		// CHECK CHUNK BODY
		if(requestInfo.nCheckResponseChunkData > 0){
			resAction = libFilter.LIBFILTER_CheckPolicyOnSendRawData(requestInfo, 1);
		}


		// [PROTECT ACTION ------------------------------------------
		if(debugMod){
			libFilter.LIBFILTER_WriteFilterLogMsg("RES Contents-size :: "+ requestInfo.nContentSize+" _S :: "+responseWrapper.toString().length());
		}
		if(debugMod){
			libFilter.LIBFILTER_WriteFilterLogMsg("RES Body-size     :: "+ requestInfo.nResponseBodySize+"_S :: "+responseWrapper.toString().length());
		}
		
		if (!response.isCommitted()) {
			// Verdict 5 writes the body without returning and falls through to destroy().
			if (resAction == 5) {
				response.getWriter().write(requestInfo.szResponseBody);
			} else if (resAction == 3) {
				res.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
				
			} else if (resAction == 4) {
				res.sendRedirect(redirectStr);
				return;
				
			} else {
				response.getWriter().write(requestInfo.szResponseBody);
				return;
			}
			
		}
		// : [PROTECT ACTION ------------------------------------------


		//-------------------------------------------------------------------
		//*** [RESPONSE Filter END ----------------------------------------------
		destroy();
	}
	
	public void destroy() {
	}


	// 요청 body 전체를 문자열로 읽어 반환
	public static String getBody(HttpServletRequest request) throws IOException {
		String body = null;
		InputStream inputStream = null;
		ByteArrayOutputStream byteOutStream = null;
		try {
			inputStream = request.getInputStream();
			byteOutStream = new ByteArrayOutputStream();
			int len = 0;
			byte[] buf = new byte[1024];
			while((len = inputStream.read(buf)) != -1){
				byteOutStream.write(buf, 0, len);
			}
			byte[] dataArray = byteOutStream.toByteArray();
			body = new String(dataArray);
		}catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Both streams are closed in finally, on success and after a caught read error.
			inputStream.close();
			byteOutStream.close(); 
		}
		
		return body;
	}
	
}
