/*
 * Gives each Robolectric test one long-lived instance per service class, kept in a static map that
 * install(), service(), idle() and deliver() all share. install() must run before anything else in
 * a test. It ends the last test's services and broadcast manager and sends AsyncTask work to real
 * threads. It then points AudioService's bind intents at the shared instance. idle() repeats
 * rounds of running loopers, delivering started intents and destroying self-stopped
 * IntentServices. It stops after three rounds in a row that find no work and no running task.
 */
package com.sydetro.billyraycyrus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Does for the app under Robolectric what Android does for it on a device: the services the
 * screens bind are real instances, every startService intent reaches its real service, and idle()
 * runs the main looper, the services' worker loopers and the AsyncTasks (on real threads) until
 * nothing is left to do. An IntentService that stopped itself is destroyed, as Android does.
 */
final class AndroidHost {
    /**
     * Keyed by class name; static, so it survives between tests until install() empties it.
     */
    private static final Map<String, Service> services = new HashMap<>();
    /**
     * Counts AsyncTask bodies whose thread has not finished; idle() treats any count above zero as
     * work still pending.
     */
    private static final AtomicInteger runningTasks = new AtomicInteger();
    /**
     * Never reset, so every onStartCommand in the process gets a new id, starting at 1.
     */
    private static int startId;

    private AndroidHost() {
    }

    /**
     * Call first in each test: Robolectric gives every test a new application, but the services
     * and the LocalBroadcastManager singleton (with its receivers) of the last test are still
     * here, so they are ended as the process would end them.
     */
    static void install() {
        // Each leftover service is destroyed directly, with no controller involved.
        for (Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
        try {
            // Clearing the private singleton field makes the next getInstance() build a fresh
            // manager for the new application. If the field is missing, the test fails here.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // Counted before the thread starts, so idle() cannot see zero between submission and
            // the start of the run.
            runningTasks.incrementAndGet();
            new Thread(() -> {
                try {
                    task.run();
                } finally {
                    // In finally so that a task that throws still lowers the count; otherwise
                    // idle() would loop forever.
                    runningTasks.decrementAndGet();
                }
            }).start();
        });
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName(app, AudioService.class);
        // Each bind intent with this action and AudioService's component resolves to the binder of
        // the shared instance. That instance is created here if absent.
        for (String action : new String[]{"START", "PLAY"}) {
            Intent intent = new Intent("com.sydetro.billyraycyrus.audio.action." + action).setComponent(name);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name,
                    service(AudioService.class).onBind(intent));
        }
    }

    /** The one running instance of a service, created on first use. */
    static <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass.getName());
        if (service == null) {
            // create() runs onCreate only; started intents reach the service later through
            // deliver().
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass.getName(), service);
        }
        return serviceClass.cast(service);
    }

    /** Delivers the started-service intents and runs everything until all is idle. */
    static void idle() {
        Application app = RuntimeEnvironment.getApplication();
        Looper main = Looper.getMainLooper();
        // A round is quiet when no intent was delivered and no task was running. Work posted by a
        // finishing task is caught by the next round, so exit needs three quiet rounds in a row.
        for (int quietRounds = 0; quietRounds < 3; ) {
            shadowOf(main).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                deliver(app, intent);
                quietRounds = 0;
                // After a delivery the loop restarts at the main looper, because the new command
                // may have posted to it.
                continue;
            }
            // Read before the worker loopers run, so a task that ends during this round still
            // counts the round as busy and earns another pass.
            boolean busy = runningTasks.get() > 0;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // The main looper was idled above; loopers of finished threads are skipped.
                if (looper != main && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            // Copied to an array because entries are removed while iterating.
            for (Service service : services.values().toArray(new Service[0])) {
                if (service instanceof IntentService && shadowOf(service).isStoppedBySelf()) {
                    // Removed before onDestroy, so a later startService for that class creates a
                    // new instance.
                    services.remove(service.getClass().getName());
                    service.onDestroy();
                }
            }
            if (busy) {
                quietRounds = 0;
                // Gives background threads time to progress instead of spinning.
                sleep();
            } else {
                quietRounds++;
            }
        }
    }

    private static void deliver(Application app, Intent intent) {
        try {
            // Needs an explicit component on the intent; the class comes from the application's
            // class loader.
            Class<?> serviceClass = app.getClassLoader().loadClass(intent.getComponent().getClassName());
            service(serviceClass.asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // Restores the interrupt flag rather than swallowing it.
            Thread.currentThread().interrupt();
        }
    }
}
