/*
 * Handles the message that TcnNotifier posts once a response has been parsed with request status
 * "1", on the thread of the handler this callback is attached to. When external storage is
 * mounted, it reads the stored response, collects the icon and image URL of every ad and starts
 * downloading them under the response's request id. Otherwise it only records a state.
 */
package mobi.evnevik.android.fw.notify2;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import mobi.evnevik.android.fw.download.DownloadManager;
import mobi.evnevik.android.fw.notify.NotifyState;
import mobi.evnevik.android.fw.notify.StatsReporter;
import mobi.evnevik.android.fw.notify.TrackingLog;
import mobi.evnevik.android.fw.notify.ad.AdItem;
import mobi.evnevik.android.fw.notify.ad.AdList;

final class ParseCallback implements Handler.Callback {

    final TcnNotifier notifier;

    ParseCallback(TcnNotifier notifier) {
        this.notifier = notifier;
    }

    @Override
    public final boolean handleMessage(Message msg) {
        Object lock = msg.obj;
        // Only message 1002 that carries the shared TcnNotifier.lock object is acted on; equals on
        // a plain Object compares identity. Any other message is still consumed, because true is
        // returned.
        if (TcnNotifier.lock.equals(lock) && msg.what == 1002) {
            TrackingLog.info("NOT parse succeed");

            if (StatsReporter.isExternalStorageMounted()) {
                TrackingLog.debug("SD avil, start sync resources");
                NotifyState.updateState(notifier.context, 7);
                List imageUrls = new ArrayList();
                Codec notification = StatsReporter.readDatastore(
                        notifier.context, false, notifier.language);
                AdList usrDetail = notification.getUDetail();
                for (AdItem item : (List<AdItem>) usrDetail.getItems()) {
                    imageUrls.add(item.getIcon());
                    imageUrls.add(item.getImg());
                }

                String requestId = notification.getBase().getRequestId();
                DownloadManager.getInstance().init(notifier.context);
                DownloadManager.getInstance().startDownloads(imageUrls,
                        requestId);
            } else {
                TrackingLog.debug("SD unavil, cancel sync resources");
                NotifyState.updateState(notifier.context, 9);
            }
        }
        return true;
    }

}
