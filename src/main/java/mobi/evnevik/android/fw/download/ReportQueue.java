/*
 * A single background thread runs queued download tasks one at a time and reports each result to
 * one listener. report turns a map into a DownloadTask, and flush adds an end marker. The thread
 * takes tasks in order, so the marker's callback fires only after every earlier task has run. The
 * thread starts as soon as the only instance is built, and stops for good on any uncaught error.
 */
package mobi.evnevik.android.fw.download;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import mobi.evnevik.android.fw.notify.DefaultExceptionFormatter;
import mobi.evnevik.android.fw.notify.ExceptionFormatter;
import mobi.evnevik.android.fw.notify.StatsReporter;
import mobi.evnevik.android.fw.notify.TrackingLog;

public final class ReportQueue extends Thread implements Reporter {
	/**
	 * Unbounded FIFO shared between callers of report or flush and the worker thread; take blocks
	 * while it is empty.
	 */
	private final LinkedBlockingQueue queue = new LinkedBlockingQueue();
	private ExceptionFormatter formatter;
	
	private final Context context;
	/**
	 * Set only together with stopped, on a fatal error. While it is set, taken tasks are dropped
	 * without running.
	 */
	private volatile boolean paused = false;
	private volatile boolean stopped = false;
	
	private static ReportQueue instance;
	private DownloadListener listener;
	
	private ReportQueue(Context context) {
		super("TCDNThreadV2");
		this.context = context;
		
		ArrayList formatters = new ArrayList();
		formatter = new DefaultExceptionFormatter(this.context, formatters);
		
		// The worker starts from the constructor, so creating the instance is enough to begin
		// consuming tasks.
		start();
	}
		
	/**
	 * The first caller's context is kept; later contexts are ignored.
	 */
	static ReportQueue getInstance(Context c) {
		if (instance == null) {			
			instance = new ReportQueue(c);
		}
		return instance;
	}
	
	private void enqueue(Runnable task) {
		queue.add(task);
	}
	
	public void flush() {
		enqueue(new FlushTask(this));
	}
	
	public void report(Map map) {
		Map params = new HashMap(map);
		String url = (String)params.get("dn_url");
		String filename = (String)params.get("dn_filename");
		// A missing dn_url or dn_filename gives a task with a null field, which fails inside its
		// own run.
		enqueue(new DownloadTask(this.context, url, filename));
	}
		
	/**
	 * Set by DownloadManager.init. Without a listener, tasks still run but their results are not
	 * delivered.
	 */
	final void setListener(DownloadListener l) {
		listener = l;
	}
	
	public void run() {
		try {                                                                          
			// Waits 100 ms before taking the first task; an interrupt only cuts the wait short.
			Thread.sleep(100);
		} catch (InterruptedException ie) {				TrackingLog.warnIfEnabled("sleep interrupted in TCNThread initialize");                                                 
		}                                                                          
		
		while (!stopped) {
			try {                
				try {
					// Blocks until a task arrives. An interrupt is logged and the loop continues.
					Runnable r = (Runnable) queue.take();				
					if (!paused) {
						r.run();
						// Callbacks run on this thread after the task, so the listener sees
						// finished and error exactly as run left them.
						if (r instanceof DownloadTask) {
							DownloadTask task = (DownloadTask)r;
							if (listener != null) {
								String error = null;
								if (task.getError() != null) {
									// The error text comes from the formatter, tagged with this
									// thread's name; a task without an error passes null.
									error = formatter.formatException(Thread.currentThread().getName(), task.getError());
								}
								listener.onDownloadResult(task.getFileName(), task.isFinished(), error);
							} 
						} else if (r instanceof CallbackRunnable) {
							if (listener != null)
								listener.onLoopFinished();
						} 
					} 
				} catch (InterruptedException ie) {
					TrackingLog.info(ie.toString());
				} 
			} catch (Throwable t) {
				TrackingLog.error("Error on TCDNThreadV2: " + StatsReporter.stackTraceToString(t));
				TrackingLog.error("TCDN is shutting down.");                
				paused = true;
				stopped = true;
			} 
		} 
	}
}
