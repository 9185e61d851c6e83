package com.df.main;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for the maker's inspection module (DfFilterJNew.jar), which cannot be had. The loader filters load
 * it from the lib folder and call inspector; it decides from the request's path and query with the engine
 * stand-in's rules ("<script" or "union select": action 3; "../": action 4 to /blocked.html; else 1) and
 * leaves the rest to the filter. It uses nothing but the Servlet API.
 */
public class DfFilterModule {

	public static Map<String, Object> inspector(ServletRequest request, ServletResponse response, FilterChain chain,
			String encoding, String osBit, int debug) {
		HttpServletRequest req = (HttpServletRequest) request;
		String target = req.getRequestURI() + "?" + req.getQueryString();
		try {
			target = URLDecoder.decode(target, encoding);
		} catch (Exception e) {
			// an undecodable request is inspected as it came
		}
		target = target.toLowerCase();
		int action = 1;
		String redirectStr = "";
		if (target.contains("<script") || target.contains("union select")) {
			action = 3;
		} else if (target.contains("../")) {
			action = 4;
			redirectStr = "/blocked.html";
		}
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("action", action);
		result.put("flag", 0);
		result.put("err404Str", "");
		result.put("err500Str", "");
		result.put("redirectStr", redirectStr);
		result.put("fixedResponse", null);
		result.put("request", request);
		result.put("response", response);
		result.put("arrExName", null);
		result.put("arrExVal", null);
		return result;
	}

	public static Map<String, Object> inspector(ServletRequest request, ServletResponse response, FilterChain chain,
			String encoding, String osBit, int debug, List<String> exceptExt) {
		return inspector(request, response, chain, encoding, osBit, debug);
	}

	public static Map<String, Object> inspector(HttpServletRequest request, HttpServletResponse response,
			FilterChain chain, String encoding, String osBit, Integer debug) {
		return inspector((ServletRequest) request, (ServletResponse) response, chain, encoding, osBit,
				debug.intValue());
	}
}
