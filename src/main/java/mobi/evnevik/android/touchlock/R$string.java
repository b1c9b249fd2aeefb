package mobi.evnevik.android.touchlock;

/**
 * Resource IDs read through R.string. Each value must match the packaged resources.
 */
public final class R$string {
	public static final int EVNEVIK_CHANNEL=2131165218;
	public static final int EVNEVIK_AD_SDK_ID=2131165219;
	public static final int EVNEVIK_APP_LANG_DEF=2131165220;
	public static final int app_name=2131165186;
}
