package mobi.evnevik.android.fw.notify;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import mobi.evnevik.android.fw.download.DownloadTask;
import mobi.evnevik.android.fw.notify2.Codec;
import mobi.evnevik.android.fw.util.PackageUtil;

/**
 * Reads what the app bundles in its assets and what the SDK keeps in its image folder.
 */
public final class AssetHelper {

	/**
	 * The ad-list version of the committed datastore, or "" when there is none.
	 */
	public static String readDatastoreValue(Context context, Language language) {
		Codec codec = StatsReporter.readDatastore(context, true, language);
		if (codec == null || codec.getUDetail() == null) {
			return "";
		}
		return codec.getUDetail().getVersion();
	}

	/**
	 * Copies a bundled asset into the app's files, when the app bundles it and has no copy yet.
	 */
	public static void copyAssetToFiles(Context context, String name) {
		File file = new File(context.getFilesDir(), name);
		if (file.exists()) {
			return;
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			// opening fails when the app bundles no such asset, before any file is made
			in = context.getAssets().open(name);
			out = new FileOutputStream(file);
			PackageUtil.copyStream(in, out);
		} catch (IOException e) {
			TrackingLog.info("copy asset " + name + " fails: " + e.getMessage());
		} finally {
			PackageUtil.closeStream(in);
			PackageUtil.closeStream(out);
		}
	}

	/**
	 * Opens a bundled asset, else the file of that name in the image folder; null if neither is.
	 */
	public static InputStream openAsset(Context context, String name) {
		try {
			return context.getAssets().open(name);
		} catch (IOException e) {
			try {
				return new FileInputStream(new File(DownloadTask.imageDir, name));
			} catch (IOException e1) {
				return null;
			}
		}
	}

	public static boolean assetExists(AssetManager assets, String name) {
		try {
			assets.open(name).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static boolean fileExists(String name) {
		return new File(DownloadTask.imageDir, name).exists();
	}
}
