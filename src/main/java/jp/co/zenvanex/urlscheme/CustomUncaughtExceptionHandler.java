/*
 * Saves the stack trace of an uncaught exception in the app's private shared preferences under
 * "exStackTrace", then passes the exception on to the handler that was the default when this
 * object was constructed. The object therefore has to be constructed before it is installed with
 * Thread.setDefaultUncaughtExceptionHandler, so that it captures the earlier handler rather than
 * itself.
 */
package jp.co.zenvanex.urlscheme;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.Thread.UncaughtExceptionHandler;

public class CustomUncaughtExceptionHandler implements UncaughtExceptionHandler
{
	private UncaughtExceptionHandler mDefaultUncaughtExceptionHandler;
	private Context mContext;
	
	public CustomUncaughtExceptionHandler( Context context )
	{
		mContext = context;

		// Get the default handler.
		mDefaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
	}
    
    @Override
    public void uncaughtException( final Thread thread, final Throwable ex ) 
    {
     	StringWriter  	sw 		= new StringWriter();
    	PrintWriter  	pw 		= new PrintWriter( sw );
        ex.printStackTrace( pw );
        String stackTrace = sw.toString();

        
        // The preferences file is named after the package, the same file IntentReceiveActivity
        // writes its URL scheme values to.
        SharedPreferences pref = mContext.getSharedPreferences( mContext.getPackageName(), Activity.MODE_PRIVATE );
     	
        // ShredPreferenceにスタックトレースを記録
    	pref.edit()
                .putString("exStackTrace", stackTrace)
                .commit();
    	
    	// This runs after commit(), which writes synchronously, so the trace is on disk before
    	// control passes to the earlier handler.
    	mDefaultUncaughtExceptionHandler.uncaughtException( thread, ex );
    }
}
