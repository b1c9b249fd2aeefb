package mobi.evnevik.android.fw.cku;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import mobi.evnevik.android.fw.download.notify.ChineseUpdateStrings;
import mobi.evnevik.android.fw.download.notify.EnglishUpdateStrings;
import mobi.evnevik.android.fw.download.notify.Source;
import mobi.evnevik.android.fw.download.notify.UpdateStrings;
import mobi.evnevik.android.fw.notify.ActionLauncher;
import mobi.evnevik.android.fw.notify.Language;
import mobi.evnevik.android.fw.notify.ad.AdConfig;

/**
 * Shows the dialog ad of a CKU answer on the activity; its submit button runs the ad's action.
 */
final class GiftDialogTask implements Runnable, DialogInterface.OnClickListener {
	private final Activity activity;
	private final CkuResponse response;

	GiftDialogTask(Activity activity, CkuResponse response) {
		this.activity = activity;
		this.response = response;
	}

	@Override
	public void run() {
		if (activity == null || activity.isFinishing() || response == null || response.getAdConfig() == null) {
			return;
		}
		AdConfig ad = response.getAdConfig();
		new AlertDialog.Builder(activity)
				.setTitle(ad.getBar())
				.setMessage(ad.getSlogan())
				.setPositiveButton(ad.getSubmitBtn(), this)
				.setNegativeButton(ad.getCancelBtn(), null)
				.show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		AdConfig ad = response.getAdConfig();
		Language language = CkuManager.getInstance().isChinese() ? Language.CHINESE : Language.ENGLISH;
		UpdateStrings strings = language == Language.CHINESE ? new ChineseUpdateStrings() : new EnglishUpdateStrings();
		ActionLauncher.dispatchAction(ad.getOpenMode(), activity, Source.CKU, ad.getAppName(),
				ad.getPkg(), ad.getAdId(), ad.getUrl(), strings.downloadingText, language);
	}
}
