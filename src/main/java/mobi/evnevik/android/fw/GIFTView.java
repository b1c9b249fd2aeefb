/*
 * Full-screen slide view of gift ads. loadGifts builds one page per gift from CkuManager, using
 * cached images found by the MD5 of each item's img value, and reports a view event. After
 * attachActivity supplies the content root, setShown adds or removes this view there and tells the
 * GIFTPresenter. The arrows, close button and Back key drive paging and hiding, while a frame
 * click hides the view, dispatches that gift's action and reports the click. Request ids and dates
 * from CkuManager's two RequestRecords go with every report.
 */
package mobi.evnevik.android.fw;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.evnevik.android.fw.cku.CkuManager;
import mobi.evnevik.android.fw.download.notify.ChineseUpdateStrings;
import mobi.evnevik.android.fw.download.notify.EnglishUpdateStrings;
import mobi.evnevik.android.fw.download.notify.Source;
import mobi.evnevik.android.fw.download.notify.UpdateStrings;
import mobi.evnevik.android.fw.gift.CommonSlideLayout;
import mobi.evnevik.android.fw.gift.FrameClickListener;
import mobi.evnevik.android.fw.gift.GIFTFrameView;
import mobi.evnevik.android.fw.gift.SlideListener;
import mobi.evnevik.android.fw.notify.ActionLauncher;
import mobi.evnevik.android.fw.notify.AssetHelper;
import mobi.evnevik.android.fw.notify.Language;
import mobi.evnevik.android.fw.notify.TrackingLog;
import mobi.evnevik.android.fw.notify.ad.AdItem;
import mobi.evnevik.android.fw.notify.ad.RequestRecord;
import mobi.evnevik.android.fw.util.PackageUtil;
import mobi.evnevik.android.fw.notify.StatsReporter;

public class GIFTView extends RelativeLayout implements View.OnClickListener,SlideListener,FrameClickListener {
	
	private CommonSlideLayout slideLayout;
	
	private ImageView leftArrow;
	private ImageView rightArrow;
	private ImageView closeButton;
	
	private Activity activity;
	private ViewGroup parentGroup;
	
	private GIFTPresenter presenter;
	
	/**
	 * Copy of the gift list; each frame's view id is its index in this list.
	 */
	List giftList;
	
	private Language language;
	
	private String ckuRequestId;
	private String ckuRequestDate;
	private String giftRequestId;
	private String giftRequestDate;
	

	/**
	 * Whether the view is currently in the content root; setShown compares against it so repeated
	 * calls with the same value do nothing.
	 */
	private boolean shown = false;

	public GIFTView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public GIFTView(Context context) {
		super(context);
		initViews();
	}

	/**
	 * Returns null if the asset can't be opened. The target density is the bitmap's density scaled
	 * by device dpi over 240; for example, 160 on a 480 dpi device gives 320.
	 */
	private static Drawable loadDrawable(Context ctx, String path){
		
		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
		int deviceDensity = dm.densityDpi;
		
		BitmapDrawable d = null;
		try {
			InputStream in = ctx.getAssets().open(path);
			d = new BitmapDrawable(ctx.getResources(), in);
			in.close();
			// assets are scaled as if drawn for 240 dpi
			d.setTargetDensity(d.getBitmap().getDensity() * deviceDensity / 240);
		} catch (IOException e){}
		
		return d;
		
	}
	
	private void initViews(){
		
		RelativeLayout.LayoutParams slp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		slideLayout = new CommonSlideLayout(getContext());
		slideLayout.setLayoutParams(slp);
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.leftMargin = 16;
		leftArrow = new ImageView(getContext());
		leftArrow.setLayoutParams(lp);
		leftArrow.setImageDrawable(loadDrawable(getContext(), "re/left_arrow.png"));
		
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.CENTER_VERTICAL);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rlp.rightMargin = 16;
		rightArrow = new ImageView(getContext());
		rightArrow.setLayoutParams(rlp);
		rightArrow.setImageDrawable(loadDrawable(getContext(), "re/right_arrow.png"));
		
		RelativeLayout.LayoutParams cp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		cp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		cp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		cp.topMargin = 16;
		cp.rightMargin = 16;
		closeButton = new ImageView(getContext());
		closeButton.setLayoutParams(cp);
		closeButton.setImageDrawable(loadDrawable(getContext(), "re/close.png"));
		
		// Children are added in this order so the arrows and close button draw above the pages.
		addView(slideLayout);
		addView(leftArrow);
		addView(rightArrow);
		addView(closeButton);
		
		slideLayout.setListener(this);
		leftArrow.setOnClickListener(this);
		rightArrow.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		
		presenter = new GIFTPresenter(this);
		// The language is fixed here at construction and decides both the report's _l value and
		// the texts used on click.
		language = CkuManager.getInstance().isChinese() ? Language.CHINESE : Language.ENGLISH;
		
	}
	
	/**
	 * The ids and dates stay null until loadGifts finds the matching RequestRecord.
	 */
	final Map buildRequestParams() {
		String lang = language == Language.CHINESE ? "cn" : "en";
		
		Map params = new HashMap();
		params.put("rid_c", ckuRequestId);
		params.put("rid_n", giftRequestId);
		params.put("reqdt_c", ckuRequestDate);
		params.put("reqdt_n", giftRequestDate);
		params.put("_l", lang);
		
		return params;
	}

	public final void loadGifts() {
		
		CkuManager ckuManager = CkuManager.getInstance();
		final List l = ckuManager.getGifts();
		if (l != null) TrackingLog.info(l.toString());
		if (l != null){
			// Ids are taken from the loop index, so gifts whose image is missing are skipped
			// without shifting the id-to-position mapping that onFrameClick relies on.
			giftList = new ArrayList(l);
			

			Context ctx = getContext();
			Resources res = getResources();
			
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			for (int i = 0; i < l.size(); i++){
				GIFTFrameView btn = new GIFTFrameView(getContext());
				btn.setId(i);
				btn.setLayoutParams(lp);
				btn.setClickListener(this);
				
				if (this.language == Language.CHINESE) {
					btn.setContainerBackground(loadDrawable(getContext(), "re/btn_bg.png"));
				} else {
					btn.setContainerBackground(loadDrawable(getContext(), "re/btn_bg_e.png"));
				}
				// The image is looked up through AssetHelper under the MD5 of the item's img
				// value; if the file is missing, that gift gets no page.
				final String imgMd5 = PackageUtil.md5(((AdItem)l.get(i)).getImg());
				InputStream raw = AssetHelper.openAsset(ctx, imgMd5);
				if(raw == null) {
					// file not exists
					TrackingLog.info("not exists: " + ((AdItem)l.get(i)).getImg());
					TrackingLog.info("responding md5: " + imgMd5);
					continue;
				}
				
				Bitmap bitmap = BitmapFactory.decodeStream(raw);
				PackageUtil.closeStream(raw);
				
				Drawable d = new BitmapDrawable(res, bitmap);
				btn.setBackgroundDrawable(d);
				
				slideLayout.addView(btn);
			}
		}
		// The first page is shown initially, so the left arrow starts hidden; the right arrow is
		// hidden too when there is at most one page.
		leftArrow.setVisibility(View.GONE);
		if (slideLayout.getChildCount() <= 1){
			rightArrow.setVisibility(View.GONE);
		}
		
		// report the views
		RequestRecord ckuRecord = CkuManager.getInstance().getParsedConfig();
		RequestRecord giftRecord = CkuManager.getInstance().getGiftConfig();
		if (ckuRecord != null){
			ckuRequestId = ckuRecord.getRequestId();
			ckuRequestDate = ckuRecord.getRequestDate();
		}
		if (giftRecord != null){
			giftRequestId = giftRecord.getRequestId();
			giftRequestDate = giftRecord.getRequestDate();
		}
		Map params = buildRequestParams();
		// req_type 1 marks this view report, whereas a frame click reports 4 together with the
		// adid.
		params.put("req_type", "1");
		StatsReporter.getInstance().report(params);
		
	}

	@Override
    public final void onSlideStateChanged(int status) {
		// reset arrow visibility
		leftArrow.setVisibility(View.VISIBLE);
		rightArrow.setVisibility(View.VISIBLE);
		
		// A status of -1 hides the left arrow and 1 hides the right arrow; any other status leaves
		// both shown.
		if (status == -1){
			leftArrow.setVisibility(View.GONE);
		} else if (status == 1){
			rightArrow.setVisibility(View.GONE);
		}
		
    }

	/**
	 * setShown does nothing until this method has supplied the content root.
	 */
	public final void attachActivity(Activity a) {
		activity = a;
		if (activity != null){
			parentGroup = (ViewGroup)activity.findViewById(android.R.id.content);
		}
    }


	@Override
    public final void onFrameClick(View v) {
		if (presenter != null){
			int id = v.getId();
			// The view is hidden before the item's action is dispatched and the click is reported.
			setShown(false);
			AdItem item = (AdItem) giftList.get(id);
			if (item != null){
				UpdateStrings strings = Language.CHINESE == language
						? new ChineseUpdateStrings() : new EnglishUpdateStrings();
				ActionLauncher.dispatchAction(item.getOpenMode(), getContext(), Source.GIFT, item.getAppName(),
						item.getPkg(), item.getAdId(), item.getUrl(), strings.downloadingText, language);
				Map params = buildRequestParams();
				params.put("adid", item.getAdId());
				params.put("req_type", "4");
				StatsReporter.getInstance().report(params);
			}
		}
    }

	public final void setShown(boolean shown) {
		// Does nothing until both attachActivity and loadGifts (with a non-null list) have run,
		// and it ignores a request for the current state.
		if (parentGroup == null || giftList == null) return;
		if (shown == this.shown) return;
		
		this.shown = shown;
		if (shown){
			setVisibility(VISIBLE);
			// The view is inserted at index 0 and then brought to front, so it ends up drawn above
			// the activity's other content.
			if (parentGroup.indexOfChild(this) == -1)
				parentGroup.addView(this, 0);
			bringToFront();
			if (this.presenter != null) presenter.show();
			// shown is already true at this point, so onPageSelected forwards the first page's id
			// to the presenter.
			if (slideLayout.getChildAt(0) != null) onPageSelected(slideLayout.getChildAt(0).getId());
		} else {
			setVisibility(GONE);
			parentGroup.removeView(this);
			// Rewinds to the first page so the next show starts there.
			slideLayout.scrollToPage(0);
			if (presenter != null) presenter.hide();
		}
    }

	@Override
    public final void onPageSelected(int page) {
		// Ignored while hidden, so paging events before a show or after a hide never reach the
		// presenter.
		if (shown && presenter != null) presenter.onPageSelected(page);
    }
	
	public final boolean isGiftShown(){
		return shown;
	}

	/**
	 * Recycles only the page backgrounds; the pages must not be drawn afterwards, because drawing
	 * a recycled bitmap fails.
	 */
	public final void recycleBitmaps() {
		if (slideLayout != null){
			final int childCount = slideLayout.getChildCount();
			for (int i = 0; i < childCount; i++){
				Drawable d = slideLayout.getChildAt(i).getBackground();
				if (d != null && d instanceof BitmapDrawable)
					((BitmapDrawable)d).getBitmap().recycle();
			}
			
		}
    }


	@Override
    public void onClick(View v) {
		if (v.equals(leftArrow)){
			// Arrow taps are ignored while hidden; close always calls setShown(false), which
			// returns early if the view is already hidden.
			if (!shown) return;
			slideLayout.showPrevious();
		} else if (v.equals(rightArrow)){
			if (!shown) return;
			slideLayout.showNext();
		} else if (v.equals(closeButton)){
			setShown(false);
		}
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed only while the view is shown; otherwise the default key handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK && shown){
			setShown(false);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
