/*
 * Checks how the push code reads its inputs, under Robolectric: how PushRemoteDataModel parses a
 * push payload's JSON, how ConfigModel reads the app's manifest meta-data, and how
 * NotificationConfig.Builder combines that meta-data with values set in code. The manifest checks
 * edit the installed package's meta-data Bundle in place through metaData(), then build a new
 * ConfigModel or Builder, which sees the edits.
 */
package jp.zenvanex.omotenashi.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;

import jp.zenvanex.omotenashi.NotificationConfig;
import jp.zenvanex.omotenashi.core.InvalidSettingException;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private Bundle metaData() {
        // Returns the Bundle that the shadow package manager keeps for this package, not a copy,
        // so puts and removes on it change what later manifest reads see.
        return shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData;
    }

    @Test
    public void remoteDataModelFromJson() throws Exception {
        // A message object that has id and message but lacks notification_id and created_at is
        // rejected with JSONException.
        assertThrows(JSONException.class, () -> PushRemoteDataModel.fromJson(new JSONObject("{\"message\":{\"id\":\"1\",\"message\":\"m\"}}")));
        // A payload with no message object at all is rejected in the same way.
        assertThrows(JSONException.class, () -> PushRemoteDataModel.fromJson(new JSONObject("{}")));

        PushRemoteDataModel model = PushRemoteDataModel.fromJson(new JSONObject(
                "{\"message\":{\"id\":\"1\",\"notification_id\":\"2\",\"message\":\"m\",\"created_at\":\"2014-09-11 16:20:46+09\"},"
                        + "\"v2\":{\"priority\":\"high\",\"category\":\"social\",\"large_image_url\":\"http://127.0.0.1/a.png\"}}"));
        // Lower-case priority and category strings in the v2 block map to their enum constants.
        assertEquals(PushRemoteDataModel.PriorityType.HIGH, model.getPriority());
        assertEquals(PushRemoteDataModel.CategoryType.SOCIAL, model.getCategory());
        assertEquals("http://127.0.0.1/a.png", model.getLargeImageUrl());
        // The expected instant applies the "+09" suffix, so it lies nine hours before the written
        // clock time read as UTC.
        assertEquals(1410420046000L, model.getCreatedAt().getTimeInMillis());
        // A missing title gives null, not an empty string.
        assertNull(model.getTitle());

        PushRemoteDataModel unknown = PushRemoteDataModel.fromJson(new JSONObject(
                "{\"message\":{\"id\":\"1\",\"notification_id\":\"2\",\"message\":\"m\",\"created_at\":\"soon\"},"
                        + "\"v2\":{\"priority\":\"HIGH\",\"category\":\"news\"}}"));
        // "HIGH" gives null although "high" gave HIGH, so priority matching is case-sensitive, and
        // an unknown value yields null instead of throwing.
        assertNull(unknown.getPriority());
        // "news" is not a known category, so it also gives null.
        assertNull(unknown.getCategory());
        // An unparseable created_at such as "soon" gives null rather than failing the whole
        // payload.
        assertNull(unknown.getCreatedAt());
    }

    @Test
    public void configModelReadsTheManifest() {
        ConfigModel config = new ConfigModel(context);
        // With the test manifest unchanged, the launch activity is the one the manifest names, and
        // notifications target AppLauncherActivity in front of it.
        assertEquals("jp.co.zenvanex.umamusume_activity.UmamusumeActivity", config.getLaunchActivityName());
        assertEquals(AppLauncherActivity.class.getName(), config.getTargetLaunchActivityName());
        // The small icon must resolve to a real resource id, so zero would mean the manifest key
        // was not read.
        assertTrue(config.getNotificationSmallIcon() != 0);

        metaData().putString("OMOTENASHI_PUSH_LAUNCH_ACTIVITY", "com.example.Game");
        metaData().putBoolean("OMOTENASHI_USE_INTENT_PROXY_ACTIVITY", false);
        // Once a launch activity is named and the intent proxy is turned off, the target becomes
        // that activity itself instead of AppLauncherActivity.
        assertEquals("com.example.Game", new ConfigModel(context).getTargetLaunchActivityName());

        metaData().remove("OMOTENASHI_PUSH_NOTIFICATION_SMALLICON");
        // The small icon is required: without its key the constructor throws
        // InvalidSettingException.
        assertThrows(InvalidSettingException.class, () -> new ConfigModel(context));
    }

    @Test
    public void notificationConfigFromBuilderAndMetaData() {
        NotificationConfig defaults = new NotificationConfig.Builder(context).build();
        // With no channel name in the meta-data the builder falls back to
        // DEFAULT_NOTIFICATION_CHANNEL_NAME, and no common icon color is set.
        assertEquals(NotificationConfig.DEFAULT_NOTIFICATION_CHANNEL_NAME, defaults.getNotificationName());
        assertFalse(defaults.hasCommonNotificationIconColor());

        metaData().putString("OMOTENASHI_PUSH_NOTIFICATION_CHANNEL_NAME", "Events");
        // The icon color key holds a color resource id, not an ARGB value; the builder resolves it
        // through the context, as the check against context.getColor shows.
        metaData().putInt("OMOTENASHI_PUSH_NOTIFICATION_ICON_COLOR", android.R.color.holo_red_dark);
        NotificationConfig fromMeta = new NotificationConfig.Builder(context).build();
        assertEquals("Events", fromMeta.getNotificationName());
        assertTrue(fromMeta.hasCommonNotificationIconColor());
        assertEquals(context.getColor(android.R.color.holo_red_dark), fromMeta.getCommonNotificationIconColor());

        // A color set on the builder in code wins over the manifest color that the meta-data still
        // holds from the step above.
        NotificationConfig built = new NotificationConfig.Builder(context).setCommonNotificationIconColor(Color.BLUE).build();
        assertEquals(Color.BLUE, built.getCommonNotificationIconColor());
    }
}
