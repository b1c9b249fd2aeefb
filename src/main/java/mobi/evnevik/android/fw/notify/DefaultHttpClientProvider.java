/*
 * Supplies a new DefaultHttpClient on every createClient call, so no client state is shared
 * between sends.
 */
package mobi.evnevik.android.fw.notify;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

final class DefaultHttpClientProvider implements HttpClientProvider
{
	final AbstractHitSender owner;

	DefaultHttpClientProvider( AbstractHitSender owner )
	{
		this.owner = owner;
	}

	public HttpClient createClient()
	{
		return new DefaultHttpClient();
	}
}
