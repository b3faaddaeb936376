package com.welneto.bhagavatam.hindi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app under Robolectric the way Android would: screens start from their launcher intent,
 * the services they bind are bound, the intents they start (also through PendingIntents) reach
 * their services, and the main looper turns while the services' worker threads run. As on a
 * device, external storage is mounted and media players take any source, each track a minute long.
 */
final class AppHost
{
    static final int TRACK_MILLIS = 60000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Intent> bindIntents = new ArrayList<>();
    private int startId;

    AppHost()
    {
        resetProcess();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        bindable(AudioService.class, "com.welneto.bhagavatam.hindi.audio.action.START");
        bindable(AudioCacheService.class, "com.welneto.bhagavatam.hindi.AudioCache.action.START");
    }

    /**
     * Starts each test as a new process would: Robolectric keeps the app's classes loaded from one
     * test to the next, so the static state the app shares is cleared.
     */
    static void resetProcess()
    {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(AudioService.class, "instance", null);
    }

    private void bindable(Class<? extends Service> serviceClass, String startAction)
    {
        Service service = service(serviceClass);
        for (String action : new String[] { startAction, null }) {
            Intent intent = new Intent(action, null, app, serviceClass);
            bindIntents.add(intent);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, serviceClass), service.onBind(intent));
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass)
    {
        ServiceController<? extends Service> controller = services.get(serviceClass);
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass, controller);
        }
        return (T) controller.get();
    }

    /**
     * Opens a screen as its launcher entry does.
     */
    <T extends Activity> ActivityController<T> launch(Class<T> screen)
    {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen);
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        run(200);
        return controller;
    }

    /**
     * Lets the app run for the given time.
     */
    void run(long millis)
    {
        runUntil(() -> false, millis);
    }

    /**
     * Lets the app run for the given time with its clock following that time, as the start does.
     */
    void runInRealTime(long millis)
    {
        long end = System.currentTimeMillis() + millis;
        for (long last = System.currentTimeMillis(), now; (now = System.currentTimeMillis()) < end; last = now) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            run(20);
        }
    }

    /**
     * Lets the app run until the condition holds or the time is up; returns the condition.
     */
    boolean runUntil(BooleanSupplier condition, long timeoutMillis)
    {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                deliver(started);
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void deliver(Intent intent)
    {
        // Robolectric lists a binding among the started services; a binding starts no command
        for (Intent bindIntent : bindIntents) {
            if (bindIntent.filterEquals(intent)) {
                return;
            }
        }
        try {
            Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            service(serviceClass);
            services.get(serviceClass).withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
