/*
 * Process-wide singleton holding the application context, install time, start time and a client
 * id. init must run first: it stores the application context, hands it to StatsReporter and
 * CkuManager, and loads or creates the persisted values. Until then, the getters log an error and
 * return -1 or an empty string, and attachActivity and registerCallback only log. The install time
 * and client id live in the private files appInstallDt and tcClientId.
 */
package mobi.evnevik.android.fw;

import android.app.Activity;
import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;

import mobi.evnevik.android.fw.cku.CkuManager;
import mobi.evnevik.android.fw.notify.StatsReporter;
import mobi.evnevik.android.fw.notify.TrackingLog;
import mobi.evnevik.android.fw.util.PackageUtil;

public final class SessionStore {
	private static SessionStore instance;
	
	private Context context;
	private long installTime = -1L;
	private long startTime = -1L;
	private String clientId;
	
	private SessionStore(){}
	
	public static SessionStore getInstance(){
		if (instance == null){
			instance = new SessionStore();
		}
		return instance;
	}
	
	/**
	 * Returns false on failure so that loadInstallTime returns -1 instead of a time that was never
	 * saved.
	 */
	private boolean saveInstallTime(long l){
		try {
			DataOutputStream dos = new DataOutputStream(context.openFileOutput(
			        "appInstallDt", Context.MODE_PRIVATE));
			dos.writeLong(l);
			dos.close();
			return true;
		} catch (FileNotFoundException e) {
			TrackingLog.error("Error creating clientId file.");
		} catch (IOException e) {
			TrackingLog.error("Error writing to clientId file.");
		}
		return false;
	}
	
	private boolean saveClientId(String l) {
		try {
			FileOutputStream fos = context.openFileOutput("tcClientId", Context.MODE_PRIVATE);
			
			fos.write(l.getBytes());
			
			fos.close();
			return true;
		} catch (FileNotFoundException e) {
			TrackingLog.error("Error creating clientId file.");
		} catch (IOException e) {
			TrackingLog.error("Error writing to clientId file.");
		}
		return false;
	}
	
	private String loadOrCreateClientId() {
		String cliendId = null;
		int count = -1;
		// Only the first 128 bytes of the file are read into this buffer.
		byte[] data = new byte[32857];
		
		try {
			FileInputStream fis = context.openFileInput("tcClientId");
			
			// read the client id from the private file
			count = fis.read(data, 0, 128);
			
			if (fis.available() > 0) {
				TrackingLog.error("clientId file seems corrupted");
				fis.close();
			}
			
			if (count <= 0) {
				TrackingLog.error("clientId file seems empty");
				fis.close();
			} else {
				cliendId = new String(data, 0, count);
				fis.close();
			}
			
		} catch(FileNotFoundException e) {
			// no clientId has been written
		} catch (IOException e1) {
			TrackingLog.error("Error reading clientId file");
		} catch (NumberFormatException e1){
			TrackingLog.error("cliendId file doesn't have long value");
		}
		
		// A missing, empty or unreadable file leaves the id null, so a new one is generated and
		// saved. For example, a random value of 41 becomes 41 % Long.MAX_VALUE + 1 = 42, stored as
		// "2a".
		if(cliendId == null){
			long t = new SecureRandom().nextLong();
			t &= ~0L;
			t %= Long.MAX_VALUE;
			t += 1L;
			cliendId = Long.toHexString(t);
			saveClientId(cliendId);
		}
		
		return cliendId;
	}
	
	private long loadInstallTime() {
		long installTime = -1L;
		DataInputStream dis = null;
		
		try {
			dis = new DataInputStream(context.openFileInput(
			        "appInstallDt"));
			
			// read the install time from the private file
			installTime = dis.readLong();
			
		} catch(FileNotFoundException e) {
			// no installDate has been written
		} catch (IOException e1) {
			TrackingLog.error("Error reading clientId file");
		} finally {
			PackageUtil.closeStream(dis);
		}
		
		// -1 marks a missing or unreadable file. The current time becomes the install time only if
		// it can be saved; otherwise -1 is returned and the next process start tries again.
		if(installTime == -1L){
			installTime = System.currentTimeMillis();
			
			if(saveInstallTime(installTime)){
				return installTime;
			} else {
				installTime = -1L;
			}
		}
		
		return installTime;
	}
	
	public final synchronized void attachActivity(Activity a){
		if (context == null){
			TrackingLog.error("You should call setContext(Context) after getInstance()");
		} else {
			CkuManager.getInstance().start(a);
		}
	}

	/**
	 * Only the first call with a non-null context has any effect; later calls keep the original
	 * state.
	 */
	public final synchronized void init(Context ctx){
		if (ctx == null){
			TrackingLog.error("Context cannot be null");
		} else if (context == null){
			// The application context is stored instead of the caller's, so the singleton keeps no
			// activity alive.
			context = ctx.getApplicationContext();
			StatsReporter.getInstance().setContext(context);
			CkuManager.getInstance().setContext(context);
			
			installTime = loadInstallTime();
			// The start time comes from StatsReporter rather than from a file of this class.
			startTime = StatsReporter.getInstallDateStamp();
			
			try {
				clientId = loadOrCreateClientId();
			} catch (Throwable t) {
				clientId = "-1";
			}
		}
	}
	
	/**
	 * Registers the result callback.
	 */
	public final void registerCallback(ResultCallback rc){
		if (context == null){
			TrackingLog.error("You should call setContext(Context) after getInstance()");
		} else {
			CkuManager.getInstance().setListener(rc);
		}
	}
	
	public final long getInstallTime(){
		if (context == null){
			TrackingLog.error("You should call setContext(Context) after getInstance()");
			return -1L;
		}
		return installTime;
	}
	
	public final long getStartTime() {
		if (context == null){
			TrackingLog.error("You should call setContext(Context) after getInstance()");
			return -1L;
		}
		return startTime;
    }
	
	public final String getClientId() {
		if (context == null){
			TrackingLog.error("You should call setContext(Context) after getInstance()");
			return "";
		}
		return clientId;
	}

	/**
	 * Stops and then starts StatsReporter; EventReceiver calls this when the tracked day changes.
	 */
	public final synchronized void restartSession() {
		if (context == null){
			TrackingLog.error("You should call setContext(Context) after getInstance()");
		} else {
			StatsReporter.getInstance().stop();
			StatsReporter.getInstance().start();
		}
    }
	
}
