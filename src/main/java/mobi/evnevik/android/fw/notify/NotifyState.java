/*
 * Records a notification state in the default shared preferences and manages a cross-process file
 * lock and a timestamp file, both under StatsReporter.dbtDir. acquireLock opens an output stream
 * on the lock file and tries a non-blocking lock, keeping both in the singleton. updateState with
 * state 4, 5, 6, 8, 9 or 10 releases that lock and closes the stream, and states 5, 6, 8 and 9
 * first write the current time into the timestamp file. wasWrittenToday reads that time back to
 * tell whether it falls after today's local midnight.
 */
package mobi.evnevik.android.fw.notify;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.Calendar;

import mobi.evnevik.android.fw.EventTracker;

public final class NotifyState {
    /**
     * Lazily created singleton that holds the lock and its stream; the static updateState reaches
     * them through getInstance.
     */
    private static NotifyState sInstance;

    /**
     * Its channel owns fileLock, and closing the channel drops the lock, so the stream stays open
     * for as long as the lock is held.
     */
    private FileOutputStream mFileOutputStream = null;
    private FileLock fileLock;

    private NotifyState() {
    }

    public static NotifyState getInstance() {
        if (sInstance == null) {
            sInstance = new NotifyState();
        }
        return sInstance;
    }

    /**
     * Stores the state under "not_st" and EventTracker's date under "not_dt", then does file work
     * that depends on the state. Returns only the commit result, so file errors are printed and
     * never change the return value.
     */
    public synchronized static boolean updateState(Context context, int state) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("not_st", state);
        editor.putString("not_dt", EventTracker.getTodayDate());
        TrackingLog.info("CURR NOTSTATE: " + state);
        // States 5, 6, 8 and 9 write the time stamp and then fall into 4 and 10, which only
        // release. Any other state only records the preference.
        switch (state) {
        case 5:
        case 6:
        case 8:
        case 9:
            RandomAccessFile raf = null;
            try {
                File file = new File(StatsReporter.dbtDir, "datastore.dbtf");
                // Mode "rwd" creates the file if it is absent, and writeLong puts 8 bytes at
                // offset 0, overwriting the previous stamp each time.
                raf = new RandomAccessFile(file, "rwd");
                long now = System.currentTimeMillis();
                raf.writeLong(now);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                }
            }
            // fall through: the lock is released as well
        case 4:
        case 10:
            // Release is skipped when no lock is held, but closeStream still runs, so a stream
            // left by a failed tryLock is closed too.
            NotifyState instance = getInstance();
            if (instance.fileLock != null) {
                try {
                    instance.fileLock.release();
                    TrackingLog.info("Release FILELOCK");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Cleared even if release threw, so a later call does not try to release it again.
                instance.fileLock = null;
            }
            instance.closeStream();
            break;
        default:
            break;
        }
        return editor.commit();
    }

    /**
     * True only when the stored stamp is strictly later than today's local midnight; a stamp of
     * exactly 00:00:00.000 counts as not today. A new or short file makes readLong throw, and
     * every failure gives false.
     */
    public static boolean wasWrittenToday() {
        boolean flag = false;
        RandomAccessFile raf = null;
        try {
            File file = new File(StatsReporter.dbtDir, "datastore.dbtf");
            raf = new RandomAccessFile(file, "rwd");
            long pre = raf.readLong();
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // Truncates the current time to 00:00:00.000 today, the bound that a fresh stamp must
            // exceed.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long greaterThan = calendar.getTimeInMillis();
            if (pre > greaterThan) {
                flag = true;
            }
        } catch (Exception e) {
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (Exception e2) {
                }
            }
        }
        return flag;
    }

    private void closeStream() {
        if (mFileOutputStream != null) {
            try {
                mFileOutputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mFileOutputStream = null;
        }
    }

    /**
     * True when this process now holds an exclusive lock on the lock file. A lock held by another
     * process makes tryLock return null; a lock already held in this JVM throws, and the catch
     * turns that into false.
     */
    public final boolean acquireLock() {
        boolean flag = false;
        try {
            File file = new File(StatsReporter.dbtDir, "datastore.dbtl");
            File parentFile = file.getParentFile();
            // Creates the missing directories so that the FileOutputStream below can open the
            // file.
            if (parentFile != null && !parentFile.exists()) {
                parentFile.mkdirs();
            }
            if (!file.exists()) {
                file.createNewFile();
            }
            // Any earlier stream is closed first, which also drops the lock it held.
            closeStream();
            // Opening the stream truncates the lock file; only the lock on it is used, never its
            // contents.
            mFileOutputStream = new FileOutputStream(file);
            this.fileLock = mFileOutputStream.getChannel().tryLock();
            if (this.fileLock != null) {
                flag = true;
                TrackingLog.info("Get FILELOCK succeeds ："
                        + fileLock.toString() + file.getName());
            } else {
                TrackingLog.info("Get FILELOCK fails ：" + file.getName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }
}
