/*
 * Turns an open mode into an action. Mode "1" starts a DownloadNotification for the URL and shows
 * a toast, "2" views the URL in any app that handles it, and "3" views it in a fixed store package
 * when that package is installed. Modes "4" and "5" act only for Source.CKU, target fixed app
 * packages and fall back to a plain view. Every intent gets FLAG_ACTIVITY_NEW_TASK when the
 * context is not an Activity, because starting an activity from another kind of context needs a
 * new task.
 */
package mobi.evnevik.android.fw.notify;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import mobi.evnevik.android.fw.download.notify.DownloadNotification;
import mobi.evnevik.android.fw.download.notify.Source;
import mobi.evnevik.android.fw.util.PackageUtil;

public final class ActionLauncher {

    /**
     * Views the URL with ACTION_VIEW. When no app can handle it, the ActivityNotFoundException is
     * swallowed and nothing happens.
     */
    private static void openUrl(Context context, String url) {
        try {
            Uri uri = Uri.parse(url);
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            if (!(context instanceof Activity)) {
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(it);
        } catch (ActivityNotFoundException ex) {
            // ignore
        }
    }

    /**
     * @param promptSuffix
     *            Prompt String Suffix for download result , MUST has blank
     *            space at front ,such as : " downloading"
     */
    public static void dispatchAction(String openMode, Context context,
            Source fromSource, String appName, String pkg, String adId,
            String url, String promptSuffix, Language configlanguage) {
        // A null or empty mode, or any value other than "1" to "5", does nothing.
        if (!TextUtils.isEmpty(openMode)) {
            if ("1".equals(openMode)) {
                DownloadNotification notification = new DownloadNotification(
                        context, url, fromSource, configlanguage);
                notification.setAppInfo(appName, pkg, adId);
                notification.start();
                // The prompt is appName joined directly to the suffix: "Foo" + " downloading"
                // gives "Foo downloading", which is why the suffix needs a leading space.
                String prompt = appName + promptSuffix;
                Toast.makeText(context.getApplicationContext(), prompt,
                        Toast.LENGTH_LONG).show();
            } else if ("2".equals(openMode)) {
                openUrl(context, url);
            } else if ("3".equals(openMode)) {
                boolean isGPInstalled = PackageUtil.isAppInstalled(context,
                        "com.android.vending");
                // When the package is missing this mode does nothing; it has no fallback to
                // openUrl.
                if (isGPInstalled) {
                    Uri uri = Uri.parse(url);
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    // Setting the package makes that app the only one that can resolve the URL.
                    it.setPackage("com.android.vending");
                    if (!(context instanceof Activity)) {
                        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    context.startActivity(it);
                }
            } else if ("4".equals(openMode)) {
                if (fromSource == Source.CKU) {
                    Intent wechat = new Intent();
                    wechat.setPackage("com.tencent.mm");
                    wechat.addCategory(Intent.CATEGORY_BROWSABLE);
                    wechat.setAction(Intent.ACTION_VIEW);
                    if (!(context instanceof Activity)) {
                        wechat.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    wechat.setData(Uri.parse(url));
                    // If the targeted app is missing or rejects the URL, the same url is handed to
                    // openUrl.
                    try {
                        context.startActivity(wechat);
                    } catch (Exception e) {
                        openUrl(context, url);
                    }
                }
            } else if ("5".equals(openMode)) {
                if (fromSource == Source.CKU) {
                    try {
                        Intent naviGoogle = new Intent("android.intent.action.VIEW");
                        naviGoogle.setClassName("com.google.android.apps.plus",
                                "com.google.android.apps.plus.phone.UrlGatewayActivity");
                        if (!(context instanceof Activity)) {
                            naviGoogle.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        // Here url goes in the "customAppUri" extra rather than in the intent
                        // data. On failure it is appended to a fixed https base to form a web
                        // address.
                        naviGoogle.putExtra("customAppUri", url);
                        context.startActivity(naviGoogle);
                    } catch (Exception e) {
                        openUrl(context, "https://plus.google.com/" + url);
                    }
                }
            }

        }

    }
}
