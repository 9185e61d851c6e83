package com.df.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Captures the body that the application writes, so that the filter can write the engine's answer instead;
 * headers and status go to the response as usual.
 */
public class DfResponseWrapper extends HttpServletResponseWrapper {

	private final ByteArrayOutputStream capture = new ByteArrayOutputStream();
	private ServletOutputStream output;
	private PrintWriter writer;

	public DfResponseWrapper(HttpServletResponse response) {
		super(response);
	}

	@Override
	public ServletOutputStream getOutputStream() {
		if (writer != null) {
			throw new IllegalStateException("getWriter() has already been called");
		}
		if (output == null) {
			output = new ServletOutputStream() {
				@Override
				public void write(int b) {
					capture.write(b);
				}

				@Override
				public void write(byte[] b, int off, int len) {
					capture.write(b, off, len);
				}

				@Override
				public boolean isReady() {
					return true;
				}

				@Override
				public void setWriteListener(WriteListener writeListener) {
				}
			};
		}
		return output;
	}

	@Override
	public PrintWriter getWriter() throws UnsupportedEncodingException {
		if (output != null) {
			throw new IllegalStateException("getOutputStream() has already been called");
		}
		if (writer == null) {
			writer = new PrintWriter(new OutputStreamWriter(capture, getCharacterEncoding()));
		}
		return writer;
	}

	/** the body stays captured: nothing is committed */
	@Override
	public void flushBuffer() {
		if (writer != null) {
			writer.flush();
		}
	}

	@Override
	public void resetBuffer() {
		flushBuffer();
		capture.reset();
	}

	@Override
	public void reset() {
		super.reset();
		resetBuffer();
	}

	/** the length is the one of what the filter writes, not of what it captured */
	@Override
	public void setContentLength(int len) {
	}

	@Override
	public void setContentLengthLong(long len) {
	}

	public String getCaptureAsString() throws IOException {
		return new String(getCaptureAsBytes(), getCharacterEncoding());
	}

	/** the captured body, as the application wrote it */
	public byte[] getCaptureAsBytes() {
		flushBuffer();
		return capture.toByteArray();
	}

	/** the captured body, as getCaptureAsString */
	@Override
	public String toString() {
		try {
			return getCaptureAsString();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
