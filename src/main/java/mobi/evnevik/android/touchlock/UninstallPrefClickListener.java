/*
 * Begins uninstalling the app when the preference is clicked.
 */
package mobi.evnevik.android.touchlock;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

final class UninstallPrefClickListener implements Preference.OnPreferenceClickListener {
    final TopFloatMain main;

    UninstallPrefClickListener(TopFloatMain main) {
        this.main = main;
    }

	@Override
	public final boolean onPreferenceClick(Preference preference) {
		// An active device admin blocks uninstalling the package, so it is removed first.
		if (main.devicePolicyManager.isAdminActive(main.adminComponent)) {  
			main.devicePolicyManager.removeActiveAdmin(main.adminComponent);
        } 
		Uri packageUri = Uri.parse("package:" + main.getPackageName());  
        // ACTION_DELETE with a package: URI opens the system uninstall dialog for this app, and
        // the user still has to confirm.
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);  
        main.startActivity(uninstallIntent);
		return false;
	}

}
