/*
 * Moves the floating view with the finger and decides on release whether the touch was a tap or a
 * long press. It records that result in flags on the service, which the click listener reads next.
 * Down records the start point and time, and Move drags the view once the finger leaves a 10 px
 * box. Up optionally snaps the view to a screen edge and then saves its position to preferences.
 * Returning false leaves the event to the view, so its click listener still fires.
 */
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
	public final boolean onTouch(View view, MotionEvent event) {
		// Every event clears fullyVisible, so only the ACTION_UP that fires a long press leaves it
		// set for the click listener that follows.
		service.fullyVisible=false;
		service.lastRawX = event.getRawX();
		service.lastRawY = event.getRawY();
		switch (event.getAction()){
			case MotionEvent.ACTION_DOWN:
				service.startX=event.getX();
				service.startY=event.getY();
				service.offsetX=event.getRawX();
				service.offsetY=event.getRawY();
				service.lastClickTime=(new Date()).getTime();
				Log.i("mylog", "Down   TouchStartTime:"+service.lastClickTime);
				break;
			case MotionEvent.ACTION_MOVE:
				if (Math.abs(event.getX()-service.startX)>10 || Math.abs(event.getY()-service.startY)>10){
					// Raw screen position minus the offset inside the view keeps the grabbed point
					// under the finger: raw x 300 with startX 20 puts the view at x 280.
					TopFloatService.layoutParams.x=(int)(service.lastRawX-service.startX);
					TopFloatService.layoutParams.y=(int)(service.lastRawY-service.startY);
					TopFloatService.windowManager.updateViewLayout(TopFloatService.floatView, TopFloatService.layoutParams);
					// During a move, false means the finger has left the 10 px box and true means
					// it is still inside it.
					service.dragging=false;
				}else{
					service.dragging=true;
				}
				break;
			case MotionEvent.ACTION_UP:
				service.startY=0;
				service.startX=0;
				long touchUpTime=(new Date()).getTime();
				Log.i("mylog", "TouchStartTime:"+service.lastClickTime+"======TouchUpTime:"+touchUpTime);
				TopFloatService.touchX=event.getRawX();
				service.moveThreshold=event.getRawY();
				DisplayMetrics dm = service.getResources().getDisplayMetrics(); 
				// With "isaligning" on, the view snaps to the nearer side: on a 1080 px wide
				// screen, a release at x 500 sets x to 0 and one at 600 sets it to 1080.
				if (service.preferences.getBoolean("isaligning", false)) {
					if (TopFloatService.touchX<=(dm.widthPixels/2)){
												
						TopFloatService.layoutParams.x=0;
						
					}else{
						TopFloatService.layoutParams.x=dm.widthPixels;
						
					}
				}
				
				TopFloatService.windowManager.updateViewLayout(TopFloatService.floatView, TopFloatService.layoutParams);
				      // Both axes within 10 px count as a tap, so a purely horizontal or
				      // vertical drag is no click.
				      if (Math.abs(service.offsetX - TopFloatService.touchX)<10 && Math.abs(service.offsetY - service.moveThreshold)<10 ) {
				        service.dragging=true;
				        Log.i("mylog", "isonclick = true");
				        // A tap held longer than clickInterval fires the long press when
				        // "isonlongclick" is on, which is the default.
				        if (touchUpTime-service.lastClickTime>service.clickInterval && service.preferences.getBoolean("isonlongclick", true)){
				        	service.onLongClick(TopFloatService.floatView);//长按触发事件
				        	service.fullyVisible=true;
				        }
				      } else {
				    	  		service.dragging=false;
				        Log.i("mylog", "isonclick = false");
				      }
				
				SharedPreferences.Editor preferenceEditor = service.preferences.edit();
		        preferenceEditor.putInt("x_value", TopFloatService.layoutParams.x);
		        preferenceEditor.putInt("y_value", TopFloatService.layoutParams.y);
		        // commit writes the position synchronously before returning.
		        preferenceEditor.commit();
				break;
		}
		return false;
	}

}
