/*
 * Pairs a file name, which BackgroundDownload sets to the queued URL, with a map of request
 * headers for it.
 */
package com.unity3d.backgrounddownload;

import java.util.HashMap;

public class DownloadInfo {

	private String fileName;
	private HashMap<String,String> headers = null;

	public DownloadInfo () {
	}
	public DownloadInfo (String name) {
		fileName = name;
		headers = new HashMap<String,String>();
	}
	public DownloadInfo (DownloadInfo inf) {
		fileName = inf.getFileName();
		HashMap<String,String> h = inf.getHeaders();
		// A new map is built so the copy's headers can change without affecting the source.
		headers=new HashMap<String,String>(h);
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public HashMap<String,String> getHeaders() {
		return headers;
	}
	public void putHeader(String _key,String _val) {
		headers.put(_key,_val);
	}
	public void clear(){
		 headers.clear();
		 headers=null;
	}
}
