/*
 * Runs DfFilter_BASE and two logging filters in an embedded server and checks, through the /echo
 * servlet, that the application still reads each body after the filter. The bodies cover
 * multipart, urlencoded, JSON, a POST with no content type and a chunked multipart. The logging
 * test captures System.out to check what the filters print.
 */
package com.df.filter;

import static com.df.FilterHarness.chunked;
import static com.df.FilterHarness.context;
import static com.df.FilterHarness.get;
import static com.df.FilterHarness.headers;
import static com.df.FilterHarness.multipart;
import static com.df.FilterHarness.post;
import static com.df.FilterHarness.send;
import static com.df.FilterHarness.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.junit.jupiter.api.Test;

import com.df.FilterHarness.Reply;

/** The filters that read the body and pass it on, or only log and pass on. */
class PlainFiltersTest {

	@Test
	void baseFilterReadsEachBodyAndTheApplicationStillGetsIt() throws Exception {
		Server server = start(context(new FilterHolder(DfFilter_BASE.class)));
		try {
			String[] form = multipart("a title", "file body");
			Reply multi = post(server, "/echo", form[0], form[1]);
			assertTrue(multi.body.contains("part title: a title\npart upload file=a.txt: file body\n"), multi.body);
			Reply urlencoded = post(server, "/echo", "application/x-www-form-urlencoded", "a=1&b=two+words");
			assertTrue(urlencoded.body.contains("param a=1\nparam b=two words\n"), urlencoded.body);
			Reply json = post(server, "/echo", "application/json", "{\"a\":[1,2]}");
			assertTrue(json.body.contains("body={\"a\":[1,2]}\n"), json.body);
			assertEquals(200, get(server, "/index.html?q=1").status);
			// Passing null headers means this POST carries no Content-Type at all.
			Reply untyped = send(server, "POST", "/echo", null, "plain".getBytes(StandardCharsets.UTF_8));
			assertTrue(untyped.body.contains("body=plain\n"), untyped.body);
			// A chunked body has no Content-Length, so its size is known only once it is read to
			// the end.
			Reply chunkedMulti = send(server, "POST", "/echo", headers("Content-Type", form[0], "Transfer-Encoding",
					"chunked"), chunked(form[1]));
			assertTrue(chunkedMulti.body.contains("part title: a title\npart upload file=a.txt: file body\n"),
					chunkedMulti.body);
		} finally {
			server.stop();
		}
	}

	@Test
	void loggingFiltersPassRequestsOnAndReadTheirInitParam() throws Exception {
		FilterHolder twoFilter = new FilterHolder(DfFilterTest0618_1.class);
		// The printed line checked at the end must carry this value.
		twoFilter.setInitParameter("en", "EUC-KR");
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Auto-flush and UTF-8 send each println straight to the buffer, which is decoded with the
		// same charset below.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			for (FilterHolder filter : new FilterHolder[] { new FilterHolder(TestFilter.class), twoFilter }) {
				Server server = start(context(filter));
				try {
					assertTrue(get(server, "/index.html").body.contains("A clean page."));
					Reply posted = post(server, "/echo", "application/x-www-form-urlencoded", "a=1");
					assertTrue(posted.body.contains("param a=1\n"), posted.body);
				} finally {
					server.stop();
				}
			}
		} finally {
			// Restoring System.out in finally keeps a failed run from leaving later tests printing
			// into the buffer.
			System.setOut(out);
		}
		assertTrue(printed.toString("UTF-8").contains("doFilter !!!!!!!!!!!!!! "));
		assertTrue(printed.toString("UTF-8").contains("......... two EUC-KR"), printed.toString("UTF-8"));
	}
}
