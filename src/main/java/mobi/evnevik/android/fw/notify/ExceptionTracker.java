/*
 * Formats an uncaught exception with its thread name and reports the text through the Tracker. It
 * then passes the same thread and exception to the handler it replaced, so reporting always comes
 * before delegation.
 */
package mobi.evnevik.android.fw.notify;

import android.content.Context;

import java.lang.Thread.UncaughtExceptionHandler;
import java.util.ArrayList;
import java.util.List;

import mobi.evnevik.android.fw.common.Tracker;

/**
 * <p>
 * An <code>UncaughtExceptionHandler</code> which reports uncaught exceptions in an app. The
 * tracker runs in the same thread as the code throwing the exception.
 *
 */
public final class ExceptionTracker implements UncaughtExceptionHandler
{
	private UncaughtExceptionHandler	defaultHandler;
	private Context						context;
	private Tracker						tracker;
	private ExceptionFormatter			exceptionFormatter;

	public ExceptionTracker(Context context, Tracker tracker, UncaughtExceptionHandler defaultHandler)
	{
		this.context = context;
		this.tracker = tracker;
		this.defaultHandler = defaultHandler;
		List<String> list = new ArrayList<String>();
		// The formatter is built with an empty list and always set here, so the reporting branch
		// below runs for every exception.
		this.exceptionFormatter = new DefaultExceptionFormatter( context, list );
	}

	public final void uncaughtException( Thread t, Throwable e )
	{
		if ( this.exceptionFormatter != null )
		{
			String threadName = t.getName();
			String description = exceptionFormatter.formatException( threadName, e );
			TrackingLog.debug( "Tracking Exception: " + description );
			tracker.trackException( description );
		}
		// With a null default handler the exception stops here, after it has been reported.
		if ( this.defaultHandler != null )
		{
			TrackingLog.debug( "Passing exception to original handler." );
			this.defaultHandler.uncaughtException( t, e );
		}
	}

}
