/*
 * Runnable work unit exposing its HitResult, a name and a numeric task id.
 */
package mobi.evnevik.android.fw.notify;

public interface HitTask extends Runnable
{
	HitResult getResult();
	
	String getName();
	
	long getTaskId();
}
