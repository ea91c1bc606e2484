// Stand-in for the Adjust attribution SDK (an ad service, not served here): it only logs the URI
// that the app was opened with.
package com.adjust.sdk;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

public class Adjust {
    public static void appWillOpenUrl(Uri url, Context context) {
        Log.i("Adjust", "appWillOpenUrl " + url);
    }
}
