/*
 * Keeps a small floating button in a phone-type overlay window, placed from the saved x and y
 * preferences. Click, long-click and touch handling are split across listener classes that share
 * the static window fields. A background task and a receiver for two home display actions run
 * alongside it, and a default uncaught-exception handler is installed. When long-click parking is
 * enabled, a long click during a drag posts an ongoing notification, sets isnotification and stops
 * the service. onDestroy starts the service again unless that flag is set or iswork is off, and
 * START_STICKY asks the system to recreate it after it is killed.
 */
package mobi.evnevik.android.touchlock;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

public class TopFloatService extends Service implements View.OnLongClickListener {
	public static TopFloatService instance;
	static WindowManager windowManager = null;
	public static View floatView;
	static WindowManager.LayoutParams layoutParams = null;
	public static NotificationManager notificationManager;
	TopFloatService service;

	float startX;// 初始X坐标
	float startY;// 初始Y坐标
	float lastRawX;// 最新X坐标
	float lastRawY;// 最新Y坐标
	float offsetX;// 偏移量X坐标
	float offsetY;// 偏移量Y坐标
	float moveThreshold;// 允许偏移量
	boolean fullyVisible;// 小图标贴边显示
	boolean dragging;// 拖动
	SharedPreferences preferences;

	private HomeAppMonitorTask pollTask = null;
	private BroadcastReceiver screenReceiver = null;

	private DisplayMetrics DM;
	static float touchX;
	Context context;
	long clickInterval = 650L;
	long lastClickTime = 0L;

	@Override
	public void onCreate() {
		super.onCreate();
		service = this;
		instance = this;
		this.context = getApplicationContext();
		// Inflated with a null parent because the view is attached to the window manager, not to a
		// view hierarchy.
		floatView = LayoutInflater.from(this).inflate(R.layout.floater, null);
		preferences = getSharedPreferences(
				"mobi.evnevik.android.touchlock_preferences",
				Context.MODE_PRIVATE);
		DM = this.getResources().getDisplayMetrics();
		
		// Replaces the process-wide default handler, so uncaught exceptions on any thread go to
		// CrashRestartHandler.
		Thread.setDefaultUncaughtExceptionHandler(new CrashRestartHandler(
				service));

		pollTask = new HomeAppMonitorTask(this);
		// onDestroy stops this task and clears the field.
		pollTask.execute();

		screenReceiver = new HomeStateReceiver(this);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.apkstory.activity.ACTION_HOME_DIAPLY");
		filter.addAction("com.apkstory.activity.ACTION_HOME_HIDDEN");
		// onDestroy unregisters this receiver, so the two calls stay paired.
		registerReceiver(screenReceiver, filter);
		
		// 获取WindowManager
		windowManager = (WindowManager) getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		// 悬浮窗参数
		layoutParams = ((MyApplication) getApplication()).getLayoutParams();
		layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
		layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		layoutParams.gravity = Gravity.LEFT | Gravity.TOP;

		// 初始位置
		layoutParams.x = preferences.getInt("x_value", (int)(DM.widthPixels*0.8));
		layoutParams.y = preferences.getInt("y_value", (int)(DM.heightPixels*0.7));		

		layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.format = PixelFormat.RGBA_8888;

		windowManager.addView(floatView, layoutParams);

		floatView.setOnLongClickListener(this);
		floatView.setOnClickListener(new LockScreenClickListener(this));
		floatView.setOnTouchListener(new FloatViewTouchListener(this));
	}
	
	/**
	 * Moves the button to the screen edge nearer the last touch x. A touchX at or left of half the
	 * width sets x to 0, and anything further right sets x to the full width; on a 720-pixel
	 * screen, 360 goes left and 361 goes right. It relies on the static fields set in onCreate.
	 */
	public static void snapToSide(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		if (touchX <= dm.widthPixels / 2) {
			layoutParams.x = 0;
			windowManager.updateViewLayout(floatView, layoutParams);
		} else {
			layoutParams.x = dm.widthPixels;
			windowManager.updateViewLayout(floatView, layoutParams);
		}
	}

	public static void start(Context context) {
		Intent i = new Intent();
		i.setClass(context, TopFloatService.class);
		context.startService(i);
	}
	
	@Override
	public void onDestroy() {
		// Tears down the task, the receiver and the window view before deciding whether to start
		// again.
		pollTask.stop();
		pollTask = null;
		unregisterReceiver(screenReceiver);

		// The view is removed only while it is in the window; a hidden one may still be there.
		if (floatView.getParent() != null) {
			windowManager.removeView(floatView);
		}
		// 服务应继续运行时重新启动
		if (preferences.getBoolean("iswork", true) && preferences.getBoolean("isnotification", false) == false) {
			Intent i = new Intent();
			i.setClass(this, TopFloatService.class);
			startService(i);
		}
		super.onDestroy();
	}

	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	
	@Override
	public boolean onLongClick(View view) {

		// Acts only when dragging is true and isonlongclick is on (default true). Returning true
		// in every case consumes the long click, so the click listener does not also fire.
		if (dragging) {

			if (preferences.getBoolean("isonlongclick", true)) {
				notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				Notification notification = new Notification(
						R.drawable.notification_icon,
						getString(R.string.notification_ticker), System
								.currentTimeMillis());
				Intent notificationIntent = new Intent(this,
						SuspendedService.class);
				// Tapping the notification starts SuspendedService, which clears the flag and
				// brings the button back.
				PendingIntent pendingIntent = PendingIntent.getService(this, 0,
						notificationIntent, 0);
				notification.setLatestEventInfo(this,
						getString(R.string.notification_label),
						getString(R.string.notification_description),
						pendingIntent);
				// Auto-cancel removes the notification when it is tapped, and the ongoing flag
				// keeps it from being swiped away.
				notification.flags = Notification.FLAG_AUTO_CANCEL
						| Notification.FLAG_ONGOING_EVENT;
				// A fixed id of 1 means a repeated long click replaces the notification instead of
				// adding another.
				notificationManager.notify(1, notification);

				Log.i("mylog", "onLongClick");
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("isnotification", true);
				// The flag is committed before stopSelf so that onDestroy sees it set and skips
				// the restart.
				editor.commit();
				stopSelf();
			}

		}
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after the process is killed.
		return START_STICKY;

	}

}
