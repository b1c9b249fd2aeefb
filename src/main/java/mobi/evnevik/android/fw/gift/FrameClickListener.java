package mobi.evnevik.android.fw.gift;

import android.view.View;

/**
 * A listener for handling frameViews' onClick call back events
 */
public interface FrameClickListener {
	/**
	 * Method get called when one frameView get clicked
	 * @param frameView the clicked frameView
	 */
	void onFrameClick(View frameView);
}
