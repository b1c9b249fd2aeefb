package mobi.evnevik.android.touchlock;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device admin receiver that lockNow needs; its force-lock policy is res/xml/device_admin.xml.
 */
public class ETDeviceAdmin extends DeviceAdminReceiver {
}
