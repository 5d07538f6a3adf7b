package com.elsadex.suarapikatburungtrucukan.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the host's part under Robolectric, as Android would: each bind gets the real service's binder, each
 * started intent goes to the real service's onStartCommand, and the main looper runs.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    AppHost() {
        final AudioService player = service(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), player.onBind(new Intent(app, AudioService.class)));
        final Intent cacheIntent = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                cacheIntent.getComponent(), service(AudioCacheService.class).onBind(cacheIntent));
    }

    /** The one instance of that service, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(final Class<T> type) {
        return (T) services.computeIfAbsent(type, c -> Robolectric.buildService(type).create().get());
    }

    /** Runs the main looper and hands each started intent to its service, until neither has work left. */
    void idle() {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            final Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            // Robolectric lists bound intents as started too; the app binds AudioService with START and
            // AudioCacheService with no action, and starts neither with those.
            final String type = intent.getComponent().getClassName();
            if (type.equals(AudioService.class.getName()) && intent.getAction().endsWith(".action.START")
                    || type.equals(AudioCacheService.class.getName()) && intent.getAction() == null) {
                continue;
            }
            try {
                service(Class.forName(type).asSubclass(Service.class))
                        .onStartCommand(intent, 0, ++startId);
            } catch (final ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Idles until the condition holds, as background work finishes; false after the time is up. */
    boolean waitFor(final BooleanSupplier condition, final long millis) {
        final long end = System.currentTimeMillis() + millis;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (final InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
