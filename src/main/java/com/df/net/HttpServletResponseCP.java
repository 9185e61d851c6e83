/*
 * Tees the response body: bytes written through getOutputStream, or through getWriter, which
 * encodes onto that same stream, go to the container's stream and into an in-memory copy that
 * getCopy returns. flushBuffer, resetBuffer and getCopy flush the writer first, so chars still
 * buffered in it reach both targets.
 */
package com.df.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/** Writes the application's body through to the response and keeps a copy of it. */
public class HttpServletResponseCP extends HttpServletResponseWrapper {

	private final ByteArrayOutputStream copy = new ByteArrayOutputStream();
	private ServletOutputStream output;
	private PrintWriter writer;

	public HttpServletResponseCP(HttpServletResponse response) {
		super(response);
	}

	@Override
	public ServletOutputStream getOutputStream() throws IOException {
		if (writer != null) {
			throw new IllegalStateException("getWriter() has already been called");
		}
		if (output == null) {
			final ServletOutputStream through = super.getOutputStream();
			output = new ServletOutputStream() {
				@Override
				public void write(int b) throws IOException {
					// The container's stream gets the bytes first; if it throws, the copy never
					// sees them, so the copy holds only bytes that stream accepted.
					through.write(b);
					copy.write(b);
				}

				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					through.write(b, off, len);
					copy.write(b, off, len);
				}

				@Override
				public void flush() throws IOException {
					through.flush();
				}

				@Override
				public boolean isReady() {
					return through.isReady();
				}

				@Override
				public void setWriteListener(WriteListener writeListener) {
					through.setWriteListener(writeListener);
				}
			};
		}
		return output;
	}

	@Override
	public PrintWriter getWriter() throws IOException {
		if (writer == null) {
			writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), getCharacterEncoding()));
		}
		return writer;
	}

	@Override
	public void flushBuffer() throws IOException {
		if (writer != null) {
			writer.flush();
		}
		super.flushBuffer();
	}

	/** clears what is not yet sent, and the copy with it */
	@Override
	public void resetBuffer() {
		// Flushing first moves chars still held in the writer into the container's buffer and the
		// copy, so the reset below clears them too instead of leaving them to be sent later.
		if (writer != null) {
			writer.flush();
		}
		super.resetBuffer();
		copy.reset();
	}

	public byte[] getCopy() {
		// Flushing the writer also flushes the container's stream through the tee's flush, which
		// can commit the response.
		if (writer != null) {
			writer.flush();
		}
		return copy.toByteArray();
	}
}
