/*
 * Wraps a Context to expose the app's own package data; MetaDataAccessor reads manifest meta-data
 * through getApplicationInfo.
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * アプリ自身の PackageManager と (メタデータ付きの) ApplicationInfo を返す
 */
public class AppControllerAccessor {
    private final Context context;

    public AppControllerAccessor(Context context) {
        this.context = context;
    }

    public PackageManager getPackageManager() {
        return context.getPackageManager();
    }

    public ApplicationInfo getApplicationInfo() {
        try {
            // GET_META_DATA is needed for the returned ApplicationInfo to carry its metaData
            // Bundle.
            return getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            // The fallback may lack meta-data, which MetaDataAccessor handles by using an empty
            // Bundle.
            return context.getApplicationInfo();
        }
    }
}
