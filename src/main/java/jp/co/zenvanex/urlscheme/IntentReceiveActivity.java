/*
 * Handles an activity launch from a URL scheme. onCreate installs the crash handler, stores the
 * URI's scheme, host and full text in the package-named preferences, reports the URI to Adjust,
 * and posts a message with a 10 ms delay. A static Handler receives that message, starts
 * UmamusumeActivity and finishes this activity. The static mThisActivity is how onCreate hands the
 * activity to that Handler, and packagename, also set in onCreate, is the file name the preference
 * getter and remover use.
 */
package jp.co.zenvanex.urlscheme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.adjust.sdk.Adjust;

import jp.co.zenvanex.umamusume_activity.UmamusumeActivity;

public class IntentReceiveActivity extends Activity {

   private static Activity mThisActivity;
   /**
    * The getter and remover below reach the file that onCreate wrote only after onCreate has
    * assigned this field.
    */
   private static String packagename = "";

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      Thread.setDefaultUncaughtExceptionHandler( new CustomUncaughtExceptionHandler(getApplicationContext()));

      Context context = getApplicationContext();
      SharedPreferences pref = context.getSharedPreferences( context.getPackageName(), Activity.MODE_PRIVATE );
      SharedPreferences.Editor editor = pref.edit();

      // URLスキームの情報をPreferenceに保存
      Intent intent = getIntent();
      Uri uri = intent.getData();

      editor.putString("androidUrlSchemeScheme", uri.getScheme());
      editor.putString("androidUrlSchemeHost", uri.getHost());
      editor.putString("androidUrlSchemeFull", uri.toString());
      // commit() writes synchronously, so the values are stored before the delayed hand-off to
      // UmamusumeActivity.
      editor.commit();

      // AdjustにURLを通知
      Adjust.appWillOpenUrl( intent.getData(), getApplicationContext() );

      mThisActivity = this;
      packagename = context.getPackageName();

      // UmamusumeActivityの起動を少し遅らせる
      mMoveActivityHandler.sendEmptyMessageDelayed( 0, 10 );
   }

   @Override
   protected void onNewIntent(Intent intent) {
      super.onNewIntent(intent);

      // AdjustにURLを通知
      Adjust.appWillOpenUrl( intent.getData(), getApplicationContext() );
   }

   public String getPreferenceString( Context context, String key )
   {
      SharedPreferences pref = context.getSharedPreferences( packagename, Context.MODE_PRIVATE);
      // Returns "" when the key is absent.
      return pref.getString( key, "" );
   }

   public void deletePreferenceString( Context context, String key )
   {
      SharedPreferences pref = context.getSharedPreferences( packagename, Context.MODE_PRIVATE);

      pref.edit().remove(key).commit();
   }

   /**
    * The empty body keeps the Back key from leaving during the short delay before the hand-off.
    */
   @Override
   public void onBackPressed()
   {
     // do nothing. Prohibit Back key behavior while this activity is active
   }

   /**
    * The Handler is static, so it does not hold the activity instance itself. It reads the
    * activity from mThisActivity, and clearing that field after the first hand-off turns any later
    * message into a no-op.
    */
   private static Handler mMoveActivityHandler = new Handler()
   {
     @Override
     public void handleMessage( Message msg)
     {
        if(mThisActivity != null)
       {
          // UmamusumeActivityを起動
          Intent intent = new Intent(mThisActivity.getApplication(), UmamusumeActivity.class);
          mThisActivity.startActivity(intent);
          mThisActivity.finish();
          mThisActivity = null;
       }
     }
   };
}
