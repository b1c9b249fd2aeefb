/*
 * Single-method callback that SessionStore.registerCallback passes to CkuManager as its listener.
 */
package mobi.evnevik.android.fw;

public interface ResultCallback {

	public void onReady();

}
