package net.obdefen.myojiWorld;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.android.billingclient.api.BillingClient;

import server.GameServer;

/**
 * The start: Robolectric is the host. It launches the manifest's MAIN/LAUNCHER activity with the
 * app's own Application class, lets the splash's delay pass, and prints the screen that then shows.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * The host's part that a device and the network would do: the game server, media info for the
     * raw sounds. A fresh app in each test also gets fresh singletons and a fresh server.
     */
    public static void prepareHost() throws Exception {
        leaveApp();
        GameServer.start();
        GameServer.reset();
        BillingClient.answerPaid = false;
        // The raw sounds are short; the looping tracks get an hour, as Robolectric's player queues
        // ever more events on each loop of a short looping track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(isMusic(source) ? 3600000 : 100, 0));
        // A device starts the manifest's content providers (Picasso's) with the app.
        for (ProviderInfo provider : RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
        }
        for (Class<?> singleton : new Class<?>[] {MyojiWorldData.class, MyojiWorldUserData.class, SqliteUserData.class, BgmManager.class}) {
            for (Field field : singleton.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == singleton) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    /** The screens of the app, each with the last step of its life: "resumed", "paused" or "stopped". */
    private static final Map<Activity, String> screens = new LinkedHashMap<>();

    /**
     * As a device does when the user leaves the app, the previous test's screens are paused, stopped
     * and ended, so that their timers and background work stop before the next test; then the new
     * app's screens are followed.
     */
    private static void leaveApp() {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        for (Map.Entry<Activity, String> screen : new LinkedHashMap<>(screens).entrySet()) {
            try {
                if (screen.getValue().equals("resumed")) {
                    instrumentation.callActivityOnPause(screen.getKey());
                }
                if (!screen.getValue().equals("stopped")) {
                    instrumentation.callActivityOnStop(screen.getKey());
                }
                instrumentation.callActivityOnDestroy(screen.getKey());
            } catch (RuntimeException e) {
                // A screen of the old app that cannot end cleanly any more is left as it is.
            }
        }
        screens.clear();
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle state) { screens.put(activity, "stopped"); }
            public void onActivityStarted(Activity activity) { screens.put(activity, "paused"); }
            public void onActivityResumed(Activity activity) { screens.put(activity, "resumed"); }
            public void onActivityPaused(Activity activity) { screens.put(activity, "paused"); }
            public void onActivityStopped(Activity activity) { screens.put(activity, "stopped"); }
            public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            public void onActivityDestroyed(Activity activity) { screens.remove(activity); }
        });
    }

    private static boolean isMusic(DataSource source) {
        for (int track : new int[] {R.raw.kaze_ni_yurarete, R.raw.rock_start, R.raw.incandescence}) {
            if (source.equals(DataSource.toDataSource("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + track))) {
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper until the condition holds (background tasks post their results there), at most 10 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the launcher activity, lets 1 s pass and returns the screen it hands on to. */
    public static Activity launch() throws Exception {
        prepareHost();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        Activity splash = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    }

    @Test
    public void start() throws Exception {
        Activity screen = launch();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        System.out.println("Now showing: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String kind = view.isClickable() ? "[" + view.getClass().getSimpleName() + "] " : "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + kind + ((TextView) view).getText());
        } else if (view.isClickable() && view.getId() != View.NO_ID) {
            System.out.println("  " + kind + view.getResources().getResourceEntryName(view.getId()));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
