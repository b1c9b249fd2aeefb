package mobi.evnevik.android.fw.cku;

import android.content.Context;

import mobi.evnevik.android.fw.notify.AbstractHitSender;

final class NetworkClient extends AbstractHitSender {

	NetworkClient(Context context) {
		super(context);
	}

	@Override
	protected final String resolvePath(String hitType) {
		return TaskQueueThread.getCkuUrl(hitType);
	}

}
