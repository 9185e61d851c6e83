package com.df.net;

import javax.servlet.http.HttpServletResponse;

/** The capturing response wrapper that the filters use under other containers; toString() is the captured body. */
public class DfResponseWrapperEtc extends DfResponseWrapper {

	public DfResponseWrapperEtc(HttpServletResponse response) {
		super(response);
	}
}
