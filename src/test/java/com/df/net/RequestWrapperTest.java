/*
 * Runs ReadingFilter, which picks a wrapper class by content type, reads the body through it,
 * reports what it read in an X-Filter-Read header and hands the wrapper on to /echo. Each test
 * compares that header with the echo body to show that the filter and the application both read
 * the body without loss. One server, started before all tests and stopped after them, serves every
 * test.
 */
package com.df.net;

import static com.df.FilterHarness.context;
import static com.df.FilterHarness.multipart;
import static com.df.FilterHarness.post;
import static com.df.FilterHarness.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.df.FilterHarness.Reply;

/** The filter reads the body through a wrapper and tells what it read; the application still gets all of it. */
class RequestWrapperTest {

	static Server server;

	/** reads the body through the wrapper that the content type calls for, as the filters do */
	public static class ReadingFilter implements Filter {
		@Override
		public void init(FilterConfig filterConfig) {
		}

		@Override
		public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
				throws IOException, ServletException {
			HttpServletRequest req = (HttpServletRequest) request;
			if ("untouched".equals(req.getQueryString())) {
				// as several filters do: a wrapper read for its query string alone, and the request handed on
				new MultiReadHttpServletRequest(req).getQueryString();
				// The original request goes on instead of the wrapper;
				// aWrapperThatNothingReadsLeavesTheBodyToTheRequest expects its body still whole.
				chain.doFilter(request, response);
				return;
			}
			// This must come before any parameter or reader access, since the Servlet API ignores
			// an encoding set after the body is read; the Korean name depends on it.
			request.setCharacterEncoding("UTF-8");
			String type = req.getContentType();
			String read;
			HttpServletRequest wrapper;
			if (type.contains("urlencoded")) {
				UrlencodedWrapper urlencoded = new UrlencodedWrapper(req);
				// TreeMap sorts the names so the header text is fixed. For tag=a&tag=b the _df map
				// holds tag=a, while getOrgParameterMap keeps both values, giving the 2. The map
				// also holds q=1 from the query string.
				read = new TreeMap<String, String>(urlencoded.getOrgParameterMap_df("UTF-8")).toString() + " "
						+ urlencoded.getOrgParameterMap().get("tag").length;
				wrapper = urlencoded;
			} else if (type.contains("multipart")) {
				MultiReadHttpServletRequest multi = new MultiReadHttpServletRequest(req);
				// The whole body is read as text first and the parts after it, so the multipart
				// wrapper must serve the body twice; the test compares this count with the body
				// length.
				read = IOUtils.toString(multi.getReader()).length() + ":";
				for (Part part : multi.getParts()) {
					read += " " + part.getName() + "=" + IOUtils.toString(part.getInputStream(), "UTF-8");
				}
				wrapper = multi;
			} else {
				DfHttpServletRequestWrapper plain = new DfHttpServletRequestWrapper(req);
				read = plain.getBody();
				wrapper = plain;
			}
			((HttpServletResponse) response).setHeader("X-Filter-Read", URLEncoder.encode(read.replace("\r\n", "|"), "UTF-8"));
			chain.doFilter(wrapper, response);
		}

		@Override
		public void destroy() {
		}
	}

	static String filterRead(Reply reply) throws IOException {
		return URLDecoder.decode(reply.headers.get("X-Filter-Read"), "UTF-8");
	}

	@BeforeAll
	static void startServer() throws Exception {
		server = start(context(new FilterHolder(ReadingFilter.class)));
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.stop();
	}

	@Test
	void urlencodedParametersAreReadByFilterAndApplication() throws Exception {
		Reply reply = post(server, "/echo?q=1", "application/x-www-form-urlencoded",
				"name=%ED%99%8D+%EA%B8%B8%EB%8F%99&tag=a&tag=b&empty=");
		assertEquals(200, reply.status);
		// The + decodes to a space, and empty= keeps an empty value.
		assertEquals("{empty=, name=홍 길동, q=1, tag=a} 2", filterRead(reply));
		assertTrue(reply.body.contains("param name=홍 길동\nparam q=1\nparam tag=a,b\n"), reply.body);
		assertTrue(reply.body.contains("param empty=\n"), reply.body);
	}

	@Test
	void multipartBodyIsReadTwiceAndItsPartsStayWhole() throws Exception {
		// The file content holds a line that looks like a boundary, so parts must end only at the
		// real boundary, and CR LF inside a value must survive.
		String[] form = multipart("line one\r\nline two", "file\r\n--not-a-boundary\r\nend");
		Reply reply = post(server, "/echo", form[0], form[1]);
		assertEquals(200, reply.status);
		assertEquals(form[1].length() + ": title=line one|line two upload=file|--not-a-boundary|end",
				filterRead(reply));
		assertTrue(reply.body.contains("part title: line one\r\nline two\n"), reply.body);
		assertTrue(reply.body.contains("part upload file=a.txt: file\r\n--not-a-boundary\r\nend\n"), reply.body);
		assertTrue(reply.body.contains("param title=line one\r\nline two\n"), reply.body);
		assertTrue(!reply.body.contains("param upload"), "a file is not a parameter");
	}

	@Test
	void otherBodiesAreReadByFilterAndApplication() throws Exception {
		// The charset parameter still leaves this request in the plain wrapper branch, whose
		// getBody returns the body text.
		Reply reply = post(server, "/echo", "application/json; charset=UTF-8", "{\"name\":\"홍길동\"}");
		assertEquals("{\"name\":\"홍길동\"}", filterRead(reply));
		assertTrue(reply.body.contains("body={\"name\":\"홍길동\"}\n"), reply.body);
	}

	@Test
	void aWrapperThatNothingReadsLeavesTheBodyToTheRequest() throws Exception {
		Reply reply = post(server, "/echo?untouched", "application/json", "{\"k\":\"v1\"}");
		assertEquals(200, reply.status);
		assertTrue(reply.body.contains("body={\"k\":\"v1\"}\n"), reply.body);
	}
}
