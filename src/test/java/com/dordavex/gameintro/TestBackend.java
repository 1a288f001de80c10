package com.dordavex.gameintro;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dordavex.gameintro.stub.StubServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * What job tests share: the backend stand-in (stubs/) started in-process on a free loopback port, with the
 * proxy properties that util/HttpClient and HttpURLConnection honour. Call start() from @BeforeClass, before
 * the application (and so HttpClient) is created.
 */
public final class TestBackend {
    private TestBackend() {
    }

    /** Starts the stand-in (once per class loader), points http.proxyHost/http.proxyPort at it, returns the port. */
    public static int start() throws Exception {
        int port = StubServer.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        return port;
    }

    /** Fresh stand-in state from the seed file. */
    public static void reset() throws Exception {
        System.clearProperty("stub.seed");
        StubServer.reset();
    }

    interface Edit {
        void apply(JSONObject seed) throws Exception;
    }

    /** Restarts the stand-in from a copy of the seed with this change, until the next reset. */
    static void seed(Edit edit) throws Exception {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/seed.json")), StandardCharsets.UTF_8));
        edit.apply(seed);
        Path file = Files.createTempFile("seed", ".json");
        file.toFile().deleteOnExit();
        Files.write(file, seed.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("stub.seed", file.toString());
        StubServer.reset();
    }

    /** The code (or new password) of the last SMS the stand-in sent to this phone, or null. */
    public static String lastSmsCode(String phone) {
        return StubServer.lastCode(phone);
    }

    /**
     * Idles the main looper until the condition holds or the timeout passes; Rx work runs on io threads first,
     * and its results reach the main looper only when it is idled. Returns whether the condition held.
     */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
    }
}
