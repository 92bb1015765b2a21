package org.ow2.jasmine.monitoring.eos.rules.common.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ExportRulePackagesServletTest {

	/**
	 * Each package's source text is what its exported .drl entry must contain.
	 */
	private static final String TWO_PACKAGES = "<packages>\n"
			+ "\t<package><name>alarms</name><source>package alarms</source></package>\n"
			+ "\t<package><name>load</name><source>package load</source></package>\n</packages>";

	/** Posts the form to the servlet and returns the file that its response names */
	private File post(String packages, String output) throws Exception {
		HttpServletRequest req = mock(HttpServletRequest.class);
		when(req.getParameter("packages")).thenReturn(packages);
		when(req.getParameter("output")).thenReturn(output);
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		HttpServletResponse res = mock(HttpServletResponse.class);
		// Every byte the servlet writes lands in body. isReady and setWriteListener are filled in
		// only because ServletOutputStream declares them abstract.
		when(res.getOutputStream()).thenReturn(new ServletOutputStream() {
			public void write(int b) {
				body.write(b);
			}

			public boolean isReady() {
				return true;
			}

			public void setWriteListener(WriteListener listener) {
			}
		});
		new ExportRulePackagesServlet().doPost(req, res);
		Document response = (Document) ExportRulePackagesServlet.ConvertStringToNode(body.toString());
		// If the response holds no file element, item(0) is null and this line throws
		// NullPointerException.
		return new File(((Element) response.getElementsByTagName("file").item(0)).getAttribute("path"));
	}

	private static Map<String, String> entries(File archive) throws Exception {
		Map<String, String> entries = new HashMap<String, String>();
		try (ZipFile zip = new ZipFile(archive)) {
			for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				// The delimiter \A matches only at the start of input, so next() returns the whole
				// entry. An empty entry yields no token and maps to "".
				try (Scanner in = new Scanner(zip.getInputStream(entry)).useDelimiter("\\A")) {
					// The trailing underscore-digit suffix is dropped so entries can be looked up
					// by fixed names, e.g. "rules/load_1_2.drl" becomes "rules/load.drl".
					entries.put(entry.getName().replaceAll("_[-_0-9]+\\.drl$", ".drl"), in.hasNext() ? in.next() : "");
				}
			}
		}
		return entries;
	}

	@Test
	public void bundleHoldsThePrototypeAndTheRules() throws Exception {
		File jar = post(TWO_PACKAGES, "bundle");
		assertTrue(jar.getName().matches("rules-bundle_.*\\.jar"));
		Map<String, String> entries = entries(jar);
		// (?s) lets . cross line ends; the symbolic name must be digits followed by the rules
		// package name, on a line ending in LF or CRLF.
		assertTrue(entries.get("META-INF/MANIFEST.MF").matches(
				"(?s).*\nBundle-SymbolicName: \\d+org\\.ow2\\.jasmine\\.monitoring\\.eos\\.rules\r?\n.*"));
		assertEquals("package alarms", entries.get("rules/alarms.drl"));
		assertEquals("package load", entries.get("rules/load.drl"));
	}

	@Test
	public void severalPackagesGiveAZipOfDrlFiles() throws Exception {
		File zip = post(TWO_PACKAGES, "drl");
		assertTrue(zip.getName().matches("DRL_packages_.*\\.zip"));
		Map<String, String> entries = entries(zip);
		// Exactly two entries, so the drl zip carries no manifest.
		assertEquals(2, entries.size());
		assertEquals("package alarms", entries.get("alarms.drl"));
		assertEquals("package load", entries.get("load.drl"));
	}

	@Test
	public void onePackageGivesItsDrlFileInTheTemporaryDirectory() throws Exception {
		// The name carries "../x/", yet the file must come out directly in tmpdir/EoS.temp with
		// only "b" kept in its name.
		File drl = post("<packages><package><name>../x/b</name><source>rule \"r\" end</source></package></packages>",
				"drl");
		assertEquals(new File(System.getProperty("java.io.tmpdir"), "EoS.temp"), drl.getParentFile());
		assertTrue(drl.getName().matches("b_.*\\.drl"));
		assertEquals("rule \"r\" end", new String(Files.readAllBytes(drl.toPath())));
	}

	@Test(expected = ServletException.class)
	public void requestWithoutOutputFails() throws Exception {
		post(TWO_PACKAGES, null);
	}
}
