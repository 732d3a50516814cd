package com.quarotor.branded;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import io.realm.Realm;
import io.realm.RealmObject;

/**
 * Serves a silent MP3 of the given length from 127.0.0.1; stores rows, reads the analytics events
 * and waits for the player.
 */
public class TestSupport {
    private final HttpServer server;

    public TestSupport(int seconds) throws IOException {
        // MPEG-1 Layer III frames, 32 kbit/s at 32 kHz mono, of silence: 144 bytes for 36 ms each.
        byte[] bytes = new byte[seconds * 1000 / 36 * 144];
        for (int frame = 0; frame < bytes.length; frame += 144) {
            bytes[frame] = (byte) 0xFF;
            bytes[frame + 1] = (byte) 0xFB;
            bytes[frame + 2] = (byte) 0x18;
            bytes[frame + 3] = (byte) 0xC0;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(bytes);
            }
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    public void stop() {
        server.stop(0);
    }

    public static void store(RealmObject... rows) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        for (RealmObject row : rows) {
            realm.copyToRealm(row);
        }
        realm.commitTransaction();
        realm.close();
    }

    /** The analytics events logged so far. */
    public static List<String> events() {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }
}
