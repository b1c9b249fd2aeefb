package mobi.evnevik.android.fw.notify;

import java.util.List;

/**
 * Interface required to be implemented by classes which can dispatch groups of hits.
 */
public interface HitDispatcher {
  /**
   * Dispatches the given hits as a group; the meaning of the returned count is left to
   * implementations.
   */
  public int dispatchAll(List hits);

  boolean isReady();
}
