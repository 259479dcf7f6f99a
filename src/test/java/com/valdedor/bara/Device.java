/*
 * Plays the system's part for services in Robolectric tests. bindServices creates the two audio
 * services and registers their binders, so a screen's bindService calls receive these instances.
 * runServices drains the intents the app has started, handing each to a kept or newly built
 * service. The static map is shared by every test in the process, so each test calls bindServices
 * first to replace the previous test's instances. Main-looper idling is interleaved with service
 * runs, so posted work and the intents it starts are delivered in order.
 */
package com.valdedor.bara;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part for tests: creates the services the screens bind, and runs the services the
 * app starts (an IntentService's work on the calling thread), delivering their broadcasts.
 */
final class Device {

    /**
     * Keyed by service class. IntentService instances built by run are not kept here, so each of
     * their intents gets a new instance.
     */
    static final Map<Class<?>, Service> services = new HashMap<>();

    /** Creates AudioService and AudioCacheService and answers the screens' binds with them. */
    static void bindServices() throws Exception {
        services.clear();
        bind(new Intent("com.valdedor.bara.audio.action.START", null, app(), AudioService.class));
        bind(new Intent(AudioCacheService.ACTION_START, null, app(), AudioCacheService.class));
    }

    private static void bind(Intent intent) throws Exception {
        // The intent must name its component explicitly, because its class name picks the service
        // to build.
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        Service service = Robolectric.buildService(cls).create().get();
        services.put(service.getClass(), service);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
    }

    static AudioService audio() {
        return (AudioService) services.get(AudioService.class);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs every started service until none is left; returns how many intents were run. */
    static int runServices() throws Exception {
        int count = 0;
        // Idling first lets work the screen has posted to the main looper issue its startService
        // calls before the queue is read.
        idle();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            run(intent);
            count++;
            idle();
        }
        return count;
    }

    /** Runs one intent on its service, as the system would deliver it. */
    static void run(Intent intent) throws Exception {
        Class<?> cls = Class.forName(intent.getComponent().getClassName());
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService((Class<? extends Service>) cls, intent).create().get();
            if (!(service instanceof IntentService)) {
                services.put(cls, service);
            }
        }
        if (service instanceof IntentService) {
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
        } else {
            service.onStartCommand(intent, 0, 1);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
