/*
 * Callback receiving either a HitResult or a HitOutcome, together with the hit type and task id.
 */
package mobi.evnevik.android.fw.notify;

public interface HitCallback
{
	void onResult(HitResult result, String hitType, long taskId);
	
	void onOutcome(HitOutcome outcome, String hitType, long taskId);
}
