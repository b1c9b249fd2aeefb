/*
 * Chinese notification texts, joined directly to the app label or name with no separating space.
 */
package mobi.evnevik.android.fw.download.notify;

public final class ChineseNotifyStrings extends NotifyStrings {
	public ChineseNotifyStrings() {
		tipTitle = "提示";
		downloadingPrefix = "正在下载，";
		completePrefix = "下载完成，";
		failedPrefix = "下载失败，";
		retryHint = "点击可重试";
		installHint = "点击可安装";
	}
}
