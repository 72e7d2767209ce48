/*
 * Drives the app's services by hand inside a Robolectric test, because the sandbox neither starts
 * nor runs them itself. install resets the statics, routes AsyncTask work to a paused executor and
 * pre-binds AudioService and AudioCacheService. An activity built afterwards therefore binds to
 * the same instances that service() returns. run then loops: it idles the main looper, drains the
 * executor and passes each queued startService intent to deliver, repeating until a pass finds no
 * work. The one controller map is shared by service, deliver and bindable, so each class has one
 * live instance until it stops itself.
 */
package clar.ghana.luna;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the system's part for the app's own services under Robolectric: it delivers started intents to the real
 * services, connects the app's bindings to their binders, runs AsyncTasks and idles the loopers.
 */
public final class Host {

    private final Application application = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApplication = shadowOf(application);
    /**
     * Holds one controller per service class. service fills it on first use, and deliver removes
     * an entry once an IntentService stops itself, so the next start of that class builds a fresh
     * instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * AsyncTask work queues here instead of running at once. run drains it with runAll, whose
     * returned count tells whether another pass is needed.
     */
    private final PausedExecutorService executor = new PausedExecutorService();
    /**
     * Keeps counting up across all deliveries, so every onStartCommand gets its own start id,
     * beginning at 1.
     */
    private int startId;

    /**
     * Only install creates a Host, so the static resets and shadow setup always come before any
     * use.
     */
    private Host() {
    }

    /** Call first in a test, before the activity is built. */
    public static Host install() {
        // Each test is a new process: the statics that outlive a test in Robolectric's sandbox start empty again.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(Audio527612_PlaylistManager.class, "currentPlaylist", null);
        // The device's shared storage is mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Host host = new Host();
        // This needs the Host to exist, because the executor is its field. From here on, every
        // AsyncTask the app starts waits until run drains it.
        ShadowPausedAsyncTask.overrideExecutor(host.executor);
        // Every data source reports a 10000 ms duration and no preparation delay, which is where
        // the tests' expected total of 0:10 comes from.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // These are registered before the activity binds. A bindService with any listed action
        // then receives the binder from this instance's onBind; an action not listed finds no
        // binding.
        host.bindable(AudioService.class, "clar.ghana.luna.audio.action.START", "clar.ghana.luna.audio.action.PLAY");
        host.bindable(AudioCacheService.class, "clar.ghana.luna.AudioCache.action.START");
        return host;
    }

    /** The live instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        // Building the controller only runs onCreate; onStartCommand is left to deliver.
        ServiceController<? extends Service> controller = services.get(serviceClass);
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass, controller);
        }
        return (T) controller.get();
    }

    /** Saves the screen's list with these tracks, as an earlier run would have left it. */
    public void savePlaylist(AudioItem... items) throws IOException {
        Playlist playlist = new Playlist(null, application);
        playlist.name = "Audio527612/playlist_968164_271569_527612";
        playlist.items.addAll(Arrays.asList(items));
        // Mode 0 is MODE_PRIVATE, which replaces any existing file. The file name is the one the
        // manager loads, so the next launch reads this list as if an earlier run had saved it.
        DataOutputStream out = new DataOutputStream(application.openFileOutput("Audio527612_playlist.json", 0));
        new Playlist.PlaylistLoader(playlist).writeTo(out);
        out.close();
    }

    /** Delivers everything the app has started, runs its tasks and idles the loopers until nothing is left. */
    public void run() {
        // Starts as busy so that at least one pass always runs.
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            // A pass counts as busy if the executor ran any task or any intent was delivered,
            // since either can post messages, queue tasks or start more services. The loop ends
            // only after a pass with none of these, and there is no pass limit.
            busy = executor.runAll() > 0;
            Intent intent;
            while ((intent = shadowApplication.getNextStartedService()) != null) {
                deliver(intent);
                busy = true;
            }
        }
    }

    private void deliver(Intent intent) {
        Class<?> serviceClass;
        try {
            // The class comes from the intent's explicit component, so the intent must name one; a
            // null component throws here.
            serviceClass = Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        @SuppressWarnings("unchecked")
        Service service = service((Class<? extends Service>) serviceClass);
        // Flags are 0 and the start id is fresh. The main looper is idled right after, so whatever
        // the service posted there runs before its worker queue.
        service.onStartCommand(intent, 0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
        if (service instanceof IntentService) {
            // An IntentService queues the intent on its own worker looper, fetched by
            // workerLooper. Idling that looper runs the queued work before deliver returns.
            shadowOf(workerLooper((IntentService) service)).idle();
            // Once the service stops itself after its last start, it is destroyed and dropped from
            // the map, as the system would do.
            if (shadowOf(service).isStoppedBySelf()) {
                services.remove(serviceClass).destroy();
            }
        }
    }

    /**
     * Creates the service now. For each action it records the binder that onBind returns for an
     * intent naming that action and class, so ShadowApplication answers a matching bindService
     * with this component and binder.
     */
    private void bindable(Class<? extends Service> serviceClass, String... actions) {
        Service service = service(serviceClass);
        for (String action : actions) {
            Intent intent = new Intent(action, null, application, serviceClass);
            shadowApplication.setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(application, serviceClass), service.onBind(intent));
        }
    }

    /**
     * The field is private to IntentService, hence the reflection. A missing field or denied
     * access ends as an IllegalStateException wrapping the cause.
     */
    private static Looper workerLooper(IntentService service) {
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
