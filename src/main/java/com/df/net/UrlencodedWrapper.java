package com.df.net;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * An application/x-www-form-urlencoded request whose parameters the filter reads. They are the request's own
 * (original) parameters, which the container keeps: the application still gets them through this wrapper or
 * through the request itself.
 */
public class UrlencodedWrapper extends HttpServletRequestWrapper {

	public UrlencodedWrapper(HttpServletRequest request) throws IOException {
		super(request);
	}

	/** the parameters of the query string and of the body, name to values */
	public Map<String, String[]> getOrgParameterMap() {
		return getRequest().getParameterMap();
	}

	/** the same parameters, name to first value, decoded with the given encoding where the request names none */
	public Map<String, String> getOrgParameterMap_df(String encoding) throws UnsupportedEncodingException {
		if (getCharacterEncoding() == null) {
			// takes effect while the container has not read the parameters yet
			setCharacterEncoding(encoding);
		}
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (Map.Entry<String, String[]> entry : getOrgParameterMap().entrySet()) {
			map.put(entry.getKey(), entry.getValue()[0]);
		}
		return map;
	}
}
