/*
 * Runs a shared scenario against each listed filter class, each in its own Jetty server on an
 * OS-chosen port. config.xml is rewritten, with a new modification time, before each pass. For
 * each of four wastype values, the scenario checks that clean pages pass, that script and
 * traversal queries are blocked or redirected, and that form, multipart and raw bodies reach the
 * application once and intact. It also checks what the engine log records. OLDEST narrows the
 * assertions for four classes, and three further tests pin down charset handling for particular
 * classes.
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
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.MethodSource;
import org.junit.jupiter.params.provider.ValueSource;

import com.df.FilterHarness.EchoServlet;
import com.df.FilterHarness.Reply;

/** Every dated variant of the inspection filter, registered on /* in front of the stand-in application. */
class DatedVariantsTest {

	/**
	 * The oldest variants: they read no except_ext, take the real-IP headers from no engine and ask the engine to
	 * rewrite an answer only for a chunk flag that the stand-in never sets.
	 */
	private static final List<Class<?>> OLDEST = Arrays.asList(DfFilter_back.class, DfFilter_back20171121.class,
			DfFilter_back20180109.class, DfFilter_bak20180116.class);

	/**
	 * Lists 23 classes, each once, so every test that takes this source runs 23 times.
	 */
	static List<Class<?>> variants() {
		return Arrays.asList(DfFilter0626.class, DfFilter_20201229.class, DfFilter_back.class, DfFilter_back1017.class,
				DfFilter_back20171121.class, DfFilter_back20180109.class, DfFilter_bak1030.class, DfFilter_bak1031.class,
				DfFilter_bak1101.class, DfFilter_bak200218.class, DfFilter_bak20180116.class, DfFilter_bak20200303.class,
				DfFilter_bak20200619.class, DfFilter_bak20200624.class, DfFilterSv25.class, DfFilterSv25TEST.class,
				DfFilterSv25_bak20200619.class, DfFilterTest.class, DfFilterTest0527.class, DfFilterTest0618.class,
				DfFilterTest1.class, DfFilterTest2.class, DfFilterTest3.class);
	}

	@ParameterizedTest
	@MethodSource("variants")
	void passesBlocksAndHandsOnPostsUnderEachWasType(Class<? extends Filter> variant) throws Exception {
		// FilterHolder creates the filter from its class, so each variant must have a public
		// no-argument constructor.
		Server server = start(context(new FilterHolder(variant)));
		try {
			// The empty string counts as a wastype too, so each variant runs with an empty wastype
			// and with three named ones.
			for (String wasType : new String[] { "", "RESIN", "WEBLOGIC", "WEBSPHERE" }) {
				String name = variant.getSimpleName() + " wastype=" + wasType;
				writeConfig("wastype = \"" + wasType + "\"", "debug = \"0\"", "filter_encoding = \"utf-8\"",
						"except_ext = \"txt\"", "res_type = \"0\"", "use_resplcy = \"0\"");
				Reply page = get(server, "/index.html?page=1");
				assertEquals(200, page.status, name);
				// Counts occurrences by splitting with limit -1: one occurrence gives two pieces,
				// hence 1, while a page written twice gives 2 and fails.
				assertEquals(1, page.body.split("A clean page.", -1).length - 1, name + ": " + page.body);
				// %3Cscript%3E is the percent-encoded form of <script>.
				assertEquals(403, get(server, "/index.html?q=%3Cscript%3E").status, name);
				Reply redirected = get(server, "/index.html?q=../x");
				assertEquals(302, redirected.status, name);
				// String.valueOf keeps a missing Location from throwing: it becomes "null" and the
				// assertion fails with the pass's name.
				assertTrue(String.valueOf(redirected.headers.get("Location")).endsWith("/blocked.html"), name);
				Reply posted = post(server, "/echo?q=7", "application/x-www-form-urlencoded", "a=1&b=two+words");
				assertEquals(200, posted.status, name);
				// The query's q=7 and the body's fields arrive together, sorted by name, with +
				// decoded to a space.
				assertTrue(posted.body.contains("param a=1\nparam b=two words\nparam q=7\n"), name + ": " + posted.body);
				Reply xml = post(server, "/echo", "text/xml", "<a>x</a>");
				assertEquals(200, xml.status, name);
				assertTrue(xml.body.contains("body=<a>x</a>\n"), name + ": " + xml.body);
			}
		} finally {
			server.stop();
		}
	}

	@ParameterizedTest
	@MethodSource("variants")
	void runsTheApplicationOnceAndInspectsEachBodyWhole(Class<? extends Filter> variant) throws Exception {
		Server server = start(context(new FilterHolder(variant)));
		String[] clean = multipart("a title", "file body");
		String[] attack = multipart("<script>", "file body");
		try {
			for (String wasType : new String[] { "", "RESIN", "WEBLOGIC", "WEBSPHERE" }) {
				String name = variant.getSimpleName() + " wastype=" + wasType;
				writeConfig("wastype = \"" + wasType + "\"", "debug = \"0\"", "filter_encoding = \"utf-8\"",
						"except_ext = \"txt\"", "res_type = \"0\"", "use_resplcy = \"0\"");
				// a page, a JSON answer, a download, an inline one and an excepted style sheet: one run, one body
				for (String path : new String[] { "/echo?a=1", "/echo?type=application/json",
						"/echo?type=application/octet-stream", "/echo?disposition=attachment",
						"/echo?disposition=inline", "/echo.css" }) {
					// Takes a snapshot of the call count so the assertion below checks exactly one
					// application run for this request.
					int calls = EchoServlet.calls.get();
					Reply reply = get(server, path);
					assertEquals(calls + 1, EchoServlet.calls.get(), name + " " + path);
					// The echo lists the query as one param line, so /echo?a=1 expects "param
					// a=1\n". /echo.css has no query and therefore no param line, and a GET has no
					// content type, so it always gets an empty body= line.
					String param = path.contains("?") ? "param " + path.substring(path.indexOf('?') + 1) + "\n" : "";
					// The match is exact, so a second run of the application or a duplicated body
					// would add lines and fail.
					assertEquals("method=GET\nbody=\n" + param, reply.body, name + " " + path);
				}
				int calls = EchoServlet.calls.get();
				// ?fail makes the application throw; the call must still be counted exactly once.
				assertEquals(500, get(server, "/echo?fail").status, name + ": a failure of the application");
				assertEquals(calls + 1, EchoServlet.calls.get(), name + ": a failure of the application");
				Reply put = send(server, "PUT", "/echo", headers("Content-Type", "text/plain"), bytes("hello"));
				assertEquals("method=PUT\nbody=hello\n", put.body, name);
				// a referer or a path parameter excepts nothing; a listed extension does
				assertEquals(403, send(server, "GET", "/echo?q=<script>", headers("Referer", "http://localhost/a.swf"),
						null).status, name);
				// A path parameter ending in .css does not make the request count as a style sheet
				// request.
				assertEquals(403, get(server, "/echo;a.css?q=<script>").status, name);
				if (!OLDEST.contains(variant)) {
					// With except_ext = "txt", the .txt path passes despite the script in its
					// query; OLDEST classes skip this check because they read no except_ext.
					assertEquals(200, get(server, "/echo.txt?q=<script>").status, name);
				}
				// the answer is inspected (DfFilterTest1 writes the application's own; under RESIN DfFilterSv25TEST
				// captures no GET)
				if (!OLDEST.contains(variant) && variant != DfFilterTest1.class
						&& !(variant == DfFilterSv25TEST.class && wasType.equals("RESIN"))) {
					// Expects the digits after the dash on the member page to come back as
					// asterisks.
					assertTrue(get(server, "/member.html").body.contains("900101-*******"), name);
				}
				// JSON, form, chunked multipart and empty bodies, and a request without a Host
				assertEquals(403, post(server, "/echo", "application/json", "{\"q\":\"<script>\"}").status, name);
				// Mixes an ASCII % with multi-byte characters, and the echoed body must match
				// character for character.
				Reply json = post(server, "/echo", "application/json", "{\"q\":\"100% 中文中文中文中文中文\"}");
				assertEquals("method=POST\nbody={\"q\":\"100% 中文中文中文中文中文\"}\n", json.body, name);
				// A percent-encoded non-ASCII form field must pass the filter.
				assertEquals(200, post(server, "/echo", "application/x-www-form-urlencoded",
						"a=%E4%B8%AD%E6%96%87%E4%B8%AD%E6%96%87%E4%B8%AD%E6%96%87").status, name);
				Map<String, String> chunked = headers("Content-Type", clean[0], "Transfer-Encoding", "chunked");
				// A snapshot of the log, so that only lines written for this request are searched.
				String logged = engineLog();
				Reply multi = send(server, "POST", "/echo", chunked, chunked(clean[1]));
				assertTrue(multi.body.contains("part title: a title\n"), name + ": " + multi.body);
				// With debug = "0", the uploaded file's content must not appear among the new log
				// lines.
				assertFalse(engineLog().substring(logged.length()).contains("file body"), name + ": logged without debug");
				// Reuses the same chunked header map with only the Content-Type swapped, so the
				// attack takes the same path as the clean body.
				chunked.put("Content-Type", attack[0]);
				assertEquals(403, send(server, "POST", "/echo", chunked, chunked(attack[1])).status, name);
				assertEquals(200, post(server, "/echo", "text/xml", "").status, name);
				String before = engineLog();
				// An HTTP/1.0 request without a Host header must still pass, and the engine must
				// be told its URI.
				assertEquals(200, raw(server, bytes("GET /echo HTTP/1.0\r\n\r\n")).status, name);
				assertTrue(engineLog().substring(before.length()).contains(" uri=/echo result="), name);
				// the engine sees the referer, and the client address of the real-IP header named in full
				before = engineLog();
				send(server, "GET", "/echo", headers("Referer", "http://localhost/from", "Forwarded-For", "198.51.100.7"),
						null);
				String log = engineLog().substring(before.length());
				// Forwarded-For is not X-Forwarded-For, so the logged address stays the socket's,
				// and the referer is logged.
				assertTrue(log.contains("ip=127.0.0.1 ") && log.contains(" referer=http://localhost/from"), name + log);
				before = engineLog();
				send(server, "GET", "/echo", headers("X-Forwarded-For", "203.0.113.9"), null);
				log = engineLog().substring(before.length());
				// Only X-Forwarded-For replaces the logged address, and for the OLDEST classes it
				// does not.
				assertTrue(log.contains(OLDEST.contains(variant) ? "ip=127.0.0.1 " : "ip=203.0.113.9 "), name + log);
			}
		} finally {
			server.stop();
		}
	}

	/** A mobile request, then a desktop one that names its charset: the desktop one keeps its charset. */
	@ParameterizedTest
	@CsvSource({ "DfFilter_20201229, utf-8", "DfFilterTest1, utf-8", "DfFilterTest, utf-8_", "DfFilterTest2, utf-8_",
			"DfFilterTest3, utf-8_", "DfFilterSv25_bak20200619, utf-8_" })
	void aDesktopRequestAfterAMobileOneKeepsItsCharset(String variant, String filterEncoding) throws Exception {
		// Each CSV row must name a class in com.df.filter by its simple name; the second column
		// goes into filter_encoding exactly as given.
		@SuppressWarnings("unchecked")
		Class<? extends Filter> filter = (Class<? extends Filter>) Class.forName("com.df.filter." + variant);
		Server server = start(context(new FilterHolder(filter)));
		try {
			writeConfig("wastype = \"\"", "debug = \"0\"", "filter_encoding = \"" + filterEncoding + "\"",
					"except_ext = \"txt\"", "res_type = \"0\"", "use_resplcy = \"0\"");
			// The mobile request goes first; its reply is not checked.
			send(server, "GET", "/echo", headers("User-Agent", "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0)"), null);
			// %E9 is a single byte, which reads as é only when decoded as ISO-8859-1, the charset
			// this request names.
			Reply desktop = post(server, "/echo", "application/x-www-form-urlencoded; charset=ISO-8859-1", "a=%E9");
			assertTrue(desktop.body.contains("param a=\u00e9\n"), variant + ": " + desktop.body);
		} finally {
			server.stop();
		}
	}

	/** The response of a held request keeps its request's encoding while another request names its own. */
	@ParameterizedTest
	@ValueSource(classes = { DfFilter_20201229.class })
	void eachRequestKeepsItsOwnEncodingWhileAnotherRuns(Class<? extends Filter> variant) throws Exception {
		Server server = start(context(new FilterHolder(variant)));
		try {
			writeConfig("wastype = \"\"", "debug = \"0\"", "filter_encoding = \"utf-8\"", "except_ext = \"txt\"",
					"res_type = \"1\"", "use_resplcy = \"0\"");
			// The other request names ISO-8859-1 while the held one waits in the application; the
			// held answer must still carry utf-8 from filter_encoding.
			Reply held = getHeldWhile(server, () -> post(server, "/echo", "text/plain; charset=ISO-8859-1", "other"));
			assertEquals("held", held.body);
			// Lower-cased, so the charset matches whatever case the response uses.
			assertEquals("text/plain;charset=utf-8", held.headers.get("Content-Type").toLowerCase(), variant.getName());
		} finally {
			server.stop();
		}
	}

	static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}
}
