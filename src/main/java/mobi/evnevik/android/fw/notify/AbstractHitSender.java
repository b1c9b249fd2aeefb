/*
 * Turns a parameter map into a HitData and hands it to an HTTP transport bound to the application
 * context. When the caller passes no url, the subclass's resolvePath supplies one from the hit
 * type. An empty path or no network makes sendHit return null without sending.
 */
package mobi.evnevik.android.fw.notify;

import android.content.Context;

import java.util.Map;

public abstract class AbstractHitSender implements HitSender
{
	private HitTransport	transport;
	private Context			context;

	protected AbstractHitSender( Context context )
	{
		this.context = context.getApplicationContext();
		this.transport = new HttpHitTransport( new DefaultHttpClientProvider( this ), this.context );
	}

	protected abstract String resolvePath(String hitType);

	public final HitResult sendHit( Map params, long hitTime, String url )
	{
		HitData hit = new HitData( StatsReporter.toQueryString( params ), -1, hitTime );
		hit.setHitType(StatsReporter.getHitType( params ));
		if (url == null) {
			url = resolvePath(StatsReporter.getHitType( params ));
		}
		// Stored after the fallback, so the transport sends to the resolved path.
		hit.setUrl(url);

		// resolvePath must not return null, or this length check throws.
		if ( url.length() == 0 )
		{
			TrackingLog.warnIfEnabled( "empty path: not sending hit" );
			return null;
		}
		TrackingLog.verbose( "dispatch running..." );
		if ( !transport.isAvailable() )
		{
			return null;
		}
		return transport.send( hit );
	}

}
