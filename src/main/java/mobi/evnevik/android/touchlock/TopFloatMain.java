/*
 * Settings screen for the floating lock button. It loads the preference tree, starts
 * TopFloatService when the service should be running, and attaches a listener object to each
 * action or toggle preference. It also registers with SessionStore, and on the first onReady
 * callback it posts setup of a gift view, which then takes clicks and the back key while it is
 * shown. The static instance and notificationManager fields and the package-visible fields are
 * shared with the listener classes it creates.
 */
package mobi.evnevik.android.touchlock;

import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.View;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import mobi.evnevik.android.fw.GIFTView;
import mobi.evnevik.android.fw.ResultCallback;
import mobi.evnevik.android.fw.SessionStore;

public class TopFloatMain extends PreferenceActivity implements View.OnClickListener, ResultCallback{
	CheckBoxPreference bootRestartPreference;
	private CheckBoxPreference workPreference;
	private CheckBoxPreference aligningPreference;
	private CheckBoxPreference onlyDeskPreference;
	private Preference aboutPreference;
	private Preference uninstallPreference;
	private Preference shortcutPreference;

	DevicePolicyManager devicePolicyManager;
	ComponentName adminComponent;

	private GoogleAnalyticsTracker tracker;
	GIFTView giftView;

    private boolean giftShown = false;
    
	public static TopFloatMain instance;
	public static NotificationManager notificationManager;
	SharedPreferences preferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);		

		addPreferencesFromResource(R.xml.preferences);
		setContentView(R.layout.main);		
		setTitle(getString(R.string.app_name));
		//Gift init
		SessionStore.getInstance().init(this);
		SessionStore.getInstance().attachActivity(this);
		SessionStore.getInstance().registerCallback(this);
		
		// The gift view starts hidden and is raised above its siblings; its clicks come to
		// onClick.
		findViewById(R.id.gift_view).setVisibility(View.GONE);
		findViewById(R.id.gift_view).bringToFront();
		findViewById(R.id.gift_view).setOnClickListener(this);
		
		
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The same preference file that TopFloatService and the receivers read, so they all see
		// the same iswork and isnotification values.
		preferences = getSharedPreferences(
				"mobi.evnevik.android.touchlock_preferences",
				Context.MODE_PRIVATE);
		devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		adminComponent = new ComponentName(TopFloatMain.this,
				ETDeviceAdmin.class);
		workPreference = (CheckBoxPreference) findPreference("iswork");
		bootRestartPreference = (CheckBoxPreference) findPreference("BootRestart");
		aboutPreference = findPreference("about");
		uninstallPreference = findPreference("uninstall");
		shortcutPreference = findPreference("shortcut");
		aligningPreference = (CheckBoxPreference) findPreference("isaligning");
		onlyDeskPreference = (CheckBoxPreference) findPreference("isonlydesk");
		// Starts the service only when iswork is on (default true) and the button is not parked in
		// the notification. While it is parked, tapping the notification starts SuspendedService,
		// which restarts the service.
		if (preferences.getBoolean("iswork", true)
				&& preferences.getBoolean("isnotification", false) == false)
			{
			Intent i = new Intent();
			i.setClass(getApplicationContext(), TopFloatService.class);
			startService(i);
		}
		
		// Each listener gets this activity so it can reach the preferences and fields above.
		shortcutPreference
				.setOnPreferenceClickListener(new ShortcutClickListener(this));

		onlyDeskPreference
				.setOnPreferenceChangeListener(new OnlyDeskChangeListener(this));

		aligningPreference
				.setOnPreferenceChangeListener(new StartServiceOnChangeListener(
						this));
		uninstallPreference
				.setOnPreferenceClickListener(new UninstallPrefClickListener(
						this));
		aboutPreference
				.setOnPreferenceClickListener(new AboutPrefClickListener(this));
		// The iswork toggle gets its own listener, so switching it on or off is handled there.
		workPreference
				.setOnPreferenceChangeListener(new ServiceTogglePrefListener(
						this));
		instance = this;

		tracker = GoogleAnalyticsTracker.getInstance();
		// Start the tracker session
		 tracker.startNewSession("UA-00000000-0", 20, this);	
		 tracker.trackPageView("/touchlock_14");

	}


	/**
	 * Sends the launcher's install-shortcut broadcast for an icon named after the app that opens
	 * LockAlternativeActivity. The duplicate extra set to false asks the launcher not to add a
	 * second copy.
	 */
	public static void addShortcut(Context context) {
		Intent shortcut = new Intent(
				"com.android.launcher.action.INSTALL_SHORTCUT");

		// 快捷方式名称
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,
				context.getString(R.string.app_name));
		shortcut.putExtra("duplicate", false);
		// 快捷方式的图标
		Parcelable icon = Intent.ShortcutIconResource.fromContext(context,
				R.drawable.horizontore);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);

		Intent shortCutIntent = new Intent(context.getApplicationContext(),
				LockAlternativeActivity.class);
		// MAIN with the LAUNCHER category makes the shortcut start its target the way a launcher
		// entry would.
		shortCutIntent.setAction("android.intent.action.MAIN");
		shortCutIntent.addCategory("android.intent.category.LAUNCHER");

		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortCutIntent);
		context.sendBroadcast(shortcut);

	}

	@Override
	public void onReady()
	{
		// Only the first onReady posts the gift view setup to the UI thread; later calls do
		// nothing.
		if (!giftShown)
        {
            giftShown = true;
            
            if (giftShown)
            {
            	// The view is built on the UI thread because onReady may be called from another
            	// thread.
            	runOnUiThread(new GiftViewInitRunnable(this));
            }
        }
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
			case R.id.gift_view:
				// Clicks are ignored until onReady has run and the gift view exists.
				if (giftShown && giftView != null)
				{
				     giftView.setShown(true);
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void onDestroy() {
		// giftView is still null if onReady never arrived.
		if (giftView != null)
		{
			// Frees the gift view's bitmaps before the activity goes away.
			giftView.recycleBitmaps();
		}
		tracker.stopSession();
		super.onDestroy();
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is passed to the gift view only while the view is on screen. Otherwise, including
		// before onReady, normal back handling closes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && giftShown)
		{
			if (giftView != null && giftView.isGiftShown())
			{
				return giftView.onKeyDown(keyCode, event);
			}
			else
			{
			    return super.onKeyDown(keyCode, event);
			}
        }
        else
        {
        	return super.onKeyDown(keyCode, event);
        }
	}

	@Override
	protected void onPause() {
		//“只在桌面显示”开启时，离开设置界面后恢复显示小图标
		if (preferences.getBoolean("isonlydesk", false)
				&& preferences.getBoolean("iswork", true)
				&& preferences.getBoolean("isnotification", false) == false)
		{
			// This undoes the hiding done by the only-desk listener while this screen was in
			// front, and it uses the same iswork and isnotification checks.
			TopFloatService.floatView.setVisibility(View.VISIBLE);
		}
		
		super.onPause();
	}

}
