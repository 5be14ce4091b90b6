/*
 * Copies the sample data and its PNG images into target/test-data, starts TrackingServer on that
 * data, and records the server's URL in the envios.server system property.
 */
package gs.envios.app;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import trackingserver.TrackingServer;

/**
 * Starts the tracking stand-in server once per test JVM, on a free port of this machine, and points
 * the app's endpoint setting at it. Call it from @BeforeClass: the app reads the setting when its
 * Application builds the injector. Tests rewrite {@link #DATA} to change what the server answers.
 */
public final class TestServer {
    public static final File DATA = new File("target/test-data/data.json");

    private TestServer() {
    }

    public static void start() throws IOException {
        start(new File("stubs/trackingserver/sample-data.json"));
    }

    public static synchronized void start(File source) throws IOException {
        // The property doubles as the started flag. Once it is set, later calls return at once
        // even with a different source, and synchronized stops two callers from starting two
        // servers.
        if (System.getProperty("envios.server") != null)
            return;
        DATA.getParentFile().mkdirs();
        Files.copy(source.toPath(), DATA.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Every .png file beside the source is copied beside DATA as well, overwriting earlier
        // copies.
        for (File image : source.getAbsoluteFile().getParentFile().listFiles((dir, name) -> name.endsWith(".png")))
            Files.copy(image.toPath(), Paths.get(DATA.getParent(), image.getName()), StandardCopyOption.REPLACE_EXISTING);
        // Port 0 asks the system for a free port, so the actual port is known only through url().
        System.setProperty("envios.server", TrackingServer.start(0, DATA).url());
    }
}
