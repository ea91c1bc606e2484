/*
 * Acts as a pass-through entry point. onCreate stores the launching intent in the shared
 * IntentHolder. onResume then starts the app's configured launch activity and finishes itself.
 * Only the notification payload is copied forward, chosen by the notification type read from the
 * stored intent's "action" extra.
 */
package jp.zenvanex.omotenashi.push;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import jp.zenvanex.omotenashi.core.OmoteLog;

public class AppLauncherActivity extends Activity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentHolder.getInstance().holdIntent(getIntent());

        // Reads the intent back from the holder rather than using getIntent, so the log shows what
        // onResume will later see.
        Intent intent = IntentHolder.getInstance().getIntent();

        if ( intent != null ) {
            OmoteLog.v("AppLauncherActivity onCreate (Intent = %s)", intent.toString());
        } else {
            OmoteLog.v("AppLauncherActivity onCreate (Intent is null)");
        }
        
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = new Intent();
        intent.setAction( Intent.ACTION_MAIN );
        // A new ConfigModel is built here, which rereads the manifest meta-data and throws if no
        // launch activity can be resolved.
        String launchActivityName = new ConfigModel(getApplicationContext()).getLaunchActivityName();
        intent.setClassName( getApplicationContext().getPackageName(), launchActivityName );
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Intent holdIntent = IntentHolder.getInstance().getIntent();

        if ( holdIntent != null ) {
            NotificationType.Type notificationType = NotificationType.getNotificationTypeFromAction(
                    holdIntent.getStringExtra( "action" ) );

            // Remote notifications forward "extra" and local ones forward "envelop". For any other
            // type, or when the key is absent, the started activity gets no payload.
            if( notificationType == NotificationType.Type.Remote && holdIntent.hasExtra("extra")) {
                intent.putExtra("extra", holdIntent.getStringExtra("extra"));
            }else if( notificationType == NotificationType.Type.Local
                    && holdIntent.hasExtra( "envelop" ) ) {
                intent.putExtra("envelop", holdIntent.getStringExtra( "envelop" ));
            }
        }

        startActivity( intent );
        // Finishing right after startActivity keeps this activity out of the back stack.
        finish();
    }
}
