package tech.quadatec.travelmatechina;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import java.io.IOException;

import backend.BackendServer;

/**
 * Base of the tests that need the back end: starts the stand-in (stubs/server) once per class on a
 * free port and points the app at it through the quadatec.server setting.
 */
public abstract class BackendTestCase {
    protected static BackendServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        server = BackendServer.start(0);
        System.setProperty("quadatec.server", "http://127.0.0.1:" + server.getPort() + "/");
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("quadatec.server");
        server.stop();
    }
}
