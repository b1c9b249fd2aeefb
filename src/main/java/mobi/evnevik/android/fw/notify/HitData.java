package mobi.evnevik.android.fw.notify;

/**
 * One queued hit. The send time and hit time are fixed at construction; the params, URL and hit
 * type can be set later.
 */
public final class HitData
{
	private String		params;
	private final long	sendTime;
	private String		url;
	private final long	hitTime;
	private String		hitType;

	/**
	 * Constructor for {@link HitData}
	 * 
	 * @param params hit parameters, which are to be dispatched
	 * @param sendTime the send time of the hit
	 * @param hitTime the time the hit was created, used for the queue time
	 */
	public HitData( String params, long sendTime, long hitTime )
	{
		this.params = params;
		this.sendTime = sendTime;
		this.hitTime = hitTime;
	}

	public final String getParams()
	{
		return params;
	}

	public final void setParams( String params )
	{
		this.params = params;
	}

	public final long getSendTime()
	{
		return sendTime;
	}
	
	
	/**
	 * May be null; in that case the transport finds no destination and discards the hit.
	 */
	public final void setUrl(String url)
	{
		this.url = url;
	}
	
	public final long getHitTime() {
		return hitTime;
	}

	public void setHitType(String hitType) {
		this.hitType = hitType;
	}

	/**
	 * 获取URL 
	 */
	public final String getUrl()
	{
		return url;
	}
	
	/**
	 * 获取HitType
	 */
	public final String getHitType() {
		return hitType;
	}
}
