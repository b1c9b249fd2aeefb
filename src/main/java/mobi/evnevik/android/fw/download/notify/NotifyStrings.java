package mobi.evnevik.android.fw.download.notify;

public abstract class NotifyStrings {
	public String tipTitle;
	public String downloadingPrefix; //${app_name} downloading %
	public String completePrefix;
	public String failedPrefix;
	public String retryHint; //click to retry.
	public String installHint; //click to install.
}
