/*
 * Download origins, passed with each stat report to AdReporter.
 */
package mobi.evnevik.android.fw.download.notify;

public enum Source {
    GIFT, CKU
}
