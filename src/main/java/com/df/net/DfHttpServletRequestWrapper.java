package com.df.net;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.io.IOUtils;

/** Reads the body once, so that the filter and then the application behind it can each read all of it. */
public class DfHttpServletRequestWrapper extends HttpServletRequestWrapper {

	protected final byte[] body;

	public DfHttpServletRequestWrapper(HttpServletRequest request) throws IOException {
		super(request);
		this.body = IOUtils.toByteArray(request.getInputStream());
	}

	protected String bodyEncoding() {
		String encoding = getCharacterEncoding();
		return encoding == null ? "UTF-8" : encoding;
	}

	public String getBody() throws UnsupportedEncodingException {
		return new String(body, bodyEncoding());
	}

	@Override
	public ServletInputStream getInputStream() {
		final ByteArrayInputStream in = new ByteArrayInputStream(body);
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
	public BufferedReader getReader() throws UnsupportedEncodingException {
		return new BufferedReader(new InputStreamReader(getInputStream(), bodyEncoding()));
	}
}
