/*
 * Builds the POST body for a hit by appending the queue delay, transmit time and a URL-encoded
 * ctype value to the hit's stored query string.
 */
package mobi.evnevik.android.fw.notify;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import mobi.evnevik.android.fw.util.PackageUtil;

public final class HitParamsBuilder
{

	/**
	 * 构建请求参数
	 */
	public static String buildQuery( Context context, HitData hit, long transmitTime )
	{
		StringBuilder paramsBuilder = new StringBuilder();
		paramsBuilder.append( hit.getParams() );
		// Queue delay in milliseconds; for example, a hit created at 1000 and sent at 1500 gives
		// q_dt=500.
		long queueTime = transmitTime - hit.getHitTime();
		paramsBuilder.append( "&" ).append( "q_dt" ).append( "=" ).append( queueTime );
		paramsBuilder.append( "&" ).append( "m_dt" ).append( "=" ).append( transmitTime );
		paramsBuilder.append( "&" ).append( "ctype" ).append( "=" ).append ( urlEncode( PackageUtil.getCtype(context) ) );
		return paramsBuilder.toString();
	}

	public static String urlEncode( String value )
	{
		try
		{
			// Null becomes an empty string. Java always supports UTF-8, so the AssertionError
			// branch marks a case that cannot occur.
			return value == null ? "" : URLEncoder.encode( value, "UTF-8" );
		}
		catch ( UnsupportedEncodingException t )
		{
			throw new AssertionError( "URL encoding failed for: " + value );
		}
	}
}
