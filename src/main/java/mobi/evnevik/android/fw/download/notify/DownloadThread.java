/*
 * Downloads one file over HTTP GET into external storage, or into the app's files directory when
 * storage is not mounted, and reports progress through the Handler it was given. While a
 * percentage from 0 to 99 changes, it is sent as the message's what. Completion sends 100 with the
 * file path and the elapsed seconds, failure or an unknown length sends -100, and a cancel that
 * has been seen sends -200. getFilePath() returns the destination only after run has chosen it,
 * and the volatile flag lets cancel() be called from another thread.
 */
package mobi.evnevik.android.fw.download.notify;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadThread extends Thread {

    private static final String TAG = DownloadThread.class.getSimpleName();
    private Context context;
    private Handler handler;
    private String url;
    private String fileName;
    private volatile boolean cancelled;
    private String filePath;
    private int totalLength;
    
    /**
     * This path is computed once when the class loads; run uses it only when external storage is
     * mounted.
     */
    private static final String downloadDir = Environment.getExternalStorageDirectory().getPath() + "/EvneVik/download";

    public DownloadThread(Context context, Handler handler, String url, String fileName) {
        this.context = context;
        this.handler = handler;
        this.url = url;
        this.cancelled = false;
        this.fileName = fileName;
    }

    public final void cancel() {
        this.cancelled = true;
    }

    public final String getFilePath() {
        return this.filePath;
    }

    @Override
    public void run() {
        HttpURLConnection http = null;
        RandomAccessFile outputStream = null;
        InputStream inputStream = null;
        try {
            long startTime = System.currentTimeMillis();
            URL downloadUrl = new URL(this.url);
            http = (HttpURLConnection) downloadUrl.openConnection();
            http.setConnectTimeout(60000);
            http.setReadTimeout(60000);
            http.setRequestMethod("GET");
            totalLength = http.getContentLength();
            // Without a Content-Length the percentage cannot be computed, so the thread reports
            // failure and stops before any file is created.
            if (totalLength == -1) {
                handler.sendEmptyMessage(-100);
                return;
            }
            String name = "";
            if (fileName == null) {
                String val = http.getHeaderField("Content-Disposition");
                if (val != null) {
                    // Takes the text after the last "filename=", removes double quotes and trims
                    // it; for example, attachment; filename="app.apk" gives app.apk.
                    name = val.substring(val.lastIndexOf("filename=") + "filename=".length()).replace("\"", "").trim();
                    // keep only the last path segment of the server-supplied name
                    name = new File(name).getName();
                }
                // When the header gives no usable name, the last URL segment is used, such as
                // app.apk for a URL ending in /files/app.apk.
                if (name.equals("")) {
                    String pathName = http.getURL().toString();
                    pathName = pathName.substring(pathName.lastIndexOf("/") + 1);
                    name = pathName;
                }
            } else {
                name = this.fileName;
            }

            String downloadPath = "";
            String sdCardStat = Environment.getExternalStorageState();
            if (sdCardStat.equals(Environment.MEDIA_MOUNTED)) {
                downloadPath = downloadDir;
            } else {
                downloadPath = "/data/data/" + context.getPackageName() + "/files";
            }
            
            File downloadDir = new File(downloadPath);
            if (!downloadDir.exists()) {
                downloadDir.mkdirs();
            }
            File destFile = new File(downloadDir, name);
            if (downloadDir.getAbsolutePath().startsWith("/data/data/")) {
                try {
                    Runtime.getRuntime().exec("chmod 771 " + downloadDir.getAbsolutePath());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // An earlier file of the same name is removed so the download starts from an empty
            // file rather than overwriting only its first bytes.
            if (destFile.exists()) {
                try {
                    destFile.delete();
                } catch (Exception e) {
                }
            }

            this.filePath = destFile.getAbsolutePath();
            // Mode "rwd" makes each write of file content reach the storage device synchronously.
            outputStream = new RandomAccessFile(destFile, "rwd");

            int downLength = 0;
            int cachePercentage = -1;
            byte[] data = new byte[10240];
            int len = 0;
            inputStream = http.getInputStream();
            while (true) {
                len = inputStream.read(data);
                if (len == -1) {
                    break;
                }
                outputStream.write(data, 0, len);
                downLength += len;
                // For example, 5,120 of 10,240 bytes gives 50; the float division avoids integer
                // division truncating to 0 before the multiply. A message goes out only when this
                // whole number changes.
                int percentage = (int) ((float) downLength / totalLength * 100);
                if (cachePercentage != percentage) {
                    if (percentage == 100) {
                        Message msg = handler.obtainMessage();
                        msg.what = 100;
                        msg.obj = destFile.getAbsolutePath();
                        msg.arg1 = (int) ((System.currentTimeMillis() - startTime) / 1000);
                        handler.sendMessage(msg);
                    } else {
                        // Cancellation is checked only when the percentage changes and is below
                        // 100, so a cancel takes effect at the next percent step and the partial
                        // file stays on disk.
                        if (cancelled) {
                            handler.sendEmptyMessage(-200);
                            break;
                        }
                        handler.sendEmptyMessage(percentage);
                    }
                }
                cachePercentage = percentage;
            }
        } catch (Exception e) {
            // Any exception, such as a malformed URL or a read that exceeds the 60-second timeout,
            // reports -100.
            handler.sendEmptyMessage(-100);
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
                http.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
