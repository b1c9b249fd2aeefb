/*
 * Contract DownloadManager uses to queue downloads: report hands over a parameter map, and flush
 * marks the end of a batch.
 */
package mobi.evnevik.android.fw.download;

import java.util.Map;

public interface Reporter {
    void flush();
    void report(Map map);
}
