/*
 * Runs every HTTP request and response through a native policy library reached over JNA, and
 * blocks, redirects or passes the request on the library's result codes. Each doFilter call first
 * reloads settings from a config file when it has changed, then picks an encoding and skips
 * excluded extensions. It packs the request into fixed-size buffers of a RequestInfoStruct and
 * calls the pre-processing check. For POST bodies and JSON GET bodies it then runs the pre-post
 * and post-data checks. Finally it calls the chain with a response wrapper that captures the
 * output, runs the two response checks and writes the captured bytes itself. Settings live in the
 * DfGlobalStored singleton and are copied into instance fields on every call, and init must run
 * first because it binds libFilter.
 */
package com.df.filter;

import com.df.net.DfHttpServletRequestWrapper;
import com.df.net.DfResponseWrapper;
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

/**
 * Servlet filter whose fields are rewritten from the global store and the config file at the start
 * of each doFilter call; only libFilter is set once, in init.
 */
public class DfFilterTest1 implements Filter {
	//-- config 설정 영역
	boolean debugMod = false; //디버그 모드 (config 로부터 전달 받은 값을 사용함)
    /**
     * Copied from the global store on each request; when that value is null it falls back to the
     * JVM file.encoding property, and a config filter_encoding line replaces it when the two
     * differ ignoring case.
     */
    private String encoding = ""; //필터에서 설정할 인코딩 값 .: utf-8 / euc-kr / ksc / ... 
    
   
	
	//-- 이하 설정값은 사용자가 변경 X --//
	String configFilePath = ""; //config.xml 경로 (os 별 고정 경로)
	String osName = ""; //os 플랫폼 저장 값
	/**
	 * Overwritten on each request from sun.arch.data.model; "64" gives an 8-byte stride and "32" a
	 * 4-byte stride when header pointers are read out of a StringArray, and any other value leaves
	 * the stride at 0.
	 */
	String osBit = "64"; //포인터 크기 계산을 위한 osBit 값 (default:64bit)
	
	
	/**
	 * Taken from a config line that contains wastype in any case, with quotes stripped, trimmed
	 * and upper-cased; it decides whether the final write checks isCommitted first.
	 */
	String wasType = ""; //config 의 wastype 값
    
    /**
     * Holds "0" or "1"; a config res_type line that contains any '0' gives "0", any other such
     * line gives "1", and a config with no such line resets it to "0".
     */
    String res_type = ""; //응답데이터 체크 플래그 (0,1)
	
    /**
     * Fallback target for block results (code 0 or unknown codes) when the native library supplies
     * no page of its own in its second redirect buffer; rebuilt from the context path on every
     * request.
     */
    String df_errPage = "";
    /**
     * Bound in init; every policy check and every debug log line goes through this object, so
     * doFilter relies on init having run.
     */
    LibFilterI libFilter;
    
    
	
	/**
	 * Dumps the JVM system properties for diagnosis and binds the native library handle; it reads
	 * nothing from FilterConfig.
	 */
	@Override
	public void init(FilterConfig config) throws ServletException {
		System.out.println("###### DeepFinder init-infos TEST 11111111111111111111111111111 ######");
		// Every system property is printed to stdout, one key = value line each.
		Properties props = System.getProperties();
		// 시스템 속성의 모든 key명을 가져온다.
		Enumeration e = props.propertyNames();
		// System 속성의 정보 출력
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			String val = props.getProperty(key);
			System.out.println("  ##  "+key + " = " + val);
		}
		// doFilter uses libFilter without a null check, so this assignment must succeed before any
		// request arrives.
		libFilter =  NativeLoader.getInstance();
	}

	/**
	 * Request path: reload config, pick PC or mobile, pick encoding, skip excluded extensions,
	 * pick the real client IP, fill the request struct, run PreProc, then run the PrePost and
	 * PostData body checks where they apply. After that it calls the chain with a capturing
	 * response, runs the SendResponse and SendRawData checks and writes the captured body. Each
	 * blocking result ends the method with a redirect or a 403.
	 */
	@Override  
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {  
        //요청마다의 값: 필터 인스턴스 하나가 모든 요청을 동시에 처리
        String ori_encoding = ""; //해당 페이지의 실 인코딩 값
        // Defaults to PC; it turns to MOBILE only when a User-Agent token matches below, and
        // MOBILE forces the config encoding onto the request.
        String webType = "PC"; //사용자 접속 PC/MOBILE
        // These three hold the strings decoded from the redirect buffers the native library fills
        // during PreProc; an empty string means the library gave no target.
        String err500Str = "";
        String err404Str = "";
        String redirectStr = "";


        //전역 저장소에서 필터인코딩 / 디버그 값을 가져옴
        encoding = DfGlobalStored.getInstance().getEncoding();
        debugMod = DfGlobalStored.getInstance().isDebugMod();
        res_type = DfGlobalStored.getInstance().getR_type();

        // Only the global copy gets the "0" default here; the local res_type keeps its null or
        // empty value unless the config reload below sets it.
        if(res_type==null || res_type.equals("")) DfGlobalStored.getInstance().setR_type("0");

        // Only null triggers the fallback; an empty string from the global store is kept as it is.
        if(encoding == null){ //인코딩 값을 전달받지 못한 경우 시스템값으로 세팅
            encoding = System.getProperty("file.encoding");
            DfGlobalStored.getInstance().setEncoding(encoding);
        }

         // Runs once per filter instance, because configFilePath stays non-empty after the first
         // request.
         if(configFilePath.equals("")){
            if(System.getProperty("os.name").toLowerCase().startsWith("window")){
                 configFilePath = "C:\\DeepFinder\\conf\\config.xml"; //window 의 경우
                osName = "win";
             }else{
                 configFilePath = "/usr/local/deepfinder/conf/config.xml";
                osName = "linux";
             }
         }
        osBit = System.getProperty("sun.arch.data.model");

         //### Config 파일로부터 데이터를 가져옴
        FileCheckUtil fcu = new FileCheckUtil(); //파일의 변경일자를 먼저 체크하여 config 로직 수행시점 결정
        // Settings are reloaded only when this returns true; otherwise the values already held in
        // the global store and the fields stay in force.
        boolean isModified = fcu.modifyDateChk(configFilePath); //변경일자 체크 > 설정값이 변경될 수 있음

        // Stays true unless some config line mentions res_type, and then the block after the loop
        // resets res_type to "0".
        boolean r_type_flg = true; //r_type 체크 플래그

        if(isModified){ //config 파일로부터 값을 새롭게 로드
             BufferedReader in = null;
             try {
                 in = new BufferedReader(new FileReader(configFilePath));
                 String s; //파일 line 값을 넣을 변수
                 // Lines are matched by substring rather than parsed as XML, so one line can hit
                 // several branches, and each value is the text after the first '='. For example,
                 // wastype="abc" splits to "abc" with its quotes, then has the quotes removed, is
                 // trimmed and is upper-cased to ABC.
                 while((s = in.readLine()) != null) { //파일의 각각의 라인을 가져와서
                    if(s.toLowerCase().contains("wastype")){
                        wasType = s.split("=")[1].replace("\"","").trim().toUpperCase(); //값 추출
                    }
                    // Any '1' anywhere on the line turns debug on: debug="1" gives true and
                    // debug="0" gives false. debugMod was already read from the global store
                    // above, so the new value takes effect on the next request.
                    if(s.contains("debug")){//파일의 라인에 debug 가 포함되어있다면 true/false 로 변경
                     if(s.contains("1")){
                        DfGlobalStored.getInstance().setDebugMod(true);
                     }else{
                        DfGlobalStored.getInstance().setDebugMod(false);
                     }
                    }
                    // The comparison ignores case, so a config value of UTF-8 against a current
                    // utf-8 leaves the stored encoding unchanged.
                    if(s.contains("filter_encoding")){//파일의 라인에 filter_encoding 이 포함되어있다면 - 기존 인코딩 값과 다른 경우에만 갱신
                        if( (!encoding.toLowerCase().equals( s.split("=")[1].replace("\"","").trim().toLowerCase() ) )){
                         encoding = s.split("=")[1].replace("\"","").trim();
                            DfGlobalStored.getInstance().setEncoding(encoding);
                        }
                    }
                    // The list is cleared and then refilled, so removing entries from the config
                    // removes them here. For example, except_ext="png,GIF" stores "png" and "gif".
                    // s is reassigned to the lowered value text, so the res_type test below on the
                    // same pass sees only that text.
                    if(s.contains("except_ext")){ //파일의 라인에 except_ext 가 포함되어있다면 - 확장자 리스트 재설정
                        DfGlobalStored.getInstance().clearExceptExt(); //확장자 목록 초기화 후
                        s = s.split("=")[1];
                        s = s.replace("\"","");
                        s = s.trim().toLowerCase();
                        String[] exceptArr = s.split(",");
                        for(int t1=0; t1 < exceptArr.length; t1++){
                            DfGlobalStored.getInstance().setExceptExt(exceptArr[t1]); //예외 확장자 목록 추가
                        }
                    }
                    // The test is a substring test on the whole line: res_type="1" gives "1",
                    // while res_type="10" gives "0" because it contains a '0'.
                    if(s.contains("res_type")){ //파일의 라인에 res_type 가 포함되어있다면 - 0 또는 1 로 설정
                        if(s.contains("0")){
                            res_type = "0";
                            DfGlobalStored.getInstance().setR_type("0");
                        }else{
                            res_type = "1";
                            DfGlobalStored.getInstance().setR_type("1");
                        }

                        r_type_flg = false;
                    }
                }

                // Keeps the global and local values in step when the config has no res_type line.
                if(r_type_flg){ //config.xml 에 r_type 설정값이 주어지지 않았다면 기본값으로 0 로 세팅
                    res_type = "0";
                    DfGlobalStored.getInstance().setR_type("0"); //전역변수에도 동일하게 저장
                }

                 // The finally block closes the reader again; closing an already closed
                 // BufferedReader does nothing.
                 in.close();
             } catch (IOException e) {
                 // A read failure is only printed, and the request goes on with whatever settings
                 // were read before the failure.
                 System.err.println(e); //에러가 있다면 메시지 출력
             } finally {
                 if (in != null) try { in.close(); } catch (Exception e) { e.printStackTrace(); } //파일을 닫아준다.
             }
        }

        // The casts assume an HTTP container; any other request type would throw
        // ClassCastException here.
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse res  = (HttpServletResponse) response;


        //모바일 체크
        final String filter = "iphone|ipod|android|windows ce|blackberry|symbian|windows phone|webos|opera mini|opera mobi|polaris|iemobile|lgtelecom|nokia|sonyericsson|lg|samsung|unavailable|okhttp/3.12.1";
        // Each token is looked for as a substring of the lower-cased User-Agent, and the first hit
        // stops the loop. For example, a User-Agent containing "Android" lowers to "android" and
        // gives MOBILE.
        String[] filters = filter.split("\\|");
        if (req.getHeader("User-Agent") != null) {
            for (String tmp : filters) {
                if (req.getHeader("User-Agent").toLowerCase().indexOf(tmp) != -1) {
                    webType = "MOBILE";
                    break;
                }
            }
        } else {
            // A request with no User-Agent header is always treated as PC.
            webType = "PC";
        }

        if(debugMod) libFilter.LIBFILTER_WriteFilterLogMsg("======================================       REQUEST       ======================================");



        //인코딩 체크
        ori_encoding = request.getCharacterEncoding(); //해당 페이지의 실 인코딩 값
        // With no charset on the request, the config encoding is set. A request that already has a
        // charset keeps it on PC but is overridden on mobile: a mobile request sent as euc-kr with
        // a config of utf-8 is read as utf-8. setCharacterEncoding only affects parameters that
        // have not yet been read.
        if(ori_encoding==null || ori_encoding.equals("")){ //기존 설정되어 있는 인코딩 값이 없다면
            request.setCharacterEncoding(encoding); //config 에 적용되어있는 encoding 값 설정
            ori_encoding = encoding; //request 에 적용
        }else{
            if(webType.equals("MOBILE")){ //mobile 타입일 때는 config encoding 을 따름
                request.setCharacterEncoding(encoding); //config 에 적용되어있는 encoding 값 설정
                ori_encoding = encoding; //request 에 적용
            }
        }


        if(debugMod) libFilter.LIBFILTER_WriteFilterLogMsg(" Encoding: {"+ori_encoding+"}");  //실 적용 인코딩값 debugMod


       String req_method = req.getMethod();
       String req_content_type = req.getHeader("content-type");
       String req_content_length = req.getHeader("content-length");
	   req.getHeader("User-Agent");
         int req_urlsize=0;			 //URL path length
         // Numeric method code for the native struct; the mapping below compares in upper case, so
         // "post" still gives 2.
         byte req_method_type =0;				//1:=GET, 2:=POST, 3:=HEAD, 0:=ETC
		 String req_domain = req.getHeader("host");
		 if(req_domain == null) req_domain = "";
       // Starts as the socket peer address and may be replaced below by the value of a configured
       // real-IP header; req_remote_ip_org keeps the peer address as a fallback.
       String req_remote_ip = req.getRemoteAddr(); // 헤더에 real ip 가 담겨져 있는 경우 해당 값으로 치환 
       String req_remote_ip_org = req.getRemoteAddr();
	   String req_url = req.getRequestURI();
         req_urlsize = req_url.length();
       String req_referer = req.getHeader("referer"); // http 참조 상위 접속 주소 referer
 		   if(req_referer == null) req_referer = "";
        String req_query = req.getQueryString();
        String req_protocol = req.getProtocol();
       String req_cookie = req.getHeader("cookie");
       String req_boundary = "";

       // Rebuilt per request so the fallback error page always sits under the current web
       // application's context path.
       df_errPage = req.getContextPath()+"/DfError"; //에러페이지를 현재 context 하위로 설정(프로젝트별)

        if(debugMod && !wasType.equals("")) libFilter.LIBFILTER_WriteFilterLogMsg(" WasType: {"+wasType+"}");
        if(debugMod) libFilter.LIBFILTER_WriteFilterLogMsg(" WebType: {"+webType+"}");
        if(debugMod) libFilter.LIBFILTER_WriteFilterLogMsg(" Request METHOD: {"+req_method+"} URI:{"+req_url+"  (LEN : "+req_urlsize+" )}  ");
        if(debugMod) libFilter.LIBFILTER_WriteFilterLogMsg(" Request CONTENT-TYPE - {"+req_content_type+"} ");
        if(debugMod) libFilter.LIBFILTER_WriteFilterLogMsg(" Request PROTOCOL - {"+req_protocol+"} ");
        if(debugMod) libFilter.LIBFILTER_WriteFilterLogMsg(" Request QUERY - {"+req_query+"} ");
       
       //real ip 정보를 담은 헤더명 목록을 에이전트 설정에서 가져옴
       ExportPropertyStruct.ByReference exportProperty = new ExportPropertyStruct.ByReference(); 

       // Returns three entries, one per 40-byte slot from the agent defaults. Empty slots and a
       // failed native call leave null, and filled slots carry a leading "null" text, which the
       // header matching strips.
       String[] realIpList = checkAgentProperties(libFilter, exportProperty);

      
       for(int iptext=0; iptext < realIpList.length; iptext++){
       	  if(realIpList[iptext] != null && debugMod) libFilter.LIBFILTER_WriteFilterLogMsg(" Real ip Text: {"+realIpList[iptext]+"}");  //real-ip 항목 정보가 있다면 debugMod
       }

      // ------------------------------------------------------------------------------------------------------

      boolean extchk_flg = false;

       //확장자 제외 처리..
       String extPath = req_url.replaceAll(";[^/]*", "");
       // Path parameters such as ";jsessionid=..." are removed before the extension is taken. For
       // example, "/a/b.JSP;jsessionid=1" becomes "/a/b.JSP", then "JSP", then "jsp". A path with
       // no dot gives lastIndexOf -1, so the whole path becomes ext, for example "/api/users",
       // which matches no configured extension.
       String ext = extPath.substring(extPath.lastIndexOf(".") + 1, extPath.length());
       // getRequestURI holds no query string, so this split only matters if a literal '?' reached
       // the path.
       if(ext.contains("?")) ext = ext.split("\\?")[0]; //?으로 나누어서 여기서도 예외처리해줌
       ext = ext.toLowerCase(); //lower 문자 처리

       // ext is empty only when the path ends in a dot; such requests skip every exclusion test
       // and are inspected.
       if(ext!=null && !ext.equals("")){
           List<String> extList = DfGlobalStored.getInstance().getExceptExt(); //config 로부터 전달받은 예외 확장자 리스트 가져옴

           //config 로부터 전달받은 예외 확장자가 있다면 현재 요청건의 확장자가 해당 예외 확장자 리스트에 포함되어있는지 체크
           if(extList.size() > 0){
           	   for(int chkext=0; chkext < extList.size(); chkext++){
                   // Null and empty entries are skipped; a match must be exact against the
                   // lower-cased extension.
                   if(extList.get(chkext) != null && !extList.get(chkext).equals("")){
                       if(ext.equals(  extList.get(chkext) )){ //예외 확장자가 현재 검사중인 요청에 포함되어있다면,
                           extchk_flg = true; //예외 설정된 확장자임을 의미
                           break;
                       }
                   }
               }
           }


           // css and js are excluded even when the config list is empty or names other extensions.
           if(!extchk_flg){ //예외 확장자에 등록되지 않았다면 기본 예외 처리 적용
               //기본 예외 확장자 - css, js 무조건 제외
               if(ext.equals("css") || ext.equals("js") ){
                   extchk_flg = true;
               }

               //swf 파일 요청은 제외
               if(req_referer != null && ext.equals("swf")){
                   extchk_flg = true;
               }
           }
       }


       //필터 진입 처리
       if(extchk_flg){
       	// Excluded requests go down the chain unwrapped, with no native check and no response
       	// capture.
       	if(debugMod) libFilter.LIBFILTER_WriteFilterLogMsg(" >>>>>>>> Except Inspection URI: ("+req.getMethod()+") "+req.getRequestURI()+" <<<<<<<<");
           filterChain.doFilter(req, res);
           return;
       }

      // The name and value lists grow together, one entry per header value, so index i in one list
      // pairs with index i in the other when they are handed to the native struct.
      StringBuffer req_header = new StringBuffer();
       ArrayList List_HeaderName = new ArrayList();
       ArrayList List_HeaderValue = new ArrayList();
       Map<String, String> realIpListMap = new HashMap<String, String>();

       // A header sent more than once yields one line in req_header and one list entry for each
       // value.
       for (Enumeration<String> requestHeaderNames = req.getHeaderNames(); requestHeaderNames.hasMoreElements();) {
           final String headerName = requestHeaderNames.nextElement();
           for (Enumeration<String> headers = req.getHeaders(headerName); headers.hasMoreElements();) {
               String headerValue = headers.nextElement();
               req_header.append(headerName + ": ");
               req_header.append(headerValue + "\n");

               List_HeaderName.add(headerName);
               List_HeaderValue.add(headerValue);

               //헤더 real-ip 항목 적합성 체크
               for(int i=0; i < realIpList.length; i++){
               	// The configured name is compared to the header name ignoring case, after the
               	// "null" text is stripped. A comma-separated value keeps its first element, as in
               	// a forwarded-for chain: "client, proxy1" gives "client". The value is recorded
               	// under the lower-cased header name.
               	if(realIpList[i] != null && headerName != null && (realIpList[i].replace("null", "").equalsIgnoreCase(headerName))){
               		if(headerValue.contains(",")){ //x-forwarded-for 헤더 구조 특성
							req_remote_ip = headerValue.split(",")[0];
                   	}else{
   					req_remote_ip = headerValue;
                   }
                   	realIpListMap.put(headerName.toLowerCase(), req_remote_ip);
               	}
               }

               if(debugMod) libFilter.LIBFILTER_WriteFilterLogMsg(" Request HEADER [] - {"+headerName+"} : {"+headerValue+"} "); //debugMod -- Request Header info
           }
       }



       // The configured names are walked again in their own order, so when several real-IP headers
       // arrive, the first configured name with a non-empty recorded value decides the address,
       // whatever the header order was. The lookup uses the configured text with "null" stripped
       // against the lower-cased map keys.
       for(int q=0; q < realIpList.length; q++){
			    if(realIpList[q] != null) {
				   String tmpKey = realIpList[q].replace("null", "");
				   String tmpValue = realIpListMap.get(tmpKey);
			       if( tmpValue != null && !tmpValue.equals("")){
			       	  req_remote_ip = tmpValue;
			       	  break;
			       }
			 	}
       }


		// A header that yields an empty value, such as ",x", whose first comma element is empty,
		// falls back to the socket peer address here.
		if(req_remote_ip == null || req_remote_ip.equals("")){
			req_remote_ip = req_remote_ip_org;
		}



       RequestInfoStruct.ByReference requestInfo = new RequestInfoStruct.ByReference();

       //boundary 정보
       if(req_content_type != null){
           if(req_content_type.toLowerCase().contains("multipart")){
               // The boundary is the text after the first ';' and then after its '='. For example,
               // "multipart/form-data; boundary=----X" gives " boundary=----X" and then "----X".
               req_boundary = req_content_type.split(";")[1].split("=")[1]; //multipart/form-data; boundary=----~~~~
           }
       }else{
           // Normalised to an empty string so the later toLowerCase calls on the content type
           // never meet null.
           req_content_type = "";
       }

       if(req_method !=null){
           if(req_method.toUpperCase().equals("GET")) req_method_type = 1;
           else if(req_method.toUpperCase().equals("POST")) req_method_type = 2;
           else if(req_method.toUpperCase().equals("HEAD")) req_method_type = 3;
           else req_method_type = 0;
       }else{
           req_method_type = 0;
       }

       // ------------------------------------------------------------------------------

 	  //Lib -> JNA

		requestInfo.nUrlLineSize = req_urlsize;//URL path length  byte
		// Each text field below follows one pattern: cut the string to one less than the buffer
		// size, write it NUL-terminated into JNA Memory, then copy the whole buffer into the
		// struct's byte array. For example, a 200-character host is cut to 127 characters, plus
		// the terminator in a 128-byte buffer.
		requestInfo.cMethod = req_method_type;//1:=GET, 2:=POST, 3:=HEAD, 0:=ETC
		//크기 변경시 변경 필요
           Memory mDomain = new Memory(128); byte[] domainarr;
            if(req_domain.length() > 127){
               req_domain = req_domain.substring(0, 127);
            }
           mDomain.setString(0, req_domain);
           domainarr = mDomain.getByteArray(0, 128);
           requestInfo.szDomain = domainarr;


           //크기 변경시 변경 필요
           Memory mRemoteIP = new Memory(21); byte[] remoteipreq;
           // The address buffer holds 20 characters plus the terminator, 21 bytes in all.
           if(req_remote_ip.length() > 20){
               req_remote_ip = req_remote_ip.substring(0, 20);
            }
           mRemoteIP.setString(0, req_remote_ip);
           remoteipreq = mRemoteIP.getByteArray(0, 21);
           requestInfo.szRemoteIP = remoteipreq; // real ip byte


           Memory mMethod = new Memory(16); byte[] methodreq;
           // The method name is cut to 15 characters and passed as text, alongside the numeric
           // cMethod code set above.
           if(req_method.length() > 15){ req_method = req_method.substring(0, 15); }
           mMethod.setString(0, req_method);
           methodreq = mMethod.getByteArray(0, 16);
           requestInfo.szMethod = methodreq;



           // The path without its query is cut to 2559 characters for the 2560-byte szFixedURI
           // buffer.
           Memory mFixedURI = new Memory(2560); byte[] requesturireq;
           if(req_url.length() > 2559){
               req_url = req_url.substring(0, 2559);
           }

           mFixedURI.setString(0, req_url);
           requesturireq = mFixedURI.getByteArray(0, 2560);
           requestInfo.szFixedURI = requesturireq;


           // The file-name buffer is sent holding only a terminator at its start.
           Memory mRealFileName = new Memory(1024); byte[] realfilenamereq;
           mRealFileName.setString(0, "");
           realfilenamereq = mRealFileName.getByteArray(0, 1024);
           requestInfo.szRealFileName = realfilenamereq; //filename byte


           // The request content type, already "" when the header was absent, goes into a 256-byte
           // buffer; after the chain this field is overwritten with the response content type.
           Memory mContentType = new Memory(256); byte[] contenttypereq;
           if(req_content_type.length() > 255){
               req_content_type = req_content_type.substring(0, 255);
           }
           mContentType.setString(0, req_content_type);
           contenttypereq = mContentType.getByteArray(0,256);
           requestInfo.szContentType = contenttypereq; //content type byte


           Memory mRequestURI = new Memory(4096); byte[] requesturi;
           // szRequestURI carries the path plus the query, unlike szFixedURI. For example, "/a"
           // with query "x=1" gives "/a?x=1", and the result is cut to 4095 characters.
           String mRequestURIStr = req_query == null ? req_url : req_url + "?" + req_query; //기존 req_url이 아닌 request_uri
           
           if(mRequestURIStr.length() > 4095){
               mRequestURIStr = mRequestURIStr.substring(0, 4095);
           }

           mRequestURI.setString(0, mRequestURIStr);
           requesturi = mRequestURI.getByteArray(0, 4096);
           requestInfo.szRequestURI = requesturi; //request_uri byte


           // The cookie and the query string are passed as plain String fields, not fixed buffers,
           // and either can be null when the request has none.
           requestInfo.szCookie = req_cookie;

           //szReferer
           Memory mReferer = new Memory(1024);
           byte[] refererreq;
           if(req_referer.length() > 1023){
               req_referer = req_referer.substring(0, 1023);
           }
           mReferer.setString(0, req_referer);
           refererreq = mReferer.getByteArray(0, 1024);
           requestInfo.szReferer = refererreq;  //referer byte

           //szRedirPg
           Memory mRedirPg01 = new Memory(256); byte[] redirpgreq;
           // The three 256-byte redirect buffers and the 1024-byte argument buffer go in empty,
           // and the native check writes into them. The first, second and third buffers are read
           // back after PreProc as the 404 page, the 500 page and the redirect target.
           mRedirPg01.setString(0, "");
           redirpgreq = mRedirPg01.getByteArray(0, 256);
           requestInfo.szRedirPg01 = redirpgreq;  //err404 byte

           Memory mRedirPg02 = new Memory(256); byte[] redirpg02req;
           mRedirPg02.setString(0, "");
           redirpg02req = mRedirPg02.getByteArray(0, 256);
           requestInfo.szRedirPg02 = redirpg02req;  //err500 byte

           Memory mRedirPg03 = new Memory(256); byte[] redirpg03req;
           mRedirPg03.setString(0, "");
           redirpg03req = mRedirPg03.getByteArray(0, 256);
           requestInfo.szRedirPg03 = redirpg03req; //redirect byte


           Memory mRedirArgs = new Memory(1024); byte[] redirectreq;
           mRedirArgs.setString(0, "");
           redirectreq = mRedirArgs.getByteArray(0, 1024);
           requestInfo.szRedirArgs = redirectreq;  //redirect_info byte


           requestInfo.szQueryString = req_query;

           // Rebuilds the request line in front of the collected headers, for example "GET /a?x=1
           // HTTP/1.1\n" followed by one "name: value" line per header value.
           requestInfo.szRawHeader = req_method+" "+req_url+(req_query == null ? "" : "?"+req_query)+" "+req_protocol+"" + "\n" + req_header.toString();



           //리스트형태의 문자열로 전달시 포인터 크기
           int pointerSize = 0;
           // The stride is the size of one native pointer inside a StringArray, which stores its
           // string pointers back to back.
           if(osBit.equals("64")){
               pointerSize = 8; //64
           }else if (osBit.equals("32")){
               pointerSize = 4; //32
           }

           // StringArray allocates native copies of the names and an array of pointers to them;
           // getPointer(offset) reads the pointer stored at that byte offset. On 64-bit, three
           // headers are read at offsets 0, 8 and 16. The count is capped at the struct array
           // length minus one, so the slot after the last entry is always set to null as a
           // terminator.
           String[] arr_HeaderName = (String[]) List_HeaderName.toArray(new String[0]);
           StringArray strArr_HeaderName = new StringArray(arr_HeaderName);
           // 구조체 배열 크기 내에서 전달하고 마지막은 null 종료 포인터로 설정
           int nameCount = Math.min(arr_HeaderName.length, requestInfo.szHeaderName.length - 1);
           for(int num=0; num < nameCount; num++) {
               // 포인터 크기 64비트 기준 메모리 주소: 0, 8, 16 ...
               requestInfo.szHeaderName[num] = strArr_HeaderName.getPointer(pointerSize * num);
           }
           requestInfo.szHeaderName[nameCount] = null;

           // Values are laid out the same way as the names, so index i of both arrays describes
           // the same header line.
           String[] arr_HeaderValue = (String[]) List_HeaderValue.toArray(new String[0]);
           StringArray strArr_HeaderValue = new StringArray(arr_HeaderValue);
           int valueCount = Math.min(arr_HeaderValue.length, requestInfo.szHeaderValue.length - 1);
           for(int num=0; num < valueCount; num++) {
               requestInfo.szHeaderValue[num] = strArr_HeaderValue.getPointer(pointerSize * num);
           }
           requestInfo.szHeaderValue[valueCount] = null;



       // Besides returning the verdict, this call can fill the three redirect buffers that are
       // decoded just below.
       int CheckPolicyOnPreProc_rtn = libFilter.LIBFILTER_CheckPolicyOnPreProc(requestInfo); // 0=차단 1=통과 2=로그만 남김 3=403에러, 4=리다이렉트, 5=우회처리
    
       //아래 3종류 리다이렉트 정보는 위 호출 이후에 갱신된 데이터를 확인 할 수 있음
        int redirectLength = 0;
        // Each buffer's length is the index of its first NUL byte. For example, "/e.jsp" followed
        // by NUL gives length 6. A buffer that starts with NUL, or that holds no NUL at all,
        // leaves the length at 0 and so gives an empty string; the bytes are decoded with the
        // platform default charset.
        for (int i = 0; i < requestInfo.szRedirPg01.length; i++) {
           if (requestInfo.szRedirPg01[i] == 0) {
               redirectLength = i;
               break;
           }
       }
       if (redirectLength > 0) err404Str = new String(requestInfo.szRedirPg01, 0, redirectLength);
       else err404Str = "";

        redirectLength = 0;
       for (int i = 0; i < requestInfo.szRedirPg02.length; i++) {
           if (requestInfo.szRedirPg02[i] == 0) {
               redirectLength = i;
               break;
           }
       }
       if (redirectLength > 0) err500Str = new String(requestInfo.szRedirPg02, 0, redirectLength);
       else err500Str = "";

        redirectLength = 0;
       for (int i = 0; i < requestInfo.szRedirPg03.length; i++) {
           if (requestInfo.szRedirPg03[i] == 0) {
               redirectLength = i;
               break;
           }
       }
       if (redirectLength > 0) redirectStr = new String(requestInfo.szRedirPg03, 0, redirectLength);
       else redirectStr = "";

       // Only results other than 1 are logged, to keep pass-through requests out of the debug log.
       if(debugMod && !Integer.toString(CheckPolicyOnPreProc_rtn).equals("1") ) libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnPreProc): "+ CheckPolicyOnPreProc_rtn);

       // Result dispatch, repeated after every native request check. Code 0 and any unknown code
       // redirect to the 500 page or to df_errPage; 1, 2 and 5 go on. Code 3 sends 403, but when
       // the response is already committed, or sendError throws, processing goes on. Code 4
       // redirects, or sends 403 when there is no target, but only when the response is not yet
       // committed.
       if(CheckPolicyOnPreProc_rtn == 0){
           if(!err500Str.equals("")) res.sendRedirect(err500Str);
           else res.sendRedirect(df_errPage);
           return;

       }else if(CheckPolicyOnPreProc_rtn == 1 || CheckPolicyOnPreProc_rtn == 2){  //2:로그만 찍고 통과

       }else if(CheckPolicyOnPreProc_rtn == 3){
           if(!res.isCommitted()) {
               try{
                   res.sendError(HttpServletResponse.SC_FORBIDDEN);
                   return;
               }catch(Exception e){

               }
           }
       }else if(CheckPolicyOnPreProc_rtn == 4){
           if(!res.isCommitted()){
               if(!redirectStr.equals("")){
                   res.sendRedirect(redirectStr);
               }else{
                   res.sendError(HttpServletResponse.SC_FORBIDDEN);
               }

               return;
           }
       }else if(CheckPolicyOnPreProc_rtn == 5){ //우회처리시 다음 단계 진행

       }else{
           if(!err500Str.equals("")) res.sendRedirect(err500Str);
           else res.sendRedirect(df_errPage);
           return;
       }

       // The wrapper chosen in the body branch below is the same object later handed to the chain,
       // so the body read for inspection is what the servlet gets.
       int reqBodysize = 0;
       String reqBody = "";
       PostInfo.ByReference postInfo = new PostInfo.ByReference();
       DfHttpServletRequestWrapper reqWrapper = null;
       MultiReadHttpServletRequest multireqWrapper = null;
       UrlencodedWrapper urlreqWrapper = null;

       // Method names are matched case-sensitively here, unlike the method code above, so only an
       // upper-case POST or GET reaches the body checks.
       if(req_method.equals("POST")){ //POST Method
           if(req_content_type.toLowerCase().contains("multipart")){ //multipart 처리 부문
               multireqWrapper = new MultiReadHttpServletRequest(req);
               // Bodies declared at 150,000,000 bytes or more skip every body check and the
               // response capture, and go down the chain at once; a request without Content-Length
               // is not limited.
               if(req_content_length != null && Long.parseLong(req_content_length) >= 150000000){//150MB =150000000
                   if(debugMod) libFilter.LIBFILTER_WriteFilterLogMsg(" >>>>>>>> File size is too large !! <<<<<<<<");
                   filterChain.doFilter(multireqWrapper, res);
                   return;
               }
               // The whole multipart body is read into memory through the wrapper.
               byte[] reqBodyarr=IOUtils.toByteArray(multireqWrapper.getInputStream());

               //postInfo Params
               reqBodysize = reqBodyarr.length;

               // An empty body is sent as a null pointer; otherwise the bytes are copied into
               // native memory that the struct points at.
               if (reqBodyarr.length == 0) {
                 postInfo.pPostData = null;
               } else {
                 Pointer ptr = new Memory(reqBodyarr.length);
                 ptr.write(0, reqBodyarr, 0, reqBodyarr.length);
                 postInfo.pPostData = ptr; //post data - pointer
                 ptr.clear(0);
               }

               reqBody = new String(reqBodyarr);

               if(debugMod) libFilter.LIBFILTER_WriteFilterLogMsg(" boundary: "+req_boundary);


               postInfo.nStartSec = 0; // sec
               postInfo.nStartUSec = 0; //usec
               postInfo.nPostAttackCheck = 0; //0 or 1
               postInfo.nCurRecvLen = 0;
               // The code for the body type comes from the table in the trailing comment:
               // multipart here, urlencoded and the JSON branch further down.
               postInfo.cContentType =1; //1=multipart / 2=post / 3=url / 4=json / 5=xml / 6=nonpost
               // Any Content-Length that reaches this point is below 150,000,000, which fits in an
               // int.
               if(req_content_length != null) postInfo.nContentSize = Integer.parseInt(req_content_length);
               else postInfo.nContentSize = 0;
               //boundary param

               Memory mBoundary = new Memory(256);
               // The boundary is written NUL-terminated into a 256-byte buffer, and its character
               // count goes to nBoundarySize; both are empty for non-multipart bodies.
               byte[] boundaryreq;
               mBoundary.setString(0, req_boundary);
               boundaryreq = mBoundary.getByteArray(0, 256);
               postInfo.szBoundary = boundaryreq;


               postInfo.nBoundarySize = req_boundary.length();
               postInfo.nPostDataSize = reqBodysize;

               // A fresh PostFormData is attached on each request, so nothing from an earlier
               // request is carried over.
               PostFormData postData = new PostFormData(); //formdata 를 담는 구조체
               postInfo.FormData = postData;

               //JNA-call
               int CheckPolicyOnPrePost_rtn = libFilter.LIBFILTER_CheckPolicyOnPrePost(requestInfo, postInfo);
               // PrePost runs before PostData on the same structs. The redirect targets used in
               // both dispatches are the strings decoded after PreProc, because the redirect
               // buffers are not read again after these calls.
               if(debugMod && !Integer.toString(CheckPolicyOnPrePost_rtn).equals("1") ) libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnPrePost): "+ CheckPolicyOnPrePost_rtn);

               if(CheckPolicyOnPrePost_rtn == 0){
                   if(!err500Str.equals("")) res.sendRedirect(err500Str);
                   else res.sendRedirect(df_errPage);
                   return;

               }else if(CheckPolicyOnPrePost_rtn == 1 || CheckPolicyOnPrePost_rtn == 2){

               }else if(CheckPolicyOnPrePost_rtn == 3){
                   if(!res.isCommitted()) {
                       try{
                           res.sendError(HttpServletResponse.SC_FORBIDDEN);
                           return;
                       }catch(Exception e){

                       }
                   }
               }else if(CheckPolicyOnPrePost_rtn == 4){
                   if(!res.isCommitted()){
                       if(!redirectStr.equals("")){
                           res.sendRedirect(redirectStr);
                       }else{
                           res.sendError(HttpServletResponse.SC_FORBIDDEN);
                       }
                       return;
                   }
               }else if(CheckPolicyOnPrePost_rtn == 5){ //우회처리시 다음 단계 진행

               }else{
                   if(!err500Str.equals("")) res.sendRedirect(err500Str);
                    else res.sendRedirect(df_errPage);
                   return;
               }


               //JNA-call
               int CheckPolicyOnPostData_rtn = libFilter.LIBFILTER_CheckPolicyOnPostData(requestInfo, postInfo);
               // The second body check gets the same dispatch; a 403 attempt that fails or meets a
               // committed response lets the request go on to the chain.
               if(debugMod && !Integer.toString(CheckPolicyOnPostData_rtn).equals("1") ) libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnPostData): "+ CheckPolicyOnPostData_rtn);

               if(CheckPolicyOnPostData_rtn == 0){
                   if(!err500Str.equals("")) res.sendRedirect(err500Str);
                   else res.sendRedirect(df_errPage);
                   return;

               }else if(CheckPolicyOnPostData_rtn == 1 || CheckPolicyOnPostData_rtn == 2){

               }else if(CheckPolicyOnPostData_rtn == 3){
                   if(!res.isCommitted()) {
                       try{
                           res.sendError(HttpServletResponse.SC_FORBIDDEN);
                           return;
                       }catch(Exception e){

                       }
                   }
               }else if(CheckPolicyOnPostData_rtn == 4){
                   if(!res.isCommitted()){
                       if(!redirectStr.equals("")){
                           res.sendRedirect(redirectStr);
                       }else{
                           res.sendError(HttpServletResponse.SC_FORBIDDEN);
                       }

                       return;
                   }
               }else if(CheckPolicyOnPostData_rtn == 5){

               }else{
                   if(!err500Str.equals("")) res.sendRedirect(err500Str);
                   else res.sendRedirect(df_errPage);
                   return;
               }



           }else if(req_content_type.toLowerCase().contains("urlencoded")){ //urlencoded data 처리
               // The urlencoded body is parsed into a key/value map with the configured encoding,
               // and each value is cast to String.
               urlreqWrapper = new UrlencodedWrapper(req);

               //데이터 파싱
               Map map = urlreqWrapper.getOrgParameterMap_df(encoding);

               //파라미터 key value 값을 이어붙인다.
               Iterator it = map.entrySet().iterator();

               // Rebuilds the body as key=value pairs joined by '&'. For example, a map {a=1, b=2}
               // gives "a=1&b=2&", which the step below trims to "a=1&b=2".
               StringBuffer sb = new StringBuffer();
               while(it.hasNext()){
                       Map.Entry entry = (Map.Entry)it.next();
                       Object key = entry.getKey();
                       String value = (String)entry.getValue();

                   sb.append((String)key); // key 값
                   sb.append("=");
                   sb.append(value); //value 값
                   sb.append("&");
               }

               reqBody = sb.toString(); //urlencode data
               if(debugMod) libFilter.LIBFILTER_WriteFilterLogMsg(" ## urlencoded str:::  "+ reqBody);

               //SIZE 가져옴(charAt(i) 기준)
               int checkSize = 0;
               for (int i = 0; i < sb.toString().length(); i++){
                   if (sb.toString().charAt(i) >= 44032 && sb.toString().charAt(i) <= 55107) { //한글 영역 44032 ~ 55107
                       checkSize += 3; //한글
                   } else {
                       checkSize += 2; // 영문
                   }
               }
               // Only a non-empty body loses its last character, the trailing '&'; an empty map
               // leaves an empty string.
               if(reqBody.length() > 0){
                   reqBody = reqBody.substring(0, reqBody.length()-1); //마지막 & 자름
               }else{
                   reqBody = reqBody.substring(0, reqBody.length());
               }


               // The byte count uses the platform default charset; one extra byte is allocated for
               // the terminator that setString writes, so an empty body still gets a 1-byte
               // buffer.
               reqBodysize = reqBody.getBytes().length;
               Pointer ptr = null;
               ptr = new Memory(reqBodysize+1); // +1: 널문자 자리
               postInfo.pPostData = ptr; //post data - pointer
               ptr.clear(0);
               ptr.setString(0, reqBody);

               // The rebuilt urlencoded string, not the raw stream, is what the native checks
               // inspect.
               postInfo.cContentType = 3; //1=multipart / 2=post / 3=url / 4=json / 5=xml / 6=nonpost
               postInfo.nStartSec = 0; // sec
               postInfo.nStartUSec = 0; //usec
               postInfo.nPostAttackCheck = 0; //0 or 1
               postInfo.nCurRecvLen = 0;
               if(req_content_length != null) postInfo.nContentSize = Integer.parseInt(req_content_length);
               else postInfo.nContentSize = 0;
               //boundary param

               Memory mBoundary = new Memory(256);
               byte[] boundaryreq;
               mBoundary.setString(0, req_boundary);
               boundaryreq = mBoundary.getByteArray(0, 256);
               postInfo.szBoundary = boundaryreq;



               postInfo.nBoundarySize = req_boundary.length();
               postInfo.nPostDataSize = reqBodysize;

               //postdata 구조체 안의 1차원 배열도 초기화 필요함..
               PostFormData postData = new PostFormData();
               // As in the multipart branch, each request gets its own empty form-data struct.
               postInfo.FormData = postData;

               //JNA-call
               int CheckPolicyOnPrePost_rtn = libFilter.LIBFILTER_CheckPolicyOnPrePost(requestInfo, postInfo);

               // The same two checks and dispatch as for multipart, in the same order: PrePost,
               // then PostData.
               if(debugMod && !Integer.toString(CheckPolicyOnPrePost_rtn).equals("1") ) libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnPrePost): "+ CheckPolicyOnPrePost_rtn);

               if(CheckPolicyOnPrePost_rtn == 0){
                   if(!err500Str.equals("")) res.sendRedirect(err500Str);
                   else res.sendRedirect(df_errPage);
                   return;

               }else if(CheckPolicyOnPrePost_rtn == 1 || CheckPolicyOnPrePost_rtn == 2){

               }else if(CheckPolicyOnPrePost_rtn == 3){
                   if(!res.isCommitted()) {
                       try{
                           res.sendError(HttpServletResponse.SC_FORBIDDEN);
                           return;
                       }catch(Exception e){

                       }
                   }
               }else if(CheckPolicyOnPrePost_rtn == 4){
                   if(!res.isCommitted()){
                       if(!redirectStr.equals("")){
                           res.sendRedirect(redirectStr);
                       }else{
                           res.sendError(HttpServletResponse.SC_FORBIDDEN);
                       }
                       return;
                   }
               }else if(CheckPolicyOnPrePost_rtn == 5){ //우회처리시 다음 단계 진행

               }else{
                   if(!err500Str.equals("")) res.sendRedirect(err500Str);
                   else res.sendRedirect(df_errPage);
                   return;
               }


               //JNA-call
               int CheckPolicyOnPostData_rtn = libFilter.LIBFILTER_CheckPolicyOnPostData(requestInfo, postInfo);

               // A pass result here leads to the chain call with urlreqWrapper and a capturing
               // response.
               if(debugMod && !Integer.toString(CheckPolicyOnPostData_rtn).equals("1") ) libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnPostData): "+ CheckPolicyOnPostData_rtn);

               if(CheckPolicyOnPostData_rtn == 0){
                   if(!err500Str.equals("")) res.sendRedirect(err500Str);
                   else res.sendRedirect(df_errPage);
                   return;

               }else if(CheckPolicyOnPostData_rtn == 1 || CheckPolicyOnPostData_rtn == 2){

               }else if(CheckPolicyOnPostData_rtn == 3){
                   if(!res.isCommitted()) {
                       try{
                           res.sendError(HttpServletResponse.SC_FORBIDDEN);
                           return;
                       }catch(Exception e){

                       }
                   }
               }else if(CheckPolicyOnPostData_rtn == 4){
                   if(!res.isCommitted()){
                       if(!redirectStr.equals("")){
                           res.sendRedirect(redirectStr);
                       }else{
                           res.sendError(HttpServletResponse.SC_FORBIDDEN);
                       }

                       return;
                   }
               }else if(CheckPolicyOnPostData_rtn == 5){

               }else{
                   if(!err500Str.equals("")) res.sendRedirect(err500Str);
                   else res.sendRedirect(df_errPage);
                   return;
               }

           }else{
               //JSON type 처리
               reqWrapper = new DfHttpServletRequestWrapper(req);

               //URL-decode 처리 (request message String 타입일때 데이터를 디코딩해줌)
               String deStr = reqWrapper.getBody();
               // Every '%' is escaped to "%25" before decoding, so percent sequences come through
               // as literal text and only '+' turns into a space. For example, "a%20b+c" becomes
               // "a%2520b+c" and then "a%20b c". An unknown ori_encoding rethrows, which ends
               // doFilter with that exception.
               if(deStr != null && !deStr.equals("")){
                   try {
                       reqBody = URLDecoder.decode(deStr.replace("%", "%25"), ori_encoding);
                   } catch (UnsupportedEncodingException e) {
                       throw e;
                   }
               }else{
                   reqBody = "";
               }

               if(debugMod) libFilter.LIBFILTER_WriteFilterLogMsg("JSON-DATA(POST, "+ori_encoding+") :: "+reqBody);
               // The decoded body is also printed to stdout whether or not debugMod is on.
               System.out.println("JSON-DATA(POST, "+ori_encoding+") :: "+reqBody);
               //SIZE 가져옴
               int checkSize = 0;
               for (int i = 0; i < reqBody.length(); i++){
                   if (reqBody.charAt(i) >= 44032 && reqBody.charAt(i) <= 55107) { //한글 영역 44032 ~ 55107
                       checkSize += 3; //한글
                   } else {
                       checkSize += 2; // 영문
                   }
               }
               // As in the urlencoded branch, the native buffer is sized from the default-charset
               // byte length plus one byte for the terminator.
               reqBodysize = reqBody.getBytes().length;
               Pointer ptr = null;
               ptr = new Memory(reqBodysize+1); // +1: 널문자 자리
               postInfo.pPostData = ptr; //post data - pointer
               ptr.clear(0);
               ptr.setString(0, reqBody);

               // POST bodies that are neither multipart nor urlencoded all take this code from the
               // table above.
               postInfo.cContentType = 5; //1=multipart / 2=post / 3=url / 4=json / 5=xml / 6=nonpost
               postInfo.nStartSec = 0; // sec
               postInfo.nStartUSec = 0; //usec
               postInfo.nPostAttackCheck = 0; //0 or 1
               postInfo.nCurRecvLen = 0;
               if(req_content_length != null) postInfo.nContentSize = Integer.parseInt(req_content_length);
               else postInfo.nContentSize = 0;
               //boundary param

               Memory mBoundary = new Memory(256);
               byte[] boundaryreq;
               mBoundary.setString(0, req_boundary);
               boundaryreq = mBoundary.getByteArray(0, 256);
               postInfo.szBoundary = boundaryreq;



               postInfo.nBoundarySize = req_boundary.length();
               postInfo.nPostDataSize = reqBodysize;

               //postdata 구조체 안의 1차원 배열도 초기화 필요함..
               PostFormData postData = new PostFormData();
               postInfo.FormData = postData;


               //JNA-call
               int CheckPolicyOnPrePost_rtn = libFilter.LIBFILTER_CheckPolicyOnPrePost(requestInfo, postInfo);

               // The same dispatch follows; after a pass, reqWrapper goes down the chain so the
               // servlet still gets the body that was read here.
               if(debugMod && !Integer.toString(CheckPolicyOnPrePost_rtn).equals("1") ) libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnPrePost): "+ CheckPolicyOnPrePost_rtn);

               if(CheckPolicyOnPrePost_rtn == 0){
                   if(!err500Str.equals("")) res.sendRedirect(err500Str);
                   else res.sendRedirect(df_errPage);
                   return;

               }else if(CheckPolicyOnPrePost_rtn == 1 || CheckPolicyOnPrePost_rtn == 2){

               }else if(CheckPolicyOnPrePost_rtn == 3){
                   if(!res.isCommitted()) {
                       try{
                           res.sendError(HttpServletResponse.SC_FORBIDDEN);
                           return;
                       }catch(Exception e){

                       }
                   }
               }else if(CheckPolicyOnPrePost_rtn == 4){
                   if(!res.isCommitted()){
                       if(!redirectStr.equals("")){
                           res.sendRedirect(redirectStr);
                       }else{
                           res.sendError(HttpServletResponse.SC_FORBIDDEN);
                       }
                       return;
                   }
               }else if(CheckPolicyOnPrePost_rtn == 5){ //우회처리시 다음 단계 진행

               }else{
                   if(!err500Str.equals("")) res.sendRedirect(err500Str);
                   else res.sendRedirect(df_errPage);
                   return;
               }


               //JNA-call
               int CheckPolicyOnPostData_rtn = libFilter.LIBFILTER_CheckPolicyOnPostData(requestInfo, postInfo);

               if(debugMod && !Integer.toString(CheckPolicyOnPostData_rtn).equals("1") ) libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnPostData): "+ CheckPolicyOnPostData_rtn);

               if(CheckPolicyOnPostData_rtn == 0){
                   if(!err500Str.equals("")) res.sendRedirect(err500Str);
                   else res.sendRedirect(df_errPage);
                   return;

               }else if(CheckPolicyOnPostData_rtn == 1 || CheckPolicyOnPostData_rtn == 2){

               }else if(CheckPolicyOnPostData_rtn == 3){
                   if(!res.isCommitted()) {
                       try{
                           res.sendError(HttpServletResponse.SC_FORBIDDEN);
                           return;
                       }catch(Exception e){

                       }
                   }
               }else if(CheckPolicyOnPostData_rtn == 4){
                   if(!res.isCommitted()){
                       if(!redirectStr.equals("")){
                           res.sendRedirect(redirectStr);
                       }else{
                           res.sendError(HttpServletResponse.SC_FORBIDDEN);
                       }

                       return;
                   }
               }else if(CheckPolicyOnPostData_rtn == 5){

               }else{
                   if(!err500Str.equals("")) res.sendRedirect(err500Str);
                   else res.sendRedirect(df_errPage);
                   return;
               }

           }

       }else if(req_method.equals("GET")){

           // A GET goes through the body checks only when its content type mentions json; any
           // other GET goes to the chain with only PreProc applied.
           if(req_content_type.toLowerCase().contains("json")){
               reqWrapper = new DfHttpServletRequestWrapper(req);

               //URL-decode 처리 (request message String 타입일때 데이터를 디코딩해줌)
               String deStr = reqWrapper.getBody();
               if(deStr != null && !deStr.equals("")){
                   try {
                       // The same '%' escaping as in the POST branch: only '+' is decoded, and
                       // percent sequences stay literal.
                       reqBody = URLDecoder.decode(deStr.replace("%", "%25"), ori_encoding);
                   } catch (UnsupportedEncodingException e) {
                       throw e;
                   }
               }else{
                   reqBody = "";
               }

               if(debugMod) libFilter.LIBFILTER_WriteFilterLogMsg("JSON-DATA(GET, "+ori_encoding+") :: "+reqBody);
               System.out.println("JSON-DATA(POST, "+ori_encoding+") :: "+reqBody);
               //SIZE 가져옴
               int checkSize = 0;
               for (int i = 0; i < reqBody.length(); i++){
                   if (reqBody.charAt(i) >= 44032 && reqBody.charAt(i) <= 55107) { //한글 영역 44032 ~ 55107
                       checkSize += 3; //한글
                   } else {
                       checkSize += 2; // 영문
                   }
               }
               reqBodysize = reqBody.getBytes().length;
               Pointer ptr = null;
               ptr = new Memory(reqBodysize+1); // +1: 널문자 자리
               postInfo.pPostData = ptr; //post data - pointer
               ptr.clear(0);
               ptr.setString(0, reqBody);

               // The JSON GET body is sent with the same code and layout as a JSON POST body.
               postInfo.cContentType = 5; //1=multipart / 2=post / 3=url / 4=json / 5=xml / 6=nonpost
               postInfo.nStartSec = 0; // sec
               postInfo.nStartUSec = 0; //usec
               postInfo.nPostAttackCheck = 0; //0 or 1
               postInfo.nCurRecvLen = 0;
               if(req_content_length != null) postInfo.nContentSize = Integer.parseInt(req_content_length);
               else postInfo.nContentSize = 0;
               //boundary param

               Memory mBoundary = new Memory(256);
               byte[] boundaryreq;
               mBoundary.setString(0, req_boundary);
               boundaryreq = mBoundary.getByteArray(0, 256);
               postInfo.szBoundary = boundaryreq;



               postInfo.nBoundarySize = req_boundary.length();
               postInfo.nPostDataSize = reqBodysize;

               //postdata 구조체 안의 1차원 배열도 초기화 필요함..
               PostFormData postData = new PostFormData();
               postInfo.FormData = postData;


               //JNA-call
               int CheckPolicyOnPrePost_rtn = libFilter.LIBFILTER_CheckPolicyOnPrePost(requestInfo, postInfo);

               // The dispatch is the same as in the POST branches.
               if(debugMod && !Integer.toString(CheckPolicyOnPrePost_rtn).equals("1") ) libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnPrePost): "+ CheckPolicyOnPrePost_rtn);

               if(CheckPolicyOnPrePost_rtn == 0){
                   if(!err500Str.equals("")) res.sendRedirect(err500Str);
                   else res.sendRedirect(df_errPage);
                   return;

               }else if(CheckPolicyOnPrePost_rtn == 1 || CheckPolicyOnPrePost_rtn == 2){

               }else if(CheckPolicyOnPrePost_rtn == 3){
                   if(!res.isCommitted()) {
                       try{
                           res.sendError(HttpServletResponse.SC_FORBIDDEN);
                           return;
                       }catch(Exception e){

                       }
                   }
               }else if(CheckPolicyOnPrePost_rtn == 4){
                   if(!res.isCommitted()){
                       if(!redirectStr.equals("")){
                           res.sendRedirect(redirectStr);
                       }else{
                           res.sendError(HttpServletResponse.SC_FORBIDDEN);
                       }
                       return;
                   }
               }else if(CheckPolicyOnPrePost_rtn == 5){ //우회처리시 다음 단계 진행

               }else{
                   if(!err500Str.equals("")) res.sendRedirect(err500Str);
                   else res.sendRedirect(df_errPage);
                   return;
               }


               //JNA-call
               int CheckPolicyOnPostData_rtn = libFilter.LIBFILTER_CheckPolicyOnPostData(requestInfo, postInfo);

               if(debugMod && !Integer.toString(CheckPolicyOnPostData_rtn).equals("1") ) libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnPostData): "+ CheckPolicyOnPostData_rtn);

               if(CheckPolicyOnPostData_rtn == 0){
                   if(!err500Str.equals("")) res.sendRedirect(err500Str);
                   else res.sendRedirect(df_errPage);
                   return;

               }else if(CheckPolicyOnPostData_rtn == 1 || CheckPolicyOnPostData_rtn == 2){

               }else if(CheckPolicyOnPostData_rtn == 3){
                   if(!res.isCommitted()) {
                       try{
                           res.sendError(HttpServletResponse.SC_FORBIDDEN);
                           return;
                       }catch(Exception e){

                       }
                   }
               }else if(CheckPolicyOnPostData_rtn == 4){
                   if(!res.isCommitted()){
                       if(!redirectStr.equals("")){
                           res.sendRedirect(redirectStr);
                       }else{
                           res.sendError(HttpServletResponse.SC_FORBIDDEN);
                       }

                       return;
                   }
               }else if(CheckPolicyOnPostData_rtn == 5){

               }else{
                   if(!err500Str.equals("")) res.sendRedirect(err500Str);
                   else res.sendRedirect(df_errPage);
                   return;
               }
           }
       }else{
           // Methods other than GET and POST get no body check and are only logged.
           if(debugMod) libFilter.LIBFILTER_WriteFilterLogMsg("not supported method [" + req_method + "]");
       }



       DfResponseWrapper responseCopy = null;

       if(req_method.equals("POST")){
           // The capturing wrapper keeps the servlet's output from reaching the client directly;
           // this filter writes it out after the response checks.
           responseCopy = new DfResponseWrapper(res);

           if(req_content_type.toLowerCase().contains("multipart")){ //multipart 처리 부문
               // Multipart bodies at or over the limit already returned earlier, so this test
               // passes for every request that reaches it.
               if(req_content_length == null || Long.parseLong(req_content_length) < 150000000){//150MB =150000000
                   filterChain.doFilter(multireqWrapper, responseCopy);
               }
           }else if(req_content_type.toLowerCase().contains("urlencoded")){
               filterChain.doFilter(urlreqWrapper, responseCopy);
           }else{
               // reqWrapper was set in the JSON branch, which every other POST content type takes.
               filterChain.doFilter(reqWrapper, responseCopy);
           }

       }else if(req_method.equals("GET")){
           responseCopy = new DfResponseWrapper(res);

           if(req_content_type.toLowerCase().contains("json")){
               filterChain.doFilter(reqWrapper, responseCopy);
           }else {
               // A plain GET keeps the original request, but its output is still captured and
               // checked.
               filterChain.doFilter(req, responseCopy);
           }
       }else{
           if(debugMod) libFilter.LIBFILTER_WriteFilterLogMsg("not supported method [" + req_method + "]");
        // Other methods, such as HEAD or PUT, go through with the real response and return before
        // any response check.
        filterChain.doFilter(req, res);
        return; //응답 캡처 대상이 아니므로 응답 검사 없이 종료
       }

       // --------------------------------------------------------------------------------------------------------
       
       
      
       
       String res_content_type = "";

			
		//필수 항목 추가
		requestInfo.nHttpStatus = 200; //response http_status
		// nHttpStatus is set to 200 whatever status the servlet set; the captured body is passed
		// as a String.
		requestInfo.szResponseBody = responseCopy.getCaptureAsString(); //response body
		// Both size fields get the byte length of the captured text in the platform default
		// charset.
		requestInfo.nContentSize = requestInfo.szResponseBody.getBytes().length;
		requestInfo.nResponseBodySize = requestInfo.szResponseBody.getBytes().length; //client 에 전달되는 content 길이
		res_content_type = responseCopy.getContentType();
		
		// The response content type replaces the request content type in szContentType; when the
		// servlet set none, an empty buffer is sent and res_content_type becomes "" for the writes
		// below.
		if(res_content_type != null){
			Memory mContentType2 = new Memory(256);
            byte[] contypereq;
            mContentType2.setString(0, res_content_type);
            contypereq = mContentType2.getByteArray(0, 256);
            requestInfo.szContentType = contypereq;
		}else{
			res_content_type = "";
			Memory mContentType2 = new Memory(256);
			byte[] contypereq;
			mContentType2.setString(0, "");
			contypereq = mContentType2.getByteArray(0, 256);
			requestInfo.szContentType = contypereq;
		}
		if(debugMod && res_content_type != null && !res_content_type.equals("")) {
			libFilter.LIBFILTER_WriteFilterLogMsg(" Response CONTENT-TYPE - {"+res_content_type+"}");
		}
		
		// This result is only logged; the code below does not branch on it.
		int CheckPolicyOnSendResponse_rtn = libFilter.LIBFILTER_CheckPolicyOnSendResponse(requestInfo);
		
		if( debugMod && !Integer.toString(CheckPolicyOnSendResponse_rtn).equals("1") ) {
			libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnSendResponse): "+ CheckPolicyOnSendResponse_rtn);
		}
		
		//5-1 header
		//- 5개 * 20	//이름사이즈
		//- 5개 * 100	//값사이즈
		//객체 생성
		String[] arrExName = new String[5]; 

		// The native library can return up to five extra headers, with names in 20-byte slots and
		// values in 100-byte slots of flat arrays. Each slot is rebuilt one byte per char,
		// dropping only NUL bytes, since casting a negative byte to char gives a large positive
		// value. For example, a slot holding "X-A" and then NULs gives "X-A".
		for(int i=0; i < 5; i++){ // 반복구간
			StringBuffer sb = new StringBuffer();
			for(int j=0; j < 20; j++){
				if((char)requestInfo.szExHeadName[(i*20)+j] > 0 ){
					sb.append((char)requestInfo.szExHeadName[(i*20)+j]); //헤더 이름 담는 부분
				}
			}
			
			arrExName[i] = sb.toString();
		}
		
		//5-1 header value
		//객체 생성
		String[] arrExVal = new String[5]; 

		// Value slot i lines up with name slot i, at offset i*100.
		for(int i=0; i < 5; i++){ // 반복구간
			StringBuffer sb = new StringBuffer();
			for(int j=0; j < 100; j++){
				if((char)requestInfo.szExHeadValue[(i*100)+j] > 0 ){
					sb.append((char)requestInfo.szExHeadValue[(i*100)+j]); //헤더 값 담는 부분
				}
			}
			
			arrExVal[i] = sb.toString();
		}
		
		for(int i=0; i < 5; i++){
			
			
			// Slots with empty names are skipped; the headers are set on the real response, before
			// the captured body is written to it.
			if(!arrExName[i].equals("") && arrExName[i] != null){
				res.setHeader(arrExName[i], arrExVal[i]);
			}			
		}
		
		//encoding 탐지를 위한 설정
		res.setCharacterEncoding(ori_encoding);
		
		//0=차단 1=통과 2=로그만 남김 3=403에러, 4=리다이렉트, 5=우회처리
		//5-2 rawData 관련 처리
		int CheckPolicyOnSendRawData_rtn = libFilter.LIBFILTER_CheckPolicyOnSendRawData(requestInfo, 1);
		// The SendRawData result, called with flag 1, alone decides how the captured body is
		// written out.
		if(debugMod && !Integer.toString(CheckPolicyOnSendRawData_rtn).equals("1") ) {
			libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnSendRawData): "+ CheckPolicyOnSendRawData_rtn);
		}
		
		
		// result_str only feeds the debug log; the bytes written below come from the capture, not
		// from this field.
		String result_str = requestInfo.szResponseBody;
		
      if(debugMod) libFilter.LIBFILTER_WriteFilterLogMsg(result_str);

      // For the wasType literal tested here, the write goes ahead without checking isCommitted.
      // Code 3 sends 403, code 4 redirects to redirectStr, and every other code, 0 included,
      // writes the captured bytes with the captured content type.
      if(wasType.equals("WEBSPHERE")){

          if(CheckPolicyOnSendRawData_rtn == 5){
              if (!res_content_type.equals("")) res.setContentType(res_content_type);
              res.getOutputStream().write(responseCopy.getCaptureAsBytes());
          }else if(CheckPolicyOnSendRawData_rtn == 3){
              res.sendError(HttpServletResponse.SC_FORBIDDEN);
              return;
          }else if(CheckPolicyOnSendRawData_rtn == 4){
              res.sendRedirect(redirectStr);
              return;
          }else{
              if (!res_content_type.equals("")) res.setContentType(res_content_type);
              res.getOutputStream().write(responseCopy.getCaptureAsBytes());
          }
          // The method ends here so the isCommitted branch below never runs for this wasType.
          return;

      }else{
          // When the response is already committed, nothing is written and the captured output is
          // dropped.
          if(!res.isCommitted()) {
              if(CheckPolicyOnSendRawData_rtn == 5){
                  if (!res_content_type.equals("")) res.setContentType(res_content_type);
                  res.getOutputStream().write(responseCopy.getCaptureAsBytes());
              }else if(CheckPolicyOnSendRawData_rtn == 3){
                  res.sendError(HttpServletResponse.SC_FORBIDDEN);
                  return;
              }else if(CheckPolicyOnSendRawData_rtn == 4){
                  res.sendRedirect(redirectStr);
                  return;
              }else{
                  if (!res_content_type.equals("")) res.setContentType(res_content_type);
                  res.getOutputStream().write(responseCopy.getCaptureAsBytes());
              }
          }
      }
	} 

	/**
	 * Nothing to release; the native handle stays with NativeLoader.
	 */
	@Override
	public void destroy() {
	}

	/**
	 * Zeroes the four control flags, hands the library a 120-byte buffer made of three 40-byte
	 * slots, and reads back up to three real-IP header names. Each slot starts as null, so string
	 * concatenation gives "null" plus the characters: a slot holding X-Real-IP becomes
	 * "nullX-Real-IP", and an empty slot stays null. A result other than 1 returns the array with
	 * all three entries null.
	 */
	public String[] checkAgentProperties(LibFilterI libFilter, ExportPropertyStruct.ByReference exportProperty){ //에이전트 기본 설정에서 real ip 헤더명 목록(3개)을 가져옴
        
        exportProperty.setnIsRun(0);
        exportProperty.setnBypass(0);
        exportProperty.setnControlFlag(0);
        exportProperty.setnIsDebug(0);
        
        String[] realIpList = new String[3];
        // Slot k covers bytes 40*k to 40*k+39; all 120 bytes start at zero.
        byte[] temp = new byte[120];
		for(int i=0; i<40; i++){
            temp[i]=0;
		}
        for(int t=40; t<80; t++){
            temp[t]=0;
		}
        for(int t=80; t<120; t++){
            temp[t]=0;
		}
        exportProperty.setSzRealIP(temp);
        

        // Returns 1 on success; only then are the slots read.
        int property_rtn = libFilter.LIBFILTER_GetDefaultProperty(exportProperty);   //저장된 초기 설정값을 가져옴
        
        if(property_rtn ==1){ //성공

			for(int i=0; i<40; i++){
                // Only positive bytes are kept, so NUL padding and any non-ASCII byte are dropped
                // from the header name.
                if(exportProperty.szRealIP[i] > 0){
                    realIpList[0] = realIpList[0]+ (char) exportProperty.szRealIP[i];
                }
            }

            for(int i=40; i<80; i++){
                if(exportProperty.szRealIP[i] > 0){
                    realIpList[1] = realIpList[1]+ (char) exportProperty.szRealIP[i];
                }
            }

            for(int i=80; i<120; i++){
                if(exportProperty.szRealIP[i] > 0){
                    realIpList[2] = realIpList[2]+ (char) exportProperty.szRealIP[i];
                }
            }
        	return realIpList;
        }else{
            return realIpList;
        }

    }

	
}
