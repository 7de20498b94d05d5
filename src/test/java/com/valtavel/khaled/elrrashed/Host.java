/*
 * Test harness in which one Host per test stands in for the system. It keeps one instance of each
 * service, keyed by class, so binds, started intents and direct lookups all reach the same object.
 * step drains started intents and runs the main looper once; settle repeats it until 300 ms pass
 * with no work, and until repeats it until a condition holds, both giving up after ten seconds.
 * serve starts a single loopback HTTP server on first use.
 */
package com.valtavel.khaled.elrrashed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import android.support.v7.widget.RecyclerView;
import android.app.AlertDialog;
import android.view.MenuItem;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.fakes.RoboMenu;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the system's part for the app under Robolectric: creates the real services, delivers each
 * started intent to onStartCommand, hands out their real binders, and runs the main looper while
 * the services' worker threads finish. MediaPlayer is given media info for every data source: the
 * device's decoder.
 */
final class Host {

    /**
     * Duration given for every data source: 180000 ms, three minutes.
     */
    static final int TRACK_MILLIS = 180000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on first request and reused afterwards, so every caller sees the same service.
     */
    final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * startId passed to onStartCommand, counting up from 1.
     */
    private int startId;
    /**
     * The last intent taken from the started list; the same object seen again is not delivered
     * twice.
     */
    private Intent lastStarted;
    private HttpServer server;

    Host() {
        // A new process: nothing kept in static fields from an earlier run.
        Audio627005_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Audio627005_cache.dat", null);
        // LocalBroadcastManager keeps a static singleton; clearing it drops receivers registered
        // by earlier tests.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // Binding with any of these three intents returns the real service's binder. Both
        // AudioService intents share one instance.
        bindable(new Intent("com.example.audioplayer.audio.action.START", null, app, AudioService.class));
        bindable(new Intent("com.example.audioplayer.audio.action.PLAY", null, app, AudioService.class));
        bindable(new Intent(app, AudioCacheService.class));
    }

    private void bindable(Intent intent) {
        Service service = service(intent.getComponent());
        // Robolectric hands this binder to later bindService calls with an equal intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            // create() runs onCreate once; onStartCommand comes later, from step.
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return (T) service;
    }

    private Service service(ComponentName name) {
        try {
            // Turns a component name into its service class, so started intents reach the same
            // instance as service(Class).
            return service(Class.forName(name.getClassName()).asSubclass(Service.class));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts the screen with the given launch intent and lets it settle.
     */
    ActivityController<Audio627005> launch(Intent intent) {
        // postCreate and visible finish the lifecycle that a real launch goes through.
        ActivityController<Audio627005> controller = Robolectric.buildActivity(Audio627005.class, intent)
                .create().start().postCreate(null).resume().visible();
        settle();
        return controller;
    }

    ActivityController<Audio627005> launch() {
        return launch(new Intent(app, Audio627005.class));
    }

    /**
     * Delivers started intents and runs the main looper until nothing moves for a while.
     */
    void settle() {
        long end = System.currentTimeMillis() + 10000;
        long lastWork = System.currentTimeMillis();
        // Ends after 300 ms with no work, or after ten seconds in all even if work continues.
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - lastWork < 300) {
            if (step())
                lastWork = System.currentTimeMillis();
        }
    }

    /**
     * Runs until the condition holds, failing after ten seconds.
     */
    void until(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            step();
        }
    }

    /**
     * Long-presses the list's row and picks the context menu entry with that title.
     */
    void chooseFromContextMenu(Audio627005 screen, int row, String title) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // getChildAt only reaches laid-out children, so the row must be on screen.
        list.getChildAt(row).performLongClick();
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            // contentEquals compares the String with the title's CharSequence by content.
            if (title.contentEquals(((MenuItem) entries.getAdapter().getItem(i)).getTitle())) {
                entries.performItemClick(entries.getChildAt(i), i, i);
                settle();
                return;
            }
        }
        throw new AssertionError("no context menu entry " + title);
    }

    /**
     * Selects the track context menu's handler for a track, as its menu item would (group = handler,
     * item id = track index).
     */
    void selectTrackAction(Audio627005 screen, int handler, int index) {
        screen.onContextItemSelected(new RoboMenu(screen).add(handler, index, 0, ""));
        settle();
    }

    /**
     * Serves the body at the path on 127.0.0.1 and returns its URL.
     */
    String serve(String path, int status, String contentType, byte[] body) throws IOException {
        // One server per Host; later paths are added to it as new contexts.
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.start();
        }
        // HttpServer picks the longest matching path prefix, so a context at "/" also answers
        // every path that has no context of its own.
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // A fixed length is declared, so the exact body size is announced before the body is
            // written.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private boolean step() {
        boolean worked = false;
        Intent intent;
        // Drains every intent started since the last step.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric lists bound intents with the started ones: a bind to the cache service
            // (a component alone) and a repeat of the intent just started are not started again.
            if (intent.getComponent() != null && intent != lastStarted
                    && (intent.getAction() != null || intent.getExtras() != null))
                service(intent.getComponent()).onStartCommand(intent, 0, ++startId);
            // Recorded even for intents that were skipped.
            lastStarted = intent;
            worked = true;
        }
        if (!shadowOf(Looper.getMainLooper()).isIdle()) {
            // idle() runs every task already due on the main looper, including tasks posted from
            // worker threads.
            shadowOf(Looper.getMainLooper()).idle();
            worked = true;
        }
        if (!worked) {
            try {
                // A short sleep when nothing moved lets worker threads progress instead of the
                // loop spinning.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return worked;
    }
}
