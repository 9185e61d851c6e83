/*
 * Inspects each HTTP request and its response through a native policy library and then decides
 * whether to pass, block, redirect or rewrite them. doFilter first reloads settings from a config
 * file into the shared DfGlobalStored singleton, then builds fixed-size request buffers for the
 * library. It calls the library's checks in order: the request line and headers, the body for POST
 * or PUT, and finally the captured response. checkResult turns each check's return code into a
 * redirect or a 403; doFilter stops as soon as the response is committed. checkAgentProperties
 * reads the configured header names that may carry the client's real IP.
 */
package com.df.filter;

import com.df.net.DfHttpServletRequestWrapper;
import com.df.net.DfResponseWrapperEtc;
import com.df.net.DfResponseWrapperResin;
import com.df.net.HttpServletResponseCP;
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
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

/**
 * The instance fields keep their values across requests handled by this filter instance.
 * configFilePath, osName and wasType are set once or on config reload and then reused by later
 * requests.
 */
public class DfFilterTest  implements Filter  {


	FilterConfig filterConfig = null;
	String configFilePath = "";
	boolean debugMod = false;
	int action = 0;
	String osName = "";
	String osBit = "64";
	
	String wasType = "";
	
	String df_errPage = "";

	/**
	 * Does nothing. The config path, OS name and settings are all resolved lazily inside doFilter
	 * on each request.
	 */
	@Override

	public void init(FilterConfig config) throws ServletException {



	}

	@Override

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
			throws IOException, ServletException {


		// Every policy check and every log line in doFilter goes through this one interface
		// object.
		LibFilterI libFilter = NativeLoader.getInstance();
		String encoding = "";
		String webType = "PC";
		String err500Str = "";
		String err404Str ="";
		String redirectStr = "";


		HttpServletRequest req = (HttpServletRequest) request;

		HttpServletResponse res = (HttpServletResponse) response;

		
		DfHttpServletRequestWrapper requestWrapper = null;
		UrlencodedWrapper reqWrapper2 = null;
		MultiReadHttpServletRequest multireqWrapper  = null;
		
		DfResponseWrapperResin resinResWrapper = null;
		DfResponseWrapperEtc etcResWrapper = null;
		HttpServletResponseCP responseCopy  = null;
		
		// debugMod is copied from the singleton here, before the config file is reread below. A
		// changed debug setting therefore takes effect only from the next request.
		encoding = DfGlobalStored.getInstance().getEncoding();
		debugMod = DfGlobalStored.getInstance().isDebugMod();
		
		// With no stored encoding, the JVM's file.encoding is used and saved, so later requests
		// find it already set.
		if(encoding == null){
			encoding = System.getProperty("file.encoding");
			DfGlobalStored.getInstance().setEncoding(encoding);
		}

		
		
		// Runs only while configFilePath is still empty, so the OS check happens on the first
		// request only. Later requests reuse the chosen path and osName.
		if(configFilePath.equals("")){
			if(System.getProperty("os.name").toLowerCase().startsWith("window")){
			      configFilePath = "C:\\DeepFinder\\conf\\config.xml";
			      osName = "win";
			 }else{
			      configFilePath = "/usr/local/deepfinder/conf/config.xml";
			      osName = "linux";
			 }
		}
		
		// Read on every request and used later to pick the pointer stride for the header arrays:
		// "64" gives 8 bytes and "32" gives 4.
		osBit = System.getProperty("sun.arch.data.model");
		
		

		// Matching is by lowercase substring, not by whole word. For example, an agent containing
		// "Android" becomes MOBILE, and so does any agent containing "lg". A missing User-Agent
		// leaves PC.
		String filter = "iphone|ipod|android|windows ce|blackberry|symbian" + "|windows phone|webos|opera mini|opera mobi|polaris|iemobile" + "|lgtelecom|nokia|sonyericsson" + "|lg|samsung"+ "|unavailable";
		String[] filters = filter.split("\\|");

		if(req.getHeader("User-Agent") != null){
			for (String tmp : filters) {
				if (req.getHeader("User-Agent").toLowerCase().indexOf(tmp) != -1) {
					webType = "MOBILE";
					break;
				}

			}
		}else{
			webType = "PC";
		}
	


		FileCheckUtil fcu = new FileCheckUtil();
		// The file is reparsed only when modifyDateChk reports true for the path. Otherwise
		// wasType and the stored settings from an earlier parse stay in force.
		boolean isModified = fcu.modifyDateChk(configFilePath);
		if(isModified){
			BufferedReader in = null;
			try {
				
				in = new BufferedReader(new FileReader(configFilePath));
		        String s;
		        
		        int t1 = 0;
		        while ((s = in.readLine()) != null) {
		            // Each setting is taken from the text after the first '=', with quotes
		            // stripped and whitespace trimmed. For example, `wastype = "resin"` gives
		            // "RESIN". A matching line with no '=' throws ArrayIndexOutOfBoundsException,
		            // which the IOException handler below does not catch.
		            if (s.contains("wastype")) {
		                wasType = s.split("=")[1].replace("\"", "").trim().toUpperCase();
		            }
		            
		            // Any line containing "debug" turns debug on if a '1' appears anywhere in that
		            // line, and turns it off otherwise.
		            if (s.contains("debug")) {
		            	if (s.contains("1")) {
		            		DfGlobalStored.getInstance().setDebugMod(true);
		            	}else{
		            		DfGlobalStored.getInstance().setDebugMod(false);
		            	}
		            }
		            
		            if (s.contains("filter_encoding")) {
		            	if (!encoding.toLowerCase().equals(s.split("=")[1].replace("\"", "").trim().toLowerCase())) {
		            		encoding = s.split("=")[1].replace("\"", "").trim();
		            		DfGlobalStored.getInstance().setEncoding(s.split("=")[1].replace("\"", "").trim());
		            	}
		            }
		            
		            
		            // The stored exception list is cleared before refilling, so the last
		            // except_ext line wins. For example, `except_ext="GIF, png"` stores "gif" and
		            // " png"; the second entry keeps its leading space because entries are not
		            // trimmed.
		            if (s.contains("except_ext")) {
		            	DfGlobalStored.getInstance().clearExceptExt();
		            	s = s.split("=")[1];
		            	s = s.replace("\"", "").trim().toLowerCase();
		            	String[] exceptArr = s.split(",");
		            	for (t1=0; t1<exceptArr.length; t1++){
		            		DfGlobalStored.getInstance().setExceptExt(exceptArr[t1]);
		            	}
		            }
		        }
		        in.close();
			}catch (IOException e) {
				System.err.println(e);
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
		
		
		
		// An underscore in the stored encoding acts as a marker. Without one, the encoding is
		// always applied to the request. With one, underscores are removed ("UTF_8" becomes
		// "UTF8") and the encoding is applied only to MOBILE requests.
		if (!DfGlobalStored.getInstance().getEncoding().contains("_")) {
			request.setCharacterEncoding(encoding);
		}else{
			encoding = DfGlobalStored.getInstance().getEncoding().replace("_", "");
			if(webType.equals("MOBILE"))
				request.setCharacterEncoding(encoding);
		}
		
		

		if (debugMod)

			libFilter.LIBFILTER_WriteFilterLogMsg("======================================       REQUEST       ======================================");

		if (debugMod && !wasType.equals(""))

			libFilter.LIBFILTER_WriteFilterLogMsg(" WasType: {" + wasType + "}");

		if (debugMod)

			libFilter.LIBFILTER_WriteFilterLogMsg(" WebType: {" + webType + "}");
		

		int req_urlsize = 0;
		byte req_method_type = 0;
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

		// This is the fallback target that checkResult uses when the library supplies no error
		// page.
		df_errPage =  req.getContextPath()+"/DfError";

		req_query = req.getQueryString();
		req_referer = req.getHeader("referer");

	
		req_content_length = req.getHeader("content-length");

		// The referer and host are forced to non-null because both are later copied into
		// fixed-size native buffers and measured with length().
		if (req_referer == null)

			req_referer = "";
		if (req_domain == null)
			req_domain = "";

		req_content_type = req.getHeader("content-type");
		req_cookie = req.getHeader("cookie");
		





		if (debugMod)

			libFilter.LIBFILTER_WriteFilterLogMsg(" Request METHOD: {" + req.getMethod() + "} URI:{" + req.getRequestURI() + "  (LEN : " + req_urlsize + " )}  ");



		if (debugMod)

			libFilter.LIBFILTER_WriteFilterLogMsg(" Request PROTOCOL - {" + req.getProtocol() + "} ");



		if (debugMod)


			libFilter.LIBFILTER_WriteFilterLogMsg(" Request QUERY - {" + req.getQueryString() + "} ");

		









		ExportPropertyStruct.ByReference exportProperty = new ExportPropertyStruct.ByReference();
		
		// The result has three entries, and any of them may be null. Non-null entries carry a
		// "null" prefix from checkAgentProperties, which the header loop below strips before
		// comparing.
		String[] realIpList = checkAgentProperties(libFilter, exportProperty);


		for (int iptext = 0 ; iptext <realIpList.length; iptext ++){

			if(realIpList[iptext] != null)

				if(debugMod)

					libFilter.LIBFILTER_WriteFilterLogMsg(" Real ip Text: {" + realIpList[iptext] + "}");

		}











		boolean extchk_flg  = false;





		// Path parameters are stripped before the extension is taken. For example,
		// "/a/b.do;jsessionid=x" becomes "/a/b.do" and then ext "do". A path with no dot yields
		// the whole path as ext, for example "/app/home", which never matches the list.
		String extPath = req_url.replaceAll(";[^/]*", "");
		String ext = extPath.substring(extPath.lastIndexOf(".") + 1, extPath.length());


		if(ext.contains("?")){

			ext = ext.split("\\?")[0];

		}

		ext = ext.toLowerCase();

		// ext comes from substring and is never null, so only the empty case matters here, for
		// example a URI ending in '.'.
		if (ext != null && !ext.equals("")) {

			List<String> extList = DfGlobalStored.getInstance().getExceptExt();

			if (extList.size() > 0) {

				for (int chkext = 0; chkext < extList.size(); chkext++) {

					if(extList.get(chkext) != null && !extList.get(chkext).equals("")){

						if (ext.equals(extList.get(chkext))) {

							extchk_flg = true;

							break;

						}

					}

				}

			}

			// css and js are always skipped. req_referer was forced to non-null above, so every
			// swf request is skipped as well.
			if (!extchk_flg) {

				if ((ext.equals("css")) || (ext.equals("js"))) {

					extchk_flg = true;

				}




				if (req_referer != null && ext.equals("swf")) {

					extchk_flg = true;

				}

			}

		}

		// Only requests whose extension was not excluded are inspected. Excluded ones go straight
		// down the chain in the final else.
		if(!extchk_flg){



				StringBuffer req_header = new StringBuffer();
				ArrayList List_HeaderName = new ArrayList();
				ArrayList List_HeaderValue = new ArrayList();
				Map<String, String> realIpListMap = new HashMap<>();



				// Each value of a multi-valued header becomes its own "Name: value" line and its
				// own entry in both lists. The name list and value list therefore stay
				// index-aligned for the native pointer arrays.
				Enumeration<String> requestHeaderNames = req.getHeaderNames();
				while( requestHeaderNames.hasMoreElements() ){
					String headerName = requestHeaderNames.nextElement();
					Enumeration<String> headers = req.getHeaders(headerName);

					while( headers.hasMoreElements() ){ 
						String headerValue = headers.nextElement(); 
						req_header.append(headerName + ": "); 
						req_header.append(headerValue + "\n"); 
						List_HeaderName.add(headerName);
						List_HeaderValue.add(headerValue);


						for(int i=0 ; i< realIpList.length ; i++ ){
							if(realIpList[i] != null){
								if(headerName != null){
									if(realIpList[i].replace("null", "").equalsIgnoreCase(headerName)){


										if(headerValue.contains(",")){

											req_remote_ip=headerValue.split(",")[0];
										}else {
											req_remote_ip = headerValue;
										}

										realIpListMap.put(headerName.toLowerCase(), req_remote_ip);

									}
								}
							}
						}

						if(debugMod)
							libFilter.LIBFILTER_WriteFilterLogMsg(" Request HEADER [] - {" + headerName + "} : {" + headerValue + "} ");
					} 
				}




				
				
				// A second pass applies priority. The first configured header, in list order, that
				// has a non-empty captured value wins, overriding whatever the header loop last
				// assigned. Map keys are lowercase header names, while tmpKey keeps its configured
				// case.
				for(int q=0 ; q<realIpList.length ; q++){
					
					if(realIpList[q] != null){
						
						String tmpKey = realIpList[q].replace("null","");
						
						String tmpValue = realIpListMap.get(tmpKey);
						
						if(tmpValue != null && !tmpValue.equals("")){
							req_remote_ip = tmpValue;
							break;
						}

					}

					
				}

				// With no usable forwarded value, the socket address from getRemoteAddr is used.
				if(req_remote_ip == null || req_remote_ip.equals(""))
					req_remote_ip = req_remote_ip_org;




				RequestInfoStruct.ByReference requestInfo = new RequestInfoStruct.ByReference();




				// The boundary is taken from the second ';'-separated part. "multipart/form-data;
				// boundary=XYZ" gives "XYZ". A multipart type without that part throws
				// ArrayIndexOutOfBoundsException.
				if (req_content_type != null) {
					if (req_content_type.contains("multipart/form-data")) {
						req_boundary = req_content_type.split(";")[1].split("=")[1];
					}
				} else {
					req_content_type = "";
				}



				// The method is sent as a code: GET is 1, POST is 2, HEAD is 3, and anything else
				// is 0.
				if (req_method != null) {
					if (req_method.toUpperCase().equals("GET"))
						req_method_type = 1;
					else if (req_method.toUpperCase().equals("POST"))
						req_method_type = 2;
					else if (req_method.toUpperCase().equals("HEAD"))
						req_method_type = 3;
					else
						req_method_type = 0;
				} else {
					req_method_type = 0;
				}


				// nUrlLineSize is the untruncated URI length, while szFixedURI below may be cut to
				// 2559 characters.
				requestInfo.nUrlLineSize = req_urlsize;
				requestInfo.cMethod = req_method_type;
				// Each text field is truncated to one less than its buffer size, so setString's
				// terminating NUL still fits. A 200-character host, for example, is cut to 127
				// characters in the 128-byte domain buffer.
				Memory mDomain = new Memory(128);
				if(req_domain.length()>127) req_domain=req_domain.substring(0, 127);
				mDomain.setString(0, req_domain);
				requestInfo.szDomain = mDomain.getByteArray(0, 128);

				Memory mRemoteIP = new Memory(21);
				if(req_remote_ip.length()>20) req_remote_ip=req_remote_ip.substring(0, 20);
				mRemoteIP.setString(0, req_remote_ip);
				requestInfo.szRemoteIP =  mRemoteIP.getByteArray(0, 21);
				Memory mMethod = new Memory(16);
				if(req_method.length()>15) req_method=req_method.substring(0, 15);
				mMethod.setString(0, req_method);
				requestInfo.szMethod = mMethod.getByteArray(0, 16);
				Memory mFixedURI = new Memory(2560);
				if(req_url.length()>2559) req_url=req_url.substring(0, 2559);
				mFixedURI.setString(0, req_url);
				requestInfo.szFixedURI = mFixedURI.getByteArray(0, 2560);

				// The file name and the three redirect buffers start as empty NUL-terminated
				// arrays. The library's checks can fill the redirect buffers, and they are read
				// back after the pre-proc check.
				Memory mRealFileName = new Memory(1024);
				mRealFileName.setString(0, "");
				requestInfo.szRealFileName = mRealFileName.getByteArray(0, 1024);

				Memory mContentType = new Memory(256);
				if(req_content_type.length()>255) req_content_type=req_content_type.substring(0, 255);
				mContentType.setString(0, req_content_type);
				requestInfo.szContentType = mContentType.getByteArray(0, 256);

				Memory mRequestURI = new Memory(4096);
				// Unlike szFixedURI, this field includes the query string. For example, "/a.do"
				// with query "x=1" becomes "/a.do?x=1", capped at 4095 characters.
				String mRequestURIStr= req_url + (req_query == null ? "" : "?" + req_query);
				if(mRequestURIStr.length()>4095) mRequestURIStr=mRequestURIStr.substring(0, 4095);
				mRequestURI.setString(0, mRequestURIStr);
				requestInfo.szRequestURI = mRequestURI.getByteArray(0, 4096);
				requestInfo.szCookie = req_cookie;
				Memory mReferer = new Memory(1024);
				if(req_referer.length()>1023) req_referer=req_referer.substring(0, 1023);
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



				// The raw header is rebuilt as a request line followed by the collected header
				// lines. An example is "GET /a.do?x=1 HTTP/1.1\nhost: h\n".
				requestInfo.szRawHeader = req_method + " " + req_url + (req_query == null ? "" : "?" + req_query) + " " + req_protocol + "\n" + req_header.toString();









				

				// The stride must match the native pointer width because StringArray lays out its
				// pointers contiguously. Any other value of osBit leaves the stride at 0.
				int pointerSize = 0;

				if(osBit.equals("64")){

					pointerSize = 8;

				}else if (osBit.equals("32")){

					pointerSize = 4;

				} 

				String[] arr_HeaderName = (String[]) List_HeaderName.toArray(new String[0]);



				StringArray strArr_HeaderName = new StringArray(arr_HeaderName);

				// The loop runs to the array length inclusive, so the last slot copied is the
				// terminating entry that StringArray places after the strings.
				for(int num=0; num<=arr_HeaderName.length; num++){

					requestInfo.szHeaderName[num] = strArr_HeaderName.getPointer(pointerSize * num);

				}



				String[] arr_HeaderValue = (String[]) List_HeaderValue.toArray(new String[0]);

				StringArray strArr_HeaderValue = new StringArray(arr_HeaderValue);

				for(int num=0; num<=arr_HeaderValue.length; num++){

					requestInfo.szHeaderValue[num] = strArr_HeaderValue.getPointer(pointerSize * num);

				}
				
				





				// The first check sees only the request line and headers. It can also fill the
				// redirect buffers that are decoded just below.
				int CheckPolicyOnPreProc_rtn = libFilter.LIBFILTER_CheckPolicyOnPreProc(requestInfo);


				int redirectLength = 0;

				// Each redirect buffer is read up to its first zero byte. If the first byte is
				// zero, or no zero byte exists, the result is an empty string. The three buffers
				// feed err404Str, err500Str and redirectStr in that order.
				for(int i=0; i<requestInfo.szRedirPg01.length; i++){

					if(requestInfo.szRedirPg01[i] == 0)

					{redirectLength = i;

					break;}

				}

				if(redirectLength>0)

					err404Str =new String(requestInfo.szRedirPg01, 0, redirectLength);

				else

					err404Str="";



				redirectLength = 0;

				for(int i=0; i<requestInfo.szRedirPg02.length; i++){

					if(requestInfo.szRedirPg02[i] == 0)

					{redirectLength = i;

					break;}

				}

				if(redirectLength>0)

					err500Str =new String(requestInfo.szRedirPg02, 0, redirectLength);

				else

					err500Str="";

				redirectLength = 0;

				for(int i=0; i<requestInfo.szRedirPg03.length; i++){

					if(requestInfo.szRedirPg03[i] == 0)

					{redirectLength = i;

					break;}

				}

				if(redirectLength>0)

					redirectStr =new String(requestInfo.szRedirPg03, 0, redirectLength);

				else

					redirectStr="";


				
				
				if(debugMod && !Integer.toString(CheckPolicyOnPreProc_rtn).equals("1"))
					libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnPreProc): " + CheckPolicyOnPreProc_rtn);

				// sendRedirect and sendError commit the response, so isCommitted is how doFilter
				// learns that checkResult blocked or redirected the request.
				checkResult(CheckPolicyOnPreProc_rtn, res, err500Str, redirectStr);
				if (res.isCommitted())
					return;





				
				// Processing type: 1 means the body is read whole (multipart, xml, json or text on
				// POST/PUT, or GET with json); 2 means the body is rebuilt from form parameters
				// (other POST/PUT); 3 means no body. For example,
				// "application/x-www-form-urlencoded" matches none of the substrings and gets 2.
				int proc_type = 1;
				
				if (req.getMethod().equalsIgnoreCase("POST") || req.getMethod().equalsIgnoreCase("PUT")){
					if(req_content_type.toLowerCase().contains("multi") || req_content_type.toLowerCase().contains("xml") || req_content_type.toLowerCase().contains("json") || req_content_type.toLowerCase().contains("text"))
						proc_type = 1; 
					else
						proc_type = 2; 
				}else if (req.getMethod().equalsIgnoreCase("GET") && req_content_type.toLowerCase().contains("json")){
					proc_type = 1; 
				}else 
					proc_type = 3;
				
				
				if(debugMod)
					libFilter.LIBFILTER_WriteFilterLogMsg(" proc_type: {" + proc_type + "} content_type: {" + req_content_type + "} method: {" + req.getMethod() + "}");
				
				
				int reqBodysize = 0;
				String reqBody = "";
				
				PostInfo.ByReference postInfo = new PostInfo.ByReference();
				
				if(proc_type == 1 || proc_type == 2){
				
					if(proc_type == 1){
						
						if(req_content_type.toLowerCase().contains("json")){
							// From here on req points at the wrapper, so the filter chain receives
							// the wrapper from which the body was read.
							requestWrapper = new DfHttpServletRequestWrapper( req );
							String deStr = requestWrapper.getBody();
							req = requestWrapper;
							if(debugMod)
								libFilter.LIBFILTER_WriteFilterLogMsg(" proc_type: {" + proc_type + "}  QueryString: {" + deStr + "}");
							if(deStr != null && !deStr.equals("")) {
								try {
									// Each '%' is escaped first, so existing percent sequences
									// survive the decode literally and only '+' changes. For
									// example, "a%20b+c" becomes "a%20b c".
									reqBody = URLDecoder.decode(deStr.replace("%", "%25"), encoding);
								} catch (UnsupportedEncodingException e) {
									throw e;
								}
							}else { reqBody = "";}
								
							reqBodysize = reqBody.getBytes().length;
							if (reqBody.getBytes().length == 0){
								postInfo.pPostData = null;
							}else {
								Pointer ptr = new Memory(reqBody.getBytes().length);
								ptr.write(0, reqBody.getBytes(), 0, reqBody.getBytes().length);
								postInfo.pPostData = ptr;
								ptr.clear(0);
							}
							
						}else {
							multireqWrapper = new MultiReadHttpServletRequest( req );
							// A Content-Length of 150000000 or more skips body inspection and
							// passes the wrapped request on unchecked. A non-numeric header throws
							// NumberFormatException here.
							if (req_content_length != null && Long.parseLong(req_content_length) >= 150000000){
								if(debugMod)
									libFilter.LIBFILTER_WriteFilterLogMsg(" >>>>>>>> File size is too large !! <<<<<<<<");
								filterChain.doFilter(multireqWrapper, res);
								return;
							}
							// The whole body is read into memory. req is then switched to the
							// wrapper, and that wrapper is what later goes down the chain.
							byte[] reqBodyarr = IOUtils.toByteArray(multireqWrapper.getInputStream());
							req = multireqWrapper;
							reqBodysize = reqBodyarr.length;
	
						
							
						
							if (reqBodyarr.length == 0){
								postInfo.pPostData = null;
							}else {
								Pointer ptr = new Memory(reqBodyarr.length);
								ptr.write(0, reqBodyarr, 0, reqBodyarr.length);
								postInfo.pPostData = ptr;
								ptr.clear(0);
							}
							
							reqBody = new String(reqBodyarr);
							
						}
					
						// Body type codes: multipart is 1, xml is 4, json is 5, and other text is
						// 6. Code 3 is set for the parameter-rebuilt body further down.
						if(req_content_type.toLowerCase().contains("multi")){
							postInfo.cContentType = 1;
						}else if(req_content_type.toLowerCase().contains("xml")){
							postInfo.cContentType = 4;
						}else if(req_content_type.toLowerCase().contains("json")){
							postInfo.cContentType = 5;
						}else {
							postInfo.cContentType = 6;
						} 
					}else if (proc_type == 2){
						
						reqWrapper2 = new UrlencodedWrapper( req );

						
						// The body is rebuilt as key=value& pairs from the first value of each
						// parameter, in map iteration order. For example, {a:[1], b:[2,3]} gives
						// "a=1&b=2&", and the trailing '&' is removed below.
						Map map = reqWrapper2.getOrgParameterMap();
						
						Iterator it = map.entrySet().iterator(); 
						
						StringBuffer sb =new StringBuffer(); 
						while(it.hasNext()){ 
							Map.Entry entry = (Map.Entry)it.next(); 
							Object key = entry.getKey(); 
							String[] value= (String[])entry.getValue();
							sb.append((String) key); 
							sb.append("="); 
							sb.append(value[0]); 
							sb.append("&"); 
						}
						
						
						int bodySize_utf = 0;
						try {
							bodySize_utf = reqBody.getBytes("utf-8").length;
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}


						// On Windows the text goes through an encode/decode round trip in the
						// stored encoding with underscores removed. Elsewhere, when the request
						// has no character encoding, its ISO-8859-1 bytes are reread as EUC-KR.
						if(osName.equals("win")){
							encoding = encoding.replace("_","");
							reqBody = new String(sb.toString().getBytes(encoding), encoding);
						}else
							reqBody = req.getCharacterEncoding() == null ? new String(sb.toString().getBytes("8859_1"), "euc-kr") : sb.toString();
							

						if(debugMod)
							libFilter.LIBFILTER_WriteFilterLogMsg(" proc_type: {" + proc_type + "}  ReqBody: {" + reqBody + "}");
						
						
						// Estimated body size: Hangul syllables count 3 bytes, other characters 2
						int checkSize  = 0;
						for(int i=0; i<sb.toString().length(); i++){
							if(sb.toString().charAt(i) >=  '\uac00' && sb.toString().charAt(i) <= '\ud743'){
								checkSize +=3;
							}else{
								checkSize +=2;
							}
						}
						
						// This drops the final '&' added by the loop above. An empty parameter map
						// leaves an empty body.
						if(reqBody.length() > 0)
							reqBody = reqBody.substring(0, reqBody.length()-1);
						else
							reqBody = reqBody.substring(0, reqBody.length());
						
						reqBodysize = reqBody.getBytes().length;
	
						
						
						Pointer ptr = null;
						// One extra byte is allocated for the NUL that setString writes after the
						// text.
						ptr = new Memory(reqBodysize+1);
						postInfo.pPostData = ptr;
						ptr.clear(0);
						ptr.setString(0, reqBody);
						
						postInfo.cContentType = 3;
					}
					
					if(debugMod)
						libFilter.LIBFILTER_WriteFilterLogMsg(" boundary: " + req_boundary);
					
					
					
					postInfo.nStartSec = 0;
					postInfo.nStartUSec = 0;
					postInfo.nPostAttackCheck = 0;
					postInfo.nCurRecvLen = 0;
					// nContentSize comes from the Content-Length header. A value above
					// Integer.MAX_VALUE or a non-number throws NumberFormatException.
					if(req_content_length != null)
						postInfo.nContentSize = Integer.parseInt(req_content_length); 
					else 
						postInfo.nContentSize =  0;
					
					// nBoundarySize counts characters of the boundary, which equals its byte count
					// only for single-byte text.
					Memory mBoundary = new Memory(256);
					mBoundary.setString(0, req_boundary);
					postInfo.szBoundary = mBoundary.getByteArray(0, 256);
					postInfo.nBoundarySize = req_boundary.length();
					postInfo.nPostDataSize = reqBodysize;
								
				PostFormData postData=new PostFormData();
								
				postInfo.FormData = postData; 
									
						
				// The pre-post check and then the post-data check each get a chance to block. Both
				// run only for processing types 1 and 2, and the filter returns as soon as either
				// commits the response.
				int CheckPolicyOnPrePost_rtn = libFilter.LIBFILTER_CheckPolicyOnPrePost(requestInfo,postInfo);
				
				if(debugMod && !Integer.toString(CheckPolicyOnPrePost_rtn).equals("1"))
					libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnPrePost): " + CheckPolicyOnPrePost_rtn);
				checkResult(CheckPolicyOnPrePost_rtn, res, err500Str, redirectStr);
				if (res.isCommitted())
					return;
	
				int CheckPolicyOnPostData_rtn = libFilter.LIBFILTER_CheckPolicyOnPostData(requestInfo,postInfo);
				
				if(debugMod && !Integer.toString(CheckPolicyOnPostData_rtn).equals("1"))
					libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnPostData): " + CheckPolicyOnPostData_rtn);
				checkResult(CheckPolicyOnPostData_rtn, res, err500Str, redirectStr);
				if (res.isCommitted())
					return;
			}
				
				
				
				


				// The response wrapper is chosen by wasType. Only the wrapper matching wasType is
				// non-null from here on, and every later branch relies on that pairing.
				if (wasType.equals("RESIN")) {
				resinResWrapper = new DfResponseWrapperResin(res);	
				} else if (wasType.equals("WEBLOGIC")){
					responseCopy = new HttpServletResponseCP(res);
				} else {
					etcResWrapper = new DfResponseWrapperEtc(res);	
				}
					





				libFilter.LIBFILTER_WriteFilterLogMsg(" $$ res.isCommitted   11 : " + res.isCommitted());

				// A POST always has processing type 1 or 2 at this point. A json body goes down as
				// req, which is the body wrapper, while other type-1 bodies go down as
				// multireqWrapper.
				if (req_method.equalsIgnoreCase("POST")) {

					if(!res.isCommitted()){
						if(proc_type == 1) {
							if(req_content_type.toLowerCase().contains("json")){
								if (wasType.equals("RESIN"))
									filterChain.doFilter(req, resinResWrapper); 
								else if (wasType.equals("WEBLOGIC"))
									filterChain.doFilter(req, responseCopy);
								else 
									filterChain.doFilter(req, etcResWrapper);
							} else if(!req_content_type.toLowerCase().contains("multi")){
								if (wasType.equals("RESIN"))
									filterChain.doFilter(multireqWrapper, resinResWrapper);
								else if (wasType.equals("WEBLOGIC"))
									filterChain.doFilter(multireqWrapper, responseCopy);
								else 
									filterChain.doFilter(multireqWrapper, etcResWrapper);
							} else {
								if (wasType.equals("RESIN"))
									filterChain.doFilter(multireqWrapper, resinResWrapper);
								else if (wasType.equals("WEBLOGIC"))
									filterChain.doFilter(multireqWrapper, responseCopy);
								else 
									filterChain.doFilter(multireqWrapper, etcResWrapper);
							}	
						}else if(proc_type == 2){
							if (wasType.equals("RESIN"))
								filterChain.doFilter(reqWrapper2, resinResWrapper);
							else if (wasType.equals("WEBLOGIC"))
								filterChain.doFilter(reqWrapper2, responseCopy);
							else 
								filterChain.doFilter(reqWrapper2, etcResWrapper);
						} else {
							if (wasType.equals("RESIN"))
								filterChain.doFilter(reqWrapper2, resinResWrapper);
							else if (wasType.equals("WEBLOGIC"))
								filterChain.doFilter(reqWrapper2, responseCopy);
							else 
								filterChain.doFilter(reqWrapper2, etcResWrapper);
						}					
					}

				}else{

					// Non-POST requests, including PUT, pass on whatever req currently holds: the
					// body wrapper for type 1, or the original request otherwise.
					if(!res.isCommitted()){

						if (wasType.equals("RESIN"))
							filterChain.doFilter(req, resinResWrapper);
						else if (wasType.equals("WEBLOGIC")){
							libFilter.LIBFILTER_WriteFilterLogMsg(" $$ res.isCommitted   11-1 : " + res.isCommitted());
							filterChain.doFilter(req, responseCopy);
							libFilter.LIBFILTER_WriteFilterLogMsg(" $$ res.isCommitted   11-2 : " + res.isCommitted());
							libFilter.LIBFILTER_WriteFilterLogMsg(" $$ res.isCommitted   11-3 : " + res.isCommitted());
						}  else 
							filterChain.doFilter(req, etcResWrapper);

					}



				}


				libFilter.LIBFILTER_WriteFilterLogMsg(" $$ res.isCommitted   22 : " + res.isCommitted());

				





				
				String res_content_type = "";

				byte[] copy = null;

				requestInfo.nHttpStatus = 200;

				// copy holds the captured bytes only for the WEBLOGIC type; for the other types it
				// is null.
				copy = responseCopy != null ? responseCopy.getCopy() : null;
				

				if(wasType.equals("RESIN")){
					requestInfo.szResponseBody = resinResWrapper.getCaptureAsString();
				}
				else if(wasType.equals("WEBLOGIC")){
					// The captured bytes are decoded with the response's own character encoding so
					// the text matches what the servlet wrote.
					requestInfo.szResponseBody = new String(copy, response.getCharacterEncoding());
				}
				else{
					requestInfo.szResponseBody = etcResWrapper.toString();
				}

				
				// Both sizes are the byte length of the captured text in the platform default
				// charset, not the length of the original captured bytes.
				requestInfo.nContentSize = requestInfo.szResponseBody.getBytes().length;
				requestInfo.nResponseBodySize = requestInfo.szResponseBody.getBytes().length;
				// the page went through to the client already; what follows writes the answer instead
				if (responseCopy != null && !res.isCommitted())
					responseCopy.resetBuffer();

				
				
				// The response content type replaces the request content type in szContentType for
				// the response checks. A null type becomes an empty buffer.
				if(wasType.equals("RESIN")){
					res_content_type = resinResWrapper.getContentType();
				}
				else if(wasType.equals("WEBLOGIC")){
					res_content_type = responseCopy.getContentType();
				}
				else{
					res_content_type= etcResWrapper.getContentType();
				}
				
				

				if(debugMod)
					libFilter.LIBFILTER_WriteFilterLogMsg(" Response content-type: {" + res_content_type + "}");

				if (debugMod)
					libFilter.LIBFILTER_WriteFilterLogMsg(" Response BODY: {" + requestInfo.szResponseBody + "}");

				
				
				if (res_content_type != null) {

					Memory mContentType2 = new Memory(256);
					mContentType2.setString(0, res_content_type);
					requestInfo.szContentType = mContentType2.getByteArray(0, 256);

				} else {
					res_content_type = "";
					Memory mContentType2 = new Memory(256);
					mContentType2.setString(0, "");
					requestInfo.szContentType = mContentType2.getByteArray(0, 256);


				}

				
				

				libFilter.LIBFILTER_WriteFilterLogMsg(" $$ res.isCommitted   33 : " + res.isCommitted());



				if (debugMod) libFilter.LIBFILTER_WriteFilterLogMsg(" $$ result_str%%%%%%%%%%%%%%%%%%%%%%%%%%%%% 0000 1 : " + requestInfo.szResponseBody);
				// The library may rewrite szResponseBody. The debug lines before and after this
				// call show the body as it was before and after.
				int CheckPolicyOnSendResponse_rtn = libFilter.LIBFILTER_CheckPolicyOnSendResponse(requestInfo);
				
				if (debugMod) libFilter.LIBFILTER_WriteFilterLogMsg(" $$ result_str%%%%%%%%%%%%%%%%%%%%%%%%%%%%% 0000 2 : " + requestInfo.szResponseBody);

				if(debugMod && !Integer.toString(CheckPolicyOnSendResponse_rtn).equals("1"))

					libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnSendResponse): " + CheckPolicyOnSendResponse_rtn);


				libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnSendResponse): " + CheckPolicyOnSendResponse_rtn);


				


				
				// The library returns up to five extra headers in fixed slots: names are 20 bytes
				// each and values are 100 bytes each. Zero bytes are skipped, so an all-zero name
				// slot yields "" and sets no header.
				String[] arrExName  = new String[5];
				for ( int i = 0; i < 5; i++){
					StringBuffer sb = new StringBuffer();
					for ( int j = 0;j < 20;j++){
						if((char)requestInfo.szExHeadName[i*20+j] > 0)
							sb.append((char)requestInfo.szExHeadName[i*20+j]);
					}
					
					arrExName[i] = sb.toString();
				}


				libFilter.LIBFILTER_WriteFilterLogMsg(" $$ res.isCommitted   44 : " + res.isCommitted());
				String[] arrExVal  = new String[5];
				for ( int i = 0; i < 5; i++){
					StringBuffer sb = new StringBuffer();
					for ( int j = 0;j < 100;j++){
						if((char)requestInfo.szExHeadValue[i*100+j] > 0 )
							sb.append((char)requestInfo.szExHeadValue[i*100+j]);
					}
					
					arrExVal[i] = sb.toString();
				}




				// arrExName entries are never null because each comes from toString(). Only empty
				// names are skipped.
				for ( int i = 0; i < 5; i++)
				{
					if (!arrExName[i].equals("") && arrExName[i] != null )
					{
						res.setHeader( arrExName[i] , arrExVal[i]);
					}
				}

				libFilter.LIBFILTER_WriteFilterLogMsg(" $$ res.isCommitted   55 : " + res.isCommitted());



				if (debugMod) libFilter.LIBFILTER_WriteFilterLogMsg(" $$ result_str%%%%%%%%%%%%%%%%%%%%%%%%%%%%% 222 1 : " + requestInfo.szResponseBody);
				// The return code of this last check selects how the body is written back: 5
				// writes the possibly rewritten text, 3 sends a 403, 4 redirects, and anything
				// else falls to the content-type rules below.
				int CheckPolicyOnSendRawData_rtn = libFilter.LIBFILTER_CheckPolicyOnSendRawData(requestInfo,1);
				if (debugMod) libFilter.LIBFILTER_WriteFilterLogMsg(" $$ result_str%%%%%%%%%%%%%%%%%%%%%%%%%%%%% 222 2 : " + requestInfo.szResponseBody);


				if(debugMod && !Integer.toString(CheckPolicyOnSendRawData_rtn).equals("1"))
					libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnSendRawData): " + CheckPolicyOnSendRawData_rtn);

				libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnSendRawData): " + CheckPolicyOnSendRawData_rtn);



				// This is the body after both response checks, which may differ from what the
				// servlet produced.
				String result_str = requestInfo.szResponseBody;


				if (debugMod) libFilter.LIBFILTER_WriteFilterLogMsg(" $$ result_str: " + result_str);










				libFilter.LIBFILTER_WriteFilterLogMsg(" $$ res.isCommitted1() 66 : " + res.isCommitted());
				if (!res.isCommitted()) {



					// For the WEBLOGIC type the copy's buffer is reset before writing, then the
					// text is sent as bytes in the response encoding and flushed. Other types
					// write the text through the response's writer.
					if (CheckPolicyOnSendRawData_rtn == 5) {
						libFilter.LIBFILTER_WriteFilterLogMsg(" @@@@@@@@@@@@@@@@@@ 1");

						if (wasType.equals("WEBLOGIC")){
							responseCopy.resetBuffer();
							ServletOutputStream so = res.getOutputStream();
							so.write( result_str.getBytes(res.getCharacterEncoding()));
							res.flushBuffer();
						}else{
							res.getWriter().write(result_str);
						}
						
					}else if (CheckPolicyOnSendRawData_rtn == 3) {
						if (!res.isCommitted()) {
							libFilter.LIBFILTER_WriteFilterLogMsg(" @@@@@@@@@@@@@@@@@@ 2");
							res.sendError(HttpServletResponse.SC_FORBIDDEN);

							return;
						}
					} else if (CheckPolicyOnSendRawData_rtn == 4) {
						if (!res.isCommitted()) {
							libFilter.LIBFILTER_WriteFilterLogMsg(" @@@@@@@@@@@@@@@@@@ 3");
							// redirectStr comes from the third redirect buffer filled during the
							// pre-proc check, and it may be empty here.
							res.sendRedirect(redirectStr);
							return;
						}

					} else {

						if (!res.isCommitted()) {


							// Multipart requests and POSTs always get the text body back. Other
							// requests with image, video, audio or application types get the
							// captured bytes unchanged, so any rewrite of result_str is ignored
							// for them.
							if (req_content_type.toLowerCase().contains("multi")) {
								libFilter.LIBFILTER_WriteFilterLogMsg(" @@@@@@@@@@@@@@@@@@ 4");
								res.getWriter().write(result_str);
							}else 	if(req_method.equals("POST")){
								libFilter.LIBFILTER_WriteFilterLogMsg(" @@@@@@@@@@@@@@@@@@ 5");
								if (wasType.equals("WEBLOGIC")){
									responseCopy.resetBuffer();
									ServletOutputStream so = res.getOutputStream();
									so.write( result_str.getBytes(res.getCharacterEncoding()));
									res.flushBuffer();
								}else{
									res.getWriter().write(result_str);
								}

							}else if(res_content_type.toLowerCase().contains("image") || res_content_type.toLowerCase().contains("video")
									|| res_content_type.toLowerCase().contains("audio") || res_content_type.toLowerCase().contains("application")){

								libFilter.LIBFILTER_WriteFilterLogMsg(" @@@@@@@@@@@@@@@@@@ 6");
								res.getOutputStream().write(wasType.equals("WEBLOGIC") ? copy : (wasType.equals("RESIN") ? resinResWrapper : etcResWrapper).getCaptureAsBytes());


							} else if (wasType.equals("RESIN")){
								libFilter.LIBFILTER_WriteFilterLogMsg(" @@@@@@@@@@@@@@@@@@ 7");
								
								// For the RESIN type, a Content-Disposition containing
								// "attachment" gets the raw captured bytes. Every other response
								// gets the text.
								if(resinResWrapper.getHeader("Content-Disposition" ) != null) {
									
									if(resinResWrapper.getHeader("Content-Disposition" ).toLowerCase().contains("attachment")){
										res.getOutputStream().write(resinResWrapper.getCaptureAsBytes());
									}else{
										res.getWriter().write(result_str);
									}

								}else{
									res.getWriter().write(result_str);
								}

								



							} else {
								// For the WEBLOGIC type, other content types get the original
								// captured bytes rather than result_str.
								if (wasType.equals("WEBLOGIC")){
									res.getOutputStream().write(copy);

								}else {
									libFilter.LIBFILTER_WriteFilterLogMsg(" @@@@@@@@@@@@@@@@@@ 8");
									if(etcResWrapper.getHeader("Content-Disposition" ) != null){
										libFilter.LIBFILTER_WriteFilterLogMsg(" @@@@@@@@@@@@@@@@@@ 9");
										if(etcResWrapper.getHeader("Content-Disposition" ).toLowerCase().contains("attachment")){
											res.getOutputStream().write(etcResWrapper.getCaptureAsBytes());
										}else{
											res.getWriter().write(result_str);
										}
									}else{
										libFilter.LIBFILTER_WriteFilterLogMsg(" @@@@@@@@@@@@@@@@@@ 10");
										res.getWriter().write(result_str);
									}
								}
							}
						}else{
							
							filterChain.doFilter(req, res);
						}

					}

				}

				
				

		} else {

			if (debugMod)

				libFilter.LIBFILTER_WriteFilterLogMsg(" >>>>>>>> Except Inspection URI: (" + req.getMethod() + ") " + req.getRequestURI() + " <<<<<<<<");

			// Excluded extensions skip every check and reach the next filter with the original
			// request and response.
			filterChain.doFilter(req, res);

		}



		if (debugMod)

			libFilter.LIBFILTER_WriteFilterLogMsg("=================================================================================================\n\n");



	}



	@Override

	public void destroy() {



	}






	/**
	 * Maps a library return code to an action on the response. Codes 1, 2 and 5 do nothing. Code 3
	 * sends a 403. Code 4 redirects to redirectStr, or sends a 403 when it is empty. Code 0 and
	 * any unknown code redirect to err500Str, or to df_errPage when that is empty. Exceptions are
	 * printed and swallowed, so the caller checks isCommitted to see whether anything happened.
	 */
	public void checkResult(int action, HttpServletResponse res, String err500Str, String redirectStr) {
		try{
			if (action == 0) {
				if (!err500Str.equals("")) {
					res.sendRedirect(err500Str);
				} else {
					res.sendRedirect(df_errPage);
				}
			} else if (action == 1) {
				return;
			} else if (action == 2) {
				return;



			} else if (action == 3) {
				// Codes 3 and 4 act only on an uncommitted response. On a committed one they fall
				// through and do nothing.
				if (!res.isCommitted()) {

					try{
						res.sendError(HttpServletResponse.SC_FORBIDDEN);
					}catch(Exception e){

					}

					return;
				}
			} else if (action == 4) {
				if (!res.isCommitted()) {

					if (!redirectStr.equals("")) {
						res.sendRedirect(redirectStr);
					} else {
						res.sendError(HttpServletResponse.SC_FORBIDDEN);
					}

					return;
				}
			} else if (action == 5) {
				return;
			} else {
				if (!err500Str.equals(""))
					res.sendRedirect(err500Str);
				else
					res.sendRedirect(df_errPage);
				return;
			}
		}catch(Exception e){
			e.printStackTrace();
		}

	}



	/**
	 * Resets the export flags, hands the library a zeroed 120-byte buffer of three 40-byte slots,
	 * and converts each slot's nonzero bytes into a header name. Entries start as null, so the
	 * first appended character turns null into "null" plus that character; callers strip that
	 * prefix. A slot with no nonzero bytes stays null. Any return code other than 1 yields three
	 * nulls.
	 */
	public String[] checkAgentProperties(LibFilterI libFilter, ExportPropertyStruct.ByReference exportProperty ){



		String[] result = new String[3];





		exportProperty.setnIsRun(0);
		exportProperty.setnBypass(0);
		exportProperty.setnControlFlag(0);
		exportProperty.setnIsDebug(0);


		String[] realIpList = new String[3];
		// The three loops below zero one 40-byte slot each, so the library receives an empty
		// buffer for every slot.
		byte[] temp = new byte[120];
		for (int i = 0; i < 40; i++){
			temp[i] = 0;
		}
		for (int t = 40; t < 80; t++){
			temp[t] = 0;
		}
		for (int t = 80; t < 120; t++){
			temp[t] = 0;
		}
		exportProperty.setSzRealIP(temp);

		int property_rtn = libFilter.LIBFILTER_GetDefaultProperty(exportProperty);

		if( property_rtn ==  1 )
		{   

			// The bytes are signed, so the > 0 test skips zero bytes and also any byte of 128 or
			// above.
			for ( int i = 0; i < 40;i++){ 
				if(exportProperty.szRealIP[i] > 0)
					realIpList[0] =  realIpList[0] +  ((char)exportProperty.szRealIP[i]);
			}

			for ( int i = 40; i < 80;i++){ 
				if(exportProperty.szRealIP[i] > 0)
					realIpList[1] =  realIpList[1] +  ((char)exportProperty.szRealIP[i]);
			}

			for ( int i = 80; i < 120;i++){ 
				if(exportProperty.szRealIP[i] > 0)
					realIpList[2] =  realIpList[2] +  ((char)exportProperty.szRealIP[i]);
			}

			return realIpList;

		}else { return result;} 

	}



}
