/*
 * Contract for turning a thread name and a throwable into one report string.
 */
package mobi.evnevik.android.fw.notify;

public interface ExceptionFormatter
{
	String formatException( String threadName, Throwable e );
}
