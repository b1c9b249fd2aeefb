/*
 * Wraps android.util.Log under one tag and prefixes each message with the current thread. Every
 * level stays silent while the static enabled flag is false, except warn, which always logs. Each
 * method returns the Log call's result, or 0 when it skips logging.
 */
package mobi.evnevik.android.fw.notify;

import android.util.Log;

public final class TrackingLog
{

	private static final String	LOG_TAG	= "TCV2";

	private static boolean		enabled	= false;

	public static boolean isEnabled()
	{
		return enabled;
	}

	public static int verbose( String msg )
	{
		return (enabled) ? Log.v( LOG_TAG, formatMessage( msg ) ) : 0;
	}

	public static int debug( String msg )
	{
		return (enabled) ? Log.d( LOG_TAG, formatMessage( msg ) ) : 0;
	}

	public static int warn( String msg )
	{
		return Log.w( LOG_TAG, formatMessage( msg ) );
	}

	public static int warnIfEnabled( String msg )
	{
		return (enabled) ? warn( msg ) : 0;
	}

	public static int info( String msg )
	{
		return (enabled) ? Log.i( LOG_TAG, formatMessage( msg ) ) : 0;
	}

	public static int error( String msg )
	{
		return (enabled) ? Log.e( LOG_TAG, formatMessage( msg ) ) : 0;
	}

	private static String formatMessage( String string )
	{
		return Thread.currentThread().toString() + ": " + string;
	}
}
