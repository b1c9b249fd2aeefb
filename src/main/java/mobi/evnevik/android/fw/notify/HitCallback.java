package mobi.evnevik.android.fw.notify;

public interface HitCallback
{
	void onResult(HitResult result, String hitType, long queueTime);
	
	void onOutcome(HitOutcome outcome, String hitType, long queueTime);
}
