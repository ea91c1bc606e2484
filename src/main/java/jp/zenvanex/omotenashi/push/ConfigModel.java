/*
 * Reads push-notification settings from the app's manifest meta-data once, in the constructor, and
 * exposes them through getters. Each new instance rereads the meta-data. Construction throws when
 * no launch activity can be found or the small-icon key is missing. The proxy flag links several
 * getters. When it is set, getTargetLaunchActivityName points at AppLauncherActivity and
 * getIntentFlags adds NEW_TASK. AppLauncherActivity then forwards to getLaunchActivityName.
 */
package jp.zenvanex.omotenashi.push;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import java.util.List;

import jp.zenvanex.omotenashi.core.AppControllerAccessor;
import jp.zenvanex.omotenashi.core.InvalidSettingException;
import jp.zenvanex.omotenashi.core.MetaDataAccessor;

/**
 * Push Notification用のコンフィグサービス
 */
class ConfigModel {
    /**
     * Meta-data key naming the activity to start. If it is missing or empty, a launcher-activity
     * lookup is used instead.
     */
    private static final String KEY_LAUNCH_ACTIVITY = "OMOTENASHI_PUSH_LAUNCH_ACTIVITY";


    /**
     * プッシュ通知ステータスバーに通知されるアイコン<br>
     */
    private static final String KEY_NOTIFICATION_SMALL_ICON = "OMOTENASHI_PUSH_NOTIFICATION_SMALLICON";

    private static final String KEY_NOTIFICATION_LARGE_ICON = "OMOTENASHI_PUSH_NOTIFICATION_LARGEICON";

    private static final String KEY_NOTIFICATION_ENABLE_SOUND = "OMOTENASHI_PUSH_NOTIFICATION_ENABLE_SOUND";

    private static final String KEY_NOTIFICATION_ENABLE_VIBRATE = "OMOTENASHI_PUSH_NOTIFICATION_ENABLE_VIBRATE";

    private static final String KEY_NOTIFICATION_ENABLE_LIGHTS = "OMOTENASHI_PUSH_NOTIFICATION_ENABLE_LIGHTS";

    private static final String KEY_USE_INTENT_PROXY_ACTIVITY = "OMOTENASHI_USE_INTENT_PROXY_ACTIVITY";

    private static final String KEY_RESCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED = "OMOTENASHI_RESCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED";

    /**
     * Every ...FromMetaData helper reads this field, so the constructor assigns it before calling
     * any of them.
     */
    private final MetaDataAccessor mMetaDataAccessor;

    private final String mLaunchActivity;

    private final String mNotificationTitle;

    private final int mNotificationSmallIcon;

    private final int mNotificationLargeIcon;

    private final boolean mNotificationEnableSound;

    private final boolean mNotificationEnableVibrate;

    private final boolean mNotificationEnableLights;

    private final boolean mUseIntentProxyActivity;

    private final boolean mRescheduleExactAlarmPermissionStateChanged;

    ConfigModel(final Context context) {
        final AppControllerAccessor applicationAccessor = new AppControllerAccessor(context);
        mMetaDataAccessor = new MetaDataAccessor(applicationAccessor);

        // The notification title is the application's label as shown by the package manager.
        mNotificationTitle = applicationAccessor.getPackageManager().getApplicationLabel( applicationAccessor.getApplicationInfo() ).toString();
        mLaunchActivity = getLaunchActivityNameFromMetaData(applicationAccessor.getPackageManager(), context.getPackageName());
        mNotificationSmallIcon = getNotificationSmallIconFromMetaData();
        mNotificationLargeIcon = getNotificationLargeIconFromMetaData(applicationAccessor.getApplicationInfo());
        mNotificationEnableSound = getNotificationEnableSoundFromMetaData();
        mNotificationEnableVibrate = getNotificationEnableVibrateFromMetaData();
        mNotificationEnableLights = getNotificationEnableLightsFromMetaData();
        mUseIntentProxyActivity = getUseIntentProxyActivityFromMetaData();
        mRescheduleExactAlarmPermissionStateChanged = isRescheduleExactAlarmPermissionStateChangedFromMetaData();
    }

    // メタデータ未設定の場合は、ランチャーに定義された自パッケージのActivityを起動対象とする
    private String getLaunchActivityNameFromMetaData(final PackageManager packageManager, final String packageName) {
        // The empty default makes a missing key and an empty value behave the same.
        String launchActivity = mMetaDataAccessor.getString(KEY_LAUNCH_ACTIVITY, "");

        if(!TextUtils.isEmpty(launchActivity)) {
            return launchActivity;
        }

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        // The query lists launcher activities of all packages. The first one in this package wins,
        // so with several launcher activities the result follows the order of the list returned
        // here.
        List<ResolveInfo> launchables = packageManager.queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : launchables) {
            ActivityInfo activityInfo = resolveInfo.activityInfo;
            if(packageName.equals(activityInfo.packageName)) {
                return activityInfo.name;
            }
        }

        // Neither meta-data nor a matching launcher activity was found, so constructing
        // ConfigModel fails.
        throw new IllegalStateException("Launch activity is not defined.");
    }

    private int getNotificationSmallIconFromMetaData() {
        // Presence is checked separately because getInt's default of 0 cannot be told apart from
        // an unset key.
        if (!mMetaDataAccessor.containsKey(KEY_NOTIFICATION_SMALL_ICON)) {
            throw new InvalidSettingException(KEY_NOTIFICATION_SMALL_ICON, "is not properly defined in AndroidManifest.xml");
        }
        return mMetaDataAccessor.getInt(KEY_NOTIFICATION_SMALL_ICON, 0);
    }

    private int getNotificationLargeIconFromMetaData(final ApplicationInfo applicationInfo) {
        //大きい方の通知アイコンが設定されていなかったら、ApplicationのIconを使用
        final int tempLargeIcon = mMetaDataAccessor.getInt(KEY_NOTIFICATION_LARGE_ICON, 0);
        // Zero counts as unset. A missing key gives 0, which falls back to applicationInfo.icon.
        return tempLargeIcon == 0 ? applicationInfo.icon : tempLargeIcon;
    }

    private boolean getNotificationEnableSoundFromMetaData() {
        // Sound, vibrate and lights all default to true, so with no meta-data
        // getDefaultNotificationOptions combines all three.
        return mMetaDataAccessor.getBoolean(KEY_NOTIFICATION_ENABLE_SOUND, true);
    }

    private boolean getNotificationEnableVibrateFromMetaData() {
        return mMetaDataAccessor.getBoolean(KEY_NOTIFICATION_ENABLE_VIBRATE, true);
    }

    private boolean getNotificationEnableLightsFromMetaData() {
        return mMetaDataAccessor.getBoolean(KEY_NOTIFICATION_ENABLE_LIGHTS, true);
    }

    private boolean getUseIntentProxyActivityFromMetaData() {
        // Defaults to true, so without meta-data notifications go through AppLauncherActivity.
        return mMetaDataAccessor.getBoolean(KEY_USE_INTENT_PROXY_ACTIVITY, true);
    }

    private boolean isRescheduleExactAlarmPermissionStateChangedFromMetaData() {
        // The only flag here that defaults to false.
        return mMetaDataAccessor.getBoolean(KEY_RESCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED, false);
    }

    String getLaunchActivityName() {
        return mLaunchActivity;
    }

    String getNotificationTitle() {
        return mNotificationTitle;
    }

    int getNotificationSmallIcon() {
        return mNotificationSmallIcon;
    }

    int getNotificationLargeIcon() {
        return mNotificationLargeIcon;
    }

    int getDefaultNotificationOptions() {
        // Starts at 0 and ORs in each enabled default. With sound on and vibrate and lights off,
        // the result equals Notification.DEFAULT_SOUND. With all three off it is 0.
        int options = 0;

        if (mNotificationEnableSound) {
            options |= Notification.DEFAULT_SOUND;
        }

        if(mNotificationEnableVibrate) {
            options |= Notification.DEFAULT_VIBRATE;
        }

        if(mNotificationEnableLights) {
            options |= Notification.DEFAULT_LIGHTS;
        }

        return options;
    }

    boolean getUseIntentProxyActivity() {
        return mUseIntentProxyActivity;
    }

    String getTargetLaunchActivityName() {
        if(getUseIntentProxyActivity()) {
            // The canonical name is the fully qualified class name, the form that setClassName in
            // AppLauncherActivity uses for the launch activity.
            return AppLauncherActivity.class.getCanonicalName();
        } else {
            return getLaunchActivityName();
        }
    }

    boolean isRescheduleExactAlarmPermissionStateChanged() {
        return mRescheduleExactAlarmPermissionStateChanged;
    }

    int getIntentFlags() {
        if(getUseIntentProxyActivity()) {
            // The proxy path adds NEW_TASK to SINGLE_TOP and CLEAR_TOP. The direct path uses only
            // those two.
            return Intent.FLAG_ACTIVITY_SINGLE_TOP // 最前面に同じActivityが居る場合は再利用する
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP // 同じActivityが居た場合はその上のActivityをクリアする
                    | Intent.FLAG_ACTIVITY_NEW_TASK; // 別Taskとして起動させる
        } else {
            return Intent.FLAG_ACTIVITY_SINGLE_TOP // 最前面に同じActivityが居る場合は再利用する
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP; // 同じActivityが居た場合はその上のActivityをクリアする
        }
    }
}
