/*
 * Languages that a caller passes to dispatchAction, which forwards them to DownloadNotification.
 */
package mobi.evnevik.android.fw.notify;

public enum Language {
    CHINESE, ENGLISH, AUTO
}
