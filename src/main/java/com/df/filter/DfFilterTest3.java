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

public class DfFilterTest3 implements Filter 
{
	
    // 필터 설정 객체
    FilterConfig filterConfig = null;

    // 설정값 상세 파일 path
    String configFilePath = "";
    
    // log 기록 여부
    boolean debugMod = false;
    
    // return value
    int action = 0;    

	// 서버 os구분
	String osName = "";
	// 서버 bit구분
	String osBit = "64";	
	
	
    // was_type구분
    String wasType = "";
    
    
    // error페이지가 지정되지 않았을때 이동할 페이지
    String df_errPage = "";
	    
    public DfFilterTest3()
    {
    	
	}

    public void init(FilterConfig filterConfig) throws ServletException 
    {        
     	
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException 
    {     
		LibFilterI libFilter = NativeLoader.getInstance();
		// 요청마다의 값: 필터 인스턴스 하나가 모든 요청을 동시에 처리
		// 페이지 encoding
		String encoding = "";
		//web_type 구분 ( PC or Mobile )
		String webType = "PC";
		// 500 error 페이지
		String err500Str = "";
		// 404 error 페이지
		String err404Str = "";
		// 탐지 기본 이동 페이지
		String redirectStr = "";
    	 	
    	// 요청/응답 캐스팅
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse res = (HttpServletResponse) response;
                
        // ContentWrapper_____________________________________
        DfHttpServletRequestWrapper requestWrapper = null; // json 처리 컨텐츠 래퍼
        UrlencodedWrapper reqWrapper2 = null; // 웹에디터 처리 컨텐츠 래퍼        
        MultiReadHttpServletRequest multireqWrapper = null; // multi_form 처리 컨텐츠 래퍼
        
        DfResponseWrapperResin resinResWrapper = null; // was_resin응답 처리 컨텐츠 래퍼
        DfResponseWrapperEtc etcResWrapper = null; // 그 외 was 응답 처리 컨텐츠 래퍼
        //___________________________________________________
            
        // 페이지 encoding
        encoding = DfGlobalStored.getInstance().getEncoding();
        // debugMod
        debugMod = DfGlobalStored.getInstance().isDebugMod();
        
        // 파일설정이 변경되어 읽기 실패시 기본 인코딩을 설정한다
        if( encoding == null )
        {
        	encoding = System.getProperty("file.encoding");
        	DfGlobalStored.getInstance().setEncoding( encoding );
        }
        
        // config.xml 위치 설정
        if( configFilePath.equals("") )
        {
			if( System.getProperty("os.name").toLowerCase().startsWith("window")){
				// windows
				configFilePath = "C:\\DeepFinder\\conf\\config.xml";
				osName = "win";
			}else{
				// linux
				configFilePath = "/usr/local/deepfinder/conf/config.xml";
				osName = "linux";
			}
        }
                
		//get os bit
		osBit = System.getProperty("sun.arch.data.model");
        
    	/*
    	 * client web type
    	 */
		String filter="iphone|ipod|android|windows ce|blackberry|symbian|windows phone|webos|opera mini|opera mobi|polaris|iemobile|lgtelecom|nokia|sonyericsson|lg|samsung|unavailable";
		String[] filters = filter.split("\\|");
		
		if( req.getHeader("User-Agent") != null )
		{
			for(String tmp : filters ) 
			{
				if( req.getHeader("User-Agent").toLowerCase().indexOf(tmp) != -1){
					webType = "MOBILE";
					break;
				}
			}
		}else{
			webType = "PC";
		}
//==============================================================================================
	    	/*
	    	 * [ 설정값 - 관리콘솔 설정값 ]
	    	 * - debug 모드진입 
	    	 * - 페이지 인코딩 설정 
	    	 * - pass 확장자 리스트
	    	 */
			FileCheckUtil fcu = new FileCheckUtil();
			boolean isModified = fcu.modifyDateChk( configFilePath ); 
			
			if( isModified ) 
			{			
				BufferedReader in = null;
				try
				{
					in = new BufferedReader(new FileReader( configFilePath ));  
					String s;
					while( (s = in.readLine()) != null ) 
					{   
						if(s.contains("wastype"))
						{
							wasType = s.split("=")[1].replace("\"", "").trim().toUpperCase();
						}
						if( s.contains("debug") )
						{
							if(s.contains("1"))
							{
								DfGlobalStored.getInstance().setDebugMod( true );
							}else{
								DfGlobalStored.getInstance().setDebugMod( false );
							}
						}
						if( s.contains("filter_encoding") && !encoding.toLowerCase().equals( s.split("=")[1].replace("\"", "").trim().toLowerCase() ) )
						{	
							encoding = s.split("=")[1].replace("\"", "").trim();
							DfGlobalStored.getInstance().setEncoding( s.split("=")[1].replace("\"", "").trim() );
						}	
						if( s.contains("except_ext") )
						{
							DfGlobalStored.getInstance().clearExceptExt();
							
							s = s.split("=")[1];
							s = s.replace("\"", "").trim().toLowerCase();
							
							String[] exceptArr = s.split(",");
							for(int t =0; t < exceptArr.length; t++)
							{
								DfGlobalStored.getInstance().setExceptExt( exceptArr[t] );
							}
						}
					}
					in.close();  
				}catch(IOException e){
					System.err.println(e);
				}finally{
					if( in != null ){ try{ in.close(); }catch(Exception e){e.printStackTrace();} }
				}					
			}
			
			// post data 값을 읽기 위한 encoding 설정
	      	if(!DfGlobalStored.getInstance().getEncoding().contains("_") )
	      	{
	      		request.setCharacterEncoding( encoding );
	      	}else{
	      		
	      		encoding = DfGlobalStored.getInstance().getEncoding().replace("_","");
	      		
	      		if( webType.equals("MOBILE") )
                {
                	request.setCharacterEncoding( encoding );
                }
	      	}
	   		      	
//==============================================================================================
	    if(debugMod) libFilter.LIBFILTER_WriteFilterLogMsg("======================================       REQUEST       ======================================");
	    
	    if( debugMod && !wasType.equals("")  ) libFilter.LIBFILTER_WriteFilterLogMsg(new StringBuilder (" WasType: {").append(wasType).append("}").toString());
	    if( debugMod ) libFilter.LIBFILTER_WriteFilterLogMsg(new StringBuilder (" WebType: {").append(webType).append("}").toString());
	//================================================================================
	    
    	int req_urlsize = 0;
    	byte req_method_type = 0x00;
    	
    	// request 정보 변수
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
    	String req_content_length = "";
    	
    	req_method = req.getMethod();
    	req_protocol = req.getProtocol();
    	
    	req_url = req.getRequestURI();
		req_urlsize = req_url.length(); 
		
		req_domain = req.getHeader("host");
		req_remote_ip_org = req.getRemoteAddr();
		req_remote_ip = req.getRemoteAddr();
		 
		// ========================================================		
		df_errPage = req.getContextPath()+"/DfError";
		// ========================================================
		
		req_query = req.getQueryString();
		req_referer = req.getHeader("referer");
		req_content_length = req.getHeader("content-length");
		
		if( req_referer == null )
		{
			req_referer = "";
		}
		if( req_domain == null )
		{
			req_domain = "";
		}
		
		req_content_type = req.getHeader("content-type");
		req_cookie = req.getHeader("cookie");
		
		/////////////////
			if( debugMod ) libFilter.LIBFILTER_WriteFilterLogMsg(new StringBuilder (" Request METHOD: {").append(req.getMethod()).append("} URI:{").append(req.getRequestURI()).append("  (LEN : ").append(req_urlsize).append(" )}  " ).toString());            
	        if( debugMod ) libFilter.LIBFILTER_WriteFilterLogMsg(new StringBuilder (" Request PROTOCOL - {").append(req.getProtocol()).append("} ").toString());
	        if( debugMod ) libFilter.LIBFILTER_WriteFilterLogMsg(new StringBuilder (" Request QUERY - {").append( req.getQueryString() ).append("} ").toString());
        
//==============================================================================================		
	        
		// ip 구분작업
		ExportPropertyStruct.ByReference exportProperty = new ExportPropertyStruct.ByReference();
		
		String[] realIpList = checkAgentProperties( libFilter, exportProperty);
		
		for( int iptext = 0; iptext < realIpList.length; iptext++ )
		{
			if( ( realIpList[iptext] != null ) && debugMod )
			{
				libFilter.LIBFILTER_WriteFilterLogMsg(new StringBuilder (" Real ip Text: {").append( realIpList[iptext] ).append("}").toString());
			}
		}
		//////////////////////////
		
		// 예외 확장자 구분
		boolean extchk_flg = false;
		String extPath = req_url.replaceAll(";[^/]*", "");
		String ext = extPath.substring(extPath.lastIndexOf(".") + 1, extPath.length());
		
		if( ext.contains("?") )
		{
			ext = ext.split("\\?")[0];
		}
		ext = ext.toLowerCase(); 
		
		// 확장자 null이면 check pass
		if( ext != null && !ext.equals(""))
		{		
			List<String> extList = DfGlobalStored.getInstance().getExceptExt();

			// 설정된 예외확장자 리스트에 요청 확장자가 포함되어 있는지 확인하고 탐지를 skip한다
			if( extList.size() > 0 )
			{		
				for( int chkext = 0; chkext < extList.size(); chkext++)
				{
					if( extList.get(chkext) != null && !extList.get(chkext).equals("") )
					{
						if( ext.equals( extList.get(chkext) ) )
						{
							extchk_flg = true;		
							break;
						}
					}
				}
			}
			
			// 기본 예외 확장자 check
			if( extchk_flg == false )
			{
				if( ext.equals("css") || ext.equals("js") )
				{
					extchk_flg = true;
				}
				
				// flash check
				if( req_referer != null )
				{
					if( ext.equals("swf") )
					{
						extchk_flg = true;
					}
				}
			}
		}
		
		// 예외 확장자가 아닐 때만 탐지
        if( extchk_flg == false )
		{
        	// request header 정보 set
    		/** request header **/
    	    StringBuffer req_header = new StringBuffer();
    	    ArrayList List_HeaderName = new ArrayList();
    	    ArrayList List_HeaderValue = new ArrayList();

    	    Map<String,String> realIpListMap = new HashMap<String,String>();
        	
    		Enumeration<String> requestHeaderNames = req.getHeaderNames();
    		Enumeration<String> headers;
    		
    		while(requestHeaderNames.hasMoreElements() ){
    			String headerName = requestHeaderNames.nextElement();
    			headers = req.getHeaders(headerName);
                
                while ( headers.hasMoreElements() ) {
                	String headerValue =  headers.nextElement();
                	
                	req_header.append( headerName + ": ");
                	req_header.append(headerValue + "\n" );
                	
                	List_HeaderName.add( headerName );
                	List_HeaderValue.add( headerValue );
                	
                	// ip 구분
                	for(int i= 0; i < realIpList.length; i++ )
    				{
    					if( ( realIpList[i] != null ) && headerName != null) 
    					{
    						if( realIpList[i].replace("null", "").equalsIgnoreCase(headerName) )
        					{						
        						if( (headerValue.contains(","))){ 
        							req_remote_ip = headerValue.split(",")[0];
        						}else{
        							req_remote_ip = headerValue;
        						}
        						realIpListMap.put(headerName.toLowerCase(), req_remote_ip);
        					}
    					}
    				}
                	
                	// request header log record--write
                	if(debugMod) libFilter.LIBFILTER_WriteFilterLogMsg(new StringBuilder (" Request HEADER [] - {").append(headerName).append("} : {").append(headerValue).append("} ").toString());
                } 
    	    }

        	for( int q=0; q < realIpList.length; q++ ) 
        	{ 
        		if( realIpList[q] != null )
        		{
        			String tmpKey = realIpList[q].replace("null", "");
        			String tmpValue = realIpListMap.get( tmpKey );
        			
        			if( tmpValue != null && !tmpValue.equals("") )
        			{
        				req_remote_ip = tmpValue;
        				break;
        			}
        		}
        	}	
        	if( req_remote_ip == null || req_remote_ip.equals("") ) req_remote_ip = req_remote_ip_org;
        	
        	//############################################
    		RequestInfoStruct.ByReference requestInfo = new RequestInfoStruct.ByReference();
    		
    		if( req_content_type != null )
    		{
    			// form 타입 분기처리
    			if(req_content_type.contains("multipart/form-data"))
    			{
    				String[] contentTypes = req_content_type.split(";");
    				req_boundary = ( contentTypes[1].split("=") )[1];
    			}    		
    		}else{
    			req_content_type = "";
    		}
    		
    		if( req_method != null ) 
    		{ 
    			if( req_method.toUpperCase().equals("GET") ) req_method_type = 0x01;
    			else if( req_method.toUpperCase().equals("POST") ) req_method_type = 0x02;
    			else if( req_method.toUpperCase().equals("HEAD") ) req_method_type = 0x03;
    			else req_method_type = 0x00;
    		}else{
    			req_method_type = 0x00;
    		}
    		
    		// set 
    		// RequestInfoStruct 작성함수_____________________________________________
        	requestInfo.nUrlLineSize = req_urlsize;
        	requestInfo.cMethod = req_method_type;
        	
        	Memory mDomain = new Memory( 128 );
        	if( req_domain.length() > 127 ) req_domain = req_domain.substring(0, 127);
        	mDomain.setString(0, req_domain );
        	requestInfo.szDomain = mDomain.getByteArray(0, 128 );
        	
        	Memory mRemoteIP = new Memory( 21 );
        	if( req_remote_ip.length() > 20 ) req_remote_ip = req_remote_ip.substring(0, 20);
        	mRemoteIP.setString( 0, req_remote_ip );
        	requestInfo.szRemoteIP = mRemoteIP.getByteArray( 0, 21 );
        	
        	Memory mMethod = new Memory( 16 );   
        	if( req_method.length() > 15 ) req_method = req_method.substring(0, 15);
        	mMethod.setString( 0, req_method );
        	requestInfo.szMethod = mMethod.getByteArray( 0, 16 );
        	
        	// 주의 -> 2560
        	Memory mFixedURI = new Memory( 2560 );
        	if( req_url.length() > 2559 ) req_url = req_url.substring(0, 2559);
        	mFixedURI.setString( 0, req_url );
        	requestInfo.szFixedURI = mFixedURI.getByteArray(0, 2560 );
        	
        	// 주의 -> 1k
	    	Memory mRealFileName = new Memory( 1024 );
	    	mRealFileName.setString( 0, "" );
	    	requestInfo.szRealFileName = mRealFileName.getByteArray( 0, 1024 );
	    	
	    	// 주의 -> 256
	    	Memory mContentType = new Memory( 256 );	    	    	
	    	if( req_content_type.length() > 255 ) req_content_type = req_content_type.substring(0, 255);
	    	mContentType.setString( 0, req_content_type );
	    	requestInfo.szContentType = mContentType.getByteArray( 0, 256 );
	    	
	    	// 주의 -> 4k
	    	Memory mRequestURI = new Memory( 4096 );
	    	String mRequestURIStr = req_query == null ? req_url : req_url+"?"+req_query;
	    	if( mRequestURIStr.length()>4095 ) mRequestURIStr = mRequestURIStr.substring( 0, 4095 );
	    	mRequestURI.setString( 0, mRequestURIStr );
	    	requestInfo.szRequestURI = mRequestURI.getByteArray(0, 4096 );	
	    	
	    	requestInfo.szCookie = req_cookie;
	    	
	    	// 주의 -> 1k
	    	Memory mReferer = new Memory( 1024 );
	    	if( req_referer.length() > 1023 ) req_referer = req_referer.substring(0, 1023);
	    	mReferer.setString( 0, req_referer );
	    	requestInfo.szReferer = mReferer.getByteArray( 0, 1024 );
	    	
	    	// 주의 -> 256
	    	Memory mRedirPg01 = new Memory( 256 );
	    	mRedirPg01.setString( 0, "" );
	    	requestInfo.szRedirPg01 = mRedirPg01.getByteArray( 0, 256 );
	    	
	    	// 주의 -> 256
	    	Memory mRedirPg02 = new Memory( 256 );
	    	mRedirPg02.setString( 0, "" );
	    	requestInfo.szRedirPg02 = mRedirPg02.getByteArray( 0, 256 );
	    	
	    	// 주의 -> 256
	    	Memory mRedirPg03 = new Memory( 256 );
	    	mRedirPg03.setString( 0, "" );
	    	requestInfo.szRedirPg03 = mRedirPg03.getByteArray( 0, 256 );
	    	
	    	// 주의 -> 1k
	    	Memory mRedirArgs = new Memory( 1024 );
	    	mRedirArgs.setString( 0, "" );
	    	requestInfo.szRedirArgs = mRedirArgs.getByteArray( 0, 1024 );
	    	
	    	// 쿼리스트링 직접 대입
	    	requestInfo.szQueryString = req_query;
	    	requestInfo.szRawHeader = req_method + " " + req_url + (req_query == null ? "" : "?" + req_query) + " "
    					+ req_protocol + "\n" + req_header.toString();
	    	
	    	/*************  Arrays  *************/
	    	int pointerSize = 0; 
	    	if( osBit.equals("64") ) pointerSize = 8;
	    	else if ( osBit.equals("32")) pointerSize = 4;
    		String[] arr_HeaderName = (String[]) List_HeaderName.toArray(new String[0]);
    		StringArray strArr_HeaderName = new StringArray(arr_HeaderName); 
    		
    		int headerNameCount = Math.min( arr_HeaderName.length, requestInfo.szHeaderName.length - 1 );
    		for (int num = 0; num <= headerNameCount; num++) 
    		{
    			requestInfo.szHeaderName[num] = ( num < headerNameCount ) ? strArr_HeaderName.getPointer(pointerSize*num) : null; 
    		}
    		
    		String[] arr_HeaderValue = (String[]) List_HeaderValue.toArray(new String[0]);
    		StringArray strArr_HeaderValue = new StringArray(arr_HeaderValue);
    		int headerValueCount = Math.min( arr_HeaderValue.length, requestInfo.szHeaderValue.length - 1 );
    		for( int num = 0; num <= headerValueCount; num++)
    		{
    			requestInfo.szHeaderValue[num] = ( num < headerValueCount ) ? strArr_HeaderValue.getPointer(pointerSize*num) : null;
    		}
    	    /*************  Arrays   *************/
	    	
//==============================================================================================
	    	
	        // CheckPolicyOnPreProc Start on JNI
       		int CheckPolicyOnPreProc_rtn = libFilter.LIBFILTER_CheckPolicyOnPreProc( requestInfo );
        		
       		// setting 404
	    	int redirectLength = 0;
    		for(int i=0; i<requestInfo.szRedirPg01.length; i++){
    			if(requestInfo.szRedirPg01[i] == '\u0000'){
    				redirectLength = i;
    				break;
    			}
    		}
    		
    		if(redirectLength > 0){
    			err404Str = new String(requestInfo.szRedirPg01, 0, redirectLength);
    		}else{
    			err404Str = "";
    		}
	    	// setting 404
    		
    		// setting 500
	    	redirectLength = 0;
    		for(int i=0; i<requestInfo.szRedirPg02.length; i++){
    			if(requestInfo.szRedirPg02[i] == '\u0000'){
    				redirectLength = i;
    				break;
    			}
    		}
    		
    		if(redirectLength > 0){
    			err500Str = new String(requestInfo.szRedirPg02, 0, redirectLength);
    		}else{
    			err500Str = "";
    		}	    		
	    	// setting 500
	    	
	    	// setting redirect
	    	redirectLength = 0;
    		for(int i=0; i<requestInfo.szRedirPg03.length; i++){
    			if(requestInfo.szRedirPg03[i] == '\u0000'){
    				redirectLength = i;
    				break;
    			}
    		}
    		
    		if(redirectLength > 0){
    			redirectStr = new String(requestInfo.szRedirPg03, 0, redirectLength);
    		}else{
    			redirectStr = "";
    		}
	    	// setting redirect
    		
    		if( debugMod && !Integer.toString(CheckPolicyOnPreProc_rtn).equals("1") ) libFilter.LIBFILTER_WriteFilterLogMsg(new StringBuilder (" $$ JNI-check result(CheckPolicyOnPreProc): ").append(CheckPolicyOnPreProc_rtn).toString());
	    	
    		// FilterChain
    		checkResult(CheckPolicyOnPreProc_rtn, res, err500Str, redirectStr);
    		
    		// ___________________________________________________request 처리___________________________________________________	    	
	    	// *Content-Type에 따른 분기처리
    		// proc_type => 1: wrapper 대상 등록(ex- json), 2: wrapper 대상등록(ex- 웹에디터), 3: Content-body가 없는경우
    		int proc_type = 1;
	    	
    		if( (req.getMethod().equalsIgnoreCase("POST")) || (req.getMethod().equalsIgnoreCase("PUT")) )
    		{
	    		if( req_content_type.toLowerCase().contains("multi") || req_content_type.toLowerCase().contains("xml") || 
	    				req_content_type.toLowerCase().contains("json") || req_content_type.toLowerCase().contains("text") )
	    		{	    			
	    			proc_type = 1;
	    		}
	    		else if(!req_content_type.toLowerCase().contains("multi"))
	    		{
	    			proc_type = 2;
	    		}
    		}else if(req.getMethod().equalsIgnoreCase("GET"))
    		{
	    		if( req_content_type.toLowerCase().contains("json"))
	    		{	    	
    				proc_type = 1;
	    		}else{
    				proc_type = 3;
    			}
    		}else{ 
    			proc_type = 3; 
    		}
	    	
	    	if(debugMod) libFilter.LIBFILTER_WriteFilterLogMsg(" proc_type: {" + proc_type + "} content_type: {" + req_content_type + "} method: {" + req.getMethod() + "}");
	    	
	    	int reqBodysize = 0;
	    	String reqBody = "";
	    	
    		PostInfo.ByReference postInfo = new PostInfo.ByReference();
	    	
//==============================================================================================	    	
	    		/**
				 * body 검사 대상 (proc_type 1, 2)
				 */
		    	if( proc_type == 1 || proc_type == 2 )
		    	{		    		
		    		if( proc_type == 1 ) {
		    			
		    			if( req_content_type.toLowerCase().contains("json") )
		    			{   		
		    				requestWrapper = new DfHttpServletRequestWrapper(req);
		    				
				    		String deStr = requestWrapper.getBody();
				    		req = requestWrapper;
				    		
				    		if(debugMod) libFilter.LIBFILTER_WriteFilterLogMsg(" proc_type: {" + proc_type + "}  QueryString: {" + deStr + "}");
	
				    		if( deStr != null && !deStr.equals("") ){
		    					try{
		    						reqBody = URLDecoder.decode(deStr.replace("%", "%25"), encoding); 
		    					}catch(UnsupportedEncodingException e){
		    						throw e;
		    					}
		    				}else{
		    					reqBody = "";
		    				}
				    		
				    		reqBodysize = reqBody.getBytes().length;
				    		if( reqBody.getBytes().length == 0 ){
				    			postInfo.pPostData = null;
				    		}else{
				    			Pointer ptr = new Memory( reqBody.getBytes().length );
				    			ptr.write(0, reqBody.getBytes(), 0, reqBody.getBytes().length );
				    			postInfo.pPostData = ptr;
				    			ptr.clear(0);
				    		}
		    			} 	
		    			else // 멀티폼 처리	    			
		    			{	
		    				multireqWrapper = new MultiReadHttpServletRequest(req);
		    				
		    				///////////////////////////////
		    				if( req_content_length != null && Long.parseLong(req_content_length) >= 150000000 ) 
		    				{
		    					if(debugMod) libFilter.LIBFILTER_WriteFilterLogMsg(" >>>>>>>> File size is too large !! <<<<<<<<");
		    						
		    					// done chain
		    					filterChain.doFilter( multireqWrapper, res );
		    					return;
		    				}
		    				///////////////////////////////
		    				
		    				byte[] reqBodyarr = IOUtils.toByteArray( multireqWrapper.getInputStream() );
		    				req = multireqWrapper;
				    		reqBodysize = reqBodyarr.length;
				    		
				    		if(reqBodyarr.length == 0 )
				    		{
				    			postInfo.pPostData = null;
				    		}else{
				    			Pointer ptr = new Memory(reqBodyarr.length);
				    			ptr.write(0, reqBodyarr, 0, reqBodyarr.length );
				    			postInfo.pPostData = ptr;
				    			ptr.clear(0);
				    		}	
				    		reqBody = new String( reqBodyarr );
	    			}//else
		    			
		    			if(req_content_type.toLowerCase().contains("multi"))
		    			{
				    		postInfo.cContentType = 0x01;
		    			}else if (req_content_type.toLowerCase().contains("xml")){
		    				postInfo.cContentType = 0x04;
		    			}else if (req_content_type.toLowerCase().contains("json")){
		    				postInfo.cContentType = 0x05;
		    			}else{
		    				postInfo.cContentType = 0x06;
		    			}
		    		}else if( proc_type == 2 )
		    		{

	    				reqWrapper2 = new UrlencodedWrapper(req);
	    				
	    				Map map = reqWrapper2.getOrgParameterMap();
	    				Iterator it = map.entrySet().iterator();
	    				
	    				StringBuffer sb = new StringBuffer();
	    				
	    				while(it.hasNext()) {
	    					Map.Entry entry = (Map.Entry)it.next();

	    					Object key = entry.getKey();
	    					String[] value = (String[]) entry.getValue();

	    					sb.append((String)key);
	    					sb.append("=");
	    					sb.append(value[0]);
	    					sb.append("&");
	    				}
	    				
	    				int bodySize_utf = 0;
	    				try
	    				{
	    					bodySize_utf = reqBody.getBytes("utf-8").length;
	    					
	    				}catch(UnsupportedEncodingException e){
	    					
	    					e.printStackTrace();
	    				} 
	                    
	    				// 인코딩 변환
	                    if(osName.equals("win"))
	                    {            
	        				encoding = encoding.replace("_", "");
	        				reqBody = new String( sb.toString().getBytes( encoding ) , encoding ); // euc-kr or utf-8
	        			}else{
	        				reqBody = req.getCharacterEncoding() == null ? new String( sb.toString().getBytes("8859_1"), "euc-kr" ) : sb.toString(); // linux
	             		}              
	                    
	                    if(debugMod) libFilter.LIBFILTER_WriteFilterLogMsg(" proc_type: {" + proc_type + "}  ReqBody: {" + reqBody + "}");
	                    
	                    // 한글 음절은 3 byte, 그 외는 2 byte로 계산
	                    int checkSize = 0;
	                    for(int i = 0; i < sb.toString().length(); i++){
	                    	
	                    	if(	sb.toString().charAt(i) >= (char)0xac00 && sb.toString().charAt(i) <= (char)0xd7a3){
	                    		checkSize = checkSize + 3;
	                    	}else{
	                    		checkSize = checkSize + 2;
	                    	}
	                    }

	                    // 마지막 '&' 제거
	                    if(reqBody.length() > 0){
	            			reqBody = reqBody.substring(0, reqBody.length()-1);
	                    }else{
	                    	reqBody = reqBody.substring(0, reqBody.length());
	                    }

	                    reqBodysize = reqBody.getBytes().length;
	                    
	        			Pointer ptr = null;
	        			ptr = new Memory( reqBodysize+1 );

	        			postInfo.pPostData = ptr;
	        			ptr.clear(0);
	        			ptr.setString(0, reqBody);
	        			postInfo.cContentType = 0x03;
		    		}
		    		
	        		if(debugMod) libFilter.LIBFILTER_WriteFilterLogMsg(" boundary: " + req_boundary);
	                postInfo.nStartSec = 0;
	                postInfo.nStartUSec = 0;
	                postInfo.nPostAttackCheck = 0;	    	        
	                postInfo.nCurRecvLen = 0;
	                
	                if( req_content_length != null )
	                {
	                	postInfo.nContentSize = Integer.parseInt(req_content_length);
	                }else{
	                	postInfo.nContentSize = 0;
	                }
		            Memory mBoundary = new Memory(256);
		            mBoundary.setString(0, req_boundary );
		            postInfo.szBoundary = mBoundary.getByteArray(0, 256);	    	    
	                postInfo.nBoundarySize = req_boundary.length();
	                postInfo.nPostDataSize = reqBodysize;
	                PostFormData postData = new PostFormData();
	                postInfo.FormData = postData;
	                
					// CheckPolicyOnPrePost Start on JNI				
					int CheckPolicyOnPrePost_rtn = libFilter.LIBFILTER_CheckPolicyOnPrePost( requestInfo, postInfo );
	                if( debugMod && !Integer.toString(CheckPolicyOnPrePost_rtn).equals("1") ) libFilter.LIBFILTER_WriteFilterLogMsg(new StringBuilder (" $$ JNI-check result(CheckPolicyOnPrePost): ").append(CheckPolicyOnPrePost_rtn).toString());
	    			
		            // FilterChain
		    		checkResult(CheckPolicyOnPrePost_rtn, res, err500Str, redirectStr);			
	    		
			        // CheckPolicyOnPostData Start on JNI				
					int CheckPolicyOnPostData_rtn = libFilter.LIBFILTER_CheckPolicyOnPostData( requestInfo, postInfo  );
	                if( debugMod && !Integer.toString(CheckPolicyOnPostData_rtn).equals("1") ) libFilter.LIBFILTER_WriteFilterLogMsg( new StringBuilder (" $$ JNI-check result(CheckPolicyOnPostData): ").append(CheckPolicyOnPostData_rtn).toString() );
	    			
		            // FilterChain
	       		    checkResult(CheckPolicyOnPostData_rtn, res, err500Str, redirectStr);
		    	}
    		
//==============================================================================================		    		    		    				
		    	/**
				 *	[ output-인터셉터작업 ]
				 *	1. CheckPolicyOnSendResponse
				 *	2. CheckPolicyOnSendRawData
				 */
		    	// 컨텐츠 래퍼 응답 대상 등록 was타입과 무관하게 컨텐츠 수취하여 처리한다.
		    	if(wasType.equals("RESIN"))
		    	{
		    		resinResWrapper = new DfResponseWrapperResin(res);
		    	}else{
		    		etcResWrapper = new DfResponseWrapperEtc(res);
		    	}
		    	
//==============================================================================================		    	
		    	// 요청 메소드가 POST일 경우 처리 했다는 것임
		    	if( req_method.equalsIgnoreCase("POST") )
		    	{
		    		if( !res.isCommitted() )
		    		{
		    			if( proc_type == 1 )
		    			{
		    				if( req_content_type.toLowerCase().contains("json")) 
		    				{
		    					if(wasType.equals("RESIN"))
				    	    	{
		    						// json_post_응답_resin
		    						filterChain.doFilter( req, resinResWrapper );
				    	    	}else{
				    	    		// json_post_응답_etc
				    	    		filterChain.doFilter( req, etcResWrapper );
				    	    	}
	
		    				}else if( !req_content_type.toLowerCase().contains("multi") )
		    				{
		    					// 응답대상 래퍼 처리
		    					if(wasType.equals("RESIN"))
				    	    	{
				    	    		filterChain.doFilter( multireqWrapper, resinResWrapper );
				    	    	}else{
				    	    		filterChain.doFilter( multireqWrapper, etcResWrapper );
				    	    	}
		    				}else{
		    					if(wasType.equals("RESIN"))
				    	    	{
		    						filterChain.doFilter( multireqWrapper, resinResWrapper );
				    	    	}else
				    	    	{
				    	    		filterChain.doFilter( multireqWrapper, etcResWrapper );
				    	    	}
		    					
		    				}
		    			}
		    			else if( proc_type == 2 )
		    			{
		    				if(wasType.equals("RESIN"))
			    	    	{
			    	    		filterChain.doFilter( reqWrapper2, resinResWrapper );
			    	    	}else{
			    	    		filterChain.doFilter( reqWrapper2, etcResWrapper );
			    	    	}
		    			}else{
		    				if(wasType.equals("RESIN"))
			    	    	{
			    	    		filterChain.doFilter( reqWrapper2, resinResWrapper );
			    	    	}else{
			    	    		filterChain.doFilter( reqWrapper2, etcResWrapper );
			    	    	}
		    			}
	            	}
		    	}
		    	// 요청 메소드가 GET일 경우등 처리    	
		    	else
		    	{
		    		// Response 컨텐츠 확보
		    		if( !res.isCommitted() )
		    		{
		    			if(wasType.equals("RESIN"))
				    	{
				    		filterChain.doFilter( req, resinResWrapper );
				    	}else{
				    		filterChain.doFilter( req, etcResWrapper );
				    	}
		    		}
		    	}
		    	
				String res_content_type = "";

				requestInfo.nHttpStatus = 200;
				
				
		    	// set up responsive_contents
		    	if(wasType.equals("RESIN"))
				{
					// was resin
		    		requestInfo.szResponseBody = resinResWrapper.getCaptureAsString();
				}else{
					// was Another
					requestInfo.szResponseBody = etcResWrapper.toString();
				}
				
				requestInfo.nContentSize = requestInfo.szResponseBody.getBytes().length;
				requestInfo.nResponseBodySize = requestInfo.szResponseBody.getBytes().length;
				
				// Response header
				if(wasType.equals("RESIN"))
				{
					// was resin
					res_content_type = resinResWrapper.getContentType(); 
				}else{
					// was Another
					res_content_type = etcResWrapper.getContentType();
				} 
				
				if(debugMod) libFilter.LIBFILTER_WriteFilterLogMsg(" Response content-type: {" + res_content_type + "}");
				
				if( res_content_type != null )
				{
					Memory mContentType2 = new Memory(256);
					mContentType2.setString(0, res_content_type );
					requestInfo.szContentType = mContentType2.getByteArray(0, 256);
				}else{
	    			res_content_type = "";
	    			
					Memory mContentType2 = new Memory(256);
					mContentType2.setString(0, "" );
					requestInfo.szContentType = mContentType2.getByteArray(0, 256);
				}
	
		    	// CheckPolicyOnSendResponse@JNI Start
	        	int CheckPolicyOnSendResponse_rtn = libFilter.LIBFILTER_CheckPolicyOnSendResponse( requestInfo );
				
				if( debugMod && !Integer.toString(CheckPolicyOnSendResponse_rtn).equals("1") ) libFilter.LIBFILTER_WriteFilterLogMsg(new StringBuilder (" $$ JNI-check result(CheckPolicyOnSendResponse): ").append(CheckPolicyOnSendResponse_rtn).toString());
	
	        	/*
	        	 * header add on here...
	        	 */
        		// header-ex
        	    String[] arrExName = new String[ 5 ];
        	    // 이름 5개, 20개씩 끊어서 처리함
        	    for(int i=0; i<5; i++) 
        	    { 	
        	        StringBuffer sb = new StringBuffer();
        	        for(int j=0; j < 20; j++) 
        	        {
        	        	if( (char)requestInfo.szExHeadName[(i*20)+j] > 0)
        	        	{
        	        		sb.append( (char)requestInfo.szExHeadName[(i*20)+j] );
        	        	} 
    	        	}
        	        arrExName[i] = sb.toString();
        	    }
        	    
        	    String[] arrExVal = new String[ 5 ];
        	    // 값 5개, 100개씩 끊어서 처리함
        	    for(int i=0; i< 5; i++) 
        	    { 
        	        StringBuffer sb = new StringBuffer();
        	        for(int j=0; j < 100; j++) 
        	        {
        	        	if( (char)requestInfo.szExHeadValue[(i*100)+j] > 0)
        	        	{
        	        		sb.append( (char)requestInfo.szExHeadValue[(i*100)+j] );
        	        	}
        	        }
        	        arrExVal[i] = sb.toString();
        	    }
        	    
        		for(int i=0; i<5; i++)
        		{
        		    if( arrExName[i].equals("") || arrExName[i] == null){ }
        		    else{ res.setHeader(arrExName[i], arrExVal[i]); }
        		}
				
	        	int CheckPolicyOnSendRawData_rtn = libFilter.LIBFILTER_CheckPolicyOnSendRawData( requestInfo, 1  );
	            
				if( debugMod && !Integer.toString(CheckPolicyOnSendRawData_rtn).equals("1") ) libFilter.LIBFILTER_WriteFilterLogMsg(new StringBuilder (" $$ JNI-check result(CheckPolicyOnSendRawData): ").append(CheckPolicyOnSendRawData_rtn).toString());
	            
	            String result_str = requestInfo.szResponseBody;
	            
	            if(res.isCommitted() == false){
		            if( CheckPolicyOnSendRawData_rtn == 5 ){
		            	res.getWriter().write( result_str );
		            }else if( CheckPolicyOnSendRawData_rtn == 3 ){
		            	res.sendError(HttpServletResponse.SC_FORBIDDEN);
		            	return;
		            }else if( CheckPolicyOnSendRawData_rtn == 4 ){
		            	res.sendRedirect(redirectStr);
		            	return;
		            }else{
		            	
		            	// 폼 was Type별 구분
		        		// Response 컨텐츠 확보
		        		if( !res.isCommitted() )
		        		{
		        			if( req_content_type.toLowerCase().contains("multi") )
		        			{
		        				res.getWriter().write( result_str );
		        			}
		        			else if( req_method.equals("POST") )
		        			{
		        				res.getWriter().write( result_str );
		        			}
		        			else
		        			{
		        				// contentType에 image, video등의 아닌 문서 및 html만 프로파일링
			    				if( res_content_type.toLowerCase().contains("image") || res_content_type.toLowerCase().contains("video") 
			    						|| res_content_type.toLowerCase().contains("audio") || res_content_type.toLowerCase().contains("application") )
			    				{
			    					 // 받은 응답 그대로
			    			    	res.getOutputStream().write((wasType.equals("RESIN") ? resinResWrapper : etcResWrapper).getCaptureAsBytes());
			    					
			    				}else{
		        					if(wasType.equals("RESIN"))
		    		    	    	{
		        						// content-Disposition
		        						if( resinResWrapper.getHeader("Content-Disposition") != null )
		        						{
		        							if( resinResWrapper.getHeader("Content-Disposition").toLowerCase().contains("attachment"))
			    							{
		        								// 받은 응답 그대로
		        								res.getOutputStream().write(resinResWrapper.getCaptureAsBytes());
			    							}else{
			    								res.getWriter().write( result_str );
			    							}
		        						}else{
		        							res.getWriter().write( result_str );
		        						}
		    		    	    	}else{
		    		    	    		// content-Disposition
		        						if( etcResWrapper.getHeader("Content-Disposition") != null )
		        						{
		        							if( etcResWrapper.getHeader("Content-Disposition").toLowerCase().contains("attachment"))
			    							{
		        								// 받은 응답 그대로
		        								res.getOutputStream().write(etcResWrapper.getCaptureAsBytes());
			    							}else{
			    								res.getWriter().write( result_str );
			    							}
		        						}else{
		        							res.getWriter().write( result_str );
		        						}
		    		    	    	}    
		        				}
		        			}
		        			
		        		}else{
		        			filterChain.doFilter( req, res );
		        		}
		            }
	            }
        }else{
        	// 예외 확장자(설정값, css, js, swf)일 때 탐지하지 않고 기본 flow
        	if(debugMod) libFilter.LIBFILTER_WriteFilterLogMsg(" >>>>>>>> Except Inspection URI: (" + req.getMethod() + ") " + req.getRequestURI() + " <<<<<<<<");
        	filterChain.doFilter(req, res);
			
		} // extchk_flg == false

        if(debugMod) libFilter.LIBFILTER_WriteFilterLogMsg("=================================================================================================\n\n");
    }
 
    public void destroy() 
    {    	
    }

    // 리턴 값별 처리
	public void checkResult(int action, HttpServletResponse res, String err500Str, String redirectStr)
	{	
		try
		{	
			if( action == 0 )
			{
				// 500 에러 페이지
				if( !err500Str.equals("") )
				{
					res.sendRedirect(err500Str);
				}else{
					// error페이지가 지정되지 않은 경우 기본 error 페이지로 redirect
					res.sendRedirect(df_errPage);
				} 
			}
			else if( action == 1 )
			{
			}
			else if( action == 2 )
			{
			}
			else if( action == 3)
			{
				if( !res.isCommitted() )
				{
					try
					{
						res.sendError(HttpServletResponse.SC_FORBIDDEN);
					}catch(Exception e){
					}
				}
			}
			else if( action == 4 )
			{
				if( !res.isCommitted() )
				{
					if( redirectStr.equals("") )
					{
						res.sendError(HttpServletResponse.SC_FORBIDDEN);
					}else{
						res.sendRedirect(redirectStr);
					}
				}else{
					return;
				}															
			}
			else if( action == 5 )
			{
			}
			else
			{
				// 500 에러 페이지
				if( !err500Str.equals("") ){
					res.sendRedirect(err500Str);
				}else{
					// error페이지가 지정되지 않은 경우 기본 error 페이지로 redirect
					res.sendRedirect(df_errPage);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 에이전트 속성값을 읽어들이는 메소드
	 * @param libFilter
	 * @return real ip 헤더 목록
	 */
	public String[] checkAgentProperties( LibFilterI libFilter, ExportPropertyStruct.ByReference exportProperty )
	{
		String result[] = new String[3];	
		
		exportProperty.setnIsRun(0);
		exportProperty.setnBypass(0);
		exportProperty.setnControlFlag(0);
		exportProperty.setnIsDebug(0);
		
		String[] realIpList = new String[3];
		
		byte temp[] = new byte[120]; // 배열 사이즈 40*3
        for(int i=0; i<40; i++)
        {
        	temp[i] = 0;
        }
        for(int t=40; t<80; t++)
        {
        	temp[t] = 0;
        }
        for(int t=80; t<120; t++)
        {
        	temp[t] = 0;
        }
		
		exportProperty.setSzRealIP(temp);
		
		int property_rtn = libFilter.LIBFILTER_GetDefaultProperty( exportProperty );       			
	    
	    if( property_rtn == 1 )
	    {
			for(int i= 0; i < 40; i++)
		    {
		    	if( exportProperty.szRealIP[i] > 0 )
		    	{
		    		realIpList[0] = realIpList[0]+ (char)exportProperty.szRealIP[i];
		    	}
		    }
			
			for(int i= 40; i < 80; i++)
		    {
		    	if( exportProperty.szRealIP[i] > 0 )
		    	{
		    		realIpList[1] = realIpList[1]+ (char)exportProperty.szRealIP[i];
		    	}
		    }
			
			for(int i= 80; i < 120; i++)
		    {
		    	if( exportProperty.szRealIP[i] > 0 )
		    	{
		    		realIpList[2] = realIpList[2]+ (char)exportProperty.szRealIP[i];
		    	}
		    }
			return realIpList;
	    }
		return result;
	}
	
}
