/*
 * Stands in for Android's handling of the app's services in Robolectric tests. The constructor
 * resets the statics a sandbox keeps and makes AsyncTasks run inline. It then creates AudioService
 * and AudioCacheService once and registers their binders, so a Host must exist before any screen
 * binds. launch builds a screen and calls pump, which alternates idling the main looper with
 * delivering the next recorded start until the queue is empty. deliver sends each start either to
 * a kept service or to a one-shot IntentService.
 */
package com.belvodor.lagudidikempotlengkap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part under Robolectric (shared/BUILD-NOTES.md): what Android itself does with the
 * app's services. The bound services are created once and their binders handed to Robolectric
 * before a screen binds; every recorded startService is delivered to its service; AsyncTasks run
 * on the thread that executes them.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * These are the same instances whose binders the screens receive, so tests read the state the
     * screens act on.
     */
    final AudioService audio;
    final AudioCacheService cache;
    /**
     * Services by class name that outlive a start. deliver looks here first, so a start reaches
     * the bound instance rather than a new one.
     */
    private final Map<String, Service> running = new HashMap<>();
    /** The action of every start handed to a service. */
    final List<String> delivered = new ArrayList<>();
    /**
     * Incremented once per start passed to onStartCommand, so every start gets a new id.
     */
    private int startId;

    Host() {
        // Robolectric keeps a sandbox's statics between tests: the app's local broadcast manager
        // and its cache maps start empty, as in a new process.
        try {
            for (java.lang.reflect.Field field : new java.lang.reflect.Field[] {
                    LocalBroadcastManager.class.getDeclaredField("mInstance"), AudioCacheService.class.getDeclaredField("cacheMaps")}) {
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Each AsyncTask's work runs on the calling thread at once, so its result is in place
        // before the next looper idle.
        ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        // Bind registrations match whole intents, so each action a screen binds with is listed
        // separately.
        audio = bindable(AudioService.class, "com.belvodor.lagudidikempotlengkap.audio.action.START",
                "com.belvodor.lagudidikempotlengkap.audio.action.PLAY");
        cache = bindable(AudioCacheService.class, "com.belvodor.lagudidikempotlengkap.AudioCache.action.START");
    }

    /** Creates a service and answers each bind with one of the actions the screens bind it with. */
    private <T extends Service> T bindable(Class<T> type, String... actions) {
        Intent intent = new Intent(app, type);
        // Only create() runs here; any onStartCommand comes later through deliver.
        T service = Robolectric.buildService(type, intent).create().get();
        running.put(type.getName(), service);
        for (String action : actions) {
            Intent bind = new Intent(action, null, app, type);
            // onBind is called once per action, and that binder is handed to every later bind with
            // an equal intent.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, type), service.onBind(bind));
        }
        return service;
    }

    /** Opens a screen through its launcher intent and lets its services answer, as Android would. */
    ActivityController<? extends Activity> launch(String screen) {
        // The screen is started as the launcher starts it, with a MAIN intent in the LAUNCHER
        // category.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, "com.belvodor.lagudidikempotlengkap." + screen);
        try {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup();
            pump();
            return controller;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Delivers the started services, idling the main looper between them, until none is left. */
    void pump() {
        // 500 rounds bounds a loop of services starting each other; a normal chain ends when the
        // queue returns null.
        for (int round = 0; round < 500; round++) {
            // Idling first runs posted work that may start more services, before the queue is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            deliver(intent);
        }
        throw new AssertionError("the services keep starting each other");
    }

    /** Hands one start to its service: an IntentService handles it and stops, as its worker would. */
    void deliver(Intent intent) {
        try {
            // The intent must carry an explicit component, or getComponent() is null here.
            String name = intent.getComponent().getClassName();
            // Recorded for every start, including IntentService starts whose instance is not kept.
            delivered.add(intent.getAction());
            Service service = running.get(name);
            if (service == null) {
                // A class not in running is created now. An IntentService made here is dropped
                // after its one intent.
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
            }
            if (service instanceof IntentService) {
                // onHandleIntent is protected, so reflection calls it on this thread in place of
                // the worker thread. onDestroy then mirrors the worker finishing.
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
                service.onDestroy();
            } else {
                // Kept so that later starts and binds reach the same instance.
                running.put(name, service);
                service.onStartCommand(intent, 0, ++startId);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
