/*
 * Adapts AbstractHitSender by supplying, for each hit type, the path that TcnThread.getServerUrl
 * returns.
 */
package mobi.evnevik.android.fw.notify2;

import android.content.Context;

import mobi.evnevik.android.fw.notify.AbstractHitSender;

final class NetworkClient extends AbstractHitSender {

    NetworkClient(Context context) {
        super(context);
    }

    /**
     * The path depends only on hitType; no instance state is read.
     */
    @Override
    protected final String resolvePath(String hitType) {
        return TcnThread.getServerUrl(hitType);
    }

}
