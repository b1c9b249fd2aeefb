/*
 * Watches from a background thread whether a home screen app is in front and broadcasts each
 * change. The constructor finds the installed home packages, reads the current state and sends it
 * at once. doInBackground then polls every 200 ms and sends the display or hidden broadcast only
 * when the state flips. It keeps polling until stop sets the volatile flag. The service field is
 * assigned first in the constructor because the calls after it use it.
 */
package mobi.evnevik.android.touchlock;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

final class HomeAppMonitorTask extends AsyncTask {
    /**
     * It is volatile so that a stop call from another thread is seen by the polling loop.
     */
    private volatile boolean stopped = false;//表示程序是否停止的标志位
    private List homePackages = null;//需要监听的特定包名
    
    /**
     * Holds the last state sent; each poll is compared against it, so repeated polls with the same
     * result send nothing.
     */
    private boolean homeVisible = false;
    
    public HomeAppMonitorTask(TopFloatService service) {
        this.service = service;
        stopped = false;
        homePackages = queryHomePackages();
        homeVisible = isHomeForeground();
        sendHomeBroadcast(homeVisible);
    }

    /**
     * Notify the home app visible state.
     */
    private void sendHomeBroadcast(boolean visible) {
        if (visible) {
            service.context.sendBroadcast(new Intent("com.apkstory.activity.ACTION_HOME_DIAPLY"));//home在前台
        } else {
            service.context.sendBroadcast(new Intent("com.apkstory.activity.ACTION_HOME_HIDDEN"));//home在不前台
        }
    }

    /**
     * Keep monitoring the foreground activity, send home visibile/invisible state each time it changes.
     */
    private Boolean monitorLoop() {
        while (!stopped) {
            boolean homeVisibleCurrent = isHomeForeground(); //判读home是否在前台
            if (homeVisible != homeVisibleCurrent) {
                sendHomeBroadcast(homeVisibleCurrent);//home在前台或后台发送对应广播
                homeVisible = homeVisibleCurrent;
            }
            try {
                // The 200 ms sleep bounds both the CPU cost and how late a change is reported; an
                // interrupt is only printed and the loop goes on.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

 
    private boolean isHomeForeground() {
        boolean result = false;        
        ActivityManager mActivityManager = (ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> forgroundActivities = mActivityManager.getRunningTasks(Integer.MAX_VALUE);//取得当前运行的TASK
        // The first running task is the foreground one. Newer systems list only this app's own
        // tasks, which may be none: then home does not count as in front.
        if (forgroundActivities.isEmpty()) {
            return result;
        }
        ActivityManager.RunningTaskInfo currTask = forgroundActivities.get(0);
        ComponentName homeName = currTask.topActivity;//表示当前运行的TASK中哪个ACTIVITY在前台运行
        // Only the package is compared, so any activity of a home package at the top counts as
        // home.
        result = homePackages.contains(homeName.getPackageName());//当前运行的package中有符合特定包名的，就表示HOME在前台
        return result;
    }

   
    private List queryHomePackages() {
        List names = new ArrayList();

        final PackageManager packageManager = service.context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);//表示要从系统获取的是跟HOME有关的ACTIVITY信息
        // One name is added per matching activity, so several launchers, or one package appearing
        // more than once, are possible.
        List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);//从系统中获取主要的HOME的信息
        for (ResolveInfo ri : resolveInfo) {
            names.add(ri.activityInfo.packageName);
        }

        return names;
    }

 
    public final void stop() {
        stopped = true;
    }

    
    @Override
    protected final Object doInBackground(Object... params) {
        return monitorLoop();
    }

	final TopFloatService service;
}
