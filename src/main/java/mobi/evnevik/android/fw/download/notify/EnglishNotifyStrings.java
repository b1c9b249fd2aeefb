/*
 * English notification texts. The leading space on each separates it from the app label or name it
 * is appended to.
 */
package mobi.evnevik.android.fw.download.notify;

public final class EnglishNotifyStrings extends NotifyStrings {
	public EnglishNotifyStrings() {
		tipTitle = " Tip";
		downloadingPrefix = " downloading, ";
		completePrefix = " complete. ";
		failedPrefix = " failed. ";
		retryHint = "Tap to retry.";
		installHint = "Tap to install.";
	}
}
