package cn.com.brinetec.basictemperature;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the server stand-in once for the whole run, reads the codes it prints, and waits for the
 * app's background work.
 */
public final class TestSupport {
    private static final File LOG = new File("target/stub-server.log");

    private TestSupport() {
    }

    /** The stand-in at the address the build points the app at. */
    public static synchronized void startServer() throws Exception {
        int port = URI.create(System.getProperty("bbt.server")).getPort();
        if (isOpen(port)) {
            return;
        }
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/server/StubServer.java", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(LOG).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        long end = System.currentTimeMillis() + 30_000;
        while (!isOpen(port)) {
            if (System.currentTimeMillis() > end || !server.isAlive()) {
                throw new IllegalStateException("stub server did not start: " + Files.readString(LOG.toPath()));
            }
            Thread.sleep(100);
        }
    }

    private static boolean isOpen(int port) {
        try (Socket ignored = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The code the stand-in last sent to the account, as an SMS would show it. */
    public static String codeFor(String account) throws IOException {
        String code = null;
        List<String> lines = Files.readAllLines(LOG.toPath());
        for (String line : lines) {
            if (line.startsWith("verification code for " + account + ": ")) {
                code = line.substring(line.lastIndexOf(' ') + 1);
            }
        }
        return code;
    }

    /** Runs the main looper until the condition holds, while background tasks finish. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
        }
    }
}
