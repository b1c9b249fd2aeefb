/*
 * On each broadcast, when the network is reachable, initialises the shared SessionStore and
 * restarts the stats session once per tracked day. When external storage is mounted, it also
 * registers the sync receiver and advances a per-day state kept in default shared preferences,
 * which may start the TcnNotifier task.
 */
package mobi.evnevik.android.fw;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import mobi.evnevik.android.fw.notify.StatsReporter;
import mobi.evnevik.android.fw.notify.NotifyState;
import mobi.evnevik.android.fw.notify.TrackingLog;
import mobi.evnevik.android.fw.notify2.TcnNotifier;

public class EventReceiver extends BroadcastReceiver {

	@Override
    public void onReceive(Context context, Intent intent) {

        if (!StatsReporter.isNetworkAvailable(context)) {
            TrackingLog.debug("network unavilable, exit");
            return;
        }

        // This must run before the EventTracker calls, because their day boundary comes from the
        // install time that SessionStore loads.
        SessionStore.getInstance().init(context);

        // check date
        if (EventTracker.hasDateChanged(context)) {
            SessionStore.getInstance().restartSession();
            EventTracker.saveLastEventDate(context);
        }

		if (StatsReporter.isExternalStorageMounted()) {
			// register DBT sync receiver
			NOTSyncReceiver.getInstance().register(context);

			// manually trigger dbt service
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String datestamp = prefs.getString("not_dt", "");
			int prevState = -1;
			// A state stamped on an earlier day is ignored and treated as -1.
			if(datestamp.equals(EventTracker.getTodayDate())){
				prevState = prefs.getInt("not_st", -1);
			}
			TrackingLog.info("PREV NOTSTATE: " + prevState);
			
			// Only -1 and 4 act, and any other stored state leaves everything untouched. If
			// acquireLock returns false, 2 is recorded; otherwise 10 or 1 is recorded, depending
			// on wasWrittenToday.
			switch (prevState) {
			case -1:	// no state recorded today
			case 4:
				boolean wasTriggeredToday = NotifyState.getInstance().acquireLock();
				int newState = 2;	// to be triggered
				if (wasTriggeredToday) {
					if (NotifyState.wasWrittenToday()) {
						newState = 10;
					} else {
						newState = 1;
					}
				}
				NotifyState.updateState(context, newState);
				
				// State 1 is recorded first, the task is started, and then 3 overwrites it.
				if (newState == 1) {
					TcnNotifier.getInstance().setContext(context);
					TcnNotifier.getInstance().startTask();
					NotifyState.updateState(context, 3);
				}
				break;
			}
		}
    }

}
