package mobi.evnevik.android.fw.notify;

import android.content.Context;

import java.util.List;

/**
 * Describes an exception in one line: its class, message, the frame that threw and the thread,
 * followed by the extra entries it was given.
 */
public final class DefaultExceptionFormatter implements ExceptionFormatter
{
	private final List extras;

	public DefaultExceptionFormatter( Context context, List extras )
	{
		this.extras = extras;
	}

	public String formatException( String threadName, Throwable e )
	{
		StringBuilder buf = new StringBuilder( e.getClass().getName() );
		buf.append( ": " ).append( e.getMessage() );
		StackTraceElement[] trace = e.getStackTrace();
		if ( trace.length > 0 )
		{
			buf.append( " (@" ).append( trace[0].getClassName() ).append( ':' )
					.append( trace[0].getMethodName() ).append( ':' ).append( trace[0].getLineNumber() ).append( ')' );
		}
		buf.append( " {" ).append( threadName ).append( '}' );
		for ( Object extra : extras )
		{
			buf.append( ' ' ).append( extra );
		}
		return buf.toString();
	}
}
