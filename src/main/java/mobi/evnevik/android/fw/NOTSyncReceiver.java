/*
 * Singleton receiver for the ACTION_DBT_SYNC broadcast. register attaches it once to the
 * application context. onReceive picks the English or Chinese dbt file in StatsReporter.dbtDir,
 * checks its MD5 against the broadcast's signcode extra, and then asks StatsReporter to restore
 * the datastore for that language.
 */
package mobi.evnevik.android.fw;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.File;

import mobi.evnevik.android.fw.notify.StatsReporter;
import mobi.evnevik.android.fw.notify.Language;
import mobi.evnevik.android.fw.notify.TrackingLog;
import mobi.evnevik.android.fw.util.PackageUtil;

public class NOTSyncReceiver extends BroadcastReceiver {

    /**
     * Guards register so the receiver is added at most once; a null context or any later call is a
     * no-op.
     */
    private boolean registered = false;

    private static NOTSyncReceiver instance;

    private NOTSyncReceiver() {
    }

    public static NOTSyncReceiver getInstance() {
        if (instance == null)
            instance = new NOTSyncReceiver();
        return instance;
    }

    public final synchronized void register(Context context) {
        if (context == null || registered) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("mobi.evnevik.android.ACTION_DBT_SYNC");
        // Only apps holding the signature permission, so signed by the same key, may send it.
        context.getApplicationContext().registerReceiver(instance, filter, "mobi.evnevik.android.permission.DBT_SYNC", null);
        registered = true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction(); 
        if ("mobi.evnevik.android.ACTION_DBT_SYNC".equals(action)) {
        	// The sender's package name arrives in the source extra, and a broadcast from this app
        	// itself is ignored.
        	String f = intent.getStringExtra("source");
        	if(context.getPackageName().equals(f)){
        		// do not receive self
        		return;
        	}
        	
        	String l = intent.getStringExtra("_l");
        	String srcDbt = "datastore_e.dbt";
        	Language lang = Language.ENGLISH;
        	// Only "cn" selects datastore.dbt and Chinese; any other or missing _l value falls
        	// back to datastore_e.dbt and English.
        	if("cn".equals(l)){
        		srcDbt = "datastore.dbt";
        		lang = Language.CHINESE;
        	}
        	File dbtFile = new File(StatsReporter.dbtDir, srcDbt);
        	if(!dbtFile.exists())
        		return;
        	
        	String md5 = intent.getStringExtra("signcode");
        	String realMd5 = PackageUtil.fileMd5(dbtFile.getAbsolutePath());
        	// A mismatch means the file on disk differs from the hash sent with the broadcast, so
        	// nothing is restored.
        	if(!md5.equals(realMd5)){
        		// file is modified or corrupted
        		TrackingLog.debug("MD5 check fails");
        		return;
        	}
        	
        	// The restore result is only logged; the sender gets no reply.
        	boolean res = StatsReporter.restoreDatastore(context, lang);
        	String message = res ? "DBT Sync Succeeds" : "DBT Sync Fails";
        	TrackingLog.debug(message + ", from " + f + " to " + context.getPackageName());
        }
    }

}
