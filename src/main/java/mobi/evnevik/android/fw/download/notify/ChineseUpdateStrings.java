/*
 * Chinese texts for the up-to-date and download-started messages.
 */
package mobi.evnevik.android.fw.download.notify;

public final class ChineseUpdateStrings extends UpdateStrings {
	public ChineseUpdateStrings() {
		upToDateText = "当前软件为最新版本";
		downloadingText = "开始下载...\n下载成功后会提示安装";
	}
}
