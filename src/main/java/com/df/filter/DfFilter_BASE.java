/*
 * Servlet filter that sets UTF-8 request encoding, logs the method and content type to standard
 * output, then picks a request wrapper by method and content type before passing the request down
 * the chain. POST bodies go through one of three wrappers chosen by a content-type substring,
 * while GET and every other method are forwarded unwrapped. A separate public helper fills a
 * native-library property struct and turns its 120-byte real-IP field into up to three strings.
 * The class has no fields, so each request is handled only with locals.
 */
package com.df.filter;

import com.df.net.DfHttpServletRequestWrapper;
import com.df.net.MultiReadHttpServletRequest;
import com.df.net.UrlencodedWrapper;
import com.df.structureVO.ExportPropertyStruct;
import com.df.utils.LibFilterI;
import com.df.utils.NativeLoader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DfFilter_BASE implements Filter{
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {}

    @Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
		NativeLoader.getInstance();
		// This must run before any parameter or body read, or the container may have already
		// decoded them with another charset.
		request.setCharacterEncoding("utf-8");
		
	    HttpServletRequest req = (HttpServletRequest) request;
	    HttpServletResponse res = (HttpServletResponse) response;
	    String req_method = req.getMethod();
	    String req_content_type = req.getHeader("content-type");
	    String req_content_length = req.getHeader("content-length");
	    // A missing header becomes empty so the toLowerCase and contains checks below cannot
	    // throw.
	    if (req_content_type == null) req_content_type = "";
	    System.out.println("http method ::   " + req_method);
	    System.out.println("http content type ::   " + req_content_type);
	    
	    if(req_method.equals("POST")) {
            if(req_content_type.toLowerCase().contains("multi")) {
                MultiReadHttpServletRequest multireqWrapper = new MultiReadHttpServletRequest(req);
                // Bodies declared at 150000000 bytes or more skip the read below, and a
                // non-numeric header makes parseLong throw NumberFormatException.
                if(req_content_length != null && Long.parseLong(req_content_length) >= 150000000) {
                    System.out.println(" >>>>>>>> File size is too large !! <<<<<<<<");
                    filterChain.doFilter(multireqWrapper, res);
                    return;
                }
                // Reads up to 150000000 chars through the wrapper's reader before the chain runs.
                readLimited(multireqWrapper.getReader(), 150000000);
                filterChain.doFilter(multireqWrapper, res);
            }else if(req_content_type.toLowerCase().contains("urlencoded")) {
                UrlencodedWrapper urlreqWrapper = new UrlencodedWrapper(req);
                filterChain.doFilter(urlreqWrapper, res);
            }else {
    	        DfHttpServletRequestWrapper reqWrapper = new DfHttpServletRequestWrapper(req);
    	        String deStr = reqWrapper.getBody();
    	        System.out.println("[F-1] DfHttpServletRequestWrapper:: body::   " + deStr);
    	        filterChain.doFilter(reqWrapper, res);
            }
	    } else if(req_method.equals("GET")) {
            System.out.println("http get querySTR ::   " + req.getQueryString());
            filterChain.doFilter(req, res);
	    } else {
	        System.out.println("not supported method. ");
	        filterChain.doFilter(req, res);
	    }
	    
	}
	
	@Override
	public void destroy() {}
	
	private static byte[] readLimited(Reader reader, int limit) throws IOException {
	    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    Writer writer = new OutputStreamWriter(out, Charset.defaultCharset());
	    char[] buf = new char[8192];
	    int total = 0;
	    int n;
	    // Each read asks for at most 8192 chars and never past limit: with limit 10000 it reads
	    // 8192, then 1808, then stops because total equals limit, so a zero-length read is never
	    // issued.
	    while (total < limit && (n = reader.read(buf, 0, Math.min(buf.length, limit - total))) != -1) {
	        writer.write(buf, 0, n);
	        total += n;
	    }
	    // OutputStreamWriter buffers its output, so without flush the last chars would be missing
	    // from out.
	    writer.flush();
	    return out.toByteArray();
	}
	
	// Agent 호출: 세 개의 40바이트 구간에서 real IP 목록을 읽는다
	public String[] checkAgentProperties(LibFilterI libFilter, ExportPropertyStruct.ByReference exportProperty) {
	    exportProperty.setnIsRun(0);
	    exportProperty.setnBypass(0);
	    exportProperty.setnControlFlag(0);
	    exportProperty.setnIsDebug(0);
	    
	    String[] realIpList = new String[3];
	    byte[] temp = new byte[120];
	    for(int i=0; i<40; i++) {
	        temp[i] = 0;
	    }
	    for(int t=40; t<80; t++) {
            temp[t] = 0;
        }
	    for(int t=80; t<120; t++) {
            temp[t] = 0;
        }
	    // Three zeroed 40-byte slots are set in the struct before the native call fills them.
	    exportProperty.setSzRealIP(temp);
	    
	    int property_rtn = libFilter.LIBFILTER_GetDefaultProperty(exportProperty);
	    if(property_rtn == 1) {
            for(int i=0; i<40; i++) {
                // Only positive bytes are appended, and zeros are skipped rather than ending the
                // string, so bytes 49,48,0,49 give "101". A slot with no positive byte stays null,
                // and any return other than 1 leaves all three entries null.
                if(exportProperty.szRealIP[i] > 0) realIpList[0] = (realIpList[0] == null ? "" : realIpList[0]) + (char)exportProperty.szRealIP[i];
            }
            for(int i=40; i<80; i++) {
                if(exportProperty.szRealIP[i] > 0) realIpList[1] = (realIpList[1] == null ? "" : realIpList[1]) + (char)exportProperty.szRealIP[i];
            }
            for(int i=80; i<120; i++) {
                if(exportProperty.szRealIP[i] > 0) realIpList[2] = (realIpList[2] == null ? "" : realIpList[2]) + (char)exportProperty.szRealIP[i];
            }
            return realIpList;
	    }
	    return realIpList;
	}
}
