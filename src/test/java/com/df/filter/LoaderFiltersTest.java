/*
 * Runs each loader filter class in an embedded Jetty server against a module jar copied into a
 * fixed lib folder, and runs the two listener classes against the java.ext.dirs property. Before
 * each filter run, the test writes a settings file that names the jar, moves the jar's
 * modification time forward, and then checks the status code each request gets. The listener tests
 * point java.ext.dirs at a temporary folder and check that one jar is copied on the first start
 * and left alone on the second.
 */
package com.df.filter;

import static com.df.FilterHarness.context;
import static com.df.FilterHarness.get;
import static com.df.FilterHarness.start;
import static com.df.FilterHarness.writeConfig;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import javax.servlet.Filter;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextListener;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.df.FilterHarness.Reply;

/** The loader filters over the module stand-in in the lib folder, and the listeners that prepare the JVM. */
class LoaderFiltersTest {

	/**
	 * An absolute folder outside the build, so these tests need write access there, and the jars
	 * copied into it stay after the run.
	 */
	static final File LIB = new File("/usr/local/deepfinder/lib");
	static final File MODULE = new File(LIB, "DfFilterJNew.jar");
	/**
	 * Both loader tests share this value and add 2000 ms before each filter run, so each run sets
	 * a time no earlier run set. With eleven runs in all, the last time is 500000 - 22000 = 478000
	 * ms before class load.
	 */
	static long jarTime = System.currentTimeMillis() - 500000;

	static String previousExtDirs;

	@BeforeAll
	static void keepExtDirs() {
		previousExtDirs = System.getProperty("java.ext.dirs");
	}

	@AfterAll
	static void restoreExtDirs() {
		// System.setProperty rejects a null value, so a property that was absent is cleared
		// instead.
		if (previousExtDirs == null) {
			System.clearProperty("java.ext.dirs");
		} else {
			System.setProperty("java.ext.dirs", previousExtDirs);
		}
	}

	@Test
	void eachLoaderFilterPassesBlocksAndRedirectsThroughTheModule() throws Exception {
		LIB.mkdirs();
		// REPLACE_EXISTING overwrites a jar left by an earlier run instead of failing.
		Files.copy(new File("target/module/DfFilterJNew.jar").toPath(), MODULE.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		Class<?>[] filters = { DfFilterJ.class, DfFilterJ190411.class, DfFilterJ_1mod.class,
				DfFilterJ_back190503.class, DfFilterJ_win.class, DfFilterJfish.class };
		for (Class<?> filter : filters) {
			// each filter sees a new config and a new jar, and so loads the module itself
			writeConfig("debug = \"0\"", "filter_encoding = \"UTF-8\"", "jarfile = \"" + MODULE.getPath() + "\"");
			jarTime += 2000;
			MODULE.setLastModified(jarTime);
			@SuppressWarnings("unchecked")
			Server server = start(context(new FilterHolder((Class<? extends Filter>) filter)));
			try {
				String name = filter.getSimpleName();
				Reply clean = get(server, "/index.html?page=1");
				assertEquals(200, clean.status, name);
				assertTrue(clean.body.contains("A clean page."), name + ": " + clean.body);
				// %3Cscript%3E decodes to <script>, which DfFilterModule.inspector maps to action
				// 3; the test expects the filter to answer that with 403.
				assertEquals(403, get(server, "/index.html?q=%3Cscript%3E").status, name);
				// The ../ in the query gives action 4 with /blocked.html as redirectStr, so a 302
				// to that path is expected.
				Reply redirect = get(server, "/index.html?file=../../etc/passwd");
				assertEquals(302, redirect.status, name);
				assertTrue(redirect.headers.get("Location").endsWith("/blocked.html"), name);
			} finally {
				// Stopping in finally keeps a failed assertion from leaving this server running
				// while the next filter starts.
				server.stop();
			}
		}
	}

	@Test
	void aModuleThatDoesNotLoadIsReportedAsAnError() throws Exception {
		LIB.mkdirs();
		// a jar of the lib folder that names a module class that no jar holds
		File broken = new File(LIB, "DfFilterJNewBroken.jar");
		// The copy has the same content as the good jar under another name, so the expected 500
		// comes from the file name alone.
		Files.copy(new File("target/module/DfFilterJNew.jar").toPath(), broken.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		try {
			for (Class<?> filter : new Class<?>[] { DfFilterJ.class, DfFilterJ190411.class, DfFilterJ_1mod.class,
					DfFilterJ_back190503.class, DfFilterJfish.class }) {
				writeConfig("debug = \"0\"", "filter_encoding = \"UTF-8\"", "jarfile = \"" + broken.getPath() + "\"");
				jarTime += 2000;
				broken.setLastModified(jarTime);
				@SuppressWarnings("unchecked")
				Server server = start(context(new FilterHolder((Class<? extends Filter>) filter)));
				try {
					assertEquals(500, get(server, "/index.html").status, filter.getSimpleName());
				} finally {
					server.stop();
				}
			}
		} finally {
			// Deleting the broken jar in finally keeps it out of the shared lib folder for later
			// runs.
			broken.delete();
		}
	}

	@Test
	void aSettingsLineWithoutAValueIsRead() throws Exception {
		LIB.mkdirs();
		Files.copy(new File("target/module/DfFilterJNew.jar").toPath(), MODULE.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		// The second line starts with # and has no = value; the 403 below shows the filter still
		// read the lines around it and loaded the jar.
		writeConfig("debug = \"0\"", "# filter_encoding: see below", "filter_encoding = \"UTF-8\"",
				"jarfile = \"" + MODULE.getPath() + "\"");
		Server server = start(context(new FilterHolder(DfFilterJ190411.class)));
		try {
			assertEquals(200, get(server, "/index.html").status);
			assertEquals(403, get(server, "/index.html?q=%3Cscript%3E").status);
		} finally {
			server.stop();
		}
	}

	@Test
	void listenersStartWithoutExtensionFolders() throws Exception {
		System.clearProperty("java.ext.dirs");
		for (Class<? extends ServletContextListener> listener : Arrays.asList(DfFilterJ_listener.class,
				DfFilterJ_listener2.class)) {
			ServletContextHandler context = context(null);
			context.addEventListener(listener.getDeclaredConstructor().newInstance());
			Server server = start(context);
			try {
				assertEquals(200, get(server, "/index.html").status, listener.getSimpleName());
			} finally {
				server.stop();
			}
		}
	}

	/**
	 * Starts a context with a fresh listener and expects exactly one file in extDir, then stamps
	 * that file with a fixed time. It then starts a second context with another fresh instance and
	 * takes the unchanged time as proof that nothing was copied again.
	 */
	static File startTwiceWithExtDir(Class<? extends ServletContextListener> listener, Path extDir)
			throws Exception {
		System.setProperty("java.ext.dirs", extDir.toString());
		ServletContextHandler context = context(null);
		context.addEventListener(listener.getDeclaredConstructor().newInstance());
		start(context).stop();
		File[] copied = extDir.toFile().listFiles();
		assertEquals(1, copied.length);
		copied[0].setLastModified(1000000000000L);
		ServletContextHandler again = context(null);
		again.addEventListener(listener.getDeclaredConstructor().newInstance());
		start(again).stop();
		assertEquals(1000000000000L, copied[0].lastModified(), "nothing is copied on the second start");
		return copied[0];
	}

	/**
	 * The jar holding the servlet API classes this test runs with; toURI turns escapes such as %20
	 * back into path characters.
	 */
	static File servletApiJar() throws Exception {
		return new File(ServletContext.class.getProtectionDomain().getCodeSource().getLocation().toURI());
	}

	@Test
	void listenerCopiesTheServletApiJarOfTheContainer(@TempDir Path extDir) throws Exception {
		File copied = startTwiceWithExtDir(DfFilterJ_listener.class, extDir);
		assertEquals(servletApiJar().getName(), copied.getName());
		assertEquals(servletApiJar().length(), copied.length());
	}

	@Test
	void listener2CopiesTheServletApiJarOfTheLibFolder(@TempDir Path extDir) throws Exception {
		LIB.mkdirs();
		File installed = new File(LIB, "servlet-api.jar");
		// The lib copy has the same content as the container's jar, so only the name
		// servlet-api.jar shows which jar the listener took.
		Files.copy(servletApiJar().toPath(), installed.toPath(), StandardCopyOption.REPLACE_EXISTING);
		File copied = startTwiceWithExtDir(DfFilterJ_listener2.class, extDir);
		assertEquals("servlet-api.jar", copied.getName());
		assertEquals(installed.length(), copied.length());
	}
}
