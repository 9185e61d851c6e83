package com.df.net;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.io.IOUtils;

/**
 * Reads the body once, the first time that it is asked for, so that the filter and then the application behind
 * it can each read all of it; a wrapper that is never read leaves the body to the request.
 */
public class DfHttpServletRequestWrapper extends HttpServletRequestWrapper {

	private byte[] body;

	public DfHttpServletRequestWrapper(HttpServletRequest request) throws IOException {
		super(request);
	}

	protected byte[] body() throws IOException {
		if (body == null) {
			body = IOUtils.toByteArray(getRequest().getInputStream());
		}
		return body;
	}

	protected String bodyEncoding() {
		String encoding = getCharacterEncoding();
		return encoding == null ? "UTF-8" : encoding;
	}

	public String getBody() throws IOException {
		return new String(body(), bodyEncoding());
	}

	@Override
	public ServletInputStream getInputStream() throws IOException {
		final ByteArrayInputStream in = new ByteArrayInputStream(body());
		return new ServletInputStream() {
			@Override
			public int read() {
				return in.read();
			}

			@Override
			public int read(byte[] b, int off, int len) {
				return in.read(b, off, len);
			}

			@Override
			public boolean isFinished() {
				return in.available() == 0;
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setReadListener(ReadListener readListener) {
				throw new IllegalStateException("the body is already read");
			}
		};
	}

	@Override
	public BufferedReader getReader() throws IOException {
		return new BufferedReader(new InputStreamReader(getInputStream(), bodyEncoding()));
	}
}
