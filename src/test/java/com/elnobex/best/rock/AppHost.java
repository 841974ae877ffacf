package com.elnobex.best.rock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Robolectric leaves out: it runs each service the app starts (an
 * IntentService until it stops itself, any other service as one instance kept running) and
 * hands the screen the AudioCacheService that it binds.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;

    AppHost() {
        // Static state of an earlier test in this sandbox.
        try {
            Field cacheMaps = AudioCacheService.class.getDeclaredField("cacheMaps");
            cacheMaps.setAccessible(true);
            cacheMaps.set(null, null);
            Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
        Audio271328_PlaylistManager.setLoadedPlaylist(null);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(null));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) running.computeIfAbsent(type, k -> Robolectric.buildService(type).create()).get();
    }

    /**
     * Destroys the running services, as when the app's process ends.
     */
    void stop() {
        running.values().forEach(ServiceController::destroy);
        running.clear();
    }

    /**
     * Starts the activity of the manifest's MAIN/LAUNCHER intent and runs what it starts.
     */
    Audio271328 launch() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Audio271328 screen = (Audio271328) Robolectric.buildActivity(type, launcher).setup().get();
        until(() -> true);
        return screen;
    }

    void start(Intent intent) throws Exception {
        app.startService(intent);
        until(() -> true);
    }

    /**
     * Runs the started services and the main looper until done holds and no service is left.
     */
    void until(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null) {
                run(next, end);
            } else if (done.getAsBoolean()) {
                return;
            } else if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            } else {
                Thread.sleep(5);
            }
        }
    }

    private void run(Intent intent, long end) throws Exception {
        Class<? extends Service> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        if (intent.getAction() == null && intent.getExtras() == null) {
            // Robolectric records a bindService as a start too; the bound service is given above.
            return;
        }
        if (!IntentService.class.isAssignableFrom(type)) {
            service(type);
            running.get(type).withIntent(intent).startCommand(0, ++startId);
            return;
        }
        ServiceController<? extends Service> controller =
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
        while (!shadowOf(controller.get()).isStoppedBySelf()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out in " + type.getSimpleName());
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        controller.destroy();
    }

    /**
     * A server on 127.0.0.1 that answers each path of files with {content type, body}, and any
     * other path with 404.
     */
    static HttpServer serve(Map<String, String[]> files) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String[] file = files.get(exchange.getRequestURI().getPath());
            byte[] body = file == null ? new byte[0] : file[1].getBytes(StandardCharsets.UTF_8);
            if (file != null) {
                exchange.getResponseHeaders().add("Content-Type", file[0]);
            }
            exchange.sendResponseHeaders(file == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    static String base(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}
