/*
 * Runs Main as a separate JVM in a temporary working directory and checks the first-start
 * dialogue: refusing the licence, accepting it, then upgrading an old installation. start feeds
 * answers through the process's standard input whenever its output ends in a prompt, and returns
 * everything the process printed.
 */
package de.cm.osm2po;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Starts the program as a user does, in a fresh working directory, and answers its questions.
 */
public class MainTest {

	/**
	 * The name contains version 3.1, which VersionInfo.getVersion returns, so it must change along
	 * with that version.
	 */
	private static final String LICENCE = ".osm2po.3.1.licence.confirmed";

	@Test
	public void licenceThenUpgradeThenCommand() throws Exception {
		File dir = Files.createTempDirectory("start").toFile();

		String out = start(dir, "no");
		assertTrue(out.contains("Enter 'yes' to accept the licence above"));
		assertFalse(out.contains("Checking Compatibility"));
		assertFalse(new File(dir, LICENCE).exists());

		out = start(dir, "yes");
		assertTrue(new File(dir, LICENCE).exists());
		assertTrue(out.contains("Checking Compatibility for osm2po 3.1 ... OK"));

		// An old installation: config.properties naming the old packages and plugins in lib/.
		Files.write(new File(dir, "config.properties").toPath(),
				"cmd=none\nwriter.1.class=de.cm.osm.routing.writers.db.PostgisTopoWriter\n".getBytes());
		new File(dir, "lib").mkdir();
		// The licence file already exists, so both answers go to the upgrade prompts and no
		// licence prompt may appear.
		out = start(dir, "yes", "yes");
		assertFalse(out.contains("Enter 'yes'"));
		assertTrue(out.contains("OK"));
		assertEquals("cmd=none\nwriter.1.class=de.cm.osm2po.writers.db.PostgisTopoWriter\n",
				new String(Files.readAllBytes(new File(dir, "osm2po.config").toPath())));
		assertFalse(new File(dir, "config.properties").exists());
		assertTrue(new File(dir, "osm2po-plugins").isDirectory());
	}

	/**
	 * Runs Main with cmd=none and gives each answer once the program waits for it.
	 */
	private static String start(File dir, String... answers) throws Exception {
		// Uses the same JVM and class path as the test and runs in dir, with stderr merged into
		// stdout so all text is checked.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), Main.class.getName(), "cmd=none")
				.directory(dir).redirectErrorStream(true).start();
		InputStream in = p.getInputStream();
		OutputStream answer = p.getOutputStream();
		StringBuilder out = new StringBuilder();
		int asked = 0;
		for (int c; (c = in.read()) != -1;) {
			out.append((char) c);
			// The output is tested again after each character. A prompt is text ending in "above"
			// or "] " followed by a line break; once all answers are used, later prompts get none.
			if (asked < answers.length && (out.toString().endsWith("above\n") || out.toString().endsWith("] \n"))) {
				answer.write((answers[asked++] + "\n").getBytes());
				answer.flush();
			}
		}
		// A nonzero exit code fails the test, even for the run that refuses the licence.
		assertEquals(0, p.waitFor());
		return out.toString();
	}
}
