package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Does the Android system's part for the screen tests: creates the app's services once, binds
 * them, hands them the intents the app starts them with, and gives the media player its media
 * info.
 */
final class ServiceHost {

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> running = new HashMap<>();
    /** The actions of the intents handed to the services, in order. */
    final List<String> delivered = new ArrayList<>();
    /** Binding a service records its intent as started too; the system does not start it. */
    private final List<Intent> bindIntents = new ArrayList<>();
    private int startId;

    ServiceHost() {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /** Makes bindService with this action reach this service. */
    @SuppressWarnings("unchecked")
    <T extends Service> T bindable(Class<T> type, String action) {
        T service = (T) service(type);
        Intent intent = action == null ? new Intent(app, type) : new Intent(action, null, app, type);
        bindIntents.add(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                service.onBind(intent));
        return service;
    }

    /** AudioService and AudioCacheService, bindable as the screens bind them. */
    AudioService bindAudioServices() {
        bindable(AudioCacheService.class, null);
        return bindable(AudioService.class, "com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap.audio.action.START");
    }

    Service service(Class<? extends Service> type) {
        Service service = running.get(type.getName());
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            running.put(type.getName(), service);
        }
        return service;
    }

    /** Delivers the started intents and runs the main looper until nothing is left to do. */
    @SuppressWarnings("unchecked")
    void pump() {
        for (int round = 0; round < 100; round++) {
            ShadowLooper.idleMainLooper();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            if (bindIntents.stream().anyMatch(intent::filterEquals)) {
                continue;
            }
            delivered.add(intent.getAction());
            try {
                service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()))
                        .onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Pumps until the condition holds; worker threads may take a while. */
    void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            pump();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }
}
