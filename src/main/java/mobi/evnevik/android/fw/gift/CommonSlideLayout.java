package mobi.evnevik.android.fw.gift;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Scroller;

/**
 *    SlideLayout used to achieve roll scroll mode
 */
public class CommonSlideLayout extends RelativeLayout {
	
	/**
	 *   Scroller Object for rollingToDstPage
	 */
	private Scroller scroller;
	
	/**
	 *  Position control
	 */
	private int currentPage;
	/**
	 * Stays 0, so every new layout starts on the first child.
	 */
	private int initialPage = 0;
	
	/**
	 *   Callback to monitoring user sliding & pageScrolling
	 */
	private SlideListener listener;
	
	/**
	 * Used to save velocity value when user sliding the Screen
	 */
	private VelocityTracker velocityTracker;
	
	/**
	 * Used to record the position where user slide the Screen
	 */
	private float lastTouchX;
	
	public CommonSlideLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public CommonSlideLayout(Context context) {
		super(context);
		initView();
	}
	
	public CommonSlideLayout(Context context,AttributeSet attrs,int defStyle){
		super(context,attrs,defStyle);
		initView();
	}
	
	private void initView() {
		currentPage = initialPage;
		scroller = new Scroller(getContext());
	}
	
	
	/**
	 * Move Background ImageView from right to left with an animation
	 */
	public final void showNext() {
		// n is the last child index. With no children it is -1, and nothing scrolls.
		final int n = getChildCount()-1;
		if(currentPage+1 <= n) {
			scrollToPage(currentPage+1);
		}
	}
	
	/**
	 * Move Background ImageView from left to right with an animation
	 */
	public final void showPrevious() {
		if(currentPage-1 >= 0) {
			scrollToPage(currentPage-1);
		}
	}
	
	/**
	 * Move to a specified Position 
	 * @param page  Target position of the Scrolling view
	 */
	public final void scrollToPage(int page) {
		// Clamps to the range 0 to childCount-1. For example, page 5 with 3 children scrolls to
		// page 2.
		page = Math.max(0, Math.min(page, getChildCount()-1));
		if(getScrollX() != (page*getWidth())) {
			final int delta = (page*getWidth())-getScrollX();
			// The duration in ms is twice the pixel distance, so 720 px takes 1440 ms.
			scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta)*2);
			invalidate();
			if(listener != null) {
				// The edge state is reported on every animated move. onPageSelected fires only
				// when the page actually changes.
				if(page == 0) {
					listener.onSlideStateChanged(-1);
				} else if(page == getChildCount()-1) {
					listener.onSlideStateChanged(1);
				} else {
					listener.onSlideStateChanged(0);
				}
				if(page != currentPage) {
					listener.onPageSelected(getChildAt(page).getId());
				}
			}
			// currentPage changes only when a scroll starts. If the view is already at the target
			// offset, nothing happens.
			currentPage = page;
		}
	}
	
	/**
	 * Register listener to monitor position on View Scrolling 
	 */
	public final void setListener(SlideListener listener) {
		this.listener = listener;
	}
	
	
	/**
	 *   Method called by the system to interpolate current position.
	 */
	@Override
	public void computeScroll() {
		if(scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}

	/**
	 * Place and layout all children of the current ViewGroup
	 * @param changed		Whether current ViewGroup changed
	 * @param l				Position relative to its parent.  --left
	 * @param t				Position relative to its parent.  --top
	 * @param r				Position relative to its parent.  --right
	 * @param b				Position relative to its parent.  --bottom
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Children are placed side by side from left to right at their measured widths. GONE
		// children take no space. Every pass places them, so a page added later gets its place too.
		int parentWidth = 0;
		final int childCount = getChildCount();
		for(int i=0;i<childCount;i++) {
			final View child = getChildAt(i);
			if(child.getVisibility() != View.GONE) {
				final int width = child.getMeasuredWidth();
				child.layout(parentWidth, 0, parentWidth+width,child.getMeasuredHeight());
				parentWidth += width;
			}
		}
	}
	
	/**
	 * Layout all children
	 * @param widthSpec		Horizontal space requirements as imposed by the parent
	 * @param heightSpec	Vertical space requirements as imposed by the parent
	 */
	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		super.onMeasure(widthSpec, heightSpec);
		final int width = MeasureSpec.getSize(widthSpec);
		final int childCount = getChildCount();
		for(int i=0;i<childCount;i++) {
			getChildAt(i).measure(widthSpec, heightSpec);
		}
		// Re-applies the page offset after a size change. For example, page 2 at 480 px wide
		// scrolls to 960.
		scrollTo(currentPage*width,0);
	}
	
	
	/**
	 * Method used to handle TouchEvent
	 * @param event  TouchEvent action(ACTION_DOWN,ACTION_UP,ACTION_MOVE)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		final float x = event.getX();
		switch(action) {
		case MotionEvent.ACTION_DOWN: {
			if(velocityTracker == null) {
				velocityTracker = VelocityTracker.obtain();
				velocityTracker.addMovement(event);
			}
			// A new touch stops any running animation so the finger takes over.
			if(!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			lastTouchX = x;
			break;
		}
		
		
		// A cancel, when a parent takes the drag over, settles on a page as an up does.
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP: {
			int velocityX = 0;
			if(velocityTracker != null) {
				velocityTracker.addMovement(event);
				velocityTracker.computeCurrentVelocity(1000);
				velocityX = (int) velocityTracker.getXVelocity();
			}
			// Velocity is in px per second. Beyond 1500 either way the view flips one page, and a
			// positive value (finger moving right) goes back.
			if(velocityX > 1500 && currentPage > 0) {
				scrollToPage(currentPage-1);
			} else if(velocityX < -1500 && currentPage < getChildCount()-1) {
				scrollToPage(currentPage+1);
			} else {
				final int width = getWidth();
				// Otherwise it snaps to the nearest page: scrollX 700 at width 480 gives
				// (700+240)/480 = 1.
				final int page = (getScrollX()+(width/2))/width;
				scrollToPage(page);
			}
			if(velocityTracker != null) {
				velocityTracker.recycle();
				velocityTracker = null;
			}
			break;
		}
		
		case MotionEvent.ACTION_MOVE: {
			final int deltaX = (int) (lastTouchX-x);
			boolean scrollValid = true;
			// Drags past the first or last page are ignored, and lastTouchX keeps the last
			// accepted point.
			if(getScrollX() <= 0 && deltaX < 0) {
				scrollValid = false;
			} else if(getScrollX() >= (getChildCount()-1)*getWidth() && deltaX > 0) {
				scrollValid = false;
			} 
			if(scrollValid) {
				if(velocityTracker != null) {
					velocityTracker.addMovement(event);
				}
				lastTouchX = x;
				scrollBy(deltaX, 0);
			}
			break;
		}
		
		default:
			break;
		}
		// Consumes every event so the whole gesture stays with this layout.
		return true;
	}
	
	
}
