/*
 * The app's start here, with Robolectric as its Android host (run by the README's start
 * command). It starts the deals API stand-in, launches CustomTabsActivity as the launcher would,
 * plays the host's part through AndroidHost, prints what each tab shows and saves screenshots
 * under target/screens/; then it changes an offer at the stand-in and refreshes, printing the
 * notifications, and delivers a new push token and a push message as Firebase would.
 */
package standin;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;
import com.prirobex.android.wootchecker.R;
import com.prirobex.android.wootchecker.WootFirebaseMessagingService;
import com.prirobex.android.wootchecker.WootRunnerUtil;
import com.prirobex.android.wootchecker.customtabs.CustomTabsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        DealsApiStandIn api = new DealsApiStandIn();
        AndroidHost.useDealsApi(api.baseUrl());
        AndroidHost.start();
        CustomTabsActivity activity = AndroidHost.launch(new Intent());
        TabLayout tabs = activity.findViewById(android.R.id.tabhost);

        System.out.println("\n==== WootWatcher: " + tabs.getTabCount() + " tabs ====");
        for (int i = 0; i < tabs.getTabCount(); i++) {
            activity.switchToTab(i);
            final int tab = i;
            AndroidHost.idleUntil(() -> text(activity, tab, R.id.amountDisplay).length() > 0, 10000);
            System.out.println("[" + tabs.getTabAt(i).getText() + "] " + text(activity, i, R.id.titleDisplay)
                    + " | " + text(activity, i, R.id.amountDisplay) + " | " + text(activity, i, R.id.condition)
                    + " | " + text(activity, i, R.id.shipping).replace('\n', ' '));
            AndroidHost.idleUntil(() -> description(activity, tab).length() > 0, 5000);
            System.out.println("    " + description(activity, tab));
            screenshot(activity, "tab-" + i);
        }

        System.out.println("\n==== The deals stand-in puts a new item on Woot!; the Refresh button checks again ====");
        api.feature("main-lamp");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)); // checks closer than 25 s apart are skipped
        activity.switchToTab(0);
        AndroidHost.idleUntil(() -> !text(activity, 0, R.id.titleDisplay).isEmpty(), 10000);
        // The click goes to the page tagged f0, the Woot! tab's page, once the 30 simulated
        // seconds above let a new check through.
        activity.getSupportFragmentManager().findFragmentByTag("f0").getView().findViewById(R.id.refreshButton).performClick();
        AndroidHost.idleUntil(() -> text(activity, 0, R.id.titleDisplay).equals("Adjustable Desk Lamp"), 15000);
        System.out.println("[Woot!] " + text(activity, 0, R.id.titleDisplay) + " | " + text(activity, 0, R.id.amountDisplay));
        screenshot(activity, "after-refresh");
        System.out.println("Posted notifications:");
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification n : manager.getActiveNotifications()) {
            System.out.println("  #" + n.getId() + " [" + n.getNotification().getChannelId() + "] "
                    + n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
        }

        System.out.println("\n==== Firebase hands the app a new token, then a push message ====");
        PushServerStandIn push = PushServerStandIn.start(activity.getString(R.string.c2dm_app_server_url));
        push.trustIt();
        System.out.println("checkPushToken at start: Firebase's getToken never completes here, so nothing was registered then.");
        WootFirebaseMessagingService messaging = Robolectric.buildService(WootFirebaseMessagingService.class).create().get();
        messaging.onNewToken("token-from-firebase");
        System.out.println("Registered at the push server stand-in: " + push.registered()
                + "; gcmregistered=" + AndroidHost.prefs().getBoolean("gcmregistered", false));
        Bundle data = new Bundle();
        data.putString("from", "push");
        messaging.onMessageReceived(new RemoteMessage(data));
        JobScheduler scheduler = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            System.out.println("Scheduled job " + job.getId() + " in " + job.getMinLatencyMillis() / 1000 + " s");
        }
        System.out.println("Running the scheduled jobs: " + AndroidHost.runScheduledJobs().size());
        AndroidHost.idleUntil(() -> !WootRunnerUtil.isLocked(), 15000);
        api.stop();
    }

    /** The text of a view on the page of the given tab (ViewPager2 tags its pages "f" + position). */
    /** What the tab's description WebView was given to show, as plain text. */
    static String description(CustomTabsActivity activity, int tab) {
        Fragment page = activity.getSupportFragmentManager().findFragmentByTag("f" + tab);
        WebView web = page == null || page.getView() == null ? null : page.getView().findViewById(R.id.description);
        if (web == null || shadowOf(web).getLastLoadData() == null) {
            return "";
        }
        return Uri.decode(shadowOf(web).getLastLoadData().data).replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
    }

    public static String text(CustomTabsActivity activity, int tab, int id) {
        Fragment page = activity.getSupportFragmentManager().findFragmentByTag("f" + tab);
        TextView view = page == null || page.getView() == null ? null : page.getView().findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    static void screenshot(android.app.Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
