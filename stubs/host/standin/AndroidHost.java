/*
 * Stand-in for the host's part of Android that Robolectric leaves undone: it starts the library
 * providers that the manifest names, creates WootService and hands its binder to bindService, and
 * runs the services that the app starts and the jobs that it schedules. It calls only the app's
 * own entry points, as Android would.
 */
package standin;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.appcompat.widget.Toolbar;

import com.google.firebase.FirebaseApp;
import com.prirobex.android.wootchecker.AppUtil;
import com.prirobex.android.wootchecker.Notifizer;
import com.prirobex.android.wootchecker.WootRunnerUtil;
import com.prirobex.android.wootchecker.IWootService;
import com.prirobex.android.wootchecker.WootJobService;
import com.prirobex.android.wootchecker.WootProvider;
import com.prirobex.android.wootchecker.WootService;
import com.prirobex.android.wootchecker.customtabs.CustomTabsActivity;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedMessageQueue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public final class AndroidHost {
    private static ServiceController<WootService> wootService;

    private AndroidHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app's settings, the file that the app's own code reads. */
    public static SharedPreferences prefs() {
        return app().getSharedPreferences(app().getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /** The next activity intent that the app started, or null. */
    public static Intent nextStartedActivity() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Points the app's deals checks at the given base URL (the wootApiUrlPref setting). */
    public static void useDealsApi(String baseUrl) {
        prefs().edit().putString("wootApiUrlPref", baseUrl).commit();
    }

    /** What Android does as the app's process starts: the manifest's providers. */
    @SuppressWarnings("unchecked")
    public static void start() {
        // Android's own handler ends the app after logging; with none, Crashlytics ends the JVM.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
        // A new process: the old one's check threads are gone, and the app's static state starts
        // out empty, as on Android.
        for (Thread thread : new ArrayList<>((List<Thread>) getStatic(WootRunnerUtil.class, "checkThreads"))) {
            try {
                thread.join(15000);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        ((ShadowPausedMessageQueue) Shadow.extract(Looper.getMainLooper().getQueue())).reset();
        setStatic(WootRunnerUtil.class, "myInstance", null);
        setStatic(Notifizer.class, "instance", null);
        setStatic(AppUtil.class, "conMan", null);
        setStatic(WootService.class, "mHandler", null);
        setStatic(WootService.class, "bound", false);
        if (FirebaseApp.getApps(app()).isEmpty()) {
            FirebaseApp.initializeApp(app());
        }
        Robolectric.setupContentProvider(PicassoProvider.class, app().getPackageName() + ".com.squareup.picasso");
        Robolectric.setupContentProvider(WootProvider.class, WootProvider.PROVIDER_NAME);
        wootService = null;
    }

    private static Object getStatic(Class<?> cls, String name) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setStatic(Class<?> cls, String name, Object value) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Creates WootService as startService would, and makes bindService hand out its binder. A
     * fragment's bind (without BIND_AUTO_CREATE) connects once the service runs.
     */
    public static WootService wootService() {
        if (wootService == null) {
            wootService = Robolectric.buildService(WootService.class).create();
            // Android tells a client of a lost service only when the service dies, not on unbind.
            shadowOf(app()).setUnbindServiceCallsOnServiceDisconnected(false);
            shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), WootService.class),
                    wootService.get().onBind(new Intent(IWootService.class.getName())));
        }
        return wootService.get();
    }

    /** Delivers every intent that the app passed to startService to its service. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (cls == WootService.class) {
                wootService().onStartCommand(intent, 0, 1);
            } else {
                Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create().handleIntent();
            }
        }
    }

    /** Launches CustomTabsActivity as the launcher does, with the given intent's extras. */
    public static CustomTabsActivity launch(Intent intent) throws ClassNotFoundException {
        wootService();
        intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        CustomTabsActivity activity = Robolectric.buildActivity(CustomTabsActivity.class, intent).setup().get();
        runStartedServices();
        return activity;
    }

    /** Runs each job the app scheduled for WootJobService, now, as JobScheduler would when its time comes. */
    public static List<WootJobService> runScheduledJobs() {
        JobScheduler scheduler = (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        List<WootJobService> ran = new ArrayList<>();
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (!job.getService().getClassName().equals(WootJobService.class.getName())) {
                continue;
            }
            scheduler.cancel(job.getId());
            WootJobService service = Robolectric.buildService(WootJobService.class).create().get();
            service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                    false, false, false, null, null, null));
            ran.add(service);
        }
        return ran;
    }

    /** The view of the given type in an AppCompat screen's action bar, once pending UI work has run; or null. */
    public static <T> T inActionBar(Activity activity, Class<T> type) {
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (type.isInstance(bar.getChildAt(i))) {
                return type.cast(bar.getChildAt(i));
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds, while the app's threads work. */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }
}
