/*
 * Serves GET and POST alike by splitting the query string on "&" into file paths, checking each
 * one, and returning their contents joined into one response, with JavaScript optionally minified
 * by YUI Compressor. Each name must end in .css or .js, start with a configured prefix and contain
 * no ".." segment. Combined text is cached per query string in cacheMap. checkUpdate runs before
 * the cache lookup and compares each file's modification time with timeStampMap, evicting every
 * cached combo whose key mentions a changed file. The content type follows the suffix of the last
 * file listed.
 */
package ins.platform.requestcombo;

import com.yahoo.platform.yui.compressor.JavaScriptCompressor;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;

/**
 * Combines the js/css files named in the query string into one response.
 */
@SuppressWarnings("serial")
public class RequestComboServlet extends HttpServlet {

	private static final Log logger = LogFactory.getLog(RequestComboServlet.class);
	/**
	 * With no validPrefix init parameter this stays empty, so checkValid rejects every file.
	 */
	private String[] validPrefix = new String[0]; // default is invalid
	private Boolean isCompress = false;// default is not compress file
	/**
	 * Maps each file name as written in the query to the last-modified time last seen for it.
	 */
	private Map<String, Long> timeStampMap = new ConcurrentHashMap<String, Long>();
	private Map<String, String> cacheMap = new ConcurrentHashMap<String, String>();

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		String validParam = config.getInitParameter("validPrefix");
		if (validParam != null) {
			// Entries are not trimmed, so a space after a comma becomes part of that prefix.
			validPrefix = validParam.split(",");
		}
		String isCompressStr = config.getInitParameter("isCompress");
		if (isCompressStr != null) {
			// Any value other than a case-insensitive "true" gives false.
			isCompress = Boolean.parseBoolean(isCompressStr);
		}
	}

	/**
	 * @see HttpServlet#HttpServlet()
	 */
	public RequestComboServlet() {
		super();
	}

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		this.doPost(req, resp);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// route ~ /?xxx.js&xx.js
		String url = req.getQueryString();
		resp.setContentType("text/html;charset=UTF-8");
		// An absent or empty query gets an empty text/html response.
		if (null == url || "".equals(url)) {
			return;
		}
		// strip encoded spaces from the file names
		url = url.replace("%20", "");
		String[] files = url.split("&");
		// Throws on the first bad name, before any file is read or cached.
		checkValid(resp, files);
		// setContentType without a charset drops the UTF-8 set above in some containers
		resp.setCharacterEncoding("UTF-8");
		checkUpdate(req, files);
		// The cache key is the query string with %20 removed, so the same files listed in another
		// order get their own entry. The combo is read once, as another request may evict it.
		String combo = cacheMap.get(url);
		if (combo == null) {
			try {
				combo = createComboFile(req, url, files);
			} catch (Exception e) {
				// Only the message is kept; the original exception is not attached as the cause.
				throw new IOException(e.getMessage());
			}
		}

		// write String and flush
		Writer writer = resp.getWriter();
		writer.write(combo);
		writer.flush();
		writer.close();
	}

	/**
	 * A missing file reports lastModified 0, so its first entry is 0.
	 */
	private void checkUpdate(HttpServletRequest req, String[] files) {
		for (String filename : files) {
			File file = new File(req.getRealPath(filename));
			Long time = file.lastModified();

			if (timeStampMap.containsKey(filename)) {
				Long cacheTime = timeStampMap.get(filename);
				// Only a newer time evicts. For example, recorded 1000 and now 2000 stores 2000
				// and clears each combo naming the file. A first sighting only records the time.
				if (cacheTime < time) {
					timeStampMap.put(filename, time);
					// if file was updated, clear the cache contain the file.
					clearCacheContainFile(filename);
				}
			} else {
				timeStampMap.put(filename, time);
			}
		}
	}

	/**
	 * Matching is by substring, so evicting "a.js" also drops keys that contain "aa.js".
	 * ConcurrentHashMap lets entries be removed while its key iterator is in use.
	 */
	private void clearCacheContainFile(String file) {
		Iterator<String> it = cacheMap.keySet().iterator();
		while (it.hasNext()) {
			String url = it.next();
			if (url.indexOf(file) > -1) {
				cacheMap.remove(url);
			}
		}
	}

	private void checkValid(HttpServletResponse resp, String[] files) {
		boolean canCombo = false;
		for (String fileName : files) {
			// Each name overwrites the type, so "lib/a.css&lib/b.js" is served as
			// application/x-javascript.
			if (fileName.endsWith(".css")) {
				resp.setContentType("text/css");
			} else if (fileName.endsWith(".js")) {
				resp.setContentType("application/x-javascript");
			} else {
				throw new IllegalArgumentException("Unsupport file type");
			}

			canCombo = false;
			for (int i = 0; i < validPrefix.length; i++) {
				if (fileName.startsWith(validPrefix[i])) {
					canCombo = true;
					break;
				}
			}
			if (!canCombo || hasParentSegment(fileName)) {
				throw new IllegalArgumentException("File can't visible.");
			}
		}
	}

	/**
	 * Splits on / or \ and trims each part, so "lib/../x.js" yields "lib", "..", "x.js" and
	 * returns true.
	 */
	private static boolean hasParentSegment(String fileName) {
		for (String segment : fileName.split("[/\\\\]")) {
			if ("..".equals(segment.trim())) {
				return true;
			}
		}
		return false;
	}

	private String createComboFile(HttpServletRequest req, String url,
			String[] files) throws Exception {
		StringBuilder sb = new StringBuilder(32000);
		for (String fileName : files) {
			// only JavaScript is compressed: a stylesheet is combined as it is
			if (isCompress && !fileName.endsWith(".css")) {
				// A null charset makes compressFile fall back to file.encoding, then UTF-8.
				compressFile(sb, req.getRealPath(fileName), null, false);
			} else {
				sb.append(read(req.getRealPath(fileName)));
			}
		}
		String combo = sb.toString();
		cacheMap.put(url, combo);
		return combo;
	}

	/**
	 * read file from HD to memory
	 */
	private String read(String fileName) throws Exception {
		File file = new File(fileName);
		String fileContent = "";
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			// An empty file returns "" without building a buffer.
			if (in.available() < 1) {
				return fileContent;
			}
			byte[] buff = new byte[8192];
			// The result starts at the size available() gives when the file is opened, and grows
			// if the file does.
			ByteArrayOutputStream result = new ByteArrayOutputStream(in.available());
			BufferedInputStream inBuf = null;
			try {
				inBuf = new BufferedInputStream(in);
				for (int nch; (nch = inBuf.read(buff, 0, buff.length)) != -1;) {
					result.write(buff, 0, nch);
				}
			} finally {
				if (inBuf != null) {
					inBuf.close();
				}
			}
			// Decodes with the platform default charset, not the UTF-8 used for the response.
			fileContent = new String(result.toByteArray());
		} finally {
			if (in != null) {
				in.close();
			}
		}

		return fileContent;
	}

	/**
	 * compress file use yui-compressor
	 */
	private void compressFile(StringBuilder sb, String fileName,
			String charset, boolean verbose) throws Exception {
		StringWriter s = new StringWriter();
		// determine charset
		if (charset == null || !Charset.isSupported(charset)) {
			charset = System.getProperty("file.encoding");
			if (charset == null) {
				charset = "UTF-8";
			}
			if (verbose) {
				logger.debug("\n[INFO] Using charset " + charset);
			}
		}

		// open files
		Reader in = null;
		try {
			in = new InputStreamReader(new FileInputStream(fileName),
					charset);

			// process JavaScript
			JavaScriptCompressor compressor = new JavaScriptCompressor(
					in, new ErrorReporter() {
						public void warning(String message, String sourceName,
								int line, String lineSource, int lineOffset) {
							if (line < 0) {
								logger.warn("\n[WARNING] " + message);
							} else {
								logger.warn("\n[WARNING] " + line + ':'
										+ lineOffset + ':' + message);
							}
						}

						public void error(String message, String sourceName,
								int line, String lineSource, int lineOffset) {
							if (line < 0) {
								logger.error("\n[ERROR] " + message);
							} else {
								logger.error("\n[ERROR] " + line + ':'
										+ lineOffset + ':' + message);
							}
						}

						// Logs the failure as an error. The returned exception ends the
						// compression, and doPost rethrows it as an IOException.
						public EvaluatorException runtimeError(
								String message, String sourceName, int line,
								String lineSource, int lineOffset) {
							error(message, sourceName, line, lineSource,
									lineOffset);
							return new EvaluatorException(message);
						}
					});
			// The compressor parses the whole source in its constructor, so the reader can close
			// here. Setting it to null stops the finally block from closing it again.
			in.close();
			in = null;
			// Breaks lines after 50000 columns and renames local variables. Semicolons are not
			// preserved, and optimizations stay on.
			compressor.compress(s, 50000, true, verbose, false, false);
			sb.append(s.getBuffer());
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}
}
