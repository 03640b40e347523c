package tech.quadatec.travelmatechina;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;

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

    /** Starts the service as startService does and waits, running the main looper, until it stops itself. */
    protected static <T extends Service> T runService(Class<T> serviceClass, Intent intent) {
        T service = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
        for (int i = 0; i < 1000 && !shadowOf(service).isStoppedBySelf(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(serviceClass.getSimpleName() + " did not stop", shadowOf(service).isStoppedBySelf());
        return service;
    }
}
