package mobi.evnevik.android.touchlock;

import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.Date;

final class FloatViewTouchListener implements View.OnTouchListener {
    final TopFloatService service;

    FloatViewTouchListener(TopFloatService service) {
        this.service = service;
    }

	@Override
	public final boolean onTouch(View arg0, MotionEvent arg1) {
		// Every event clears isLongClick, so only the ACTION_UP that fires a long press leaves it
		// set for the click listener that follows.
		service.isLongClick=false;
		service.touchRawX = arg1.getRawX();
		service.touchRawY = arg1.getRawY();
		switch (arg1.getAction()){
			case MotionEvent.ACTION_DOWN:
				service.downX=arg1.getX();
				service.downY=arg1.getY();
				service.downRawX=arg1.getRawX();
				service.downRawY=arg1.getRawY();
				service.touchStartTime=(new Date()).getTime();
				Log.i("mylog", "Down   TouchStartTime:"+service.touchStartTime);
				break;
			case MotionEvent.ACTION_MOVE:
				// A move counts as a drag only beyond 10 px from the down point; the window is
				// offset by the touch point inside the view so the view stays under the finger.
				if (Math.abs(arg1.getX()-service.downX)>10 || Math.abs(arg1.getY()-service.downY)>10){
					TopFloatService.layoutParams.x=(int)(service.touchRawX-service.downX);
					TopFloatService.layoutParams.y=(int)(service.touchRawY-service.downY);
					TopFloatService.windowManager.updateViewLayout(TopFloatService.floatView, TopFloatService.layoutParams);
					service.isOnClick=false;
				}else{
					service.isOnClick=true;
				}
				break;
			case MotionEvent.ACTION_UP:
				service.downY=0;
				service.downX=0;
				long touchUpTime=(new Date()).getTime();
				Log.i("mylog", "TouchStartTime:"+service.touchStartTime+"======TouchUpTime:"+touchUpTime);
				TopFloatService.releaseRawX=arg1.getRawX();
				service.releaseRawY=arg1.getRawY();
				DisplayMetrics dm=new DisplayMetrics(); 
				dm = service.getResources().getDisplayMetrics(); 
				// With "isaligning", the view snaps to the nearer screen edge, e.g. width 1080:
				// release at x 500 goes to 0, at 600 goes to 1080.
				if (service.prefs.getBoolean("isaligning", false)) {
					if (TopFloatService.releaseRawX<=(dm.widthPixels/2)){
												
						TopFloatService.layoutParams.x=0;
						
					}else{
						TopFloatService.layoutParams.x=dm.widthPixels;
						
					}
				}
				
				TopFloatService.windowManager.updateViewLayout(TopFloatService.floatView, TopFloatService.layoutParams);
				      // Either axis within 10 px counts as a tap, so a purely horizontal or
				      // vertical drag still counts as a click.
				      if (Math.abs(service.downRawX - TopFloatService.releaseRawX)<10 || Math.abs(service.downRawY - service.releaseRawY)<10 ) {
				        service.isOnClick=true;
				        Log.i("mylog", "isonclick = true");
				        // A tap held longer than longClickTimeout fires the long press when
				        // "isonlongclick" is on, which is the default.
				        if (touchUpTime-service.touchStartTime>service.longClickTimeout && service.prefs.getBoolean("isonlongclick", true)){
				        	service.onLongClick(TopFloatService.floatView);//长按触发事件
				        	service.isLongClick=true;
				        }
				      } else {
				    	  		service.isOnClick=false;
				        Log.i("mylog", "isonclick = false");
				      }
				
				// Saves the final position so it can be restored.
				SharedPreferences.Editor preferenceEditor = service.prefs.edit();
		        preferenceEditor.putInt("x_value", TopFloatService.layoutParams.x);
		        preferenceEditor.putInt("y_value", TopFloatService.layoutParams.y);
		        preferenceEditor.commit();
				break;
		}
		// Returning false lets the click listener still receive the tap.
		return false;
	}

}
