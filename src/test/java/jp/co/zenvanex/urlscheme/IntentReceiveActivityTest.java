/*
 * Robolectric tests for the URL-scheme entry activity and the crash handler in this package. The
 * first sends a VIEW intent through setup and checks that scheme, host and full URL are stored in
 * preferences named after the package, that one log line is written, and that after a short
 * main-looper advance the activity starts another activity and finishes. The second checks that an
 * uncaught exception's trace is saved and that the same throwable reaches the previously installed
 * default handler.
 */
package jp.co.zenvanex.urlscheme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import jp.co.zenvanex.umamusume_activity.UmamusumeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class IntentReceiveActivityTest {
    /**
     * Collects only the message text logged under that tag, in order, so whole lines can be
     * compared.
     */
    private static List<String> adjustLogs() {
        return ShadowLog.getLogsForTag("Adjust").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void viewIntentIsStoredReportedAndHandedToTheGame() {
        Context context = RuntimeEnvironment.getApplication();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("demo://open/item?id=7"));
        ActivityController<IntentReceiveActivity> controller =
                Robolectric.buildActivity(IntentReceiveActivity.class, view).setup();
        IntentReceiveActivity activity = controller.get();

        SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        assertEquals("demo", pref.getString("androidUrlSchemeScheme", null));
        assertEquals("open", pref.getString("androidUrlSchemeHost", null));
        assertEquals("demo://open/item?id=7", pref.getString("androidUrlSchemeFull", null));
        // The log line exists straight after setup, before any looper time passes.
        assertEquals(List.of("appWillOpenUrl demo://open/item?id=7"), adjustLogs());

        // idleFor runs main-looper tasks due within 20 ms; the start of the next activity is
        // expected by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        // Checks the target class of the started intent, then that the entry activity ends itself.
        assertEquals(UmamusumeActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // A later intent is logged too but leaves the first stored URL in place.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("demo://other")));
        assertEquals("appWillOpenUrl demo://other", adjustLogs().get(1));
        assertEquals("demo://open/item?id=7", pref.getString("androidUrlSchemeFull", null));

        assertEquals("open", activity.getPreferenceString(context, "androidUrlSchemeHost"));
        activity.deletePreferenceString(context, "androidUrlSchemeHost");
        // After deletion the getter returns an empty string, not null.
        assertEquals("", activity.getPreferenceString(context, "androidUrlSchemeHost"));
    }

    @Test
    public void uncaughtExceptionIsStoredAndPassedOn() {
        Context context = RuntimeEnvironment.getApplication();
        AtomicReference<Throwable> passedOn = new AtomicReference<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // A capturing handler stands in for the default one; finally restores the previous handler
        // so other tests are unaffected.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.set(e));
        try {
            // Built after the replacement, so whatever it passes the throwable on to ends up in
            // passedOn.
            CustomUncaughtExceptionHandler handler = new CustomUncaughtExceptionHandler(context);
            RuntimeException crash = new RuntimeException("boom");
            handler.uncaughtException(Thread.currentThread(), crash);

            assertSame(crash, passedOn.get());
            String stored = context.getSharedPreferences(context.getPackageName(), Activity.MODE_PRIVATE)
                    .getString("exStackTrace", "");
            // Only the start is checked: the exception class and message line.
            assertTrue(stored.startsWith("java.lang.RuntimeException: boom"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
