package com.df.net;

import javax.servlet.http.HttpServletResponse;

/** The capturing response wrapper that the filters use under Resin. */
public class DfResponseWrapperResin extends DfResponseWrapper {

	public DfResponseWrapperResin(HttpServletResponse response) {
		super(response);
	}
}
