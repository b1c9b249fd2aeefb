/*
 * Receives a raw status code, response body and error message for one request.
 */
package mobi.evnevik.android.fw.notify;

public interface ResultListener {
	
	void onResult(int statusCode, String responseBody, String errorMessage);

}
