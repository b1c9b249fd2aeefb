package mobi.evnevik.android.touchlock;

public final class R {

}
