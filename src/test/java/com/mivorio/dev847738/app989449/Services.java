package com.mivorio.dev847738.app989449;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * What Android does with the services the screens start and bind, which Robolectric only records:
 * one instance per service class, the screens' START binds joined to AudioService and
 * AudioCacheService, and each intent passed to startService handed to its service.
 */
final class Services {
    private static final String APP = "com.mivorio.dev847738.app989449.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;

    Services() {
        bind(AudioCacheService.class, APP + "AudioCache.action.START");
        IBinder audio = bind(AudioService.class, APP + "audio.action.START");
        // a bind with another intent (a play request) reaches the player too
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio);
    }

    private IBinder bind(Class<? extends Service> type, String action) {
        Intent intent = new Intent(action, null, app, type);
        IBinder binder = get(type).onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), binder);
        return binder;
    }

    /** The one instance of this service, created on first use. */
    <T extends Service> T get(Class<T> type) {
        ServiceController<? extends Service> controller = running.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            running.put(type.getName(), controller);
        }
        return type.cast(controller.get());
    }

    /** Hands every intent passed to startService to its service, then runs the main thread. */
    void deliver() throws Exception {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            start(intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands one intent passed to startService to its service. */
    void start(Intent intent) throws Exception {
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        get(type);
        running.get(type.getName()).withIntent(intent).startCommand(0, ++startId);
    }

    /** Delivers and waits (the IntentServices work on their own threads) until done. */
    void runUntil(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        for (deliver(); !done.getAsBoolean(); deliver()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /** Delivers for a while, as the services work: a screen that loads is shown loaded. */
    void runFor(long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(5)) {
            deliver();
        }
    }

    /** Ends the services; the cache's static registry is left as found. */
    void destroy() {
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }
}
