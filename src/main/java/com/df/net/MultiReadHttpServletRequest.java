/*
 * Parses a multipart/form-data body into in-memory parts and answers parameter lookups from them.
 * The bytes come from the parent wrapper's cached body(), so parsing leaves the body readable for
 * the application. getParts parses once and keeps the list, while getParameterMap builds a fresh
 * map on each call from the query string and the parts that carry no filename. getParameter,
 * getParameterValues and getParameterNames all go through that map.
 */
package com.df.net;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

/**
 * A multipart/form-data request whose body the filter reads (as text or through getParts), while the
 * application behind still reads the same body, fields and files.
 */
public class MultiReadHttpServletRequest extends DfHttpServletRequestWrapper {

	private List<Part> parts;

	public MultiReadHttpServletRequest(HttpServletRequest request) throws IOException {
		super(request);
	}

	@Override
	public Collection<Part> getParts() throws IOException {
		if (parts == null) {
			parts = parse();
		}
		return parts;
	}

	@Override
	public Part getPart(String name) throws IOException {
		for (Part part : getParts()) {
			if (part.getName().equals(name)) {
				return part;
			}
		}
		return null;
	}

	/** the parameters of the query string and the text fields of the body */
	@Override
	public Map<String, String[]> getParameterMap() {
		try {
			String encoding = bodyEncoding();
			Map<String, String[]> map = new LinkedHashMap<String, String[]>();
			String query = getQueryString();
			// Query pairs come first, then body fields, so for a name in both, getParameter
			// returns the query value; e.g. query "a=1&a=2&b" gives a = [1, 2] and b = [""] before
			// any body field named a is appended.
			for (String pair : (query == null ? "" : query).split("&")) {
				if (!pair.isEmpty()) {
					int eq = pair.indexOf('=');
					add(map, URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), encoding),
							eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), encoding));
				}
			}
			for (Part part : getParts()) {
				if (part.getSubmittedFileName() == null) {
					// The cast holds because getParts only returns parts made by parse.
					add(map, part.getName(), ((FormPart) part).text(encoding));
				}
			}
			return map;
		} catch (IOException e) {
			// getParameterMap cannot declare IOException, so a body read failure or an unsupported
			// encoding comes out unchecked.
			throw new IllegalStateException(e);
		}
	}

	private static void add(Map<String, String[]> map, String name, String value) {
		String[] old = map.get(name);
		String[] values = old == null ? new String[1] : Arrays.copyOf(old, old.length + 1);
		values[values.length - 1] = value;
		map.put(name, values);
	}

	@Override
	public String getParameter(String name) {
		String[] values = getParameterValues(name);
		return values == null ? null : values[0];
	}

	@Override
	public String[] getParameterValues(String name) {
		return getParameterMap().get(name);
	}

	@Override
	public Enumeration<String> getParameterNames() {
		return Collections.enumeration(getParameterMap().keySet());
	}

	private List<Part> parse() throws IOException {
		List<Part> list = new ArrayList<Part>();
		String contentType = getContentType();
		int at = contentType == null ? -1 : contentType.indexOf("boundary=");
		// Without a boundary parameter there are no parts; the empty list is returned and cached
		// by getParts.
		if (at < 0) {
			return list;
		}
		// 9 is the length of "boundary="; anything after a ';' and any quotes are dropped.
		String boundary = contentType.substring(at + 9).split(";")[0].trim().replace("\"", "");
		// ISO-8859-1 keeps one char a byte, so that the offsets found here are offsets in the body
		byte[] body = body();
		String raw = new String(body, "ISO-8859-1");
		String delimiter = "--" + boundary;
		int start = raw.indexOf(delimiter);
		// For the body "--b\r\nH: v\r\n\r\nxy\r\n--b--", the headers run from just after the first
		// CRLF to the blank line, the content is "xy", and start then moves to "--b--", where no
		// CRLF follows, so the check below ends the loop.
		while (start >= 0) {
			int headerStart = raw.indexOf("\r\n", start) + 2;
			int next = raw.indexOf("\r\n" + delimiter, headerStart);
			int headerEnd = raw.indexOf("\r\n\r\n", headerStart);
			// A headerStart of 1 means indexOf found no CRLF; a missing next delimiter or a header
			// block running past it also stops parsing, keeping the parts found so far.
			if (headerStart < 2 || next < 0 || headerEnd < 0 || headerEnd > next) {
				break;
			}
			FormPart part = new FormPart(Arrays.copyOfRange(body, headerEnd + 4, next));
			// Header lines are decoded with the request encoding; a line with no colon, or with
			// one at position 0, is skipped, and a repeated header name keeps its last value.
			for (String line : new String(body, headerStart, headerEnd - headerStart, bodyEncoding()).split("\r\n")) {
				int colon = line.indexOf(':');
				if (colon > 0) {
					part.headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
				}
			}
			list.add(part);
			start = next + 2;
		}
		return list;
	}

	/** one part of the body */
	private static class FormPart implements Part {

		private final Map<String, String> headers = new LinkedHashMap<String, String>();
		private final byte[] content;

		FormPart(byte[] content) {
			this.content = content;
		}

		String text(String encoding) throws UnsupportedEncodingException {
			return new String(content, encoding);
		}

		private String dispositionParam(String param) {
			String disposition = getHeader("content-disposition");
			if (disposition == null) {
				return null;
			}
			for (String item : disposition.split(";")) {
				item = item.trim();
				// The match on "name=" does not hit the filename item, since that item begins with
				// "filename".
				if (item.startsWith(param + "=")) {
					return item.substring(param.length() + 1).replace("\"", "");
				}
			}
			return null;
		}

		@Override
		public InputStream getInputStream() {
			return new ByteArrayInputStream(content);
		}

		@Override
		public String getContentType() {
			return getHeader("content-type");
		}

		@Override
		public String getName() {
			return dispositionParam("name");
		}

		@Override
		public String getSubmittedFileName() {
			return dispositionParam("filename");
		}

		@Override
		public long getSize() {
			return content.length;
		}

		@Override
		public void write(String fileName) throws IOException {
			// The name is used as a plain File path, so a relative name resolves against the
			// working directory.
			OutputStream out = new FileOutputStream(new File(fileName));
			try {
				out.write(content);
			} finally {
				out.close();
			}
		}

		@Override
		public void delete() {
		}

		@Override
		public String getHeader(String name) {
			return headers.get(name.toLowerCase());
		}

		@Override
		public Collection<String> getHeaders(String name) {
			String value = getHeader(name);
			// Only one value per name is kept, so this list has at most one item.
			return value == null ? Collections.<String>emptyList() : Collections.singletonList(value);
		}

		@Override
		public Collection<String> getHeaderNames() {
			return headers.keySet();
		}
	}
}
