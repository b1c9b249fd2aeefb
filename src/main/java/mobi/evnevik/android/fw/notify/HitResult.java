/*
 * Outcome of one sent hit: the response body, the elapsed time and a success flag.
 */
package mobi.evnevik.android.fw.notify;

public interface HitResult {

	/**
	 * 
	 * 获取响应体
	 */
	String getResponseBody();
	
	
	/**
	 * 
	 * 获取耗时
	 */
	long getElapsedTime();

	/**
	 * 是否成功
	 */
	boolean isSuccessful();
}
