package mobi.evnevik.android.fw.gift;

/**
 * SlideListener  used to monitoring user sliding & pageScrolling
 */
public interface SlideListener {
	
	/**
	 *   Callback when specified page is chosen 
	 * @param viewId id of the chosen page's view
	 */
	void onPageSelected(int viewId);
	
	/**
	 *   Callback when scrolling to a page.
	 * @param direction -1:first page,0:middle page,1:last page
	 */
	void onSlideStateChanged(int direction);
	
}
