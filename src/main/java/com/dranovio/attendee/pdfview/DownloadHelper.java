/*
 * Downloads the body of one HTTP GET request into the app's cache directory and returns the
 * written file's absolute path, or an empty string on any failure. The URL is fixed at
 * construction. startDownload writes to a single fixed cache file and keeps it only if its first
 * five bytes match set values, while startDownloadForPath writes to a caller-named file and only
 * needs five bytes. Both calls block until the whole response is read.
 */
package com.dranovio.attendee.pdfview;

import android.util.Log;

import com.dranovio.attendee.AttendeeApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadHelper {
    
	/**
	 * Each download call parses this text again, so a malformed URL only fails once a download
	 * starts.
	 */
	private String downloadString = "";
	
	public DownloadHelper (String downloadString) {
		this.downloadString = downloadString;
	}
	
	/**
	 * Callers can tell success from failure only by whether the returned path is empty.
	 */
	public String startDownload() {
		String fullPath = "";
		URL fileURL;
		try {
			fileURL = new URL(downloadString);
		
			try {    
			    HttpURLConnection urlConnection = (HttpURLConnection) fileURL.openConnection();
			    urlConnection.setRequestMethod("GET");
			    urlConnection.setDoOutput(false);      
			    urlConnection.connect();         
			    
			    File dir = AttendeeApp.getAppContext().getCacheDir();
			    // Every call reuses this one name, so each new download overwrites the previous
			    // file.
			    File file = new File(dir, "cache"+".pdf");
			    Log.d("URLDOWNLOAD", file.getAbsolutePath());
			    file.createNewFile();
			    FileOutputStream fileOutput = new FileOutputStream(file);
			    InputStream inputStream = null;
			    try {
			    inputStream = urlConnection.getInputStream();
			
			    //create a buffer...
			    byte[] buffer = new byte[1024];
			    int bufferLength = 0;
			
			    // Copies in chunks of up to 1024 bytes until read returns -1; a zero-length body
			    // leaves an empty file.
			    while ((bufferLength = inputStream.read(buffer)) != -1) {
			    	fileOutput.write(buffer, 0, bufferLength);
			    }
			    } finally {
			    //close the output stream when complete
			    try { fileOutput.close(); } finally {
			    	// The nested finally blocks still close the input stream and disconnect even
			    	// if closing the output file throws.
			    	try { if (inputStream != null) inputStream.close(); } finally { urlConnection.disconnect(); }
			    }
			    }
			    
			    //Check if downloaded file is PDF 
			    byte[] tmpbuffer = new byte[5];
			    InputStream tmpinput = new FileInputStream(file);
			    
			    int numRead = tmpinput.read(tmpbuffer, 0, 5);
			    
			    tmpinput.close();
			    
			    // A body shorter than five bytes, such as a three-byte reply, is rejected before
			    // the byte comparison.
			    if (numRead < 5) return "";
			    
			    // Any mismatch rejects the download, but the written file is left on disk.
			    if (tmpbuffer[0] != 37 || tmpbuffer[1] != 80 || tmpbuffer[2] != 68 || tmpbuffer[3] != 70 || tmpbuffer[4] != 45)	return ""; 
			    
			    fullPath = file.getAbsolutePath();
			
			} catch (final IOException e) {
				// fullPath is still empty at this point, so a failure after the URL parsed also
				// returns "".
				return fullPath;
			
			} catch (final Exception e) {
				return fullPath;
			}
		} catch (IOException e) {
			// Reached when the URL text cannot be parsed, because that exception is an
			// IOException.
			Log.d("log_tag", "Error: " + e);
			fullPath = "";
		}
		
		Log.d("log_tag", "full path : " + fullPath);
		
		return fullPath;
	}
	
	
	/**
	 * pathname is resolved under the cache directory, and failures are logged with a stack trace
	 * before returning "".
	 */
	public String startDownloadForPath(String pathname) {
		String fullPath = "";
		URL fileURL;
		try {
			fileURL = new URL(downloadString);
		
			try {    
			    HttpURLConnection urlConnection = (HttpURLConnection) fileURL.openConnection();
			    urlConnection.setRequestMethod("GET");
			    urlConnection.setDoOutput(false);      
			    urlConnection.connect();         
			    
			    File dir = AttendeeApp.getAppContext().getCacheDir();
			    File file = new File(dir, pathname);
			    Log.d("URLDOWNLOAD", file.getAbsolutePath());
			    file.createNewFile();
			    FileOutputStream fileOutput = new FileOutputStream(file);
			    InputStream inputStream = null;
			    try {
			    inputStream = urlConnection.getInputStream();
			
			    //create a buffer...
			    byte[] buffer = new byte[1024];
			    int bufferLength = 0;
			
			    while ((bufferLength = inputStream.read(buffer)) != -1) {
			    	fileOutput.write(buffer, 0, bufferLength);
			    }
			    } finally {
			    //close the output stream when complete
			    try { fileOutput.close(); } finally {
			    	try { if (inputStream != null) inputStream.close(); } finally { urlConnection.disconnect(); }
			    }
			    }
			    
			    //Check that at least five bytes were downloaded
			    byte[] tmpbuffer = new byte[5];
			    InputStream tmpinput = new FileInputStream(file);
			    
			    int numRead = tmpinput.read(tmpbuffer, 0, 5);
			    
			    tmpinput.close();
			    
			    // Only length is tested, so any response of five or more bytes counts as success.
			    if (numRead < 5) return "";
			    
			    fullPath = file.getAbsolutePath();
			
			} catch (final IOException e) {
				e.printStackTrace();
				Log.e("DownloadHelper", "Error: " + e);
				return "";
			
			} catch (final Exception e) {
				e.printStackTrace();
				Log.e("DownloadHelper", "Error: " + e);
				return "";
			}
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("DownloadHelper", "Error: " + e);
			fullPath = "";
		}
		
		Log.d("DownloadHelper", "full path : " + fullPath);
		
		return fullPath;
	}
}
