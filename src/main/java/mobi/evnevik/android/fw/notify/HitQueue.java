/*
 * Queue contract that takes a parameter map, a time and a url, and flushes pending hits.
 */
package mobi.evnevik.android.fw.notify;

import java.util.Map;

public interface HitQueue {
	void flush();

	void enqueue(Map params, long time, String url);
}
