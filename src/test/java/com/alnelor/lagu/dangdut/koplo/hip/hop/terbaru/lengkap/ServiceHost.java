/*
 * Serves as the Android system for screen tests. service() creates each service class once and
 * keeps it by class name, and bindable() and pump() both reach services through it. pump() feeds
 * started intents to onStartCommand and skips the records that binding leaves. waitFor() repeats
 * pump() for conditions met on other threads. close() runs in a fixed order: screens first, then
 * services, then waiting on their threads and the AsyncTask pool, then receivers, and last a
 * main-looper idle.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Does the Android system's part for the screen tests: creates the app's services once, binds
 * them, hands them the intents the app starts them with, and gives the media player its media
 * info. close() ends the test as the end of the process would: LocalBroadcastManager and the
 * services' worker threads outlive a Robolectric test, so what is left running would answer in
 * the next one.
 */
final class ServiceHost {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so bindable() and pump() get the same instance for a class.
     */
    private final Map<String, Service> running = new HashMap<>();
    /** The actions of the intents handed to the services, in order. */
    final List<String> delivered = new ArrayList<>();
    /** Binding a service records its intent as started too; the system does not start it. */
    private final List<Intent> bindIntents = new ArrayList<>();
    /**
     * Pre-incremented in pump(), so the first intent delivered gets start id 1.
     */
    private int startId;
    /** The screens Screens.start opened, the test's own receivers and the services' worker loopers. */
    final List<ActivityController<Activity>> screens = new ArrayList<>();
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    /**
     * Loopers that first appeared while a service ran onCreate, so their threads are the ones
     * close() joins.
     */
    private final Set<Looper> workers = new HashSet<>();

    ServiceHost() {
        // Every data source reports a 3000 ms duration and no preparation delay, so players can
        // prepare without real media.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /** Makes bindService with this action reach this service. */
    @SuppressWarnings("unchecked")
    <T extends Service> T bindable(Class<T> type, String action) {
        T service = (T) service(type);
        // A null action gives an explicit intent with only the component; bindAudioServices uses
        // null for the cache service.
        Intent intent = action == null ? new Intent(app, type) : new Intent(action, null, app, type);
        // Kept so pump() can tell a bind record from a real start, since Robolectric lists bound
        // intents as started.
        bindIntents.add(intent);
        // onBind runs once here, and the same binder answers every later bindService whose intent
        // matches this one.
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
            // Loopers are snapshotted before create(), so any new after it belong to threads the
            // service started.
            Set<Looper> loopers = new HashSet<>(ShadowLooper.getAllLoopers());
            service = Robolectric.buildService(type).create().get();
            ShadowLooper.getAllLoopers().stream().filter(looper -> !loopers.contains(looper)).forEach(workers::add);
            running.put(type.getName(), service);
        }
        return service;
    }

    /** Delivers the started intents and runs the main looper until nothing is left to do. */
    @SuppressWarnings("unchecked")
    void pump() {
        // Capped at 100 rounds, so services that keep starting each other cannot hang a test;
        // after that it returns without an error.
        for (int round = 0; round < 100; round++) {
            // Idling comes first so posted work that calls startService has run before the queue
            // is read.
            ShadowLooper.idleMainLooper();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            // filterEquals compares action, data, type, component and categories but not extras.
            if (bindIntents.stream().anyMatch(intent::filterEquals)) {
                continue;
            }
            delivered.add(intent.getAction());
            try {
                // A service that was only started, never bound, is created here on its first
                // intent.
                service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()))
                        .onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Pumps until the condition holds; worker threads may take a while. */
    void waitFor(String what, BooleanSupplier condition) {
        // 10 s deadline; the condition is tested after each pump, so one that already holds
        // returns after a single pump.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            pump();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // A short sleep gives worker threads time to post results for the next pump.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Registers a receiver of the app's local broadcasts until close(). */
    void listen(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.add(receiver);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /**
     * Stops the open screens, destroys the services, waits for their worker threads and the
     * AsyncTasks to finish, and drops the receivers.
     */
    void close() throws InterruptedException {
        for (ActivityController<Activity> screen : screens) {
            // Screens a test already destroyed are skipped, as destroying them again would fail.
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        for (Service service : running.values()) {
            service.onDestroy();
        }
        for (Looper worker : workers) {
            // Each join waits at most 5 s; a thread still alive then is left running.
            worker.getThread().join(5000);
        }
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // At most 500 × 10 ms, about 5 s, for the AsyncTask pool to have no active task and an
        // empty queue.
        for (int round = 0; round < 500 && (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()); round++) {
            Thread.sleep(10);
        }
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
        // Runs whatever the shutdown posted to the main looper before the next test starts.
        ShadowLooper.idleMainLooper();
    }
}
