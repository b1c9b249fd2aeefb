/*
 * Contract for delivering a HitData and for reporting whether delivery can happen now.
 */
package mobi.evnevik.android.fw.notify;

public interface HitTransport
{
	HitResult send(HitData hit);

	boolean isAvailable();
}
