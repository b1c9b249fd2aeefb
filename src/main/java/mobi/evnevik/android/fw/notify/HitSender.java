/*
 * Contract for sending one hit built from a parameter map, a time and a url.
 */
package mobi.evnevik.android.fw.notify;

import java.util.Map;

public interface HitSender
{

	public HitResult sendHit( Map params, long time, String url );
}
