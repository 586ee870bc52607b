/*
 * A JUnit rule that runs stubs/MagazineServer.java in a separate JVM, with its output in
 * target/stub-server.log. It then polls port 18080 every 100 ms, for up to 30 s, until the port
 * accepts connections.
 */
package com.norritro.pacbuzz;

import java.io.File;
import java.net.Socket;

import org.junit.rules.ExternalResource;

/** Runs stubs/MagazineServer.java on the sample catalog, as the README does, around a test class. */
class StubServer extends ExternalResource {

	private Process PROCESS;

	@Override
	protected void before() throws Throwable {
		PROCESS = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/MagazineServer.java", "stubs/catalog")
				.redirectOutput(new File("target/stub-server.log")).redirectErrorStream(true).start();
		for (int _i = 0; _i < 300; _i++) {
			try (Socket _socket = new Socket("localhost", 18080)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("the magazine server stand-in did not start");
	}

	@Override
	protected void after() {
		// Waiting for the process to end frees port 18080 before another test class starts its own
		// server.
		PROCESS.destroy();
		try {
			PROCESS.waitFor();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
