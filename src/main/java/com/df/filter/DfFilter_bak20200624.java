/*
 * Inspects HTTP requests and their responses by handing them to a native policy library through
 * JNA, then either lets the request through, redirects it or ends it with an error status.
 * doFilter re-reads a small config file when its modification check reports a change. It copies
 * request details into a RequestInfoStruct and asks the library for a verdict before the chain
 * runs. POST bodies, and GET requests whose content type mentions json, get two further body
 * checks through a PostInfo. The downstream response is captured in a wrapper so two response
 * checks can see its body and add up to five headers before it is written out. Encoding, debug
 * flag and excluded extensions live in the DfGlobalStored singleton and are also cached in
 * instance fields of the one filter instance.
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
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

public class DfFilter_bak20200624 implements Filter {

	/**
	 * Copied from DfGlobalStored at the start of each doFilter call, before the config file is
	 * scanned, so a debug line changed in the file reaches this field only on the next request.
	 */
	boolean debugMod = false;
	/**
	 * Refreshed from DfGlobalStored on every request. It falls back to the JVM's file.encoding
	 * when the store holds none, and a filter_encoding config line that differs from it ignoring
	 * case overwrites it.
	 */
	private String encoding = "";
	/**
	 * Empty until the first request, which picks a Windows or Linux path from os.name; after that
	 * it is not changed again.
	 */
	String configFilePath = "";
	/**
	 * Set to win or linux in the same step that picks configFilePath.
	 */
	String osName = "";
	/**
	 * Overwritten on every request from sun.arch.data.model and used only to choose the pointer
	 * stride for the header arrays.
	 */
	String osBit = "64";
	/**
	 * Upper-cased value from a wastype config line; it is used only in a debug log line.
	 */
	String wasType = "";
	/**
	 * Rebuilt on every request as the context path plus /DfError. It is the redirect target
	 * whenever the library supplies no error page of its own.
	 */
	String df_errPage = ""; // Default Error Page

	/**
	 * Only prints every JVM system property to standard output; nothing is read from config here,
	 * so all settings are loaded lazily by doFilter.
	 */
	public void init(FilterConfig config) throws ServletException {

		System.out.println("###### DeepFinder init-infos ######");
		Properties props = System.getProperties();
		Enumeration e = props.propertyNames();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			String val = props.getProperty(key);
			System.out.println("  ##  " + key + " = " + val);
		}
	}

	/**
	 * Runs in a fixed order: refresh settings, skip excluded extensions, collect headers and the
	 * client address, pre-check, body checks, run the chain with a captured response, then the
	 * response checks that decide what is written. Each block branch returns at once, so code
	 * further down the chain never sees a request the library blocked.
	 */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
		// the request's own state: one filter instance serves every request at once
		String ori_encoding = "";
		// Starts as PC and becomes MOBILE on a user-agent match further down; the value is used
		// only for the debug log.
		String webType = "PC";
		// Filled from the redirect buffers the library writes during the pre-check; an empty
		// string means no page was supplied.
		String err500Str = "";
		String err404Str = "";
		String redirectStr = "";

		// Both values are read before the config scan below, so the scan's changes to the store
		// reach these fields on the next request, except filter_encoding, which also updates
		// this.encoding directly.
		encoding	= DfGlobalStored.getInstance().getEncoding();
		debugMod 	= DfGlobalStored.getInstance().isDebugMod();

		// Null only when the store has never held an encoding; the JVM default is then saved there
		// for later requests.
		if( encoding == null ) {
			encoding = System.getProperty("file.encoding");
			DfGlobalStored.getInstance().setEncoding(encoding);
		}

		// Runs once per filter instance; the path is chosen by whether the lower-cased os.name
		// starts with window.
		if (configFilePath.equals("")) {
			if (System.getProperty("os.name").toLowerCase().startsWith("window")) {
				configFilePath = "C:\\DeepFinder\\conf\\config.xml";
				osName = "win";
			} else {
				configFilePath = "/usr/local/deepfinder/conf/config.xml";
				osName = "linux";
			}
		}

		osBit = System.getProperty("sun.arch.data.model");

		// modifyDateChk decides whether the file is re-read at all; when it reports no change, the
		// stored settings from an earlier read stay in force.
		FileCheckUtil fcu = new FileCheckUtil();
		boolean isModified = fcu.modifyDateChk(configFilePath);
		if (isModified == true) {
			/**********************************  read : config : debugMod            */
			BufferedReader in = null;
			try {
				in = new BufferedReader(new FileReader(configFilePath));
				String s;
				while ((s = in.readLine()) != null) {
					// Matched ignoring case; for example, a line wastype="abc" sets wasType to
					// ABC.
					if (s.toLowerCase().contains("wastype")) {
						this.wasType = s.split("=")[1].replace("\"", "").trim().toUpperCase();
					}
					// Case-sensitive substring match. Any matching line that contains the digit 1
					// anywhere turns debug on, any other matching line turns it off, and a later
					// matching line overrides an earlier one.
					if (s.contains("debug")) {
						if (s.contains("1")) {
							DfGlobalStored.getInstance().setDebugMod(true);
						} else {
							DfGlobalStored.getInstance().setDebugMod(false);
						}
					}
					// The value replaces the encoding only when it differs ignoring case, and it
					// is then stored with its original case.
					if (s.contains("filter_encoding")) {
						if (this.encoding.toLowerCase().equals(s.split("=")[1].replace("\"", "").trim().toLowerCase()) == false) {
							this.encoding = s.split("=")[1].replace("\"", "").trim();
							DfGlobalStored.getInstance().setEncoding(this.encoding);
						}
					}
					// Each matching line clears the stored list first, so only the last except_ext
					// line counts. The value is lower-cased and split on commas; for example,
					// "jpg,png" stores jpg and png.
					if (s.contains("except_ext")) {
						DfGlobalStored.getInstance().clearExceptExt();
						s = s.split("=")[1];
						s = s.replace("\"", "").trim().toLowerCase();
						String[] exceptArr = s.split(",");
						for (int t1 = 0; t1 < exceptArr.length; t1++) {
							DfGlobalStored.getInstance().setExceptExt(exceptArr[t1]);
						}
					}
				}
				in.close();
			} catch (IOException e) {
				System.err.println(e); // 에러가 있다면 메시지 출력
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

		// Every policy check and log call below goes through the interface returned here.
		LibFilterI libFilter = NativeLoader.getInstance();
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse res = (HttpServletResponse) response;

		if (this.debugMod) {
			libFilter.LIBFILTER_WriteFilterLogMsg(
				"======================================       REQUEST       ======================================");
		}

		// When the client sent no charset, the configured encoding is applied before any parameter
		// or body is read. The same value is used later to URL-decode bodies.
		ori_encoding = request.getCharacterEncoding();
		if ((ori_encoding == null) || (ori_encoding.equals(""))) {
			request.setCharacterEncoding(this.encoding);
			ori_encoding = this.encoding;
		}
		if (this.debugMod)
			libFilter.LIBFILTER_WriteFilterLogMsg(" Encoding: {" + ori_encoding + "}");


		/**********************************  extract request infos                     */
        String req_method 					= req.getMethod();					// 요청 메소드 GET/POST/PUT/PATCH/DELETE DEFAULT: null
		String req_content_type		= req.getHeader("content-type"); 	// 요청 Context-Type : FORM(multipart/form-data), AJAX(application/x-www-form-urlencoded), JSON(application/json) HTTP(text/html)
		// Kept as text and parsed later; a missing header is treated as an unknown size.
		String req_content_length	= req.getHeader("content-length");
		String req_user_agent 		= req.getHeader("User-Agent");		// 요청 유저에이전트 DEFAULT: null
		int req_urlsize 					= 0;								// 요청 URI 사이즈 (- fixedURI 포함) DEFAULT: 0
        	byte req_method_type 			= 0;								// 요청 메소드 타입 1:GET/2:POST/3:HEAD DEFAULT: 0
		String req_protocol		= req.getProtocol();
		String req_domain			= req.getHeader("host");
		String req_remote_ip		= req.getRemoteAddr();
		// Kept as the fallback address when no real-IP header yields a value.
		String req_remote_ip_org	= req.getRemoteAddr();
		String req_url					= req.getRequestURI();
		req_urlsize		= req_url.length();
		String req_referer		= req.getHeader("referer");
		// Blanked so the length checks and substring calls below never meet null.
		if(req_referer == null) req_referer = "";
		if(req_domain == null) req_domain = "";
		String req_query		= req.getQueryString();
		String req_cookie		= req.getHeader("cookie");
		String req_boundary	= "";
		this.df_errPage = req.getContextPath() + "/DfError";

		/** 웹서버 타입 로깅 */
		if( this.debugMod ) {
			if( !this.wasType.equals("") ) {
				libFilter.LIBFILTER_WriteFilterLogMsg(" WasType: {" + this.wasType + "}");
			}
		}

		/** 웹 타입 로깅 */
		if( this.debugMod ) libFilter.LIBFILTER_WriteFilterLogMsg(" WebType: {" + webType + "}");

		/** uri, method 로깅 */
		if (this.debugMod) libFilter.LIBFILTER_WriteFilterLogMsg(" Request METHOD: {" + req_method + "} URI:{" + req_url + "  (LEN : " + req_urlsize + " )}  ");

		/** 컨텐트 타입 로깅 */
		if( this.debugMod ) libFilter.LIBFILTER_WriteFilterLogMsg(" Request CONTENT-TYPE - {" + req_content_type + "} ");
		if( this.debugMod ) libFilter.LIBFILTER_WriteFilterLogMsg(" Request PROTOCOL - {" + req_protocol + "} ");
		if( this.debugMod ) libFilter.LIBFILTER_WriteFilterLogMsg(" Request QUERY - {" + req_query + "} ");

		/**********************************  Check-Web-Type                            */
		String filter = "iphone|ipod|android|windows ce|blackberry|symbian|windows phone|webos|opera mini|opera mobi|polaris|iemobile|lgtelecom|nokia|sonyericsson|lg|samsung|unavailable|okhttp/3.12.1";
		String[] filters = filter.split("\\|");
		if (req_user_agent != null) {
			for (String tmp : filters) {
				if (req_user_agent.toLowerCase().indexOf(tmp) != -1) {
					webType = "MOBILE";
					break;
				}
			}
		} else {
			webType = "PC";
		}

		/**********************************  read can-connect real IP                  */
		ExportPropertyStruct.ByReference exportProperty = new ExportPropertyStruct.ByReference();
		// Asks the library for up to three header names that carry the real client address; a slot
		// the library leaves empty stays null.
		String[] realIpList = checkAgentProperties(libFilter, exportProperty);

		for (int iptext = 0; iptext < realIpList.length; iptext++) {
			if(realIpList[iptext] != null) if( this.debugMod ) libFilter.LIBFILTER_WriteFilterLogMsg(" Real ip Text: {" + realIpList[iptext] + "}" );
		}

		/**********************************  제외 대상 제품 확장자 체크                */
		boolean extchk_flg = false;

		// Strips path parameters such as ;jsessionid=... from every segment before the extension
		// is taken; for example, /a/b.jsp;x=1 becomes /a/b.jsp and yields jsp. A path with no dot
		// yields the whole path, which then matches no extension.
		String extPath = req_url.replaceAll(";[^/]*", "");
		String ext = extPath.substring(extPath.lastIndexOf(".") + 1, extPath.length());
		// The request URI normally carries no query, so this split only matters if a ? is still
		// present.
		if (ext.contains("?")) {
			ext = ext.split("\\?")[0];
		}
		ext = ext.toLowerCase();

		if((ext != null) && (ext.equals("") == false)) {
			// extension File 제외
			List<String> extList = DfGlobalStored.getInstance().getExceptExt();
			if (extList.size() > 0) {
				for (int chkext = 0; chkext < extList.size(); chkext++) {
					if ((extList.get(chkext) != null) && (!extList.get(chkext).equals(""))) {
						if (ext.equals(extList.get(chkext))) {
							extchk_flg = true;
							break;
						}
					}
				}
			}
			// css and js are always skipped. swf is skipped as well, because req_referer can no
			// longer be null at this point.
			if (extchk_flg == false) {
				// static File 제외
				if ((ext.equals("css")) || (ext.equals("js"))) {
					extchk_flg = true;
				}
				// 플래시 파일 예외처리
				if (req_referer != null) {
					if (ext.equals("swf") == true) {
						extchk_flg = true;
					}
				}
			}
		}

		// Excluded requests go straight down the chain with the original request and response, so
		// neither they nor their responses are inspected.
		if (extchk_flg) {
			if( this.debugMod ) libFilter.LIBFILTER_WriteFilterLogMsg(" >>>>>>>> Except Inspection URI: (" + req.getMethod() + ") " + req.getRequestURI() +" <<<<<<<<");

			filterChain.doFilter(req, res);
			return;
		}

		/**********************************  Header 수집                               */
		StringBuffer req_header = new StringBuffer();
		ArrayList List_HeaderName = new ArrayList();
		ArrayList List_HeaderValue = new ArrayList();
		Map<String, String> realIpListMap = new HashMap<String, String>();
		Enumeration<String> requestHeaderNames = req.getHeaderNames();
		while (requestHeaderNames.hasMoreElements()) {
			String headerName = requestHeaderNames.nextElement();
			Enumeration<String> headers = req.getHeaders(headerName);
			while (headers.hasMoreElements()) {
				String headerValue = headers.nextElement();
				req_header.append(headerName + ": ");
				req_header.append(headerValue + "\n");
				List_HeaderName.add(headerName);
				List_HeaderValue.add(headerValue);

				for (int i = 0; i < realIpList.length; i++) {
					if ((realIpList[i] != null) && (headerName != null)) {
						// Entries from checkAgentProperties begin with the literal text null, and
						// stripping it recovers the configured header name. The name is then
						// compared with each header name ignoring case.
						if (realIpList[i].replace("null", "").equalsIgnoreCase(headerName)) {
							if (headerValue.contains(",")) {
								req_remote_ip = headerValue.split(",")[0];
							} else {
								req_remote_ip = headerValue;
							}
							realIpListMap.put(headerName.toLowerCase(), req_remote_ip);
						}
					}
				}

				// Request 헤더 이력 로깅
				if( this.debugMod ) libFilter.LIBFILTER_WriteFilterLogMsg(" Request HEADER [] - {" + headerName + "} : {" + headerValue+ "} ");
			}
		}
		// The address is chosen by the library's order of names, not by header order: the first
		// configured name with a non-empty value wins. When none is found, the value from the last
		// matching header above stays.
		for(int q=0; q<realIpList.length; q++) {
			if(realIpList[q] != null) {
				String tmpKey = realIpList[q].replace("null", "");
				String tmpValue = realIpListMap.get(tmpKey);
				if( (tmpValue != null) && (!tmpValue.equals(""))) {
					req_remote_ip = tmpValue;
					break;
				}
			}
		}
		// Falls back to the socket address when no header supplied one.
		if( (req_remote_ip == null) || (req_remote_ip.equals(""))) {
			req_remote_ip = req_remote_ip_org;
		}

		RequestInfoStruct.ByReference requestInfo = new RequestInfoStruct.ByReference();

		if(req_content_type != null) {
			if( req_content_type.toLowerCase().contains("multipart") ) {
				// The boundary is the text after = in the second ;-separated part. For example,
				// multipart/form-data; boundary=abc gives abc, so a multipart header needs both a
				// ; and an =.
				req_boundary = req_content_type.split(";")[1].split("=")[1];
			}
		}
		else {
			req_content_type = "";
		}

		if(req_method != null) {
			if (req_method.toUpperCase().equals("GET")) {
				req_method_type = 1;
			} else if (req_method.toUpperCase().equals("POST")) {
				req_method_type = 2;
			} else if (req_method.toUpperCase().equals("HEAD")) {
				req_method_type = 3;
			} else {
				req_method_type = 0;
			}
		} else {
			req_method_type = 0;
		}

		// Filter 에서 Filter_PreProc 실행
		/* 요청 : 헤더 영역 파라미터 정보 및 URL */
		requestInfo.nUrlLineSize = req_urlsize; 			// nUrlLineSize 
		requestInfo.cMethod = req_method_type; 			// cMethod 

		// szDomain
		Memory mDomain = new Memory(128);
		if( req_domain.length() > 127 ) req_domain = req_domain.substring(0, 127);
		mDomain.setString(0, req_domain);
		requestInfo.szDomain = mDomain.getByteArray(0, 128);

		// szRemoteIP
		Memory mRemoteIP = new Memory(21);
		// Longer address text is cut to 20 characters so it fits the 21-byte field.
		if( req_remote_ip.length() > 20 ) req_remote_ip = req_remote_ip.substring(0, 20);
		mRemoteIP.setString(0, req_remote_ip);
		requestInfo.szRemoteIP = mRemoteIP.getByteArray(0, 21);

		// szMethod
		Memory mMethod = new Memory(16);
		if( req_method.length() > 15 ) req_method = req_method.substring(0, 15);
		mMethod.setString(0, req_method);
		requestInfo.szMethod = mMethod.getByteArray(0, 16);

		// szFixedURI
		Memory mFixedURI = new Memory(2560);
		if( req_url.length() > 2559 ) req_url = req_url.substring(0, 2559);
		mFixedURI.setString(0, req_url);
		requestInfo.szFixedURI = mFixedURI.getByteArray(0, 2560);

		// szRealFileName
		Memory mRealFileName = new Memory(1024);
		// Sent empty; this filter supplies no real file name.
		mRealFileName.setString(0, "" );
		requestInfo.szRealFileName = mRealFileName.getByteArray(0, 1024);

		// szContentType
		Memory mContentType = new Memory(256);
		if( req_content_type.length() > 255 ) req_content_type = req_content_type.substring(0, 255);

		mContentType.setString(0, req_content_type);
		requestInfo.szContentType = mContentType.getByteArray(0, 256);

		// szRequestURI
		Memory mRequestURI = new Memory(4096);
		// Unlike szFixedURI, this field includes the query string, and the combined text is cut to
		// 4095 characters.
		String mRequestURIStr = req_query == null ? req_url : req_url + "?" + req_query;
		if( mRequestURIStr.length() > 4095 ) mRequestURIStr = mRequestURIStr.substring(0, 4095);
		mRequestURI.setString(0, mRequestURIStr);
		requestInfo.szRequestURI = mRequestURI.getByteArray( 0, 4096 );

		// szCookie
		requestInfo.szCookie 	= req_cookie;

		// szReferer
		Memory mReferer = new Memory(1024);
		if( req_referer.length() > 1023 ) req_referer = req_referer.substring(0, 1023);
		mReferer.setString(0, req_referer );
		requestInfo.szReferer = mReferer.getByteArray(0, 1024);

		// szRedirPg01
		Memory mRedirPg01 = new Memory(256);
		// The three redirect-page buffers and the redirect-args buffer start zero-filled. The
		// pre-check may write page paths into them, and those are read back after the call.
		mRedirPg01.setString(0, "" );
		requestInfo.szRedirPg01 = mRedirPg01.getByteArray(0, 256);

		// szRedirPg02
		Memory mRedirPg02 = new Memory(256);
		mRedirPg02.setString(0, "" );
		requestInfo.szRedirPg02 = mRedirPg02.getByteArray(0, 256);

		// szRedirPg03
		Memory mRedirPg03 = new Memory(256);
		mRedirPg03.setString(0, "" );
		requestInfo.szRedirPg03 = mRedirPg03.getByteArray(0, 256);

		// szRedirArgs
		Memory mRedirArgs = new Memory(1024);
		mRedirArgs.setString(0, "" );
		requestInfo.szRedirArgs = mRedirArgs.getByteArray(0, 1024);

		/** szQueryString 추가 */
		requestInfo.szQueryString 	= req_query;

		// szRawHeader
		requestInfo.szRawHeader = req_method + " " + req_url + (req_query == null ? "" : "?" + req_query) + " " + req_protocol +  "\n" +req_header.toString() ;

		// Byte distance between pointers in StringArray's native memory: 8 on a 64-bit JVM and 4
		// on a 32-bit one.
		int pointerSize = 0;
		if (this.osBit.equals("64")) {
			pointerSize = 8;
		} else if (this.osBit.equals("32")) {
			pointerSize = 4;
		}

		// HeaderName Array 처리
		String[] arr_HeaderName = (String[]) List_HeaderName.toArray(new String[0]);
		// JNA's StringArray stores one native pointer per string followed by a terminating null
		// pointer. Reading indexes up to and including the array length therefore also copies that
		// null end marker, so szHeaderName needs room for the header count plus one.
		StringArray strArr_HeaderName = new StringArray(arr_HeaderName);
		for (int num = 0; num <= arr_HeaderName.length; num++) {
			int pos = pointerSize * num;
			requestInfo.szHeaderName[num] = strArr_HeaderName.getPointer(pos);
		}

		// HeaderValue Array 처리
		String[] arr_HeaderValue = (String[]) List_HeaderValue.toArray(new String[0]);
		StringArray strArr_HeaderValue = new StringArray(arr_HeaderValue);
		for (int num = 0; num <= arr_HeaderValue.length; num++) {
			int pos = pointerSize * num;
			requestInfo.szHeaderValue[num] = strArr_HeaderValue.getPointer(pos);
		}

		// JNI 호출
		int CheckPolicyOnPreProc_rtn = libFilter.LIBFILTER_CheckPolicyOnPreProc(requestInfo);

		// Each redirect buffer is read up to its first zero byte, using the platform charset. A
		// buffer that starts with zero, or that has no zero byte at all, yields an empty string.
		int redirectLength = 0;
		for (int i = 0; i < requestInfo.szRedirPg01.length; i++) {
			if (requestInfo.szRedirPg01[i] == 0) {
				redirectLength = i;
				break;
			}
		}
		if (redirectLength > 0) {
			err404Str = new String(requestInfo.szRedirPg01, 0, redirectLength);
		} else {
			err404Str = "";
		}

		redirectLength = 0;
		for (int i = 0; i < requestInfo.szRedirPg02.length; i++) {
			if (requestInfo.szRedirPg02[i] == 0) {
				redirectLength = i;
				break;
			}
		}
		if (redirectLength > 0) {
			err500Str = new String(requestInfo.szRedirPg02, 0, redirectLength);
		} else {
			err500Str = "";
		}

		redirectLength = 0;
		for (int i = 0; i < requestInfo.szRedirPg03.length; i++) {
			if (requestInfo.szRedirPg03[i] == 0) {
				redirectLength = i;
				break;
			}
		}
		if (redirectLength > 0) {
			redirectStr = new String(requestInfo.szRedirPg03, 0, redirectLength);
		} else {
			redirectStr = "";
		}

		// In debug mode any result other than 1 is logged.
		if( (this.debugMod) && (!Integer.toString(CheckPolicyOnPreProc_rtn).equals("1") )) {
			libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnPreProc): " + CheckPolicyOnPreProc_rtn);
		}

		// The same result codes apply at every check: 0 and unknown codes redirect to the page in
		// the second buffer or to df_errPage; 1, 2 and 5 continue; 3 sends a 403; 4 redirects to
		// the page in the third buffer or sends a 403. For 3 or 4 on a response that is already
		// committed, nothing is sent and processing continues.
		if( CheckPolicyOnPreProc_rtn == 0 ) { // NOTINSPECT_500 Self-defined Error Page
			if ( !err500Str.equals("") )
				res.sendRedirect(err500Str);
			else
				res.sendRedirect(this.df_errPage);
			return;
		} else if( (CheckPolicyOnPreProc_rtn == 1) || (CheckPolicyOnPreProc_rtn == 2) ) {	// PASS / ALLOW

		} else if( CheckPolicyOnPreProc_rtn == 3 ) {	// BLOCK_403

			//err403
			if (res.isCommitted() == false ) {
				// An exception from sendError is swallowed, and processing carries on as if the
				// request had passed.
				try { res.sendError(HttpServletResponse.SC_FORBIDDEN); return; } catch(Exception ignore) {/* ignore */}
			}

		} else if( CheckPolicyOnPreProc_rtn == 4 ) {	// BLOCK_404

			if (res.isCommitted() == false ) {

				if( !redirectStr.equals("") ) {    // Redirect Error Page
					res.sendRedirect(redirectStr);
					return;
				} else {
					res.sendError(HttpServletResponse.SC_FORBIDDEN);
					return;
				}
			}

		} else if( CheckPolicyOnPreProc_rtn == 5 ) {

		} else {	// DENY Self-defined Error Page
			if ( !err500Str.equals("") )
				res.sendRedirect(err500Str);
			else
				res.sendRedirect(this.df_errPage);
			return;
		}

		// Only one of the three wrappers is built, matching the body type, and that same wrapper
		// object is later passed down the chain in place of the raw request.
		int reqBodysize = 0;
		String reqBody = "";
		PostInfo.ByReference postInfo = new PostInfo.ByReference();
		DfHttpServletRequestWrapper reqWrapper = null;
		MultiReadHttpServletRequest multireqWrapper = null;
		UrlencodedWrapper urlreqWrapper = null;

		// multi-part Request 파라미터 정보
		if( req_method.equals("POST") ) {	// Multi-Part : POST

			//Post-Handler
			if( req_content_type.toLowerCase().contains("multipart") ) {
				multireqWrapper = new MultiReadHttpServletRequest(req);

				// Bodies are inspected only when Content-Length is missing or below 150,000,000
				// bytes. Larger uploads go down the chain uninspected, and their responses are not
				// captured.
				if(req_content_length == null || Long.parseLong(req_content_length) < 150000000) {

					// The whole body is read into heap memory and then copied into a native block
					// of the same length for the library.
					byte[] reqBodyarr = IOUtils.toByteArray(multireqWrapper.getInputStream());
					reqBodysize = reqBodyarr.length;

					// pPostData 처리
					if(reqBodyarr.length == 0) {
						postInfo.pPostData = null;
					}
					else {
						Pointer ptr  = new Memory(reqBodyarr.length);
						ptr.write(0, reqBodyarr, 0, reqBodyarr.length);
						postInfo.pPostData = ptr;
						ptr.clear(0);
					}

					reqBody = new String(reqBodyarr);
					if( this.debugMod ) libFilter.LIBFILTER_WriteFilterLogMsg(" boundary: " + req_boundary );
					// Timing and progress counters start at zero, and cContentType 1 marks a
					// multipart body.
					postInfo.nStartSec = 0;
					postInfo.nStartUSec = 0;
					postInfo.nPostAttackCheck = 0;
					postInfo.nCurRecvLen = 0;
					postInfo.cContentType = 1;

					// nContentSize
					if(req_content_length != null) {
						// The declared Content-Length goes here, while nPostDataSize below carries
						// the number of bytes actually read.
						postInfo.nContentSize = Integer.parseInt( req_content_length );
					}
					else {
						postInfo.nContentSize = 0;
					}

					// szBoundary
					Memory mBoundary = new Memory(256);
					mBoundary.setString( 0, req_boundary );
					postInfo.szBoundary = mBoundary.getByteArray(0, 256);

					// nBoundarySize
					postInfo.nBoundarySize = req_boundary.length();

					// nPostDataSize
					postInfo.nPostDataSize = reqBodysize;

					// FormData
					PostFormData postData = new PostFormData();
					postInfo.FormData = postData;

					// For every body type, PrePost runs first and PostData runs only if PrePost
					// returned 1, 2 or 5, or returned 3 or 4 on a committed response.
					int CheckPolicyOnPrePost_rtn = libFilter.LIBFILTER_CheckPolicyOnPrePost(requestInfo, postInfo);

					if( (debugMod) && (!Integer.toString(CheckPolicyOnPrePost_rtn).equals("1") )){
						libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnPrePost): " + CheckPolicyOnPrePost_rtn);
					}

					if( CheckPolicyOnPrePost_rtn == 0 ) { // NOTINSPECT_500 Self-defined Error Page
						if ( !err500Str.equals("") )
							res.sendRedirect(err500Str);
						else
							res.sendRedirect(this.df_errPage);
						return;
					} else if( (CheckPolicyOnPrePost_rtn == 1) || (CheckPolicyOnPrePost_rtn == 2) ) {	// PASS / ALLOW

					} else if( CheckPolicyOnPrePost_rtn == 3 ) {	// BLOCK_403

						//err403
						if (res.isCommitted() == false ) {
							try { res.sendError(HttpServletResponse.SC_FORBIDDEN); return; } catch(Exception ignore) {/* ignore */}
						}

					} else if( CheckPolicyOnPrePost_rtn == 4 ) {	// BLOCK_404

						if (res.isCommitted() == false ) {

							if( !redirectStr.equals("") ) {    // Redirect Error Page
								res.sendRedirect(redirectStr);
								return;
							} else {
								res.sendError(HttpServletResponse.SC_FORBIDDEN);
								return;
							}
						}

					} else if( CheckPolicyOnPrePost_rtn == 5 ) {

					} else {	// DENY Self-defined Error Page
						if ( !err500Str.equals("") )
							res.sendRedirect(err500Str);
						else
							res.sendRedirect(this.df_errPage);
						return;
					}

					int CheckPolicyOnPostData_rtn = libFilter.LIBFILTER_CheckPolicyOnPostData(requestInfo, postInfo);

					if( (debugMod) && (!Integer.toString(CheckPolicyOnPostData_rtn).equals("1") )){
						libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnPostData): " + CheckPolicyOnPostData_rtn);
					}

					if( CheckPolicyOnPostData_rtn == 0 ) { // NOTINSPECT_500 Self-defined Error Page
						if ( !err500Str.equals("") )
							res.sendRedirect(err500Str);
						else
							res.sendRedirect(this.df_errPage);
						return;
					} else if( (CheckPolicyOnPostData_rtn == 1) || (CheckPolicyOnPostData_rtn == 2) ) {	// PASS / ALLOW

					} else if( CheckPolicyOnPostData_rtn == 3 ) {	// BLOCK_403

						//err403
						if (res.isCommitted() == false ) {
							try { res.sendError(HttpServletResponse.SC_FORBIDDEN); return; } catch(Exception ignore) {/* ignore */}
						}

					} else if( CheckPolicyOnPostData_rtn == 4 ) {	// BLOCK_404

						if (res.isCommitted() == false ) {

							if( !redirectStr.equals("") ) {    // Redirect Error Page
								res.sendRedirect(redirectStr);
								return;
							} else {
								res.sendError(HttpServletResponse.SC_FORBIDDEN);
								return;
							}
						}

					} else if( CheckPolicyOnPostData_rtn == 5 ) {

					} else {	// DENY Self-defined Error Page
						if ( !err500Str.equals("") )
							res.sendRedirect(err500Str);
						else
							res.sendRedirect(this.df_errPage);
						return;
					}

				} // size 150MB
				else {
					// 대용량 파일은 검사하지 않고 통과
					if( this.debugMod )
						libFilter.LIBFILTER_WriteFilterLogMsg(" >>>>>>>> File size is too large !! <<<<<<<<");
					// The multipart wrapper, not the raw request, goes down the chain.
					filterChain.doFilter(multireqWrapper, res);
					return;
				}
			}
			else if( req_content_type.toLowerCase().contains("urlencoded") ) {
				urlreqWrapper = new UrlencodedWrapper(req);
				// The urlencoded body is rebuilt from the parameter map rather than read raw. Each
				// name is joined to its first value only and pairs are separated by &, for example
				// a=1&b=2, so later values of a repeated name are dropped.
				Map map = urlreqWrapper.getOrgParameterMap();

				Iterator it = map.entrySet().iterator();
				
				// pPostData 구조체 추가
				StringBuffer sb = new StringBuffer();
				while (it.hasNext()) {
					Map.Entry entry = (Map.Entry) it.next(); 
					Object key = entry.getKey(); 
					String[] value = (String[]) entry.getValue();
				
					sb.append((String)key);
					sb.append("=");
					sb.append(value[0]);
					sb.append("&");
				}
				reqBody = sb.toString();

				int checkSize = 0;
				for(int i=0; i<sb.toString().length();i++) {
					if(sb.toString().charAt(i) >= 0xAC00 && sb.toString().charAt(i) <= 0xD743) {
						checkSize += 3;
					} else {
						checkSize += 2;
					}
				}
				// Drops the trailing &; an empty map leaves the body empty.
				if(reqBody.length()>0) reqBody = reqBody.substring(0, reqBody.length()-1);
				else  reqBody = reqBody.substring(0, reqBody.length());
				// Byte length in the platform charset. The native block gets one extra byte for
				// the terminating zero that setString writes.
				reqBodysize = reqBody.getBytes().length;

				// pPostData 처리
				Pointer ptr = null;
				ptr  = new Memory(reqBodysize+1);

				postInfo.pPostData =  ptr;
				ptr.clear(0);
				ptr.setString(0, reqBody);

				// nStartSec
				postInfo.nStartSec = 0;

				// nStartUSec
				postInfo.nStartUSec = 0;

				// nPostAttackCheck
				postInfo.nPostAttackCheck = 0;

				// nCurRecvLen
				postInfo.nCurRecvLen = 0;

				// ContentType : 1 - 멀티파트, 2 - 여러 줄, 3 - 한 줄, 4 - 알수없음
				postInfo.cContentType = 3;

				// nContentSize
				if(req_content_length != null) {
					postInfo.nContentSize = Integer.parseInt( req_content_length );
				}
				else {
					postInfo.nContentSize = 0;
				}

				// szBoundary
				Memory mBoundary = new Memory(256);
				mBoundary.setString( 0, req_boundary );
				postInfo.szBoundary = mBoundary.getByteArray(0, 256);

				// nBoundarySize
				postInfo.nBoundarySize = req_boundary.length();

				// nPostDataSize
				postInfo.nPostDataSize = reqBodysize;

				// FormData
				PostFormData postData = new PostFormData();
				postInfo.FormData = postData;

				int CheckPolicyOnPrePost_rtn = libFilter.LIBFILTER_CheckPolicyOnPrePost(requestInfo, postInfo);

				if( (debugMod) && (!Integer.toString(CheckPolicyOnPrePost_rtn).equals("1") )){
					libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnPrePost): " + CheckPolicyOnPrePost_rtn);
				}

				if( CheckPolicyOnPrePost_rtn == 0 ) { // NOTINSPECT_500 Self-defined Error Page
					if ( !err500Str.equals("") )
						res.sendRedirect(err500Str);
					else
						res.sendRedirect(this.df_errPage);
					return;
				} else if( (CheckPolicyOnPrePost_rtn == 1) || (CheckPolicyOnPrePost_rtn == 2) ) {	// PASS / ALLOW

				} else if( CheckPolicyOnPrePost_rtn == 3 ) {	// BLOCK_403

					//err403
					if (res.isCommitted() == false ) {
						try { res.sendError(HttpServletResponse.SC_FORBIDDEN); return; } catch(Exception ignore) {/* ignore */}
					}

				} else if( CheckPolicyOnPrePost_rtn == 4 ) {	// BLOCK_404

					if (res.isCommitted() == false ) {

						if( !redirectStr.equals("") ) {    // Redirect Error Page
							res.sendRedirect(redirectStr);
							return;
						} else {
							res.sendError(HttpServletResponse.SC_FORBIDDEN);
							return;
						}
					}

				} else if( CheckPolicyOnPrePost_rtn == 5 ) {

				} else {	// DENY Self-defined Error Page
					if ( !err500Str.equals("") )
						res.sendRedirect(err500Str);
					else
						res.sendRedirect(this.df_errPage);
					return;
				}

				int CheckPolicyOnPostData_rtn = libFilter.LIBFILTER_CheckPolicyOnPostData(requestInfo, postInfo);

				if( (debugMod) && (!Integer.toString(CheckPolicyOnPostData_rtn).equals("1") )){
					libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnPostData): " + CheckPolicyOnPostData_rtn);
				}

				if( CheckPolicyOnPostData_rtn == 0 ) { // NOTINSPECT_500 Self-defined Error Page
					if ( !err500Str.equals("") )
						res.sendRedirect(err500Str);
					else
						res.sendRedirect(this.df_errPage);
					return;
				} else if( (CheckPolicyOnPostData_rtn == 1) || (CheckPolicyOnPostData_rtn == 2) ) {	// PASS / ALLOW

				} else if( CheckPolicyOnPostData_rtn == 3 ) {	// BLOCK_403

					//err403
					if (res.isCommitted() == false ) {
						try { res.sendError(HttpServletResponse.SC_FORBIDDEN); return; } catch(Exception ignore) {/* ignore */}
					}

				} else if( CheckPolicyOnPostData_rtn == 4 ) {	// BLOCK_404

					if (res.isCommitted() == false ) {

						if( !redirectStr.equals("") ) {    // Redirect Error Page
							res.sendRedirect(redirectStr);
							return;
						} else {
							res.sendError(HttpServletResponse.SC_FORBIDDEN);
							return;
						}
					}

				} else if( CheckPolicyOnPostData_rtn == 5 ) {

				} else {	// DENY Self-defined Error Page
					if ( !err500Str.equals("") )
						res.sendRedirect(err500Str);
					else
						res.sendRedirect(this.df_errPage);
					return;
				}
			}
			else {
				// Any other POST content type, such as JSON, is read whole through the wrapper's
				// getBody.
				reqWrapper = new DfHttpServletRequestWrapper(req);
				String deStr = reqWrapper.getBody();
				if(deStr != null  && !deStr.equals(""))
				{
					try {
						// Every % is escaped as %25 first, so decoding keeps percent signs as they
						// are while each + still becomes a space. For example, a+b%20c decodes to
						// a b%20c.
						reqBody = URLDecoder.decode(deStr.replace("%", "%25"), ori_encoding);
					} catch (UnsupportedEncodingException e) {
						throw e;
					}
				}
				else
				{
					reqBody = "";
				}
				if( this.debugMod ) libFilter.LIBFILTER_WriteFilterLogMsg("JSON-DATA(POST, "+ ori_encoding +") :: " + reqBody);

				int checkSize = 0;
				for(int i=0; i<reqBody.length();i++) {
					if(reqBody.charAt(i) >= 0xAC00 && reqBody.charAt(i) <= 0xD743) {
						checkSize += 3;
					} else {
						checkSize += 2;
					}
				}
				reqBodysize = reqBody.getBytes().length;

				// pPostData 처리
				Pointer ptr = null;
				ptr  = new Memory(reqBodysize+1);

				postInfo.pPostData =  ptr;
				ptr.clear(0);
				ptr.setString(0, reqBody);

				// nStartSec
				postInfo.nStartSec = 0;

				// nStartUSec
				postInfo.nStartUSec = 0;

				// nPostAttackCheck
				postInfo.nPostAttackCheck = 0;

				// nCurRecvLen
				postInfo.nCurRecvLen = 0;

				// ContentType : 1 - 멀티파트, 2 - 여러 줄, 3 - 한 줄, 4 - 알수없음
				//JSON인 경우의 cContentType 변경
				postInfo.cContentType = 5;


				// nContentSize
				if(req_content_length != null) {
					postInfo.nContentSize = Integer.parseInt( req_content_length );
				}
				else {
					postInfo.nContentSize = 0;
				}

				// szBoundary
				Memory mBoundary = new Memory(256);
				mBoundary.setString( 0, req_boundary );
				postInfo.szBoundary = mBoundary.getByteArray(0, 256);

				// nBoundarySize
				postInfo.nBoundarySize = req_boundary.length();

				// nPostDataSize
				postInfo.nPostDataSize = reqBodysize;

				// FormData
				PostFormData postData = new PostFormData();
				postInfo.FormData = postData;

				int CheckPolicyOnPrePost_rtn = libFilter.LIBFILTER_CheckPolicyOnPrePost(requestInfo, postInfo);

				if( (debugMod) && (!Integer.toString(CheckPolicyOnPrePost_rtn).equals("1") )){
					libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnPrePost): " + CheckPolicyOnPrePost_rtn);
				}

				if( CheckPolicyOnPrePost_rtn == 0 ) { // NOTINSPECT_500 Self-defined Error Page
					if ( !err500Str.equals("") )
						res.sendRedirect(err500Str);
					else
						res.sendRedirect(this.df_errPage);
					return;
				} else if( (CheckPolicyOnPrePost_rtn == 1) || (CheckPolicyOnPrePost_rtn == 2) ) {	// PASS / ALLOW

				} else if( CheckPolicyOnPrePost_rtn == 3 ) {	// BLOCK_403

					//err403
					if (res.isCommitted() == false ) {
						try { res.sendError(HttpServletResponse.SC_FORBIDDEN); return; } catch(Exception ignore) {/* ignore */}
					}

				} else if( CheckPolicyOnPrePost_rtn == 4 ) {	// BLOCK_404

					if (res.isCommitted() == false ) {

						if( !redirectStr.equals("") ) {    // Redirect Error Page
							res.sendRedirect(redirectStr);
							return;
						} else {
							res.sendError(HttpServletResponse.SC_FORBIDDEN);
							return;
						}
					}

				} else if( CheckPolicyOnPrePost_rtn == 5 ) {

				} else {	// DENY Self-defined Error Page
					if ( !err500Str.equals("") )
						res.sendRedirect(err500Str);
					else
						res.sendRedirect(this.df_errPage);
					return;
				}

				int CheckPolicyOnPostData_rtn = libFilter.LIBFILTER_CheckPolicyOnPostData(requestInfo, postInfo);

				if( (debugMod) && (!Integer.toString(CheckPolicyOnPostData_rtn).equals("1") )){
					libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnPostData): " + CheckPolicyOnPostData_rtn);
				}

				if( CheckPolicyOnPostData_rtn == 0 ) { // NOTINSPECT_500 Self-defined Error Page
					if ( !err500Str.equals("") )
						res.sendRedirect(err500Str);
					else
						res.sendRedirect(this.df_errPage);
					return;
				} else if( (CheckPolicyOnPostData_rtn == 1) || (CheckPolicyOnPostData_rtn == 2) ) {	// PASS / ALLOW

				} else if( CheckPolicyOnPostData_rtn == 3 ) {	// BLOCK_403

					//err403
					if (res.isCommitted() == false ) {
						try { res.sendError(HttpServletResponse.SC_FORBIDDEN); return; } catch(Exception ignore) {/* ignore */}
					}

				} else if( CheckPolicyOnPostData_rtn == 4 ) {	// BLOCK_404

					if (res.isCommitted() == false ) {

						if( !redirectStr.equals("") ) {    // Redirect Error Page
							res.sendRedirect(redirectStr);
							return;
						} else {
							res.sendError(HttpServletResponse.SC_FORBIDDEN);
							return;
						}
					}

				} else if( CheckPolicyOnPostData_rtn == 5 ) {

				} else {	// DENY Self-defined Error Page
					if ( !err500Str.equals("") )
						res.sendRedirect(err500Str);
					else
						res.sendRedirect(this.df_errPage);
					return;
				}
			}
		} 
		else if( req_method.equals("GET") ) {	// GET : JSON Detection
			//JsonHandler
			if( req_content_type.toLowerCase().contains("json") ) {
				reqWrapper = new DfHttpServletRequestWrapper(req);
				String deStr = reqWrapper.getBody();
				if(deStr != null  && !deStr.equals(""))
				{
					try {
						reqBody = URLDecoder.decode(deStr.replace("%", "%25"), ori_encoding);
					} catch (UnsupportedEncodingException e) {
						throw e;
					}
				}
				else
				{
					reqBody = "";
				}
				if( this.debugMod ) libFilter.LIBFILTER_WriteFilterLogMsg("JSON-DATA(GET, "+ ori_encoding +") :: " + reqBody);

				int checkSize = 0;
				for(int i=0; i<reqBody.length();i++) {
					if(reqBody.charAt(i) >= 0xAC00 && reqBody.charAt(i) <= 0xD743) {
						checkSize += 3;
					} else {
						checkSize += 2;
					}
				}
				reqBodysize = reqBody.getBytes().length;

				// pPostData 처리
				Pointer ptr = null;
				ptr  = new Memory(reqBodysize+1);

				postInfo.pPostData =  ptr;
				ptr.clear(0);
				ptr.setString(0, reqBody);

				// nStartSec
				postInfo.nStartSec = 0;

				// nStartUSec
				postInfo.nStartUSec = 0;

				// nPostAttackCheck
				postInfo.nPostAttackCheck = 0;

				// nCurRecvLen
				postInfo.nCurRecvLen = 0;

				// ContentType : 1 - 멀티파트, 2 - 여러 줄, 3 - 한 줄, 4 - 알수없음
				//JSON인 경우의 cContentType 변경
				postInfo.cContentType = 5;


				// nContentSize
				if(req_content_length != null) {
					postInfo.nContentSize = Integer.parseInt( req_content_length );
				}
				else {
					postInfo.nContentSize = 0;
				}

				// szBoundary
				Memory mBoundary = new Memory(256);
				mBoundary.setString( 0, req_boundary );
				postInfo.szBoundary = mBoundary.getByteArray(0, 256);

				// nBoundarySize
				postInfo.nBoundarySize = req_boundary.length();

				// nPostDataSize
				postInfo.nPostDataSize = reqBodysize;

				// FormData
				PostFormData postData = new PostFormData();
				postInfo.FormData = postData;

				int CheckPolicyOnPrePost_rtn = libFilter.LIBFILTER_CheckPolicyOnPrePost(requestInfo, postInfo);

				if( (debugMod) && (!Integer.toString(CheckPolicyOnPrePost_rtn).equals("1") )){
					libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnPrePost): " + CheckPolicyOnPrePost_rtn);
				}

				if( CheckPolicyOnPrePost_rtn == 0 ) { // NOTINSPECT_500 Self-defined Error Page
					if ( !err500Str.equals("") )
						res.sendRedirect(err500Str);
					else
						res.sendRedirect(this.df_errPage);
					return;
				} else if( (CheckPolicyOnPrePost_rtn == 1) || (CheckPolicyOnPrePost_rtn == 2) ) {	// PASS / ALLOW

				} else if( CheckPolicyOnPrePost_rtn == 3 ) {	// BLOCK_403

					//err403
					if (res.isCommitted() == false ) {
						try { res.sendError(HttpServletResponse.SC_FORBIDDEN); return; } catch(Exception ignore) {/* ignore */}
					}

				} else if( CheckPolicyOnPrePost_rtn == 4 ) {	// BLOCK_404

					if (res.isCommitted() == false ) {

						if( !redirectStr.equals("") ) {    // Redirect Error Page
							res.sendRedirect(redirectStr);
							return;
						} else {
							res.sendError(HttpServletResponse.SC_FORBIDDEN);
							return;
						}
					}

				} else if( CheckPolicyOnPrePost_rtn == 5 ) {

				} else {	// DENY Self-defined Error Page
					if ( !err500Str.equals("") )
						res.sendRedirect(err500Str);
					else
						res.sendRedirect(this.df_errPage);
					return;
				}

				int CheckPolicyOnPostData_rtn = libFilter.LIBFILTER_CheckPolicyOnPostData(requestInfo, postInfo);

				if( (debugMod) && (!Integer.toString(CheckPolicyOnPostData_rtn).equals("1") )){
					libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnPostData): " + CheckPolicyOnPostData_rtn);
				}

				if( CheckPolicyOnPostData_rtn == 0 ) { // NOTINSPECT_500 Self-defined Error Page
					if ( !err500Str.equals("") )
						res.sendRedirect(err500Str);
					else
						res.sendRedirect(this.df_errPage);
					return;
				} else if( (CheckPolicyOnPostData_rtn == 1) || (CheckPolicyOnPostData_rtn == 2) ) {	// PASS / ALLOW

				} else if( CheckPolicyOnPostData_rtn == 3 ) {	// BLOCK_403

					//err403
					if (res.isCommitted() == false ) {
						try { res.sendError(HttpServletResponse.SC_FORBIDDEN); return; } catch(Exception ignore) {/* ignore */}
					}

				} else if( CheckPolicyOnPostData_rtn == 4 ) {	// BLOCK_404

					if (res.isCommitted() == false ) {

						if( !redirectStr.equals("") ) {    // Redirect Error Page
							res.sendRedirect(redirectStr);
							return;
						} else {
							res.sendError(HttpServletResponse.SC_FORBIDDEN);
							return;
						}
					}

				} else if( CheckPolicyOnPostData_rtn == 5 ) {

				} else {	// DENY Self-defined Error Page
					if ( !err500Str.equals("") )
						res.sendRedirect(err500Str);
					else
						res.sendRedirect(this.df_errPage);
					return;
				}
			}
		}
		else {
			// Other methods, including HEAD, get only the pre-check.
			if( this.debugMod ) libFilter.LIBFILTER_WriteFilterLogMsg("not supported method ["+ req_method +"]");
		}


		/**********************************  http-응답 인터셉트                        */
		DfResponseWrapperResin responseCopy = null;
		// The chain runs with the same wrapper that was inspected and with a response wrapper that
		// captures the body, so the body can be checked before it reaches the client.
		if( req_method.equals("POST") ) {
			responseCopy = new DfResponseWrapperResin( res );
			if( req_content_type.toLowerCase().contains("multipart") ) {
				// This test always holds here, because large multipart requests already returned
				// above.
				if(req_content_length == null || Long.parseLong(req_content_length) < 150000000) {
					filterChain.doFilter(multireqWrapper, responseCopy);
				}
			}
			else if( req_content_type.toLowerCase().contains("urlencoded") ) {
				filterChain.doFilter(urlreqWrapper, responseCopy);
			}
			else {
				filterChain.doFilter(reqWrapper, responseCopy);
			}
		}
		else if( req_method.equals("GET") ) {
			// Every GET reaches this point, but only JSON GETs pass down the wrapper whose body
			// was read.
			responseCopy = new DfResponseWrapperResin( res );
			//JsonHandler
			if( req_content_type.toLowerCase().contains("json") ) {
				filterChain.doFilter(reqWrapper, responseCopy);
			}
			else {
				// Non-JSON GETs run with the raw request but still have their response captured
				// and checked.
				filterChain.doFilter(req, responseCopy);
			}
		}
		else {
			if( this.debugMod ) libFilter.LIBFILTER_WriteFilterLogMsg("not supported method ["+ req_method +"]");
			filterChain.doFilter(req, res);
			// 응답이 캡처되지 않았으므로 응답 검사 생략
			return;
		}



		// excute Policy on Send Response
		
		String res_content_type = "";
		// The status is always reported as 200, whatever status the application set.
		requestInfo.nHttpStatus = 200;
		// The captured body as text; nContentSize and nResponseBodySize both hold its byte length
		// in the platform charset.
		requestInfo.szResponseBody = responseCopy.getCaptureAsString();

		// nContentSize
		requestInfo.nContentSize = requestInfo.szResponseBody.getBytes().length;
		requestInfo.nResponseBodySize = requestInfo.szResponseBody.getBytes().length;

		// szContentType
		res_content_type = responseCopy.getContentType();
		
		if(res_content_type != null) {
			Memory mContentType2 = new Memory(256);
			mContentType2.setString(0, res_content_type);
			requestInfo.szContentType = mContentType2.getByteArray(0, 256);
		}
		else {
			res_content_type = "";

			Memory mContentType2 = new Memory(256);
			mContentType2.setString(0, "");
			requestInfo.szContentType = mContentType2.getByteArray(0, 256);
		}

		if( this.debugMod && res_content_type != null && !res_content_type.equals("") ) 
			libFilter.LIBFILTER_WriteFilterLogMsg(" Response CONTENT-TYPE - {" + res_content_type + "}");

		// Its return value is only logged; the extra header buffers read next are taken from
		// requestInfo after this call.
		int CheckPolicyOnSendResponse_rtn = libFilter.LIBFILTER_CheckPolicyOnSendResponse(requestInfo);

		if ((this.debugMod) && (!(Integer.toString(CheckPolicyOnSendResponse_rtn).equals("1"))))
			libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnSendResponse): " + CheckPolicyOnSendResponse_rtn);


		// Set Header
		String[] arrExName = new String[5];
		for (int i = 0; i < 5; i++) {
			StringBuffer sb = new StringBuffer();
			for (int j = 0; j < 20; j++) {
				if ((char) requestInfo.szExHeadName[(i * 20) + j] > 0)
					sb.append((char) requestInfo.szExHeadName[(i * 20) + j]);
			}
			arrExName[i] = sb.toString();
		}

		String[] arrExVal = new String[5];
		for (int i = 0; i < 5; i++) {
			StringBuffer sb = new StringBuffer();
			for (int j = 0; j < 100; j++) {
				if ((char) requestInfo.szExHeadValue[(i * 100) + j] > 0) {
					sb.append((char) requestInfo.szExHeadValue[(i * 100) + j]);
				}
			}
			arrExVal[i] = sb.toString();
		}

		for (int i = 0; i < 5; i++) {
			// Slots left empty set no header, and headers are set on the real response, not on the
			// capture.
			if (!(arrExName[i].equals("")) && (arrExName[i] != null)) {
				res.setHeader(arrExName[i], arrExVal[i]);
			}
		}


		// The result of this call decides below how the body is finally written.
		int CheckPolicyOnSendRawData_rtn = libFilter.LIBFILTER_CheckPolicyOnSendRawData(requestInfo, 1);

		if ((this.debugMod) && (!(Integer.toString(CheckPolicyOnSendRawData_rtn).equals("1"))))
			libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnSendRawData): " + CheckPolicyOnSendRawData_rtn);


		// excute block-hane & send-response-body
		String result_str = requestInfo.szResponseBody;
		// When the real response is already committed, nothing is written here.
		if (res.isCommitted() == false ) {

			// 5 writes the body text using the platform charset.
			if ( CheckPolicyOnSendRawData_rtn == 5 ) {//NOTINSPECTED 

				res.getOutputStream().write(result_str.getBytes());
				
			} else if ( CheckPolicyOnSendRawData_rtn == 3 ) { //BLOCK_403
				
				res.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;

			} else if ( CheckPolicyOnSendRawData_rtn == 4 ) {
				
				// 4 redirects to the page taken from the third redirect buffer during the
				// pre-check.
				res.sendRedirect(redirectStr);
				return;
				
			} else {//other

				// Other results write the text through the writer for multipart or POST requests,
				// and the unchanged captured bytes for anything else. A GET body therefore keeps
				// its exact bytes, while a POST body is encoded again from text.
				if( req_content_type.toLowerCase().contains("multi") ) {
					res.getWriter().write(result_str);
				}
				else if ( req_method.equals("POST") ) {
					res.getWriter().write(result_str);
				}
				else {
					res.getOutputStream().write(responseCopy.getCaptureAsBytes());
				}
			}
		}
		return;
				
	}

	public void destroy() {

	}

	/**
	 * Zeroes the run flags and a 120-byte real-IP buffer, asks the library to fill it, then splits
	 * it into three 40-byte slots, one header name per slot. Only positive bytes are kept, each
	 * cast to a char and appended to the slot's string, which starts as null. So a slot with bytes
	 * X and Y gives nullXY, and callers strip the null prefix.
	 */
	public String[] checkAgentProperties(LibFilterI libFilter, ExportPropertyStruct.ByReference exportProperty) {
		exportProperty.setnIsRun(0);
		exportProperty.setnBypass(0);
		exportProperty.setnControlFlag(0);
		exportProperty.setnIsDebug(0);

		String[] realIpList = new String[3];

		byte[] temp = new byte[120];
		for (int i = 0; i < 40; i++)
			temp[i] = 0;
		for (int t = 40; t < 80; t++)
			temp[t] = 0;
		for (int t = 80; t < 120; t++)
			temp[t] = 0;

		exportProperty.setSzRealIP(temp);

		// Only a result of 1 reads the buffer; any other result returns all three entries as null.
		int property_rtn = libFilter.LIBFILTER_GetDefaultProperty(exportProperty);

		if (property_rtn == 1) {
			for (int i = 0; i < 40; i++) {
				// A slot with no positive byte leaves its entry null, so callers check for null
				// before use.
				if (exportProperty.szRealIP[i] > 0) {
					String s = realIpList[0];
					realIpList[0] = s + (char) exportProperty.szRealIP[i];
				}
			}
			for (int i = 40; i < 80; i++) {
				if (exportProperty.szRealIP[i] > 0) {
					String s = realIpList[1];
					realIpList[1] = s + (char) exportProperty.szRealIP[i];
				}
			}
			for (int i = 80; i < 120; i++) {
				if (exportProperty.szRealIP[i] > 0) {
					String s = realIpList[2];
					realIpList[2] = s + (char) exportProperty.szRealIP[i];
				}
			}
			return realIpList;
		} else {
			return realIpList;
		}
	}
}
