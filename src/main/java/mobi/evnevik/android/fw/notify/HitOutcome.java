/*
 * Marker type with no members, passed to HitCallback.onOutcome and returned by OutcomeTask.
 */
package mobi.evnevik.android.fw.notify;

public interface HitOutcome {

}
