package mobi.evnevik.android.fw.notify;

import org.apache.http.client.HttpClient;

/**
 * 创建{@link org.apache.http.client.HttpClient}的接口
 * 
 */
public interface HttpClientProvider {

	/**
	 * 创建{@link org.apache.http.client.HttpClient} 
	 */
	HttpClient createClient();

}
