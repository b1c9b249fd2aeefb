/*
 * Watches for newly installed packages. When the installed one matches the DownloadNotification's
 * package, it clears that notification, reports the install, stops listening and launches the app
 * three seconds later on the manager's handler.
 */
package mobi.evnevik.android.fw.download.notify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

final class PackageAddedReceiver extends BroadcastReceiver {

    final DownloadNotification manager;

    PackageAddedReceiver(DownloadNotification manager) {
        this.manager = manager;
    }

    @Override
    public final void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            // strip the "package:" scheme prefix
            String packageName = intent.getDataString().substring(8);
            PackageInfo pkg;
            try {
                // Looking the package up confirms it is installed; a name the package manager does
                // not know throws, and that case is ignored.
                pkg = ctx.getPackageManager().getPackageInfo(packageName, 0);
                if (pkg.packageName.equals(manager.packageName)) {
                    manager.notificationManager.cancel(manager.taskId);
                    manager.reportInstallStat();
                    manager.unregisterPackageReceiver();
                    // AppLauncher runs on the handler's thread after 3000 ms.
                    manager.handler.postDelayed(new AppLauncher(manager.context, manager.packageName), 3000L);
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
    }

}
