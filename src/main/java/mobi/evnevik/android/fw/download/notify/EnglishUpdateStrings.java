/*
 * English texts for the up-to-date and download-started messages.
 */
package mobi.evnevik.android.fw.download.notify;

public final class EnglishUpdateStrings extends UpdateStrings {
	public EnglishUpdateStrings() {
		upToDateText = "Current version is up to date.";
		downloadingText = " start downloading...\nRemind you when it complete.";
	}
}
