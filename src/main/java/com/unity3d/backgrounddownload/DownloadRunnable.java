/*
 * Downloads one file over HTTP GET into a destination folder and reports the outcome by
 * broadcasting an intent to CompletionReceiver. run() waits while DownloadService.blocking is set,
 * then connects with the headers from DownloadInfo. It checks free space against the content
 * length plus a margin and streams the body through a buffer that DownloadService hands out by
 * index. It then broadcasts status "s" or "f". Every error broadcast sets
 * DownloadService.blocking, which holds any run polling that flag in its 100 ms wait loops.
 */
package com.unity3d.backgrounddownload;

import android.content.Context;
import android.content.Intent;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.util.Map;

public class DownloadRunnable implements Runnable {
  /**
   * Free space kept beyond the download size: 100*1024*1024 = 104,857,600 bytes.
   */
  static final long MARGIN = 100*1024*1024;

  static final String TAG = "DownloadRunnable";
  
  private Context context;
  private String domain;
  private String destFolderPath;
  private DownloadInfo info = null;
  private int index = -1;
  private long startTime;

  public DownloadRunnable(Context context, String domain, String destFolderPath,
      DownloadInfo info, int index) {
    this.context = context;
    this.domain = domain;
    this.destFolderPath = destFolderPath;
    this.index = index;

    if (info != null) {
      this.info = info;
    }
  }

  public static boolean checkFreeStorage(String strFilePath, long iSize) {
    // Example: a 5,000,000-byte download needs more than 109,857,600 bytes available. A null path
    // yields -1, so the check fails.
    return getAvailableSize(strFilePath) > iSize + MARGIN;
  }
  
  public static long getAvailableSize(String strPath) {
    long lSize = -1;
    
    if (strPath != null) {
      StatFs stat = new StatFs(strPath);
      
      // Casting to long before multiplying avoids int overflow: 4096-byte blocks times 1,000,000
      // blocks is 4,096,000,000, beyond the int range.
      lSize = (long)stat.getBlockSize() * stat.getAvailableBlocks();
    }
    
    return lSize;
  }
  
  /**
   * Tries three times with a 100 ms pause after each failure, and returns null if all three fail.
   */
  public FileOutputStream OpenOutputStream(File destinationFile, boolean append) {
    FileOutputStream fileOutputStream = null;
    boolean error = false;
    int i = 0;
    do {
      error = false;
      try {
        fileOutputStream = new FileOutputStream(destinationFile, append);
      } catch (Exception e) {
        error = true;
      }
      if (error == true) {
        try {
          Thread.sleep(100);
        }
        catch (java.lang.InterruptedException e) {
          // ignore.
        }
      }
      i++;
    } while (i < 3 && error==true);
    
    return fileOutputStream;
  }

  @Override
  public void run() {
    if (info == null) {
      return;
    }

    String filename = info.getFileName();
    // The buffer is tied to this index slot and is released through resetIndex after the run ends.
    byte[] buffer = DownloadService.getBuffer(index);
    DataInputStream dataInputStream = null;
    DataOutputStream dataOutputStream = null;
    FileOutputStream fileOutputStream = null;
    InputStream inputStream = null;
    try {
      // Polls every 100 ms until the blocking flag is cleared before any network work starts.
      while (DownloadService.blocking) {
        Thread.sleep(100);
      }
 
      // The same filename is appended to the domain for the URL and names the output file inside
      // destFolderPath.
      URL url = new URL(domain + filename);
      HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
      urlConnection.setAllowUserInteraction(false);
      urlConnection.setInstanceFollowRedirects(true);
      urlConnection.setRequestMethod("GET");
      
      // set outside headers
      if (info != null) {
        for (Map.Entry<String, String> entry : info.getHeaders().entrySet()) {
          urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
        }
      }

      // A read stalled for 60 seconds throws SocketTimeoutException, which is caught below as an
      // IOException.
      urlConnection.setReadTimeout(60 * 1000); // 60 sec
      urlConnection.connect();
      int responseCode = urlConnection.getResponseCode();
      switch (responseCode) {
        case HttpURLConnection.HTTP_OK:
          int contentSize = urlConnection.getContentLength();
          inputStream = urlConnection.getInputStream();
          
          File destinationDirectory = new File(destFolderPath);
          File outputFile = new File(destinationDirectory, filename);
          // The stream is opened in append mode, so a leftover file must be removed first or the
          // new bytes would follow its old content.
          if (outputFile.exists()) {
            outputFile.delete();
          }
          // The parent is destFolderPath.
          if (checkFreeStorage(outputFile.getParent(), contentSize)) {
            fileOutputStream = OpenOutputStream(outputFile, true);
            if (fileOutputStream != null) {
              dataInputStream = new DataInputStream(inputStream);
            }
            else {
              inputStream.close();
              sendErrorProgressBroadcast(filename, "NotCreateOutputStream");
              break;
            }
          }
          else {
            inputStream.close();
            sendErrorProgressBroadcast(filename, "STORAGE_SPACE_LOW");
            break;
          }

          dataOutputStream = new DataOutputStream(
              new BufferedOutputStream(fileOutputStream));

          while (DownloadService.blocking) {
            Thread.sleep(100);
          }
          
          Boolean isTimeOut = false;
          startTime = System.currentTimeMillis();
          
          int read = 0;
          // startTime is refreshed after each non-empty read. A gap of over 60 seconds between
          // reads marks a timeout, but the loop still runs until end of stream.
          while (-1 != (read = dataInputStream.read(buffer))) {
            dataOutputStream.write(buffer, 0, read);
            if (read > 0) {
              startTime = System.currentTimeMillis();
            }
            if (System.currentTimeMillis() - startTime > 60 * 1000) {
              isTimeOut = true;
            }
          }
          // Written through to the file before success is reported, so a failed write is an error.
          dataOutputStream.flush();

          while (DownloadService.blocking) {
            Thread.sleep(100);
          }
          
          // A timeout is reported only after the whole body has been read and flushed.
          if (isTimeOut) {
            sendErrorProgressBroadcast(filename, "timeout");
          } else {
            sendProgressBroadcast(filename, "s", "");
            // Success is broadcast before the state is set to done.
            DownloadService.SetDownloadState(filename, DownloadService.STATE_DONE);
          }
          break;

        default:
          sendErrorProgressBroadcast(filename, "response:" + responseCode);
          break;
      }
    } catch (SocketException e) {
      Log.d(TAG, "" + e);
      sendErrorProgressBroadcast(filename, "SocketException:\n" + e);
    } catch (IOException e) {
      Log.d(TAG, "" + e);
      sendErrorProgressBroadcast(filename, "IOException:\n" + e);
    } catch (Exception e) {
      Log.d(TAG, "" + e);
      sendErrorProgressBroadcast(filename, "Exception:\n" + e);
    } finally {
      // The nested finally blocks close the output stream even if closing the input throws. Any
      // close failure sends a further error broadcast, which can follow a success broadcast
      // already sent.
      Boolean closeFailed = false;
      try {
        if (dataInputStream != null) {
          try {
            dataInputStream.close();
          } catch (IOException e) {
            Log.d(TAG, "" + e);
            closeFailed = true;
          }
        }
      } finally {
        try {
          if (dataOutputStream != null) {
            try {
              dataOutputStream.close();
            } catch (IOException e) {
              Log.d(TAG, "" + e);
              closeFailed = true;
            }
          }
        } finally {
          if (closeFailed) {
            sendErrorProgressBroadcast(filename, "IOException");
          }
        }
      }
    }

    // Cleanup.
    DownloadService.resetIndex(index);
    // taskCount is shared by all runs, so its decrement is done under DownloadService.lockObj.
    synchronized (DownloadService.lockObj) {
      DownloadService.taskCount--;
    }
  }

  public void sendErrorProgressBroadcast(String filename, String err) {
    // The flag is set before the broadcast, so runs that poll it pause from this point on.
    DownloadService.blocking = true;
    sendProgressBroadcast(filename, "f", err);
  }
  
  protected void sendProgressBroadcast(String filename, String status, String err) {
    // An explicit intent goes to CompletionReceiver carrying filename, status ("s" for success,
    // "f" for failure) and the error text, which is empty on success.
    Intent intent = new Intent(context, CompletionReceiver.class);
    intent.putExtra("filename", filename);
    intent.putExtra("status", status);
    intent.putExtra("err", err);
    intent.setAction(CompletionReceiver.DOWNLOAD_COMPLETE_ACTION);

    context.sendBroadcast(intent);
  }
}
