/*
 * Shortcut target that shows a progress layout, asks DeviceAdminHelper to lock the screen or
 * request admin rights, and then finishes at once.
 */
package mobi.evnevik.android.touchlock;

import android.app.Activity;
import android.os.Bundle;

public class LockAlternativeActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.progress_view);
        DeviceAdminHelper.lockOrRequestAdmin(this);
        this.finish();
    }
}
