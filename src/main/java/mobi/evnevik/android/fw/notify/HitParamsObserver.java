/*
 * Listener notified with the current parameter map after params are set or cleared.
 */
package mobi.evnevik.android.fw.notify;

import java.util.Map;

public interface HitParamsObserver
{
	void onParamsSet( Map currentParams );

	void onParamsCleared( Map currentParams );
}
