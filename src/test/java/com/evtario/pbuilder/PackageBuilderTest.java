/*
 * Runs PackageBuilder end to end and checks its output files, then checks how it fails when called
 * with no argument. The first test writes a config file into a temporary folder, points the
 * PropertyFile system property at it and builds two packages from the skeleton folder in the
 * working directory. It then checks the log, the filled-in ADI.XML and the copied DTD, and
 * validates the XML. It also waits for the symbolic links back to the skeleton media. The second
 * test runs main in a child JVM.
 */
package com.evtario.pbuilder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class PackageBuilderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void buildsPackagesFromTheConfiguredSkeleton() throws Exception {
		// The folder name contains a space, so every path written to the config and the log is
		// checked with a space in it.
		File dest = tmp.newFolder("mi grate");
		// The path is relative to the working directory, so the test must run from a directory
		// that holds a skeleton folder; making it absolute fixes the link targets checked below.
		Path skeleton = new File("skeleton").getAbsoluteFile().toPath();
		File conf = tmp.newFile("PackageBuilder.conf");
		try (FileWriter w = new FileWriter(conf)) {
			// With startnum=999 and two packages the numbers cross from three to four digits:
			// Package999 and Package1000 are built, and Package1001 must not be.
			w.write("destination=" + dest + "\nfilesourcedir=" + skeleton + "\nstartnum=999\n"
				+ "moviefilesize=700\nmoviefilechecksum=701\npreviewfilesize=800\npreviewfilechecksum=801\n"
				+ "posterfilesize=900\nposterfilechecksum=901\n"
				+ "licensewindowstart=2026-01-01\nlicensewindowend=2026-12-31\n");
		}
		// This is a JVM-wide property and stays set after the test.
		System.setProperty("PropertyFile", conf.getPath());

		new PackageBuilder(2).run();

		// The log holds one line per package in build order: the name, a tab, then the full path.
		assertEquals(Arrays.asList("Package999\t" + dest + "/Package999", "Package1000\t" + dest + "/Package1000"),
			Files.readAllLines(dest.toPath().resolve("PackageBuilder.log")));
		assertFalse(new File(dest, "Package1001").exists());

		Path pkg = dest.toPath().resolve("Package1000");
		String adi = new String(Files.readAllBytes(pkg.resolve("ADI.XML")), "UTF-8");
		for (String left : new String[] { "_ASSET_", "PACKAGE_NAME", "LICENSE_WINDOW_" })
			assertFalse(left, adi.contains(left));
		// The IDs for package 1000 end in 1 to 5, in the order package, title, movie, preview,
		// poster; the sizes and checksums are the config values (700/701 movie, 800/801 preview,
		// 900/901 poster).
		for (String filled : new String[] { "\"Package_1000\"", "\"TTVV1000100000000001\"", "\"Package_1000_Title\"",
				"\"TTVV1000100000000002\"", "\"Package_1000_Movie\"", "\"TTVV1000100000000003\"", "\"700\"", "\"701\"",
				"\"movie1000.mpg\"", "\"Package_1000_Preview\"", "\"TTVV1000100000000004\"", "\"800\"", "\"801\"",
				"\"preview1000.mpg\"", "\"Package_1000_Poster\"", "\"TTVV1000100000000005\"", "\"900\"", "\"901\"",
				"\"poster1000.bmp\"", "\"2026-01-01\"", "\"2026-12-31\"" })
			assertTrue(filled, adi.contains(filled));
		assertArrayEquals(Files.readAllBytes(skeleton.resolve("ADI.DTD")), Files.readAllBytes(pkg.resolve("ADI.DTD")));

		// the built metadata is valid against the copied DTD
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// A validating parser only reports DTD errors to its handler, and DefaultHandler ignores
		// them, so the handler rethrows to make parse fail.
		factory.setValidating(true);
		DocumentBuilder parser = factory.newDocumentBuilder();
		parser.setErrorHandler(new DefaultHandler() {
			@Override
			public void error(SAXParseException e) throws SAXParseException { throw e; }
		});
		parser.parse(pkg.resolve("ADI.XML").toFile());

		// ln runs in the background
		for (String[] link : new String[][] { { "movie1000.mpg", "movie.mpg" }, { "preview1000.mpg", "preview.mpg" },
				{ "poster1000.bmp", "poster.bmp" } }) {
			Path ln = pkg.resolve(link[0]);
			// Polls at most 100 times, 50 ms apart (about 5 seconds), before reading the link.
			for (int i = 0; i < 100 && !Files.isSymbolicLink(ln); i++)
				Thread.sleep(50);
			assertEquals(skeleton.resolve(link[1]), Files.readSymbolicLink(ln));
		}
		// The first package also gets links, not only the last.
		assertTrue(Files.isSymbolicLink(dest.toPath().resolve("Package999/movie999.mpg")));
	}

	@Test
	public void withoutOneArgumentPrintsUsageAndExits255() throws Exception {
		// A child JVM is used because a failing main ends its process with an exit code; it gets
		// the test's own classpath.
		Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
			"com.evtario.pbuilder.PackageBuilder").redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
		// The output is read fully before waitFor, so the child never blocks on a full pipe.
		assertEquals(255, p.waitFor());
		assertTrue(out, out.contains("PackageBuilder number_of_packages"));
	}
}
