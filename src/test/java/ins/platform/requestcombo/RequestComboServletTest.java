/*
 * Runs the servlet setup from the real web.xml in an embedded Jetty server whose webapp root is a
 * temporary folder, and checks what it answers over HTTP. start writes the fixture files, starts
 * the server on a free port and records the base URL. Each test sends requests through call, which
 * returns the status, content type and body. The tests check ordered concatenation with the right
 * content type, minification on /combo-min, a 500 without file content for disallowed names, empty
 * answers for empty queries, and cache refresh by modification time.
 */
package ins.platform.requestcombo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the real web.xml in an embedded Jetty, over a temporary webapp root, and calls it over HTTP.
 */
public class RequestComboServletTest {

	/**
	 * Local names and newlines in this script let the minification test see that they were
	 * removed.
	 */
	private static final String A = "function add(first, second) {\n\tvar total = first + second;\n\treturn total;\n}\n";
	private static final String B = "var greeting = \"中文\";\n";
	private static final String X = "body { color: red; }\n";

	/**
	 * The rule creates the folder before start runs and deletes it after the class finishes.
	 */
	@ClassRule
	public static TemporaryFolder root = new TemporaryFolder();
	private static Server server;
	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		write("js/a.js", A);
		write("js/b.js", B);
		write("css/x.css", X);
		// These two files hold the marker "hidden", which the refusal test must never find in any
		// response body.
		write("js/a.txt", "hidden");
		write("secret.js", "hidden");
		server = new Server(0);
		WebAppContext webapp = new WebAppContext();
		// This path is relative to the working directory, so the tests must run from the project
		// root.
		webapp.setDescriptor("src/main/webapp/WEB-INF/web.xml");
		webapp.setResourceBase(root.getRoot().getCanonicalPath());
		webapp.setContextPath("/");
		server.setHandler(webapp);
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	private static File write(String name, String text) throws IOException {
		File file = new File(root.getRoot(), name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** Answers the status, the content type and the body read as UTF-8. */
	private static String[] call(String method, String path) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
		conn.setRequestMethod(method);
		int status = conn.getResponseCode();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// HttpURLConnection throws from getInputStream for error statuses, so bodies of 400 and
		// above are read from getErrorStream.
		try (InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
			byte[] buff = new byte[8192];
			for (int n; (n = in.read(buff)) != -1;) {
				body.write(buff, 0, n);
			}
		}
		return new String[] { String.valueOf(status), conn.getContentType(), body.toString("UTF-8") };
	}

	@Test
	public void combinesFilesInOrderWithTheirContentType() throws Exception {
		String[] js = call("GET", "/combo?js/a.js&js/b.js");
		assertEquals("200", js[0]);
		assertTrue(js[1], js[1].startsWith("application/x-javascript"));
		assertEquals(A + B, js[2]);

		String[] css = call("POST", "/combo?css/x.css");
		assertTrue(css[1], css[1].startsWith("text/css"));
		assertEquals(X, css[2]);
	}

	@Test
	public void minifiesScriptsWhenCompressIsOn() throws Exception {
		String body = call("GET", "/combo-min?js/a.js")[2];
		assertTrue(body, body.startsWith("function add("));
		// The local names first and total must be gone and so must every newline, while the CSS
		// below passes through unchanged.
		assertFalse(body, body.contains("total") || body.contains("first") || body.contains("\n"));
		assertEquals(X, call("GET", "/combo-min?css/x.css")[2]);
	}

	@Test
	public void refusesNamesOutsideTheRulesAndAnswersAnEmptyQueryWithNothing() throws Exception {
		for (String path : new String[] { "/combo?js/a.txt", "/combo?secret.js", "/combo?js/../secret.js",
				"/combo-min?secret.js" }) {
			String[] answer = call("GET", path);
			assertEquals(path, "500", answer[0]);
			assertFalse(path, answer[2].contains("hidden"));
		}
		// Both forms carry no file names.
		for (String path : new String[] { "/combo", "/combo?" }) {
			String[] empty = call("GET", path);
			assertEquals(path, "200", empty[0]);
			assertEquals(path, "", empty[2]);
		}
	}

	@Test
	public void servesTheCachedComboUntilAFileIsModifiedLater() throws Exception {
		File file = write("js/c.js", "var version = 1;");
		// A fixed timestamp lets the rewrite below keep the same modification time, so the cached
		// version 1 should still be served.
		long time = 1500000000000L;
		file.setLastModified(time);
		assertEquals(A + "var version = 1;", call("GET", "/combo?js/a.js&js/c.js")[2]);

		write("js/c.js", "var version = 2;");
		// Writing the file moved its modification time forward, so it is set back here.
		file.setLastModified(time);
		assertEquals(A + "var version = 1;", call("GET", "/combo?js/a.js&js/c.js")[2]);

		// Setting the time 10 seconds later makes the file newer than the cached combo, so version
		// 2 must appear.
		file.setLastModified(time + 10000);
		assertEquals(A + "var version = 2;", call("GET", "/combo?js/a.js&js/c.js")[2]);
	}
}
