/*
 * Inspects each HTTP request and its response by copying their contents into JNA structs, passing
 * them to a native policy library, and acting on the numeric verdict each check returns. Every
 * doFilter call first refreshes its settings from the shared DfGlobalStored singleton and, when
 * FileCheckUtil reports the config file as modified, parses that file again line by line. Requests
 * whose extension is excluded go down the chain untouched; for the rest, RequestInfoStruct is
 * checked before the chain, and POST bodies and GET JSON bodies also go through two PostInfo
 * checks. The chain then writes into a DfResponseWrapper, the captured body is checked twice more,
 * and the filter writes the final body, extra headers, redirect or error to the real response
 * itself.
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
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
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
import javax.servlet.http.Part;

import org.apache.commons.io.IOUtils;

/**
 * The instance fields hold settings copied from DfGlobalStored at the start of every doFilter
 * call, so they show whatever the latest request loaded. configFilePath and osName are set on the
 * first request and then kept, and libFilter is set in init, which must run before any request.
 */
public class DfFilter implements Filter {

	boolean debugMod = false;
	private String encoding = "";
	String configFilePath = "";
	String osName = "";
	String osBit = "64";
	String wasType = "";
	/**
	 * Holds "0" or "1". For non-POST, non-multipart responses, "0" writes the captured response
	 * bytes unchanged and any other value writes the string the library returns.
	 */
	String res_type = "";
	String use_resplcy = "";
	/**
	 * When this is "1", a multipart body is rebuilt from the parsed Parts. Any other value sends
	 * the raw multipart bytes.
	 */
	String m_resolverType = "";
	/**
	 * The fallback redirect target when a verdict calls for the error page and the library gave no
	 * page. It is rebuilt on every request as the context path plus "/DfError".
	 */
	String df_errPage = "";

	/**
	 * Every policy check and every debug log line goes through this handle, so doFilter depends on
	 * init having stored it.
	 */
	LibFilterI libFilter;

	@Override
	public void init(FilterConfig config) throws ServletException {
		// Prints every JVM system property to standard output as "key = value", one line each,
		// before the native handle is loaded.
		System.out.println("###### DeepFinder init-infos ######");
		Properties props = System.getProperties();
		Enumeration e = props.propertyNames();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			String val = props.getProperty(key);
			System.out.println("  ##  " + key + " = " + val);
		}

		this.libFilter = NativeLoader.getInstance();
	}

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
			throws IOException, ServletException {
		// the request's own state: one filter instance serves every request at once
		String ori_encoding = "";
		String webType = "PC";
		String err500Str = "";
		String err404Str = "";
		String redirectStr = "";

		// These settings are read again on every request, so a change stored in DfGlobalStored by
		// another request takes effect here without a restart. The empty-value fallbacks below
		// also write their defaults back to the store.
		this.encoding = DfGlobalStored.getInstance().getEncoding();
		this.debugMod = DfGlobalStored.getInstance().isDebugMod();
		this.res_type = DfGlobalStored.getInstance().getR_type();
		this.use_resplcy = DfGlobalStored.getInstance().getResplcyYn();
		this.m_resolverType = DfGlobalStored.getInstance().getSpring_m_resolve_type();

		// A null or empty value becomes "0" both locally and in the shared store, so later
		// requests see the default too.
		if (this.res_type == null || this.res_type.equals("")) {
			DfGlobalStored.getInstance().setR_type("0");
			this.res_type = "0";
		}

		if (this.use_resplcy == null || this.use_resplcy.equals("")) {
			DfGlobalStored.getInstance().setResplcyYn("0");
			this.use_resplcy = "0";
		}

		if (this.m_resolverType == null || this.m_resolverType.equals("")) {
			DfGlobalStored.getInstance().setSpring_m_resolve_type("0");
			this.m_resolverType = "0";
		}

		// Only a null encoding gets the "utf-8" default. An empty string is kept as it is.
		if (this.encoding == null) {
			this.encoding = "utf-8";
			DfGlobalStored.getInstance().setEncoding(encoding);
		}

		// The path is chosen once from os.name, and configFilePath is never cleared, so the first
		// request fixes which config file is read for the life of this instance.
		if (this.configFilePath.equals("")) {
			if (System.getProperty("os.name").toLowerCase().startsWith("window")) {
				this.configFilePath = "C:\\DeepFinder\\conf\\config.xml";
				this.osName = "win";
			} else {
				this.configFilePath = "/usr/local/deepfinder/conf/config.xml";
				this.osName = "linux";
			}
		}

		// This yields "64" or "32" on JVMs that set the property. It later picks the 8-byte or
		// 4-byte stride used to read the native header pointer table.
		this.osBit = System.getProperty("sun.arch.data.model");

		FileCheckUtil fcu = new FileCheckUtil();

		// The file is only parsed when modifyDateChk returns true. r_type_flg records whether a
		// res_type line was seen during that parse.
		boolean isModified = fcu.modifyDateChk(this.configFilePath);
		boolean r_type_flg = true;

		if (isModified) {
			BufferedReader in = null;
			try {
				String s;
				in = new BufferedReader(new FileReader(this.configFilePath));

				// Lines are matched by substring, not parsed as XML, so one line can hit several
				// keys. A value is the text after the first '=' with double quotes removed and
				// trimmed. For example, filter_encoding="EUC-KR" gives EUC-KR.
				while ((s = in.readLine()) != null) {

					// The value is upper-cased. For example, wasType="WebSphere" becomes
					// WEBSPHERE, which is the one value that selects the separate response-writing
					// branch near the end of doFilter.
					if (s.toLowerCase().contains("wastype")) {
						this.wasType = s.split("=")[1].replace("\"", "").trim().toUpperCase();
					}

					// Any line containing "debug" turns debug mode on if a '1' appears anywhere on
					// it, and off otherwise. Debug mode then enables every
					// LIBFILTER_WriteFilterLogMsg call from the next request on.
					if (s.contains("debug")) {
						if (s.contains("1")) {
							DfGlobalStored.getInstance().setDebugMod(true);
						} else {
							DfGlobalStored.getInstance().setDebugMod(false);
						}
					}

					// The stored encoding is replaced only when the file's value differs from the
					// current one, ignoring case.
					if (s.contains("filter_encoding")) {
						if (!encoding.toLowerCase()
								.equals(s.split("=")[1].replace("\"", "").trim().toLowerCase())) {
							encoding = s.split("=")[1].replace("\"", "").trim();
							DfGlobalStored.getInstance().setEncoding(encoding);
						}
					}

					// The list is cleared before it is refilled, so an entry removed from the file
					// stops being excluded. Entries are lower-cased, so except_ext="GIF,png" gives
					// "gif" and "png". s is reassigned to the value here, so the checks that
					// follow on the same line test only that value.
					if (s.contains("except_ext")) {
						DfGlobalStored.getInstance().clearExceptExt();
						s = s.split("=")[1];
						s = s.replace("\"", "").trim().toLowerCase();

						String[] exceptArr = s.split(",");

						for (int t1 = 0; t1 < exceptArr.length; t1++) {
							DfGlobalStored.getInstance().setExceptExt(exceptArr[t1]);
						}
					}

					// A res_type line gives "0" if it contains a '0' anywhere, and "1" otherwise.
					// Clearing the flag stops the reset after the loop from overriding the value.
					if (s.contains("res_type")) {
						if (s.contains("0")) {
							this.res_type = "0";
							DfGlobalStored.getInstance().setR_type("0");
						} else {
							this.res_type = "1";
							DfGlobalStored.getInstance().setR_type("1");
						}
						r_type_flg = false;
					}

					if (s.contains("use_resplcy")) {
						if (s.contains("1")) {
							this.use_resplcy = "1";
							DfGlobalStored.getInstance().setResplcyYn("1");
						} else {
							this.use_resplcy = "0";
							DfGlobalStored.getInstance().setResplcyYn("0");
						}
					}

					if (s.contains("spring_multipartresolver")) {
						if (s.contains("1")) {
							this.m_resolverType = "1";
							DfGlobalStored.getInstance().setSpring_m_resolve_type("1");
						} else {
							this.m_resolverType = "0";
							DfGlobalStored.getInstance().setSpring_m_resolve_type("0");
						}
					}
				}

				// If the file was parsed but had no res_type line, res_type goes back to "0".
				if (r_type_flg == true) {
					this.res_type = "0";
					DfGlobalStored.getInstance().setR_type("0");
				}

				in.close();

			} catch (IOException e) {
				// If reading fails, the error is printed and the settings loaded before the
				// failure stay in place.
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

		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse res = (HttpServletResponse) response;
		String req_cors_headers = "";
		// Gathers every value of Access-Control-Request-Headers, matched case-insensitively, into
		// one comma-separated string. For example, values "x-a" and "x-b" give "x-a, x-b", which
		// is echoed back in the preflight reply.
		Enumeration<String> requestHeaderNames_tmp = req.getHeaderNames();
	    while (requestHeaderNames_tmp.hasMoreElements()) {
	        String headerName = requestHeaderNames_tmp.nextElement();
	        Enumeration<String> headers = req.getHeaders(headerName);
	        
	        if (headerName.toLowerCase().equals("access-control-request-headers")) {
	            
	        	while (headers.hasMoreElements()) {
	 	            String headerValue = headers.nextElement();
	 	            if (!req_cors_headers.equals("")) {
	 	            	req_cors_headers = req_cors_headers + ", " + headerValue;
	 	            } else {
	 	            	req_cors_headers = req_cors_headers + headerValue;
	 	            }
	 	        }
	        }
	    }

		// A preflight gets permissive CORS headers and status 200, but there is no return, so an
		// OPTIONS request still goes through inspection and down the chain.
		if (req.getMethod().toUpperCase().equals("OPTIONS")) {
			res.setHeader("Access-Control-Allow-Origin", "*");
			res.setHeader("Access-Control-Allow-Methods", "GET, OPTIONS, HEAD, PUT, POST, DELETE");
			res.setHeader("Access-Control-Allow-Headers", req_cors_headers);
			res.setHeader("Access-Control-Max-Age", "86400");
			res.setStatus(HttpServletResponse.SC_OK);
			
		}
		
		// The User-Agent is lower-cased and tested for each token in turn, and the first token it
		// contains marks the request MOBILE. For example, "Mozilla/5.0 (Linux; Android 14)"
		// contains "android". A missing header leaves PC.
		String filter = "iphone|ipod|android|windows ce|blackberry|symbian|windows phone|webos|opera mini|opera mobi|polaris|iemobile|lgtelecom|nokia|sonyericsson|lg|samsung|unavailable|okhttp/3.12.1";
	        String[] filters = filter.split("\\|");
        

		if (req.getHeader("User-Agent") != null) {
			webType = "PC";
			for (String tmp : filters) {
				if (req.getHeader("User-Agent").toLowerCase().indexOf(tmp) != -1) {
					webType = "MOBILE";
					break;
				}
			}
		} else {
			webType = "PC";
		}

		if (this.debugMod)
			libFilter.LIBFILTER_WriteFilterLogMsg(
					"======================================       REQUEST       ======================================");

		// A request with no declared encoding gets the configured one. A MOBILE request gets the
		// configured one even if it declared its own. The result, ori_encoding, later decodes JSON
		// bodies and sets the response encoding, and it has to be applied before any body or
		// parameter is read.
		ori_encoding = request.getCharacterEncoding();

		if (ori_encoding == null || ori_encoding.equals("")) {
			request.setCharacterEncoding(this.encoding);
			ori_encoding = this.encoding;
		} else {
			if (webType.equals("MOBILE")) {
				request.setCharacterEncoding(this.encoding);
				ori_encoding = this.encoding;
			}
		}

		if (this.debugMod)
			libFilter.LIBFILTER_WriteFilterLogMsg(" Encoding: {" + ori_encoding + "}");

		String req_method = req.getMethod();
		String req_content_type = req.getHeader("content-type");
		String req_content_length = req.getHeader("content-length");
		int req_urlsize = 0;
		byte req_method_type = 0;
		String req_domain = req.getHeader("host");
		String req_remote_ip = req.getRemoteAddr();
		// This keeps the socket address as the fallback in case the real-IP header lookup below
		// leaves req_remote_ip empty.
		String req_remote_ip_org = req.getRemoteAddr();
		String req_url = req.getRequestURI();
		req_urlsize = req_url.length();
		String req_referer = req.getHeader("referer");
		if (req_referer == null)
			req_referer = "";
		if (req_domain == null)
			req_domain = "";
		String req_query = req.getQueryString();
		String req_protocol = req.getProtocol();

		String req_cookie = req.getHeader("cookie");
		String req_boundary = "";
		// For example, a context path of "/shop" gives "/shop/DfError".
		this.df_errPage = req.getContextPath() + "/DfError";

		if (this.debugMod && !this.wasType.equals(""))
			libFilter.LIBFILTER_WriteFilterLogMsg(" WasType: {" + this.wasType + "}");

		if (this.debugMod)
			libFilter.LIBFILTER_WriteFilterLogMsg(" WebType: {" + webType + "}");

		if (this.debugMod)
			libFilter.LIBFILTER_WriteFilterLogMsg(" Request METHOD: {" + req_method + "} URI:{" + req_url + "  (LEN : " + req_urlsize + " )}  ");

		if (this.debugMod)
			libFilter.LIBFILTER_WriteFilterLogMsg(" Request CONTENT-TYPE - {" + req_content_type + "} ");

		if (this.debugMod)
			libFilter.LIBFILTER_WriteFilterLogMsg(" Request PROTOCOL - {" + req_protocol + "} ");

		if (this.debugMod)
			libFilter.LIBFILTER_WriteFilterLogMsg(" Request QUERY - {" + req_query + "} ");

		// The returned array always has three elements. Each is either null or a configured header
		// name with a leading "null", which is why the lookups below strip that text.
		ExportPropertyStruct.ByReference exportProperty = new ExportPropertyStruct.ByReference();
		String[] realIpList = checkAgentProperties(libFilter, exportProperty);

		for (int iptext = 0; iptext < realIpList.length; iptext++) {
			if (realIpList[iptext] != null && this.debugMod)
				libFilter.LIBFILTER_WriteFilterLogMsg(" Real ip Text: {" + realIpList[iptext] + "}");
		}

		boolean extchk_flg = false;
		// Path parameters such as ";jsessionid=..." are removed before the extension is cut out
		// after the last '.', so "/app/a.do;jsessionid=X" gives "do". A path with no dot yields
		// the whole path, such as "/app/list", which matches no extension entry.
		String extPath = req_url.replaceAll(";[^/]*", "");
		String ext = extPath.substring(extPath.lastIndexOf(".") + 1, extPath.length());

		if (ext.contains("?")) {
			ext = ext.split("\\?")[0];
		}

		ext = ext.toLowerCase();

		if (ext != null && !ext.equals("")) {
			// 최신화된 except_ext 목록 수신
			List<String> extList = DfGlobalStored.getInstance().getExceptExt();

			if (extList.size() > 0) {
				for (int chkext = 0; chkext < extList.size(); chkext++) {
					if (extList.get(chkext) != null && !extList.get(chkext).equals("")) {
						if (ext.equals(extList.get(chkext))) {
							extchk_flg = true;
							break;
						}
					}
				}
			}

			// css and js are always excluded. req_referer was already replaced by "" when the
			// header was missing, so it is never null here and swf is excluded as well.
			if (extchk_flg == false) {
				if (ext.equals("css") || ext.equals("js")) {
					extchk_flg = true;
				}

				if (req_referer != null) {
					if (ext.equals("swf")) {
						extchk_flg = true;
					}
				}
			}
		}

		// Excluded requests reach the chain with the original request and response objects, so
		// neither the request nor the response is inspected or rewritten.
		if (extchk_flg) {
			if (this.debugMod)
				libFilter.LIBFILTER_WriteFilterLogMsg(" >>>>>>>> Except Inspection URI: (" + req.getMethod() + ") " + req.getRequestURI() + " <<<<<<<<");

			filterChain.doFilter(req, res);
			return;
		} else {
			// For each header value, req_header gets one "Name: value\n" line, and the two lists
			// get entries at the same index. Those lists become the native name and value pointer
			// arrays.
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
						if (realIpList[i] != null && headerName != null) {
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

					if (this.debugMod)
						libFilter.LIBFILTER_WriteFilterLogMsg(
								" Request HEADER [] - {" + headerName + "} : {" + headerValue + "} ");
				}
			}

			// The configured order decides which real-IP header wins, not the order of the request
			// headers. The map keys are lower-cased, but the lookup uses the configured name as it
			// is, so a hit needs that name in lower case.
			for (int q = 0; q < realIpList.length; q++) {
				if (realIpList[q] != null) {
					String tmpKey = realIpList[q].replace("null", "");
					String tmpValue = realIpListMap.get(tmpKey);

					if (tmpValue != null && !tmpValue.equals("")) {
						req_remote_ip = tmpValue;
						break;
					}
				}
			}

			// If no real-IP header gave a value, the socket address is used.
			if (req_remote_ip == null || req_remote_ip.equals("")) {
				req_remote_ip = req_remote_ip_org;
			}

			RequestInfoStruct.ByReference requestInfo = new RequestInfoStruct.ByReference();

			// The boundary is taken from the second ';' segment after its '='. For example,
			// "multipart/form-data; boundary=----abc" gives "----abc", so the boundary must be the
			// first parameter.
			if (req_content_type != null) {
				if (req_content_type.toLowerCase().contains("multipart")) {
					req_boundary = req_content_type.split(";")[1].split("=")[1];
				}
			} else {
				req_content_type = "";
			}

			// Method codes for the native struct are GET 1, POST 2 and HEAD 3. Every other method,
			// or none, is 0.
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

			requestInfo.nUrlLineSize = req_urlsize;
			requestInfo.cMethod = req_method_type;

			// Each fixed-size field follows the same pattern. The string is cut to one character
			// less than the buffer, written with a terminating zero into native Memory, and copied
			// out as a byte array of the full buffer length. For example, a 200-character host
			// keeps its first 127 characters.
			Memory mDomain = new Memory(128);
			if (req_domain.length() > 127) {
				req_domain = req_domain.substring(0, 127);
			}
			mDomain.setString(0, req_domain);
			requestInfo.szDomain = mDomain.getByteArray(0, 128);

			// The remote-IP field is 21 bytes, so at most 20 characters are sent.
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

			// The real file name and the three redirect buffers start empty. During the
			// pre-processing check the library may fill szRedirPg01 to szRedirPg03, which are read
			// back after the call.
			Memory mRealFileName = new Memory(1024);
			mRealFileName.setString(0, "");
			requestInfo.szRealFileName = mRealFileName.getByteArray(0, 1024);

			Memory mContentType = new Memory(256);
			if (req_content_type.length() > 255) {
				req_content_type = req_content_type.substring(0, 255);
			}
			mContentType.setString(0, req_content_type);
			requestInfo.szContentType = mContentType.getByteArray(0, 256);

			Memory mRequestURI = new Memory(4096);
			// szFixedURI holds only the path, while szRequestURI also carries "?query" when the
			// request has one, cut to 4095 characters.
			String mRequestURIStr = req_query == null ? req_url : req_url + "?" + req_query;
			if (mRequestURIStr.length() > 4095) {
				mRequestURIStr = mRequestURIStr.substring(0, 4095);
			}
			mRequestURI.setString(0, mRequestURIStr);
			requestInfo.szRequestURI = mRequestURI.getByteArray(0, 4096);

			// The cookie and query string are passed as plain Java strings and may be null when
			// the request has none.
			requestInfo.szCookie = req_cookie;

			Memory mReferer = new Memory(1024);
			if (req_referer.length() > 1023) {
				req_referer = req_referer.substring(0, 1023);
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

			// This rebuilds the request line followed by the header block. For example, "GET
			// /a?x=1 HTTP/1.1\nHost: h\n...".
			requestInfo.szRawHeader = req_method + " " + req_url + (req_query == null ? "" : "?" + req_query) + " " + req_protocol + "\n" + req_header.toString();

			// The stride is used to read entries from the StringArray pointer table. If osBit is
			// neither "64" nor "32", it stays 0.
			int pointerSize = 0;

			if (this.osBit.equals("64")) {
				pointerSize = 8;
			} else if (this.osBit.equals("32")) {
				pointerSize = 4;
			}

			// the header lists are null-terminated within the fixed slots of the struct
			String[] arr_HeaderName = (String[]) List_HeaderName.toArray(new String[0]);
			// StringArray puts every header string in native memory behind a table of pointers,
			// and getPointer(pointerSize * num) reads entry num of that table.
			StringArray strArr_HeaderName = new StringArray(arr_HeaderName);
			// One slot is always kept for the terminating null, so with N slots at most N-1
			// headers are passed and any further headers are dropped.
			int nameCount = Math.min(arr_HeaderName.length, requestInfo.szHeaderName.length - 1);
			for (int num = 0; num < nameCount; num++) {
				requestInfo.szHeaderName[num] = strArr_HeaderName.getPointer(pointerSize * num);
			}
			requestInfo.szHeaderName[nameCount] = null;

			String[] arr_HeaderValue = (String[]) List_HeaderValue.toArray(new String[0]);
			StringArray strArr_HeaderValue = new StringArray(arr_HeaderValue);
			int valueCount = Math.min(arr_HeaderValue.length, requestInfo.szHeaderValue.length - 1);
			for (int num = 0; num < valueCount; num++) {
				requestInfo.szHeaderValue[num] = strArr_HeaderValue.getPointer(pointerSize * num);
			}
			requestInfo.szHeaderValue[valueCount] = null;

			// This is the first native verdict, made from the request line, headers and addresses
			// alone, before any body is read.
			int CheckPolicyOnPreProc_rtn = libFilter.LIBFILTER_CheckPolicyOnPreProc(requestInfo);

			// The redirect text runs up to the first zero byte. If the buffer starts with zero, or
			// has no zero byte in all 256 bytes, the length stays 0 and the string is empty. Page
			// 01 feeds err404Str, page 02 err500Str and page 03 redirectStr, each decoded with the
			// platform charset.
			int redirectLength = 0;
			for (int i = 0; i < requestInfo.szRedirPg01.length; i++) {
			    byte b = requestInfo.szRedirPg01[i];
			    if (b == 0) {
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
				byte b = requestInfo.szRedirPg02[i];
				if (b == 0) {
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
				byte b = requestInfo.szRedirPg03[i];
				if (b == 0) {
					redirectLength = i;
					break;
				}
			}
			if (redirectLength > 0) {
				redirectStr = new String(requestInfo.szRedirPg03, 0, redirectLength);
			} else {
				redirectStr = "";
			}

			// In debug mode only results other than 1 are logged.
			if (this.debugMod && !Integer.toString(CheckPolicyOnPreProc_rtn).equals("1")) {
				libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnPreProc): " + CheckPolicyOnPreProc_rtn);
			}

			// The same verdict handling is used after every request-side check. 0 and any unknown
			// value redirect to err500Str, or to df_errPage if that is empty, and return. 1, 2 and
			// 5 continue. 3 sends 403 and returns. 4 redirects to redirectStr, or sends 403 if it
			// is empty, and returns. When the response is already committed, 3 and 4 fall through
			// and processing continues.
			if (CheckPolicyOnPreProc_rtn == 0) {
				if (!err500Str.equals("")) {
					res.sendRedirect(err500Str);
				} else {
					res.sendRedirect(df_errPage);
				}
				return;
			} else if (CheckPolicyOnPreProc_rtn == 1) {
			} else if (CheckPolicyOnPreProc_rtn == 2) {
			} else if (CheckPolicyOnPreProc_rtn == 3) {
				if (!res.isCommitted()) {
					try {
						res.sendError(HttpServletResponse.SC_FORBIDDEN);
						return;
					} catch (Exception e) {
					}
				}
			} else if (CheckPolicyOnPreProc_rtn == 4) {
				if (!res.isCommitted()) {
					if (!redirectStr.equals("")) {
						res.sendRedirect(redirectStr);
					} else {
						res.sendError(HttpServletResponse.SC_FORBIDDEN);
					}
					return;
				}
			} else if (CheckPolicyOnPreProc_rtn == 5) {
			} else {
				// others
				if (!err500Str.equals("")) {
					res.sendRedirect(err500Str);
				} else {
					res.sendRedirect(df_errPage);
				}
				return;
			}

			// The wrapper created in the body-reading branches below is the request object later
			// passed down the chain, so a body read here is read again by the application through
			// that wrapper.
			int reqBodysize = 0;
			String reqBody = "";
			PostInfo.ByReference postInfo = new PostInfo.ByReference();
			DfHttpServletRequestWrapper reqWrapper = null;
			MultiReadHttpServletRequest multireqWrapper = null;
			UrlencodedWrapper urlreqWrapper = null;

			// Method names are compared case-sensitively here, so only "POST" and "GET" take the
			// body branches.
			if (req_method.equals("POST")) {
				if (req_content_type.toLowerCase().contains("multipart")) {
					// MultiPart
					multireqWrapper = new MultiReadHttpServletRequest(req);

					// File overflow blocking
					if (req_content_length != null && Long.parseLong(req_content_length) >= 150000000) {
						if (this.debugMod)
							libFilter.LIBFILTER_WriteFilterLogMsg(" >>>>>>>> File size is too large !! <<<<<<<<");

						// A multipart request whose declared length is at or above the limit goes
						// down the chain without any body check or response inspection.
						filterChain.doFilter(multireqWrapper, res);
						return;
					}
					byte[] reqBodyarr = null;

					// The rebuilt text starts each part with a boundary line and writes each part
					// header as "name:value" followed by a blank line. Only non-file part content
					// is appended. After a file part the next part gets no boundary line. For
					// example, parts a, file f and b give boundary, a's headers and content,
					// boundary, f's headers, then b's headers and content, then the closing
					// boundary.
					if (this.m_resolverType.equals("1")) {
						// SPRING Multipart Resolver
						Collection<Part> parts = multireqWrapper.getParts();
						String jnistr = "";

						boolean filearea = true;

						for( Part part : parts ) {

							if (filearea) {
								jnistr += "--"+req_boundary+"\n";
							}

							Collection<String> headerNames = part.getHeaderNames();

							for( String headerName : headerNames ) {
								String headerValue = 
										part.getHeader( headerName );
								jnistr += headerName+":"+headerValue+"\n\n";
							}

								// Part content is read as UTF-8 line by line, with each line
								// followed by '\n'. A read error is swallowed, leaving whatever
								// text was read before it.
								InputStream inputStream = part.getInputStream();

							    BufferedReader bufferedReader = new BufferedReader(
								        new InputStreamReader(inputStream, "UTF-8"));
								StringBuilder builder = new StringBuilder();
								String line;
								
								try {
									line = bufferedReader.readLine();
									while (line != null){
										    builder.append(line);
										    builder.append('\n');
										    line = bufferedReader.readLine();
									} 
								} catch (IOException e) {} 

								// file contents are left out of the inspected body
								if (part.getSubmittedFileName() == null) {
									jnistr += builder.toString();
									filearea = true;
								} else {
									filearea = false;
								}
						}

						jnistr += "--"+req_boundary+"--\n";

						reqBodyarr = jnistr.getBytes();
					} else { 
						// DeepFinder Multipart Resolver
						reqBodyarr = IOUtils.toByteArray(multireqWrapper.getInputStream());
					}

					// An empty body is passed as a null pointer. Otherwise the bytes are copied
					// into newly allocated native memory.
					reqBodysize = reqBodyarr.length;

					if (reqBodyarr.length == 0) {
						postInfo.pPostData = null;
					} else {
						Pointer ptr = new Memory(reqBodyarr.length);
						ptr.write(0, reqBodyarr, 0, reqBodyarr.length);
						postInfo.pPostData = ptr;
						ptr.clear(0);
					}

					// reqBody is decoded with the platform charset.
					reqBody = new String(reqBodyarr);

					if (this.debugMod)
						libFilter.LIBFILTER_WriteFilterLogMsg(" boundary: " + req_boundary);

					// The cContentType codes are 1 for multipart, 3 for urlencoded, and 5 for
					// other POST bodies and GET JSON bodies.
					postInfo.nStartSec = 0;
					postInfo.nStartUSec = 0;
					postInfo.nPostAttackCheck = 0;
					postInfo.nCurRecvLen = 0;
					postInfo.cContentType = 1;

					if (req_content_length != null) {
						// Content-Length is parsed as an int. A value that is not a decimal int
						// throws NumberFormatException out of doFilter. Here it is already below
						// 150000000, because larger values returned earlier.
						postInfo.nContentSize = Integer.parseInt(req_content_length);
					} else {
						postInfo.nContentSize = 0;
					}

					Memory mBoundary = new Memory(256);
					mBoundary.setString(0, req_boundary);
					postInfo.szBoundary = mBoundary.getByteArray(0, 256);

					postInfo.nBoundarySize = req_boundary.length();
					postInfo.nPostDataSize = reqBodysize;

					PostFormData postData=new PostFormData();
					postInfo.FormData=postData;

					// The two body checks run in order, PrePost then PostData, and each is handled
					// like the pre-processing verdict, so the second one runs only if the first
					// allowed processing to continue.
					int CheckPolicyOnPrePost_rtn = libFilter.LIBFILTER_CheckPolicyOnPrePost(requestInfo, postInfo);

					if (this.debugMod && !Integer.toString(CheckPolicyOnPrePost_rtn).equals("1")) {
						libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnPrePost): " + CheckPolicyOnPrePost_rtn);
					}

					if (CheckPolicyOnPrePost_rtn == 0) {
						if (!err500Str.equals("")) {
							res.sendRedirect(err500Str);
						} else {
							res.sendRedirect(df_errPage);
						}
						return;
					} else if (CheckPolicyOnPrePost_rtn == 1) {
					} else if (CheckPolicyOnPrePost_rtn == 2) {
					} else if (CheckPolicyOnPrePost_rtn == 3) {
						if (!res.isCommitted()) {
							try {
								res.sendError(HttpServletResponse.SC_FORBIDDEN);
								return;
							} catch (Exception e) {
							}
						}
					} else if (CheckPolicyOnPrePost_rtn == 4) {
						if (!res.isCommitted()) {
							if (!redirectStr.equals("")) {
								res.sendRedirect(redirectStr);
							} else {
								res.sendError(HttpServletResponse.SC_FORBIDDEN);
							}
							return;
						}
					} else if (CheckPolicyOnPrePost_rtn == 5) {
					} else {
						// others
						if (!err500Str.equals("")) {
							res.sendRedirect(err500Str);
						} else {
							res.sendRedirect(df_errPage);
						}
						return;
					}

					int CheckPolicyOnPostData_rtn = libFilter.LIBFILTER_CheckPolicyOnPostData(requestInfo, postInfo);

					if (this.debugMod && !Integer.toString(CheckPolicyOnPostData_rtn).equals("1")) {
						libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnPostData): " + CheckPolicyOnPostData_rtn);
					}

					if (CheckPolicyOnPostData_rtn == 0) {
						if (!err500Str.equals("")) {
							res.sendRedirect(err500Str);
						} else {
							res.sendRedirect(df_errPage);
						}
						return;
					} else if (CheckPolicyOnPostData_rtn == 1) {
					} else if (CheckPolicyOnPostData_rtn == 2) {
					} else if (CheckPolicyOnPostData_rtn == 3) {
						if (!res.isCommitted()) {
							try {
								res.sendError(HttpServletResponse.SC_FORBIDDEN);
								return;
							} catch (Exception e) {
							}
						}
					} else if (CheckPolicyOnPostData_rtn == 4) {
						if (!res.isCommitted()) {
							if (!redirectStr.equals("")) {
								res.sendRedirect(redirectStr);
							} else {
								res.sendError(HttpServletResponse.SC_FORBIDDEN);
							}
							return;
						}
					} else if (CheckPolicyOnPostData_rtn == 5) {
					} else {
						// others
						if (!err500Str.equals("")) {
							res.sendRedirect(err500Str);
						} else {
							res.sendRedirect(df_errPage);
						}
						return;
					}

				} else if (req_content_type.toLowerCase().contains("urlencoded")) {
					// URL_ENCODED
					urlreqWrapper = new UrlencodedWrapper(req);
					// The map values are cast to String and rebuilt as "key=value&" per entry in
					// the map's iteration order. For example, a=1 and b=2 give "a=1&b=2&", with a
					// trailing '&'.
					Map map = urlreqWrapper.getOrgParameterMap_df(this.encoding);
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
					
					if (this.debugMod)
						libFilter.LIBFILTER_WriteFilterLogMsg( " ## urlencoded str:::  "+reqBody);

					int checkSize = 0;

					for (int i = 0; i < sb.toString().length(); i++) {
						if (sb.toString().charAt(i) >= 44032 && sb.toString().charAt(i) <= 56495) {
							checkSize += 3;
						} else if (sb.toString().charAt(i) >= 12593 && sb.toString().charAt(i) <= 12643) {
							checkSize += 3;
						} else {
							checkSize += 1;
						}
					}

					// The size counts bytes in the platform charset, and one extra byte is
					// allocated for the zero that setString writes after the text.
					reqBodysize = reqBody.getBytes().length;
					Pointer ptr = null;

					ptr = new Memory(reqBodysize + 1);
					postInfo.pPostData = ptr;
					ptr.clear(0);
					ptr.setString(0, reqBody);

					// Apart from the body and this content-type code, PostInfo is filled in the
					// same way as in the multipart branch.
					postInfo.cContentType = 3;
					postInfo.nStartSec = 0;
					postInfo.nStartUSec = 0;
					postInfo.nPostAttackCheck = 0;
					postInfo.nCurRecvLen = 0;

					if (req_content_length != null) {
						postInfo.nContentSize = Integer.parseInt(req_content_length);
					} else {
						postInfo.nContentSize = 0;
					}

					Memory mBoundary = new Memory(256);
					mBoundary.setString(0, req_boundary);
					postInfo.szBoundary = mBoundary.getByteArray(0, 256);

					postInfo.nBoundarySize = req_boundary.length();
					postInfo.nPostDataSize = reqBodysize;
					
					PostFormData postData=new PostFormData();
					postInfo.FormData=postData;
					
					int CheckPolicyOnPrePost_rtn = libFilter.LIBFILTER_CheckPolicyOnPrePost(requestInfo, postInfo);

					if (this.debugMod && !Integer.toString(CheckPolicyOnPrePost_rtn).equals("1")) {
						libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnPrePost): " + CheckPolicyOnPrePost_rtn);
					}

					if (CheckPolicyOnPrePost_rtn == 0) {
						if (!err500Str.equals("")) {
							res.sendRedirect(err500Str);
						} else {
							res.sendRedirect(df_errPage);
						}
						return;
					} else if (CheckPolicyOnPrePost_rtn == 1) {
					} else if (CheckPolicyOnPrePost_rtn == 2) {
					} else if (CheckPolicyOnPrePost_rtn == 3) {
						if (!res.isCommitted()) {
							try {
								res.sendError(HttpServletResponse.SC_FORBIDDEN);
								return;
							} catch (Exception e) {
							}
						}
					} else if (CheckPolicyOnPrePost_rtn == 4) {
						if (!res.isCommitted()) {
							if (!redirectStr.equals("")) {
								res.sendRedirect(redirectStr);
							} else {
								res.sendError(HttpServletResponse.SC_FORBIDDEN);
							}
							return;
						}
					} else if (CheckPolicyOnPrePost_rtn == 5) {
					} else {
						// others
						if (!err500Str.equals("")) {
							res.sendRedirect(err500Str);
						} else {
							res.sendRedirect(df_errPage);
						}
						return;
					}

					int CheckPolicyOnPostData_rtn = libFilter.LIBFILTER_CheckPolicyOnPostData(requestInfo, postInfo);

					if (this.debugMod && !Integer.toString(CheckPolicyOnPostData_rtn).equals("1")) {
						libFilter.LIBFILTER_WriteFilterLogMsg( " $$ JNI-check result(CheckPolicyOnPostData): " + CheckPolicyOnPostData_rtn);
					}

					if (CheckPolicyOnPostData_rtn == 0) {
						if (!err500Str.equals("")) {
							res.sendRedirect(err500Str);
						} else {
							res.sendRedirect(df_errPage);
						}
						return;
					} else if (CheckPolicyOnPostData_rtn == 1) {
					} else if (CheckPolicyOnPostData_rtn == 2) {
					} else if (CheckPolicyOnPostData_rtn == 3) {
						if (!res.isCommitted()) {
							try {
								res.sendError(HttpServletResponse.SC_FORBIDDEN);
								return;
							} catch (Exception e) {
							}
						}
					} else if (CheckPolicyOnPostData_rtn == 4) {
						if (!res.isCommitted()) {
							if (!redirectStr.equals("")) {
								res.sendRedirect(redirectStr);
							} else {
								res.sendError(HttpServletResponse.SC_FORBIDDEN);
							}
							return;
						}
					} else if (CheckPolicyOnPostData_rtn == 5) {
					} else {
						// others
						if (!err500Str.equals("")) {
							res.sendRedirect(err500Str);
						} else {
							res.sendRedirect(df_errPage);
						}
						return;
					}
				} else {
					// Any other POST content type is read as one string through the wrapper and
					// URL-decoded with the request's effective encoding. An unsupported encoding
					// is rethrown to the container.
					reqWrapper = new DfHttpServletRequestWrapper(req);
					String deStr = reqWrapper.getBody();

					if (deStr != null && !deStr.equals("")) {
						try {
							// Every '%' is escaped first, so literal percent signs survive
							// decoding while '+' still becomes a space. For example, "50%+1"
							// becomes "50%25+1" and then decodes to "50% 1".
							deStr = deStr.replace("%", "%25");
							reqBody = URLDecoder.decode(deStr, ori_encoding);
						} catch (UnsupportedEncodingException e) {
							throw e;
						}
					} else {
						reqBody = "";
					}

					if (this.debugMod)
						libFilter.LIBFILTER_WriteFilterLogMsg("JSON-DATA(POST, " + ori_encoding + ") :: " + reqBody);

					// 한글(3바이트), 특문(2바이트)
					int checkSize = 0;
					for (int i = 0; i < reqBody.length(); i++) {
						if (reqBody.charAt(i) >= 44032 && reqBody.charAt(i) <= 55107) {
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

					// Both the JSON GET branch and this branch pass their body with content-type
					// code 5.
					postInfo.cContentType = 5;
					postInfo.nStartSec = 0;
					postInfo.nStartUSec = 0;
					postInfo.nPostAttackCheck = 0;
					postInfo.nCurRecvLen = 0;

					if (req_content_length != null) {
						postInfo.nContentSize = Integer.parseInt(req_content_length);
					} else {
						postInfo.nContentSize = 0;
					}

					Memory mBoundary = new Memory(256);
					mBoundary.setString(0, req_boundary);
					postInfo.szBoundary = mBoundary.getByteArray(0, 256);

					postInfo.nBoundarySize = req_boundary.length();
					postInfo.nPostDataSize = reqBodysize;
					
					PostFormData postData=new PostFormData();
					postInfo.FormData=postData;
					
					int CheckPolicyOnPrePost_rtn = libFilter.LIBFILTER_CheckPolicyOnPrePost(requestInfo, postInfo);

					if (this.debugMod && !Integer.toString(CheckPolicyOnPrePost_rtn).equals("1")) {
						libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnPrePost): " + CheckPolicyOnPrePost_rtn);
					}

					if (CheckPolicyOnPrePost_rtn == 0) {
						if (!err500Str.equals("")) {
							res.sendRedirect(err500Str);
						} else {
							res.sendRedirect(df_errPage);
						}
						return;
					} else if (CheckPolicyOnPrePost_rtn == 1) {
					} else if (CheckPolicyOnPrePost_rtn == 2) {
					} else if (CheckPolicyOnPrePost_rtn == 3) {
						if (!res.isCommitted()) {
							try {
								res.sendError(HttpServletResponse.SC_FORBIDDEN);
								return;
							} catch (Exception e) {
							}
						}
					} else if (CheckPolicyOnPrePost_rtn == 4) {
						if (!res.isCommitted()) {
							if (!redirectStr.equals("")) {
								res.sendRedirect(redirectStr);
							} else {
								res.sendError(HttpServletResponse.SC_FORBIDDEN);
							}
							return;
						}
					} else if (CheckPolicyOnPrePost_rtn == 5) {
					} else {
						// others
						if (!err500Str.equals("")) {
							res.sendRedirect(err500Str);
						} else {
							res.sendRedirect(df_errPage);
						}
						return;
					}

					int CheckPolicyOnPostData_rtn = libFilter.LIBFILTER_CheckPolicyOnPostData(requestInfo, postInfo);

					if (this.debugMod && !Integer.toString(CheckPolicyOnPostData_rtn).equals("1")) {
						libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnPostData): " + CheckPolicyOnPostData_rtn);
					}

					if (CheckPolicyOnPostData_rtn == 0) {
						if (!err500Str.equals("")) {
							res.sendRedirect(err500Str);
						} else {
							res.sendRedirect(df_errPage);
						}
						return;
					} else if (CheckPolicyOnPostData_rtn == 1) {
					} else if (CheckPolicyOnPostData_rtn == 2) {
					} else if (CheckPolicyOnPostData_rtn == 3) {
						if (!res.isCommitted()) {
							try {
								res.sendError(HttpServletResponse.SC_FORBIDDEN);
								return;
							} catch (Exception e) {
							}
						}
					} else if (CheckPolicyOnPostData_rtn == 4) {
						if (!res.isCommitted()) {
							if (!redirectStr.equals("")) {
								res.sendRedirect(redirectStr);
							} else {
								res.sendError(HttpServletResponse.SC_FORBIDDEN);
							}
							return;
						}
					} else if (CheckPolicyOnPostData_rtn == 5) {
					} else {
						// others
						if (!err500Str.equals("")) {
							res.sendRedirect(err500Str);
						} else {
							res.sendRedirect(df_errPage);
						}
						return;
					}
				}
			} else if (req_method.equals("GET")) {
				// A GET body is read and checked only when the content type mentions json. Other
				// GETs skip both body checks.
				if (req_content_type.toLowerCase().contains("json")) {
					reqWrapper = new DfHttpServletRequestWrapper(req);

					String deStr = reqWrapper.getBody();

					if (deStr != null && !deStr.equals("")) {
						try {
							deStr = deStr.replace("%", "%25");
							reqBody = URLDecoder.decode(deStr, ori_encoding);
						} catch (UnsupportedEncodingException e) {
							throw e;
						}
					} else {
						reqBody = "";
					}

					if (this.debugMod)
						libFilter.LIBFILTER_WriteFilterLogMsg("JSON-DATA(GET, " + ori_encoding + ") :: " + reqBody);

					int checkSize = 0;

					// 한글(3바이트), 특문(2바이트)
					for (int i = 0; i < reqBody.length(); i++) {

						if (reqBody.charAt(i) >= 44032 && reqBody.charAt(i) <= 55107) {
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

					if (req_content_length != null) {
						postInfo.nContentSize = Integer.parseInt(req_content_length);
					} else {
						postInfo.nContentSize = 0;
					}

					Memory mBoundary = new Memory(256);
					mBoundary.setString(0, req_boundary);
					postInfo.szBoundary = mBoundary.getByteArray(0, 256);

					postInfo.nBoundarySize = req_boundary.length();
					postInfo.nPostDataSize = reqBodysize;
					
					PostFormData postData=new PostFormData();
					postInfo.FormData=postData;
					
					int CheckPolicyOnPrePost_rtn = libFilter.LIBFILTER_CheckPolicyOnPrePost(requestInfo, postInfo);

					if (this.debugMod && !Integer.toString(CheckPolicyOnPrePost_rtn).equals("1")) {
						libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnPrePost): " + CheckPolicyOnPrePost_rtn);
					}

					if (CheckPolicyOnPrePost_rtn == 0) {
						if (!err500Str.equals("")) {
							res.sendRedirect(err500Str);
						} else {
							res.sendRedirect(df_errPage);
						}
						return;
					} else if (CheckPolicyOnPrePost_rtn == 1) {
					} else if (CheckPolicyOnPrePost_rtn == 2) {
					} else if (CheckPolicyOnPrePost_rtn == 3) {
						if (!res.isCommitted()) {
							try {
								res.sendError(HttpServletResponse.SC_FORBIDDEN);
								return;
							} catch (Exception e) {
							}
						}
					} else if (CheckPolicyOnPrePost_rtn == 4) {
						if (!res.isCommitted()) {
							if (!redirectStr.equals("")) {
								res.sendRedirect(redirectStr);
							} else {
								res.sendError(HttpServletResponse.SC_FORBIDDEN);
							}
							return;
						}
					} else if (CheckPolicyOnPrePost_rtn == 5) {
					} else {
						// others
						if (!err500Str.equals("")) {
							res.sendRedirect(err500Str);
						} else {
							res.sendRedirect(df_errPage);
						}
						return;
					}

					int CheckPolicyOnPostData_rtn = libFilter.LIBFILTER_CheckPolicyOnPostData(requestInfo, postInfo);

					if (this.debugMod && !Integer.toString(CheckPolicyOnPostData_rtn).equals("1")) {
						libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnPostData): " + CheckPolicyOnPostData_rtn);
					}

					if (CheckPolicyOnPostData_rtn == 0) {
						if (!err500Str.equals("")) {
							res.sendRedirect(err500Str);
						} else {
							res.sendRedirect(df_errPage);
						}
						return;
					} else if (CheckPolicyOnPostData_rtn == 1) {
					} else if (CheckPolicyOnPostData_rtn == 2) {
					} else if (CheckPolicyOnPostData_rtn == 3) {
						if (!res.isCommitted()) {
							try {
								res.sendError(HttpServletResponse.SC_FORBIDDEN);
								return;
							} catch (Exception e) {
							}
						}
					} else if (CheckPolicyOnPostData_rtn == 4) {
						if (!res.isCommitted()) {
							if (!redirectStr.equals("")) {
								res.sendRedirect(redirectStr);
							} else {
								res.sendError(HttpServletResponse.SC_FORBIDDEN);
							}
							return;
						}
					} else if (CheckPolicyOnPostData_rtn == 5) {
					} else {
						// others
						if (!err500Str.equals("")) {
							res.sendRedirect(err500Str);
						} else {
							res.sendRedirect(df_errPage);
						}
						return;
					}
				}
			} else {
				// Methods other than GET and POST get no body checks, only this debug line.
				if (this.debugMod)
					libFilter.LIBFILTER_WriteFilterLogMsg("not supported method [" + req_method + "]");
			}

			// The response is always wrapped so the application's output is captured rather than
			// sent. The request passed down the chain is whichever wrapper the body branch
			// created, or the original request when none was created.
			DfResponseWrapper responseCopy = null;
			if (req_method.equals("POST")) {
				responseCopy = new DfResponseWrapper(res);

				if (req_content_type.toLowerCase().contains("multipart")) {
					if (req_content_length == null || Long.parseLong(req_content_length) < 150000000) {
						filterChain.doFilter(multireqWrapper, responseCopy);
					}
				} else if (req_content_type.toLowerCase().contains("urlencoded")) {
					filterChain.doFilter(urlreqWrapper, responseCopy);
				} else {
					filterChain.doFilter(reqWrapper, responseCopy);
				}
			} else if (req_method.equals("GET")) {
				responseCopy = new DfResponseWrapper(res);
				
				if (req_content_type.toLowerCase().contains("json")) {
					filterChain.doFilter(reqWrapper, responseCopy);
				} else {
					filterChain.doFilter(req, responseCopy);
				}
			} else {
				if (this.debugMod)
					libFilter.LIBFILTER_WriteFilterLogMsg("not supported method [" + req_method + "]");
				responseCopy = new DfResponseWrapper(res);
				filterChain.doFilter(req, responseCopy);
			}

			String res_content_type = "";
			// The status sent to the library is always 200, whatever the application set. Both
			// size fields are the byte length of the captured body in the platform charset.
			requestInfo.nHttpStatus = 200;
			requestInfo.szResponseBody = responseCopy.getCaptureAsString();
			requestInfo.nContentSize = requestInfo.szResponseBody.getBytes().length;
			requestInfo.nResponseBodySize = requestInfo.szResponseBody.getBytes().length;

			res_content_type = responseCopy.getContentType();

			// szContentType now carries the response's content type instead of the request's, or
			// an empty buffer when the response set none.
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

			if (this.debugMod && res_content_type != null && !res_content_type.equals(""))
				libFilter.LIBFILTER_WriteFilterLogMsg(" Response CONTENT-TYPE - {" + res_content_type + "}");

			int CheckPolicyOnSendResponse_rtn = libFilter.LIBFILTER_CheckPolicyOnSendResponse(requestInfo);

			if (this.debugMod && !Integer.toString(CheckPolicyOnSendResponse_rtn).equals("1")) {
				libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnSendResponse): " + CheckPolicyOnSendResponse_rtn);
			}

			// The library can return up to five extra headers in fixed slots, 20 bytes per name
			// and 100 per value. Slot 2's name, for example, is bytes 40 to 59. Bytes that are
			// zero or negative as signed Java bytes are skipped, so only ASCII characters are
			// kept.
			String[] arrExName = new String[5];
			for (int i = 0; i < 5; i++) {
				StringBuffer sb = new StringBuffer();
				for (int j = 0; j < 20; j++) {
					if ((char) requestInfo.szExHeadName[i * 20 + j] <= 0)
						continue;
					sb.append((char) requestInfo.szExHeadName[i * 20 + j]);
				}
				arrExName[i] = sb.toString();
			}

			String[] arrExVal = new String[5];
			for (int i = 0; i < 5; i++) {
				StringBuffer sb = new StringBuffer();
				for (int j = 0; j < 100; j++) {
					if ((char) requestInfo.szExHeadValue[i * 100 + j] <= 0)
						continue;
					sb.append((char) requestInfo.szExHeadValue[i * 100 + j]);
				}
				arrExVal[i] = sb.toString();
			}

			// A slot with an empty name is ignored. The others are set on the real response before
			// its body is written.
			for (int i = 0; i < 5; i++) {
				if (!arrExName[i].equals("") && arrExName[i] != null) {
					res.setHeader(arrExName[i], arrExVal[i]);
				}
			}

			// The response is written in the same encoding that was applied to the request.
			res.setCharacterEncoding(ori_encoding);
			// szResponseBody is read back after this call, so any body the library puts there is
			// what gets written.
			int CheckPolicyOnSendRawData_rtn = libFilter.LIBFILTER_CheckPolicyOnSendRawData(requestInfo, 1);

			if (this.debugMod && !Integer.toString(CheckPolicyOnSendRawData_rtn).equals("1")) {
				libFilter.LIBFILTER_WriteFilterLogMsg(" $$ JNI-check result(CheckPolicyOnSendRawData): " + CheckPolicyOnSendRawData_rtn);
			}

			String result_str = requestInfo.szResponseBody;

			if (this.debugMod) {
				libFilter.LIBFILTER_WriteFilterLogMsg(result_str);
			}

			// Verdict 5 writes the library's body as raw platform-charset bytes, 3 sends 403, and
			// 4 redirects to redirectStr. Any other value writes result_str for multipart or POST,
			// while other methods get the captured bytes with their content type when res_type is
			// "0", and result_str otherwise.
			if (this.wasType.equals("WEBSPHERE")) {
				if (CheckPolicyOnSendRawData_rtn == 5) {
					res.getOutputStream().write(result_str.getBytes());
				} else if (CheckPolicyOnSendRawData_rtn == 3) {
					res.sendError(HttpServletResponse.SC_FORBIDDEN);
					return;
                		} else if (CheckPolicyOnSendRawData_rtn == 4) {
                    			res.sendRedirect(redirectStr);
                    			return;
                		} else {
					if (req_content_type.toLowerCase().contains("multi")) {
						res.getWriter().write(result_str);
					} else {
						if (req_method.equals("POST")) {
							res.getWriter().write(result_str);
						} else {
							if (this.debugMod)
								libFilter.LIBFILTER_WriteFilterLogMsg("RES_TYPE_NUM : " + this.res_type);

							if (this.res_type.equals("0")) {
								if (!res_content_type.equals("")) res.setContentType(res_content_type);
								res.getOutputStream().write(responseCopy.getCaptureAsBytes());
							} else {
								res.getWriter().write(result_str);
							}
						}
					}
				}
			} else {
				// Outside WEBSPHERE, the same choices apply only while the response is not yet
				// committed. A committed response gets nothing more from this filter.
				if (!res.isCommitted()) {
					if (CheckPolicyOnSendRawData_rtn == 5) {
						res.getOutputStream().write(result_str.getBytes());
					} else if (CheckPolicyOnSendRawData_rtn == 3) {
						res.sendError(HttpServletResponse.SC_FORBIDDEN);
						return;
                			} else if (CheckPolicyOnSendRawData_rtn == 4) {
                    				res.sendRedirect(redirectStr);
                    				return;
                			} else {
						if (req_content_type.toLowerCase().contains("multi")) {
							res.getWriter().write(result_str);
						} else {
							if (req_method.equals("POST")) {
								res.getWriter().write(result_str);
							} else {
								if (this.debugMod)
									libFilter.LIBFILTER_WriteFilterLogMsg("RES_TYPE_NUM : " + this.res_type);

								if (this.res_type.equals("0")) {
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
		}
	}

	/**
	 * Clears the agent flags and a 120-byte real-IP buffer before calling the library, then
	 * returns the three 40-byte slots of that buffer as up to three header names.
	 */
	public String[] checkAgentProperties(LibFilterI libFilter, ExportPropertyStruct.ByReference exportProperty) {
		exportProperty.setnIsRun(0);
		exportProperty.setnBypass(0);
		exportProperty.setnControlFlag(0);
		exportProperty.setnIsDebug(0);

		String[] realIpList = new String[3];

		byte[] temp = new byte[120];
		for (int i = 0; i < 40; i++) {
			temp[i] = 0;
		}
		for (int t = 40; t < 80; t++) {
			temp[t] = 0;
		}
		for (int t = 80; t < 120; t++) {
			temp[t] = 0;
		}

		exportProperty.setSzRealIP(temp);
		int property_rtn = libFilter.LIBFILTER_GetDefaultProperty(exportProperty);

		// Only a result of 1 fills the array. Any other result leaves all three elements null.
		if (property_rtn == 1) {
			for (int i = 0; i < 40; i++) {
				if (exportProperty.szRealIP[i] > 0) {
					// The element starts as null, so concatenation yields "null" followed by the
					// characters. For example, a slot holding X-Real-IP gives "nullX-Real-IP".
					// Only positive bytes are added, and a slot with none stays null.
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

		return realIpList;
	}
}
