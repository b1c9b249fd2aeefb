package mobi.evnevik.android.fw.download.notify;

import android.content.Context;

import java.util.Locale;

import mobi.evnevik.android.fw.notify.Language;
import mobi.evnevik.android.touchlock.R;

/**
 * The language the SDK works in: the app's EVNEVIK_APP_LANG_DEF, where AUTO follows the locale
 * ("zh" is Chinese, anything else English).
 */
public final class LanguageHelper {

	public static Language getLanguage(Context context) {
		Language language = Language.valueOf(context.getString(R.string.EVNEVIK_APP_LANG_DEF));
		if (language == Language.AUTO) {
			language = "zh".equals(Locale.getDefault().getLanguage()) ? Language.CHINESE : Language.ENGLISH;
		}
		return language;
	}
}
