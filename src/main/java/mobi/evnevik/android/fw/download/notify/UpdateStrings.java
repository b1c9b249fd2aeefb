/*
 * Base holding the two update texts that the language subclasses fill in.
 */
package mobi.evnevik.android.fw.download.notify;

public abstract class UpdateStrings {
	public String upToDateText;
	public String downloadingText;
}
