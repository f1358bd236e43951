/*
 * Runs AppReleaseInfo.main with -t while System.out is redirected to a buffer, then checks that
 * the printed text holds the project, version, build number, build time stamp and home lines.
 */
package normevia;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class AppReleaseInfoTest {

	@Test
	public void textOptionPrintsTheReleaseProperties() throws Exception {
		// The old stream is restored in finally, so a failing main does not leave later tests
		// writing into the buffer.
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush is on, so every println reaches buf before it is read.
		System.setOut(new PrintStream(buf, true));
		try {
			AppReleaseInfo.main(new String[] { "-t" });
		} finally {
			System.setOut(old);
		}
		String text = buf.toString();
		assertTrue(text, text.contains("Project: SpiritWebServlet"));
		assertTrue(text, text.contains("Version: 1.0.0"));
		assertTrue(text, text.contains("Build number: 99"));
		assertTrue(text, text.contains("Build time stamp: 20160724-2353"));
		assertTrue(text, text.contains("Home: http://www.examplecorp.example"));
	}
}
