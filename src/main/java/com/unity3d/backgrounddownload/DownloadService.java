/*
 * Runs a batch of file downloads on the IntentService worker thread. onHandleIntent copies and
 * clears the shared BackgroundDownload list under that class's lock, marks each file as waiting in
 * the static download map, and allocates one 4096-byte buffer and one flag per parallel slot. A
 * polling loop then submits a DownloadRunnable for each waiting file whenever a slot is free,
 * idles while blocking is set, and stops once end is set. getIndex and resetIndex claim and
 * release buffer slots under lockObj, and SetDownloadState lets callers change a file's state
 * while a run is active.
 */
package com.unity3d.backgrounddownload;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class DownloadService extends IntentService{
	static final String TAG = "DownloadService";

	static HashMap<String, Integer> download;
	static Object lockObj = new Object();
	static byte[][] buffer;
	static boolean[] flags;

	public static final Integer STATE_WAIT = 1;
	public static final Integer STATE_DOWNLOADING = 2;
	public static final Integer STATE_DONE = 3;

	public static Boolean blocking = false;
	public static Boolean end = true;

	public DownloadService() {
		super("DownloadService");
	}

	/**
	 * Returns false when no run is active, because download is null before and after
	 * onHandleIntent, or when the active run's list does not hold the file.
	 */
	static boolean SetDownloadState(String fileName, Integer state) {
		if (download != null && download.containsKey(fileName)) {
			download.put(fileName, state);
			return true;
		}
		return false;
	}

	static byte[] getBuffer(int index) { return buffer[index]; }

	public static int taskCount = 0;
	/**
	 * Scans the flags under lockObj and claims the first free slot, or returns -1 when every slot
	 * is taken; e.g. with flags {true, false} it sets flags[1] and returns 1.
	 */
	public static int getIndex() {
		int index= -1;
		synchronized (lockObj){
			for (int i=0; i<flags.length; ++i) {
				if ( !flags[i] ) {
					index = i;
					flags[i] = true;
					break;
				}
			}
		}
		return index;
	}

	public static void resetIndex(int index){
		synchronized (lockObj){
			flags[index] = false;
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle == null){
			Log.d(TAG, "bundle == null");
			return;
		}

		// Reset at the start of each run; submissions stop once it reaches parallelNum.
		taskCount =0;
		int parallelNum = bundle.getInt("parallelNum",1);
		String domain = bundle.getString("domain");
		String destFolderPath = bundle.getString("destFolderPath");

		List<DownloadInfo> downloadList = new ArrayList<DownloadInfo>();
		synchronized (BackgroundDownload.class) {
			// A start queued behind an earlier run finds the list already taken.
			if (BackgroundDownload.dlList == null){
				Log.d(TAG, "dlList == null");
				return;
			}
			for (DownloadInfo copyInfo : BackgroundDownload.dlList){
				downloadList.add( new DownloadInfo(copyInfo) );
			}
			BackgroundDownload.Clear();
		}

		download = new HashMap<String, Integer>();
		for (DownloadInfo info : downloadList){
			download.put(info.getFileName(), STATE_WAIT);
		}

		// One buffer per slot, indexed by the value getIndex hands to each DownloadRunnable, so
		// concurrent tasks never share an array.
		buffer = new byte[parallelNum][4096];
		flags = new boolean[parallelNum];
		for (int i=0; i<flags.length; ++i)
			flags[i] = false;

		ExecutorService exec = null;
		try{
			exec = Executors.newFixedThreadPool( parallelNum );
			while(true){
				// on Pause (EndDownload still ends the run)
				if ( blocking && !end ){
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {}
					continue;
				}

				for (DownloadInfo info : downloadList){
					if ( end || blocking )
						break;

					String fileName = info.getFileName();

					// Limits the number of tasks submitted to parallelNum, the size of the thread
					// pool.
					if ( taskCount >= parallelNum)
						break;
					else{
						Integer state;
						if (download.containsKey(fileName)){
							state = download.get( fileName );
							if ( state == STATE_WAIT ){
								// find a free buffer
								int index;
								// Spins until a slot is released through resetIndex, sleeping 100
								// ms between attempts.
								while (true){
									index = getIndex();

									if (index >= 0)
										break;
									else{
										try {
											Thread.sleep(100);
										} catch (InterruptedException e) {}
									}
								}

								DownloadRunnable runnable =
										new DownloadRunnable(getBaseContext(), domain, destFolderPath, info, index);
								exec.submit(runnable);

								// Moving the state off STATE_WAIT keeps later passes over the list
								// from submitting the same file again.
								download.put(fileName, STATE_DOWNLOADING);
								synchronized (lockObj){
									++ taskCount;
								}
							}
						}
					}
				}

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {}

				if ( end )
					break;
			}
		}
		finally {
			exec.shutdown();
		}


		try {
			// After shutdown, waits up to 60 seconds for running downloads, then interrupts them
			// and waits up to another 60 seconds.
			if (!exec.awaitTermination(60, TimeUnit.SECONDS)) {
				exec.shutdownNow();
				// Wait a while for tasks to respond to being cancelled
				if (!exec.awaitTermination(60, TimeUnit.SECONDS))
					System.err.println("Pool did not terminate");
			}
		} catch (InterruptedException ie) {
			exec.shutdownNow();
			Thread.currentThread().interrupt();
		}

		// Once these are cleared, SetDownloadState returns false until the next run starts.
		download = null;
		buffer = null;
		flags = null;
	}
}
