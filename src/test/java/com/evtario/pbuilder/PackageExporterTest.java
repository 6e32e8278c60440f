/*
 * Tests PackageExporter against a live naming service, with every program run as a child JVM on
 * the test classpath over loopback. The main test picks a free port, starts the JacORB name server
 * on it and polls until it accepts connections. It then starts the stub PackageServer, waits for
 * its ready line and runs the exporter. Finally it checks the exit code and that the server
 * printed the provision call. Every child is recorded so it can be destroyed after each test.
 */
package com.evtario.pbuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PackageExporterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each child started by java() is added here, so stopChildren kills it even when an assertion
	 * fails halfway.
	 */
	private final List<Process> started = new ArrayList<Process>();

	@After
	public void stopChildren() {
		for (Process p : started)
			p.destroy();
	}

	/**
	 * Each child's stdout and stderr go to one file, so await can read it while the child runs;
	 * the same -DOAIAddr setting is put first on every child.
	 */
	private Process java(File out, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList("java", "-cp", System.getProperty("java.class.path"),
			"-DOAIAddr=127.0.0.1"));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
		started.add(p);
		return p;
	}

	private static void await(File out, String text) throws Exception {
		// Tries 600 times, 100 ms apart (about a minute), then fails showing the whole output.
		for (int i = 0; i < 600; i++) {
			if (new String(Files.readAllBytes(out.toPath()), "UTF-8").contains(text))
				return;
			Thread.sleep(100);
		}
		fail("no '" + text + "' in " + new String(Files.readAllBytes(out.toPath()), "UTF-8"));
	}

	@Test
	public void exportsThroughTheFactoryBoundInTheNamingService() throws Exception {
		int port;
		// Port 0 makes the system choose a free port; the socket is closed so the name server can
		// bind that port.
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		String nameService = "-DNameService=corbaloc::127.0.0.1:" + port + "/NameService";

		java(tmp.newFile("ns.out"), "-DOAPort=" + port, "-Djacorb.naming.db_dir=" + tmp.newFolder("nsdb"),
			"org.jacorb.naming.NameServer");
		// Stops at the first connection that succeeds; after 601 failures it rethrows the last
		// IOException.
		for (int i = 0; ; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) { break; }
			catch (java.io.IOException e) { if (i == 600) throw e; Thread.sleep(100); }
		}
		File server = tmp.newFile("server.out");
		java(server, nameService, "-DPackageFactoryName=vod.factory", "PackageServer");
		// Matches the prefix of the ready line, which the stub prints before the factory name.
		await(server, "PackageServer ready");

		Process exporter = java(tmp.newFile("exporter.out"), nameService, "-DPackageFactoryName=vod.factory",
			"-DPackageName=Package_1000", "-DURL=ftp://localhost/Package1000", "com.evtario.pbuilder.PackageExporter");
		// waitFor with a timeout returns false while the child still runs, so a hung exporter
		// fails the test instead of stalling it.
		assertTrue(exporter.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, exporter.exitValue());
		// The exporter's package name, the in-service state and the URL must reach the server,
		// which prints them separated by spaces.
		await(server, "provision Package_1000 as_InService ftp://localhost/Package1000");

		// a factory that is not bound exports nothing, and the exporter says so
		Process unknown = java(tmp.newFile("unknown.out"), nameService, "-DPackageFactoryName=other.factory",
			"-DPackageName=Package_1001", "-DURL=ftp://localhost/Package1001", "com.evtario.pbuilder.PackageExporter");
		assertTrue(unknown.waitFor(60, TimeUnit.SECONDS));
		assertEquals(1, unknown.exitValue());
	}

	@Test
	public void withoutNameServiceExits1() throws Exception {
		// No -DNameService is given here, unlike in the other test.
		Process exporter = java(tmp.newFile("exporter.out"), "com.evtario.pbuilder.PackageExporter");
		assertTrue(exporter.waitFor(60, TimeUnit.SECONDS));
		assertEquals(1, exporter.exitValue());
	}
}
