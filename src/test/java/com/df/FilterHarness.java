/*
 * Starts Jetty on a port the OS picks, with a servlet context that serves static files from
 * stubs/webapp, adds the echo and held servlets and, when one is given, a filter for REQUEST
 * dispatches. Requests go out over plain sockets, so they reach the filter exactly as written,
 * including ones without a Host header or with chunked bodies. Each request uses its own
 * connection with Connection: close, and Reply parses the whole byte stream the server sends until
 * it closes. Tests share the servlets' static counter and latches, and config.xml, whose
 * modification time writeConfig moves forward on each call.
 */
package com.df;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;

/** Runs filters in embedded Jetty in front of the stand-in web application, and sends them raw HTTP requests. */
public final class FilterHarness {

	/**
	 * A fixed absolute path outside the project tree; writeConfig creates its parent folders
	 * before writing.
	 */
	public static final File CONFIG = new File("/usr/local/deepfinder/conf/config.xml");
	/**
	 * DF_FILTER_LOG must be set before this class loads, because new File(null) throws
	 * NullPointerException and the class then fails to initialize.
	 */
	public static final File ENGINE_LOG = new File(System.getenv("DF_FILTER_LOG"));
	/**
	 * Starts 1000000 ms in the past and grows by 2000 ms on each write. Each written file
	 * therefore gets a modification time distinct from every earlier one, even when two writes
	 * fall within the file system's timestamp granularity, so a check that compares modification
	 * times sees every write as a change.
	 */
	private static long configTime = System.currentTimeMillis() - 1000000;

	private FilterHarness() {
	}

	/** the stand-in application (stubs/webapp) with the echo servlet on /echo, and the filter on /* */
	public static ServletContextHandler context(FilterHolder filter) {
		ServletContextHandler context = new ServletContextHandler();
		context.setResourceBase("stubs/webapp");
		// DefaultServlet on / serves any path that has no more specific mapping, such as
		// /index.html, from the resource base.
		context.addServlet(DefaultServlet.class, "/");
		context.addServlet(EchoServlet.class, "/echo");
		context.addServlet(EchoServlet.class, "/echo.css");
		context.addServlet(EchoServlet.class, "/echo.txt");
		context.addServlet(HeldServlet.class, "/held");
		if (filter != null) {
			// Only REQUEST dispatches pass the filter, so forwards, includes and error dispatches
			// inside the application are not filtered.
			context.addFilter(filter, "/*", EnumSet.of(DispatcherType.REQUEST));
		}
		return context;
	}

	public static Server start(org.eclipse.jetty.server.Handler handler) throws Exception {
		// Port 0 lets the OS choose a free port; port() reads the chosen port back after start.
		Server server = new Server(0);
		server.setHandler(handler);
		server.start();
		return server;
	}

	public static int port(Server server) {
		// Relies on the first connector being a ServerConnector, which is what new Server(int)
		// creates.
		return ((org.eclipse.jetty.server.ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	/** writes config.xml, one line a setting, with a modification time that no earlier write had */
	public static void writeConfig(String... lines) throws IOException {
		CONFIG.getParentFile().mkdirs();
		// Joins the lines with LF, ends the file with a newline and replaces the whole file each
		// time.
		Files.write(CONFIG.toPath(), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
		configTime += 2000;
		CONFIG.setLastModified(configTime);
	}

	public static String engineLog() throws IOException {
		// A missing log reads as "", so a caller that compares log lengths before and after a
		// request still works when nothing has been logged yet.
		return ENGINE_LOG.exists() ? new String(Files.readAllBytes(ENGINE_LOG.toPath()), StandardCharsets.UTF_8) : "";
	}

	public static Reply get(Server server, String path) throws IOException {
		return send(server, "GET", path, null, null);
	}

	public static Reply post(Server server, String path, String contentType, String body) throws IOException {
		// A null contentType sends no Content-Type header. The body must not be null, because
		// getBytes is called on it.
		return send(server, "POST", path, contentType == null ? null : headers("Content-Type", contentType),
				body.getBytes(StandardCharsets.UTF_8));
	}

	public static Map<String, String> headers(String... namesAndValues) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		// Takes name, value pairs in order. An odd count throws ArrayIndexOutOfBoundsException on
		// the last name, and a repeated name keeps its last value at the position of its first
		// occurrence.
		for (int i = 0; i < namesAndValues.length; i += 2) {
			map.put(namesAndValues[i], namesAndValues[i + 1]);
		}
		return map;
	}

	/** one HTTP/1.1 request on its own connection; the body is sent whatever the method */
	public static Reply send(Server server, String method, String path, Map<String, String> headers, byte[] body)
			throws IOException {
		// Adds a desktop User-Agent unless the caller supplies one, and always asks the server to
		// close the connection, so that raw can read until end of stream.
		StringBuilder head = new StringBuilder(method + " " + path + " HTTP/1.1\r\nHost: localhost\r\n"
				+ (headers != null && headers.containsKey("User-Agent") ? "" : "User-Agent: Mozilla/5.0 (X11; Linux x86_64)\r\n")
				+ "Connection: close\r\n");
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
			}
		}
		// When Transfer-Encoding is given, the body must already be chunk-framed (see chunked), so
		// no Content-Length is added. Otherwise the length counts bytes, for example 5 for
		// "hello".
		if (body != null && (headers == null || !headers.containsKey("Transfer-Encoding"))) {
			head.append("Content-Length: ").append(body.length).append("\r\n");
		}
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		request.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
		if (body != null) {
			request.write(body);
		}
		return raw(server, request.toByteArray());
	}

	/** a request sent as it is given, on its own connection */
	public static Reply raw(Server server, byte[] request) throws IOException {
		try (Socket socket = new Socket("127.0.0.1", port(server))) {
			OutputStream out = socket.getOutputStream();
			out.write(request);
			out.flush();
			// Reads until the server closes the connection. send requests this with Connection:
			// close, and an HTTP/1.0 request without keep-alive gets the same behaviour.
			return new Reply(IOUtils.toByteArray(socket.getInputStream()));
		}
	}

	/** the body in one chunk and the last, for a request sent with Transfer-Encoding: chunked */
	public static byte[] chunked(String body) {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// The size line is the UTF-8 byte count in hex: "file body" is 9 bytes and gives "9",
		// while a 16-byte body gives "10". The zero-size chunk and the empty line after it end the
		// message.
		return (Integer.toHexString(bytes.length) + "\r\n" + body + "\r\n0\r\n\r\n").getBytes(StandardCharsets.UTF_8);
	}

	/** GET /held, which the application answers only after the other request has been answered */
	public static Reply getHeldWhile(final Server server, Callable<Reply> other) throws Exception {
		// Fresh latches on each call keep a count-down from an earlier held request from releasing
		// this one; the volatile fields make the new latches visible to the servlet's thread.
		HeldServlet.entered = new CountDownLatch(1);
		HeldServlet.release = new CountDownLatch(1);
		ExecutorService thread = Executors.newSingleThreadExecutor();
		try {
			Future<Reply> held = thread.submit(() -> get(server, "/held"));
			// Waits, for at most 10 s, until the held request is inside the servlet, so the other
			// request runs while it is held.
			HeldServlet.entered.await(10, TimeUnit.SECONDS);
			// The other request's reply is discarded; only its effect on the filter matters here.
			other.call();
			// Lets the held servlet answer only after the other request has been fully answered.
			HeldServlet.release.countDown();
			return held.get(10, TimeUnit.SECONDS);
		} finally {
			// shutdown lets the submitted task run to its end; it does not interrupt it.
			thread.shutdown();
		}
	}

	/** a multipart/form-data body with one text field and one file */
	public static String[] multipart(String field, String fileContent) {
		// A fixed boundary, so the field and file content must not contain it.
		String boundary = "----DfBoundary7MA4YWxk";
		String body = "--" + boundary + "\r\n" + "Content-Disposition: form-data; name=\"title\"\r\n\r\n" + field
				+ "\r\n--" + boundary + "\r\n"
				+ "Content-Disposition: form-data; name=\"upload\"; filename=\"a.txt\"\r\n"
				+ "Content-Type: text/plain\r\n\r\n" + fileContent + "\r\n--" + boundary + "--\r\n";
		// Returns the Content-Type value first and the body second, ready for post(server, path,
		// result[0], result[1]).
		return new String[] { "multipart/form-data; boundary=" + boundary, body };
	}

	/** a parsed response */
	public static final class Reply {
		public final int status;
		/**
		 * Names compare without regard to case, and a header sent twice keeps only its last value.
		 */
		public final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		public final String body;

		Reply(byte[] raw) {
			// one char a byte, so that chunk sizes count chars; the body is in the charset that it names, or UTF-8
			String text = new String(raw, StandardCharsets.ISO_8859_1);
			// Expects a complete head: without a blank line, end is -1 and substring throws
			// StringIndexOutOfBoundsException.
			int end = text.indexOf("\r\n\r\n");
			String[] lines = text.substring(0, end).split("\r\n");
			// The status is the second space-separated token, for example 403 from "HTTP/1.1 403
			// Forbidden".
			status = Integer.parseInt(lines[0].split(" ")[1]);
			for (int i = 1; i < lines.length; i++) {
				int colon = lines[i].indexOf(':');
				// a value keeps any control character that the server sent
				headers.put(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).replaceFirst("^ +", ""));
			}
			String rest = text.substring(end + 4);
			// String.valueOf turns a missing header into "null", which has no charset= and so
			// decodes as UTF-8.
			String type = String.valueOf(headers.get("Content-Type"));
			// Takes the rest of the header after charset= as the charset name, for example UTF-8
			// from "text/plain;charset=UTF-8".
			body = new String(("chunked".equalsIgnoreCase(headers.get("Transfer-Encoding")) ? unchunk(rest) : rest)
					.getBytes(StandardCharsets.ISO_8859_1), type.contains("charset=")
							? Charset.forName(type.substring(type.indexOf("charset=") + 8)) : StandardCharsets.UTF_8);
		}

		private static String unchunk(String rest) {
			StringBuilder out = new StringBuilder();
			int at = 0;
			while (true) {
				int eol = rest.indexOf("\r\n", at);
				// Each size line is hex, so "1a" means 26 chars follow; a size of 0 ends the body.
				int size = Integer.parseInt(rest.substring(at, eol).trim(), 16);
				if (size == 0) {
					return out.toString();
				}
				out.append(rest, eol + 2, eol + 2 + size);
				// Skips the data and the CRLF after it to reach the next size line.
				at = eol + 2 + size + 2;
			}
		}
	}

	/** The application behind the filter: answers with what it received, and counts its calls. */
	public static class EchoServlet extends HttpServlet {
		/**
		 * Static and shared by every test and server in the JVM, so tests compare the count before
		 * and after a request rather than checking an absolute number.
		 */
		public static final AtomicInteger calls = new AtomicInteger();

		@Override
		protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
			calls.incrementAndGet();
			// a query of ?type=T or ?disposition=D alone chooses the answer's content type or Content-Disposition;
			// ?fail makes the application fail
			String query = String.valueOf(req.getQueryString());
			// Only an exact query of fail triggers this; the IOException escapes to the container,
			// which the tests expect to answer 500.
			if (query.equals("fail")) {
				throw new IOException("the application failed");
			}
			// type= takes the whole rest of the query as the content type, so nothing may follow
			// it.
			res.setContentType(query.startsWith("type=") ? query.substring(5) : "text/plain;charset=UTF-8");
			if (query.startsWith("disposition=")) {
				res.setHeader("Content-Disposition", query.substring(12));
			}
			StringBuilder out = new StringBuilder("method=" + req.getMethod() + "\n");
			String type = req.getContentType() == null ? "" : req.getContentType();
			try {
				// Multipart bodies are read through getParts, and urlencoded ones are left unread
				// so that getParameterMap can parse them. Every other body, including an empty
				// one, is echoed as a body= line.
				if (type.startsWith("multipart/")) {
					for (Part part : req.getParts()) {
						InputStream in = part.getInputStream();
						out.append("part ").append(part.getName()).append(part.getSubmittedFileName() == null ? ""
								: " file=" + part.getSubmittedFileName()).append(": ")
								.append(IOUtils.toString(in, StandardCharsets.UTF_8)).append("\n");
					}
				} else if (!type.contains("urlencoded")) {
					out.append("body=").append(IOUtils.toString(req.getReader())).append("\n");
				}
			} catch (javax.servlet.ServletException e) {
				throw new IOException(e);
			}
			// The TreeMap sorts parameters by name, which keeps the expected order stable.
			// Repeated values join with commas, for example "param b=two words,3".
			for (Map.Entry<String, String[]> param : new TreeMap<String, String[]>(req.getParameterMap()).entrySet()) {
				out.append("param ").append(param.getKey()).append("=").append(String.join(",", param.getValue()))
						.append("\n");
			}
			res.getWriter().write(out.toString());
		}
	}

	/** The application's slow page: it answers once the test lets it go. */
	public static class HeldServlet extends HttpServlet {
		/**
		 * Both latches start at zero, so a /held request made outside getHeldWhile neither blocks
		 * nor waits.
		 */
		static volatile CountDownLatch entered = new CountDownLatch(0);
		static volatile CountDownLatch release = new CountDownLatch(0);

		@Override
		protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
			entered.countDown();
			try {
				// Waits at most 10 s, so the page is answered even if it is never released.
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			res.setContentType("text/plain;charset=UTF-8");
			res.getWriter().write("held");
		}
	}
}
