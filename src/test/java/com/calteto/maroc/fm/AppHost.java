package com.calteto.maroc.fm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part under Robolectric, which neither starts nor binds services by itself: it creates
 * the services the app starts or binds, hands over their binders, delivers started intents, gives
 * MediaPlayer its media info (the device's part) and runs the main looper.
 */
final class AppHost {
    static final int DURATION = 60000;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<String, Service>();
    private final List<Intent> binds = new ArrayList<Intent>();
    private int startId;
    ActivityController<? extends Activity> screen;

    AppHost() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // Every asset file descriptor is one data source, so tests can give it tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        bind(new Intent(app, AudioCacheService.class), AudioCacheService.class);
        bind(new Intent("com.calteto.maroc.fm.audio.action.START", null, app, AudioService.class), AudioService.class);
    }

    private void bind(Intent intent, Class<? extends Service> type) {
        binds.add(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service(type).onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type.getName());
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
        }
        return (T) service;
    }

    /** Opens a screen as the launcher does: the launcher's row, then the activity it starts. */
    <A extends Activity> A open(Class<A> screen) {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        int row = Arrays.asList(MainActivity.SCREENS).indexOf(screen.getSimpleName());
        launcherList(launcher).performItemClick(null, row, row);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        ActivityController<A> controller = Robolectric.buildActivity(screen, intent).setup();
        this.screen = controller;
        idle();
        return controller.get();
    }

    static ListView launcherList(Activity launcher) {
        return (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Delivers started intents and runs the main looper until nothing is left to do now. */
    void idle() {
        Intent intent;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent != null && !isBind(intent)) {
                Service service = services.get(intent.getComponent().getClassName());
                if (service == null) {
                    try {
                        service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
                    } catch (ClassNotFoundException e) {
                        throw new AssertionError(e);
                    }
                }
                boolean stopped = shadowOf(service).isStoppedBySelf();
                service.onStartCommand(intent, 0, ++startId);
                // A started service that stops itself while nothing binds it is destroyed. A stop by
                // start id counts only for the latest start, as on a device.
                int stopId = shadowOf(service).getStopSelfId();
                if (!stopped && shadowOf(service).isStoppedBySelf() && !isBound(service) && (stopId == 0 || stopId == startId)) {
                    service.onDestroy();
                    services.remove(service.getClass().getName());
                }
            }
        } while (intent != null);
    }

    private boolean isBound(Service service) {
        for (Intent bind : binds) {
            if (bind.getComponent().getClassName().equals(service.getClass().getName())) {
                return true;
            }
        }
        return false;
    }

    /** Robolectric lists the binds among the started services. */
    private boolean isBind(Intent intent) {
        for (Intent bind : binds) {
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    /** Idles until the condition holds, waiting for work on background threads (10 s at most). */
    void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
