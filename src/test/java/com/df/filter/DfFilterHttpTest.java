/*
 * Drives one DfFilter in a single Jetty server shared by all tests in the class. Before each test,
 * config.xml is rewritten with debug off, res_type 0, the resolver off and txt excepted; tests
 * that need other settings rewrite it again. The tests check status codes, what reached the echo
 * servlet, response headers and masking, and the engine log, comparing the log before and after a
 * request to find new lines. The last test instead loads the project as a web application through
 * Jetty's web.xml and annotation configurations.
 */
package com.df.filter;

import static com.df.FilterHarness.chunked;
import static com.df.FilterHarness.context;
import static com.df.FilterHarness.engineLog;
import static com.df.FilterHarness.get;
import static com.df.FilterHarness.getHeldWhile;
import static com.df.FilterHarness.headers;
import static com.df.FilterHarness.multipart;
import static com.df.FilterHarness.post;
import static com.df.FilterHarness.raw;
import static com.df.FilterHarness.send;
import static com.df.FilterHarness.start;
import static com.df.FilterHarness.writeConfig;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.df.FilterHarness.EchoServlet;
import com.df.FilterHarness.Reply;

/** DfFilter, through real HTTP requests to embedded Jetty, over the engine stand-in. */
class DfFilterHttpTest {

	/**
	 * Shared by every test, so each test starts from the config that defaults writes rather than
	 * from whatever the previous test left behind.
	 */
	static Server server;

	@BeforeAll
	static void startServer() throws Exception {
		server = start(context(new FilterHolder(DfFilter.class)));
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.stop();
	}

	@BeforeEach
	void defaults() throws Exception {
		config("0", "0", "0", "txt");
	}

	static void config(String debug, String resType, String resolver, String exceptExt) throws Exception {
		// spring_multipartresolver takes the resolver argument, while wastype and use_resplcy stay
		// fixed.
		writeConfig("wastype = \"\"", "debug = \"" + debug + "\"", "filter_encoding = \"utf-8\"",
				"except_ext = \"" + exceptExt + "\"", "res_type = \"" + resType + "\"", "use_resplcy = \"0\"",
				"spring_multipartresolver = \"" + resolver + "\"");
	}

	@Test
	void getPassesBlocksAndRedirects() throws Exception {
		Reply clean = get(server, "/index.html?page=1");
		assertEquals(200, clean.status);
		assertTrue(clean.body.contains("A clean page."));
		assertEquals(403, get(server, "/index.html?q=%3Cscript%3Ealert(1)").status);
		// An unencoded upper-case <SCRIPT> must be blocked too.
		assertEquals(403, get(server, "/index.html?q=<SCRIPT>").status);
		// %20 is a space, so the id reads 1 UNION SELECT pw.
		assertEquals(403, get(server, "/index.html?id=1%20UNION%20SELECT%20pw").status);
		Reply redirect = get(server, "/index.html?file=../../etc/passwd");
		assertEquals(302, redirect.status);
		assertTrue(redirect.headers.get("Location").endsWith("/blocked.html"), redirect.headers.get("Location"));
		assertEquals(403, send(server, "GET", "/index.html?q=<script>", headers("Referer", "http://localhost/a.swf"),
				null).status, "a referer excepts nothing");
		Reply noHost = raw(server, "GET /index.html HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.UTF_8));
		// An HTTP/1.0 request without Host still reaches the page.
		assertEquals(200, noHost.status, noHost.body);
	}

	@Test
	void theApplicationRunsOnceForEachMethod() throws Exception {
		for (String resType : new String[] { "0", "1" }) {
			config("0", resType, "0", "txt");
			for (String method : new String[] { "GET", "PUT", "DELETE" }) {
				int calls = EchoServlet.calls.get();
				Reply reply = send(server, method, "/echo", headers("Content-Type", "text/plain"),
						"hello".getBytes(StandardCharsets.UTF_8));
				// Exactly one application call per request, whatever the method and res_type.
				assertEquals(calls + 1, EchoServlet.calls.get(), method + " res_type " + resType);
				assertEquals("method=" + method + "\nbody=hello\n", reply.body, method + " res_type " + resType);
			}
		}
	}

	@Test
	void eachRequestKeepsItsOwnEncodingWhileAnotherRuns() throws Exception {
		config("0", "1", "0", "txt");
		// The other request names ISO-8859-1 while /held waits; the held answer must keep utf-8
		// from filter_encoding.
		Reply held = getHeldWhile(server, () -> post(server, "/echo", "text/plain; charset=ISO-8859-1", "other"));
		assertEquals("held", held.body);
		assertEquals("text/plain;charset=utf-8", held.headers.get("Content-Type").toLowerCase(), held.headers.toString());
	}

	@Test
	void urlencodedPostIsInspectedAndReachesTheApplication() throws Exception {
		assertEquals(403, post(server, "/echo", "application/x-www-form-urlencoded", "a=1&b=%3Cscript%3E").status);
		// b is sent twice, and the echo joins both values with a comma.
		Reply clean = post(server, "/echo?q=7", "application/x-www-form-urlencoded", "a=1&b=two+words&b=3");
		assertEquals(200, clean.status);
		assertTrue(clean.body.contains("param a=1\nparam b=two words,3\nparam q=7\n"), clean.body);
	}

	@Test
	void multipartIsInspectedAsTextOrThroughItsParts() throws Exception {
		String[] attack = multipart("<script>alert(1)</script>", "plain file");
		String[] clean = multipart("a title", "file body");
		String[] scriptInFile = multipart("a title", "<script>in a file</script>");
		for (String resolver : new String[] { "0", "1" }) {
			config("0", "0", resolver, "txt");
			assertEquals(403, post(server, "/echo", attack[0], attack[1]).status, "resolver " + resolver);
			Reply reply = post(server, "/echo", clean[0], clean[1]);
			assertEquals(200, reply.status);
			assertTrue(reply.body.contains("part title: a title\npart upload file=a.txt: file body\n"), reply.body);
			// The multipart title field is also readable as a request parameter.
			assertTrue(reply.body.contains("param title=a title\n"), reply.body);
			Map<String, String> chunked = headers("Content-Type", clean[0], "Transfer-Encoding", "chunked");
			reply = send(server, "POST", "/echo", chunked, chunked(clean[1]));
			assertTrue(reply.body.contains("part title: a title\npart upload file=a.txt: file body\n"), reply.body);
			chunked.put("Content-Type", attack[0]);
			assertEquals(403, send(server, "POST", "/echo", chunked, chunked(attack[1])).status);
		}
		// the parts leave the file contents out of the inspected body; the text does not
		assertEquals(200, post(server, "/echo", scriptInFile[0], scriptInFile[1]).status);
		config("0", "0", "0", "txt");
		// With the resolver at "0", the whole body text, file included, is inspected and blocked.
		assertEquals(403, post(server, "/echo", scriptInFile[0], scriptInFile[1]).status);
	}

	@Test
	void jsonBodiesAreInspectedAndReachTheApplication() throws Exception {
		assertEquals(403, post(server, "/echo", "application/json", "{\"q\":\"1 union select pw\"}").status);
		// A plain-text body is inspected as well as JSON.
		assertEquals(403, post(server, "/echo", "text/plain", "<script>").status);
		Reply clean = post(server, "/echo", "application/json", "{\"q\":\"100%\"}");
		assertEquals(200, clean.status);
		assertTrue(clean.body.contains("body={\"q\":\"100%\"}\n"), clean.body);
		Reply wide = post(server, "/echo", "application/json", "{\"q\":\"中文中文中文中文中文\"}");
		assertTrue(wide.body.contains("body={\"q\":\"中文中文中文中文中文\"}\n"), wide.body);

		byte[] attack = "{\"q\":\"<script>\"}".getBytes(StandardCharsets.UTF_8);
		// A GET that carries a body is inspected too.
		assertEquals(403, send(server, "GET", "/echo", headers("Content-Type", "application/json"), attack).status);
		Reply get = send(server, "GET", "/echo", headers("Content-Type", "application/json"),
				"{\"q\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
		assertEquals(200, get.status);
		assertTrue(get.body.contains("method=GET\nbody={\"q\":\"ok\"}\n"), get.body);
	}

	@Test
	void responsesAreMaskedUnderEitherResType() throws Exception {
		for (String resType : new String[] { "0", "1" }) {
			config("0", resType, "0", "txt");
			Reply masked = get(server, "/member.html");
			assertEquals(200, masked.status);
			assertTrue(masked.body.contains("Registration number: 900101-*******"), masked.body);
			// A masked answer carries X-Privacy-Masked: 1, and an unmasked page carries no such
			// header.
			assertEquals("1", masked.headers.get("X-Privacy-Masked"));
			Reply page = get(server, "/index.html");
			assertEquals(200, page.status);
			// Split with limit -1 counts occurrences, so a page written twice gives 2.
			assertEquals(1, page.body.split("A clean page.", -1).length - 1, "the page once: " + page.body);
			assertNull(page.headers.get("X-Privacy-Masked"));
		}
		Reply post = post(server, "/echo", "application/json", "{\"id\":\"800101-2345678\"}");
		// The echoed answer must show the digits after the dash masked.
		assertTrue(post.body.contains("body={\"id\":\"800101-*******\"}"), post.body);
	}

	@Test
	void optionsIsAnsweredWithCorsHeaders() throws Exception {
		Reply reply = send(server, "OPTIONS", "/echo",
				headers("Origin", "http://localhost", "Access-Control-Request-Headers", "X-Token, Content-Type"),
				null);
		assertEquals(200, reply.status);
		assertEquals("*", reply.headers.get("Access-Control-Allow-Origin"));
		// The allowed headers repeat the value of Access-Control-Request-Headers exactly.
		assertEquals("X-Token, Content-Type", reply.headers.get("Access-Control-Allow-Headers"));
		assertEquals("86400", reply.headers.get("Access-Control-Max-Age"));
	}

	@Test
	void configDecidesExceptionsAndDebugLogAndIsReadAgainWhenChanged() throws Exception {
		assertEquals(200, get(server, "/notes.txt?q=<script>").status, "except_ext");
		// .css passes even though except_ext lists only txt.
		assertEquals(200, get(server, "/style.css?q=<script>").status, "css always");
		String before = engineLog();
		get(server, "/index.html?marker=quiet");
		// With debug "0", the log gets no "Request METHOD" lines.
		assertFalse(engineLog().substring(before.length()).contains("Request METHOD"));

		// Turns debug on and makes html the only excepted extension.
		config("1", "0", "0", "html");
		assertEquals(200, get(server, "/index.html?q=<script>").status, "the new except_ext");
		assertEquals(403, get(server, "/notes.txt?q=<script>").status, "txt is no longer excepted");
		before = engineLog();
		get(server, "/member.html?marker=loud");
		assertTrue(engineLog().substring(before.length()).contains("Request METHOD: {GET} URI:{/member.html"),
				engineLog().substring(before.length()));
	}

	@Test
	void realIpComesFromXForwardedFor() throws Exception {
		String before = engineLog();
		send(server, "GET", "/index.html?realip=1", headers("X-Forwarded-For", "203.0.113.9, 10.0.0.1"), null);
		String log = engineLog().substring(before.length());
		// The first entry of the comma-separated X-Forwarded-For list becomes the logged ip; the
		// rest is not used.
		assertTrue(log.contains("PreProc ip=203.0.113.9 method=GET uri=/index.html?realip=1 result=1"), log);
		before = engineLog();
		send(server, "GET", "/index.html", headers("Forwarded-For", "198.51.100.7", "Referer", "http://localhost/from"),
				null);
		log = engineLog().substring(before.length());
		// Forwarded-For leaves the socket address in place, and the referer is appended to the log
		// line.
		assertTrue(log.contains("PreProc ip=127.0.0.1 method=GET uri=/index.html result=1 referer=http://localhost/from"),
				log);
	}

	@Test
	void dfInitGuardsAWebApplicationThatHoldsTheProject() throws Exception {
		WebAppContext webapp = new WebAppContext();
		webapp.setResourceBase("stubs/webapp");
		webapp.setContextPath("/");
		// target/classes puts the compiled project on the web application's classpath.
		webapp.setExtraClasspath("target/classes");
		// Only WEB-INF, web.xml and annotation configurations are used, so the filter must come in
		// through one of these.
		webapp.setConfigurations(new org.eclipse.jetty.webapp.Configuration[] {
				new org.eclipse.jetty.webapp.WebInfConfiguration(), new org.eclipse.jetty.webapp.WebXmlConfiguration(),
				new org.eclipse.jetty.annotations.AnnotationConfiguration() });
		Server app = start(webapp);
		try {
			assertEquals(200, get(app, "/index.html").status);
			// /anything has no file behind it, so a 403 can only come from the filter blocking the
			// query.
			assertEquals(403, get(app, "/anything?q=<script>").status);
			assertEquals("1", get(app, "/member.html").headers.get("X-Privacy-Masked"));
		} finally {
			app.stop();
		}
	}
}
