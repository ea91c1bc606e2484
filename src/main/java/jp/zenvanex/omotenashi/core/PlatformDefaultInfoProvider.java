/*
 * Supplies "Android" and the OS release string as the default platform values for request headers.
 */
package jp.zenvanex.omotenashi.core;

import android.os.Build;

public class PlatformDefaultInfoProvider implements PlatformInfoProvider {
    @Override
    public String getPlatformName() {
        return "Android";
    }

    @Override
    public String getPlatformVersion() {
        return Build.VERSION.RELEASE;
    }
}
