package com.df.net;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * An application/x-www-form-urlencoded request whose parameters the filter reads from the body, while the
 * application behind still gets the same parameters and body.
 */
public class UrlencodedWrapper extends DfHttpServletRequestWrapper {

	public UrlencodedWrapper(HttpServletRequest request) throws IOException {
		super(request);
	}

	/** the parameters of the query string and of the body, name to values */
	public Map<String, String[]> getOrgParameterMap() {
		try {
			return parseParameters(new String(body, "ISO-8859-1"), bodyEncoding());
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** the same parameters decoded with the given encoding, name to first value */
	public Map<String, String> getOrgParameterMap_df(String encoding) throws UnsupportedEncodingException {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (Map.Entry<String, String[]> entry : parseParameters(new String(body, "ISO-8859-1"), encoding).entrySet()) {
			map.put(entry.getKey(), entry.getValue()[0]);
		}
		return map;
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		return getOrgParameterMap();
	}
}
