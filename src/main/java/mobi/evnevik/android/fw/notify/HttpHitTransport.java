/*
 * Delivers a HitData as a form-encoded POST through Apache HttpClient and wraps the reply in an
 * HttpHitResult. send parses the hit's url into a host target and a path, appends timing fields
 * through HitParamsBuilder, and builds the request with a fixed User-Agent. It then applies a size
 * limit chosen by hit type, executes the request and reads the body. Null is returned for an
 * unusable url, an empty body, an oversized body or a protocol error, while an IOException becomes
 * a failed result carrying the formatted exception.
 */
package mobi.evnevik.android.fw.notify;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mobi.evnevik.android.fw.util.PackageUtil;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;

public final class HttpHitTransport implements HitTransport
{
	private final HttpClientProvider	httpClientProvider;
	private ExceptionFormatter			exceptionFormatter;
	private final Context				context;
	private final String				userAgent;

	public HttpHitTransport( HttpClientProvider httpClientProvider, Context context )
	{
		this.context = context.getApplicationContext();
		String androidVersion = android.os.Build.VERSION.RELEASE;
		String model = android.os.Build.MODEL;
		String id = android.os.Build.ID;
		// Computed once per transport from device build fields and the default locale, then reused
		// on every request.
		this.userAgent = //
		String.format( "%s/%s (Linux; U; Android %s; %s; %s Build/%s)", //
				"TCUtility", //
				"2.0", //
				androidVersion, //
				PackageUtil.getLanguage( Locale.getDefault() ), model, id );
		
		this.httpClientProvider = httpClientProvider;
		List<String> list = new ArrayList<String>();
		this.exceptionFormatter = new DefaultExceptionFormatter( context, list );
	}

	/** Creates an HttpPost request with the given query parameters. */
	private HttpEntityEnclosingRequest createRequest( String params, String path )
	{
		// send passes an empty string when the hit has no params, so such hits end here and are
		// discarded.
		if ( TextUtils.isEmpty( params ) )
		{
			TrackingLog.warnIfEnabled( "Empty hit, discarding." );
			return null;
		}
		// The request line carries only the path; the host travels in the HttpHost target and the
		// Host header.
		HttpEntityEnclosingRequest request = new BasicHttpEntityEnclosingRequest( "POST", path );

		try
		{
			StringEntity body = new StringEntity(params, "UTF-8");
			body.setContentType( "application/x-www-form-urlencoded" );
			request.setEntity( body );
		}
		catch ( UnsupportedEncodingException e )
		{
			TrackingLog.warnIfEnabled( "Encoding error, discarding hit" );
			return null;
		}

		request.addHeader( "User-Agent", userAgent );
		return request;
	}

	private static URL buildUrl( HitData hit )
	{
		// An empty or malformed url yields null, which send treats as having no destination.
		if ( TextUtils.isEmpty(hit.getUrl()) )
		{
			return null;
		}
		try
		{
			return new URL( hit.getUrl() );
		}
		catch ( MalformedURLException malformedURLException )
		{
			return null;
		}
	}

	public final HitResult send( HitData hit )
	{

		HttpClient client = httpClientProvider.createClient();
		URL url = buildUrl( hit );
		if ( url == null )
		{
			// We have no destination. Can't send anywhere.
			if ( TrackingLog.isEnabled() )
			{
				TrackingLog.warn( "No destination: discarding hit: " + hit.getParams() );
			}
			else
			{
				TrackingLog.warn( "No destination: discarding hit." );
			}

			return null;
		}

		// getPort returns -1 when the url names no port, and HttpHost then falls back to the
		// scheme's default port.
		HttpHost target = new HttpHost( url.getHost(), url.getPort(), url.getProtocol() );

		// Any query string in the url is dropped; only the path is posted to.
		String path = url.getPath();

		String params = null;
		if ( TextUtils.isEmpty( hit.getParams() ) )
		{
			params = "";
		}
		else
		{
			params = HitParamsBuilder.buildQuery( context, hit, System.currentTimeMillis() );
		}
		
    	String hitType = hit.getHitType();
		HttpEntityEnclosingRequest request = createRequest( params, path );

		if ( request == null )
		{
			return null;
		}

		request.addHeader( "Host", target.toHostString() );

		TrackingLog.debug( "Params length: " + params.length() );

		StatsReporter.logRequest( TrackingLog.isEnabled(), request );
		
		// The hit type selects the limit, measured with params.length(): app hits may reach 65536,
		// others 8192. For example, a 10000-long body is sent for app but dropped for any other
		// type.
		if ("app".equals(hitType) ) {
			if (params.length() > 65536) {
				TrackingLog.warnIfEnabled("Hit(app) too long (> 65536 bytes)--not sent");
				return null;
			}
		} else if (params.length() > 8192) {
			TrackingLog.warnIfEnabled("Hit(other) too long (> 8192 bytes)--not sent");
			return null;

		}

		int responseCode = -1;
		try
		{
			// elapsedRealtime is unaffected by wall-clock changes, and the measured span covers
			// only execute, not reading the body.
			long start = SystemClock.elapsedRealtime();
			HttpResponse response = client.execute( target, request );
			responseCode = response.getStatusLine().getStatusCode();
			long elapsedTime = SystemClock.elapsedRealtime() - start;
			TrackingLog.info("Status code: " + responseCode);
			String resp = null;
			// A reply with no body, such as 204 or 304, has no entity and leaves resp null.
			if ( response.getEntity() != null )
			{
				TrackingLog.info("resp length: "
						+ response.getEntity().getContentLength());
				InputStream in = response.getEntity().getContent();
				try
				{
					resp = PackageUtil.readString( in );
				}
				finally
				{
					// closed also when reading throws, before the IOException branch runs
					PackageUtil.closeStream( in );
				}
			}

			// Any status code produces a result here; isSuccessful later treats only 200 as
			// success.
			HttpHitResult rt = new HttpHitResult(responseCode, resp, url.toString(), hitType);
			rt.setElapsedTime( elapsedTime );
			return rt;
		}
		catch ( ClientProtocolException e )
		{
			// ClientProtocolException extends IOException, so it must be caught first; this branch
			// only logs and falls through to return null.
			TrackingLog.warnIfEnabled( "ClientProtocolException sending hit; discarding hit..." );
		}
		catch ( IOException e )
		{
			TrackingLog.warnIfEnabled( "Exception sending hit: " + e.getClass().getSimpleName() );
			String threadName = Thread.currentThread().getName();
			// The formatted exception becomes the error message, which forces the result's
			// effective status to -1.
			String exceptionErrorMessage = exceptionFormatter.formatException( threadName, e );
			HttpHitResult err = new HttpHitResult( exceptionErrorMessage, url.toString(), hitType );
			err.setElapsedTime( -1 );
			TrackingLog.warnIfEnabled( exceptionErrorMessage );
			return err;
		}
		return null;
	}

	public final boolean isAvailable()
	{
		return StatsReporter.isNetworkAvailable( this.context );
	}
}
