/*
 * Opens the launcher activity of a given package when run, so a caller can schedule the launch
 * through a Handler.
 */
package mobi.evnevik.android.fw.download.notify;

import android.content.Context;
import android.content.Intent;

final class AppLauncher implements Runnable {

    private Context context;
    private String packageName;

    public AppLauncher(Context context, String packageName) {
        this.context = context;
        this.packageName = packageName;
    }

    @Override
    public final void run() {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(this.packageName);
        // A package with no launchable activity yields null, and then nothing is started.
        if (intent != null) {
            context.startActivity(intent);
        }
    }

}
