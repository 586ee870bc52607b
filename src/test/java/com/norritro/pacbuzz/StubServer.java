package com.norritro.pacbuzz;

import java.io.File;
import java.net.Socket;

/** Starts stubs/MagazineServer.java on the sample catalog, as the README does, for a test class. */
class StubServer {

	private static Process PROCESS;

	static void start() throws Exception {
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

	static void stop() throws Exception {
		PROCESS.destroy();
		PROCESS.waitFor();
	}
}
