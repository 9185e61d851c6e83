/*
 * Runs every servlet request, and later its response, past a native policy library reached through
 * JNA, and based on the returned action codes lets the request through, answers 403 or redirects.
 * doFilter first settles the character encoding and a PC/MOBILE type from the User-Agent. It
 * re-reads the config file when FileCheckUtil reports a change, then skips inspection for excluded
 * extensions. Otherwise it packs the request into fixed-size buffers of a RequestInfoStruct and
 * asks the library at a pre-process stage, then at pre-post and post-data stages for POST bodies
 * and JSON GET bodies, and finally on the captured response. Settings shared across requests live
 * in the DfGlobalStored singleton. Instance fields cache the config path, OS name, architecture
 * and server type, and the container normally shares one filter instance across all requests.
 */
package com.df.filter;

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
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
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

public class DfFilter_bak20200303 implements Filter {
	
	FilterConfig filterConfig = null;
	/**
	 * Stays empty until the first request picks a path by operating system, and is reused by every
	 * later request.
	 */
	String configFilePath = "";
	/**
	 * Copied from DfGlobalStored at the start of each request, so a debug change read from the
	 * config applies from the next request on.
	 */
	boolean debugMod = false;
	String osName = "";
	/**
	 * Overwritten on each request from the JVM data model; "64" or "32" later picks the native
	 * pointer stride used to fill the header pointer arrays.
	 */
	String osBit = "64";
	/**
	 * Set only when a config line contains "wastype" together with the server name tested below;
	 * the redirect branches compare it against a different literal.
	 */
	String wasType = "";
	
	/**
	 * All setup is deferred to doFilter, so the config, encoding and OS details are resolved on
	 * the first request instead.
	 */
	public void init(FilterConfig config) throws ServletException {
	}
	
	/**
	 * Walks one request through the encoding setup, extension bypass and the native policy stages.
	 * Any stage can end the call early with a redirect or a 403. A request that passes every stage
	 * goes down the chain with a capturing response wrapper, and the captured output is checked
	 * once more before it is written out.
	 */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws java.io.IOException, javax.servlet.ServletException {
		
		LibFilterI libFilter = NativeLoader.getInstance();
		String encoding = "";
		String webType = "";
		int action = 0;
		// Written to the library log on every request, whether or not debug mode is on.
		libFilter.LIBFILTER_WriteFilterLogMsg("[DeepFinder] JVM file encoding: " + System.getProperty("file.encoding"));
		encoding = DfGlobalStored.getInstance().getEncoding();
		debugMod = DfGlobalStored.getInstance().isDebugMod();
		// With no stored encoding, the JVM default is used and stored, so later requests skip this
		// fallback.
		if(encoding== null) {
		    encoding = System.getProperty("file.encoding");
		    DfGlobalStored.getInstance().setEncoding(encoding);
		}
		
		// The prefix test is lowercase, so any os.name starting with "Windows" selects the Windows
		// path and osName "win"; every other OS gets the Unix path.
		if(configFilePath.equals("")) {
			if (System.getProperty("os.name").toLowerCase().startsWith("window")) {
				configFilePath = "C:\\DeepFinder\\conf\\config.xml";
				osName = "win";
			} else {
				configFilePath = "/usr/local/deepfinder/conf/config.xml";
				osName = "linux";
			}
		}
		
		osBit = System.getProperty("sun.arch.data.model");
		
		// Tokens are matched as lowercase substrings of the User-Agent; for example "Mozilla/5.0
		// (Linux; Android 10)" lowercases to text containing "android", so webType becomes MOBILE.
		String filter ="iphone|ipod|android|windows ce|blackberry|symbian|windows phone|webos|opera mini|opera mobi|polaris|iemobile|lgtelecom|nokia|sonyericsson|lg|samsung|unavailable";
	    String[] filters = filter.split("\\|");
		
		if(debugMod) {
			libFilter.LIBFILTER_WriteFilterLogMsg("[User-Agent: " + ((HttpServletRequest)request).getHeader("User-Agent")+"]");
        }
		// Each token that misses sets PC and the first hit sets MOBILE and stops, so the final
		// value is MOBILE exactly when some token occurs; a missing header also gives PC.
		if(((HttpServletRequest)request).getHeader("User-Agent") != null) {
        	for(String tmp:filters){
        		if(((HttpServletRequest)request).getHeader("User-Agent").toLowerCase().indexOf(tmp) !=-1 ){
        			webType = "MOBILE";
        	      break;
        	    }else{
        	    	webType = "PC";
        	    }
        	  }
    	} else {
    		webType = "PC";
    	}
		
		FileCheckUtil fcu = new FileCheckUtil();
		// The file is parsed only when modifyDateChk reports a newer file; otherwise the settings
		// already held in DfGlobalStored stay in force.
		boolean isNew = fcu.modifyDateChk(configFilePath);
		if(isNew) {
			try {
				BufferedReader in = new BufferedReader(new FileReader(configFilePath));
				String s;
	
				// The file is scanned line by line with substring tests, not parsed as XML, so one
				// line can trigger several of the branches below.
				while ((s = in.readLine()) != null) {
					if (s.contains("wastype")) {
						if (s.contains("JEUS")) {
							wasType = "JEUS";
						}
					}
					if (s.contains("debug")) {
						// Any "1" anywhere on a line containing "debug" turns debug on; every
						// other such line turns it off.
						if (s.contains("1")) {
							DfGlobalStored.getInstance().setDebugMod(true);
						} else {
							DfGlobalStored.getInstance().setDebugMod(false);
						}
					}
					// The value is the second "="-separated piece with quotes removed and trimmed;
					// for example filter_encoding="UTF-8" yields UTF-8, which replaces the
					// encoding only when it differs ignoring case.
					if (s.contains("filter_encoding")) {
						if(!encoding.toLowerCase().equals(s.split("=")[1].replace("\"", "").trim().toLowerCase())){
							encoding = s.split("=")[1].replace("\"", "").trim();
							DfGlobalStored.getInstance().setEncoding(s.split("=")[1].replace("\"", "").trim());
						}
						
					}
					// The value is lowercased and split on commas, and each entry is handed to
					// setExceptExt; for example except_ext="GIF,png" gives "gif" and "png".
					if (s.contains("except_ext")) {
						s = s.split("=")[1];
						s = s.replace("\"", "").trim().toLowerCase();
						String[] tempStr1 = s.split(",");
						for (int t1 = 0; t1 < tempStr1.length; t1++) {
							DfGlobalStored.getInstance().setExceptExt(tempStr1[t1]);
						}
					}
					
				}
				in.close();
	
			} catch (IOException e) {
				// A read failure is only printed; the request carries on with the settings already
				// stored.
				System.err.println(e);
			}
		}
		
		// An underscore in the stored encoding means the request charset is set only for MOBILE
		// clients, after the underscores are stripped; for example "EUC-KR_" becomes "EUC-KR".
		// setCharacterEncoding only has an effect before parameters or the body are read, so it
		// must run here, ahead of any wrapper.
		if(!DfGlobalStored.getInstance().getEncoding().contains("_")) {
			if(debugMod) {
				libFilter.LIBFILTER_WriteFilterLogMsg("[1 webType: " + webType + "]");
		    }
	        request.setCharacterEncoding(encoding);
		} else {
			if(debugMod) {
				libFilter.LIBFILTER_WriteFilterLogMsg("[2 webType: " + webType + "]");
		    }
			encoding = DfGlobalStored.getInstance().getEncoding().replace("_", "");
			if(webType.equals("MOBILE")) {
				request.setCharacterEncoding(encoding);
			}
		}
		
		// The same struct is passed by reference to every native check, and the library writes its
		// redirect pages and extra response headers back into it.
		RequestInfoStruct.ByReference requestInfo = new RequestInfoStruct.ByReference();
		HttpServletRequest req = (HttpServletRequest)request;
		HttpServletResponse res = (HttpServletResponse)response;
		int req_urlsize = 0;
		byte req_method_type = 0;
		String req_domain = "";
		String req_remote_ip = "";
		// Kept unchanged so the address can be restored when the header-based real IP resolves to
		// nothing.
		String req_remote_ip_org = "";
		String req_method = "";
		String req_url = "";
		String req_content_type = "";
		String req_referer = "";
		String req_query = "";
		String req_cookie = "";
		String req_boundary = "";
		String req_protocol = "";
		String errPage = "";
		
		req_protocol = req.getProtocol();
		req_url = req.getRequestURI();
		req_urlsize = req_url.length();
		req_domain = req.getHeader("host");
		if(req_domain == null) req_domain = "";
		req_remote_ip_org = req.getRemoteAddr();
		req_remote_ip = req.getRemoteAddr();
		errPage = req.getContextPath() + "/DfError";
		
		boolean extchk_flg = false;
				
		// The flags are zeroed before LIBFILTER_GetDefaultProperty fills in the defaults.
		ExportPropertyStruct.ByReference exportProperty = new ExportPropertyStruct.ByReference();
		exportProperty.setnIsRun(0);
		exportProperty.setnBypass(0);
		exportProperty.setnControlFlag(0);
		exportProperty.setnIsDebug(0);
		
		// The library reports up to three header names, each in a 40-byte slot of one 120-byte
		// block.
		String[] realIpList = new String[3];
 		byte[] temp = new byte[40*3];
        for(int i=0;i<40;i++) {
			temp[i] = 0;
		}
		for(int t=40;t<40*2;t++) {
			temp[t] = 0;
		}
		
		for(int t=40*2;t<40*3;t++) {
			temp[t] = 0;
		}
		
		exportProperty.setSzRealIP(temp);
		
		// A return of 1 means the slots were filled; any other value leaves all three realIpList
		// entries null, which disables the real-IP lookup below.
		int property_rtn = libFilter.LIBFILTER_GetDefaultProperty(exportProperty);
		
		if(property_rtn == 1) {
			// Each entry starts as null, so the first += yields a string beginning with "null";
			// that is why the lookups below strip "null" again. For example, a slot holding
			// X-Forwarded-For becomes "nullX-Forwarded-For". Zero padding bytes are skipped.
			for(int i=0;i<40;i++) {
				if(exportProperty.szRealIP[i] > 0) {
					realIpList[0] += (char)exportProperty.szRealIP[i];
				}
			}
			for(int i=40;i<40*2;i++) {
				if(exportProperty.szRealIP[i] > 0) {
					realIpList[1] += (char)exportProperty.szRealIP[i];
				}
			}
			for(int i=40*2;i<40*3;i++) {
				if(exportProperty.szRealIP[i] > 0) {
					realIpList[2] += (char)exportProperty.szRealIP[i];
				}
			}
		} 
		
		// Path parameters are removed before the extension is taken; for example
		// "/a/b.jsp;jsessionid=1" gives "/a/b.jsp" and the extension "jsp". A path with no dot
		// keeps the whole path, because lastIndexOf returns -1 and the substring starts at 0.
		String extPath = req_url.replaceAll(";[^/]*", "");
		String ext = extPath.substring(extPath.lastIndexOf(".") + 1, extPath.length());
		if(ext.contains("?")) {
			ext = ext.split("\\?")[0];
		}
		ext = ext.toLowerCase();
		
		boolean isExttmp = false;
		if(ext.endsWith("/")) {
			isExttmp = true;
		}
		
		// An extension matches only on exact equality with a non-null, non-empty entry of the
		// configured exclusion list.
		if(!ext.equals("")) {
			List<String> extList = DfGlobalStored.getInstance().getExceptExt();		
			if(extList.size() > 0) {
				for(int chkext=0; chkext < extList.size();chkext++) {
					if(extList.get(chkext) != null && !extList.get(chkext).equals("")) {
						if(ext.equals(extList.get(chkext))) {
							extchk_flg = true;
							break;
						}
					}
				}
			}
			
		}
		
		// css and js always bypass inspection, even when they are not in the configured list.
		if(extchk_flg == false) {
			if(ext.equals("css") || ext.equals("js")) {
				extchk_flg = true;
			}
		}
		
		
		// Only requests whose extension is not excluded are inspected; excluded ones go straight
		// to the chain in the final else branch.
		if(extchk_flg == false) {
		
			if(req.getHeader("content-type") != null) {
				req_content_type = req.getHeader("content-type");
				if(req_content_type.contains(";")) {
					// The boundary is the text after the first "=" of the second ";"-segment; for
					// example "multipart/form-data; boundary=abc" gives "abc", and
					// "application/json; charset=UTF-8" gives "UTF-8".
					req_boundary = req_content_type.split(";")[1].split("=")[1];
				} 
			}
		
	        if(req.getHeader("referer") != null) {			
				req_referer = req.getHeader("referer");
				// A swf request that carries a referer skips every policy check and goes straight
				// down the chain.
				if(ext.equals("swf")) {
					libFilter.LIBFILTER_WriteFilterLogMsg("....from flash actionscript....");
					filterChain.doFilter(req, res);
					return;
				} 
			}
			
			req_query = req.getQueryString();
			req_method = req.getMethod();
			// The library receives 1 for GET, 2 for POST, 3 for HEAD and 0 for every other method.
			if(req_method.equals("GET")) {
				req_method_type = 1;
			} else if(req_method.equals("POST")) {
				req_method_type = 2;
			} else if(req_method.equals("HEAD")) {
				req_method_type = 3;
			} else {
				req_method_type = 0;
			}
			
			req_cookie = req.getHeader("cookie");
		
			if(debugMod) {
				libFilter.LIBFILTER_WriteFilterLogMsg(" ----------- REQUEST info -----------");
				libFilter.LIBFILTER_WriteFilterLogMsg("req_url:: " + req_url);
				libFilter.LIBFILTER_WriteFilterLogMsg("req_urlsize:: " + req_urlsize);
				libFilter.LIBFILTER_WriteFilterLogMsg("req_domain:: " + req_domain);
				libFilter.LIBFILTER_WriteFilterLogMsg("req_remote_ip:: " + req_remote_ip);
				libFilter.LIBFILTER_WriteFilterLogMsg("req_content_type:: " + req_content_type);
				libFilter.LIBFILTER_WriteFilterLogMsg("req_referer:: " + req_referer);
				libFilter.LIBFILTER_WriteFilterLogMsg("req_query:: " + req_query);
				libFilter.LIBFILTER_WriteFilterLogMsg("req_method:: " + req_method);
				libFilter.LIBFILTER_WriteFilterLogMsg("req_cookie:: " + req_cookie);
				libFilter.LIBFILTER_WriteFilterLogMsg("--------------------------------------");
			}
			
			// One pass over the headers builds the raw header text as "Name: value" lines and the
			// parallel name/value lists handed to the library. The same pass records any header
			// named in a real-IP slot.
			StringBuffer req_header = new StringBuffer();
			ArrayList<String> List_HeaderName = new ArrayList<String>();
			ArrayList<String> List_HeaderValue = new ArrayList<String>();
			Enumeration hNames = req.getHeaderNames();
			Map<String, String> realIpListMap = new HashMap<String, String>();
			while (hNames.hasMoreElements()) {
			    String name = (String)hNames.nextElement();
			    String value = req.getHeader(name);
	        	List_HeaderName.add(name);
	        	List_HeaderValue.add(value);
			    req_header.append(name + ": ");
			    req_header.append(value + "\n");
			    
			    for(int i=0;i<realIpList.length;i++) {
			    	if(realIpList[i] !=null && name != null) {
			    		if(realIpList[i].replace("null", "").equalsIgnoreCase(name)) {
			    			if(value.contains(",")) {
			    				req_remote_ip = value.split(",")[0];
					    	} else {
					    		req_remote_ip = value;
					    	}
			    			realIpListMap.put(name.toLowerCase(), req_remote_ip);
			    		}
			    	}
				}
			    
			}
			
			// Priority follows the slot order, not the header order: the first slot whose header
			// produced a non-empty value wins. If no slot key is found in the map, the value from
			// the last match in the previous loop is kept.
			for(int q=0;q<realIpList.length;q++) {
				if(realIpList[q] != null) {
					String tmpKey = realIpList[q].replace("null", "");
					String tmpValue = realIpListMap.get(tmpKey);
					if(tmpValue != null && !tmpValue.equals("")) {
						req_remote_ip = tmpValue;
						break;
					}
				}
			}
			
			if(req_remote_ip ==null || req_remote_ip.equals("")) {
				req_remote_ip = req_remote_ip_org;
			}
			
			// Each text field below is copied into native Memory one byte larger than its cap. It
			// is truncated to the cap first so that the NUL that setString writes still fits.
			// getByteArray then copies the whole fixed-size buffer into the struct field.
			requestInfo.nUrlLineSize = req_urlsize;
			requestInfo.cMethod = req_method_type;
			Memory mDomain = new Memory(128);
			if(req_domain.length() > 127) {
				req_domain = req_domain.substring(0, 127);
			}
			mDomain.setString(0, req_domain);
			requestInfo.szDomain = mDomain.getByteArray(0, 128);
			Memory mRemoteIP = new Memory(21);
			if(req_remote_ip.length() > 20) {
				req_remote_ip = req_remote_ip.substring(0, 20);
			}
			mRemoteIP.setString(0, req_remote_ip);
			requestInfo.szRemoteIP = mRemoteIP.getByteArray(0, 21);
			
			Memory mMethod = new Memory(16);
			if(req_method.length() > 15) {
				req_method = req_method.substring(0, 15);
			}
			mMethod.setString(0, req_method);
			requestInfo.szMethod = mMethod.getByteArray(0, 16);
			
			Memory mFixedURI = new Memory(2560);
			
			if(req_url.length() > 2559) {
				req_url = req_url.substring(0, 2559);
			}
			mFixedURI.setString(0, req_url);
			requestInfo.szFixedURI = mFixedURI.getByteArray(0, 2560);
			
			// The file name and the three redirect-page slots start empty; after the pre-process
			// check the redirect slots are read back as the library's output.
			Memory mRealFileName = new Memory(1024);
			mRealFileName.setString(0, "");
			requestInfo.szRealFileName = mRealFileName.getByteArray(0, 1024);
			
			Memory mContentType = new Memory(256);
			if(req_content_type.length() > 255) {
				req_content_type = req_content_type.substring(0, 255);
			}
			mContentType.setString(0, req_content_type);
			requestInfo.szContentType = mContentType.getByteArray(0, 256);
			
			
			
			Memory mRequestURI = new Memory(4096);
			// The query string is appended only when present; for example "/a.jsp" with "x=1"
			// gives "/a.jsp?x=1", capped at 4095 characters.
			String mRequestURIStr = req_query == null ? req_url : req_url + "?" + req_query;
			if(mRequestURIStr.length() > 4095) {
				mRequestURIStr = mRequestURIStr.substring(0, 4095);
			}
			mRequestURI.setString(0, mRequestURIStr);
			requestInfo.szRequestURI = mRequestURI.getByteArray(0, 4096);
			
			// Cookie and query go in as Java strings rather than fixed buffers, so no length cap
			// is applied to them here.
			requestInfo.szCookie = req_cookie;
			
			Memory mReferer = new Memory(1024);
			if(req_referer.length() > 1023) {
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
			// Rebuilds a request line followed by the header block; for example "GET /a.jsp?x=1
			// HTTP/1.1\nHost: h\n".
			requestInfo.szRawHeader = req_method + " " + req_url + (req_query == null ? "" : "?" + req_query) + " " + req_protocol + "\n" + req_header.toString();
			
	        // JNA's StringArray lays out native pointers back to back, so the pointer for index
	        // num sits at offset num times the pointer size.
	        int pointerSize = 0;
	        // use a pointer to each string
	        if(osBit.equals("64")) {
	        	pointerSize = 8;
	        } else if(osBit.equals("32")) {
	        	pointerSize = 4;
	        }
	        // One slot is held back because StringArray ends with a NULL pointer, and the loops
	        // below copy it with "<=". For example, if both struct arrays held 64 entries, at most
	        // 63 headers would be passed, plus the terminator.
	        int maxHeaders = Math.max(0, Math.min(requestInfo.szHeaderName.length, requestInfo.szHeaderValue.length) - 1);
	        String[] arr_HeaderName = List_HeaderName.subList(0, Math.min(List_HeaderName.size(), maxHeaders)).toArray(new String[0]);
	        StringArray strArr_HeaderName = new StringArray(arr_HeaderName);
	        for (int num = 0; num <= arr_HeaderName.length; num++)
	        {
	        	requestInfo.szHeaderName[num] = strArr_HeaderName.getPointer(num * pointerSize);
	        }

	        String[] arr_HeaderValue = List_HeaderValue.subList(0, Math.min(List_HeaderValue.size(), maxHeaders)).toArray(new String[0]);
	        StringArray strArr_HeaderValue = new StringArray(arr_HeaderValue);
	        for (int num = 0; num <= arr_HeaderValue.length; num++)
	        {
	        	requestInfo.szHeaderValue[num] = strArr_HeaderValue.getPointer(num * pointerSize);
	        }
			
			// First verdict, based only on the request line and headers; its code drives the
			// if-chain further down.
			int CheckPolicyOnPreProc_rtn = libFilter.LIBFILTER_CheckPolicyOnPreProc(requestInfo);
			action = CheckPolicyOnPreProc_rtn;
			
			// Each redirect slot is read up to its first zero byte with the platform default
			// charset. A zero at index 0 gives an empty string, and so does a slot with no zero
			// byte at all, since redirectLength then stays 0. Slot 1 fills err404Str, slot 2
			// err500Str and slot 3 redirectStr.
			String err404Str = "";
			int redirectLength = 0;
			for(int i=0;i < requestInfo.szRedirPg01.length;i++) {
				if(requestInfo.szRedirPg01[i] == 0) {
					redirectLength = i;
					break;
				}
			}
			if(redirectLength > 0) {
				err404Str = new String(requestInfo.szRedirPg01, 0, redirectLength);
			} else {
				err404Str = "";
			}
			
			String err500Str = "";
			redirectLength = 0;
			for(int i=0;i < requestInfo.szRedirPg02.length;i++) {
				if(requestInfo.szRedirPg02[i] == 0) {
					redirectLength = i;
					break;
				}
			}
			if(redirectLength > 0) {
				err500Str = new String(requestInfo.szRedirPg02, 0, redirectLength);
			} else {
				err500Str = "";
			}
			
			String redirectStr = "";
			redirectLength = 0;
			for(int i=0;i < requestInfo.szRedirPg03.length;i++) {
				if(requestInfo.szRedirPg03[i] == 0) {
					redirectLength = i;
					break;
				}
			}
			if(redirectLength > 0) {
				redirectStr = new String(requestInfo.szRedirPg03, 0, redirectLength);
			} else {
				redirectStr = "";
			}
			// The redirect URL is stored globally so other code can read it through
			// DfGlobalStored.
			DfGlobalStored.getInstance().setRedirectURL(redirectStr);
			
			
			if(debugMod) {
				libFilter.LIBFILTER_WriteFilterLogMsg("CheckPolicyOnPreProc Result: " + CheckPolicyOnPreProc_rtn);
			}
			
			// Code 0 and any unknown code redirect to err500Str, or to contextPath + "/DfError"
			// when it is empty. Code 3 sends 403, code 4 redirects or sends 403, and codes 1, 2
			// and 5 fall through to the next stage. On an already committed response, codes 3 and
			// 4 also fall through.
			if(action == 0) {
				if(!err500Str.equals("")) {
					res.sendRedirect(err500Str);
				} else {
					res.sendRedirect(req.getContextPath() + "/DfError");
				}
				return;
			} else if(action == 1 || action == 2) {
				// allowed, continue processing
			} else if(action == 3) {
				if(!res.isCommitted())
			    {
					// An exception from sendError is swallowed, and processing then continues as
					// if the request were allowed.
					try {
			    	res.sendError(HttpServletResponse.SC_FORBIDDEN);
			    	return;
					} catch(Exception e) {
						
					}
			    }
			} else if(action == 4) {
				// With a non-empty redirect page the client is redirected; without one it gets
				// 403. Either way the filter stops here.
				if(!res.isCommitted())
			    {
					if(!redirectStr.equals("")) {
						
						
						if(wasType.equals("JEUS_not_use")) {
							String ua = req.getHeader("User-Agent");
							if(ua.indexOf("Chrome") > -1) {
								if(ua.indexOf("Edge") > -1) {
									res.sendRedirect(redirectStr);
								} else {
									res.sendError(HttpServletResponse.SC_FORBIDDEN);
								}
							} else {
								res.sendRedirect(redirectStr);
							}
							
						} else {
							res.sendRedirect(redirectStr);
						}
					} else {
						res.sendError(HttpServletResponse.SC_FORBIDDEN);
					}
					return;
			    }
			} else if(action == 5) {
				
			} else {
				if(!err500Str.equals("")) {
					res.sendRedirect(err500Str);
				} else {
					res.sendRedirect(req.getContextPath() + "/DfError");
				}
				return;
			}
			
			// The request body can be read only once, so the wrappers created below are the
			// objects handed to the chain later in place of the original request.
			int reqBodysize = 0;
			String reqBody = "";
			MultiReadHttpServletRequest reqWrapper = null;
			UrlencodedWrapper reqWrapper2 = null;
			int rtn4 = 0;
			String result_str = "";
			if(req_method.equals("POST")) {
				String req_content_length = req.getHeader("content-length");
				if(debugMod) {
					libFilter.LIBFILTER_WriteFilterLogMsg("[req_content_type: " + req_content_type +"]");
				}
				
				PostInfo.ByReference postInfo = new PostInfo.ByReference();
				
				// The choice rests on substrings of the content type: multipart, xml, json and
				// text bodies are read raw through MultiReadHttpServletRequest. Every other POST
				// is treated as form parameters through UrlencodedWrapper.
				if(req_content_type.toLowerCase().contains("multi") || req_content_type.toLowerCase().contains("xml") || req_content_type.toLowerCase().contains("json") || req_content_type.toLowerCase().contains("text")) {
					reqWrapper = new MultiReadHttpServletRequest(req);
					if(req_content_type.toLowerCase().contains("json")) {
						String deStr = reqWrapper.getBody();
						// From here on, req is the wrapper, so later chain calls that pass req
						// reuse the already-read body.
						req = reqWrapper;
						if(debugMod) {
							libFilter.LIBFILTER_WriteFilterLogMsg("[deStr: " + deStr +"]");
						}
						if(deStr != null && !deStr.equals("")) {
							try {
								// Each '%' is first doubled to "%25", so decoding turns it back
								// into a literal '%' and in effect only converts '+' to a space;
								// for example "a%20b+c" becomes "a%2520b+c" and then "a%20b c".
								reqBody = URLDecoder.decode(deStr.replace("%", "%25"), encoding);
							} catch (UnsupportedEncodingException e) {
								throw e;
							}
						} else {
							reqBody = "";
						}
						if(debugMod) {
							libFilter.LIBFILTER_WriteFilterLogMsg("[deStr2 : " + deStr +"]");
						}
						// The size is counted in bytes of the platform default charset, which is
						// also the encoding copied into native memory.
						reqBodysize = reqBody.getBytes().length;
						if(reqBody.getBytes().length == 0) {
							postInfo.pPostData = null;
						} else {
							// The body bytes are copied into native memory; JNA frees a Memory
							// block only after it becomes unreachable, and postInfo holds the only
							// reference passed to the library.
							Pointer ptr = new Memory(reqBody.getBytes().length);
							ptr.write(0, reqBody.getBytes(), 0, reqBody.getBytes().length);
							postInfo.pPostData = ptr;
							ptr.clear(0);
						}
						
					
					} else {
						// The raw bytes are sent unchanged; reqBody is decoded with the default
						// charset only for logging.
						byte[] reqBodyarr = IOUtils.toByteArray(reqWrapper.getInputStream());
						reqBodysize = reqBodyarr.length;
						
						if(reqBodyarr.length == 0) {
							postInfo.pPostData = null;
						} else {
							Pointer ptr = new Memory(reqBodyarr.length);
							ptr.write(0, reqBodyarr, 0, reqBodyarr.length);
							postInfo.pPostData = ptr;
							ptr.clear(0);
						}
						reqBody = new String(reqBodyarr);
					}
					
					// The tests run in this order, so a type containing both "multi" and "xml"
					// gets 1; form bodies get 3 further down.
					if(req_content_type.toLowerCase().contains("multi")) {
						postInfo.cContentType = 1;
					} else if(req_content_type.toLowerCase().contains("xml")) {
						postInfo.cContentType = 4;
					} else if(req_content_type.toLowerCase().contains("json")) {
						postInfo.cContentType = 5;
					} else {//TEXT
						postInfo.cContentType = 6;
					}
				} else {
					reqWrapper2 = new UrlencodedWrapper(req);
					// The form body is rebuilt as "key=value&" pairs using only each parameter's
					// first value, in map iteration order; for example {a:[1,2], b:[x]} gives
					// "a=1&b=x&".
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
		            	bodySize_utf = reqBody.getBytes("utf-8").length;
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
		            
		            // On Windows the text is round-tripped through the configured encoding with
		            // underscores removed. Elsewhere, a request without a declared charset has its
		            // ISO-8859-1 bytes reread as EUC-KR, and a request with one is used as is.
		            if(osName.equals("win")) {
						encoding = encoding.replace("_", "");
		            	reqBody = new String(sb.toString().getBytes(encoding),encoding);
					} else {
						reqBody = req.getCharacterEncoding() == null ? new String(sb.toString().getBytes("8859_1"),"euc-kr") : sb.toString();
					}
		            
		            
		            if(debugMod) {
		            	libFilter.LIBFILTER_WriteFilterLogMsg("[reqBody: " + reqBody +"]");
		            }
		            int checkSize = 0;
		            // estimated byte size: 3 per Hangul syllable, 2 per other character
		            for(int i=0;i<sb.toString().length();i++) {
		            	if(sb.toString().charAt(i)	 >= 0xac00 && sb.toString().charAt(i)	 <= 0xd743) {
		            		checkSize = checkSize + 3;
		            	} else {
		            		checkSize = checkSize + 2;
		            	}
		            }
		            // Drops the trailing '&' left by the rebuild loop, so "a=1&b=x&" becomes
		            // "a=1&b=x"; an empty body stays empty.
		            if(reqBody.length() > 0) {
		            	reqBody = reqBody.substring(0, reqBody.length() - 1);
		            } else {
		            	reqBody = reqBody.substring(0, reqBody.length());
		            }
		            reqBodysize = reqBody.getBytes().length;
					Pointer ptr = null;
					// One extra byte holds the NUL that setString writes after the body.
					ptr = new Memory(reqBodysize+1);
					postInfo.pPostData = ptr;
					ptr.clear(0);
					ptr.setString(0, reqBody);
					
					postInfo.cContentType = 3;
				}
				
				
				if(debugMod) {
					libFilter.LIBFILTER_WriteFilterLogMsg("boundary: " + req_boundary);
				}
				
				if(debugMod) {
					libFilter.LIBFILTER_WriteFilterLogMsg("reqBody START ----\n " + reqBody + "reqBody END ------\n");
				}
				
				// Timing and receive counters start at zero for every inspected body.
				postInfo.nStartSec = 0;
				postInfo.nStartUSec = 0;
				postInfo.nPostAttackCheck = 0;
				
				postInfo.nCurRecvLen = 0;
				postInfo.nContentSize = 0;
				if(req_content_length != null) {
					Integer.parseInt(req_content_length);
				}
				
				Memory mBoundary = new Memory(256);
				mBoundary.setString(0,req_boundary);
				// The boundary goes into a 256-byte buffer, and nBoundarySize holds its length in
				// characters.
				postInfo.szBoundary = mBoundary.getByteArray(0,256);
				
				postInfo.nBoundarySize = req_boundary.length();
				
				postInfo.nPostDataSize = reqBodysize;
				
				// An empty form-data struct is attached for the library to use.
				PostFormData postData = new PostFormData();
				
				postInfo.FormData = postData;
				
				
				// The second stage runs on the request struct and the body together, with the same
				// code mapping as the first. One difference: code 4 with a redirect page sets 302
				// and Location directly and flushes, which commits the response.
				int rtn = libFilter.LIBFILTER_CheckPolicyOnPrePost(requestInfo, postInfo);
				action = rtn;
				if(action == 0) {
					if(!err500Str.equals("")) {
						res.sendRedirect(err500Str);
					} else {
						res.sendRedirect(req.getContextPath() + "/DfError");
					}
					return;
				} else if(action == 1 || action == 2) {
					// allowed, continue processing
				} else if(action == 3) {
					if(!res.isCommitted())
				    {
						try {
				    	res.sendError(HttpServletResponse.SC_FORBIDDEN);
				    	return;
						} catch(Exception e) {
							
						}
				    }
				} else if(action == 4) {
					if(!res.isCommitted())
				    {
						if(!redirectStr.equals("")) {
							
							
							if(wasType.equals("JEUS_not_use")) {
								String ua = req.getHeader("User-Agent");
								if(ua.indexOf("Chrome") > -1) {
									if(ua.indexOf("Edge") > -1) {
										res.sendRedirect(redirectStr);
									} else {
										res.sendError(HttpServletResponse.SC_FORBIDDEN);
									}
								} else {
									res.sendRedirect(redirectStr);
								}
								
							} else {
								res.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
								res.setHeader("Location", redirectStr);
								res.flushBuffer();
								
							}
						} else {
							res.sendError(HttpServletResponse.SC_FORBIDDEN);
						}
						return;
				    }
				} else if(action == 5) {
					
				} else {
					if(!err500Str.equals("")) {
						res.sendRedirect(err500Str);
					} else {
						res.sendRedirect(req.getContextPath() + "/DfError");
					}
					return;
				}
				
				// The third stage reuses the same requestInfo and postInfo, so anything the
				// library wrote into them at the pre-post stage is still present.
				rtn4 = libFilter.LIBFILTER_CheckPolicyOnPostData(requestInfo, postInfo);
				action = rtn4;
				if(debugMod) {
					libFilter.LIBFILTER_WriteFilterLogMsg("LIBFILTER_CheckPolicyOnPostData action: " + action);
				}
				if(action == 0) {
					if(!err500Str.equals("")) {
						res.sendRedirect(err500Str);
					} else {
						res.sendRedirect(req.getContextPath() + "/DfError");
					}
					return;
				} else if(action == 1 || action == 2) {
					// allowed, continue processing
				} else if(action == 3) {
					if(!res.isCommitted())
				    {
						try {
				    	res.sendError(HttpServletResponse.SC_FORBIDDEN);
				    	return;
						} catch(Exception e) {
							
						}
				    }
				} else if(action == 4) {
					if(!res.isCommitted())
				    {
						if(!redirectStr.equals("")) {
							
							
							if(wasType.equals("JEUS_not_use")) {
								String ua = req.getHeader("User-Agent");
								if(ua.indexOf("Chrome") > -1) {
									if(ua.indexOf("Edge") > -1) {
										res.sendRedirect(redirectStr);
									} else {
										res.sendError(HttpServletResponse.SC_FORBIDDEN);
									}
								} else {
									res.sendRedirect(redirectStr);
								}
								
							} else {
								res.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
								res.setHeader("Location", redirectStr);
								res.flushBuffer();
							}
						} else {
							res.sendError(HttpServletResponse.SC_FORBIDDEN);
						}
						return;
				    }
				} else if(action == 5) {
					
				} else {
					if(!err500Str.equals("")) {
						res.sendRedirect(err500Str);
					} else {
						res.sendRedirect(req.getContextPath() + "/DfError");
					}
					return;
				}
			} else {
				// A GET whose content type contains "json" has its body read and put through the
				// same pre-post and post-data stages, always with content type code 5.
				if(req_method.equals("GET")) {
					if(req_content_type.toLowerCase().contains("json")) {
						String req_content_length = req.getHeader("content-length");
						if(debugMod) {
							libFilter.LIBFILTER_WriteFilterLogMsg("[req_content_type: " + req_content_type +"]");
						}
						
						PostInfo.ByReference postInfo = new PostInfo.ByReference();
						
						
						reqWrapper = new MultiReadHttpServletRequest(req);
						String deStr = reqWrapper.getBody();
						req = reqWrapper;
						// A blank JSON body leaves reqBody empty, and pPostData becomes null with
						// a size of 0.
						if(deStr != null && !deStr.equals("")) {
							try {
								reqBody = URLDecoder.decode(deStr.replace("%", "%25"), encoding);
							} catch (UnsupportedEncodingException e) {
								throw e;
							}
						}
						reqBodysize = reqBody.getBytes().length;
						if (reqBody.getBytes().length == 0) {
							postInfo.pPostData = null;
						} else {
							Pointer ptr = new Memory(reqBody.getBytes().length);
							ptr.write(0, reqBody.getBytes(), 0, reqBody.getBytes().length);
							postInfo.pPostData = ptr;
							ptr.clear(0);
						}
						postInfo.cContentType = 5;

						if (debugMod) {
							libFilter.LIBFILTER_WriteFilterLogMsg("boundary: " + req_boundary);
						}

						if (debugMod) {
							libFilter.LIBFILTER_WriteFilterLogMsg("GET reqBody START ----\n " + reqBody + "reqBody END ------\n");
						}

						postInfo.nStartSec = 0;
						postInfo.nStartUSec = 0;
						postInfo.nPostAttackCheck = 0;
						postInfo.nCurRecvLen = 0;
						postInfo.nContentSize = 0;
						if (req_content_length != null) {
							Integer.parseInt(req_content_length);
						}

						Memory mBoundary = new Memory(256);
						mBoundary.setString(0, req_boundary);
						postInfo.szBoundary = mBoundary.getByteArray(0, 256);
						postInfo.nBoundarySize = req_boundary.length();
						postInfo.nPostDataSize = reqBodysize;
						PostFormData postData = new PostFormData();
						postInfo.FormData = postData;

						int rtn = libFilter.LIBFILTER_CheckPolicyOnPrePost(requestInfo, postInfo);
						action = rtn;
						if (action == 0) {
							if(!err500Str.equals("")) {
								res.sendRedirect(err500Str);
							} else {
								res.sendRedirect(req.getContextPath() + "/DfError");
							}
							return;
						} else if(action == 1 || action == 2) {
							// allowed, continue processing
						} else if (action == 3) {
							if (!res.isCommitted()) {
								try {
									res.sendError(HttpServletResponse.SC_FORBIDDEN);
									return;
								} catch (Exception e) {

								}
							}
						} else if (action == 4) {
							if (!res.isCommitted()) {
								if (!redirectStr.equals("")) {

									if (wasType.equals("JEUS_not_use")) {
										String ua = req.getHeader("User-Agent");
										if (ua.indexOf("Chrome") > -1) {
											if (ua.indexOf("Edge") > -1) {
												res.sendRedirect(redirectStr);
											} else {
												res.sendError(HttpServletResponse.SC_FORBIDDEN);
											}
										} else {
											res.sendRedirect(redirectStr);
										}

									} else {
										res.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
										res.setHeader("Location", redirectStr);
										res.flushBuffer();
									}
								} else {
									res.sendError(HttpServletResponse.SC_FORBIDDEN);
								}
								return;
							}
						} else if (action == 5) {

						} else {
							if(!err500Str.equals("")) {
								res.sendRedirect(err500Str);
							} else {
								res.sendRedirect(req.getContextPath() + "/DfError");
							}
							return;
						}
						
						rtn4 = libFilter.LIBFILTER_CheckPolicyOnPostData(requestInfo, postInfo);
						action = rtn4;
						if (debugMod) {
							libFilter.LIBFILTER_WriteFilterLogMsg("LIBFILTER_CheckPolicyOnPostData action: " + action);
						}
						if (action == 0) {
							if(!err500Str.equals("")) {
								res.sendRedirect(err500Str);
							} else {
								res.sendRedirect(req.getContextPath() + "/DfError");
							}
							return;
						} else if(action == 1 || action == 2) {
							// allowed, continue processing
						} else if (action == 3) {
							if (!res.isCommitted()) {
								try {
									res.sendError(HttpServletResponse.SC_FORBIDDEN);
									return;
								} catch (Exception e) {

								}
							}
						} else if (action == 4) {
							if (!res.isCommitted()) {
								if (!redirectStr.equals("")) {

									if (wasType.equals("JEUS_not_use")) {
										String ua = req.getHeader("User-Agent");
										if (ua.indexOf("Chrome") > -1) {
											if (ua.indexOf("Edge") > -1) {
												res.sendRedirect(redirectStr);
											} else {
												res.sendError(HttpServletResponse.SC_FORBIDDEN);
											}
										} else {
											res.sendRedirect(redirectStr);
										}

									} else {
										res.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
										res.setHeader("Location", redirectStr);
										res.flushBuffer();
									}
								} else {
									res.sendError(HttpServletResponse.SC_FORBIDDEN);
								}
								return;
							}
						} else if (action == 5) {

						} else {
							if(!err500Str.equals("")) {
								res.sendRedirect(err500Str);
							} else {
								res.sendRedirect(req.getContextPath() + "/DfError");
							}
							return;
						}
					}
				}
				
			}
			
			// The response stage starts here; resAction defaults to 1 until the library answers.
			int resAction = 1;
			
			if(debugMod) {
				libFilter.LIBFILTER_WriteFilterLogMsg("REQ _ Content-Type ::" + req_content_type);
			}
			// The wrapper captures the servlet output, read later through getCaptureAsString and
			// getCaptureAsBytes, so the library can check it before anything reaches the client.
			DfResponseWrapperResin responseWrapper = new DfResponseWrapperResin((HttpServletResponse) response);
			try {
	    		// The response fields are reset so the first response check, made before the chain
	    		// runs, sees status 200 and an empty body.
	    		requestInfo.nHttpStatus = 200;
	    		requestInfo.szResponseBody = "";
	    		requestInfo.nContentSize = 0;
	    		requestInfo.nResponseBodySize = 0;
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				if(debugMod) {
					libFilter.LIBFILTER_WriteFilterLogMsg("RES _ Content-Type ::" + responseWrapper.getContentType());
				}
				// Before the chain runs, the wrapper often has no content type yet, so an empty
				// string is passed instead.
				if(responseWrapper.getContentType() != null) {
					Memory mContentType2 = new Memory(256);
					mContentType2.setString(0,responseWrapper.getContentType());
					requestInfo.szContentType = mContentType2.getByteArray(0,256);
				} else {
					Memory mContentType2 = new Memory(256);
					mContentType2.setString(0,"");
					requestInfo.szContentType = mContentType2.getByteArray(0,256);
				}
	    		
	    		// This pre-chain result is overwritten after the chain runs; what it leaves behind
	    		// is the extra headers the library writes into szExHeadName and szExHeadValue.
	    		resAction = libFilter.LIBFILTER_CheckPolicyOnSendResponse(requestInfo);
	    		action = resAction;
	    		
	    		
				String[] arrExName = new String[5];
				for(int i=0;i<5;i++) { //헤더이름 5개
					StringBuffer sb = new StringBuffer();
					for(int j=0;j<20;j++) { //헤더이름 한개당 글자수(20자)
						// Zero bytes are skipped, so the padding in each fixed-width slot drops
						// out of the name.
						if((char)requestInfo.szExHeadName[(i*20)+j] > 0x00) {
							sb.append((char)requestInfo.szExHeadName[(i*20)+j]);		
						}
					}
					arrExName[i] = sb.toString();
				}
				
				String[] arrExVal = new String[5];
				for(int i=0;i<5;i++) { //헤더값 5개
					StringBuffer sb = new StringBuffer();
					for(int j=0;j<100;j++) { //헤더값 한개당 글자수(100자)
						if((char)requestInfo.szExHeadValue[(i*100)+j] > 0x00) {
							sb.append((char)requestInfo.szExHeadValue[(i*100)+j]);		
						}
					}
					arrExVal[i] = sb.toString();
				}
				
				for(int i=0;i<5;i++) { 
					// Slots with an empty name are skipped, so only the headers the library filled
					// are added to the wrapped response.
					if(!arrExName[i].equals("") && arrExName[i] != null) {
						responseWrapper.setHeader(arrExName[i], arrExVal[i]);
					}
				}
				
				// For POST, xml and text bodies go to the chain through reqWrapper. Multipart is
				// held back here and forwarded at the end with the real response. Form and other
				// types go through reqWrapper2, and JSON through req, which is already the
				// wrapper. The xml/text test runs first, so any type containing "text" takes that
				// branch.
				if(req_method.equals("POST")) {
					if(!res.isCommitted()) {
						if(req_content_type.toLowerCase().contains("multi") || req_content_type.toLowerCase().contains("xml") || req_content_type.toLowerCase().contains("text")) {
							if(!req_content_type.toLowerCase().contains("multi")) {
							    filterChain.doFilter(reqWrapper, responseWrapper);
						    }
						} else if(req_content_type.toLowerCase().contains("encode")) {
							filterChain.doFilter(reqWrapper2, responseWrapper);
						} else if(req_content_type.toLowerCase().contains("json")) {
							filterChain.doFilter(req, responseWrapper);
						} else {
							filterChain.doFilter(reqWrapper2, responseWrapper);
						}
					}
				} else {
					if(extchk_flg == true) {
						if(!res.isCommitted()) {
							filterChain.doFilter(req, responseWrapper);
						}
					} else {
						if(!res.isCommitted()) {
							// Audio, video and image extensions are sent to the real response,
							// uncaptured, so the capture stays empty for them; every other GET
							// output is captured for checking.
							if(!(
									ext.toLowerCase().equals("mp4") ||
									ext.toLowerCase().equals("aac") ||
									ext.toLowerCase().equals("midi") ||
									ext.toLowerCase().equals("oga") ||
									ext.toLowerCase().equals("weba") ||
									ext.toLowerCase().equals("wav") ||
									ext.toLowerCase().equals("3gp") ||
									ext.toLowerCase().equals("3g2") ||
									ext.toLowerCase().equals("mpeg") ||
									ext.toLowerCase().equals("ogv") ||
									ext.toLowerCase().equals("webm") ||
									ext.toLowerCase().equals("avi") ||
									ext.toLowerCase().equals("mov") ||
									ext.toLowerCase().equals("mkv") ||
									ext.toLowerCase().equals("bmp") ||
									ext.toLowerCase().equals("gif") ||
									ext.toLowerCase().equals("jpg") ||
									ext.toLowerCase().equals("jpeg") ||
									ext.toLowerCase().equals("png")
									)) {
								filterChain.doFilter(req, responseWrapper);
							} else {
								filterChain.doFilter(req, res);
							}
						}
					
					}
					
				}
				
				
				
				// After the chain, the captured status and body replace the placeholders; sizes
				// are counted in platform-default bytes.
				int statusCode = responseWrapper.getStatus();
				
				requestInfo.nHttpStatus = statusCode;
				requestInfo.szResponseBody = responseWrapper.getCaptureAsString();
				requestInfo.nContentSize = requestInfo.szResponseBody.getBytes().length;
				requestInfo.nResponseBodySize = requestInfo.szResponseBody.getBytes().length;
				
				if(debugMod) {
					libFilter.LIBFILTER_WriteFilterLogMsg("RES _ Content-Type ::" + responseWrapper.getContentType());
				}
				if(responseWrapper.getContentType() != null) {
					Memory mContentType2 = new Memory(256);
					mContentType2.setString(0,responseWrapper.getContentType());
					requestInfo.szContentType = mContentType2.getByteArray(0,256);
				} else {
					Memory mContentType2 = new Memory(256);
					mContentType2.setString(0,"");
					requestInfo.szContentType = mContentType2.getByteArray(0,256);
				}
	    		
	    		// The response is checked again with the real body, then the raw-data check runs
	    		// with flag 1. The raw result wins unless the response check returned 3 or 4; for
	    		// example 3 then 1 keeps 3, while 1 then 5 gives 5.
	    		resAction = libFilter.LIBFILTER_CheckPolicyOnSendResponse(requestInfo);
	    		action = resAction;
	    		
	    		int resAction2 = libFilter.LIBFILTER_CheckPolicyOnSendRawData(requestInfo, 1);
	    		if(resAction != 3 && resAction != 4) action = resAction2;
	    		
				result_str = requestInfo.szResponseBody;
			} catch(Exception e) {
				throw e;
			} 
			
			// On an uncommitted response: code 5 writes the struct's body text, 3 sends 403 and 4
			// redirects to redirectStr. Any other code writes the captured output itself, except
			// that a multipart POST only now goes down the chain, with the real response.
			if(!response.isCommitted()) {
				if(action == 5) {
					response.getWriter().write(requestInfo.szResponseBody);
					return;
				} else if(action == 3) {
					res.sendError(HttpServletResponse.SC_FORBIDDEN);
					return;
				} else if(action == 4) {
					res.sendRedirect(redirectStr);
					return;
				} else {
					if(!res.isCommitted()) {
						if(req_content_type.toLowerCase().contains("multi")) {
							filterChain.doFilter(reqWrapper, res);
							return;
						} else if(req_method.equals("POST")) {
							response.getWriter().write(requestInfo.szResponseBody);
							return;
						} else {
							// octet-stream output is copied as captured bytes, so binary data
							// never passes through a String conversion.
							if("application/octet-stream".equals(responseWrapper.getContentType())) {
								res.getOutputStream().write(responseWrapper.getCaptureAsBytes());
								return;
							} else {
								response.getWriter().write(requestInfo.szResponseBody);
								return;
							}
						}
					}
					filterChain.doFilter(req, res);
				}
			}
			return;
			
		} else {
			// Requests with excluded extensions, including css and js, skip every policy check.
			filterChain.doFilter(req, res);
			return;
		}
		
	}
		
	public void destroy() { 
		
	}
	
	/**
	 * Reads the whole request stream in 1024-byte chunks and decodes it with the platform default
	 * charset. On an IOException the trace is printed and null is returned. The stream is
	 * consumed, so the body cannot be read from it again.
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
	      // Both streams are closed whether the read succeeds or fails.
	      inputStream.close();
	      byteOutStream.close();
	    }
	    return body;
	  }

}
