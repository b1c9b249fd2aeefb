/*
 * Builds a frame that fills its parent, with a clickable container centred at the bottom that
 * holds one short text label. A click on that container is passed to the registered
 * FrameClickListener, and the listener receives the whole frame rather than the container. Both
 * constructors build the same child tree, and the container's background can be replaced later.
 */
package mobi.evnevik.android.fw.gift;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class GIFTFrameView extends RelativeLayout implements View.OnClickListener{
	
	private TextView label;
	private FrameClickListener clickListener;
	private RelativeLayout container;

	public GIFTFrameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public GIFTFrameView(Context context) {
		super(context);
		initViews();
	}
	
	/**
	 * Initialize the view
	 */
	private void initViews() {
		// The screen metrics are read only to set how far the container sits above the bottom
		// edge.
		DisplayMetrics outMetrics = new DisplayMetrics();
		WindowManager manager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		manager.getDefaultDisplay().getMetrics(outMetrics);
		
		/**
		 * Create layout and define the parameters
		 */
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout
				.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(ALIGN_PARENT_BOTTOM);
		layoutParams.addRule(CENTER_HORIZONTAL);
		// This margin is one fourteenth of the screen height in pixels, so on a 1280-pixel-high
		// display the container sits about 91 pixels above the bottom.
		layoutParams.bottomMargin = outMetrics.heightPixels/14;

		/**
		 *    Create container and initialized.
		 */
		container = new RelativeLayout(getContext());
		container.setLayoutParams(layoutParams);
		// The padding is given in raw pixels, so the space around the label does not scale with
		// screen density.
		container.setPadding(20, 5, 20, 5);

		/**
		 *    Initialize the TextView inside the container.
		 */
		RelativeLayout.LayoutParams labelParams = new RelativeLayout
				.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		labelParams.addRule(CENTER_IN_PARENT);
		label = new TextView(getContext());
		label.setLayoutParams(labelParams);
		// Limits the label's text to 20 characters.
		label.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
		label.setText("");

		/**
		 *    Add label and container to frameView
		 */
		this.addView(container);
		container.addView(label);

		// Only the container is given this listener, so taps on other parts of the frame never
		// reach the FrameClickListener.
		container.setOnClickListener(this);
	}
	
	/**
	 * Set GIFTFrame's background
	 * @param frame 	the instance of Drawable
	 */
	public final void setContainerBackground(Drawable frame) {
		// A null drawable keeps the current background instead of clearing it.
		if(container != null) {
			if(frame != null) {
				container.setBackgroundDrawable(frame);
			}
		}
	}
	
	/**
	 * Set clickListener
	 */
	public final void setClickListener(FrameClickListener listener) {
		this.clickListener = listener;
	}
	
	@Override
	public void onClick(View v) {
		// The container is the only view registered in initViews, so this check passes only for
		// its clicks, and the frame itself is handed to the listener.
		if(v.equals(container)) {
			if(clickListener != null) {
				clickListener.onFrameClick(this);
			}
		}
	}
	
}
