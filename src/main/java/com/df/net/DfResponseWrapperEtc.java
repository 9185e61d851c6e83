package com.df.net;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/** The capturing response wrapper that the filters use under other containers; toString() is the captured body. */
public class DfResponseWrapperEtc extends DfResponseWrapper {

	public DfResponseWrapperEtc(HttpServletResponse response) {
		super(response);
	}

	@Override
	public String toString() {
		try {
			return getCaptureAsString();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
