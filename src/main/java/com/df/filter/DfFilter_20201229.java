/*
 * Inspects each HTTP request and its response with a native policy library, then lets it through,
 * sends a 403, or redirects, depending on the library's return codes. init loads the library once
 * through NativeLoader. Each doFilter call first refreshes settings from the DfGlobalStored
 * singleton, and from the config file when FileCheckUtil reports a change. It then packs request
 * fields into a RequestInfoStruct for a pre-processing check, and sends POST bodies and JSON GET
 * bodies through two more body checks. Last, it runs the chain against a capturing
 * DfResponseWrapper, passes the captured body to two response checks and writes the result out.
 * Settings pass between requests through DfGlobalStored and this filter's instance fields.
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
 * Servlet filter whose fields hold settings copied from DfGlobalStored or the config file during
 * each doFilter call; libFilter is set once in init and used by every later call.
 */
public class DfFilter_20201229 implements Filter {
	boolean debugMod = false; // 디버그 모드 (true : log , false)
	/**
	 * Filter encoding read from DfGlobalStored on each request; it becomes "utf-8" when the stored
	 * value is null, and a filter_encoding config entry replaces it.
	 */
	private String encoding = "";
	
	/**
	 * Chosen once, by operating system name, on the first request; after that it is non-empty, so
	 * the choice is not repeated.
	 */
	String configFilePath = ""; // config file path
	String osName = ""; // Operating System name
	/**
	 * Overwritten on each request from sun.arch.data.model; "64" or "32" selects a pointer stride
	 * of 8 or 4 when header arrays are packed.
	 */
	String osBit = "64"; // Operating System bit
	/**
	 * Upper-cased value from a config line containing "wastype"; "WEBSPHERE" selects the output
	 * branch that writes without checking isCommitted.
	 */
	String wasType = ""; // WEBSPHERE
	/**
	 * For requests that are neither multipart nor POST, "0" writes the captured response bytes and
	 * any other value writes the library's response string.
	 */
	String res_type = "";  // response type flag
	String use_resplcy = ""; // response policy use flag
	/**
	 * Redirect target used when the library supplies no error page; it is the context path plus
	 * "/DfError", e.g. "/app" gives "/app/DfError".
	 */
	String df_errPage = "";

	// library interface
	LibFilterI libFilter;

    /**
     * print system properties and load deep finder filter library. init method.
     * 
     * @param FilterConfig
     * 
     * @return void
     */
	@Override
	public void init(FilterConfig config) throws ServletException {
		// WAS가 구동될 때 모든 SysProperty를 출력하는 부분
		System.out.println("###### DeepFinder init-infos ######");
		// Prints every JVM system property to standard output, once, when the container
		// initialises the filter.
		Properties props = System.getProperties();
		Enumeration e = props.propertyNames();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			String val = props.getProperty(key);
			System.out.println("  ##  " + key + " = " + val);
		}

		// doFilter calls this library interface without a null check, so init must run before any
		// request is filtered.
		libFilter = NativeLoader.getInstance();
	}

    /**
     * filter method. detection actual request.
     * 
     * @param ServletReques,ServletResponse
     * 
     * @return void
     */
	@SuppressWarnings("resource")
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
			throws IOException, ServletException {
		// the request's own state: one filter instance serves every request at once
		String ori_encoding = ""; // request encoding setting value
		// Becomes "MOBILE" when the User-Agent matches a token; mobile clients always get the
		// filter encoding.
		String webType = "PC"; // client OS type
		// err500Str and redirectStr are filled from the redirect buffers that the pre-processing
		// check writes, and they are used by every later verdict.
		String err500Str = "";
		String err404Str = "";
		String redirectStr = "";
		// get resource data on memory
		encoding = DfGlobalStored.getInstance().getEncoding();
		debugMod = DfGlobalStored.getInstance().isDebugMod();		
		res_type = DfGlobalStored.getInstance().getR_type();	
		use_resplcy = DfGlobalStored.getInstance().getResplcyYn();		
		
		//누락방지 로직
		if(res_type == null || res_type.equals("")) {
			DfGlobalStored.getInstance().setR_type("0");
		}
		if(use_resplcy == null || use_resplcy.equals("")) {
			DfGlobalStored.getInstance().setResplcyYn("0");
		}
		if (encoding == null)
		{
			encoding = "utf-8";
			DfGlobalStored.getInstance().setEncoding(encoding);
		}
		
		// The path depends only on os.name, so it is resolved on the first request and then
		// reused.
		if(configFilePath.equals("")) {
			if (System.getProperty("os.name").toLowerCase().startsWith("window")) {
				configFilePath = "C:\\DeepFinder\\conf\\config.xml";
				osName = "win";
			} else {
				configFilePath = "/usr/local/deepfinder/conf/config.xml";
				osName = "linux";
			}
		}
		// sun.arch.data.model reports the JVM's bit width, which is what matters for native
		// pointer size.
		osBit = System.getProperty("sun.arch.data.model");
		
		// 변경체크 util 호출
		FileCheckUtil fcu = new FileCheckUtil();
		// The file is reparsed only when modifyDateChk reports a change; otherwise the stored
		// settings stay in force.
		boolean isModified = fcu.modifyDateChk(configFilePath);
		boolean r_type_flg = true;
		
		if(isModified) { // 날짜 변경 체크 결과에 따라 내부 수행
			BufferedReader in = null;
	        try {
	          in = new BufferedReader(new FileReader(configFilePath));
	          String s;
	          // Each line is matched by substring, so one line can set several keys, and a value
	          // is the text after the first '='. For example, wastype="websphere" gives WEBSPHERE.
	          while ((s = in.readLine()) != null) {
	              if (s.toLowerCase().contains("wastype")) {
	  				wasType =s.split("=")[1].replace("\"", "").trim().toUpperCase();
	  			}
	  			// Any "1" on the line turns debug on. This changes the stored flag only, since
	  			// debugMod for this request was read before parsing.
	  			if (s.contains("debug")) {
	  				if (s.contains("1")) {
	  					DfGlobalStored.getInstance().setDebugMod(true);
	  				} else {
	  					DfGlobalStored.getInstance().setDebugMod(false);
	  				}
	  			}
	        	if (s.contains("filter_encoding"))
				{
	        		// The encoding is replaced only when it differs ignoring case; the stored
	        		// value keeps the case written in the file.
	        		if(!encoding.toLowerCase().equals(s.split("=")[1].replace("\"", "").trim().toLowerCase())) {
	        		encoding = s.split("=")[1].replace("\"", "").trim();
	        		DfGlobalStored.getInstance().setEncoding(encoding);	
	        		} 
				}
	        	// The old list is cleared first so that removed extensions stop being exempt.
	        	// Items are split on commas but not trimmed one by one, so except_ext="JPG, png"
	        	// stores "jpg" and " png".
	        	if (s.contains("except_ext")) {
	        		DfGlobalStored.getInstance().clearExceptExt();
	        		
	        		// s is reassigned to its value part, so the res_type and use_resplcy tests
	        		// that follow see only that part of this line.
	        		s = s.split("=")[1];
	        		s = s.replace("\"", "").trim().toLowerCase();
	        		String[] exceptArr = s.split(",");
	        		for(int t1=0;t1<exceptArr.length;t1++)
	        		{
	        			DfGlobalStored.getInstance().setExceptExt(exceptArr[t1]);
	        		}
	        	}  	
	        	
	        	// Any "0" on the line gives "0" and any other content gives "1"; r_type_flg
	        	// records that the key was present.
	        	if (s.contains("res_type")) {
	        		if (s.contains("0")) {
	        			res_type = "0";
	        			DfGlobalStored.getInstance().setR_type("0");
	        		} else {
	        			res_type = "1";
	        			DfGlobalStored.getInstance().setR_type("1");
	   				}
	        		r_type_flg = false;
				}
				// Any "1" on the line enables the response policy, otherwise it is stored as "0".
				if (s.contains("use_resplcy")) {
					if(s.contains("1")) {
						use_resplcy = "1";
						DfGlobalStored.getInstance().setResplcyYn("1");
					} else {
						use_resplcy = "0";
						DfGlobalStored.getInstance().setResplcyYn("0");
					}
				}			
	          }
	          // no res_type entry in the config: default to 0
	          if (r_type_flg) {
	        	  res_type = "0";
	        	  DfGlobalStored.getInstance().setR_type("0");
	          }
	 
	        } 
	        catch (IOException e) {
	          // A read failure is printed, and the request goes on with whatever settings were
	          // already stored.
	          System.err.println(e); // 에러가 있다면 메시지 출력
	        } finally {
	          //사용한 BufferedReader를 닫아준다.
	          if (in != null) {
	        	  try {in.close();} catch (Exception e) { e.printStackTrace(); }
	          }
	        }		
		}	
		
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse res = (HttpServletResponse) response;
		String req_cors_headers = "";
		// These lists are replaced before the full header pass below; this first pass only gathers
		// CORS request headers.
		ArrayList List_HeaderName = new ArrayList();
		ArrayList List_HeaderValue = new ArrayList();
		Enumeration<String> requestHeaderNames_tmp = req.getHeaderNames();
				
		// Values of Access-Control-Request-Headers are joined with ", " and followed by a trailing
		// ", ". For example, "x-token" gives "x-token, ", which is prefixed to the fixed
		// allowed-header list.
		while (requestHeaderNames_tmp.hasMoreElements()) {
			String headerName = requestHeaderNames_tmp.nextElement();
		    Enumeration<String> headers = req.getHeaders(headerName);
			if (headerName.toLowerCase().equals("access-control-request-headers")) {
				while (headers.hasMoreElements()) {
					String headerValue = headers.nextElement();
					if (!req_cors_headers.equals("")) {
						req_cors_headers += ", " + headerValue;
					} else {
						req_cors_headers += headerValue;
					}
				}
				if (!req_cors_headers.equals("")) {
					req_cors_headers += ", ";
				}
			}
		}
		
		// CORS headers are set on every request before any inspection, so exempt and blocked
		// requests carry them too.
		res.setHeader("Access-Control-Allow-Origin", "*");
		res.setHeader("Access-Control-Allow-Methods", "GET, OPTIONS, HEAD, PUT, POST");
		res.setHeader("Access-Control-Allow-Headers", req_cors_headers
				+ "Origin, X-Requested-With, Content-Type, Accept, Access-Control-Allow-Origin, Access-Control-Allow-Methods, Access-Control-Allow-Headers, authorization");
		res.setHeader("Access-Control-Max-Age", "86390");
		
		// OPTIONS gets status 200, but processing goes on through the checks and the chain.
		if (req.getMethod().toUpperCase().equals("OPTIONS")) {
			res.setStatus(HttpServletResponse.SC_OK);
		}

		// detect mobile clients by User-Agent
		String filter = "iphone|ipod|android|windows ce|blackberry|symbian|windows phone|webos|opera mini|opera mobi|polaris|iemobile|lgtelecom|nokia|sonyericsson|lg|samsung|unavailable|okhttp/3.12.1";
		// The match is a substring test on the lower-cased User-Agent, so short tokens such as
		// "lg" also match inside longer words.
		String[] filters = filter.split("\\|");
		if (req.getHeader("User-Agent") != null) {
			for (String tmp : filters) {
				if (req.getHeader("User-Agent").toLowerCase().indexOf(tmp) != -1) {
					webType = "MOBILE";
					break;
				}
			}
		} else {
			webType = "PC";
		}
		if(debugMod)
		{
			libFilter.LIBFILTER_WriteFilterLogMsg("======================================       REQUEST       ======================================");
		}

		ori_encoding = request.getCharacterEncoding();

		// apply the filter encoding when none is set or the client is mobile
		if (ori_encoding == null || ori_encoding.equals("")) {
			request.setCharacterEncoding(encoding);
			ori_encoding = encoding;
		} else if (webType.equals("MOBILE")) {
			request.setCharacterEncoding(encoding);
			ori_encoding = encoding;
		}

		if (debugMod) {
			libFilter.LIBFILTER_WriteFilterLogMsg(" Encoding: {" + ori_encoding + "}");
		}
		
		String req_method = req.getMethod();
		String req_content_type = req.getHeader("content-type");
		String req_content_length = req.getHeader("content-length");
		int req_urlsize = 0;
		byte req_method_type = 0;
		String req_domain = req.getHeader("host");
		String req_remote_ip = req.getRemoteAddr();
		// Kept as the fallback when no configured real-IP header yields a value.
		String req_remote_ip_org = req.getRemoteAddr();
		String req_url = req.getRequestURI();
		
		// Length of the URI path without the query string, passed to the library as nUrlLineSize.
		req_urlsize = req_url.length();
		
		String req_referer = req.getHeader("referer");
		if (req_referer == null) {
			req_referer = "";
		}
		if (req_domain == null) {
			req_domain = "";
		}
		
		String req_query = req.getQueryString();
		
		String req_protocol = req.getProtocol();
		String req_cookie = req.getHeader("cookie");
		String req_boundary = "";
		
		// Recomputed per request from the context path, then used as the default redirect for
		// blocking verdicts.
		df_errPage = req.getContextPath() + "/DfError";

		if (debugMod) {
			if (!wasType.equals("")){
				libFilter.LIBFILTER_WriteFilterLogMsg(" WasType: {" + wasType + "}");
			}
		}
		if (debugMod) {
			libFilter.LIBFILTER_WriteFilterLogMsg(" WebType: {" + webType + "}");
		}
		if (debugMod) {
			libFilter.LIBFILTER_WriteFilterLogMsg(
					" Request METHOD: {" + req_method + "} URI:{" + req_url + "  (LEN : " + req_urlsize + " )}  ");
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

		// ready array information with exportProperty array +++

		ExportPropertyStruct.ByReference exportProperty = new ExportPropertyStruct.ByReference();
		// GETTING HTTP Property
		String[] realIpList = checkAgentProperties(libFilter, exportProperty);

		// Logs each real-IP header name the library reported; null slots are unconfigured.
		for (int iptext = 0; iptext < realIpList.length; iptext++) {
			if (realIpList[iptext] != null) {
				if (debugMod) {
					libFilter.LIBFILTER_WriteFilterLogMsg(" Real ip Text: {" + realIpList[iptext] + "}");
				}
			}
		}

		// Extension exception Check
		boolean extchk_flg = false;
		// Path parameters after ';' are removed before the extension is taken, e.g.
		// "/a/b.do;jsessionid=1" gives "/a/b.do" and ext "do". A path with no dot yields the whole
		// path as ext.
		String extPath = req_url.replaceAll(";[^/]*", "");
		String ext = extPath.substring(extPath.lastIndexOf(".") + 1, extPath.length());
		
		if(ext.contains("?"))
		{
			ext = ext.split("\\?")[0];
		}
		ext = ext.toLowerCase();
		
		if(ext!= null && !ext.equals(""))
		{
			// Configured exemptions are compared exactly with the lower-cased extension.
			List<String> extList = DfGlobalStored.getInstance().getExceptExt();
	
			if(extList.size()>0)
			{
				for(int chkext=0; chkext<extList.size() ; chkext++)
				{
					if(extList.get(chkext)!=null && !extList.get(chkext).equals("")) 
					{
						if(ext.equals(extList.get(chkext)))
						{
							extchk_flg = true;
							break;						
						}
					}
				}
			}	 		       	
			// css and js are exempt even when they are not in the configured list.
			if (!extchk_flg) {
				if ( ext.equals("css") || ext.equals("js")) {
					extchk_flg = true;
				}
				
				if (req_referer != null && ext.equals("swf")) {
					extchk_flg = true;
	        	}
			}
		}

		if (extchk_flg)
		{
			if (debugMod) {
				libFilter.LIBFILTER_WriteFilterLogMsg(" >>>>>>>> Except Inspection URI: (" + req.getMethod() + ") "
						+ req.getRequestURI() + " <<<<<<<<");
			}
			
			// Exempt requests go to the chain with the original request and response; no library
			// call and no response capture happen.
			filterChain.doFilter(req, res);
			return;
		}
		
		/* Request Header Parse _ set array for c module structure_requestInfo */
		StringBuffer req_header_tmp = new StringBuffer();
		// Second pass: each header value is recorded in order, so the name list and value list
		// stay parallel, and a name repeats once for each value.
		List_HeaderName = new ArrayList();
		List_HeaderValue = new ArrayList();
		Map<String, String> realIpListMap = new HashMap<String, String>();

		Enumeration<String> requestHeaderNames = req.getHeaderNames();
		while (requestHeaderNames.hasMoreElements()) {
			String headerName = requestHeaderNames.nextElement();
			Enumeration<String> headers = req.getHeaders(headerName);
			while (headers.hasMoreElements()) {
				String headerValue = headers.nextElement();
				req_header_tmp.append(headerName + ": ");
				req_header_tmp.append(headerValue + "\n");
				List_HeaderName.add(headerName);
				List_HeaderValue.add(headerValue);
				// A header whose name matches a configured real-IP name, ignoring case, supplies
				// the client IP as its first comma item, e.g. "A, B" gives "A".
				for(int i=0; i<realIpList.length; i++) {
					if((realIpList[i]!=null) && ((headerName != null) 
												&& ( realIpList[i].replace("null", "").equalsIgnoreCase(headerName)))){
						if(headerValue.contains(",")) {
							req_remote_ip = headerValue.split(",")[0];
						} else {
							req_remote_ip = headerValue;
						}
						realIpListMap.put(headerName.toLowerCase(), req_remote_ip);
					}
				}
				if (debugMod) {
					libFilter.LIBFILTER_WriteFilterLogMsg(
							" Request HEADER [] - {" + headerName + "} : {" + headerValue + "} ");
				}
			}
		}

		// Priority follows the library's slot order: the first slot with a found value wins over
		// whatever the header loop set last.
		for (int q = 0; q < realIpList.length; q++) {
			if (realIpList[q] != null) {
				String tmpKey = realIpList[q].replace("null", "");
				String tmpValue = realIpListMap.get(tmpKey);
				if ((tmpValue != null) && (!tmpValue.equals(""))) {
					req_remote_ip = tmpValue;
					break;
				}
			}
		}
		
		// Falls back to the container's remote address when no real-IP header gave a value.
		if((req_remote_ip == null) || (req_remote_ip.equals(""))) {
			req_remote_ip = req_remote_ip_org;
		}
		
		RequestInfoStruct.ByReference requestInfo = new RequestInfoStruct.ByReference();

		if (req_content_type != null) {
			if (req_content_type.toLowerCase().contains("multipart")) {
				// The boundary is the text after the first '=' in the second ';' segment, e.g.
				// "multipart/form-data; boundary=XyZ" gives "XyZ".
				req_boundary = req_content_type.split(";")[1].split("=")[1];
			}
		} else {
			req_content_type = "";
		}

		// Method codes for the library: GET 1, POST 2, HEAD 3, everything else 0.
		if (req_method != null) {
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

		// The length of the URI before truncation is sent, even though the URI buffer below may be
		// cut short.
		requestInfo.nUrlLineSize = (req_urlsize);
		requestInfo.cMethod = req_method_type;

		// domain
		Memory mDomain = new Memory(128);// 127
		// Each text field is cut by characters to one less than its buffer, written as a C string,
		// then copied as a fixed-size block into the struct array, so the terminator fits.
		if (req_domain.length() > 127) {
			req_domain = req_domain.substring(0, 127);
		}
		mDomain.setString(0, req_domain);
		requestInfo.szDomain = mDomain.getByteArray(0, 128);

		// Remote IP
		Memory mRemoteIP = new Memory(21);// 20
		if (req_remote_ip.length() > 20) {
			req_remote_ip = req_remote_ip.substring(0, 20);
		}
		mRemoteIP.setString(0, req_remote_ip);
		requestInfo.szRemoteIP = mRemoteIP.getByteArray(0, 21);

		// Method
		Memory mMethod = new Memory(16);// 15
		if (req_method.length() > 15) {
			req_method = req_method.substring(0, 15);
		}
		mMethod.setString(0, req_method);
		requestInfo.szMethod = mMethod.getByteArray(0, 16);
		
		// Fixed URI
		Memory mFixedURI = new Memory(2560);// 2560
		// The URI is capped at 2559 characters so that the 2560-byte buffer keeps room for the
		// terminator.
		if (req_url.length() > 2559) {
			req_url = req_url.substring(0, 2559);
		}
		mFixedURI.setString(0, req_url);
		requestInfo.szFixedURI = mFixedURI.getByteArray(0, 2560);

		// Real File Name
		Memory mRealFileName = new Memory(1024);// 1024
		// The file name and redirect buffers go out empty; the library fills the redirect pages,
		// which are read back after the call.
		mRealFileName.setString(0, "");
		requestInfo.szRealFileName = mRealFileName.getByteArray(0, 1024);

		// Content Type
		Memory mContentType = new Memory(256);// 255
		if (req_content_type.length() > 255) {
			req_content_type = req_content_type.substring(0, 255);
		}
		mContentType.setString(0, req_content_type);
		requestInfo.szContentType = mContentType.getByteArray(0, 256);
		
		// Request URI
		Memory mRequestURI = new Memory(4096); // [4095]
		// The query is appended for this field only; the combined text is capped at 4095
		// characters.
		String mRequestURIStr = req_query == null ? req_url : req_url + "?" + req_query;
		if (mRequestURIStr.length() > 4095) {
			mRequestURIStr = mRequestURIStr.substring(0, 4095);
		}
		mRequestURI.setString(0, mRequestURIStr);
		requestInfo.szRequestURI = mRequestURI.getByteArray(0, 4096);
		
		// cookie
		requestInfo.szCookie = req_cookie;
		
		// Referer
		Memory mReferer = new Memory(1024); // [1023]
		if (req_referer.length() > 1023) {
			req_referer = req_referer.substring(0, 1023);
		}
		mReferer.setString(0, req_referer);
		requestInfo.szReferer = mReferer.getByteArray(0, 1024);

		// Redirection Page 3
		Memory mRedirPg01 = new Memory(256); // [255]
		mRedirPg01.setString(0, "");
		requestInfo.szRedirPg01 = mRedirPg01.getByteArray(0, 256);

		Memory mRedirPg02 = new Memory(256); // [255]
		mRedirPg02.setString(0, "");
		requestInfo.szRedirPg02 = mRedirPg02.getByteArray(0, 256);

		Memory mRedirPg03 = new Memory(256); // [255]
		mRedirPg03.setString(0, "");
		requestInfo.szRedirPg03 = mRedirPg03.getByteArray(0, 256);

		// Arguments
		Memory mRedirArgs = new Memory(1024); // [1023]
		mRedirArgs.setString(0, "");
		requestInfo.szRedirArgs = mRedirArgs.getByteArray(0, 1024);

		// Querystring
		requestInfo.szQueryString = req_query;

		// Rebuilds a raw request head: a request line plus one "name: value\n" line per header
		// value, e.g. "GET /a?x=1 HTTP/1.1\nhost: h\n".
		requestInfo.szRawHeader = req_method + " " + req_url + (req_query == null ? "" : "?" + req_query) + " " + req_protocol + "\n"
				+ req_header_tmp.toString();

		// This Java Architecture Adjust Code (Operating 64bit, JVM 32bit, etc..)
		int pointerSize = 0;

		// Any other value leaves the stride 0, so every header slot would read the first pointer.
		if (this.osBit.equals("64")) {
			pointerSize = 8;
		} else if (this.osBit.equals("32")) {
			pointerSize = 4;
		}

		String[] arr_HeaderName = (String[]) List_HeaderName.toArray(new String[0]);
		// JNA StringArray appends a null pointer after the strings; the loop runs to length
		// inclusive so that the struct array also receives that terminator.
		StringArray strArr_HeaderName = new StringArray(arr_HeaderName);

		for (int num = 0; num <= arr_HeaderName.length; num++) {
			requestInfo.szHeaderName[num] = strArr_HeaderName.getPointer(pointerSize * num);
		}

		String[] arr_HeaderValue = (String[]) List_HeaderValue.toArray(new String[0]);
		StringArray strArr_HeaderValue = new StringArray(arr_HeaderValue);

		for (int num = 0; num <= arr_HeaderValue.length; num++) {
			requestInfo.szHeaderValue[num] = strArr_HeaderValue.getPointer(pointerSize * num);
		}

		// First verdict, taken before any body is read.
		int CheckPolicyOnPreProc_rtn = libFilter.LIBFILTER_CheckPolicyOnPreProc(requestInfo);
		
		// read the redirect pages filled in by the library
		
		int redirectLength = 0;
		
		// Each redirect buffer is read as a C string up to the first zero byte, e.g. "/e" then a
		// zero gives length 2 and "/e". With no zero byte, or a zero first, the result is empty.
		for(int i = 0; i< requestInfo.szRedirPg01.length; i++) {
			if(requestInfo.szRedirPg01[i] == 0) {
				redirectLength = i;
				break;
			}
		}
		if(redirectLength > 0) {
			err404Str = new String( requestInfo.szRedirPg01, 0, redirectLength);
		} else {
			err404Str = "";
		}
		
		redirectLength = 0;
		for(int i = 0; i< requestInfo.szRedirPg02.length; i++) {
			if(requestInfo.szRedirPg02[i] == 0) {
				redirectLength = i;
				break;
			}
		}
		if(redirectLength > 0) {
			err500Str = new String( requestInfo.szRedirPg02, 0, redirectLength);
		} else {
			err500Str = "";
		}
		redirectLength = 0;
		for(int i = 0; i< requestInfo.szRedirPg03.length; i++) {
			if(requestInfo.szRedirPg03[i] == 0) {
				redirectLength = i;
				break;
			}
		}
		if(redirectLength > 0) {
			redirectStr = new String( requestInfo.szRedirPg03, 0, redirectLength);
		} else {
			redirectStr = "";
		}
		
		if (debugMod)
		{
			// Only results other than 1 are logged.
			if(!Integer.toString(CheckPolicyOnPreProc_rtn).equals("1"))
			{
				libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnPreProc): "+CheckPolicyOnPreProc_rtn);
			}
		}

		// Verdicts: 0 and unknown codes redirect to err500Str or df_errPage; 1, 2 and 5 continue.
		// A 3 sends a 403 and a 4 redirects to redirectStr, or sends a 403, both only if the
		// response is uncommitted. Otherwise filtering continues, and the body checks below use
		// this same mapping.
		if (CheckPolicyOnPreProc_rtn == 0) {
			if(!err500Str.equals("")) {
				res.sendRedirect(err500Str);
			} else {
				res.sendRedirect(df_errPage);
			}
			return;
		} 
		else if (CheckPolicyOnPreProc_rtn == 1 || CheckPolicyOnPreProc_rtn == 2) { // continue
		} 
		else if (CheckPolicyOnPreProc_rtn == 3) { // error code 403
			// If the response is already committed, or sendError throws, control falls through and
			// the request goes on to the body checks.
			if (!res.isCommitted()) {
				try {
					res.sendError(HttpServletResponse.SC_FORBIDDEN);
					return;
				} catch (Exception e) {
					// sending the error failed: keep filtering
				}
			}
		} 
		else if (CheckPolicyOnPreProc_rtn == 4) { // redirection
			// A committed response skips the redirect and lets the request continue.
			if (!res.isCommitted()) {

				if (!redirectStr.equals("")) {
					res.sendRedirect(redirectStr);
				} else {
					res.sendError(HttpServletResponse.SC_FORBIDDEN);
				}
				return;
			}
		} 
		else if (CheckPolicyOnPreProc_rtn == 5) { // Debugging-Mode
		} 
		else { // other case
			if(!err500Str.equals("")) {
				res.sendRedirect(err500Str);
			} else {
				res.sendRedirect(df_errPage);
			}
			return;
		}

		int reqBodysize = 0; // request body string length
		String reqBody = ""; // body data string (post)

		// body data making area

		PostInfo.ByReference postInfo = new PostInfo.ByReference();
		DfHttpServletRequestWrapper reqWrapper = null;
		MultiReadHttpServletRequest multireqWrapper = null;
		UrlencodedWrapper urlreqWrapper = null;

		// POST bodies take one of three paths: urlencoded parameters are rebuilt into a string,
		// multipart bodies are read as raw bytes, and other bodies are read and URL-decoded as
		// JSON text.
		if (req_method.equals("POST")) {
			if (!req_content_type.toLowerCase().contains("multipart")) {
				if (req_content_type.toLowerCase().contains("urlencoded")) {
					// The wrapper is passed to the chain later, so downstream code reads
					// parameters through it.
					urlreqWrapper = new UrlencodedWrapper(req);
					// Parameters are rebuilt as "key=value&" for each entry in map order, e.g. a=1
					// and b=2 give "a=1&b=2&".
					Map map = urlreqWrapper.getOrgParameterMap_df(encoding);

					Iterator it = map.entrySet().iterator();
					StringBuffer sb = new StringBuffer();

					while (it.hasNext()) {
						Map.Entry entry = (Map.Entry) it.next();
				        Object key = entry.getKey();
				        String value = (String) entry.getValue();
				        
						sb.append((String) key);
						sb.append("=");
						sb.append(value);
						sb.append("&");
					}
					
					reqBody = sb.toString();
					if (debugMod) {
						libFilter.LIBFILTER_WriteFilterLogMsg(" ## urlencoded str:::  " + reqBody);
					}

					int checkSize = 0;

					for(int i = 0; i < sb.toString().length(); i++)
				     {
				        if(sb.toString().charAt(i) >= 0xac00 
				        		&& sb.toString().charAt(i) <= 0xdcaf)
				        {
				           checkSize = checkSize + 3; // 한글일 경우
				        }
				        else if(sb.toString().charAt(i) >= 0x3131 
				        		&& sb.toString().charAt(i) <= 0x3163)
				        {
				        	checkSize = checkSize + 3; // 한글일 경우
				        }
				        else
				        {
				           checkSize++; // 영문,숫자일 경우
				        }
				     }
					// The size is in bytes of the platform default charset; the native buffer adds
					// one byte for the string terminator.
					reqBodysize = reqBody.getBytes().length;
					
					Pointer ptr = null;

					ptr = new Memory(reqBodysize + 1);
					postInfo.pPostData = ptr;
					ptr.clear(0);
					ptr.setString(0, reqBody);

					postInfo.cContentType = 3; // d_urlencoded
					postInfo.nStartSec = 0; // offset useless
					postInfo.nStartUSec = 0; // offset useless
					postInfo.nPostAttackCheck = 0; // offset
					postInfo.nCurRecvLen = 0; // received body length
					
					if (req_content_length != null) {
						// Content-Length is parsed as an int; a non-numeric header throws
						// NumberFormatException out of the filter.
						postInfo.nContentSize = Integer.parseInt(req_content_length);
					} else {
						postInfo.nContentSize = 0;
					}

					// For non-multipart bodies the boundary is empty, so an empty string and size
					// 0 are sent.
					Memory mBoundary = new Memory(256);// 255
					mBoundary.setString(0, req_boundary);
					postInfo.szBoundary = mBoundary.getByteArray(0, 256);

					postInfo.nBoundarySize = req_boundary.length();
					postInfo.nPostDataSize = reqBodysize;

					PostFormData postData = new PostFormData();

					postInfo.FormData = postData;

					// Both the pre-post check and the post-data check must pass before the chain
					// runs; each uses the same verdict mapping as pre-processing.
					int CheckPolicyOnPrePost_rtn = libFilter.LIBFILTER_CheckPolicyOnPrePost(requestInfo, postInfo);

					if (debugMod) {
						if (!Integer.toString(CheckPolicyOnPrePost_rtn).equals("1")) {
							libFilter.LIBFILTER_WriteFilterLogMsg(
									" $$ JNI-check result(CheckPolicyOnPrePost): " + CheckPolicyOnPrePost_rtn);
						}
					}

					if (CheckPolicyOnPrePost_rtn == 0) {
						if(!err500Str.equals("")) {
							res.sendRedirect(err500Str);
						} else {
							res.sendRedirect(df_errPage);
						}
						return;
					} 
					else if (CheckPolicyOnPrePost_rtn == 1 || CheckPolicyOnPrePost_rtn == 2) { // continue
					} 
					else if (CheckPolicyOnPrePost_rtn == 3) { // error code 403
						if (!res.isCommitted()) {
							try {
								res.sendError(HttpServletResponse.SC_FORBIDDEN);
								return;
							} catch (Exception e) {
								// sending the error failed: keep filtering
							}
						}
					} 
					else if (CheckPolicyOnPrePost_rtn == 4) { // redirection
						if (!res.isCommitted()) {
							
							if (!redirectStr.equals("")) {
								res.sendRedirect(redirectStr);
							} else {
								res.sendError(HttpServletResponse.SC_FORBIDDEN);
							}
							return;
						}
					} 
					else if (CheckPolicyOnPrePost_rtn == 5) { // Debugging-Mode
					} 
					else { // other case
						if(!err500Str.equals("")) {
							res.sendRedirect(err500Str);
						} else {
							res.sendRedirect(df_errPage);
						}
						return;
					}

					// 2. DF_LibFunction - Attack_call Function
					int CheckPolicyOnPostData_rtn = libFilter.LIBFILTER_CheckPolicyOnPostData(requestInfo, postInfo);

					if (debugMod) {
						if (!Integer.toString(CheckPolicyOnPostData_rtn).equals("1")) {
							libFilter.LIBFILTER_WriteFilterLogMsg(
									" $$ JNI-check result(CheckPolicyOnPostData): " + CheckPolicyOnPostData_rtn);
						}
					}

					/* CheckPolicyOnPostData case */
					if (CheckPolicyOnPostData_rtn == 0) {
						if(!err500Str.equals("")) {
							res.sendRedirect(err500Str);
						} else {
							res.sendRedirect(df_errPage);
						}
						return;
					}  
					else if (CheckPolicyOnPostData_rtn == 1 || CheckPolicyOnPostData_rtn == 2) { // continue
					} 
					else if (CheckPolicyOnPostData_rtn == 3) { // error code 403
						if (!res.isCommitted()) {
							try {
								res.sendError(HttpServletResponse.SC_FORBIDDEN);
								return;
							} catch (Exception e) {
								// sending the error failed: keep filtering
							}
						}
					} 
					else if (CheckPolicyOnPostData_rtn == 4) { // redirection
						if (!res.isCommitted()) {
							if (!redirectStr.equals("")) {
								res.sendRedirect(redirectStr);
							} else {
								res.sendError(HttpServletResponse.SC_FORBIDDEN);
							}
							return;
						}
					} 
					else if (CheckPolicyOnPostData_rtn == 5) { // Debugging-Mode
					} 
					else { // other case
						if(!err500Str.equals("")) {
							res.sendRedirect(err500Str);
						} else {
							res.sendRedirect(df_errPage);
						}
						return;
					}

				} else {
					// Reads the body through this wrapper, which is handed to the chain later so
					// downstream code can read the body.
					reqWrapper = new DfHttpServletRequestWrapper(req);

					int checkSize = 0;

					String deStr = reqWrapper.getBody();

					if (deStr != null && !deStr.equals("")) {
						try {
							// Escaping every '%' as "%25" leaves percent sequences intact while
							// '+' still turns into a space, e.g. "a%20b+c" decodes to "a%20b c".
							// An unsupported encoding is rethrown.
							reqBody = URLDecoder.decode(deStr.replace("%", "%25"), ori_encoding);
						} catch (UnsupportedEncodingException e) {
							throw e;
						}
					} else {
						reqBody = "";
					}

					if (debugMod) {
						libFilter.LIBFILTER_WriteFilterLogMsg("JSON-DATA(POST, " + ori_encoding + ") :: " + reqBody);
					}

					for(int i = 0; i < reqBody.length(); i++)
				     {
				        if(reqBody.charAt(i) >= 0xac00 
				        		&& reqBody.charAt(i) <= 0xd743)
				        {
				           checkSize = checkSize + 3; // 한글일 경우
				        }
				        else
				        {
				           checkSize = checkSize + 2; // 영문,숫자일 경우
				        }
				     }
					reqBodysize = reqBody.getBytes().length;

					Pointer ptr = null;

					ptr = new Memory(reqBodysize + 1);
					postInfo.pPostData = ptr;
					ptr.clear(0);
					ptr.setString(0, reqBody);

					postInfo.cContentType = 5;// d_Json
					postInfo.nStartSec = 0;
					postInfo.nStartUSec = 0;
					postInfo.nPostAttackCheck = 0;
					postInfo.nCurRecvLen = 0; // received body length

					if (req_content_length != null) {
						postInfo.nContentSize = Integer.parseInt(req_content_length);
					} else {
						postInfo.nContentSize = 0;
					}

					Memory mBoundary = new Memory(256);// 255
					mBoundary.setString(0, req_boundary);
					postInfo.szBoundary = mBoundary.getByteArray(0, 256);

					postInfo.nBoundarySize = req_boundary.length();
					postInfo.nPostDataSize = reqBodysize;

					PostFormData postData = new PostFormData();

					postInfo.FormData = postData;

					// 2. DF_LibFunction - Attack_call Function_JSON
					int CheckPolicyOnPrePost_rtn = libFilter.LIBFILTER_CheckPolicyOnPrePost(requestInfo, postInfo);

					if (debugMod) {
						if (!Integer.toString(CheckPolicyOnPrePost_rtn).equals("1")) {
							libFilter.LIBFILTER_WriteFilterLogMsg(
									" $$ JNI-check result(CheckPolicyOnPrePost): " + CheckPolicyOnPrePost_rtn);
						}
					}

					if (CheckPolicyOnPrePost_rtn == 0) {
						if(!err500Str.equals("")) {
							res.sendRedirect(err500Str);
						} else {
							res.sendRedirect(df_errPage);
						}
						return;
					} 
					else if (CheckPolicyOnPrePost_rtn == 1 || CheckPolicyOnPrePost_rtn == 2) { // continue
					} 
					else if (CheckPolicyOnPrePost_rtn == 3) { // error code 403
						if (!res.isCommitted()) {
							try {
								res.sendError(HttpServletResponse.SC_FORBIDDEN);
								return;
							} catch (Exception e) {
								// sending the error failed: keep filtering
							}
						}
					} 
					else if (CheckPolicyOnPrePost_rtn == 4) { // redirection
						if (!res.isCommitted()) {
							if (!redirectStr.equals("")) {
								res.sendRedirect(redirectStr);
							} else {
								res.sendError(HttpServletResponse.SC_FORBIDDEN);
							}
							return;
						}
					} 
					else if (CheckPolicyOnPrePost_rtn == 5) { // Debugging-Mode
					} 
					else { // other case
						if(!err500Str.equals("")) {
							res.sendRedirect(err500Str);
						} else {
							res.sendRedirect(df_errPage);
						}
						return;
					}

					// 2. DF_LibFunction - Attack_call Function
					int CheckPolicyOnPostData_rtn = libFilter.LIBFILTER_CheckPolicyOnPostData(requestInfo, postInfo);

					if (debugMod) {
						if (!Integer.toString(CheckPolicyOnPostData_rtn).equals("1")) {
							libFilter.LIBFILTER_WriteFilterLogMsg(
									" $$ JNI-check result(CheckPolicyOnPostData): " + CheckPolicyOnPostData_rtn);
						}
					}

					/* CheckPolicyOnPostData case */
					if (CheckPolicyOnPostData_rtn == 0) {
						if(!err500Str.equals("")) {
							res.sendRedirect(err500Str);
						} else {
							res.sendRedirect(df_errPage);
						}
						return;						
					} 
					else if (CheckPolicyOnPostData_rtn == 1 || CheckPolicyOnPostData_rtn == 2) { // continue
					} 
					else if (CheckPolicyOnPostData_rtn == 3) { // error code 403
						if (!res.isCommitted()) {
							try {
								res.sendError(HttpServletResponse.SC_FORBIDDEN);
								return;
							} catch (Exception e) {
								// sending the error failed: keep filtering
							}
						}
					} 
					else if (CheckPolicyOnPostData_rtn == 4) { // redirection
						if (!res.isCommitted()) {
							if (!redirectStr.equals("")) {
								res.sendRedirect(redirectStr);
							} else {
								res.sendError(HttpServletResponse.SC_FORBIDDEN);
							}
							return;
						}
					} 
					else if (CheckPolicyOnPostData_rtn == 5) { // Debugging-Mode
					} 
					else { // other case
						if(!err500Str.equals("")) {
							res.sendRedirect(err500Str);
						} else {
							res.sendRedirect(df_errPage);
						}
						return;
					}

				}
			} 
			else { // post multipart/form-data

				// This wrapper reads the body and is later passed down the chain in place of the
				// original request.
				multireqWrapper = new MultiReadHttpServletRequest(req);

				// A missing Content-Length counts as 0. Bodies of 150000000 bytes or more skip all
				// body and response inspection and go down the chain with the original response.
				long reqSize = req_content_length == null ? 0 : Long.parseLong(req_content_length);
				if (reqSize >= 150000000)
					{
						if (debugMod) {
							libFilter.LIBFILTER_WriteFilterLogMsg(" >>>>>>>> File size is too large !! <<<<<<<<");
						}
						libFilter.LIBFILTER_WriteFilterLogMsg("VENDOR TEST 2 : File size is too large");
						
						filterChain.doFilter(multireqWrapper, res);
						return;
					}
					// The whole multipart body is held in memory before inspection.
					byte[] reqBodyarr = IOUtils.toByteArray(multireqWrapper.getInputStream());

					reqBodysize = reqBodyarr.length;

					// An empty body sends a null data pointer. Otherwise the bytes are copied
					// without a terminator, and nPostDataSize gives their length.
					if (reqBodyarr.length == 0) {
						postInfo.pPostData = null;
					} else {
						Pointer ptr = new Memory(reqBodyarr.length);
						ptr.write(0, reqBodyarr, 0, reqBodyarr.length);

						postInfo.pPostData = ptr;

						ptr.clear(0);
					}
				// Decoded with the platform default charset only so the body can be written to the
				// debug log.
				reqBody = new String(reqBodyarr); //파일 변환 무관 전체 변환부
				if (debugMod) libFilter.LIBFILTER_WriteFilterLogMsg("VENDOR TEST 1 : " + reqBody);

				if (debugMod) {
					libFilter.LIBFILTER_WriteFilterLogMsg(" boundary: " + req_boundary);
				}

				postInfo.nStartSec = 0; // offset useless
				postInfo.nStartUSec = 0; // offset useless
				postInfo.nPostAttackCheck = 0; // offset
				postInfo.nCurRecvLen = 0; // received body length
				postInfo.cContentType = 1; // d_multipart

				if (req_content_length != null) {
					postInfo.nContentSize = Integer.parseInt(req_content_length);
				} else {
					postInfo.nContentSize = 0;
				}

				Memory mBoundary = new Memory(256);// 255
				mBoundary.setString(0, req_boundary);
				postInfo.szBoundary = mBoundary.getByteArray(0, 256);

				postInfo.nBoundarySize = req_boundary.length();
				postInfo.nPostDataSize = reqBodysize;

				PostFormData postData = new PostFormData();

				postInfo.FormData = postData;

				int CheckPolicyOnPrePost_rtn = libFilter.LIBFILTER_CheckPolicyOnPrePost(requestInfo, postInfo);

				if (debugMod) {
					if (!Integer.toString(CheckPolicyOnPrePost_rtn).equals("1")) {
						libFilter.LIBFILTER_WriteFilterLogMsg(
								" $$ JNI-check result(CheckPolicyOnPrePost): " + CheckPolicyOnPrePost_rtn);
					}
				}

				if (CheckPolicyOnPrePost_rtn == 0) {
					if(!err500Str.equals("")) {
						res.sendRedirect(err500Str);
					} else {
						res.sendRedirect(df_errPage);
					}
					return;
				} 
				else if (CheckPolicyOnPrePost_rtn == 1 || CheckPolicyOnPrePost_rtn == 2) { // continue
				} 
				else if (CheckPolicyOnPrePost_rtn == 3) { // error code 403
					if (!res.isCommitted()) {
						try {
							res.sendError(HttpServletResponse.SC_FORBIDDEN);
							return;
						} catch (Exception e) {
							// sending the error failed: keep filtering
						}
					}
				} 
				else if (CheckPolicyOnPrePost_rtn == 4) { // redirection
					if (!res.isCommitted()) {
						
						if (!redirectStr.equals("")) {
							res.sendRedirect(redirectStr);
						} else {
							res.sendError(HttpServletResponse.SC_FORBIDDEN);
						}
						return;
					}
				} 
				else if (CheckPolicyOnPrePost_rtn == 5) { // Debugging-Mode
				} 
				else { // other case
					if(!err500Str.equals("")) {
						res.sendRedirect(err500Str);
					} else {
						res.sendRedirect(df_errPage);
					}
					return;
				}

				// 2. DF_LibFunction - Attack_call Function_multi
				int CheckPolicyOnPostData_rtn = libFilter.LIBFILTER_CheckPolicyOnPostData(requestInfo, postInfo);

				if (debugMod) {
					if (!Integer.toString(CheckPolicyOnPostData_rtn).equals("1")) {
						libFilter.LIBFILTER_WriteFilterLogMsg(
								" $$ JNI-check result(CheckPolicyOnPostData): " + CheckPolicyOnPostData_rtn);
					}
				}

				/* CheckPolicyOnPostData case */
				if (CheckPolicyOnPostData_rtn == 0) {
					if(!err500Str.equals("")) {
						res.sendRedirect(err500Str);
					} else {
						res.sendRedirect(df_errPage);
					}
					return;
				} 
				else if (CheckPolicyOnPostData_rtn == 1 || CheckPolicyOnPostData_rtn == 2) { // continue
				} 
				else if (CheckPolicyOnPostData_rtn == 3) { // error code 403
					if (!res.isCommitted()) {
						try {
							res.sendError(HttpServletResponse.SC_FORBIDDEN);
							return;
						} catch (Exception e) {
							// sending the error failed: keep filtering
						}
					}
				} 
				else if (CheckPolicyOnPostData_rtn == 4) { // redirection
					if (!res.isCommitted()) {
						
						if (!redirectStr.equals("")) {
							res.sendRedirect(redirectStr);
						} else {
							res.sendError(HttpServletResponse.SC_FORBIDDEN);
						}
						return;
					}
				} 
				else if (CheckPolicyOnPostData_rtn == 5) { // Debugging-Mode
				} 
				else { // other case
					if(!err500Str.equals("")) {
						res.sendRedirect(err500Str);
					} else {
						res.sendRedirect(df_errPage);
					}
					return;
				} 
			}
		} 
		else if (req_method.equals("GET")) {
			
			// Only GET requests with a JSON content type get body inspection; other GETs go
			// straight to the chain.
			if (req_content_type.toLowerCase().contains("json")) {
				reqWrapper = new DfHttpServletRequestWrapper(req);

				int checkSize = 0;

				String deStr = reqWrapper.getBody();

				if (deStr != null && !deStr.equals("")) {
					try {
						reqBody = URLDecoder.decode(deStr.replace("%", "%25"), ori_encoding);
					} catch (UnsupportedEncodingException e) {
						throw e;
					}
				} else {
					reqBody = "";
				}
				
				if (debugMod) {						
					libFilter.LIBFILTER_WriteFilterLogMsg("JSON-DATA(GET, " + ori_encoding + ") :: " + reqBody);
				}
				
				for(int i = 0; i < reqBody.length(); i++)
			     {
			        if(reqBody.charAt(i) >= 0xac00 
			        		&& reqBody.charAt(i) <= 0xd743)
			        {
			           checkSize = checkSize + 3; // 한글일 경우
			        }
			        else
			        {
			           checkSize = checkSize + 2; // 영문,숫자일 경우
			        }
			     }
				reqBodysize = reqBody.getBytes().length;

				Pointer ptr = null;

				ptr = new Memory(reqBodysize + 1);
				postInfo.pPostData = ptr;
				ptr.clear(0);
				ptr.setString(0, reqBody);

				postInfo.cContentType = 5;// d_Json
				postInfo.nStartSec = 0;
				postInfo.nStartUSec = 0;
				postInfo.nPostAttackCheck = 0;
				postInfo.nCurRecvLen = 0; // received body length
				
				if (req_content_length != null) {
					postInfo.nContentSize = Integer.parseInt(req_content_length);
				} else {
					postInfo.nContentSize = 0;
				}

				Memory mBoundary = new Memory(256);// 255
				mBoundary.setString(0, req_boundary);
				postInfo.szBoundary = mBoundary.getByteArray(0, 256);

				postInfo.nBoundarySize = req_boundary.length();
				postInfo.nPostDataSize = reqBodysize;

				PostFormData postData = new PostFormData();

				postInfo.FormData = postData;

				// 2. DF_LibFunction - Attack_call Function_JSON
				int CheckPolicyOnPrePost_rtn = libFilter.LIBFILTER_CheckPolicyOnPrePost(requestInfo, postInfo);

				if (debugMod) {
					if (!Integer.toString(CheckPolicyOnPrePost_rtn).equals("1")) {
						libFilter.LIBFILTER_WriteFilterLogMsg(
								" $$ JNI-check result(CheckPolicyOnPrePost): " + CheckPolicyOnPrePost_rtn);
					}
				}

				if (CheckPolicyOnPrePost_rtn == 0) {
					if(!err500Str.equals("")) {
						res.sendRedirect(err500Str);
					} else {
						res.sendRedirect(df_errPage);
					}
					return;
				} 
				else if (CheckPolicyOnPrePost_rtn == 1 || CheckPolicyOnPrePost_rtn == 2) { // continue
				} 
				else if (CheckPolicyOnPrePost_rtn == 3) { // error code 403
					if (!res.isCommitted()) {
						try {
							res.sendError(HttpServletResponse.SC_FORBIDDEN);
							return;
						} catch (Exception e) {
							// sending the error failed: keep filtering
						}
					}
				} 
				else if (CheckPolicyOnPrePost_rtn == 4) { // redirection
					if (!res.isCommitted()) {
						if (!redirectStr.equals("")) {
							res.sendRedirect(redirectStr);
						} else {
							res.sendError(HttpServletResponse.SC_FORBIDDEN);
						}
						return;
					}
				} 
				else if (CheckPolicyOnPrePost_rtn == 5) { // Debugging-Mode
				} 
				else { // other case
					if(!err500Str.equals("")) {
						res.sendRedirect(err500Str);
					} else {
						res.sendRedirect(df_errPage);
					}
					return;
				}

				// 2. DF_LibFunction - Attack_call Function
				int CheckPolicyOnPostData_rtn = libFilter.LIBFILTER_CheckPolicyOnPostData(requestInfo, postInfo);

				if (debugMod) {
					if (!Integer.toString(CheckPolicyOnPostData_rtn).equals("1")) {
						libFilter.LIBFILTER_WriteFilterLogMsg(
								" $$ JNI-check result(CheckPolicyOnPostData): " + CheckPolicyOnPostData_rtn);
					}
				}

				/* CheckPolicyOnPostData case */
				if (CheckPolicyOnPostData_rtn == 0) {
					if(!err500Str.equals("")) {
						res.sendRedirect(err500Str);
					} else {
						res.sendRedirect(df_errPage);
					}
					return;
				} 
				else if (CheckPolicyOnPostData_rtn == 1 || CheckPolicyOnPostData_rtn == 2) { // continue
				} 
				else if (CheckPolicyOnPostData_rtn == 3) { // error code 403
					if (!res.isCommitted()) {
						try {
							res.sendError(HttpServletResponse.SC_FORBIDDEN);
							return;
						} catch (Exception e) {
							// sending the error failed: keep filtering
						}
					}
				} 
				else if (CheckPolicyOnPostData_rtn == 4) { // redirection
					if (!res.isCommitted()) {						
						if (!redirectStr.equals("")) {
							res.sendRedirect(redirectStr);
						} else {
							res.sendError(HttpServletResponse.SC_FORBIDDEN);
						}
						return;
					}
				} 
				else if (CheckPolicyOnPostData_rtn == 5) { // Debugging-Mode
				} 
				else { // other case
					if(!err500Str.equals("")) {
						res.sendRedirect(err500Str);
					} else {
						res.sendRedirect(df_errPage);
					}
					return;
				}
			}
			
		} 
		else {
			if (debugMod) {
				libFilter.LIBFILTER_WriteFilterLogMsg("not supported method [" + req_method + "]");
			}
		}

		DfResponseWrapper responseCopy = null;

		// Each branch gives the chain the same request wrapper that was read above, plus a
		// DfResponseWrapper that captures the output so it can be inspected before it is written.
		if (req_method.equals("POST")) {
			responseCopy = new DfResponseWrapper(res);
			if (req_content_type.toLowerCase().contains("multipart")) {
				libFilter.LIBFILTER_WriteFilterLogMsg("VENDOR TEST 3 : "+req_content_length);
				
				// Oversized uploads already returned above, so this branch runs for every
				// multipart request that reaches it.
				if(req_content_length == null || Long.parseLong(req_content_length) < 150000000) {
					
					// Debug-only pass that logs the headers as the wrapper reports them.
					Enumeration<String> requestHeaderNames_tmp2 = multireqWrapper.getHeaderNames();
					while (requestHeaderNames_tmp2.hasMoreElements()) {
						String headerName = requestHeaderNames_tmp2.nextElement();
					    Enumeration<String> headers = multireqWrapper.getHeaders(headerName);
					    while (headers.hasMoreElements()) {
					    	String headerValue = headers.nextElement();
							if (debugMod) libFilter.LIBFILTER_WriteFilterLogMsg(
									"(VENDOR CHK) Request HEADER [] - {" + headerName + "} : {" + headerValue + "} ");
							if (debugMod) System.out.println("(VENDOR CHK) Request HEADER [] - {" + headerName + "} : {" + headerValue + "} ");
						}
					}
					
					filterChain.doFilter(multireqWrapper, responseCopy);
				}
				
			} else if (req_content_type.toLowerCase().contains("urlencoded")) {
				filterChain.doFilter(urlreqWrapper, responseCopy);
			} else {
				// json body read
				filterChain.doFilter(reqWrapper, responseCopy);
			}
		} else if (req_method.equals("GET")) {
			responseCopy = new DfResponseWrapper(res);
			if (req_content_type.toLowerCase().contains("json")) {
				// json body read
				filterChain.doFilter(reqWrapper, responseCopy);
			} else {
				filterChain.doFilter(req, responseCopy);
			}
		} else { 
			if (debugMod) { // for other method process
				libFilter.LIBFILTER_WriteFilterLogMsg("not supported method [" + req_method + "]");
			}
			libFilter.LIBFILTER_WriteFilterLogMsg("VENDOR TEST 4");
			responseCopy = new DfResponseWrapper(res);
			filterChain.doFilter(req, responseCopy);
		
		}

		String res_content_type = "";
		// The library receives status 200 whatever status the chain set.
		requestInfo.nHttpStatus = 200;

		// requestInfo responseWrapper value
		
		requestInfo.szResponseBody = responseCopy.getCaptureAsString();
		requestInfo.nContentSize = requestInfo.szResponseBody.getBytes().length;
		requestInfo.nResponseBodySize = requestInfo.szResponseBody.getBytes().length;

		res_content_type = responseCopy.getContentType();
		
		// The content-type buffer, which held the request type until now, is overwritten with the
		// response type, or with an empty string when none was set.
		if (res_content_type != null) {
			Memory mContentType2 = new Memory(256);// 255
			mContentType2.setString(0, res_content_type);
			requestInfo.szContentType = mContentType2.getByteArray(0, 256);
		} else {
			res_content_type = "";
			Memory mContentType2 = new Memory(256);// 255
			mContentType2.setString(0, "");
			requestInfo.szContentType = mContentType2.getByteArray(0, 256);
		}

		if (debugMod) {
			if (res_content_type != null && !res_content_type.equals("")) {
				libFilter.LIBFILTER_WriteFilterLogMsg(" Response CONTENT-TYPE - {" + res_content_type + "}");
			}
		}
		
		// This return value is only logged; what follows reads the extra-header buffers from
		// requestInfo.
		int CheckPolicyOnSendResponse_rtn = libFilter.LIBFILTER_CheckPolicyOnSendResponse(requestInfo);

		if (debugMod) {
			if (!Integer.toString(CheckPolicyOnSendResponse_rtn).equals("1")) {
				libFilter.LIBFILTER_WriteFilterLogMsg(
						" $$ JNI-check result(CheckPolicyOnSendResponse): " + CheckPolicyOnSendResponse_rtn);
			}
		}

		// szExHeadName holds five 20-byte slots, so slot i covers bytes i*20 to i*20+19. Every
		// non-zero byte is appended as a char, and zeros anywhere in a slot are skipped rather
		// than ending it.
		String[] arrExName = new String[5];
		for (int i = 0; i < 5; i++) {
			StringBuffer sb = new StringBuffer();
			for (int j = 0; j < 20; j++) {
				if ((char) requestInfo.szExHeadName[i * 20 + j] > 0x00) {
					sb.append((char) requestInfo.szExHeadName[i * 20 + j]);
				}
			}
			arrExName[i] = sb.toString();
		}

		// Same decoding for the five 100-byte value slots.
		String[] arrExVal = new String[5];
		for (int i = 0; i < 5; i++) {
			StringBuffer sb = new StringBuffer();
			for (int j = 0; j < 100; j++) {
				if ((char) requestInfo.szExHeadValue[i * 100 + j] > 0x00) {
					sb.append((char) requestInfo.szExHeadValue[i * 100 + j]);
				}
			}
			arrExVal[i] = sb.toString();
		}

		// Only slots with a non-empty name become response headers, each paired with the value
		// slot of the same index.
		for (int i = 0; i < 5; i++) {
			if (!arrExName[i].equals("") && !(arrExName[i] == null)) {
				res.setHeader(arrExName[i], arrExVal[i]);
			}
		}

		// The response uses the same character encoding the request was read with.
		res.setCharacterEncoding(ori_encoding);

		// The raw-data verdict decides how the captured body is written: 5 writes the string's
		// bytes, 3 sends a 403, 4 redirects, and anything else takes the normal output path.
		int CheckPolicyOnSendRawData_rtn = libFilter.LIBFILTER_CheckPolicyOnSendRawData(requestInfo, 1);
		
		if (debugMod) {
			if (!Integer.toString(CheckPolicyOnSendRawData_rtn).equals("1")) {
				libFilter.LIBFILTER_WriteFilterLogMsg(
						" $$ JNI-check result(CheckPolicyOnSendRawData): " + CheckPolicyOnSendRawData_rtn);
			}
		}

		// Servlet버전을 타면 현재와 같이 response로 바로 let을 해주면서 한번에 출력이 안되기 때문에
		// 개별적인 response 텍스트 정보가 필요하다.
		String result_str = requestInfo.szResponseBody;
		
		if (debugMod) libFilter.LIBFILTER_WriteFilterLogMsg("VENDOR TEST 5 :" + result_str);
		if (debugMod) {
			libFilter.LIBFILTER_WriteFilterLogMsg(result_str);
		}
		
		// Under WEBSPHERE the output is written without the isCommitted guard used in the other
		// branch.
		if(wasType.equals("WEBSPHERE")) {
			
			if(CheckPolicyOnSendRawData_rtn == 5) {
				res.getOutputStream().write(result_str.getBytes());
				
			} else if(CheckPolicyOnSendRawData_rtn == 3) {
				res.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
				
			} else if(CheckPolicyOnSendRawData_rtn == 4) {
				res.sendRedirect(redirectStr);
				return;
				
			} else {
				// Multipart and POST requests get the response string through the writer; other
				// methods follow res_type.
				if (req_content_type.toLowerCase().contains("multi")) {

					res.getWriter().write(result_str);

				} else if (req_method.equals("POST")) {

					res.getWriter().write(result_str);

				} else {
					if (debugMod) {
						libFilter.LIBFILTER_WriteFilterLogMsg("RES_TYPE_NUM : "+res_type);
					}
					// "0" sends the raw captured bytes with the captured content type, keeping
					// binary output byte-exact; other values send the string.
					if(res_type.equals("0")){
						if (!res_content_type.equals("")) res.setContentType(res_content_type);
						res.getOutputStream().write(responseCopy.getCaptureAsBytes());
					} else {
						res.getWriter().write(result_str);
					}
					
				}
			}	
		} else {
		
			// Outside WebSphere nothing more is written once the response is committed.
			if (!res.isCommitted()) {
				
				if(CheckPolicyOnSendRawData_rtn == 5) {
					res.getOutputStream().write(result_str.getBytes());
					
				} else if(CheckPolicyOnSendRawData_rtn == 3) {
					res.sendError(HttpServletResponse.SC_FORBIDDEN);
					return;
					
				} else if(CheckPolicyOnSendRawData_rtn == 4) {
					res.sendRedirect(redirectStr);
					return;
					
				} else {
					
					if (req_content_type.toLowerCase().contains("multi")) {
						
						res.getWriter().write(result_str);
						
					} else if (req_method.equals("POST")) {
						
						res.getWriter().write(result_str);
						
					} else {
						if (debugMod) {
							libFilter.LIBFILTER_WriteFilterLogMsg("RES_TYPE_NUM : "+res_type);
						}
						if(res_type.equals("0")){
							if (!res_content_type.equals("")) res.setContentType(res_content_type);
							res.getOutputStream().write(responseCopy.getCaptureAsBytes());
						} else {
							res.getWriter().write(result_str);
						}						
					}
				}					
			}				
		}
	}
    
	/**
     * destroy
     * 
     * @param void
     * 
     * @return void
     */
	@Override
	public void destroy() {

	}
	
	/**
     * getting agent properties
     * using matching information
     * 
     * @param LibFilterI, ExportPropertyStruct.ByReference
     * 
     * @return String array
     */
	public String[] checkAgentProperties(LibFilterI libFilter, ExportPropertyStruct.ByReference exportProperty) {
		// property info check
		exportProperty.setnIsRun(0);
		// All four control flags are zeroed before the library fills the structure.
		exportProperty.setnBypass(0);
		exportProperty.setnControlFlag(0);
		exportProperty.setnIsDebug(0);
		// Three real-IP header name slots, each null until the library fills its 40-byte region.
		String[] realIpList = new String[3];

		// Three 40-byte regions, one for each slot: bytes 0-39, 40-79 and 80-119.
		byte[] temp = new byte[120];

		for (int i = 0; i < 40; i++)
			temp[i] = 0x00;
		for (int t = 40; t < 80; t++)
			temp[t] = 0x00;
		for (int t = 80; t < 120; t++)
			temp[t] = 0x00;

		exportProperty.setSzRealIP(temp);

		// The names are read only when the library returns 1; any other result leaves all three
		// slots null.
		int property_rtn = libFilter.LIBFILTER_GetDefaultProperty(exportProperty);

		if (property_rtn == 1) {
			// Since each slot starts null, string concatenation yields "null" followed by the
			// header name, e.g. "nullX-Real-IP". This is why callers remove "null" before
			// comparing; a region with no non-zero bytes leaves its slot null.
			for (int i = 0; i < 40; i++) {
				if (exportProperty.szRealIP[i] > 0) {
					realIpList[0] += (char) exportProperty.szRealIP[i];
				}
			}
			for (int i = 40; i < 80; i++) {
				if (exportProperty.szRealIP[i] > 0) {
					realIpList[1] += (char) exportProperty.szRealIP[i];
				}
			}
			for (int i = 80; i < 120; i++) {
				if (exportProperty.szRealIP[i] > 0) {
					realIpList[2] += (char) exportProperty.szRealIP[i];
				}
			}
			return realIpList;
		}

		// With all slots null no header matches, and the container's remote address is used.
		return realIpList;
	}
	
}
