/*
 * Holds the result of one HTTP hit: either a status code and response body, or an error message
 * from a failed exchange. A non-null error message forces the effective status to -1, so
 * isSuccessful is true only for an error-free 200. toString prints the body and timing on success,
 * or the status and error otherwise.
 */
package mobi.evnevik.android.fw.notify;

public final class HttpHitResult implements HitResult
{
	private int		statusCode;
	private String	responseBody;
	/**
	 * Stays -1 until setElapsedTime runs; the transport also sets -1 explicitly for IO failures.
	 */
	private long	elapsedTime		= -1;
	private String	errorMessage;
	private String	url;
	private String	hitType;

	public HttpHitResult( int statusCode, String resp, String url, String hitType )
	{
		// Delegates with a null error message, so effectiveStatusCode reports the given status
		// code.
		this( null, url, hitType );
		this.statusCode = statusCode;
		this.responseBody = resp;
	}

	public HttpHitResult( String errorMessage, String url, String hitType )
	{
		this.errorMessage = errorMessage;
		this.url = url;
		this.hitType = hitType;
	}

	private int effectiveStatusCode()
	{
		if ( errorMessage != null )
		{
			return -1;
		}
		else
		{
			return this.statusCode;
		}
	}

	public final void setElapsedTime( long elapsedTime )
	{
		this.elapsedTime = elapsedTime;
	}

	public final boolean isSuccessful()
	{
		int statusCode = effectiveStatusCode();
		return statusCode == 200;
	}

	public final String getResponseBody()
	{
		return responseBody;
	}

	public final long getElapsedTime()
	{
		return elapsedTime;
	}

	@Override
	public final String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append( this.getClass().getSimpleName() ).append( '\n' ).append( "type:\t\t" )//
				.append( hitType ).append( '\n' ).append( "url:\t\t" )//
				.append( url ).append( '\n' ).append( "succeed:\t" )//
				.append( isSuccessful() ).append( '\n' );
		if ( isSuccessful() )
		{
			buf.append( "response: " ).append( responseBody ).append( '\n' );
			buf.append( "interaction time: " ).append( elapsedTime ).append( '\n' );
		}
		else
		{
			buf.append( "status code: " ).append( effectiveStatusCode() ).append( '\n' );
			buf.append( "error msg: " ).append( errorMessage ).append( '\n' );
		}
		return buf.toString();
	}

}
