/*
 * Handles an uncaught exception by printing its stack trace to standard error, asking
 * TopFloatService to start through the stored context, finishing that context if it is an
 * activity, and then ending the process with exit code 10.
 */
package mobi.evnevik.android.touchlock;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class CrashRestartHandler implements Thread.UncaughtExceptionHandler{
	private final Context context;
	public CrashRestartHandler(Context context) {
		this.context = context;
	}
	@Override
	public final void uncaughtException(Thread thread, Throwable ex) {
		Log.i("mylog","捕捉到异常2");
		final StringWriter stackTrace = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(stackTrace);
		// The trace goes into a string buffer first so it can be written to System.err in one
		// piece.
		ex.printStackTrace(printWriter);	
		System.err.println(stackTrace);
		Intent errorIntent = new Intent(
				"android.fbreader.action.CRASH",
				new Uri.Builder().scheme(ex.getClass().getSimpleName()).build());
		try {
			Log.i("mylog","捕捉到异常3");
			Intent restartIntent = new Intent(context, TopFloatService.class);
            context.startService(restartIntent);
		} catch (ActivityNotFoundException e) {
			Log.i("mylog","捕捉到异常");
			Intent restartIntent = new Intent(context, TopFloatService.class);
	        context.startService(restartIntent);
		}
		if (context instanceof Activity) {
			((Activity)context).finish();
		}
		Log.i("mylog","捕捉到异常2");
		// System.exit does not return, so this is the handler's last step and the crashed thread
		// never continues.
		System.exit(10);
	}
}
