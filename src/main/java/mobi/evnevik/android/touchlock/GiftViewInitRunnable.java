package mobi.evnevik.android.touchlock;

import android.widget.TextView;

import mobi.evnevik.android.fw.GIFTView;

final class GiftViewInitRunnable implements Runnable {
    final TopFloatMain main;

    GiftViewInitRunnable(TopFloatMain main) {
        this.main = main;
    }

	@Override
	public final void run() {
		// Builds the gift view on this activity, then reveals its entry view once loading has been
		// started.
		main.giftView=new GIFTView(main);
		main.giftView.attachActivity(main);
		main.giftView.loadGifts();
		main.findViewById(R.id.gift_view).setVisibility(TextView.VISIBLE);

	}

}
