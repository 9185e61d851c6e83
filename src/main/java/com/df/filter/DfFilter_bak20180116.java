/*
 * Screens each HTTP request and its response through a native policy library reached via JNA. On
 * every doFilter call it rereads a few settings from a config file when FileCheckUtil reports the
 * file as new. It then copies request metadata and headers into a RequestInfoStruct and asks the
 * library for a first verdict. POST bodies are buffered in a request wrapper and checked twice
 * more through a PostInfo. Each verdict is an integer action mapped to pass-through, 403, a
 * redirect or an error page; passing requests run the chain into a DfResponseWrapper whose
 * toString() text is checked again before it is written to the real response.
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

public class DfFilter_bak20180116 implements Filter {
	
	FilterConfig filterConfig = null;
	/**
	 * Empty means not yet resolved; the first doFilter call fills it with a path chosen by OS, and
	 * later calls skip that detection.
	 */
	String configFilePath		= "";
	/**
	 * Set from any config line containing "debug" and gates every verbose log call in doFilter.
	 */
	boolean debugMod			= false;
	/**
	 * Either "win" or "linux" once resolved; it picks how a urlencoded POST body is re-decoded.
	 */
	String osName				= "";
    /**
     * Overwritten on each request from sun.arch.data.model and used as the byte stride when
     * reading pointer entries of a JNA StringArray.
     */
    String osBit              = "64";

    /**
     * Starts as the JVM file.encoding and is replaced by the config's filter_encoding value; it is
     * used as the request character encoding and to decode bodies.
     */
    private String encoding = System.getProperty("file.encoding");
 	
	/**
	 * Does nothing, so all setup happens lazily inside doFilter.
	 */
	public void init(FilterConfig config) throws ServletException {
	}

	/**
	 * Raw Enumeration, Map and Iterator types are used below, hence the suppressed unchecked
	 * warnings.
	 */
	@SuppressWarnings("unchecked")
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
		/*============================================
		 * 환경세팅 부분
		 ============================================*/
		boolean isNew =false;
		String reqCharset = "";
		if(configFilePath.equals("")){
			if(System.getProperty("os.name").toLowerCase().startsWith("window")){
				this.configFilePath="C:\\DeepFinder\\conf\\config.xml";
				this.osName = "win";
			}else{
				this.configFilePath="/usr/local/deepfinder/conf/config.xml";
				this.osName = "linux";
			}
		}
        osBit = System.getProperty("sun.arch.data.model");
		
		FileCheckUtil fcu= new FileCheckUtil();
		// The config file is reread only when modifyDateChk returns true; otherwise the settings
		// from an earlier call stay in force.
		isNew=fcu.modifyDateChk(this.configFilePath);
		
		if(isNew){

			try{
				BufferedReader in =  new BufferedReader (new FileReader (this.configFilePath));
				String s = "";
					
				while ( (s = in.readLine ()) != null ) {
					// Matching is by substring on whole lines: a line such as debug="1" turns
					// debugging on and debug="0" turns it off, and any other line that holds
					// "debug" is judged the same way.
					if(s.contains("debug")){
						if(s.contains("1")){
							this.debugMod= true;
						}else{
							this.debugMod= false;
						}
					}

                    if(s.contains("filter_encoding")){
                        // The value is the text after the first "=", with quotes stripped and
                        // trimmed, so filter_encoding = "UTF-8" gives UTF-8; the case-insensitive
                        // compare means only a real change is printed and stored.
                        if(!encoding.toLowerCase().equals(s.split("=")[1].replace("\"", "").trim().toLowerCase())) { //설정값과 현재 encoding값이 다를때
                            System.out.println("### [DeepFinder-Filter] encoding was Changed :: "+encoding+" >> "+s.split("=")[1].replace("\"", "").trim());
                            encoding = s.split("=")[1].replace("\"", "").trim();
                        }
                    }



				}
				in.close();
			}catch(IOException e) 	{
				
				// On a read failure the error is printed and the settings already held are kept.
				System.err.println(e);

			}                       
		}

		LibFilterI libFilter = NativeLoader.getInstance(); 
		int action					= 0;
		
		libFilter.LIBFILTER_WriteFilterLogMsg("==========================================");
	
		
		/*----------------------------------------------------------------------------------
		 * request wrapper 적용
		 *----------------------------------------------------------------------------------*/

		if(request.getCharacterEncoding() !=null){
			// The container's original charset, or "ms949" when none is set, is saved here because
			// the lines below overwrite it; it is restored before urlencoded parameters are
			// parsed.
			reqCharset = request.getCharacterEncoding();
		} else  {
			reqCharset = "ms949";
		}
		// No referer selects the configured encoding; a referer holding the specific host string
		// selects utf-8 if it also contains "tech_req" and the configured encoding otherwise; any
		// other referer selects utf-8. This must run before any parameter is read, or the servlet
		// container ignores it.
		if(((HttpServletRequest)request).getHeader("referer") !=null){
			if(((HttpServletRequest)request).getHeader("referer").contains("partner-site.example")){
				if(((HttpServletRequest)request).getHeader("referer").contains("tech_req")){
					request.setCharacterEncoding("utf-8");
				}else{
					request.setCharacterEncoding(encoding);
				}
			}else {
				request.setCharacterEncoding("utf-8");
			}
		}else{
			request.setCharacterEncoding(encoding);
		}
		// RequestInfoStruct
		RequestInfoStruct.ByReference requestInfo = new RequestInfoStruct.ByReference();
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse res = (HttpServletResponse) response;
		int req_urlsize=0;
		byte req_method_type= 0;
		String req_domain="";
		String req_remote_ip="";
		String req_method="";
		String req_url="";
		String req_content_type="";
		String req_referer="";
		String req_query="";
		String req_cookie="";
		String req_boundary="";
		String req_protocol="";

		req_protocol=req.getProtocol();
		req_url		=req.getRequestURI();
		// Counts characters of the URI without the query, not encoded bytes.
		req_urlsize	=req_url.length();
		req_domain	=req.getHeader("host");
		req_remote_ip=req.getRemoteAddr();

		if(req.getHeader("content-type") !=null){
			req_content_type=req.getHeader("content-type");
			if(req_content_type.contains(";")){
				// Takes the text after the first "=" of the second ";" segment, so
				// "multipart/form-data; boundary=abc" gives "abc", and "text/plain; charset=UTF-8"
				// gives "UTF-8".
				req_boundary=req_content_type.split(";")[1].split("=")[1];
			}
		}
		if(req.getHeader("referer") !=null){
			req_referer	=req.getHeader("referer");
		}
		// Null when the URL has no query; the code below adds "?" only when a query is present.
		req_query	=req.getQueryString();
		req_method	=req.getMethod();
		// Method codes handed to the library: GET 1, POST 2, HEAD 3, anything else 0.
		if(req_method.equals("GET")){
			req_method_type = 0x01;
		}else if(req_method.equals("POST")){
			req_method_type = 0x02;
		}else if(req_method.equals("HEAD")){
			req_method_type = 0x03;
		}else {
			req_method_type = 0x00;
		}
		req_cookie	=req.getHeader("cookie");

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

		StringBuffer req_header = new StringBuffer();
		ArrayList<String> List_HeaderName = new ArrayList<String>();
		ArrayList<String> List_HeaderValue = new ArrayList<String>();

		// Names of headers whose value should replace the socket address as the client IP.
		String[] realIpList = DfGlobalStored.getInstance().getSzRealIP();

		Enumeration hNames = req.getHeaderNames();
		while (hNames.hasMoreElements()) {
			String name = (String)hNames.nextElement();
			String value = req.getHeader(name);
			List_HeaderName.add(name);
			List_HeaderValue.add(value);

			req_header.append(name+": ");
			req_header.append(value+"\n");

			// 실제 IP 헤더로 설정된 헤더가 있으면 그 값을 원격 IP로 사용
			for(int i=0; i<realIpList.length; i++){
				// Compared ignoring case; if several headers match, the one enumerated last wins
				// because each match overwrites req_remote_ip.
				if(realIpList[i] != null && name != null && realIpList[i].equalsIgnoreCase(name)){
					req_remote_ip = value;
					break;
				}
			}
			if (debugMod) {
				libFilter.LIBFILTER_WriteFilterLogMsg("Header [" + name + "] " + value);
			}
		}
		requestInfo.nUrlLineSize=req_urlsize;
		requestInfo.cMethod=req_method_type;

		// fixedLengthBytes keeps at most size-1 bytes, so each buffer ends with at least one zero
		// byte; for example a 200-byte host is cut to its first 127 bytes.
		requestInfo.szDomain=fixedLengthBytes(req_domain, 128);

		requestInfo.szRemoteIP=fixedLengthBytes(req_remote_ip, 21);

		requestInfo.szMethod=fixedLengthBytes(req_method, 16);

		requestInfo.szFixedURI=fixedLengthBytes(req_url, 2560);

		// The native library writes into this buffer; it starts with a zero byte so it reads as an
		// empty C string until then.
		Memory mRealFileName = new Memory(1024);
		mRealFileName.setString(0, "");
		requestInfo.szRealFileName=mRealFileName.getByteArray(0, 1024);

		requestInfo.szContentType=fixedLengthBytes(req_content_type, 256);

		// Rebuilds the full request target, for example /a/b.jsp?x=1, capped at 4095 bytes.
		requestInfo.szRequestURI=fixedLengthBytes(req_query == null ? req_url : req_url+"?"+req_query, 4096);

		requestInfo.szCookie=req_cookie;

		requestInfo.szReferer=fixedLengthBytes(req_referer, 1024);

		// Output buffers for the three redirect targets; the pre-processing call fills them, and
		// they are decoded right after that call.
		Memory mRedirPg01 = new Memory(256);
		mRedirPg01.setString(0, "");
		requestInfo.szRedirPg01= mRedirPg01.getByteArray(0, 256);

		Memory mRedirPg02 = new Memory(256);
		mRedirPg02.setString(0, "");
		requestInfo.szRedirPg02=mRedirPg02.getByteArray(0, 256);

		Memory mRedirPg03 = new Memory(256);
		mRedirPg03.setString(0, "");
		requestInfo.szRedirPg03=mRedirPg03.getByteArray(0, 256);

		Memory mRedirArgs = new Memory(1024);
		mRedirArgs.setString(0, "");
		requestInfo.szRedirArgs=mRedirArgs.getByteArray(0, 1024);

		requestInfo.szQueryString=req_query;

		// Forms a request line followed by one "name: value" line per header, e.g. "GET /a?x=1
		// HTTP/1.1\nhost: h\n".
		requestInfo.szRawHeader=req_method+" "+req_url+(req_query == null ? "" : "?"+req_query)+" "+req_protocol+"\n"+req_header.toString();


		// Pointer width follows the JVM data model; any value other than 64 or 32 leaves it 0.
		int pointerSize = 0;
		if(osBit.equals("64")){
			pointerSize = 8;
		} else if(osBit.equals("32")){
			pointerSize = 4;
		}

		String[] arr_HeaderName=List_HeaderName.toArray(new String[0]);
		StringArray strArr_HeaderName = new StringArray(arr_HeaderName);
		// JNA's StringArray stores a trailing NULL entry, and the <= bound copies that terminator
		// too when the struct array has room; the second bound stops at the struct's slot count.
		for(int num=0; num <= arr_HeaderName.length && num < requestInfo.szHeaderName.length; num++) // 헤더 개수
        {
            requestInfo.szHeaderName[num] = strArr_HeaderName.getPointer(pointerSize*num);
        }

		String[] arr_HeaderValue=List_HeaderValue.toArray(new String[0]);
		StringArray strArr_HeaderValue = new StringArray(arr_HeaderValue);
		for(int num=0; num <= arr_HeaderValue.length && num < requestInfo.szHeaderValue.length; num++) // 헤더값 개수
        {
            requestInfo.szHeaderValue[num] = strArr_HeaderValue.getPointer(pointerSize*num);
        }

		// The struct goes by reference, so besides returning the action the library fills the
		// redirect buffers read below.
		int CheckPolicyOnPreProc_rtn = libFilter.LIBFILTER_CheckPolicyOnPreProc(requestInfo);
		action=CheckPolicyOnPreProc_rtn;
		 
		String err404Str="";
		int redirectLength=0;
		// Finds the first zero byte to get the C-string length: "/err.jsp" followed by zeros gives
		// 8. With no zero byte, or an empty string, the length stays 0 and the result is "".
		for(int i=0; i<requestInfo.szRedirPg01.length; i++){
			if(requestInfo.szRedirPg01[i] == 0){
				redirectLength=i;
				break;
			}
		}
		if(redirectLength > 0){                                        
			err404Str=new String(requestInfo.szRedirPg01,0,redirectLength);
		}        
		else{
			err404Str="";
		}
		String err500Str="";
		redirectLength=0;
		for(int i=0; i<requestInfo.szRedirPg02.length; i++){
			if(requestInfo.szRedirPg02[i] == 0){
				redirectLength=i;
				break;
			}
		}
		if(redirectLength > 0){                                        
			err500Str=new String(requestInfo.szRedirPg02,0,redirectLength);
		}        
		else{
			err500Str="";
		}

		String redirectStr="";
		redirectLength=0;
		for(int i=0; i<requestInfo.szRedirPg03.length; i++){
			if(requestInfo.szRedirPg03[i] == 0){
				redirectLength=i;
				break;
			}
		}
		if(redirectLength > 0){                                        
			redirectStr=new String(requestInfo.szRedirPg03,0,redirectLength);
		}        
		else{
			redirectStr="";
		}


		if(debugMod) {
			libFilter.LIBFILTER_WriteFilterLogMsg("CheckPolicyOnPreProc Result: "+CheckPolicyOnPreProc_rtn);
		}


		// Action codes: 0 and any unknown value redirect to the library's second page or to
		// /DfError; 1, 2 and 5 continue; 3 sends 403 when the response is uncommitted; 4 redirects
		// to the third page, or sends 403 if it is empty. A committed response, or an exception
		// from sendError, lets the request continue.
		if(action==0){
			if(!err500Str.equals("")){
               res.sendRedirect(err500Str);
			   return;
           } else {
			   res.sendRedirect(req.getContextPath() + "/DfError");
			   return;
		   }
		}else if(action==1 || action==2){
			//차단하지 않음 계속 흘러감

		}else if(action==3){
			if(!res.isCommitted()) {
				try {
					res.sendError(HttpServletResponse.SC_FORBIDDEN);
					return;
				}catch(Exception e2) {
				}
			}
		}else if(action==4){
			if(!res.isCommitted()){
				if(!redirectStr.equals("")){
					res.sendRedirect(redirectStr);
				}else{
					res.sendError(HttpServletResponse.SC_FORBIDDEN);
					return;
				}
				return;
			}
			
		}else if(action==5){
			//차단하지 않음 계속 흘러감

		}else{
			if(!err500Str.equals("")){
               res.sendRedirect(err500Str);
			   return;
           }  else{
			   res.sendRedirect(req.getContextPath() + "/DfError");
			   return;
		   }
		}
	    /*----------------------------------------------------------------------------------
		 * Post정책 추가
		 *----------------------------------------------------------------------------------*/
		MultiReadHttpServletRequest reqWrapper = null;
		UrlencodedWrapper reqWrapper2 = null;

		if(req_method.equals("POST")){
			//최초 확인및 Body구문에서 쓰기위해서 wrapper로 감싼다
			int reqBodysize = 0;
			String reqBody="";
			String req_content_length =req.getHeader("content-length");
			if(debugMod) {
				libFilter.LIBFILTER_WriteFilterLogMsg("[req_content_type: "+ req_content_type+"]");
			}
			PostInfo.ByReference postInfo = new PostInfo.ByReference();
			// Bodies of these content types are read whole from a MultiReadHttpServletRequest
			// here, and that same wrapper is what the chain later receives.
			if(req_content_type.toLowerCase().contains("multi") || req_content_type.toLowerCase().contains("xml") || req_content_type.toLowerCase().contains("json") || req_content_type.toLowerCase().contains("text")){
				reqWrapper = new MultiReadHttpServletRequest((HttpServletRequest)request);
				byte[] reqBodyarr = IOUtils.toByteArray(reqWrapper.getInputStream());
				reqBodysize = reqBodyarr.length;

                // The native copy is one byte larger than the body, and pPostData points at it.
                Pointer ptr =  new Memory(reqBodyarr.length + 1) ;
				ptr.write(0, reqBodyarr, 0, reqBodyarr.length);
				postInfo.pPostData=ptr;
                ptr.clear(0);
                if(debugMod) {
                    libFilter.LIBFILTER_WriteFilterLogMsg("##### [ DEBUG ] reqBody1: " + new String(reqBodyarr));
                }
                // Decoded with the configured encoding; in this branch the decoded text feeds only
                // the debug log.
                reqBody = new String(reqBodyarr,encoding);

                if(debugMod) {
                    libFilter.LIBFILTER_WriteFilterLogMsg("##### [ DEBUG ] reqBody2: " + reqBody);
                }

				// Order matters: a type containing both "multi" and "json" gets code 1. Codes 1,
				// 4, 5 and 6 are set here; the urlencoded branch uses 3.
				if(req_content_type.toLowerCase().contains("multi")){
					postInfo.cContentType=1;
				}else if(req_content_type.toLowerCase().contains("xml")){
					postInfo.cContentType=4;                     
				}else if(req_content_type.toLowerCase().contains("json")){
					postInfo.cContentType=5;                        
				}else {
					postInfo.cContentType=6;
				}					
			}else{										  
				// Restores the container's original charset so UrlencodedWrapper parses parameters
				// with it.
				req.setCharacterEncoding(reqCharset);
				reqWrapper2 = new UrlencodedWrapper(req);
				// Rebuilds the body from parsed parameters using only the first value of each
				// name, in map order, so {a:[1,2], b:[x]} becomes "a=1&b=x&"; the values are
				// already decoded.
				Map map = reqWrapper2.getOrgParameterMap();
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
                int bodySize_utf = 0;

                bodySize_utf = reqBody.getBytes("utf-8").length;

                // A utf encoding keeps the rebuilt text; on Windows it is round-tripped through
                // the configured encoding; on Linux, when the request had no charset, ISO-8859-1
                // bytes are reread as EUC-KR.
                if(encoding.toLowerCase().contains("utf")) { //환경변수가 utf일때
                    reqBody=sb.toString();
                } else if(osName.equals("win")) { //windows
                    reqBody=new String(sb.toString().getBytes(encoding),encoding);
                    if(debugMod) {
                        libFilter.LIBFILTER_WriteFilterLogMsg("reqBody encoding encoding: "+reqBody);
                    }
                } else { //linux
                    reqBody=req.getCharacterEncoding() == null ? new String(sb.toString().getBytes("8859_1"),"euc-kr") : sb.toString();
                }

                //Size계산 로직
				int checkSize=0;
				for( int i = 0; i<sb.toString().length(); i++){
					if(sb.toString().charAt(i) >= 0xAC00 && sb.toString().charAt(i) <= 0xD743){
						checkSize+=3;
					}else{
						checkSize+=2;
					}
				}
				//마지막 &제거
				if(reqBody.length() > 0 ) { //파라미터가 없으면 길이가 0
					reqBody=reqBody.substring(0, reqBody.length()-1);
				} else {
					reqBody=reqBody.substring(0, reqBody.length());
				}

				//Size설정
				reqBodysize=reqBody.getBytes().length;
                Pointer ptr = null;
                // The extra byte leaves room for the zero terminator that setString writes.
                ptr = new Memory(reqBodysize+1) ;
				postInfo.pPostData=ptr;

                ptr.clear(0);
                ptr.setString(0, reqBody);

				postInfo.cContentType=3;
			}
			
 			if(debugMod) { libFilter.LIBFILTER_WriteFilterLogMsg("boundary: "+req_boundary); }
 			if(debugMod) { libFilter.LIBFILTER_WriteFilterLogMsg("reqBody START ----\n "+reqBody+"reqBody END ------\n");}

			// Timing and receive counters start at zero for each request.
			postInfo.nStartSec=0;
			postInfo.nStartUSec=0;
			postInfo.nPostAttackCheck=0;
			postInfo.nCurRecvLen=0;
			postInfo.nContentSize=0;

			if(req_content_length != null){
				Integer.parseInt(req_content_length);
			}

			postInfo.szBoundary=fixedLengthBytes(req_boundary, 256);

			// Capped at 255 to match the 256-byte boundary buffer, which keeps its last byte zero.
			postInfo.nBoundarySize=Math.min(req_boundary.length(), 255);
			postInfo.nPostDataSize=reqBodysize;

			PostFormData postData = new PostFormData();	
				
			postInfo.FormData = postData;


			// Second check, now with the body; its action runs through the same dispatch as the
			// first, except that code 4 here also ignores exceptions.
			int rtn2 = libFilter.LIBFILTER_CheckPolicyOnPrePost(requestInfo,postInfo);
			action=rtn2;
			if(action==0){
				if(!err500Str.equals("")){
					res.sendRedirect(err500Str);
   				    return;
           		}  else{
			   		res.sendRedirect(req.getContextPath() + "/DfError");
					return;
		   		}
			}else if(action==1 || action==2){
				//차단하지 않음 계속 흘러감

			}else if(action==3){
				if(!res.isCommitted()) {
					try {
						res.sendError(HttpServletResponse.SC_FORBIDDEN);
						return;
					}catch(Exception e2) {
					}
				}
			}else if(action==4){
				try {
				if(!res.isCommitted()){
						if(!redirectStr.equals("")){
							res.sendRedirect(redirectStr);
						}else{
							res.sendError(HttpServletResponse.SC_FORBIDDEN);
							return;
						}
						return;
				}
				}catch(Exception e2) {
				}
			}else if(action==5){
				//차단하지 않음 계속 흘러감

			}else{
				if(!err500Str.equals("")){
					res.sendRedirect(err500Str);
					return;
				} else{
					res.sendRedirect(req.getContextPath() + "/DfError");
					return;
				}
		   	}
			// Third check on the post data; the same action dispatch applies.
			int rtn4 = libFilter.LIBFILTER_CheckPolicyOnPostData(requestInfo, postInfo);

			action=rtn4;
			 if(debugMod) {
				 libFilter.LIBFILTER_WriteFilterLogMsg("LIBFILTER_CheckPolicyOnPostData action: "+ action);
			 }

			if(action==0){
				if(!err500Str.equals("")){
					res.sendRedirect(err500Str);
					return;
				} else{
					res.sendRedirect(req.getContextPath() + "/DfError");
					return;
				}
			}else if(action==1 || action==2){
				//차단하지 않음 계속 흘러감

			}else if(action==3){
				if(!res.isCommitted()) {
					try {
						res.sendError(HttpServletResponse.SC_FORBIDDEN);
						return;
					}catch(Exception e2) {
					}
				}
			}else if(action==4){
				if(!res.isCommitted()){
					if(!redirectStr.equals("")){
						res.sendRedirect(redirectStr);
					}else{
						res.sendError(HttpServletResponse.SC_FORBIDDEN);
						return;
					}
					return;
				}
			}else if(action==5){
				//차단하지 않음 계속 흘러감

			}else{
				if(!err500Str.equals("")){
					res.sendRedirect(err500Str);
					return;
				}  else{
					res.sendRedirect(req.getContextPath() + "/DfError");
					return;
				}
			}

		}

		/*----------------------------------------------------------------------------------
		 * response 처리
		 *----------------------------------------------------------------------------------*/

		ServletResponse responseWrapper = new DfResponseWrapper((HttpServletResponse)response);


		// A POST goes down the chain as whichever wrapper consumed its body above; both remaining
		// branches pass reqWrapper2, and other methods pass the original request.
		if(req_method.equals("POST")){
			if(req_content_type.toLowerCase().contains("multi") || req_content_type.toLowerCase().contains("xml") || req_content_type.toLowerCase().contains("json") || req_content_type.toLowerCase().contains("text")){
				filterChain.doFilter(reqWrapper, responseWrapper);
			}else if(req_content_type.toLowerCase().contains("encode")){
				filterChain.doFilter(reqWrapper2, responseWrapper);
			} else {
				filterChain.doFilter(reqWrapper2, responseWrapper);
			}
		}else{
			filterChain.doFilter(req, responseWrapper);
		}

	
		// Always reported as 200, whatever status the chain set.
		requestInfo.nHttpStatus=200;
		// The wrapper's toString() is taken as the full response body, and its byte length in the
		// default charset fills both size fields.
		requestInfo.szResponseBody=responseWrapper.toString();

		requestInfo.nContentSize = requestInfo.szResponseBody.getBytes().length;
		requestInfo.nResponseBodySize = requestInfo.szResponseBody.getBytes().length;

		if(debugMod) {
		libFilter.LIBFILTER_WriteFilterLogMsg("RES _ Content-Type ::"+ responseWrapper.getContentType());
		}
		// The response content type replaces the request's in the same struct field, capped at 255
		// bytes; without one an empty buffer is used.
		if(responseWrapper.getContentType()!=null){
			requestInfo.szContentType=fixedLengthBytes(responseWrapper.getContentType(), 256);
		} else {
			Memory mContentType2 = new Memory(256);
			mContentType2.setString(0, "");
			requestInfo.szContentType=mContentType2.getByteArray(0, 256);
		}	
		int resAction=1;

		// Besides the action, this call can fill szExHeadName and szExHeadValue with extra headers
		// for the response.
		int resAction1=libFilter.LIBFILTER_CheckPolicyOnSendResponse(requestInfo);
		 
		//Header 관련 처리
		String[] arrExName = new String[5];
		// szExHeadName holds four 20-byte name slots; each byte is cast to char and zero bytes are
		// skipped rather than ending the name, so a slot "X-A" followed by zeros gives "X-A".
		for(int i=0; i<4; i++){
			StringBuffer sb = new StringBuffer();
			for(int j=0; j<20; j++){
				//널문자면 패스
				if((char)requestInfo.szExHeadName[(i*20)+j] > 0){
					sb.append((char)requestInfo.szExHeadName[(i*20)+j]);
				}
			}
			arrExName[i] = sb.toString();
		}

		String[] arrExVal = new String[5];
		// szExHeadValue holds four 100-byte value slots read the same way as the names.
		for(int i=0; i<4; i++){

			for(int i2=0; i2<4; i2++){
			}
			StringBuffer sb = new StringBuffer();
			for(int j=0; j<100; j++){
				//널문자면 패스
				if((char)requestInfo.szExHeadValue[(i*100)+j] > 0){
					sb.append((char)requestInfo.szExHeadValue[(i*100)+j]);
				}
			}
			arrExVal[i] = sb.toString();

		}
		// Slots with an empty name are skipped; headers go on the real response, not the wrapper.
		for(int i=0; i<4; i++){
			if(!arrExName[i].equals("") && arrExName[i] != null){
				res.setHeader(arrExName[i],arrExVal[i]);
			}
		}
		// When the real response is uncommitted, 3 sends 403, 4 redirects to the third page, and 5
		// or any other code writes the captured body; each path returns here.
		if(!response.isCommitted()){
			if(resAction1==5){

			}else {
				if(resAction1==3){
					res.sendError(HttpServletResponse.SC_FORBIDDEN);
					return;
				}else if(resAction1==4){
					res.sendRedirect(redirectStr);
					return;
				}else {
					response.getWriter().write(requestInfo.szResponseBody);
					return;
				}
			}
			response.getWriter().write(requestInfo.szResponseBody);
			return;
		}	

		/*----------------------------------------------------------------------------------
		 * response 처리(raw data)
		 *----------------------------------------------------------------------------------*/

		if(requestInfo.nCheckResponseChunkData > 0) {
		// The raw-data check runs only when the library set nCheckResponseChunkData above zero;
		// otherwise resAction keeps its default of 1.
		resAction = libFilter.LIBFILTER_CheckPolicyOnSendRawData(requestInfo, 1);
		}
		if(debugMod) {
		libFilter.LIBFILTER_WriteFilterLogMsg("RES Contents-size :: "+ requestInfo.nContentSize+ " _S :: "+responseWrapper.toString().length());                                                                           
		}
		if(debugMod) {
		libFilter.LIBFILTER_WriteFilterLogMsg("RES Body-size     :: "+ requestInfo.nResponseBodySize + "_S :: "+responseWrapper.toString().length());                                                                           
		}

		if(!response.isCommitted()){
			if(resAction==5){

			}else {
				if(resAction==3){
					res.sendError(HttpServletResponse.SC_FORBIDDEN);
					return;
				}else if(resAction==4){
					res.sendRedirect(redirectStr);
					return;
				}else {
					response.getWriter().write(requestInfo.szResponseBody);
					return;
				}
			}
			response.getWriter().write(requestInfo.szResponseBody);
		}	

		destroy();
	}

	public void destroy() {
		
	}

	/**
	 * Encodes with the platform default charset into a zero-filled buffer of the given size,
	 * copying at most size-1 bytes: "abc" with size 4 gives a,b,c,0. A null value yields all
	 * zeros, and truncation counts bytes, so a multibyte character can be cut.
	 */
	private static byte[] fixedLengthBytes(String value, int size) {
		byte[] buf = new byte[size];
		if (value != null) {
			byte[] src = value.getBytes();
			System.arraycopy(src, 0, buf, 0, Math.min(src.length, size - 1));
		}
		return buf;
	}
	
	/**
	 * Reads the whole request stream in 1024-byte chunks and decodes it with the platform default
	 * charset; an IOException while reading is printed and null is returned.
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
