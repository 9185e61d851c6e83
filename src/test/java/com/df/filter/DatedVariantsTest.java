package com.df.filter;

import static com.df.FilterHarness.context;
import static com.df.FilterHarness.get;
import static com.df.FilterHarness.post;
import static com.df.FilterHarness.start;
import static com.df.FilterHarness.writeConfig;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.servlet.Filter;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.df.FilterHarness.Reply;

/** Every dated variant of the inspection filter, registered on /* in front of the stand-in application. */
class DatedVariantsTest {

	/** Variants that hand a text or XML POST on in the wrapper that read its body. */
	private static final List<Class<?>> TEXT_BODY_WRAPPED = Arrays.asList(DfFilterTest.class, DfFilterTest2.class,
			DfFilterTest3.class, DfFilterSv25TEST.class, DfFilter_bak20200619.class, DfFilterSv25_bak20200619.class);

	@ParameterizedTest
	@ValueSource(classes = { DfFilter0626.class, DfFilter_20201229.class, DfFilter_back.class,
			DfFilter_back1017.class, DfFilter_back20171121.class, DfFilter_back20180109.class,
			DfFilter_bak1030.class, DfFilter_bak1031.class, DfFilter_bak1101.class, DfFilter_bak200218.class,
			DfFilter_bak20180116.class, DfFilter_bak20200303.class, DfFilter_bak20200619.class,
			DfFilter_bak20200624.class, DfFilterSv25.class, DfFilterSv25TEST.class,
			DfFilterSv25_bak20200619.class, DfFilterTest.class, DfFilterTest0527.class, DfFilterTest0618.class,
			DfFilterTest1.class, DfFilterTest2.class, DfFilterTest3.class })
	void passesBlocksAndHandsOnPostsUnderEachWasType(Class<? extends Filter> variant) throws Exception {
		Server server = start(context(new FilterHolder(variant)));
		try {
			for (String wasType : new String[] { "", "RESIN", "WEBLOGIC", "WEBSPHERE" }) {
				String name = variant.getSimpleName() + " wastype=" + wasType;
				writeConfig("wastype = \"" + wasType + "\"", "debug = \"0\"", "filter_encoding = \"utf-8\"",
						"except_ext = \"txt\"", "res_type = \"0\"", "use_resplcy = \"0\"");
				Reply page = get(server, "/index.html?page=1");
				assertEquals(200, page.status, name);
				assertEquals(1, page.body.split("A clean page.", -1).length - 1, name + ": " + page.body);
				assertEquals(403, get(server, "/index.html?q=%3Cscript%3E").status, name);
				Reply redirected = get(server, "/index.html?q=../x");
				assertEquals(302, redirected.status, name);
				assertTrue(String.valueOf(redirected.headers.get("Location")).endsWith("/blocked.html"), name);
				Reply posted = post(server, "/echo?q=7", "application/x-www-form-urlencoded", "a=1&b=two+words");
				assertEquals(200, posted.status, name);
				assertTrue(posted.body.contains("param a=1\nparam b=two words\nparam q=7\n"), name + ": " + posted.body);
				if (TEXT_BODY_WRAPPED.contains(variant)) {
					Reply xml = post(server, "/echo", "text/xml", "<a>x</a>");
					assertEquals(200, xml.status, name);
					assertTrue(xml.body.contains("body=<a>x</a>\n"), name + ": " + xml.body);
				}
			}
		} finally {
			server.stop();
		}
	}
}
