package mobi.evnevik.android.touchlock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class HomeStateReceiver extends BroadcastReceiver {
	final TopFloatService service;

	HomeStateReceiver(TopFloatService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action=intent.getAction();
		// With "isonlydesk" the view follows the home broadcasts; otherwise any broadcast re-adds
		// it if removed.
		if (service.preferences.getBoolean("isonlydesk", false)){
			if ("com.apkstory.activity.ACTION_HOME_DIAPLY".equals(action)){
				// Only a view that is not in the window is added; the window manager rejects the
				// same view twice, also when it is there but invisible.
				if (TopFloatService.floatView.getParent() == null){
					TopFloatService.windowManager.addView(TopFloatService.floatView, TopFloatService.layoutParams);
				}
			}else if("com.apkstory.activity.ACTION_HOME_HIDDEN".equals(action)){
				TopFloatService.windowManager.removeView(TopFloatService.floatView);
			}
		}else{
			if (TopFloatService.floatView.getParent() == null){
				TopFloatService.windowManager.addView(TopFloatService.floatView, TopFloatService.layoutParams);
			}
		}
		
	}

}
