/*
 * Date helpers whose day rolls over at the install time of day instead of at midnight, using the
 * install and start times held by SessionStore. The last day seen is kept in the private file
 * lastEventDt, so hasDateChanged and saveLastEventDate together detect the first event of each
 * shifted day.
 */
package mobi.evnevik.android.fw;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import mobi.evnevik.android.fw.util.PackageUtil;

public final class EventTracker {
	
	/**
	 * The install day counts as day 1, and daysSince truncates, so 36 hours after install gives 1
	 * + 1 = 2.
	 */
	public static int getDaysSinceInstall(){
		return daysSince(SessionStore.getInstance().getInstallTime()) + 1;
	}

	private static int daysSince(long t){
		long now = System.currentTimeMillis();
		long diff = now - t;
		return (int)(diff / (1000 * 60 * 60 * 24));
	}

	/**
	 * When lastEventDt is missing, the loaded value is "-1", which never matches a yyyy-MM-dd
	 * string, so this returns true.
	 */
	public static synchronized boolean hasDateChanged(Context context) {
		// if last time check date was not today
		return !loadLastEventDate(context).equals(getTodayDate());
    }

	public static int getDaysSinceStart() {
		return daysSince(SessionStore.getInstance().getStartTime()) + 1;
	}
	
	/**
	 * Returns the milliseconds since local midnight of t; for example, 09:30 gives 34,200,000.
	 */
	private static long timeOfDay(long t) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(t);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
	    return t - c.getTimeInMillis();
    }

	/**
	 * Write failures are ignored, so hasDateChanged keeps returning true until a write succeeds.
	 */
	public static synchronized void saveLastEventDate(Context context) {
		try {
			DataOutputStream dos = new DataOutputStream(context.openFileOutput(
			        "lastEventDt", Context.MODE_PRIVATE));
			
			String dateStr = getTodayDate();
			dos.writeUTF(dateStr);
			dos.close();
			
		} catch (FileNotFoundException fnfe) {
		} catch (IOException ioe) {
		}
	}

	/**
	 * With an install at 09:30, a call at 08:00 returns the previous calendar day and a call at
	 * 10:00 returns the current day.
	 */
	public static String getTodayDate(){
		
		long currentTime = System.currentTimeMillis();
		long installTime = SessionStore.getInstance().getInstallTime();
		
		// before the install time of day, count as the previous day
		if (timeOfDay(currentTime) < timeOfDay(installTime) ) {
			currentTime -= 24 * 60 * 60 * 1000;
		}
		
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(currentTime));
	}

	private static String loadLastEventDate(Context context) {

		String lastDate = "-1";
		DataInputStream dis = null;

		try {
			dis = new DataInputStream(context.openFileInput(
			        "lastEventDt"));
			
			lastDate = dis.readUTF();
			
			
		} catch (FileNotFoundException fnfe) {
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			PackageUtil.closeStream(dis);
		}

		return lastDate;
	}
}
