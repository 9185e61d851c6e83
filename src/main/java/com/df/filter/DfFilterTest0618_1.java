/*
 * Pass-through test filter that prints before and after handing each request down the chain, along
 * with the "en" init parameter read at init. Its checkAgentProperties helper clears four fields of
 * an ExportPropertyStruct and attaches a 120-byte buffer. It then asks the native library to fill
 * in the default properties and, when the call returns 1, decodes three 40-byte slots into
 * strings.
 */
package com.df.filter;

import com.df.structureVO.ExportPropertyStruct;
import com.df.utils.LibFilterI;
import com.df.utils.NativeLoader;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DfFilterTest0618_1 implements Filter {
	
	String charset;
	
	public DfFilterTest0618_1() {
	}

	  public void init(FilterConfig config) throws ServletException {
		// Null when the filter declares no "en" init parameter; the before-call message then
		// prints "null".
		charset = config.getInitParameter("en");
	    System.out.println("init() 호출 ......... two");
	  }

	  public void doFilter(ServletRequest request,
	                       ServletResponse response,
	                       FilterChain chain)
	           throws IOException, ServletException
	  {
		// The returned handle is not kept.
		NativeLoader.getInstance();
	    HttpServletRequest req = (HttpServletRequest) request;
	    HttpServletResponse res = (HttpServletResponse) response;
	    
        System.out.println("doFilter() 호출  전 ......... two " + charset );
	
	    chain.doFilter(req, res);
        System.out.println("doFilter() 호출  후 ......... two");
	  }

	  public void destroy() {
	    System.out.println("destroy() 호출 ......... two");
	  }
	  
	public String[] checkAgentProperties(LibFilterI libFilter, ExportPropertyStruct.ByReference exportProperty) {
		
		exportProperty.setnIsRun(0);
		exportProperty.setnBypass(0);
		exportProperty.setnControlFlag(0);
		exportProperty.setnIsDebug(0);
		
		String realIpList[] = new String[3];
		
		// New Java byte arrays start zeroed; the loops write zero over the three ranges 0-39,
		// 40-79 and 80-119 again.
		byte[] temp = new byte[120];
		for ( int i = 0 ; i < 40 ; i++) {
			temp[i] = 0;
		}
		
		for ( int t = 40 ; t < 80 ; t++) {
			temp[t] = 0;
		}
		
		for ( int t = 80 ; t < 120 ; t++) {
			temp[t] = 0;
		}
		
		// The decoding below reads exportProperty.szRealIP after the native call, not the local
		// temp array.
		exportProperty.setSzRealIP(temp);
		
		int property_rtn = libFilter.LIBFILTER_GetDefaultProperty(exportProperty);
		if ( property_rtn == 1) {
			
			// each 40-byte slot holds one IP; start from "" so the text isn't prefixed with "null"
			for ( int i = 0 ; i < 40 ; i++) {
				// Only positive bytes are appended, so zero padding and bytes of 128 or more
				// (negative as signed) are dropped; e.g. 'a','b',0,0… gives "ab", and an all-zero
				// slot leaves the entry null.
				if ( exportProperty.szRealIP[i] > 0) realIpList[0] = (realIpList[0] == null ? "" : realIpList[0]) + (char) exportProperty.szRealIP[i];
			}
			
			for ( int i = 40 ; i < 80 ; i++) {
				if ( exportProperty.szRealIP[i] > 0) realIpList[1] = (realIpList[1] == null ? "" : realIpList[1]) + (char) exportProperty.szRealIP[i];
			}
			
			for ( int i = 80 ; i < 120 ; i++) {
				if ( exportProperty.szRealIP[i] > 0) realIpList[2] = (realIpList[2] == null ? "" : realIpList[2]) + (char) exportProperty.szRealIP[i];
			}
			
			return realIpList;
		}
		
		// On any return code other than 1 the same array comes back with all three entries null.
		return realIpList;
	}
	
}
