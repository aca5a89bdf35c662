package cn.com.brinetec.basictemperature;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.com.brinetec.basictemperature.model.UserInfo;
import cn.com.brinetec.basictemperature.network.ServerHelper;
import cn.com.brinetec.basictemperature.network.util.MD5Util;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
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

    /** Ends the stand-in, as when the server can't be reached; startServer brings it back. */
    public static void stopServer() throws Exception {
        ProcessHandle.allProcesses()
                .filter(p -> p.info().commandLine().orElse("").contains("StubServer.java"))
                .forEach(ProcessHandle::destroy);
        int port = URI.create(System.getProperty("bbt.server")).getPort();
        while (isOpen(port)) {
            Thread.sleep(50);
        }
    }

    /** A phone number no other test has used. */
    public static String newAccount() {
        return "139" + String.format("%08d", new Random().nextInt(100_000_000));
    }

    /** Registers the account through the app's own ServerHelper, with the code the stand-in sends. */
    public static void signUp(String account, String password) throws Exception {
        ServerHelper server = new ServerHelper();
        server.account = account;
        server.type = "register";
        assertState(0, server.sendVerification());
        server.verification = codeFor(account);
        server.password = MD5Util.MD5(password);
        assertState(0, server.register());
    }

    /** Signs in through ServerHelper, which keeps the token for the later requests. */
    public static void signIn(String account, String password) throws Exception {
        ServerHelper server = new ServerHelper();
        server.account = account;
        server.password = MD5Util.MD5(password);
        assertState(0, server.login());
    }

    /** A new account, registered and signed in. */
    public static String signedInAccount(String password) throws Exception {
        String account = newAccount();
        signUp(account, password);
        signIn(account, password);
        return account;
    }

    private static void assertState(int expected, int state) {
        if (state != expected) {
            throw new AssertionError("server state " + state);
        }
    }

    /** Clears what the app keeps in static fields between screens, so each test starts anew. */
    public static void resetAppState() throws Exception {
        ServerHelper.setLocalMode(false);
        ServerHelper.setLastLoginToken("");
        Field instance = UserInfo.class.getDeclaredField("mUserInfo");
        instance.setAccessible(true);
        instance.set(null, null);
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
