/*
 * Runnable work unit exposing a HitOutcome, a name and a numeric task id.
 */
package mobi.evnevik.android.fw.notify;

public interface OutcomeTask extends Runnable
{
	HitOutcome getOutcome();
	
	String getName();
	
	long getTaskId();
}
