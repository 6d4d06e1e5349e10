/*
 * Queues download URLs with optional request headers in two static lists, then starts
 * DownloadService with the parallel count, domain and destination folder as intent extras. Pause,
 * resume and end only set static flags on DownloadService, and Clear drops the whole queue.
 */
package com.unity3d.backgrounddownload;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class BackgroundDownload {

    static final String TAG = "BackgroundDownload";

    private static int parallelNum = 1;
    private static boolean isWifiDownloadOnlyFlg = false;
    /**
     * Holds the queued URLs in the same order as dlList, so an index found here selects the
     * matching DownloadInfo.
     */
    private static List<String> list = null;
    public static List<DownloadInfo> dlList = null;

    public static void setParallelNum(int num) {
        parallelNum = num;
    }

    public static void setWifiDownloadOnlyFlg(boolean bln) {
        isWifiDownloadOnlyFlg = bln;
    }

    public static boolean getWifiDownloadOnlyFlg() {
        return isWifiDownloadOnlyFlg;
    }

    public static synchronized void addDownloadInfo(String _url) {

    	// A URL is queued only when DownloadService.SetDownloadState returns false for it, and a
    	// URL already in the list is skipped.
    	if ( !DownloadService.SetDownloadState( _url,DownloadService.STATE_WAIT) )
    	{
	        if(list == null)
	            list = new ArrayList<String>();

	        if(dlList == null)
	        	dlList = new ArrayList<DownloadInfo>();

	        if (!list.contains(_url) ){

	            list.add(_url);
	            DownloadInfo inf = new DownloadInfo(_url);
	            dlList.add(inf);
	        }
    	}
    }

    public static synchronized void addRequestHeader(String url, String key, String val) {

        if ( list != null) {
	        if ( list.contains(url) ){
	
	            // The index is valid for dlList because addDownloadInfo appends to both lists
	            // together.
	            int index = list.indexOf(url);
	            DownloadInfo inf = dlList.get(index);
	            inf.putHeader(key, val);
	        }
        }

    }

    public static void startDownload(Activity activity, String _domain, String _destfolder) {

        // Nothing is started if no URL was queued or the queue was cleared.
        if (dlList == null)
            return;
        
        // Both flags are reset before starting so an earlier StopDownload or EndDownload does not
        // carry over into this run.
        DownloadService.blocking = false;
        DownloadService.end      = false;

        Context context = activity.getApplicationContext();

        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("parallelNum", parallelNum);
        intent.putExtra("domain", _domain );
        intent.putExtra("destFolderPath", _destfolder );
        activity.startService(intent);
    }
    
    /**
     * ダウンロードを中断する.
     * ダウンロード中のサイズも消えてしまいます
     */
    public static void EndDownload() {
        DownloadService.end = true;
    }
    /**
     * ダウンロードを一時停止する.
     * ダウンロード中のサイズは消えません
     */
    public static void StopDownload() {
        DownloadService.blocking = true;
    }
    /**
     * ダウンロードを再開する.
     * 
     */
    public static void ResumeDownload() {
        DownloadService.blocking = false;
    }

    public static synchronized void Clear(){
    	if (list!=null)
    	{
    		list.clear();
    		list=null;
    	}
    	if (dlList!=null)
    	{
    		// Each entry's header map is released before the list itself is dropped.
    		for( DownloadInfo inf : dlList )
    		{
    			inf.clear();
    		}
    		dlList.clear();
    		dlList=null;
    	}
    }

}
