package fr.norroto.library;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

/** Tests that run against the recording server stand-in, started once per test class. */
public abstract class WithRecordingServer {

	static int s_Port;
	static Process s_Server;

	@BeforeClass
	public static void startServer() throws Exception {
		s_Port = Host.freePort();
		s_Server = Host.stub("RecordingServer.java", s_Port);
	}

	@AfterClass
	public static void stopServer() {
		s_Server.destroy();
	}

	@After
	public void disconnect() {
		((Application) RuntimeEnvironment.getApplication()).resetDevice();
	}
}
