/*
 * Servlet filter that sends each HTTP request, and for most requests its body and response,
 * through a native policy library called via JNA. Each doFilter call first rereads a key=value
 * config file when the file check reports a change, and stores the encoding, debug flag, excluded
 * extensions and blocking mode in the shared DfGlobalStored singleton. It then classifies the
 * client, picks the real client IP from configured headers, packs request fields into fixed-size
 * byte buffers of a RequestInfoStruct, and calls the pre-processing check. For POST and JSON GET
 * it fills a PostInfo and runs two body checks, then runs the rest of the chain against a
 * capturing response wrapper. The captured response goes through two more checks, and the filter
 * writes the final body itself.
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
 * 해당 클래스는 필터 클래스로서 요청을 전처리하고 응답에 대한 후 처리를 수행
 * */
public class DfFilter0626 implements Filter {

	/**
	 * Only prints every JVM system property to standard output at startup; the FilterConfig is not
	 * read, and all real setup happens lazily inside doFilter.
	 */
	@Override
	public void init(FilterConfig config) throws ServletException {
		// Paired with the loop below, this dumps the whole property table, so the log at startup
		// lists every key and value visible to the JVM.
		System.out.println("###### DeepFinder init-infos ######");
		Properties props = System.getProperties();
		Enumeration e = props.propertyNames();
		while(e.hasMoreElements()){
			String key = (String) e.nextElement();
			String val = props.getProperty(key);
			System.out.println("  ##  " + key + " = " + val);
		}
	}

	// 필터 설정에 사용할 디버깅 모드
	boolean debugMod = false;

	/**
	 * No setup here; the instance fields keep their declared defaults until the first doFilter
	 * call fills them.
	 */
	public DfFilter0626() {
	}
	
	// 필터 설정 인코딩
	private String encoding = "";
	
	// config.xml 경로
	String configFilePath = "";
	
	// 서버 OS 구분
	String osName = "";
	
	// 서버 OS jvm 32 or 64 bit
	String osBit = "64";
	
	
	// 서버 WAS 타입
	String wasType = "";

	// 차단 방법 
	String r_type = "";
	
	
	/**
	 * Rebuilt on every request as the context path plus "/DfError", for example "/shop/DfError"
	 * when the context path is "/shop". It is the redirect target whenever the library supplies no
	 * error page of its own.
	 */
	String df_errPage = ""; // 함수에러

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
			throws IOException, ServletException {
		// 요청마다의 값: 필터 인스턴스 하나가 모든 요청을 동시에 처리
		// 초기 요청 인코딩 저장
		String ori_encoding = "";
		// 접근 단말 구분
		String webType = "PC";
		// These three are filled after the first native check from the redirect buffers the
		// library writes into requestInfo; an empty string means the library supplied no page.
		String err500Str = ""; // 500
		String err404Str = ""; // 404
		String redirectStr = ""; // 정책위반
		// 필터 설정 인코딩
		
		encoding = DfGlobalStored.getInstance().getEncoding();
		// Read from the singleton before the config file is reread below, so a changed debug
		// setting in the file only affects this field from the next request on.
		debugMod = DfGlobalStored.getInstance().isDebugMod();
		// The local r_type may stay null or empty here even after the stored default is set; it
		// gets a real value only when the config block below runs.
		r_type = DfGlobalStored.getInstance().getR_type();
		
		// r_type 미설정 시 기본값
		if(r_type == null || r_type.equals("")){
			// Writes the stored default of "1" only; the local field is left as it was.
			DfGlobalStored.getInstance().setR_type("1");
		}		
	
		// Falls back to the JVM default charset when nothing is stored yet, and stores it so later
		// requests skip this step.
		if (encoding == null) {
			encoding = System.getProperty("file.encoding");
			DfGlobalStored.getInstance().setEncoding(encoding);
		}
		
		// configFilePath is an instance field, so the OS check runs once per filter instance. Any
		// os.name starting with "window" after lowercasing picks the Windows path; every other OS
		// gets the Unix path.
		if(configFilePath.equals("")){
			if(System.getProperty("os.name").toLowerCase().startsWith("window")){
				configFilePath = "C:\\DeepFinder\\conf\\config.xml";
				osName = "win";
			}
			else{
				configFilePath = "/usr/local/deepfinder/conf/config.xml";
				osName = "linux";
			}
		}
		
		//jvm 32 or 64bit check
		osBit = System.getProperty("sun.arch.data.model");
		
		//config file 실시간 변동성 확인
		FileCheckUtil fcu = new FileCheckUtil();
		// The file-reading block runs only when this returns true, so unchanged config costs one
		// check per request instead of a full read.
		boolean isModified = fcu.modifyDateChk(configFilePath);
		
		//r_type 설정 저장여부
		boolean r_type_flg = true;
		
		//config 설정값 파일시스템에서 가져와서 저장하는 부분
		//config 파일의 modify_time을 비교하여 변경시 true -> 매번 config를 접근하는 부하를 막음
		if(isModified){
			BufferedReader in = null;
			
			// Each line is matched by substring, not by parsed key, so any line that merely
			// contains a keyword triggers its branch. A matched line with no "=" makes the [1]
			// index throw ArrayIndexOutOfBoundsException, which the IOException catch does not
			// handle.
			try {
				in = new BufferedReader(new FileReader(configFilePath));
				
				String s;
				
				while((s = in.readLine()) != null) {
					
					//WAS 타입(WEBL, JBOSS, TOMCAT 등등 ....)
					if(s.toLowerCase().contains("wastype")){
						// Takes the text after the first "=", drops double quotes, trims and
						// uppercases it; for example, wastype = "tomcat" becomes TOMCAT.
						wasType = (s.split("=")[1].replace("\"", "")).trim().toUpperCase();
					}
					
					if(s.contains("debug")){
						// Any "1" anywhere on the line turns debug on: debug = "1" gives true and
						// debug = "0" gives false.
						if(s.contains("1")){
							DfGlobalStored.getInstance().setDebugMod(true);	
						}
						else {
							DfGlobalStored.getInstance().setDebugMod(false);
						}
					}
					
					if (s.contains("filter_encoding")) {
						// The stored encoding is replaced only when the new value differs ignoring
						// case, so "UTF-8" and "utf-8" count as equal.
						if(!encoding.toLowerCase().equals(((s.split("=")[1]).replace("\"", "")).trim().toLowerCase())){
							encoding = (s.split("=")[1].replace("\"", "")).trim();
							DfGlobalStored.getInstance().setEncoding(encoding);
						}
					}
					
					if (s.contains("except_ext")) {
						// The list is cleared before it is refilled, so removing an extension from
						// the file takes effect on the next reread.
						DfGlobalStored.getInstance().clearExceptExt();
						s = s.split("=")[1];
						// For except_ext = "jpg,png" this yields the tokens "jpg" and "png".
						// Tokens are not trimmed after the comma split, so "jpg, png" stores "
						// png" with a leading space. s is reassigned here, so the r_type test
						// below sees only the shortened value.
						s = s.replace("\"", "").trim().toLowerCase();
						String[] exceptArr = s.split(",");
						for(int t=0; t<exceptArr.length; t++)
							DfGlobalStored.getInstance().setExceptExt(exceptArr[t]);
					}
					
					// 차단 방식 설정
					if (s.contains("r_type")) {
						// Any "1" on the line selects mode 1; every other value selects mode 2.
						// The flag records that the file set the mode explicitly.
						if (s.contains("1")) {
							r_type = "1";
							DfGlobalStored.getInstance().setR_type("1");	
						} else{
							r_type = "2";
							DfGlobalStored.getInstance().setR_type("2");	
						}
						r_type_flg = false;
					}
					
					
				}
				// config에 r_type 설정이 없으면 기본값
				if(r_type_flg){
					r_type = "1";
					DfGlobalStored.getInstance().setR_type("1");	
				}
				
				in.close();
			} catch (IOException e) {
				System.err.println(e);
			}
			finally
			{
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		// 네이티브 필터 라이브러리
		LibFilterI libFilter = NativeLoader.getInstance();
		// HTTP 요청
		HttpServletRequest req = (HttpServletRequest) request;
		// HTTP 응답
		HttpServletResponse res = (HttpServletResponse) response;
		
		//단말 구분 setting
		String filter = "iphone|ipod|android|windows ce|blackberry|symbian|windows phone|webos|opera mini"
				+ "|opera mobi|polaris|iemobile|lgtelecom|nokia|sonyericsson|lg|samsung|unavailable"+"|okhttp/3.12.1";
		// String.split takes a regex, so the pipe has to be escaped; the result is the list of
		// substrings that mark a mobile client.
		String [] filters = filter.split("\\|");
		
		if(req.getHeader("User-Agent") != null) {
			webType = "PC";
			for(String tmp : filters){
				// Plain substring match on the lowercased User-Agent, and the first hit wins; a
				// user agent containing "Android" therefore gives MOBILE.
				if(req.getHeader("User-Agent").toLowerCase().indexOf(tmp) != -1){
					webType = "MOBILE";
					break;
				}
			}
		} else
			webType = "PC";
		
		if (debugMod) {
			libFilter.LIBFILTER_WriteFilterLogMsg("======================================       REQUEST       ======================================");
		}

		// The request encoding has to be set before any parameter or body is read, or the
		// container ignores it; that is why this runs before any wrapper is created.
		ori_encoding = request.getCharacterEncoding();
		if (ori_encoding == null || ori_encoding.equals("")) {
			// 사용자 초기 지정 인코딩이 없을 경우 필터 설정 인코딩을 사용
			request.setCharacterEncoding(encoding);
			ori_encoding = encoding;
		} else {
			// 사용자 지정 인코딩이 있을 경우 사용자 설정 인코딩을 사용
			// 모바일의 경우 사용자 설정도 무시 -> 무조건 필터 인코딩 사용
			if(webType.equals("MOBILE")){
				request.setCharacterEncoding(encoding);
				ori_encoding = encoding;
			}
		}

		if (debugMod) {
			libFilter.LIBFILTER_WriteFilterLogMsg(" Encoding: {" + ori_encoding + "}");
		}

		// request content type
		String req_method = req.getMethod();
		String req_content_type = req.getHeader("content-type");

		String req_content_length = req.getHeader("content-length");

		int req_urlsize = 0;
		byte req_method_type = 0; // undefined
		String req_domain = req.getHeader("host");
		String req_remote_ip = req.getRemoteAddr();
		String req_remote_ip_org = req.getRemoteAddr();
		String req_url = req.getRequestURI();
		// Length in chars of the URI without the query string; it goes to the library as
		// nUrlLineSize.
		req_urlsize = req_url.length();
		String req_referer = req.getHeader("referer");
		
		// Referer and Host are normalised to "" because their lengths are taken and they are
		// copied into native buffers below.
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

		// getContextPath is "" for the root context, which gives "/DfError".
		df_errPage = req.getContextPath() + "/DfError";
		
		if (debugMod && !wasType.equals("")) {
			libFilter.LIBFILTER_WriteFilterLogMsg(" WasType: {" + wasType + "}");
		}
		
		if (debugMod) {
			libFilter.LIBFILTER_WriteFilterLogMsg(" WebType: {" + webType + "}");
		}
		
		if (debugMod) {
			libFilter.LIBFILTER_WriteFilterLogMsg(" Request METHOD: {" + req_method + "} URI:{"
					+ req_url + "  (LEN : "+req_urlsize+" )}  ");
		}

		if (debugMod) {
			libFilter.LIBFILTER_WriteFilterLogMsg(" Request CONTENT-TYPE - {" + req_content_type + "} ");
		}

		if (debugMod) {
			libFilter.LIBFILTER_WriteFilterLogMsg(" Request PROTOCOL - {" + req_protocol + "} ");
		}

		if (debugMod) {
			libFilter.LIBFILTER_WriteFilterLogMsg(" Request QUERY - {" + req_query + "} ");

		}
		//실접속자 IP 확인을 위해 에이전트 설정에서 실 IP 헤더 목록 조회
		ExportPropertyStruct.ByReference exportProperty = new ExportPropertyStruct.ByReference();
		String []realIpList = new String[3];
		
		// The array created above is replaced by the one returned here. Entries stay null for
		// slots the library left empty, or for all three slots when the library call fails.
		realIpList = checkAgentProperties(libFilter,exportProperty);
		for(int iptext = 0; iptext < realIpList.length; iptext++){
			if(realIpList[iptext] != null && debugMod)
				libFilter.LIBFILTER_WriteFilterLogMsg(" Real ip Text: {" + realIpList[iptext] + "}");
		}

		boolean extchk_flg = false;

		// Strips path parameters before the extension is taken, so "/a/b.jsp;jsessionid=X" becomes
		// "/a/b.jsp" and ext is "jsp". With no dot, lastIndexOf gives -1 and ext is the whole
		// path, for example "/home", which matches no extension.
		String extPath = req_url.replaceAll(";[^/]*", "");
		String ext = extPath.substring(extPath.lastIndexOf(".") + 1, extPath.length());
		// getRequestURI carries no query string, so this split only matters if a "?" is present in
		// the path itself.
		if(ext.contains("?"))
			ext   = ext.split("\\?")[0];
		ext = ext.toLowerCase();

		if(ext != null && !ext.equals("")) {
			//설정된 제외 확장자 확인
			List <String> extList = DfGlobalStored.getInstance().getExceptExt();
			
			if(extList.size() > 0){
				for(int chkext=0; chkext<extList.size(); chkext++){
					// Matches the whole extension against each configured entry; null and empty
					// entries are skipped, so a trailing comma in except_ext excludes nothing.
					if(extList.get(chkext) != null && !(extList.get(chkext).equals("")) && ext.equals(extList.get(chkext))){
						extchk_flg = true;
						break;
					}
				}
			}
			
			if(!extchk_flg){
				//css, js 는 검사 제외
				if (ext.equals("css") || ext.equals("js"))
					extchk_flg = true;
	
				//Flash 파일(swf)은 검사 제외
				if (req_referer != null && ext.equals("swf"))
					extchk_flg = true;
			}
		}

		if(extchk_flg){
			if (debugMod)
				libFilter.LIBFILTER_WriteFilterLogMsg(" >>>>>>>> Except Inspection URI: ("+req.getMethod()+") "+req.getRequestURI()+" <<<<<<<<");
			
			// Excluded requests go down the chain unwrapped: none of the native checks run, and
			// the response is not captured or rewritten.
			filterChain.doFilter(req, res);
			return;
		}


		// 헤더 로그
		StringBuffer req_header = new StringBuffer();
		ArrayList List_HeaderName = new ArrayList();
		ArrayList List_HeaderValue = new ArrayList();
		
		//RealIP
		Map<String, String> realIpListMap = new HashMap<String,String>();

		// Builds three views of the headers at once: raw "name: value" lines for szRawHeader, and
		// parallel name and value lists for the native pointer arrays. A header with two values
		// produces two entries in each.
		Enumeration<String> requestHeaderNames = req.getHeaderNames();
		while (requestHeaderNames.hasMoreElements()) {
			String headerName = requestHeaderNames.nextElement();
			// 헤더 하나에 값이 여러 개 있을 수 있음
			Enumeration<String> headers = req.getHeaders(headerName);
			while (headers.hasMoreElements()) {
				String headerValue = headers.nextElement();
				req_header.append(headerName + ": ");
				req_header.append(headerValue + "\n");
				List_HeaderName.add(headerName);
				List_HeaderValue.add(headerValue);
				
				for(int i=0; i<realIpList.length; i++){
					// Configured header names may carry a "null" prefix from checkAgentProperties,
					// so it is removed before the case-insensitive compare with the actual header
					// name.
					if(realIpList[i] != null && headerName != null && realIpList[i].replace("null", "").equalsIgnoreCase(headerName)){
						if(headerValue.contains(",")){
							req_remote_ip = headerValue.split(",")[0];
						}else{
							req_remote_ip = headerValue;
						}
						realIpListMap.put(headerName.toLowerCase(),req_remote_ip);
					}
					
				}

				if (debugMod) {
					libFilter.LIBFILTER_WriteFilterLogMsg(" Request HEADER [] - {" + headerName + "} : {" + headerValue + "} ");
				}
			}
		}

		// Walks the configured names in order and takes the first one with a recorded value. This
		// gives the first configured header priority over whichever matching header happened to be
		// seen last in the loop above.
		for(int q=0; q<realIpList.length;q++){
			if(realIpList[q]!= null){
				String tmpKey = realIpList[q].replace("null", "");
				String tmpValue = realIpListMap.get(tmpKey);
				if(tmpValue !=null && !tmpValue.equals("")){
					req_remote_ip = tmpValue;
					break;
				}
			}
		}
		
		// With no usable real-IP header, the container's socket address is used.
		if(req_remote_ip == null || req_remote_ip.equals("")){
			req_remote_ip = req_remote_ip_org;
		}

		RequestInfoStruct.ByReference requestInfo = new RequestInfoStruct.ByReference();

		if(req_content_type != null){
			if (req_content_type.toLowerCase().contains("multipart")){
				
				// Takes the second ";" part and the text after its "=": "multipart/form-data;
				// boundary=----abc" gives "----abc". A multipart type with no parameter makes the
				// index lookup throw.
				req_boundary = req_content_type.split(";")[1].split("=")[1];
			}
		}
		else{
			req_content_type = "";
		}
		
		// Method codes sent to the library: GET 1, POST 2, HEAD 3, and 0 for anything else or a
		// null method.
		if(req_method != null){
			if (req_method.toUpperCase().equals("GET")) {
				req_method_type = 1;
			} else if (req_method.toUpperCase().equals("POST")) {
				req_method_type = 2;
			} else if (req_method.toUpperCase().equals("HEAD")) {
				req_method_type = 3;
			}else{
				req_method_type = 0;
			}
		}else{
			req_method_type = 0;
		}

		requestInfo.nUrlLineSize = req_urlsize;
		requestInfo.cMethod = req_method_type;
		
		// Each native text field is a fixed byte buffer. The string is cut to size-1 chars so the
		// terminating NUL that setString writes still fits, then getByteArray copies the whole
		// buffer into the struct field. A 200-char Host becomes 127 chars plus NUL in 128 bytes.
		Memory mDomain = new Memory(128); 
		if(req_domain.length() > 127){
			req_domain = req_domain.substring(0,127);
		}
		mDomain.setString(0, req_domain);
		requestInfo.szDomain = mDomain.getByteArray(0, 128);
		
		// 21 bytes hold up to 20 chars plus NUL, enough for a dotted IPv4 address; longer values
		// such as IPv6 text are cut to 20 chars.
		Memory mRemoteIP = new Memory(21); 
		if(req_remote_ip.length() > 20){
			req_remote_ip = req_remote_ip.substring(0,20);
		}
		mRemoteIP.setString(0, req_remote_ip);
		requestInfo.szRemoteIP = mRemoteIP.getByteArray(0, 21);
		
		Memory mMethod = new Memory(16); 
		if(req_method.length() > 15){
			req_method = req_method.substring(0,15);
		}
		mMethod.setString(0, req_method);
		requestInfo.szMethod = mMethod.getByteArray(0, 16);
		
		Memory mFixedURI = new Memory(2560); 
		if(req_url.length() > 2559){
			req_url = req_url.substring(0,2559);
		}
		mFixedURI.setString(0, req_url);
		requestInfo.szFixedURI = mFixedURI.getByteArray(0, 2560);
		
		// Output buffers are zero-filled here so the library can write into them; the three
		// redirect buffers below are read back after the first check.
		Memory mRealFileName = new Memory(1024); 
		mRealFileName.setString(0, "");
		requestInfo.szRealFileName = mRealFileName.getByteArray(0, 1024);
		
		Memory mContentType = new Memory(256); 
		if(req_content_type.length() > 255){
			req_content_type = req_content_type.substring(0,255);
		}
		mContentType.setString(0, req_content_type);
		requestInfo.szContentType = mContentType.getByteArray(0, 256);
		
		Memory mRequestURI = new Memory(4096); 
		// The query string is appended for this field only; szFixedURI above holds the path alone.
		String mRequestURIStr = req_query == null ? req_url : req_url+"?"+req_query;
		if(mRequestURIStr.length() > 4095){
			mRequestURIStr = mRequestURIStr.substring(0,4095);
		}
		mRequestURI.setString(0, mRequestURIStr);
		requestInfo.szRequestURI = mRequestURI.getByteArray(0, 4096);
		
		requestInfo.szCookie = req_cookie;

		Memory mReferer = new Memory(1024); 
		if(req_referer.length() > 1023){
			req_referer = req_referer.substring(0,1023);
		}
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
		// Rebuilds the request line followed by every header line, for example "GET /a?x=1
		// HTTP/1.1\nhost: example\n".
		requestInfo.szRawHeader = req_method +" "+ req_url +(req_query == null ? "" : "?"+ req_query) +" "+ req_protocol + "\n" + req_header.toString();

		// Pointer width follows the JVM data model: 8 bytes for "64", 4 for "32", and 0 otherwise.
		int pointerSize = 0;
		if(osBit.equals("64")) pointerSize = 8;
		else if (osBit.equals("32")) pointerSize = 4;
		
		String[] arr_HeaderName = (String[]) List_HeaderName.toArray(new String[0]);
        // A JNA StringArray is native memory holding one char* per string plus a trailing NULL
        // pointer. getPointer(pointerSize * num) reads the num-th slot, so num == length yields
        // that NULL terminator. The loop also stops one slot short of the struct array's size.
        StringArray strArr_HeaderName = new StringArray(arr_HeaderName);
		for(int num = 0 ; num <= arr_HeaderName.length && num < requestInfo.szHeaderName.length - 1 ; num++){
			requestInfo.szHeaderName[num] = strArr_HeaderName.getPointer(pointerSize * num);
		}
		
        String[] arr_HeaderValue = (String[]) List_HeaderValue.toArray(new String[0]);
        StringArray strArr_HeaderValue = new StringArray(arr_HeaderValue);
        for(int num = 0 ; num <= arr_HeaderValue.length && num < requestInfo.szHeaderValue.length - 1 ; num++){
			requestInfo.szHeaderValue[num] = strArr_HeaderValue.getPointer(pointerSize * num);
		}
		/**************************************************/
		// DAFLA Agent - 1탄
		// 요청 전처리
		int CheckPolicyOnPreProc_rtn = libFilter.LIBFILTER_CheckPolicyOnPreProc(requestInfo);
		
		
		int redirectLength = 0;
		
		// The length is the index of the first NUL byte. If the library left the buffer empty the
		// length is 0, and if it filled all 256 bytes with no NUL the length also stays 0, so both
		// cases give "". The bytes are decoded with the platform default charset.
		for(int i = 0 ; i < requestInfo.szRedirPg01.length ; i++){
			if(requestInfo.szRedirPg01[i] == 0){
				redirectLength = i;
				break;
			}
		}
		
		if(redirectLength > 0 ){
			err404Str = new String(requestInfo.szRedirPg01,0,redirectLength);
		}
		else{
			err404Str = "";
		}
		
		redirectLength = 0;
		
		for(int i = 0 ; i < requestInfo.szRedirPg02.length ; i++){
			if(requestInfo.szRedirPg02[i] == 0){
				redirectLength = i;
				break;
			}
		}
		
		if(redirectLength > 0 ){
			err500Str = new String(requestInfo.szRedirPg02,0,redirectLength);
		}
		else{
			err500Str = "";
		}
		
		redirectLength = 0;
		
		for(int i = 0 ; i < requestInfo.szRedirPg03.length ; i++){
			if(requestInfo.szRedirPg03[i] == 0){
				redirectLength = i;
				break;
			}
		}
		
		if(redirectLength > 0 ){
			redirectStr = new String(requestInfo.szRedirPg03,0,redirectLength);
		}
		else{
			redirectStr = "";
		}

		
		if (debugMod) {
			// Code 1 is left out of the debug log, so only codes other than 1 are logged.
			if(!Integer.toString(CheckPolicyOnPreProc_rtn).equals("1"))
			libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnPreProc): "
					+ CheckPolicyOnPreProc_rtn);
		}

		// Code 0 sends a redirect to the library's error page, or to df_errPage when the library
		// returned none.
		if (CheckPolicyOnPreProc_rtn == 0) {
			//에러 페이지 정의 (config)
			if(!err500Str.equals("")){
				res.sendRedirect(err500Str);
			}
			else{
				res.sendRedirect(df_errPage);
			}
			
			return;
		}  else if ((CheckPolicyOnPreProc_rtn == 1) || (CheckPolicyOnPreProc_rtn == 2)) {
			// 로그만 남기고 Action은 진행
			// do nothing
		} else {
			if (CheckPolicyOnPreProc_rtn == 3) {
				// 에러 페이지로 이동
				if(!res.isCommitted()) {
					try {
						res.sendError(HttpServletResponse.SC_FORBIDDEN);
						return;
					} catch(Exception e){
						// ignored
					}
				}
			} else if (CheckPolicyOnPreProc_rtn == 4) {
				// 해당 페이지로 Redirection 처리
				if(!res.isCommitted()) {
					if(!redirectStr.equals(""))
						res.sendRedirect(redirectStr);
					else
						res.sendError(HttpServletResponse.SC_FORBIDDEN);
					return;
				}
			} else if (CheckPolicyOnPreProc_rtn == 5) {
				//do nothing
			} else {
				// Any code outside 0 to 5 is treated like 0.
				if(!err500Str.equals("")){
					res.sendRedirect(err500Str);
				}
				else{
					res.sendRedirect(df_errPage);
				}
				
				return;
			}
		}
		//Request 검사 정책

		//Request Wrapper 객체에 담은 데이터를 Wrapper를 통해 새롭게 할당하는 변수
		//post, get 요청에 맞게 각각에 적용
		int reqBodysize = 0;
		String reqBody = "";
		// One PostInfo is filled by whichever body branch runs; the wrapper variables stay null
		// except for the one matching the branch, and that one is passed down the chain later.
		PostInfo.ByReference postInfo = new PostInfo.ByReference();
		DfHttpServletRequestWrapper reqWrapper = null;
		MultiReadHttpServletRequest multireqWrapper = null;
		UrlencodedWrapper urlreqWrapper = null;

		/**
		 * POST 요청 시작
		 */
		if(req_method.equals("POST")){

			// POST bodies split three ways by Content-Type substring: urlencoded forms, multipart,
			// and everything else, which is read as text.
			if(!req_content_type.toLowerCase().contains("multipart"))
			{
				if(req_content_type.toLowerCase().contains("urlencoded"))
				{
					urlreqWrapper = new UrlencodedWrapper(req);
					// The body is rebuilt from the parsed parameters rather than the raw stream,
					// taking only the first value of each name: {a=[1,2], b=[x]} gives "a=1&b=x&",
					// in the map's iteration order.
					Map map = urlreqWrapper.getOrgParameterMap();
					Iterator it = map.entrySet().iterator();
					StringBuffer sb = new StringBuffer();

					// 파라미터를 key=value& 형태로 연결 (값은 첫 번째 값만 사용)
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

					//본문의 바이트 크기 추정 (한글 3, 그 외 2)
					int checkSize = 0;
					for (int i = 0; i < sb.toString().length(); i++) {
						if (sb.toString().charAt(i) >= 0xAC00 && sb.toString().charAt(i) <= 0xD743) {
							checkSize += 3;
						} else {
							checkSize += 2;
						}
					}

					// 마지막 '&' 제거
					if(reqBody.length() > 0)
						reqBody = reqBody.substring(0, reqBody.length() - 1);
					else
						reqBody = reqBody.substring(0, reqBody.length());

					// Byte length in the platform default charset, the same charset setString
					// uses, so reqBodysize+1 bytes hold the text plus its NUL.
					reqBodysize = reqBody.getBytes().length;

					Pointer ptr = null;
					ptr = new Memory(reqBodysize + 1);
					postInfo.pPostData = ptr;
					ptr.clear(0);
					ptr.setString(0, reqBody);

					// Body type codes used by this filter: 3 for urlencoded, 5 for other text
					// bodies (including JSON GET), and 1 for multipart.
					postInfo.cContentType = 3;

					postInfo.nStartSec = 0;

					postInfo.nStartUSec = 0;

					postInfo.nPostAttackCheck = 0;

					postInfo.nCurRecvLen = 0;

					//request body size값이 null 값일 때 예외처리
					if(req_content_length != null)
						postInfo.nContentSize = Integer.parseInt(req_content_length);
					else
						postInfo.nContentSize = 0;

					// req_boundary is "" for non-multipart bodies, so the buffer holds only a NUL
					// and nBoundarySize is 0.
					Memory mBoundary = new Memory(256); 
					mBoundary.setString(0, req_boundary);
					postInfo.szBoundary = mBoundary.getByteArray(0, 256);
					
					postInfo.nBoundarySize = req_boundary.length();
					postInfo.nPostDataSize = reqBodysize;

					PostFormData postData = new PostFormData();

					postInfo.FormData = postData;
					/********************************************************************************************************/
					// DAFLA Agent - 2탄
					// Body 전처리
					int CheckPolicyOnPrePost_rtn = libFilter.LIBFILTER_CheckPolicyOnPrePost(requestInfo, postInfo);

					if (debugMod) {
						if(!Integer.toString(CheckPolicyOnPrePost_rtn).equals("1"))
						libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnPrePost): "
								+ CheckPolicyOnPrePost_rtn);
					}

					if (CheckPolicyOnPrePost_rtn == 0) {
						//에러 페이지 정의 (config)
						if(!err500Str.equals("")){
							res.sendRedirect(err500Str);
						}
						else{
							res.sendRedirect(df_errPage);
						}
						
						return;
					} else if ((CheckPolicyOnPrePost_rtn == 1) || (CheckPolicyOnPrePost_rtn == 2)) {
						// 로그만 남기고 Action은 진행
					} else {
						if (CheckPolicyOnPrePost_rtn == 3) {
							// 에러 페이지로 이동
							if(!res.isCommitted()) {
								try {
									res.sendError(HttpServletResponse.SC_FORBIDDEN);
									return;
								}catch(Exception e){
									// ignored
								}
							}
						} else if (CheckPolicyOnPrePost_rtn == 4) {
							// 해당 페이지로 Redirection 처리
							if(!res.isCommitted()) {
								if(!redirectStr.equals(""))
									res.sendRedirect(redirectStr);
								else
									res.sendError(HttpServletResponse.SC_FORBIDDEN);
								return;
							}
						} else if (CheckPolicyOnPrePost_rtn == 5) {
							//do nothing
						} else {
							//에러 페이지 정의 (config)
							if(!err500Str.equals("")){
								res.sendRedirect(err500Str);
							}
							else{
								res.sendRedirect(df_errPage);
							}
							return;
						}
					}

					/********************************************************************************************************/
					// DAFLA Agent - 3탄
					// Post Data 전처리
					int CheckPolicyOnPostData_rtn = libFilter.LIBFILTER_CheckPolicyOnPostData(requestInfo, postInfo);

					if (debugMod) {
						if(!Integer.toString(CheckPolicyOnPostData_rtn).equals("1"))
						libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnPostData): "
								+ CheckPolicyOnPostData_rtn);
					}

					if (CheckPolicyOnPostData_rtn == 0) {
						//에러 페이지 정의 (config)
						if(!err500Str.equals("")){
							res.sendRedirect(err500Str);
						}
						else{
							res.sendRedirect(df_errPage);
						}
						
						return;
					} else if ((CheckPolicyOnPostData_rtn == 1) || (CheckPolicyOnPostData_rtn == 2)) {
						// 로그만 남기고 Action은 진행
						// do nothing
					} else {
						if (CheckPolicyOnPostData_rtn == 3) {
							// 에러 페이지로 이동
							if(!res.isCommitted()) {
								try {
									res.sendError(HttpServletResponse.SC_FORBIDDEN);
									return;
								} catch(Exception e){
									// ignored
								}
							}
						} else if (CheckPolicyOnPostData_rtn == 4) {
							// 해당 페이지로 Redirection 처리
							if(!res.isCommitted()) {
								if(!redirectStr.equals(""))
									res.sendRedirect(redirectStr);
								else
									res.sendError(HttpServletResponse.SC_FORBIDDEN);
								return;
							}
						} else if (CheckPolicyOnPostData_rtn == 5) {
	
						} else {
							//에러 페이지 정의 (config)
							if(!err500Str.equals("")){
								res.sendRedirect(err500Str);
							}
							else{
								res.sendRedirect(df_errPage);
							}
							return;
						}
					}
				}
				else{
					reqWrapper = new DfHttpServletRequestWrapper(req);
					// Reads the raw body through the wrapper; the same wrapper object is later
					// passed down the chain.
					String deStr = reqWrapper.getBody();
	
					if(deStr != null && !deStr.equals("")){
						try {
							// Escaping every "%" to "%25" first means percent sequences survive
							// decoding unchanged, while "+" still becomes a space: "a%20b+c"
							// becomes "a%20b c".
							reqBody = URLDecoder.decode(deStr.replace("%", "%25"), ori_encoding);
						} catch (UnsupportedEncodingException e) {
							// The exception is rethrown, so an unknown request charset ends
							// doFilter with an IOException before any check on the body.
							throw e;
						}
					}
					else{
						reqBody = "";
					}
					if (debugMod) {
						libFilter.LIBFILTER_WriteFilterLogMsg("JSON-DATA(POST, " + ori_encoding + ") :: " + reqBody);
					}
	
					//본문의 바이트 크기 추정 (한글 3, 그 외 2)
	
					int checkSize = 0;
					for (int i = 0; i < reqBody.length(); i++) {
						if (reqBody.charAt(i) >= 0xAC00 && reqBody.charAt(i) <= 0xD743) {
							checkSize += 3;
						} else {
							checkSize += 2;
						}
					}	
	
					reqBodysize = reqBody.getBytes().length;
	
					Pointer ptr = null;
					ptr = new Memory(reqBodysize + 1);
					postInfo.pPostData = ptr;
					ptr.clear(0);
					ptr.setString(0, reqBody);
	
					postInfo.cContentType = 5;
	
					postInfo.nStartSec = 0;
	
					postInfo.nStartUSec = 0;
	
					postInfo.nPostAttackCheck = 0;
	
					postInfo.nCurRecvLen = 0;
	
					//request body size값이 null 값일 때 예외처리
					if(req_content_length != null)
						postInfo.nContentSize = Integer.parseInt(req_content_length);
					else
						postInfo.nContentSize = 0;
	
					Memory mBoundary = new Memory(256); 
					mBoundary.setString(0, req_boundary);
					postInfo.szBoundary = mBoundary.getByteArray(0, 256);
					
					postInfo.nBoundarySize = req_boundary.length();
					postInfo.nPostDataSize = reqBodysize;
	
					PostFormData postData = new PostFormData();
	
					postInfo.FormData = postData;
					/********************************************************************************************************/
					// DAFLA Agent - 2탄
					// Body 전처리
					int CheckPolicyOnPrePost_rtn = libFilter.LIBFILTER_CheckPolicyOnPrePost(requestInfo, postInfo);
	
					if (debugMod) {
						if(!Integer.toString(CheckPolicyOnPrePost_rtn).equals("1"))
						libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnPrePost): "
								+ CheckPolicyOnPrePost_rtn);
					}
	
					if (CheckPolicyOnPrePost_rtn == 0) {
						//에러 페이지 정의 (config)
						if(!err500Str.equals("")){
							res.sendRedirect(err500Str);
						}
						else{
							res.sendRedirect(df_errPage);
						}
						
						return;
					} else if ((CheckPolicyOnPrePost_rtn == 1) || (CheckPolicyOnPrePost_rtn == 2)) {
						// 로그만 남기고 Action은 진행
					} else {
						if (CheckPolicyOnPrePost_rtn == 3) {
							// 에러 페이지로 이동
							if(!res.isCommitted()) {
								try {
									res.sendError(HttpServletResponse.SC_FORBIDDEN);
									return;
								}catch(Exception e){
									// ignored
								}
							}
						} else if (CheckPolicyOnPrePost_rtn == 4) {
							// 해당 페이지로 Redirection 처리
							if(!res.isCommitted()) {
								if(!redirectStr.equals(""))
									res.sendRedirect(redirectStr);
								else
									res.sendError(HttpServletResponse.SC_FORBIDDEN);
								return;
							}
						} else if (CheckPolicyOnPrePost_rtn == 5) {
							//do nothing
						} else {
							//에러 페이지 정의 (config)
							if(!err500Str.equals("")){
								res.sendRedirect(err500Str);
							}
							else{
								res.sendRedirect(df_errPage);
							}
							return;
						}
					}
	
					/********************************************************************************************************/
					// DAFLA Agent - 3탄
					// Post Data 전처리
					int CheckPolicyOnPostData_rtn = libFilter.LIBFILTER_CheckPolicyOnPostData(requestInfo, postInfo);
	
					if (debugMod) {
						if(!Integer.toString(CheckPolicyOnPostData_rtn).equals("1"))
						libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnPostData): "
								+ CheckPolicyOnPostData_rtn);
					}
	
					if (CheckPolicyOnPostData_rtn == 0) {
						//에러 페이지 정의 (config)
						if(!err500Str.equals("")){
							res.sendRedirect(err500Str);
						}
						else{
							res.sendRedirect(df_errPage);
						}
						
						return;
					} else if ((CheckPolicyOnPostData_rtn == 1) || (CheckPolicyOnPostData_rtn == 2)) {
						// 로그만 남기고 Action은 진행
						// do nothing
					} else {
						if (CheckPolicyOnPostData_rtn == 3) {
							// 에러 페이지로 이동
							if(!res.isCommitted()) {
								try {
									res.sendError(HttpServletResponse.SC_FORBIDDEN);
									return;
								} catch(Exception e){
									// ignored
								}
							}
						} else if (CheckPolicyOnPostData_rtn == 4) {
							// 해당 페이지로 Redirection 처리
							if(!res.isCommitted()) {
								if(!redirectStr.equals(""))
									res.sendRedirect(redirectStr);
								else
									res.sendError(HttpServletResponse.SC_FORBIDDEN);
								return;
							}
						} else if (CheckPolicyOnPostData_rtn == 5) {
	
						} else {
							//에러 페이지 정의 (config)
							if(!err500Str.equals("")){
								res.sendRedirect(err500Str);
							}
							else{
								res.sendRedirect(df_errPage);
							}
							return;
						}
					}
				}
			}
			else
			{
				multireqWrapper = new MultiReadHttpServletRequest(req);
				
				//파일 크기가 큰 경우 검사 제외
				if (req_content_length != null && Long.parseLong(req_content_length) >= 150000000) {
					if (debugMod) {
						libFilter.LIBFILTER_WriteFilterLogMsg(" >>>>>>>> File size is too large !! <<<<<<<<");
					}
					filterChain.doFilter(multireqWrapper, res);
					return;
				}
				
				// Reads the whole multipart body into a byte array; reading it here is why the
				// wrapper, not the original request, is passed down the chain later.
				byte[] reqBodyarr = IOUtils.toByteArray(multireqWrapper.getInputStream());
				
				reqBodysize = reqBodyarr.length;
				
				// An empty body is sent to the library as a null data pointer. A non-empty body is
				// copied byte for byte with no NUL terminator, so the library must rely on
				// nPostDataSize.
				if (reqBodyarr.length == 0) 
					postInfo.pPostData = null;
				else{
					Pointer ptr = new Memory(reqBodyarr.length);
					ptr.write(0, reqBodyarr, 0, reqBodyarr.length);
					postInfo.pPostData = ptr;
					ptr.clear(0);
				}
				
				reqBody = new String(reqBodyarr);
					
				if (debugMod) {
					libFilter.LIBFILTER_WriteFilterLogMsg(" boundary: " + req_boundary);
				}
				
				postInfo.nStartSec = 0;
	
				postInfo.nStartUSec = 0;
	
				postInfo.nPostAttackCheck = 0;
	
				postInfo.nCurRecvLen = 0;
	
				
				postInfo.cContentType = 1;
				
				//request body size값이 null 값일 때 예외처리
				if(req_content_length != null)
					postInfo.nContentSize = Integer.parseInt(req_content_length);
				else
					postInfo.nContentSize = 0;
	
				Memory mBoundary = new Memory(256); 
				mBoundary.setString(0, req_boundary);
				postInfo.szBoundary = mBoundary.getByteArray(0, 256);
				
				postInfo.nBoundarySize = req_boundary.length();
				postInfo.nPostDataSize = reqBodysize;
	
				PostFormData postData = new PostFormData();
	
				postInfo.FormData = postData;
				/********************************************************************************************************/
				// DAFLA Agent - 2탄
				// Body 전처리
				int CheckPolicyOnPrePost_rtn = libFilter.LIBFILTER_CheckPolicyOnPrePost(requestInfo, postInfo);
	
				if (debugMod) {
					if(!Integer.toString(CheckPolicyOnPrePost_rtn).equals("1"))
					libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnPrePost): "
							+ CheckPolicyOnPrePost_rtn);
				}
	
				if (CheckPolicyOnPrePost_rtn == 0) {
					//에러 페이지 정의 (config)
					if(!err500Str.equals("")){
						res.sendRedirect(err500Str);
					}
					else{
						res.sendRedirect(df_errPage);
					}
					
					return;
				} else if ((CheckPolicyOnPrePost_rtn == 1) || (CheckPolicyOnPrePost_rtn == 2)) {
					// 로그만 남기고 Action은 진행
				} else {
					if (CheckPolicyOnPrePost_rtn == 3) {
						// 에러 페이지로 이동
						if(!res.isCommitted()) {
							try {
								res.sendError(HttpServletResponse.SC_FORBIDDEN);
								return;
							}catch(Exception e){
								// ignored
							}
						}
					} else if (CheckPolicyOnPrePost_rtn == 4) {
						// 해당 페이지로 Redirection 처리
						if(!res.isCommitted()) {
							if(!redirectStr.equals(""))
								res.sendRedirect(redirectStr);
							else
								res.sendError(HttpServletResponse.SC_FORBIDDEN);
							return;
						}
					} else if (CheckPolicyOnPrePost_rtn == 5) {
						//do nothing
					} else {
						//에러 페이지 정의 (config)
						if(!err500Str.equals("")){
							res.sendRedirect(err500Str);
						}
						else{
							res.sendRedirect(df_errPage);
						}
						return;
					}
				}
	
				/********************************************************************************************************/
				// DAFLA Agent - 3탄
				// Post Data 전처리
				int CheckPolicyOnPostData_rtn = libFilter.LIBFILTER_CheckPolicyOnPostData(requestInfo, postInfo);
	
				if (debugMod) {
					if(!Integer.toString(CheckPolicyOnPostData_rtn).equals("1"))
					libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnPostData): "
							+ CheckPolicyOnPostData_rtn);
				}
	
				if (CheckPolicyOnPostData_rtn == 0) {
					//에러 페이지 정의 (config)
					if(!err500Str.equals("")){
						res.sendRedirect(err500Str);
					}
					else{
						res.sendRedirect(df_errPage);
					}
					
					return;
				} else if ((CheckPolicyOnPostData_rtn == 1) || (CheckPolicyOnPostData_rtn == 2)) {
					// 로그만 남기고 Action은 진행
					// do nothing
				} else {
					if (CheckPolicyOnPostData_rtn == 3) {
						// 에러 페이지로 이동
						if(!res.isCommitted()) {
							try {
								res.sendError(HttpServletResponse.SC_FORBIDDEN);
								return;
							} catch(Exception e){
								// ignored
							}
						}
					} else if (CheckPolicyOnPostData_rtn == 4) {
						// 해당 페이지로 Redirection 처리
						if(!res.isCommitted()) {
							if(!redirectStr.equals(""))
								res.sendRedirect(redirectStr);
							else
								res.sendError(HttpServletResponse.SC_FORBIDDEN);
							return;
						}
					} else if (CheckPolicyOnPostData_rtn == 5) {
	
					} else {
						//에러 페이지 정의 (config)
						if(!err500Str.equals("")){
							res.sendRedirect(err500Str);
						}
						else{
							res.sendRedirect(df_errPage);
						}
						return;
					}
				} 
			}

			
		} 
		/**
		 * GET 요청
		 */
		else if(req_method.equals("GET")){
			// For GET only a body under a Content-Type containing "json" is inspected;
			// req_content_type is never null here because it was set to "" above.
			if(req_content_type.toLowerCase().contains("json"))
			{
				reqWrapper = new DfHttpServletRequestWrapper(req);
				String deStr = reqWrapper.getBody();

				if(deStr != null && !deStr.equals("")){
					try {
						// Same %25 escaping as in the POST text branch, so literal percent signs
						// in the JSON survive decoding.
						reqBody = URLDecoder.decode(deStr.replace("%", "%25"), ori_encoding);
					} catch (UnsupportedEncodingException e) {
						throw e;
					}
				}
				else{
					reqBody = "";
				}
				if (debugMod) {
					libFilter.LIBFILTER_WriteFilterLogMsg("JSON-DATA(GET, " + ori_encoding + ") :: " + reqBody);
				}

				//본문의 바이트 크기 추정 (한글 3, 그 외 2)

				int checkSize = 0;
				for (int i = 0; i < reqBody.length(); i++) {
					if (reqBody.charAt(i) >= 0xAC00 && reqBody.charAt(i) <= 0xD743) {
						checkSize += 3;
					} else {
						checkSize += 2;
					}
				}	

				reqBodysize = reqBody.getBytes().length;

				Pointer ptr = null;
				ptr = new Memory(reqBodysize + 1);
				postInfo.pPostData = ptr;
				ptr.clear(0);
				ptr.setString(0, reqBody);

				postInfo.cContentType = 5;

				postInfo.nStartSec = 0;

				postInfo.nStartUSec = 0;

				postInfo.nPostAttackCheck = 0;

				postInfo.nCurRecvLen = 0;

				//request body size값이 null 값일 때 예외처리
				if(req_content_length != null)
					postInfo.nContentSize = Integer.parseInt(req_content_length);
				else
					postInfo.nContentSize = 0;

				Memory mBoundary = new Memory(256); 
				mBoundary.setString(0, req_boundary);
				postInfo.szBoundary = mBoundary.getByteArray(0, 256);
				
				postInfo.nBoundarySize = req_boundary.length();
				postInfo.nPostDataSize = reqBodysize;

				PostFormData postData = new PostFormData();

				postInfo.FormData = postData;
				/********************************************************************************************************/
				// DAFLA Agent - 2탄
				// Body 전처리
				int CheckPolicyOnPrePost_rtn = libFilter.LIBFILTER_CheckPolicyOnPrePost(requestInfo, postInfo);

				if (debugMod) {
					if(!Integer.toString(CheckPolicyOnPrePost_rtn).equals("1"))
					libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnPrePost): "
							+ CheckPolicyOnPrePost_rtn);
				}

				if (CheckPolicyOnPrePost_rtn == 0) {
					//에러 페이지 정의 (config)
					if(!err500Str.equals("")){
						res.sendRedirect(err500Str);
					}
					else{
						res.sendRedirect(df_errPage);
					}
					
					return;
				} else if ((CheckPolicyOnPrePost_rtn == 1) || (CheckPolicyOnPrePost_rtn == 2)) {
					// 로그만 남기고 Action은 진행
				} else {
					if (CheckPolicyOnPrePost_rtn == 3) {
						// 에러 페이지로 이동
						if(!res.isCommitted()) {
							try {
								res.sendError(HttpServletResponse.SC_FORBIDDEN);
								return;
							}catch(Exception e){
								// ignored
							}
						}
					} else if (CheckPolicyOnPrePost_rtn == 4) {
						// 해당 페이지로 Redirection 처리
						if(!res.isCommitted()) {
							if(!redirectStr.equals(""))
								res.sendRedirect(redirectStr);
							else
								res.sendError(HttpServletResponse.SC_FORBIDDEN);
							return;
						}
					} else if (CheckPolicyOnPrePost_rtn == 5) {
						//do nothing
					} else {
						//에러 페이지 정의 (config)
						if(!err500Str.equals("")){
							res.sendRedirect(err500Str);
						}
						else{
							res.sendRedirect(df_errPage);
						}
						return;
					}
				}

				/********************************************************************************************************/
				// DAFLA Agent - 3탄
				// Post Data 전처리
				int CheckPolicyOnPostData_rtn = libFilter.LIBFILTER_CheckPolicyOnPostData(requestInfo, postInfo);

				if (debugMod) {
					if(!Integer.toString(CheckPolicyOnPostData_rtn).equals("1"))
					libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnPostData): "
							+ CheckPolicyOnPostData_rtn);
				}

				if (CheckPolicyOnPostData_rtn == 0) {
					//에러 페이지 정의 (config)
					if(!err500Str.equals("")){
						res.sendRedirect(err500Str);
					}
					else{
						res.sendRedirect(df_errPage);
					}
					
					return;
				} else if ((CheckPolicyOnPostData_rtn == 1) || (CheckPolicyOnPostData_rtn == 2)) {
					// 로그만 남기고 Action은 진행
					// do nothing
				} else {
					if (CheckPolicyOnPostData_rtn == 3) {
						// 에러 페이지로 이동
						if(!res.isCommitted()) {
							try {
								res.sendError(HttpServletResponse.SC_FORBIDDEN);
								return;
							} catch(Exception e){
								// ignored
							}
						}
					} else if (CheckPolicyOnPostData_rtn == 4) {
						// 해당 페이지로 Redirection 처리
						if(!res.isCommitted()) {
							if(!redirectStr.equals(""))
								res.sendRedirect(redirectStr);
							else
								res.sendError(HttpServletResponse.SC_FORBIDDEN);
							return;
						}
					} else if (CheckPolicyOnPostData_rtn == 5) {

					} else {
						//에러 페이지 정의 (config)
						if(!err500Str.equals("")){
							res.sendRedirect(err500Str);
						}
						else{
							res.sendRedirect(df_errPage);
						}
						return;
					}
				} 
			}
		}
		else{
			//GET, POST 이 외의 methods 경우는 무시
			if (debugMod) {
				// Methods other than GET and POST get only the first check; no body is read.
				libFilter.LIBFILTER_WriteFilterLogMsg("not supported method [" + req_method + "]");
			}
		}
		/**
		 * GET 요청 끝
		 */

		DfResponseWrapper responseCopy = null;

		// Response capture applies only to GET and POST; downstream writes go into responseCopy so
		// the body can be checked before anything reaches the client.
		if(req_method.equals("POST")){
			responseCopy = new DfResponseWrapper(res);

			if(req_content_type.toLowerCase().contains("multipart")){
				//파일 길이 체크
				if (req_content_length == null || Long.parseLong(req_content_length) < 150000000) {
					filterChain.doFilter(multireqWrapper, responseCopy);
				}
			}
			else if(req_content_type.toLowerCase().contains("urlencoded")){
				// Each branch passes the wrapper created for that body type, so downstream code
				// reads the body the filter already consumed.
				filterChain.doFilter(urlreqWrapper, responseCopy);
			}
			else{
				filterChain.doFilter(reqWrapper, responseCopy);
			}
		}
		else if(req_method.equals("GET")){
			responseCopy = new DfResponseWrapper(res);

			if(req_content_type.toLowerCase().contains("json")){
				filterChain.doFilter(reqWrapper, responseCopy);
			}
			else{
				// GET without JSON was never wrapped, so the original request goes down the chain.
				filterChain.doFilter(req, responseCopy);
			}
		} else{
			if (debugMod) {
				libFilter.LIBFILTER_WriteFilterLogMsg("not supported method [" + req_method + "]");
			}
			// The raw response is used here, so nothing is captured and the response checks do not
			// run.
			filterChain.doFilter(req, res);
			// 응답 캡처가 없으므로 응답 검사 생략
			return;
		}

		String res_content_type = "";
		// Status is always reported to the library as 200, whatever status the downstream code
		// set.
		requestInfo.nHttpStatus = 200;
		
		requestInfo.szResponseBody = responseCopy.getCaptureAsString();
		// Both size fields hold the byte length of the captured text in the platform default
		// charset.
		requestInfo.nContentSize = requestInfo.szResponseBody.getBytes().length;
		
		requestInfo.nResponseBodySize = requestInfo.szResponseBody.getBytes().length;
		
		res_content_type = responseCopy.getContentType();
		
		// The response content type overwrites the request content type buffer, since only the
		// response checks use requestInfo from here on; a null type is sent as an empty string.
		if(res_content_type != null) {
			Memory mContentType2 = new Memory(256); 
			mContentType2.setString(0, res_content_type);
			requestInfo.szContentType = mContentType2.getByteArray(0, 256);
			
		} else{
			res_content_type = "";
			Memory mContentType2 = new Memory(256); 
			mContentType2.setString(0, "");
			requestInfo.szContentType = mContentType2.getByteArray(0, 256);
		}

		if (debugMod && res_content_type != null && !res_content_type.equals("")) {
			libFilter.LIBFILTER_WriteFilterLogMsg(" Response CONTENT-TYPE - {" + res_content_type + "}");
		}

		//Response 검사 정책
		int CheckPolicyOnSendResponse_rtn = libFilter.LIBFILTER_CheckPolicyOnSendResponse(requestInfo);

		if (debugMod) {
			if(!Integer.toString(CheckPolicyOnSendResponse_rtn).equals("1"))
			libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnSendResponse): "
					+ CheckPolicyOnSendResponse_rtn);
		}

		//정책 엔진이 지정한 추가 응답 헤더(이름 20byte x 5, 값 100byte x 5)를 response에 설정

		String[] arrExName = new String[5];
		
		// szExHeadName is a flat array of five 20-byte slots; slot i starts at i*20. Every nonzero
		// byte is kept and NULs are skipped wherever they fall. Each byte maps to one char, so
		// only ASCII comes through unchanged.
		for(int i=0 ; i < 5 ; i++){
			StringBuffer sb = new StringBuffer();
			for(int j=0 ; j < 20 ; j++){
				if((char)requestInfo.szExHeadName[i*20+j] > 0x00){
					sb.append((char)requestInfo.szExHeadName[i*20+j]);
				}
			}
			
			arrExName[i] = sb.toString();
			
		}
		
		String[] arrExVal = new String[5];
		
		// Same layout for values, with 100 bytes per slot, so slot i starts at i*100.
		for(int i=0 ; i < 5 ; i++){
			StringBuffer sb = new StringBuffer();
			for(int j=0 ; j < 100 ; j++){
				if((char)requestInfo.szExHeadValue[i*100+j] > 0x00){
					sb.append((char)requestInfo.szExHeadValue[i*100+j]);
				}
			}
			arrExVal[i] = sb.toString();
		}
		
		for(int i=0 ; i < 5 ; i++){
			
			// Slots whose name came back empty are skipped; the names are never null because they
			// come from StringBuffer.toString.
			if(!arrExName[i].equals("") && arrExName[i] != null){
				res.setHeader(arrExName[i], arrExVal[i]);
			}
			
		}
		
		/********************************************************************************************************/
		// DAFLA Agent - 4탄
		// Response Data 전처리
		int CheckPolicyOnSendRawData_rtn = libFilter.LIBFILTER_CheckPolicyOnSendRawData(requestInfo, 1);

		if (debugMod) {
			if(!Integer.toString(CheckPolicyOnSendRawData_rtn).equals("1"))
			libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnSendRawData): "
					+ CheckPolicyOnSendRawData_rtn);
		}

		String result_str = requestInfo.szResponseBody;	
		
		//응답이 아직 커밋되지 않은 경우에만 결과를 내려줌
		if(!res.isCommitted()) {

			if (CheckPolicyOnSendRawData_rtn == 5) {
				//binary write
				res.getOutputStream().write(result_str.getBytes());
			}
			else if (CheckPolicyOnSendRawData_rtn == 3) {
				// 에러 페이지로 이동
				res.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
			else if (CheckPolicyOnSendRawData_rtn == 4) {
				// 해당 페이지로 Redirection 처리
				res.sendRedirect(redirectStr);
				return;
			}
			else if(req_content_type.toLowerCase().contains("multi")){
				res.getWriter().write(result_str);
			}
			else if(req_method.equals("POST")){
				res.getWriter().write(result_str);
			}
			else{
				// For the remaining GET responses, mode "1" sends the originally captured bytes
				// unchanged, so any change the library made to the body is dropped. Mode "2" sends
				// the result text instead.
				if(r_type.equals("1")){
					res.getOutputStream().write(responseCopy.getCaptureAsBytes());
				}
				else{
					res.getWriter().write(result_str);
				}
			}
		}

	}

	/**
	 * Nothing to release; the filter holds no resources of its own between requests.
	 */
	@Override
	public void destroy() {

	}

	/**
	 * Asks the native library for its default properties and returns up to three real-IP header
	 * names, taken from three 40-byte slots of szRealIP. The run, bypass, control and debug flags
	 * are zeroed before the call, and the library's return of 1 means the slots are valid.
	 */
	public String[] checkAgentProperties(LibFilterI libFilter, ExportPropertyStruct.ByReference exportProperty){
		exportProperty.setnIsRun(0);
		exportProperty.setnBypass(0);
		exportProperty.setnControlFlag(0);
		exportProperty.setnIsDebug(0);
		
		// Entries start as null; a slot left empty by the library stays null, and callers skip
		// null entries.
		String[] realIpList = new String [3];
		// 실 IP 헤더명 3개 (각 40byte)
		byte[] temp = new byte[120];
		
		// The three loops zero the three 40-byte slots, so bytes the library does not write read
		// as empty.
		for(int i = 0 ; i < 40 ; i++){
			temp[i] = 0;
		}
		
		for(int t = 40 ; t < 80 ; t++){
			temp[t] = 0;
		}
		
		for(int t = 80 ; t < 120 ; t++){
			temp[t] = 0;
		}
		
		exportProperty.setSzRealIP(temp);
		
		int property_rtn = libFilter.LIBFILTER_GetDefaultProperty(exportProperty);
		
		// Only a return of 1 reads the slots; any other value returns three nulls.
		if(property_rtn == 1){
			for(int i = 0 ; i < 40 ; i++){
				if(exportProperty.szRealIP[i] > 0){
					// Appending to a null element starts the string with the text "null", for
					// example "nullX-Forwarded-For"; doFilter removes that with replace("null",
					// ""). Only bytes 1 to 127 are kept.
					realIpList[0] += (char)exportProperty.szRealIP[i];
				}
			}
			
			for(int i = 40 ; i < 80 ; i++){
				if(exportProperty.szRealIP[i] > 0){
					realIpList[1] += (char)exportProperty.szRealIP[i];
				}
			}
			
			for(int i = 80 ; i < 120 ; i++){
				if(exportProperty.szRealIP[i] > 0){
					realIpList[2] += (char)exportProperty.szRealIP[i];
				}
			}
			// Both branches return the same array, so on failure the caller gets the all-null
			// array.
			return realIpList;
		}
		else
			return realIpList;
	}
}
