/*
 * Inspects each HTTP request and its response by passing their parts to a native policy library
 * and acting on the codes it returns. doFilter rereads a config file when FileCheckUtil reports a
 * change, stores encoding, debug flag and excluded extensions in the DfGlobalStored singleton, and
 * keeps server type, OS name and error page in instance fields that persist between calls. For an
 * inspected request it fills a RequestInfoStruct and calls CheckPolicyOnPreProc; for bodies it
 * fills a PostInfo and calls CheckPolicyOnPrePost, then CheckPolicyOnPostData, stopping whenever
 * isBlocked agrees after checkResult has answered. It then runs the chain into a capturing
 * response wrapper and passes the captured body to CheckPolicyOnSendResponse and
 * CheckPolicyOnSendRawData, whose code picks the final output.
 */
package com.df.filter;

import com.df.net.DfHttpServletRequestWrapper;
import com.df.net.DfResponseWrapperEtc;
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
 * Fields below are written inside doFilter and kept between calls, so a value set by one request
 * is still there for the next.
 */
public class DfFilterSv25TEST implements Filter {
	FilterConfig filterConfig = null;
	
	/**
	 * Empty until the first request sets it from the OS name; every later call reuses that path.
	 */
	String configFilePath = "";

	/**
	 * Copied from DfGlobalStored at the start of every request; it gates all log output.
	 */
	boolean debugMod = false;
	int action = 0;
	/**
	 * osName "win" selects the Windows re-encoding of form bodies; osBit is overwritten on every
	 * request and picks the pointer size used to walk the header arrays.
	 */
	String osName = "", osBit = "64";
	
	
	/**
	 * Upper-cased value of the config's wastype line. "RESIN" selects DfResponseWrapperResin and
	 * changes how requests are dispatched; any other value uses DfResponseWrapperEtc. It stays ""
	 * until a config read sets it.
	 */
	String wasType = "";
	/**
	 * Context path plus "/DfError", rebuilt on every request; checkResult redirects here when the
	 * native library returns no error page.
	 */
	String df_errPage = "";

	
	/**
	 * Does nothing; all setup happens lazily inside doFilter.
	 */
	public void init(FilterConfig config) throws ServletException {		
    }
	
        //REQUEST   
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
		// The native handle is fetched on every call. The method runs in phases: settings, client
		// type, extension exclusion, request inspection, body inspection, downstream dispatch,
		// then response inspection. Any early return skips the closing log line.
		LibFilterI libFilter = NativeLoader.getInstance();
		String encoding = "", webType = "PC";
		String err500Str = "", err404Str = "", redirectStr = "";
			
		//HttpServletRequest Wrapper
		HttpServletRequest req = (HttpServletRequest)request;
		HttpServletResponse res = (HttpServletResponse)response;
		
		DfHttpServletRequestWrapper requestWrapper = null;
		UrlencodedWrapper reqWrapper2 = null;
		MultiReadHttpServletRequest multireqWrapper = null;
		DfResponseWrapperResin resinResWrapper = null;
		DfResponseWrapperEtc etcResWrapper = null;
		
		// 한글 처리 및 디버그 전역변수 설정 시작!
		encoding = DfGlobalStored.getInstance().getEncoding();
		// debugMod is read before the config is reparsed, so a changed debug line takes effect
		// from the next request.
		debugMod = DfGlobalStored.getInstance().isDebugMod();
		
		// On the first run the JVM's file.encoding becomes the default and is stored, so later
		// requests skip this.
		if(encoding == null ) {
			encoding = System.getProperty("file.encoding");
						
			DfGlobalStored.getInstance().setEncoding(encoding);
		}
		
		// Only the first call chooses the path. osName is set only here, so it is fixed by that
		// first request.
		if (configFilePath.equals("")) {
			if(System.getProperty("os.name").toLowerCase().startsWith("window")) {
				configFilePath = "C:\\DeepFinder\\conf\\config.xml";
				
				osName = "win";
			} 
			else { //linux
				configFilePath = "/usr/local/deepfinder/conf/config.xml";
				
				osName = "linux";
			}
		}
		
		// If the property is neither "64" nor "32", pointerSize stays 0 and every header pointer
		// is read from offset 0.
		osBit = System.getProperty("sun.arch.data.model");
		
		// Each token is tested as a substring of the lower-cased User-Agent, and the first hit
		// marks the request MOBILE. For example, an agent containing "Android 10" lowercases to
		// contain "android". Short tokens such as "lg" also match inside longer words.
		String filter = "iphone|ipod|android|windows ce|blackberry|symbian|windows phone|webos|opera mini|opera mobi|polaris|iemobile|lgtelecom|nokia|sonyericsson|lg|samsung|unavailable";	
		String[] filters = filter.split("\\|");
		if (req.getHeader("User-Agent") != null) {
			for (String tmp : filters) {
				// 모바일 기기라면
				if (req.getHeader("User-Agent").toLowerCase().indexOf(tmp) != -1) {
					webType = "MOBILE";
					break;
				}
			}
		} else {	
			// PC 라면
			webType = "PC";
		}
		

		// FILE MODIFY DATE CHECK
		FileCheckUtil fcu = new FileCheckUtil();

		// The file is reread only when modifyDateChk returns true; otherwise the global settings
		// from earlier reads stay in force.
		boolean isModified = fcu.modifyDateChk(configFilePath);
			
		// Setting GLOBAL VARIABLE
		if(isModified) {
	        BufferedReader in = null;
	        try {
	            in = new BufferedReader(new FileReader(configFilePath));
	            String s;
	
	            while ((s = in.readLine()) != null) {
	            	// wastype
	        		if (s.contains("wastype")) {
	        			// Takes the text between the first and second "=", drops quotes and
	        			// upper-cases it, so wastype = "resin" gives "RESIN". A matching line with
	        			// no "=" throws ArrayIndexOutOfBoundsException, which the IOException
	        			// handler does not catch.
	        			wasType = s.split("=")[1].replace("\"", "").trim().toUpperCase(); // "을 공백("")으로     
	        		}
	        		
	            	// filter debug
	        		if (s.contains("debug")) {
	        			
	        			// Any "1" anywhere on the line enables debug, so debug="1" turns it on and
	        			// debug="0" turns it off.
	        			if (s.contains("1")) {
	        				DfGlobalStored.getInstance().setDebugMod(true);
	        			} else {
	        				DfGlobalStored.getInstance().setDebugMod(false);
	        			}
	        		}
	        		
	            	// filter encoding
	        		if (s.contains("filter_encoding")) {
	        			// Both the local value and the global store change only when the new value
	        			// differs ignoring case, so this request already uses the new encoding.
	        			if (!encoding.toLowerCase().equals(s.split("=")[1].replace("\"", "").trim().toLowerCase())) {
	        				encoding = s.split("=")[1].replace("\"", "").trim(); // "을 공백("")으로     
	        				
	        				DfGlobalStored.getInstance().setEncoding(s.split("=")[1].replace("\"", "").trim());
	        			}
	        		}
	        		
	        		// except_ext
	        		if (s.contains("except_ext")) {
	        			// The list is cleared first so that a reread replaces old entries instead
	        			// of adding to them. For example, except_ext="GIF,png" stores "gif" and
	        			// "png".
	        			DfGlobalStored.getInstance().clearExceptExt();
	        			
	        			s = s.split("=")[1];
	        			s = s.replace("\"", "").trim().toLowerCase();
	        			
	        			String[] exceptArr = s.split(",");
	        			        			
	        			for(int t1=0; t1<exceptArr.length; t1++) {
	        				DfGlobalStored.getInstance().setExceptExt(exceptArr[t1]);
	        			}
	        		}
	            }
	            
	            in.close();
	            
	        } catch (IOException e) {
	            System.err.println(e);
	            
	        } finally {
	        	try {
	        		if(in != null) {
	        			in.close();
	        		}
	        	}
	        	catch (Exception e) {
	        		e.printStackTrace();
	        	}
	        }
		}
		
		
    	// A stored encoding with "_" is applied only to MOBILE requests once the underscores are
    	// removed. For example, "UTF-8_" becomes "UTF-8" for mobile clients, while PC requests
    	// keep the container's encoding. Without "_", the encoding is applied to every request.
    	if(!DfGlobalStored.getInstance().getEncoding().contains("_")) {
    		request.setCharacterEncoding(encoding);
    	} else {
    		encoding = DfGlobalStored.getInstance().getEncoding().replace("_", "");
    		
    		if(webType.equals("MOBILE")) {
    			request.setCharacterEncoding(encoding);
    		}
    	}

    	// 모든 로그에 대해서 출력
    	if (debugMod) {
			libFilter.LIBFILTER_WriteFilterLogMsg("======================================       REQUEST       ======================================");
    	}
    	
    	// WasType - WAS 유형
    	if(debugMod && !wasType.equals("")) {
			libFilter.LIBFILTER_WriteFilterLogMsg(" WasType: {" + wasType + "}");
    	}
    	
    	// WebType - Mobile 및 PC 여부
    	if(debugMod) {
			libFilter.LIBFILTER_WriteFilterLogMsg(" WebType: {" + webType + "}");
    	}
    	

    	// These locals feed RequestInfoStruct. Referer and host get defaults below because their
    	// lengths are taken later; cookie and query may stay null.
    	int req_urlsize = 0;	// 요청된 URL 문자열 길이
    	byte req_method_type = 0;
    	String req_domain = "";
    	String req_remote_ip = "", req_remote_ip_org = "";
    	String req_method = "", req_url = "", req_content_type = "", req_referer = "", req_query = "", req_cookie = "", req_boundary = "", req_protocol = ""; // 요청된 Method 및 Request URL
    	String req_content_length = "";
    	
    	req_method = req.getMethod(); 
    	req_protocol = req.getProtocol();
    	req_url = req.getRequestURI();
    	req_urlsize = req_url.length();
    	req_domain = req.getHeader("host");
    	req_remote_ip_org = req.getRemoteAddr();
    	// req_remote_ip starts as the connection address and may be replaced by a header value;
    	// req_remote_ip_org keeps the connection address as the fallback.
    	req_remote_ip = req.getRemoteAddr();
    	df_errPage = req.getContextPath() + "/DfError";
    	req_query = req.getQueryString();
    	req_referer = req.getHeader("referer");
    	req_content_length = req.getHeader("content-length");
    	    	
    	if(req_referer == null) { // Referer가 없을 때 
    		req_referer = "";
    	}
    	if(req_domain == null) {
    		req_domain = "";
    	}
    	
    	req_content_type = req.getHeader("content-type");
    	req_cookie = req.getHeader("cookie");  
    		    
    	if(debugMod) {
			libFilter.LIBFILTER_WriteFilterLogMsg(" Request METHOD: {" + req.getMethod() + "} URI:{" + req.getRequestURI() + "  (LEN : " + req_urlsize + " )}  ");
    	}

    	if(debugMod) {
			libFilter.LIBFILTER_WriteFilterLogMsg(" Request PROTOCOL - {" + req.getProtocol() +  "} ");
    	}
    	
      	if(debugMod) {
			libFilter.LIBFILTER_WriteFilterLogMsg(" Request QUERY - {" + req.getQueryString() +  "} ");
    	}
    	
    	
    	ExportPropertyStruct.ByReference exportProperty = new ExportPropertyStruct.ByReference();
    	
    	// 에이전트 셋팅 값 체크
    	String [] realIpList = new String [3];
    	// Each non-null element is a header name prefixed with "null" (see checkAgentProperties).
    	// All three elements are null when the property call fails.
    	realIpList = checkAgentProperties(libFilter, exportProperty);
    	
    	for(int iptext = 0; iptext < realIpList.length; iptext++) {
    		if(realIpList[iptext] != null && debugMod) {
    			libFilter.LIBFILTER_WriteFilterLogMsg(" Real ip Text: {" + realIpList[iptext] + "}");
    		}
    	}
    	
    	// 예외 인식 설정 확장자..
    	boolean extchk_flg = false;
		
		// Path parameters are stripped before the extension is taken, so "/app/a.GIF;jsessionid=1"
		// gives "/app/a.GIF" and then "gif". With no dot, lastIndexOf returns -1 and the whole
		// path is compared.
		String extPath = req_url.replaceAll(";[^/]*", "");
		String ext = extPath.substring(extPath.lastIndexOf(".") + 1, extPath.length());
	
		if(ext.contains("?")) { //  Ex : aaa.gif?asdf 이런경우
			ext = ext.split("\\?")[0];
		}
		
		ext = ext.toLowerCase();
		
		if(ext != null && !ext.equals("")) {
		
			// The extension must equal an entry exactly; null and empty entries are skipped.
			List<String> extList = DfGlobalStored.getInstance().getExceptExt();
			
			if(extList.size() > 0) {
				for(int chkext = 0; chkext < extList.size(); chkext++) {
					if(extList.get(chkext) != null && !extList.get(chkext).equals("")) {
						if(ext.equals(extList.get(chkext))) {
							extchk_flg = true;
							break;
						}
					}
				}
			}
			
			// css and js always bypass inspection. req_referer was defaulted to "" above, so it is
			// non-null here and swf also bypasses.
			if(!extchk_flg) {
				if(ext.equals("css") || ext.equals("js")) {
					extchk_flg = true;
				}
				
				if(req_referer != null && ext.equals("swf")) {
					extchk_flg = true;
				}
			}
		}

		// Inspection branch. Excluded extensions take the final else, which passes the request
		// straight down the chain.
		if(!extchk_flg) { 
			StringBuffer req_header = new StringBuffer();
			
			// These are parallel lists with one entry per header value, so a header sent with two
			// values appears twice in both.
			ArrayList List_HeaderName = new ArrayList();
			ArrayList List_HeaderValue = new ArrayList();
	
			Map<String, String> realIpListMap = new HashMap<String, String>();
			
			// 헤더 (REQUEST HEADER)
			for (Enumeration eHeaderName = req.getHeaderNames(); eHeaderName.hasMoreElements();) {
							    
				String headerName = (String) eHeaderName.nextElement();
									
				for (Enumeration eHeaderValue = req.getHeaders(headerName); eHeaderValue.hasMoreElements();) {
					String headerValue = (String) eHeaderValue.nextElement(); 
											
					req_header.append(headerName + ": ");
					req_header.append(headerValue + "\n");
					
					List_HeaderName.add(headerName);
					List_HeaderValue.add(headerValue);
					
					// 리얼 ip
					for(int i = 0; i < realIpList.length; i++) {
						if(realIpList[i] != null && headerName != null) {
							if(realIpList[i].replace("null", "").equalsIgnoreCase(headerName)) {
								if(headerValue.contains(",")) { // Ex : X-Forwarded-For: client, proxy
									req_remote_ip = headerValue.split(",")[0];
								} else {
									req_remote_ip = headerValue;
								}
								
								realIpListMap.put(headerName.toLowerCase(), req_remote_ip);
							}
						}
					}
											
					if(debugMod) {
						// 쿠키 및 인증 헤더 값은 로그에 남기지 않음
						String logValue = headerValue;
						if("cookie".equalsIgnoreCase(headerName) || "authorization".equalsIgnoreCase(headerName)) {
							logValue = "****";
						}
						libFilter.LIBFILTER_WriteFilterLogMsg(" Request HEADER [] - {" + headerName + "} : {" + logValue + "} ");
					}
				}
			}
			

			// 설정된 real ip 헤더 순서대로 찾고, 없다면 Remote Address를 쓰자.
			for(int q = 0; q < realIpList.length; q++) {
				if(realIpList[q] != null) {
					// real ip 목록 값 앞에 붙은 "null" 문자열 제거
					String tmpKey = realIpList[q].replace("null", "");
					
					String tmpValue = realIpListMap.get(tmpKey);
					
					// 만약 값이 없다면 외부에서 빼면서 없다면 그냥 Remote Address
					if(tmpValue != null && !tmpValue.equals("")) {
						req_remote_ip = tmpValue;
						break;
					}
				}
			}
			
			// 만약 값이 없다면 외부에서 빼면서 없다면 그냥 Remote Address
			if(req_remote_ip == null || req_remote_ip.equals("")) {
				req_remote_ip = req_remote_ip_org;
			}
			
	    	// 하나씩 변수 대입하면서 정보 만들기
	    	RequestInfoStruct.ByReference requestInfo = new RequestInfoStruct.ByReference();
	    	
	    	// The boundary is the text after the first ";" and its "=", so "multipart/form-data;
	    	// boundary=----abc" gives "----abc". A multipart type with no ";" throws
	    	// ArrayIndexOutOfBoundsException here.
	    	if (req_content_type != null) {
		    	// POST Content Type 및 Boundary 체크 	    	
				if(req_content_type.contains("multipart/form-data")) { // boundary = "-----------------------------41464283914558" 이런 식으로 옴.
		            req_boundary = req_content_type.split(";")[1].split("=")[1];
				}
	    	}
	    	else {
	    		req_content_type = "";
	    	}
	    	
    		// Method codes sent to the native side: 1 GET, 2 POST, 3 HEAD, 0 anything else, such
    		// as PUT.
    		if(req_method != null) {		    		
	    		if(req_method.toUpperCase().equals("GET")) {
	    			req_method_type = 1;
	    		}
	    		else if (req_method.toUpperCase().equals("POST")) {
	    			req_method_type = 2;
	    		}
	    		else if (req_method.toUpperCase().equals("HEAD")) {
	    			req_method_type = 3;
	    		}
	    		else {
	    			req_method_type = 0;
	    		}
   		   	}
	    	else {
	    		req_method_type = 0;
	    	}

    		// The URL length is measured before any truncation below.
    		requestInfo.nUrlLineSize = req_urlsize;
    		
    		requestInfo.cMethod = req_method_type;       // GET 1, POST 2, HEAD 3

    		// Each text field is copied into a fixed-size native buffer with a terminating NUL and
    		// read back as a byte array of that size. The string is first cut to size-1
    		// characters, so the 128-byte domain keeps at most 127.
    		Memory mDomain = new Memory(128);
    		
    		if (req_domain.length() > 127) {
    			req_domain = req_domain.substring(0, 127);
    		}
    		
    		mDomain.setString(0, req_domain);
    		
    		requestInfo.szDomain = mDomain.getByteArray(0, 128);
    		
    		Memory mRemoteIP = new Memory(21);
    		
    		if (req_remote_ip.length() > 20) {
    			req_remote_ip = req_remote_ip.substring(0, 20);
    		}
    		
    		mRemoteIP.setString(0, req_remote_ip);
    		
    		requestInfo.szRemoteIP = mRemoteIP.getByteArray(0, 21);
    		
    		Memory mMethod = new Memory(16);
    		
    		if (req_method.length() > 15) {
    			req_method = req_method.substring(0, 15);
    		}
    		
    		mMethod.setString(0, req_method);
    		
    		requestInfo.szMethod = mMethod.getByteArray(0, 16);
    		
    		Memory mFixedURI = new Memory(2560); 
    		
    		if (req_url.length() > 2559) {
    			req_url = req_url.substring(0, 2559);
    		}
    		
    		mFixedURI.setString(0, req_url);
    		
    		requestInfo.szFixedURI = mFixedURI.getByteArray(0, 2560);
    		
    		Memory mRealFileName = new Memory(1024);
    		mRealFileName.setString(0, "");
    		
    		requestInfo.szRealFileName = mRealFileName.getByteArray(0, 1024);
    		
    		Memory mContentType = new Memory(256);
    		
    		if (req_content_type.length() > 255) {
    			req_content_type = req_content_type.substring(0, 255);
    		}
    		
    		mContentType.setString(0, req_content_type);
    		
    		requestInfo.szContentType = mContentType.getByteArray(0, 256);
    		
    		// Holds the path plus the query, so "/a.jsp" with "x=1" becomes "/a.jsp?x=1", capped
    		// at 4095 characters.
    		Memory mRequestURI = new Memory(4096);
     		
    		String mRequestURIStr = req_query == null ? req_url : req_url + "?" + req_query; 
    		
    		if (mRequestURIStr.length() > 4095) {
    			mRequestURIStr = mRequestURIStr.substring(0, 4095);
    		}
    		
    		mRequestURI.setString(0, mRequestURIStr);
    		
    		requestInfo.szRequestURI = mRequestURI.getByteArray(0, 4096);

    		// Cookie and query are passed as Java strings and may be null.
    		requestInfo.szCookie = req_cookie; 
    		
    		Memory mReferer = new Memory(1024);
    		
    		if (req_referer.length() > 1023) {
    			req_referer = req_referer.substring(0, 1023);
    		}
    		
    		mReferer.setString(0, req_referer);
    		
    		requestInfo.szReferer = mReferer.getByteArray(0, 1024); 
    		
    		// redirect 파일 주소 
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
    		// Rebuilds the request line and headers, e.g. "GET /a.jsp?x=1 HTTP/1.1\n" followed by
    		// "Name: value" lines.
    		requestInfo.szRawHeader =  req_method + " " + req_url + (req_query == null ? "" : "?" + req_query) + " " + req_protocol + "\n" + req_header.toString();
    		
    		int pointerSize = 0;
    		if(osBit.equals("64")) {
    			pointerSize = 8;
    		} else if (osBit.equals("32")) {
    			pointerSize = 4;
    		}
    			
    		String[] arr_HeaderName = (String[]) List_HeaderName.toArray(new String[0]); 
    		StringArray strArr_HeaderName = new StringArray(arr_HeaderName);
    		// JNA's StringArray appends a NULL pointer, so the loop runs length+1 times to copy
    		// that terminator too. With three headers on 64-bit, it reads offsets 0, 8, 16 and 24,
    		// and the last is NULL.
    		for(int num = 0; num <= arr_HeaderName.length; num++){
        		requestInfo.szHeaderName[num] = strArr_HeaderName.getPointer(pointerSize * num); 
        	}
    		
    		String[] arr_HeaderValue = (String[]) List_HeaderValue.toArray(new String[0]);
    		StringArray strArr_HeaderValue = new StringArray(arr_HeaderValue);
    		for(int num = 0; num <= arr_HeaderValue.length; num++){
        		requestInfo.szHeaderValue[num] = strArr_HeaderValue.getPointer(pointerSize * num); 
        	}
    	    // First native check, covering the request line and headers; its buffers are read back
    	    // below.
    	    int CheckPolicyOnPreProc_rtn = libFilter.LIBFILTER_CheckPolicyOnPreProc(requestInfo);
    	    
    	    
    	    // The length is the index of the first zero byte. A buffer that starts with zero, or
    	    // has no zero at all, yields "".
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
    	    	        	    
    	    // Only results other than 1 (pass) are logged.
    	    if (debugMod) {
    	    	if(!Integer.toString(CheckPolicyOnPreProc_rtn).equals("1")) {
    	   			libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnPreProc): " + CheckPolicyOnPreProc_rtn);
    	    	}
	    	}
    	
	    	// 에러 발생 시 후처리 작업
    	    checkResult(CheckPolicyOnPreProc_rtn, res, err500Str, redirectStr);
    	    
    	    if (isBlocked(CheckPolicyOnPreProc_rtn)) {
    	    	return;
    	    }

		    // Examples: a POST of application/x-www-form-urlencoded gives 2, a POST of text/xml
		    // gives 1, and a GET without json gives 3, so no body is inspected.
		    int proc_type  = 1;   // 처리방식 구분 값, 1은 Wrapper 적용, 2는 Mime 전체처리, 3은 Pass  
		    
		    if(req.getMethod().equalsIgnoreCase("POST") || req.getMethod().equalsIgnoreCase("PUT")) {
		    	// multipart, XML, JSON, text 인 경우
		    	if(req_content_type.toLowerCase().contains("multi") || req_content_type.toLowerCase().contains("xml") || req_content_type.toLowerCase().contains("json") || req_content_type.toLowerCase().contains("text")) {
		    		proc_type = 1;
				}
		    	else {
		    		proc_type = 2;  // else로 일단 은닉처리 2로 시작 
		    	}
		    }
		    else if(req.getMethod().equalsIgnoreCase("GET") && req_content_type.toLowerCase().contains("json") ) {
    			proc_type = 1;
    		}
    		else {		// default 3으로 한다. 아무것도 하지 말고..
    			proc_type = 3;
    		}
		    
		    if(debugMod) {
		    	libFilter.LIBFILTER_WriteFilterLogMsg(" proc_type: {" + proc_type + "} content_type: {" + req_content_type + "} method: {" + req.getMethod() + "}");
		    }
		    
    		// reqBodysize counts bytes in the platform default charset and becomes nPostDataSize.
    		String reqBody = "";
    		int reqBodysize = 0;
    		PostInfo.ByReference postInfo = new PostInfo.ByReference();
    		
	    	if(proc_type == 1 || proc_type == 2) {
	    		if(proc_type == 1) {	
	    			if(req_content_type.toLowerCase().contains("json")) { // JSON 타입이라면..
	    				// The wrapper reads the body, and req is replaced so the servlet chain can
	    				// still read it.
	    				requestWrapper = new DfHttpServletRequestWrapper(req);
	    				String deStr = requestWrapper.getBody();
	    				req = requestWrapper;
	    				
	    				if(debugMod) {
	    					libFilter.LIBFILTER_WriteFilterLogMsg(" proc_type: {" + proc_type + "}  QueryString: {" + deStr + "}");
	    				}
	    				
			    		if(deStr != null && !deStr.equals("")) {
			    			try {
								// Turning "%" into "%25" keeps percent sequences literal, so
								// decoding only turns "+" into spaces: "a%20b+c" becomes "a%20b
								// c". UnsupportedEncodingException is rethrown to the container.
								reqBody = URLDecoder.decode(deStr.replace("%", "%25"), encoding);
							} catch (UnsupportedEncodingException e) {
								throw e;
							}
			    		}
			    		else {
			    			reqBody = "";
			    		}
				    				    		
				    	// An empty body sends a null pointer. Otherwise the bytes are copied into
				    	// native memory of exactly that size with no NUL, and their length travels
				    	// in nPostDataSize.
				    	reqBodysize = reqBody.getBytes().length;
				    	if (reqBody.getBytes().length == 0) {
				    		postInfo.pPostData	 = null;
				    	}
				    	else {
				    		Pointer ptr = new Memory(reqBody.getBytes().length);
				    		ptr.write(0, reqBody.getBytes(), 0, reqBody.getBytes().length);
				    		
				    		postInfo.pPostData	 = ptr;
				    		
				    		ptr.clear(0);
				    	}
			    	}
			    	else { // 이런식이라면 (Content type이) multipart/form-data, text/plain, (application/xml & text/xml)
			    		
			    		// 파일 사이즈 체크.. 150000000 바이트 이상일 때 그냥 패스
			    		multireqWrapper = new MultiReadHttpServletRequest(req);
			    		
			    		// A body of 150000000 bytes or more skips every remaining check and goes
			    		// straight down the chain. A non-numeric Content-Length makes parseInt
			    		// throw NumberFormatException.
			    		if(req_content_length != null && Integer.parseInt(req_content_length) >= 150000000) {
			    			if(debugMod) {
				    			libFilter.LIBFILTER_WriteFilterLogMsg(" >>>>>>>> File size is too large !! <<<<<<<<");
				    		}
			    			
			    			filterChain.doFilter(multireqWrapper, res);
			    			return;
			    		}
			    		else {
			    			// Reads the whole body through the wrapper; req is replaced so later
			    			// dispatch can read the body again.
			    			byte[] reqBodyarr = IOUtils.toByteArray(multireqWrapper.getInputStream());
			    			req = multireqWrapper;
			    			reqBodysize = reqBodyarr.length;
			    		
					    	if (reqBodyarr.length == 0) {
					    		postInfo.pPostData	 = null;
					    	}
					    	else {
					    		Pointer ptr = new Memory(reqBodyarr.length);
					    		ptr.write(0, reqBodyarr, 0, reqBodyarr.length);
					    		
					    		postInfo.pPostData	 = ptr;
					    		
					    		ptr.clear(0);
					    	}
					    	
					    	reqBody = new String(reqBodyarr);
			    		}
			    		
				    	
			    	}
				    	
			    	// Content type codes sent to the native side: 1 multipart, 4 XML, 5 JSON, 6
			    	// anything else; the url-encoded branch uses 3.
			    	if(req_content_type.toLowerCase().contains("multi")) {
				    	// post type - nContentType - Multi : 1
				    	postInfo.cContentType = 1;
			    	}
			    	else if(req_content_type.toLowerCase().contains("xml")) {
			    		// post type - nContentType - XML : 4
			    		postInfo.cContentType = 4;
			    	}
			    	else if(req_content_type.toLowerCase().contains("json")) {
			    		// post type - nContentType - JSON : 5
			    		postInfo.cContentType = 5;
			    	}
			    	else {
			    		// post type - nContentType - ETC : 6
			    		postInfo.cContentType = 6;
			    	}
	    		}
	    		else if (proc_type == 2) {
	    			// Form bodies are rebuilt from the parsed parameter map rather than read from
	    			// the raw stream.
	    			reqWrapper2 = new UrlencodedWrapper(req);
	    			int bodySize_utf = 0;
	    			
	    			Map map = reqWrapper2.getOrgParameterMap();

	    			Iterator it = map.entrySet().iterator();

	    			StringBuffer sb = new StringBuffer();

	    			// Only the first value of each parameter is kept, in map iteration order, so
	    			// {a=[1], b=[2,3]} gives "a=1&b=2&".
	    			while (it.hasNext()) {
	    				Map.Entry entry = (Map.Entry) it.next();

	    				Object key = entry.getKey();
	    				String[] value = ((String[]) entry.getValue());

	    				sb.append((String) key);
	    				sb.append("=");
	    				sb.append(value[0]);
	    				sb.append("&");
	    			}
	    			
	    			try {
						bodySize_utf = reqBody.getBytes("utf-8").length;
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
	    			
	    			// On Windows the text is round-tripped through the configured encoding with
	    			// underscores removed. Elsewhere, when the request has no character encoding,
	    			// its ISO-8859-1 bytes are decoded as EUC-KR; otherwise the text is used
	    			// unchanged.
	    			if(osName.equals("win")) {
	    				encoding = encoding.replace("_", "");
	    				
	    				reqBody = new String(sb.toString().getBytes(encoding), encoding);
	    			} else {
	    				reqBody = req.getCharacterEncoding() == null ? new String(sb.toString().getBytes("8859_1"), "euc-kr") : sb.toString();
	    			}
	    			
	    			if(debugMod) {
		    			libFilter.LIBFILTER_WriteFilterLogMsg(" proc_type: {" + proc_type + "}  ReqBody: {" + reqBody + "}");
		    		}

	    			//제일 마지막에 "&" 가 더 있다 순회해서 길이 구해야 한다..
	    			int checkSize = 0;
	    			for(int i=0; i < sb.toString().length(); i++) {
	    				if(sb.toString().charAt(i) >= 44032 && sb.toString().charAt(i) <= 55203 ) {
	    					checkSize = checkSize + 3;
	    				} else {
	    					checkSize = checkSize + 2;
	    				}
	    			}
	    			
	    			// Drops the trailing "&", so "a=1&b=2&" becomes "a=1&b=2"; an empty body stays
	    			// empty.
	    			if(reqBody.length() > 0) {
	        			reqBody = reqBody.substring(0, reqBody.length() - 1);
	    			} else {
	    				reqBody = reqBody.substring(0, reqBody.length());
	    			}
	    			       		
	    			reqBodysize = reqBody.getBytes().length;

	    			Pointer ptr = null;
	    			// One extra byte holds the NUL that setString writes.
	    			ptr = new Memory(reqBodysize+1);
		    		postInfo.pPostData = ptr;
		    		ptr.clear(0);
		    		ptr.setString(0, reqBody);
		    		
		    		//// postinfo type - nContentType - URL_ENCODED : 3
		    		postInfo.cContentType = 3;
	    		}
	    		
		    	if(debugMod) {
		    		libFilter.LIBFILTER_WriteFilterLogMsg(" boundary: " + req_boundary);
		    	}	    
		    	
		    	postInfo.nStartSec = 0;
		    	postInfo.nStartUSec = 0;
		    	postInfo.nPostAttackCheck = 0;
		    	postInfo.nCurRecvLen = 0;
		    	
		    	// nContentSize comes from the Content-Length header, or 0 when there is none; a
		    	// non-numeric value throws NumberFormatException.
		    	if(req_content_length != null) {
		    		postInfo.nContentSize = Integer.parseInt(req_content_length);
		    	}
		    	else {
		    		postInfo.nContentSize = 0;
		    	}
		    	
		    	// POST BOUNDARY
		    	Memory mBoundary = new Memory(256);
		    	mBoundary.setString(0, req_boundary);
		    	postInfo.szBoundary = mBoundary.getByteArray(0, 256);
		    	
		    	postInfo.nBoundarySize = req_boundary.length();
		    	postInfo.nPostDataSize = reqBodysize;
		    	
		    	PostFormData postData = new PostFormData();
		    	postInfo.FormData = postData ;
		    	
	    	    // Second and third native checks; each is followed by checkResult and may end the
	    	    // request through isBlocked.
	    	    int CheckPolicyOnPrePost_rtn = libFilter.LIBFILTER_CheckPolicyOnPrePost(requestInfo, postInfo);
		    	
	    	    if (debugMod) {
		    	    if(!Integer.toString(CheckPolicyOnPrePost_rtn).equals("1")) {
		    	   			libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnPrePost): " + CheckPolicyOnPrePost_rtn);
		    	    }
	    		}
		    	
	    	    checkResult(CheckPolicyOnPrePost_rtn, res, err500Str, redirectStr);
	    	    
	    	    if (isBlocked(CheckPolicyOnPrePost_rtn)) {
	    	    	return;
	    	    }
	    	    
	    	    int CheckPolicyOnPostData_rtn = libFilter.LIBFILTER_CheckPolicyOnPostData(requestInfo, postInfo);
	    	    
	    	    if (debugMod) {
		    	    if(!Integer.toString(CheckPolicyOnPostData_rtn).equals("1")) {
		    	   		libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnPostData): " + CheckPolicyOnPostData_rtn);
		    	    }
	    		}	    	    
	    	    
	    	    checkResult(CheckPolicyOnPostData_rtn, res, err500Str, redirectStr);
	    	    
	    	    if (isBlocked(CheckPolicyOnPostData_rtn)) {
	    	    	return;
	    	    }
	    	}

	    	// Only one response wrapper is created; the other stays null, so every later use
	    	// chooses by wasType the same way.
	    	if(wasType.equals("RESIN")) {
	    		resinResWrapper = new DfResponseWrapperResin(res);
	    	} else {
	    		etcResWrapper = new DfResponseWrapperEtc(res);
	    	}
	    	
	    	// POST dispatch into the capturing wrapper. Multipart POSTs are not sent down here;
	    	// they run the chain with the real response after the response checks.
	    	if (req_method.equalsIgnoreCase("POST")) {
	    		if(!res.isCommitted()) {
		    		if(proc_type == 1) {
		    			if(req_content_type.toLowerCase().contains("json")) {			    				
	    					if(wasType.equals("RESIN")) {
			    	    		filterChain.doFilter(req, resinResWrapper);
			    	    	} else {
			    	    		filterChain.doFilter(req, etcResWrapper); 
			    	    	}
		    			}
		    			else {	// else로 처리 1의 경우의 나머지 처리, 즉 multi의 경우는 생략..
		    				if(!req_content_type.toLowerCase().contains("multi")) {
		    					if(wasType.equals("RESIN")) {		    			    			
						    		filterChain.doFilter(multireqWrapper, resinResWrapper);
						    	} else {
						    		filterChain.doFilter(multireqWrapper, etcResWrapper); 
						    	}
		    				}
		    			}
		    		}
		    		else if(proc_type == 2) {
		    			if(wasType.equals("RESIN")) {		    			    			
		    	    		filterChain.doFilter(reqWrapper2, resinResWrapper);
		    	    	} else {
		    	    		filterChain.doFilter(reqWrapper2, etcResWrapper); 
		    	    	}
		    		}
		    		else {
		    			if(wasType.equals("RESIN")) {		    			    			
		    	    		filterChain.doFilter(reqWrapper2, resinResWrapper);
		    	    	} else {
		    	    		filterChain.doFilter(reqWrapper2, etcResWrapper); 
		    	    	}
		    		}
	    		}
	    	} else {
	    		// Non-POST requests are dispatched here only for non-RESIN servers. RESIN ones can
	    		// reach the chain later, in the final output step.
	    		if(!res.isCommitted() && !wasType.equals("RESIN")) {
	    			filterChain.doFilter(req, etcResWrapper);
		    	}
	    	}
	    	
	    	
	    	//Response        	    	
	    	String res_content_type = "";
	    	
	    	// http response 상태 값
	    	requestInfo.nHttpStatus = 200;
	    	
	    	// Both size fields hold the byte length of the captured body in the default charset.
	    	if(wasType.equals("RESIN")) {
	    		requestInfo.szResponseBody = resinResWrapper.getCaptureAsString();
	    	} else {
	    		requestInfo.szResponseBody = etcResWrapper.toString();
	    	}
	    	
			requestInfo.nContentSize = requestInfo.szResponseBody.getBytes().length;
	    	requestInfo.nResponseBodySize = requestInfo.szResponseBody.getBytes().length;

    		if(wasType.equals("RESIN")) {
    			res_content_type = resinResWrapper.getContentType();
    		} else {
    			res_content_type = etcResWrapper.getContentType();
    		}

    		// Response Content type 구하기
    	    if(debugMod) {
    	    	libFilter.LIBFILTER_WriteFilterLogMsg(" Response content-type: {" + res_content_type + "}");
    	    }
    	    
    	    // The response content type replaces the request's in szContentType, and a null type
    	    // becomes "".
    	    if(res_content_type != null) {
	    		Memory mContentType2 = new Memory(256);
	    		mContentType2.setString(0, res_content_type);
	    		
	    		requestInfo.szContentType = mContentType2.getByteArray(0, 256);
    	    } else {
    	    	res_content_type = "";
    	    	
    	    	Memory mContentType2 = new Memory(256);
	    		mContentType2.setString(0, "");
	    		
	    		requestInfo.szContentType = mContentType2.getByteArray(0, 256);
    	    }
	    	
	    	
    		// http response 결과정보 제어검사 수행  - Memory 분석 전
	    	int CheckPolicyOnSendResponse_rtn = libFilter.LIBFILTER_CheckPolicyOnSendResponse(requestInfo);

	    	if (debugMod) {
	    	    if(!Integer.toString(CheckPolicyOnSendResponse_rtn).equals("1")) {
	    	   			libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnSendResponse): " + CheckPolicyOnSendResponse_rtn);
	    	    }
    		}
	    	
	    
	    	// The native side fills five name slots of 20 bytes and five value slots of 100 bytes.
	    	// Slot i spans bytes i*20 to i*20+19, so slot 2 uses 40 to 59. Zero and negative bytes
	    	// are skipped, so non-ASCII bytes are dropped.
	    	String arrExName[] = new String[5];
	    	for (int i=0; i < 5; i++) {
	    		//header String 1row  [i * maxSize(20)+j] 여기서 부터 시작	    	
	    		StringBuffer sb = new StringBuffer();
	    		for (int j=0; j < 20; j++)	{
	    			if((char) requestInfo.szExHeadName[i * 20 + j] > 0)
	    				sb.append((char) requestInfo.szExHeadName[i * 20 + j]); 	    		
	    		}
	    		arrExName[i] = sb.toString();
	    	}
	    	
	    	String arrExVal[] = new String[5];
	    	for (int i=0; i < 5; i++) {
	    		//header String 1row  [i * maxSize(100)+j] 여기서 부터 시작	    	
	    		StringBuffer sb = new StringBuffer();
	    		for (int j=0; j < 100; j++) {
	    			if((char) requestInfo.szExHeadValue[i * 100 + j] > 0)
	    				sb.append((char) requestInfo.szExHeadValue[i * 100 + j]); 	    		
	    		}
	    		arrExVal[i]= sb.toString();
	    	}
	    	
	    	// Each non-empty name is set as a header on the real response with its matching value.
	    	for (int i=0; i < 5; i++) {
	    		if (!arrExName[i].equals("") && arrExName[i] != null)		    			
	    			res.setHeader(arrExName[i], arrExVal[i]);		
	    	}
	    	    	
	    	// Fifth native check; its code chooses the output path below.
	    	int CheckPolicyOnSendRawData_rtn = libFilter.LIBFILTER_CheckPolicyOnSendRawData(requestInfo, 1);
	    	
	    	if (debugMod) {
	    	    if(!Integer.toString(CheckPolicyOnSendRawData_rtn).equals("1")) {
	    	   			libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnSendRawData): " + CheckPolicyOnSendRawData_rtn);
	    	    }
    		}
	    	
	    	// The body is read back from requestInfo after the native calls; it is written for
	    	// code 5 and for POST requests.
	    	String result_str = requestInfo.szResponseBody;
	    	
	    	if(!res.isCommitted()) {
				// Code 5 writes the body, code 3 sends 403, and code 4 redirects to redirectStr
				// even when it is empty.
				if (CheckPolicyOnSendRawData_rtn == 5) {
				    res.getWriter().write(result_str);
				}
				else {
					if(CheckPolicyOnSendRawData_rtn == 3) {
						res.sendError(HttpServletResponse.SC_FORBIDDEN);
										
						return;
					} else if (CheckPolicyOnSendRawData_rtn == 4) {
						res.sendRedirect(redirectStr);
						
						return;
					}

					if(!res.isCommitted()) {		
						// Multipart requests run the chain here with the real response, because
						// they were not dispatched earlier.
						if(req_content_type.toLowerCase().contains("multi")) {
				    		//multi-part는 파일을 전송하기 때문에 파일이 깨질 수 있음  !!!!!!!!!! 
				    		filterChain.doFilter(multireqWrapper, res);
				    	}
				    	else {
				    		//파일 송출은 예외 처리
				    		//로그인 등 POST 요청으로 들어올 경우 들어옴			    	
				    		if (req_method.equals("POST"))
								res.getWriter().write(result_str);	
				    		else if(res_content_type.toLowerCase().contains("image") || res_content_type.toLowerCase().contains("video") || res_content_type.toLowerCase().contains("audio")
				    				|| res_content_type.toLowerCase().contains("application")) {
				    			res.getOutputStream().write(etcResWrapper.getCaptureAsBytes()); 
				    		}
				    		else {
						    	if(wasType.equals("RESIN")) {		    	
						    		filterChain.doFilter(req, res);
						    	} else {								    	
						    		res.getOutputStream().write(etcResWrapper.getCaptureAsBytes()); 
						    	}
				    		}
				    	}
					}
					else {
						filterChain.doFilter(req, res); 
					}
				} 
	    	}
	    	
		}
		else {	//ext check
			// Excluded extensions are logged and passed through with the original request and
			// response.
			if(debugMod) {
				libFilter.LIBFILTER_WriteFilterLogMsg(" >>>>>>>> Except Inspection URI: (" + req.getMethod()  +") " + req.getRequestURI() + " <<<<<<<<");
			}
			
			filterChain.doFilter(req, res);
		}   
	    	
		// The closing log line is written only when no earlier return happened.
		if(debugMod) {
			libFilter.LIBFILTER_WriteFilterLogMsg("=================================================================================================\n\n");
		}
	}
        
     /**
      * Nothing to release; the native handle comes from NativeLoader on each call.
      */
     public void destroy() {
       
    }
    
    
	/**
	 * 필터 inspection 결과가 요청 차단(오류, 403, redirect)인지 여부
	 */
	private boolean isBlocked(int action) {
		// Returns false for 1 (pass), 2 (user stop) and 5, so processing continues; it returns
		// true for 0, 3, 4 and any unknown code.
		return action != 1 && action != 2 && action != 5;
	}
	
	/**
	 * 필터 inspection 결과값 확인
	 */
    public void checkResult(int action, HttpServletResponse res, String err500Str, String redirectStr) {
		try {
			// Code 0 and any unknown code redirect to the native 500 page, or to df_errPage when
			// that is empty. df_errPage comes from the current request's context path.
			// IOExceptions from sending are caught and printed.
			if(action == 0) {	// 서버의 필터처리 오류, 필터 차단
				if(!err500Str.equals("")) {
					res.sendRedirect(err500Str);
				}
				else {
					res.sendRedirect(df_errPage);
				}
				
				return;
			}
			else if(action == 1) {	// 필터 통과
				return;
			}
			else if(action == 2) {	// 사용자의 요청 중단
				return;
			}
			else if(action == 3) {	// 필터 차단(HTTP 403 Forbbiden)
				// When the response is already committed, nothing is sent and control leaves the
				// method.
				if(!res.isCommitted()) {
					try {
						res.sendError(HttpServletResponse.SC_FORBIDDEN);
					} catch(Exception e) {
						return;
					}
					return;
				}
			}
			else if(action == 4) {	// 필터 차단(redirect)
				if(!res.isCommitted()) {
					// An empty redirect target falls back to a 403.
					if(!redirectStr.equals("")) {
						res.sendRedirect(redirectStr);
					}
					else {
						res.sendError(HttpServletResponse.SC_FORBIDDEN);
					}
				}
				return;
			}
			else if(action == 5) {
				return;
			} 
			else {
				if(!err500Str.equals("")) {
					res.sendRedirect(err500Str);
				}
				else {
					res.sendRedirect(df_errPage);
				}
				
				return;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
    
    /* 
     * 에이전트 속성값을 조회하여 real ip 헤더 목록을 반환
     * 속성값이 정상적으로 수신되면 LIBFILTER_GetDefaultProperty가 1을 반환
	 */
    public String[] checkAgentProperties(LibFilterI libFilter, ExportPropertyStruct.ByReference exportProperty) {
    	// rtn holds three nulls and is returned when the property call does not return 1.
    	String[] rtn = new String[3];
    	
    	// The flags are reset to 0 before the call; their values after the call are not read here.
    	exportProperty.setnIsRun(0);
    	exportProperty.setnBypass(0);
    	exportProperty.setnControlFlag(0);
    	exportProperty.setnIsDebug(0);
    	
    	String[] realIpList =  new String[3];
    	
    	//초기의 모든 배열의 값을 0으로 채워서 초기화 한다.
		byte[] temp = new byte[120];
		
		for (int i=0; i < 40; i++){ temp[i] = 0; }
    	for (int t=40; t < 80; t++){ temp[t] = 0; }
    	for (int t=80; t < 120; t++){ temp[t] = 0; }

		exportProperty.setSzRealIP(temp);
    
    	// The native call fills szRealIP; a return of 1 means the properties were received.
    	int property_rtn = libFilter.LIBFILTER_GetDefaultProperty(exportProperty);
    	
    	if(property_rtn == 1) {
    		// Each element starts as null, so concatenating onto it yields a "null" prefix: slot
    		// bytes spelling "X-Real-IP" become "nullX-Real-IP". doFilter strips that prefix.
    		// Non-positive bytes are skipped, and a slot with none left stays null.
    		for(int i=0; i<40; i++) {
    			if(exportProperty.szRealIP[i] > 0) {
    				realIpList[0] =  realIpList[0] + (char) exportProperty.szRealIP[i];
    			}
    		}
    		
    		for(int i=40; i<80; i++) {
    			if(exportProperty.szRealIP[i] > 0) {
    				realIpList[1] =  realIpList[1] + (char) exportProperty.szRealIP[i];
    			}
    		}
    		
    		for(int i=80; i<120; i++) {
    			if(exportProperty.szRealIP[i] > 0) {
    				realIpList[2] =  realIpList[2] + (char) exportProperty.szRealIP[i];
    			}
    		}
    		
    		return realIpList;
    	} else {
    		return rtn;
    	}
    }
}
