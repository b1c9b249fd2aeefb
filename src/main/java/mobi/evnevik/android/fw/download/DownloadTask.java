/*
 * Downloads one url into a named file under a fixed directory on external storage, as a task run
 * by ReportQueue's thread. After run returns, isFinished and getError give the outcome, and the
 * queue passes them with the file name to the listener. A file that already exists with content
 * counts as done without any network access. A failed download has its partly written file
 * removed.
 */
package mobi.evnevik.android.fw.download;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import mobi.evnevik.android.fw.notify.StatsReporter;
import mobi.evnevik.android.fw.notify.TrackingLog;

public final class DownloadTask implements Runnable {

	private Context context;
	private String url;
	private String fileName;
	private boolean aborted;
	private String localPath;

	private boolean finished;
	private Exception error;
	private int statusCode;
	/**
	 * Stays -1 until a 200 response reports its length, and remains -1 if the server sends none.
	 */
	private int contentLength = -1;
	private int bytesDownloaded;
	/**
	 * Evaluated once, when the class loads.
	 */
	public static final String imageDir = Environment.getExternalStorageDirectory().getPath() + "/EvneVik/ims";
	
	public DownloadTask(Context context, String url, String fileName){
		this.context = context;
		this.url = url;
		this.fileName = fileName;
		this.aborted = false;
		this.finished = false;
	}
	
	public String getFileName() {
		return fileName;
	}

	public boolean isFinished() {
		return finished;
	}

	public Exception getError() {
		return error;
	}

	public void run() {
		RandomAccessFile out = null;
		InputStream in = null;
		HttpURLConnection conn = null;
		
		try{
			// Each failure is raised as an exception so the catch below records it and cleans up.
			if (!StatsReporter.isExternalStorageMounted()) {
				throw new Exception("External storage unavilable.");
			}
			File f = new File(imageDir);
			if (!f.exists()) {
				f.mkdirs();
			}
			final File destination = new File(f, this.fileName);
			// Rejects names that resolve outside imageDir, such as ones with .. segments.
			if (!isInsideDirectory(f, destination)) {
				throw new Exception("Invalid file name: " + this.fileName);
			}
			localPath = destination.getAbsolutePath();
			// An empty file is downloaded again. A non-empty one counts as complete, which relies
			// on the catch block deleting partial files.
			if (destination.exists() && destination.length() > 0) {
				TrackingLog.debug(fileName +"(" + url +")"+ "exists, return succeed immediately.");
				finished = true;
				return;
			}
			
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(60000);
			conn.setReadTimeout(60000);
			conn.setRequestMethod("GET");
			statusCode = conn.getResponseCode();
			// Any final status other than 200 is a failure.
			if (statusCode != 200) {
				throw new Exception("status code: " + statusCode);
			}
			contentLength = conn.getContentLength();
			// Mode rwd writes content through to storage on each write. The file is absent or
			// empty at this point, so writing from offset zero leaves no stale bytes behind.
			out = new RandomAccessFile(destination, "rwd");
			in = conn.getInputStream();
			byte[] buffer = new byte[10240];
			int readBytes = 0;
			// Copies in 10 KB chunks until end of stream, counting bytes as it goes.
			while ((readBytes = in.read(buffer)) != -1) {
				out.write(buffer, 0, readBytes);
				bytesDownloaded += readBytes;
			}
			finished = true;
		}catch(Exception e){
			// The original exception becomes the cause, and finished stays false.
			error = new Exception(e);
			// a file cut off midway would pass as downloaded on the next pass
			if (out != null) {
				new File(localPath).delete();
			}
		} finally {
			try {
				// Streams are closed before the connection is disconnected.
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
				if (conn != null) {
					conn.disconnect();
				}
			} catch (Exception e) {}
		}
	}

	/**
	 * Compares canonical paths, which resolve .. and symbolic links. The trailing separator keeps
	 * a sibling from matching: for dir /x/ims and file /x/ims2/a, the prefix is /x/ims/, so the
	 * check fails.
	 */
	private static boolean isInsideDirectory(File dir, File file) throws java.io.IOException {
		String dirPath = dir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
		return filePath.startsWith(prefix);
	}
}
