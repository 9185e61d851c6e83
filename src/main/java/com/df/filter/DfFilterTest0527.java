/*
 * Servlet filter that sends each request, and the response it produces, through a native
 * inspection library reached over JNA (LibFilterI from NativeLoader). doFilter re-reads a
 * line-based config file when FileCheckUtil reports a change and skips inspection for excluded
 * extensions. Otherwise it fills a RequestInfoStruct and calls the library in stages: headers
 * (CheckPolicyOnPreProc), then the body for POST/PUT (CheckPolicyOnPrePost,
 * CheckPolicyOnPostData), then the captured downstream response (CheckPolicyOnSendResponse,
 * CheckPolicyOnSendRawData). Each verdict goes through checkResult, which may redirect or send 403
 * but does not stop doFilter, so later steps check res.isCommitted(). Encoding, debug mode and
 * excluded extensions live in the DfGlobalStored singleton, while wasType, osName, osBit and
 * df_errPage are instance fields kept between requests.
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
 * init and destroy are empty, so all setup, including locating and parsing the config file,
 * happens lazily inside doFilter on each request.
 */
public class DfFilterTest0527 implements Filter {


    FilterConfig filterConfig = null;
    /**
     * Empty until the first doFilter call, which sets it from os.name to the Windows or Unix
     * config.xml path; later calls reuse that path.
     */
    String configFilePath = "";
    /**
     * Copied from DfGlobalStored at the start of each doFilter, before config.xml may be re-read,
     * so a debug change in the file takes effect from the next request on.
     */
    boolean debugMod=false;
    int action=0;
    /**
     * Set to "win" or "linux" together with configFilePath; the "win" value selects the encoding
     * branch used when rebuilding form-encoded bodies.
     */
    String osName = "";
    /**
     * Overwritten from sun.arch.data.model on every request; "64" or "32" sets the pointer stride
     * used to walk the JNA StringArray of header names and values.
     */
    String osBit = "64";
    /**
     * Filled only when config.xml is re-read. An upper-cased value of "RESIN" selects
     * DfResponseWrapperResin; anything else, including the initial empty string, selects
     * DfResponseWrapperEtc.
     */
    String wasType = "";
    /**
     * Fallback redirect target for error verdicts in checkResult, rebuilt on each request as the
     * context path plus "/DfError", e.g. "/app/DfError".
     */
    String df_errPage="";


    @Override
    public void init(FilterConfig config) throws ServletException {

    }

    /**
     * Runs one request through these steps in order: config refresh, header check, optional body
     * checks, downstream chain, response checks, then writing the final body. Requests with an
     * excluded extension skip all of this and go straight down the chain. The client receives the
     * captured body as written by this method rather than by downstream code, unless a verdict has
     * already committed the response with a redirect or an error.
     */
    @Override // 필터의 주요 작업
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {


        // This binding serves both the debug logging and every policy check in this method and in
        // checkAgentProperties.
        LibFilterI libFilter = NativeLoader.getInstance();
        String encoding = "";
        String webType="PC";
        String err500Str="";
        String err404Str="";
        String redirectStr="";
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse res = (HttpServletResponse) response;


        DfHttpServletRequestWrapper requestWrapper = null;
        UrlencodedWrapper reqWrapper2 = null;
        MultiReadHttpServletRequest multireqWrapper = null;
        DfResponseWrapperResin resinResWrapper = null;
        DfResponseWrapperEtc etcResWrapper = null;



        // A null encoding means none has been stored yet, so the JVM's file.encoding is used and
        // stored, and later requests skip this fallback.
        encoding = DfGlobalStored.getInstance().getEncoding();
        debugMod = DfGlobalStored.getInstance().isDebugMod();


        if (encoding == null) {
            encoding  =  System.getProperty("file.encoding");
            DfGlobalStored.getInstance().setEncoding(encoding);
        }


        // config.xml 파일 경로
        if(configFilePath.equals("")){

            // Any OS name that lowercases to a "window" prefix uses the Windows path; every other
            // OS uses the Unix-style path.
            if(System.getProperty("os.name").toLowerCase().startsWith("window")) {
                configFilePath="C:\\DeepFinder\\conf\\config.xml";
                osName="win";
            }else {
                configFilePath="/usr/local/deepfinder/conf/config.xml";
                osName="linux";
            }
        }


        osBit = System.getProperty("sun.arch.data.model");


        // Substrings matched against the lowercased User-Agent; the first match marks the request
        // as MOBILE. webType is only written to the debug log.
        String filter = "iphone|ipod|android|windows ce|blackberry|symbian|windows phone|webos|opera mini|opera mobi|polaris|iemobile|lgtelecom|nokia|sonyericsson|lg|samsung|unavailable|okhttp/3.12.1";
        String[] filters = filter.split("\\|");
        if(req.getHeader("User-Agent")!=null) {

            for(String tmp : filters) {
                if(req.getHeader("User-Agent").toLowerCase().indexOf(tmp)!= -1) {
                    webType="MOBILE";
                    break;
                }
            }

        }else {
            webType="PC";
        }

        // config.xml 수정일자가 변경되었을 경우 에만 갱신하는 부분 - WAS 재 시작 필요 없음.
        FileCheckUtil fcu = new FileCheckUtil();
        // The file is parsed again only when modifyDateChk returns true for this path; otherwise
        // the DfGlobalStored values and wasType from the last parse stay in effect.
        boolean isModified = fcu.modifyDateChk(configFilePath);
        if(isModified) {

            // config.xml 로드하여 글로벌 변수에 값넣기
            BufferedReader in = null;
            try {
                in = new BufferedReader(new FileReader(configFilePath));
                String s;
                // Parsing is line based. A line matches a key when it contains that key anywhere,
                // and its value is the text between the first and second '=', with double quotes
                // removed and whitespace trimmed. Example: wastype = "resin" gives "RESIN".
                while ((s = in.readLine()) != null) {
                    if (s.contains("wastype")) {
                        wasType = s.split("=")[1].replace("\"", "").trim().toUpperCase();
                    }

                    // A line mentioning debug turns debug mode on if it contains the digit 1
                    // anywhere, as in debug="1", and turns it off otherwise.
                    if (s.contains("debug")) {
                        if(s.contains("1")) {
                            DfGlobalStored.getInstance().setDebugMod(true);
                        }else {
                            DfGlobalStored.getInstance().setDebugMod(false);
                        }
                    }


                    // The stored encoding is replaced only when the configured name differs
                    // ignoring case. The local variable is updated as well, so this request
                    // already uses the new name.
                    if (s.contains("filter_encoding") && !encoding.toLowerCase().equals(s.split("=")[1].replace("\"", "").trim().toLowerCase())) {
                        encoding = s.split("=")[1].replace("\"", "").trim();
                        DfGlobalStored.getInstance().setEncoding(s.split("=")[1].replace("\"", "").trim());

                    }

                    // The excluded-extension list is cleared and refilled from a comma list that
                    // is lowercased as a whole: except_ext="GIF,Png" stores "gif" and "png".
                    // Entries are split on commas and are not trimmed one by one.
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

        if(debugMod)libFilter.LIBFILTER_WriteFilterLogMsg("======================================       REQUEST       ======================================");

        if(debugMod&&!wasType.equals(""))libFilter.LIBFILTER_WriteFilterLogMsg(" WasType: {"+wasType+"}");
        if(debugMod)libFilter.LIBFILTER_WriteFilterLogMsg(" WebType: {"+webType+"}");

        // The request fields gathered below are later copied into fixed-size byte buffers of
        // RequestInfoStruct.
        int req_urlsize=0;
        byte req_method_type=0;

        String req_domain="";
        String req_remote_ip="";
        String req_remote_ip_org="";
        String req_method="";
        String req_url="";
        String req_content_type="";
        String req_referer="";
        String req_query="";
        String req_cookie="";
        String req_boundary="";
        String req_protocol="";
        String req_content_length="";


        /********************************** Request Header 추출 ******************************************/

        req_method=req.getMethod();
        req_protocol=req.getProtocol();
        req_url=req.getRequestURI();
        req_urlsize=req_url.length();
        req_domain=req.getHeader("host");
        req_remote_ip_org=req.getRemoteAddr();
        req_remote_ip=req.getRemoteAddr();
        df_errPage=req.getContextPath()+"/DfError";
        req_query = req.getQueryString();
        req_referer= req.getHeader("referer");
        req_content_length= req.getHeader("content-length");
        // Referer and host default to empty strings, so the later length checks and
        // Memory.setString calls never receive null.
        if(req_referer==null) {
            req_referer="";
        }
        if(req_domain==null) {
            req_domain="";
        }
        req_content_type=req.getHeader("content-type");
        req_cookie= req.getHeader("cookie");



        if(debugMod)libFilter.LIBFILTER_WriteFilterLogMsg(" Request METHOD: {"+req.getMethod()+"} URI:{"+req.getRequestURI()+"  (LEN : "+req_urlsize+" )}  ");
        if(debugMod)libFilter.LIBFILTER_WriteFilterLogMsg(" Request PROTOCOL - {"+req.getProtocol()+"} ");
        if(debugMod)libFilter.LIBFILTER_WriteFilterLogMsg(" Request QUERY - {"+req.getQueryString()+"} ");

        ExportPropertyStruct.ByReference exportProperty = new ExportPropertyStruct.ByReference();
        // Each of the three slots is null when unset. A set slot holds a header name carrying a
        // leading "null" text, as explained at checkAgentProperties.
        String[] realIpList = checkAgentProperties(libFilter,exportProperty);	// 프로퍼티 조회 (readline 최대 3줄 구분시 처리)
        for(int iptext = 0; iptext<realIpList.length; iptext++) {	//실 사용자 ip 로그 출력
            if(realIpList[iptext]!=null) {
                if(debugMod)libFilter.LIBFILTER_WriteFilterLogMsg(" Real ip Text: {"+realIpList[iptext]+"}");
            }
        }


        // 확장자가 js,css,swf 인 경우
        boolean extchk_flg = false;		//기본 미검출
        // Path parameters after ';' are removed before the extension is taken, so
        // "/a/app.js;jsessionid=X1" yields "js". A path with no dot yields the whole path, e.g.
        // "/a/list", which matches no extension.
        String extPath=req_url.replaceAll(";[^/]*", "");
        String ext=extPath.substring(extPath.lastIndexOf(".")+1, extPath.length());
        if(ext.contains("?")) {
            ext = ext.split("\\?")[0];
        }
        ext= ext.toLowerCase();

        // ext is never null at this point. An empty ext, as for a path ending in '.', leaves
        // extchk_flg false, so the request is inspected.
        if(!(ext==null) && !(ext.equals(""))) {

            // 사전 등록된 확장자명과 비교
            List<String> extList = DfGlobalStored.getInstance().getExceptExt();
            // The configured list is checked first; the built-in css, js and swf defaults are used
            // only when no configured entry matched.
            if(extList.size()>0) {
                for(int chkext=0; chkext<extList.size(); chkext++) {
                    if(!(extList.get(chkext) ==null) && !(extList.get(chkext).equals(""))) {
                        if(ext.equals(extList.get(chkext))) {
                            extchk_flg = true;
                            break;
                        }
                    }
                }
            }

            // 설정서 미등록시 기본 확장자와 비교
            if(!extchk_flg) {
                if(ext.equals("css") || ext.equals("js")) {
                    extchk_flg = true;
                }
                // req_referer was replaced with "" when the header was absent, so this test is
                // true for every swf request.
                if((req_referer!=null) && ext.equals("swf")) {
                    extchk_flg = true;
                }
            }
        }

        // extchk_flg true marks an excluded resource: no wrappers and no engine calls, only the
        // plain chain call in the final else branch.
        if(!extchk_flg) {
            // req_header gets one "Name: value" line per header value. The two lists stay
            // index-aligned, so a header sent twice appears twice in each.
            StringBuffer req_header = new StringBuffer();

            ArrayList List_HeaderName = new ArrayList();
            ArrayList List_HeaderValue = new ArrayList();

            // LB 경유시 실 사용자 ip
            Map<String, String> realIpListMap = new HashMap<>();

            Enumeration<String> requestHeaderNames = req.getHeaderNames();
            while (requestHeaderNames.hasMoreElements()) {
                String headerName = requestHeaderNames.nextElement();
                Enumeration<String> headers = req.getHeaders(headerName);
                while (headers.hasMoreElements()) {
                    String headerValue = headers.nextElement();
                    req_header.append(headerName+": ");
                    req_header.append(headerValue+"\n");
                    List_HeaderName.add(headerName);
                    List_HeaderValue.add(headerValue);

                    // LB 경유시 실 사용자 ip
                    for(int i=0; i<realIpList.length; i++) {
                        if(!(realIpList[i]==null) && !(headerName==null)) {
                            // Header names are matched against the configured names ignoring case,
                            // after the leading "null" text is stripped. For a value such as "X,
                            // Y", only the text before the first comma, "X", is kept, and it is
                            // not trimmed.
                            if(realIpList[i].replace("null", "").equalsIgnoreCase(headerName)) {
                                if(headerValue.contains(",")) {
                                    req_remote_ip = headerValue.split(",")[0];
                                }else {
                                    req_remote_ip = headerValue;
                                }

                                // The map is keyed by the lowercased header name. After this loop
                                // req_remote_ip holds the last match; the loop below picks again
                                // by configured slot order.
                                realIpListMap.put(headerName.toLowerCase(), req_remote_ip);
                            }
                        }
                    }

                    if(debugMod)libFilter.LIBFILTER_WriteFilterLogMsg(" Request HEADER [] - {"+headerName+"} : {"+headerValue+"} ");

                }
            }
            // LB 경유시 실 사용자 ip
            for(int q=0; q<realIpList.length; q++) {
                // Walks the configured names in slot order and takes the first one with a
                // non-empty value, so slot 0 wins over slots 1 and 2 when several of these headers
                // are present.
                if(realIpList[q]!=null) {

                    String tmpKey = realIpList[q].replace("null", "");	// 초기값 null 문자열 제거
                    String tmpValue = realIpListMap.get(tmpKey);
                    if(!(tmpValue==null) && !(tmpValue.equals(""))) {
                        req_remote_ip = tmpValue;
                        break;
                    }

                }
            }
            // With no usable real-IP header, the container's remote address is used.
            if((req_remote_ip==null) || req_remote_ip.equals("")) {
                req_remote_ip = req_remote_ip_org;
            }

            RequestInfoStruct.ByReference requestInfo = new RequestInfoStruct.ByReference();


            if(!(req_content_type==null)) {
                if(req_content_type.contains("multipart/form-data")){
                    // The boundary is the text after the first '=' in the second ';'-separated
                    // part: "multipart/form-data; boundary=AbC" gives "AbC".
                    req_boundary=req_content_type.split(";")[1].split("=")[1];
                }
            }else {
                req_content_type="";
            }

            // Method codes passed to the engine: GET 1, POST 2, HEAD 3, and 0 for every other
            // method, PUT included.
            if(!(req_method==null)) {

                if(req_method.toUpperCase().equals("GET")) {
                    req_method_type = 0x01;		// GET_REQ	(0x01)
                }else if(req_method.toUpperCase().equals("POST")){
                    req_method_type = 0x02;		// POST_REQ	(0x02)
                }else if(req_method.toUpperCase().equals("HEAD")){
                    req_method_type = 0x03;		// HEAD_REQ	(0x03)
                }else {
                    req_method_type = 0x00;
                }
            }else {
                req_method_type = 0x00;
            }



            // nUrlLineSize is the URI length in characters, taken before any truncation below.
            requestInfo.nUrlLineSize = req_urlsize;
            requestInfo.cMethod = req_method_type;


            // Each fixed field goes through a JNA Memory of the field's size. The text is cut to
            // size-1 characters so that setString's terminating NUL fits, then getByteArray copies
            // the whole buffer into the struct. Example: a 200-character host is cut to 127
            // characters plus a NUL in 128 bytes.
            Memory mDomain = new Memory(128);
            if(req_domain.length()> 127) {
                req_domain=req_domain.substring(0, 127);
            }
            mDomain.setString(0, req_domain);
            requestInfo.szDomain = mDomain.getByteArray(0, 128);


            // The remote-IP buffer holds 20 characters plus the NUL.
            Memory mRemoteIP = new Memory(21);
            if(req_remote_ip.length()> 20) {
                req_remote_ip=req_remote_ip.substring(0, 20);
            }
            mRemoteIP.setString(0, req_remote_ip);
            requestInfo.szRemoteIP = mRemoteIP.getByteArray(0, 21);


            Memory mMethod = new Memory(16);
            if(req_method.length() > 15) {
                req_method=req_method.substring(0, 15);
            }
            mMethod.setString(0, req_method);
            requestInfo.szMethod = mMethod.getByteArray(0, 16);

            Memory mFixedURI = new Memory(2560);
            if(req_url.length() > 2559) {
                req_url=req_url.substring(0, 2559);
            }
            mFixedURI.setString(0, req_url);
            requestInfo.szFixedURI = mFixedURI.getByteArray(0, 2560);

            // A zero-filled buffer for a field this method never sets.
            Memory mRealFileName = new Memory(1024);
            mRealFileName.setString(0, "");
            requestInfo.szRealFileName = mRealFileName.getByteArray(0, 1024);

            Memory mContentType = new Memory(256);
            if(req_content_type.length()>255) {
                req_content_type=req_content_type.substring(0, 255);
            }
            mContentType.setString(0, req_content_type);
            requestInfo.szContentType = mContentType.getByteArray(0, 256);

            Memory mRequestURI = new Memory(4096);
            // The engine receives the path plus the query, e.g. "/a/b.do?x=1", capped at 4095
            // characters, while szFixedURI holds the path alone.
            String mRequestURIStr = req_query == null ? req_url : req_url+"?"+req_query;
            if(mRequestURIStr.length() > 4095) {
                mRequestURIStr=mRequestURIStr.substring(0, 4095);
            }
            mRequestURI.setString(0, mRequestURIStr);
            requestInfo.szRequestURI = mRequestURI.getByteArray(0, 4096);

            // Cookie and query string are assigned as Java strings instead of fixed buffers, and
            // they are not truncated.
            requestInfo.szCookie = req_cookie;


            Memory mReferer = new Memory(1024);


            if(req_referer.length() > 1023) {
                req_referer=req_referer.substring(0, 1023);
            }
            mReferer.setString(0, req_referer);
            requestInfo.szReferer = mReferer.getByteArray(0, 1024);

            // The three redirect-page buffers start empty. The engine may fill them during
            // LIBFILTER_CheckPolicyOnPreProc, and they are read back right after that call.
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


            // Rebuilds the request as text: the request line, a newline, then the header lines,
            // e.g. "GET /a?x=1 HTTP/1.1\nHost: h\n".
            requestInfo.szRawHeader = ""+req_method+" "+req_url+(req_query == null ? "" : "?"+req_query)+" "+req_protocol+"\n"+req_header.toString();


            // StringArray stores its char* elements back to back, so element num sits at offset
            // num times the native pointer size.
            int pointerSize = 0;
            if (osBit.equals("64")) {
                pointerSize = 8;
            } else if (osBit.equals("32")) {
                pointerSize = 4;
            }

            // StringArray copies each header name into native memory, and the struct's pointer
            // slots are filled from its elements.
            String[] arr_HeaderName = (String[]) List_HeaderName.toArray(new String[0]);
            StringArray strArr_HeaderName = new StringArray(arr_HeaderName);


            // 마지막 null 종료 포인터까지 복사
            int headerNameCount = Math.min(arr_HeaderName.length, requestInfo.szHeaderName.length - 1);
            // Only the first slots-1 headers are passed, so one slot always remains for the
            // terminating null; any headers beyond that are not passed.
            for(int num = 0; num < headerNameCount; num++) {
                requestInfo.szHeaderName[num] = strArr_HeaderName.getPointer(pointerSize * num);
            }
            // The slot after the last copied pointer is set to null to mark the end of the list.
            requestInfo.szHeaderName[headerNameCount] = null;


            String[] arr_HeaderValue = (String[]) List_HeaderValue.toArray(new String[0]);
            StringArray strArr_HeaderValue = new StringArray(arr_HeaderValue);
            // Values are bounded the same way, so names and values stay paired slot by slot
            // because both lists have the same length.
            int headerValueCount = Math.min(arr_HeaderValue.length, requestInfo.szHeaderValue.length - 1);
            for(int num = 0; num < headerValueCount; num++) {
                requestInfo.szHeaderValue[num] = strArr_HeaderValue.getPointer(pointerSize * num);
            }
            requestInfo.szHeaderValue[headerValueCount] = null;


            // First engine check, on the request line and headers only; it may also fill the
            // redirect-page buffers.
            int CheckPolicyOnPreProc_rtn =	libFilter.LIBFILTER_CheckPolicyOnPreProc(requestInfo);


            // 엔진이 채워준 리다이렉트 페이지 (null 종료 문자열)
            int redirectLength = 0;

            // Each redirect buffer is a NUL-terminated C string, and the first zero byte gives its
            // length. A buffer that starts with NUL, or has no NUL at all, leaves the length at 0
            // and the page empty.
            for(int i=0; i < requestInfo.szRedirPg01.length; i++) {

                if(requestInfo.szRedirPg01[i] == 0 ){
                    redirectLength = i;
                    break;
                }
            }

            if(redirectLength > 0 ) {
                // szRedirPg01 becomes err404Str, szRedirPg02 err500Str and szRedirPg03
                // redirectStr, each decoded with the platform default charset.
                err404Str = new String(requestInfo.szRedirPg01, 0, redirectLength);
            }else {
                err404Str = "";
            }


            redirectLength = 0;
            for(int i=0; i < requestInfo.szRedirPg02.length; i++) {

                if(requestInfo.szRedirPg02[i] == 0 ){
                    redirectLength = i;
                    break;
                }
            }

            if(redirectLength > 0 ) {
                err500Str = new String(requestInfo.szRedirPg02, 0, redirectLength);
            }else {
                err500Str = "";
            }

            redirectLength = 0;
            for(int i=0; i < requestInfo.szRedirPg03.length; i++) {

                if(requestInfo.szRedirPg03[i] == 0 ){
                    redirectLength = i;
                    break;
                }
            }

            if(redirectLength > 0 ) {
                redirectStr = new String(requestInfo.szRedirPg03, 0, redirectLength);
            }else {
                redirectStr = "";
            }


            // Verdict 1 means pass, so only other verdicts are logged.
            if(debugMod) if(!Integer.toString(CheckPolicyOnPreProc_rtn).equals("1")) libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnPreProc): "+CheckPolicyOnPreProc_rtn);
            // checkResult may redirect or send 403 but returns nothing, so doFilter continues. The
            // committed response is what keeps the downstream chain from running further down.
            checkResult(CheckPolicyOnPreProc_rtn, res, err500Str, redirectStr);



            // proc_type selects the body handling. 1 reads the raw body (POST or PUT with a
            // multipart, xml, json or text type, or GET with json). 2 rebuilds a form body from
            // the parameters (any other POST or PUT type, including none). 3 skips body
            // inspection. Example: POST with application/x-www-form-urlencoded gives 2.
            int proc_type=1;

            if(req.getMethod().equalsIgnoreCase("POST") || req.getMethod().equalsIgnoreCase("PUT")) {

                if((req_content_type.toLowerCase().contains("multi")) || (req_content_type.toLowerCase().contains("xml")) || (req_content_type.toLowerCase().contains("json")) || (req_content_type.toLowerCase().contains("text"))) {

                    proc_type=1;

                }
                else {

                    proc_type=2;

                }




            }
            else if(req.getMethod().equalsIgnoreCase("GET") && (req_content_type.toLowerCase().contains("json"))) {
                proc_type=1;
            }
            else {
                proc_type=3;
            }


            if(debugMod) {
                libFilter.LIBFILTER_WriteFilterLogMsg(" proc_type: {"+proc_type+"} content_type: {"+req_content_type+"} method: {"+req.getMethod()+"}");
            }


            // reqBodysize ends up as the byte length reported to the engine in nPostDataSize.
            int reqBodysize = 0;
            String reqBody = "";

            PostInfo.ByReference postInfo = new PostInfo.ByReference();

            if(proc_type==1 || proc_type==2) {

                if(proc_type==1) {

                    if(req_content_type.toLowerCase().contains("json")) {

                        // The JSON body is read through DfHttpServletRequestWrapper, and req is
                        // switched to that wrapper, so later code and the chain are given the
                        // wrapper instead of the original request.
                        requestWrapper = new DfHttpServletRequestWrapper(req);

                        String deStr = requestWrapper.getBody();
                        req = requestWrapper;
                        if(debugMod) libFilter.LIBFILTER_WriteFilterLogMsg(" proc_type: {"+proc_type+"}  QueryString: {"+deStr+"}");

                        if((deStr == null) || deStr.equals("")) {
                            reqBody="";
                        }else {
                            try {
                                // Every '%' is first escaped to "%25", so decoding only turns '+'
                                // into a space and leaves percent sequences as literal text:
                                // "a%41+b" becomes "a%41 b".
                                reqBody = URLDecoder.decode(deStr.replace("%", "%25"), encoding);
                            } catch (UnsupportedEncodingException e) {
                                throw e;
                            }
                        }


                        // Byte counts here use the platform default charset.
                        reqBodysize = reqBody.getBytes().length;
                        if(reqBody.getBytes().length == 0) {
                            postInfo.pPostData = null; //포스트 데이터
                        }else {

                            // The body is copied into native memory without a NUL terminator; the
                            // engine gets its length through nPostDataSize.
                            Pointer ptr = new Memory(reqBody.getBytes().length);
                            ptr.write(0, reqBody.getBytes(), 0, reqBody.getBytes().length);
                            postInfo.pPostData = ptr; //포스트 데이터
                            // clear(0) zeroes zero bytes, so the copied body is left unchanged.
                            ptr.clear(0);

                        }

                    }else {
                        // multi + multi 외의 것들 처리


                        multireqWrapper= new MultiReadHttpServletRequest(req);

                        // 150000000 byte 이상은 검사 없이 통과
                        if(req_content_length != null && Long.parseLong(req_content_length) >= 150000000) {
                            if(debugMod) libFilter.LIBFILTER_WriteFilterLogMsg(" >>>>>>>> File size is too large !! <<<<<<<<");
                            // A body declared at 150000000 bytes or more is passed down through
                            // the wrapper with no body check and no response inspection, and
                            // doFilter returns at once.
                            filterChain.doFilter(multireqWrapper, res);
                            return;
                        }

                        // The whole body is read into memory. req now refers to multireqWrapper,
                        // the same wrapper that goes down the chain in the POST forwarding below.
                        byte[] reqBodyarr = IOUtils.toByteArray(multireqWrapper.getInputStream());
                        req = multireqWrapper;

                        reqBodysize = reqBodyarr.length;


                        if(reqBodyarr.length == 0) {
                            postInfo.pPostData = null; //포스트 데이터
                        }else {

                            Pointer ptr = new Memory(reqBodyarr.length);
                            ptr.write(0, reqBodyarr, 0, reqBodyarr.length);
                            postInfo.pPostData = ptr; //포스트 데이터
                            ptr.clear(0);

                        }

                        reqBody = new String(reqBodyarr);

                    }


                    // Content type codes for the engine: multipart 1, xml 4, json 5, and 6 for
                    // anything else. The checks run in this order, so a type that names both multi
                    // and xml gets 1. Form posts get 3 further down.
                    if(req_content_type.toLowerCase().contains("multi")) {
                        postInfo.cContentType= 0x01;
                    }else if(req_content_type.toLowerCase().contains("xml")){
                        postInfo.cContentType= 0x04;
                    }else if(req_content_type.toLowerCase().contains("json")){
                        postInfo.cContentType= 0x05;
                    }else {
                        postInfo.cContentType= 0x06;
                    }

                }
        else if (proc_type == 2) {
                    // For form posts, the body is rebuilt from getOrgParameterMap instead of being
                    // read raw, as "key=value&" per key and with only the first value of each key.
                    // Example: a=[1] and b=[2,3] give "a=1&b=2&", in the map's iteration order.
                    reqWrapper2 = new UrlencodedWrapper(req);

                    Map map = reqWrapper2.getOrgParameterMap();
                    Iterator it = map.entrySet().iterator();
                    StringBuffer sb = new StringBuffer();

                    while (it.hasNext()) {
                        Map.Entry entry = (Map.Entry) it.next();
                        Object key = entry.getKey();
                        String[] value = (String[]) entry.getValue();
                        sb.append((String) key);
                        sb.append("=");
                        sb.append(value[0]);
                        sb.append("&");
                    }

                    int bodySize_utf = 0;
                    try {
                        bodySize_utf = reqBody.getBytes("utf-8").length;	//post data size utf 기준
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // On Windows, underscores are removed from the encoding name (e.g. "X_Y"
                    // becomes "XY") and the text is round-tripped through that charset; characters
                    // the charset cannot encode come back as replacement characters.
                    if(osName.equals("win")) {
                        encoding=encoding.replace("_", "");

                        reqBody = new String(sb.toString().getBytes(encoding), encoding);

                    }else {
                        // On other systems, when the request declares no character encoding, each
                        // character is taken back to its ISO-8859-1 byte and the bytes are decoded
                        // as EUC-KR. When an encoding is declared, the text is kept as built.
                        reqBody = req.getCharacterEncoding() == null ? new String(sb.toString().getBytes("8859_1"), "euc-kr") : sb.toString();	//linux, unix
                    }

                    if(debugMod) {

                        libFilter.LIBFILTER_WriteFilterLogMsg(" proc_type: {"+proc_type+"}  ReqBody: {"+reqBody+"}");
                    }

                    // 한글 음절은 3byte, 그 외는 2byte 로 크기 계산
                    int checkSize =0;
                    for(int i=0; i < sb.toString().length(); i++) {
                        if(sb.toString().charAt(i)>=(char)0xAC00 && sb.toString().charAt(i)<=(char)0xD743) {
                            checkSize +=3;
                        }else {	checkSize+=2;	}
                    }

                    // 마지막 '&' 제거
                    if(reqBody.length()>0) {
                        // Drops the trailing '&': "a=1&b=2&" becomes "a=1&b=2". An empty map
                        // leaves "" unchanged through the else branch.
                        reqBody = reqBody.substring(0, reqBody.length()-1);
                    }
                    else {
                        reqBody = reqBody.substring(0, reqBody.length());
                    }

                    reqBodysize = reqBody.getBytes().length;

                    Pointer ptr = null;
                    // The extra byte holds the NUL that setString appends, so this body reaches
                    // the engine as a C string. reqBodysize, counted in the platform default
                    // charset, leaves the NUL out.
                    ptr = new Memory(reqBodysize+1);
                    postInfo.pPostData = ptr; //포스트 데이터
                    ptr.clear(0);
                    ptr.setString(0, reqBody);

                    postInfo.cContentType= 0x03;

                }


                if(debugMod) {
                    libFilter.LIBFILTER_WriteFilterLogMsg(" boundary: "+req_boundary);
                }

                // The receive counters start at zero because the body is already fully in memory.
                postInfo.nStartSec = 0;		// 0 초기화
                postInfo.nStartUSec = 0;
                postInfo.nPostAttackCheck = 0;
                postInfo.nCurRecvLen = 0;

                if(!(req_content_length ==null)) {
                    // nContentSize is the declared Content-Length, or 0 when the header is absent.
                    // A non-numeric header makes parseInt throw NumberFormatException.
                    postInfo.nContentSize = Integer.parseInt(req_content_length);
                }else {
                    postInfo.nContentSize = 0;
                }

                // The boundary is empty unless the content type was multipart.
                Memory mBoundary = new Memory(256);
                mBoundary.setString(0, req_boundary);
                postInfo.szBoundary = mBoundary.getByteArray(0, 256);

                postInfo.nBoundarySize = req_boundary.length();
                postInfo.nPostDataSize = reqBodysize;


                // A newly constructed PostFormData is attached to postInfo before the body checks.
                PostFormData postData = new PostFormData();
                postInfo.FormData = postData;

                // The two body checks run in sequence: CheckPolicyOnPrePost with the request and
                // body metadata, then CheckPolicyOnPostData. Each verdict goes through
                // checkResult, and the second check runs even if the first one committed a
                // redirect or a 403.
                int CheckPolicyOnPrePost_rtn = libFilter.LIBFILTER_CheckPolicyOnPrePost(requestInfo, postInfo);


                if(debugMod) if(!Integer.toString(CheckPolicyOnPrePost_rtn).equals("1")) libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnPrePost): "+CheckPolicyOnPrePost_rtn);
                checkResult(CheckPolicyOnPrePost_rtn, res, err500Str, redirectStr);




                int CheckPolicyOnPostData_rtn = libFilter.LIBFILTER_CheckPolicyOnPostData(requestInfo, postInfo);

                if(debugMod) if(!Integer.toString(CheckPolicyOnPostData_rtn).equals("1")) libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnPostData): "+CheckPolicyOnPostData_rtn);
                checkResult(CheckPolicyOnPostData_rtn, res, err500Str, redirectStr);


            }


            // WAS타입 결정
            if(wasType.equals("RESIN")) {
                // Downstream output is written into this wrapper instead of the client response,
                // so its body can be inspected by the engine before anything is sent.
                resinResWrapper = new DfResponseWrapperResin(res);
            }else {
               etcResWrapper = new DfResponseWrapperEtc(res);
            }

            // POST requests are forwarded with the wrapper that already consumed the body:
            // requestWrapper for JSON, multireqWrapper for other raw bodies and reqWrapper2 for
            // form posts. A response already committed by checkResult skips the chain.
            if(req_method.equalsIgnoreCase("POST") ) {
                if(!res.isCommitted()) {
                    if(proc_type==1) {
                        if(req_content_type.toLowerCase().contains("json")) {
                            if(wasType.equals("RESIN")) {
                                // req was reassigned to requestWrapper when the JSON body was
                                // read, so both branches pass the same wrapper.
                                filterChain.doFilter(req, resinResWrapper);
                            }else {
                                filterChain.doFilter(requestWrapper, etcResWrapper);
                            }

                        }
                        else {
                            if(req_content_type.toLowerCase().contains("multi")) {
                                if(wasType.equals("RESIN")) {
                                    filterChain.doFilter(multireqWrapper, resinResWrapper);
                                }else {
                                    filterChain.doFilter(multireqWrapper, etcResWrapper);
                                }

                            }else {
                                if(wasType.equals("RESIN")) {
                                    filterChain.doFilter(multireqWrapper, resinResWrapper);
                                }else {
                                    filterChain.doFilter(multireqWrapper, etcResWrapper);
                                }

                            }

                        }
                    }
                    else if(proc_type==2) {
                        if(wasType.equals("RESIN")) {
                            filterChain.doFilter(reqWrapper2, resinResWrapper);
                        }else {
                            filterChain.doFilter(reqWrapper2, etcResWrapper);
                        }

                    }
                    else {
                        if(wasType.equals("RESIN")) {
                            filterChain.doFilter(reqWrapper2, resinResWrapper);
                        }else {
                            filterChain.doFilter(reqWrapper2, etcResWrapper);
                        }

                    }
                }
            }
            else {
                //get 등 다른 메소드
                if(!res.isCommitted()) {
                    // Other methods pass req, which is the body wrapper when proc_type 1
                    // reassigned it and the original request otherwise.
                    if(wasType.equals("RESIN")) {
                        filterChain.doFilter(req, resinResWrapper);
                    }else {
                        filterChain.doFilter(req, etcResWrapper);
                    }

                }

            }



            String res_content_type="";


            // The status reported to the engine is always 200, whatever status downstream code
            // set.
            requestInfo.nHttpStatus = 200;


            if(wasType.equals("RESIN")) {
                // The captured downstream body becomes szResponseBody. nContentSize and
                // nResponseBodySize both hold its byte length in the platform default charset.
                requestInfo.szResponseBody = resinResWrapper.getCaptureAsString();
            }else {
                requestInfo.szResponseBody = etcResWrapper.toString();
            }
            requestInfo.nContentSize = requestInfo.szResponseBody.getBytes().length;


            //response 처리 후
            if(wasType.equals("RESIN")) {
                res_content_type = resinResWrapper.getContentType();
            }else {
                res_content_type = etcResWrapper.getContentType();
            }

            requestInfo.nResponseBodySize = requestInfo.szResponseBody.getBytes().length;


            if(debugMod) libFilter.LIBFILTER_WriteFilterLogMsg(" Response content-type: {"+res_content_type+"}");


            // szContentType now carries the response content type in place of the request's; a
            // null type is sent as an empty string.
            if(!(res_content_type==null)) {
                Memory mContentType2 = new Memory(256);
                mContentType2.setString(0, res_content_type);
                requestInfo.szContentType = mContentType2.getByteArray(0, 256);
            }
            else {
                res_content_type="";
                Memory mContentType2 = new Memory(256);
                mContentType2.setString(0, "");
                requestInfo.szContentType = mContentType2.getByteArray(0, 256);
            }


            // This verdict is only written to the debug log and is not passed to checkResult.
            int CheckPolicyOnSendResponse_rtn =	libFilter.LIBFILTER_CheckPolicyOnSendResponse(requestInfo);

            if(debugMod) if(!Integer.toString(CheckPolicyOnSendResponse_rtn).equals("1")) libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnSendResponse): "+CheckPolicyOnSendResponse_rtn);

            // 엔진이 지정한 추가 응답 헤더 (이름 20byte * 5, 값 100byte * 5)
            String[] arrExName = new String[5];
            // The engine returns up to five extra response headers in flat arrays: name slot i
            // spans bytes i*20 to i*20+19, and value slot i spans bytes i*100 to i*100+99. Every
            // zero byte is skipped, not only the terminator, and each byte is cast straight to a
            // char, so only ASCII bytes come out as the same characters.
            for(int i=0; i<5; i++) {
                StringBuffer sb = new StringBuffer();
                for(int j=0; j<20; j++) {
                    if((char)requestInfo.szExHeadName[i*20+j] > '\0') {
                        sb.append((char)requestInfo.szExHeadName[i*20+j]);
                    }
                }
                arrExName[i] = sb.toString();
            }

            String[] arrExVal = new String[5];
            for(int i=0; i<5; i++) {
                StringBuffer sb = new StringBuffer();
                for(int j=0; j<100; j++) {
                    if((char)requestInfo.szExHeadValue[i*100+j] > '\0') {
                        sb.append((char)requestInfo.szExHeadValue[i*100+j]);
                    }
                }
                arrExVal[i] = sb.toString();
            }

            // Slots with an empty name are skipped. The others are set on the real response before
            // any body is written.
            for(int i=0; i<5; i++) {
                if(!arrExName[i].equals("") && arrExName[i]!=null) {
                    res.setHeader(arrExName[i], arrExVal[i]);
                }
            }

            int CheckPolicyOnSendRawData_rtn;


            // Last engine check on the response, called with flag 1. result_str is read from
            // szResponseBody after this call, and it is what gets written for text responses.
            CheckPolicyOnSendRawData_rtn = libFilter.LIBFILTER_CheckPolicyOnSendRawData(requestInfo, 1);


            if(debugMod) if(!Integer.toString(CheckPolicyOnSendRawData_rtn).equals("1")) libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnSendRawData): "+CheckPolicyOnSendRawData_rtn);
            String result_str = requestInfo.szResponseBody;

            if(!res.isCommitted()) {
                // Verdict 5 writes result_str, 3 sends 403, and 4 redirects to redirectStr from
                // the header stage. Any other verdict picks text or bytes by request and response
                // type below.
                if (CheckPolicyOnSendRawData_rtn == 0x05) {
                    res.getWriter().write(result_str);
                } else if (CheckPolicyOnSendRawData_rtn == 0x03) {
                    res.sendError(HttpServletResponse.SC_FORBIDDEN);	//403에러 응답
                    return;
                } else if (CheckPolicyOnSendRawData_rtn == 0x04) {
                    res.sendRedirect(redirectStr);
                    return;
                } else {
                    if(!res.isCommitted()) {

                        // Multipart requests and POST requests always get result_str as text
                        // through getWriter, whatever the response type.
                        if (req_content_type.toLowerCase().contains("multi")) {
                            res.getWriter().write(result_str);
                        } else if (req_method.equals("POST")) {
                            res.getWriter().write(result_str);
                        }
                        else if (res_content_type.toLowerCase().contains("image")
                                || res_content_type.toLowerCase().contains("video")
                                || res_content_type.toLowerCase().contains("audio")
                                || res_content_type.toLowerCase().contains("application")) {
                            // Image, video, audio and any application type are copied from the
                            // wrapper's captured bytes instead of result_str.
                            res.getOutputStream().write((wasType.equals("RESIN") ? resinResWrapper : etcResWrapper).getCaptureAsBytes());
                        }
                        else {

                            // For the remaining types, a Content-Disposition containing
                            // "attachment" sends the captured bytes. Any other value, or no
                            // header, sends result_str as text.
                            if(wasType.equals("RESIN")) {
                                String contentDisposition = resinResWrapper.getHeader("Content-Disposition");
                                if(!(contentDisposition==null)) {
                                    if(contentDisposition.toLowerCase().contains("attachment")) {
                                        // 다운로드 응답
                                        res.getOutputStream().write(resinResWrapper.getCaptureAsBytes());
                                    }else {
                                        res.getWriter().write(result_str);
                                    }
                                }else {
                                    // 다운 로드 아닌 일반 응답인경우
                                    res.getWriter().write(result_str);
                                }
                            }else {
                                String contentDisposition = etcResWrapper.getHeader("Content-Disposition");
                                if(!(contentDisposition==null)) {
                                    if(contentDisposition.toLowerCase().contains("attachment")) {
                                        // 다운로드 응답
                                        res.getOutputStream().write(etcResWrapper.getCaptureAsBytes());
                                    }else {
                                        res.getWriter().write(result_str);
                                    }
                                }else {
                                    // 다운 로드 아닌 일반 응답인경우
                                    res.getWriter().write(result_str);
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
        else {
            // 검사 제외 확장자
            if(debugMod)libFilter.LIBFILTER_WriteFilterLogMsg(" >>>>>>>> Except Inspection URI: ("+req.getMethod()+") "+req.getRequestURI()+" <<<<<<<<");
            // Excluded resources go down the chain with the original request and response,
            // unwrapped and unchecked.
            filterChain.doFilter(req, res);
        }



        if(debugMod)libFilter.LIBFILTER_WriteFilterLogMsg("=================================================================================================\n\n");

    }


    @Override
    public void destroy() {

    }



    /**
     * Acts on one engine verdict. 0 and any unknown code redirect to err500Str, or to df_errPage
     * when err500Str is empty. 1, 2 and 5 do nothing. 3 sends 403 unless the response is
     * committed. 4 redirects to redirectStr, or sends 403 when it is empty. Nothing is returned,
     * so the caller keeps going and relies on res.isCommitted() to know a response was sent.
     */
    public void checkResult(int action, HttpServletResponse res, String err500Str, String redirectStr) {

        try {

            // Action
            if(action==0x00) {
                // 판정: 알수 없음(판정 오류)
                // 처리: 500 에러페이지 이동

                if(!err500Str.equals("")) {
                    // This branch and the default branch do not check isCommitted. A redirect on a
                    // committed response throws IllegalStateException, which the outer catch
                    // prints.
                    res.sendRedirect(err500Str);
                }
                else {
                    res.sendRedirect(df_errPage);
                }
                return;
            }
            else if(action==0x01) {
                // 판정: 보안적합
                // 처리: 패킷통과
                return;
            }

            else if(action==0x02) {
                // 판정: 주의
                // 처리: 특이사항 없이 패킷통과

                return;
            }

            else if(action==0x03) {
                // 판정: 침입
                // 처리: 403 에러 응답

                if (res.isCommitted()) {
                    return;
                }
                // Exceptions from this sendError are swallowed here. In the other branches they
                // reach the outer catch and are printed.
                try {
                    res.sendError(HttpServletResponse.SC_FORBIDDEN);	//403에러 응답
                }
                catch(Exception e) {
                }

                return;

            }

            else if(action==0x04) {
                // 판정: 침입
                // 처리: 사전 등록된 URL로 이동

                if (res.isCommitted()) {
                    return;
                }

                if(!redirectStr.equals("")) {
                    res.sendRedirect(redirectStr);
                }
                else {
                    res.sendError(HttpServletResponse.SC_FORBIDDEN);
                }
                return;

            }

            else if(action==0x05) {
                // 처리: 별도 처리 없음

                return;
            }


            else {
                // 판정: 알수 없음(판정 오류)
                // 처리: 500 에러페이지 이동

                if(!err500Str.equals("")) {
                    res.sendRedirect(err500Str);
                }
                else {
                    res.sendRedirect(df_errPage);
                }
                return;
            }

        }catch(Exception e) {
            e.printStackTrace();
        }

    } //end check



    /**
     * Resets the engine property flags and the 120-byte real-IP buffer, asks the engine for its
     * default properties, and splits szRealIP into three 40-byte slots, one header name each. A
     * slot whose bytes are all zero stays null. Because += on a null String starts from "null", a
     * slot holding X-Forwarded-For comes back as "nullX-Forwarded-For", and callers strip the
     * "null" text. If GetDefaultProperty does not return 1, all three elements are null.
     */
    public String[] checkAgentProperties(LibFilterI libFilter, ExportPropertyStruct.ByReference exportProperty) {

        exportProperty.setnIsRun(0);			// 엔진 처리 여부 초기화
        exportProperty.setnBypass(0);			// 우회 처리 여부 초기화
        exportProperty.setnControlFlag(0);		// 탐지 여부 초기화
        exportProperty.setnIsDebug(0);			// 디버깅 여부
        String[] realIpList = new String[3];           //사용자 real ip


        // Three 40-byte slots laid end to end: bytes 0-39, 40-79 and 80-119.
        byte[] temp = new byte[40*3];        // 실 사용자 ip 최대 40byte * 3줄

        // A new byte array already starts zeroed; these loops zero each slot explicitly before the
        // buffer is passed to setSzRealIP.
        for(int i=0; i<40; i++) {
            temp[i] = 0;
        }

        for(int t=40; t<80; t++) {
            temp[t] = 0;
        }

        for(int t=80; t<120; t++) {
            temp[t] = 0;
        }

        exportProperty.setSzRealIP(temp);		//real ip 초기화


        // *** 프로퍼티 확인
        int property_rtn =  libFilter.LIBFILTER_GetDefaultProperty(exportProperty);       // 필터 정책 설정 조회


        // A return of 1 means the engine filled exportProperty; any other value returns the list
        // with every element null.
        if(property_rtn == 1) {

            for(int i=0; i<40; i++) {
                // Bytes are compared as signed values, so zero bytes and bytes of 0x80 and above
                // are both skipped; the rest are appended as chars.
                if(exportProperty.szRealIP[i]>0)	realIpList[0] += (char)exportProperty.szRealIP[i];
            }
            for(int i=40; i<80; i++) {
                if(exportProperty.szRealIP[i]>0)	realIpList[1] += (char)exportProperty.szRealIP[i];
            }

            for(int i=80; i<120; i++) {
                if(exportProperty.szRealIP[i]>0)	realIpList[2] += (char)exportProperty.szRealIP[i];
            }


            return realIpList;

        }
        else {
            return realIpList;
        }

    }

}
