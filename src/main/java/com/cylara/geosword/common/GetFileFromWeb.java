/*
 * Downloads a URL into the downloaded-replay folder under external storage, with 5 second connect
 * and read timeouts and copies in 8192-byte chunks. It reports success or failure as a boolean
 * instead of throwing.
 */
package com.cylara.geosword.common;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;

public class GetFileFromWeb {

	private static final int DOWNLOAD_BUFFER_SIZE = 8192;
	private static final String TAG = "com.cylara.geosword.common.GetFileFromWeb";
		
	/*
	FileDownloader.
	Downloads a file from the specified URL into the downloaded replay folder.

	@param replay_name - The name of the file to write in the downloaded replay folder.
	If the file already exists, it will be deleted before the downloaded data is written.
	@param Url - The URL of the file to download, as a String object.

	@return If the file is successfully downloaded, true is returned; otherwise false is returned.
	 */
	public static boolean GetFile(String replay_name, String Url) {

	    //Flag indicating the status of the download.
	    boolean downloadedSuccessfully = true;

	    BufferedInputStream downloadStream = null;
	    FileOutputStream downloadedFileStream = null;
	    BufferedOutputStream outStream = null;
	    
		// Open a connection to the URL.
		try {
			Log.i(TAG, "START DOWNLOAD");
			final URL url = new URL(Url);
			final URLConnection connection = url.openConnection();
			// Turns off caching so the replay is fetched again and not served from a cache.
			connection.setUseCaches(false);
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);

			// Obtain a buffered stream reader from the connection's input stream.
			// connection.getInputStream() opens the connection to the resource referenced by this URLConnection.
			Log.i(TAG, "D1");
            String outputpath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+Config.DOWNLOADEDREPLAYFOLDER;
            if(!outputpath.endsWith("/"))
            {
            	outputpath = outputpath+"/";
            }
            Log.i(TAG, "D2");
			// getInputStream opens the connection, so the request and its timeouts happen here,
			// before any local file or folder is touched.
			downloadStream = new BufferedInputStream(connection.getInputStream());
            Log.i(TAG, "D3:"+outputpath);
            File mDir = new File(outputpath);
            Log.i(TAG, "D4");
            // just in case it doesnt exist
            if(!mDir.exists())
            {
            	// The result of mkdirs is not checked; if the folder still does not exist, opening
            	// the output file below throws and the method returns false.
            	mDir.mkdirs();
            }
            if(mDir.isDirectory())
            {
            	Log.i(TAG, "directory shuold exist");
            }
			Log.i(TAG, "D5");
            Log.i(TAG, mDir.getAbsolutePath()+"/"+replay_name);
            File mDownloaded = new File(mDir.getAbsolutePath()+"/"+replay_name);
            // Any earlier file with this name is removed before writing, so after a failure the
            // name holds at most the partial new data.
            if(mDownloaded.exists())
            {
            	// the file exists already so delete it
            	mDownloaded.delete();
            }
            Log.i(TAG, "D6");
            downloadedFileStream = new FileOutputStream(mDownloaded);
            Log.i(TAG, "D7");
            // Read the data from the stream and write it to the output stream.
            outStream = new BufferedOutputStream(downloadedFileStream, DOWNLOAD_BUFFER_SIZE);
            Log.i(TAG, "D8");
            byte[] data = new byte[DOWNLOAD_BUFFER_SIZE];
			int bytesRead;
			// read returns -1 only at end of stream; a read of 0 writes an empty chunk and the
			// loop goes on.
			while((bytesRead = downloadStream.read(data, 0, data.length)) >= 0) {
			    outStream.write(data, 0, bytesRead);
			}
            Log.i(TAG, "D10");
		}
		catch(Exception ex){
			Log.e(TAG, "Exception downloading file");
			// Any failure while connecting, creating the file or copying ends in false, and the
			// exception message is logged when there is one.
			downloadedSuccessfully = false;

			//Write a message to the log if a message is provided with the exception.
			final String msg = ex.getMessage();
			if(msg != null) {
				Log.e(TAG, msg);	
			}
		}
		finally {
			// Each stream is closed in its own try so that one failure does not skip the others. A
			// close that throws, including on a stream that was never opened, also makes the
			// result false.
			try {
				outStream.close();
			}
			catch(Exception ex) {
				ex.printStackTrace();
				downloadedSuccessfully = false;
			}

			try {
				downloadedFileStream.close();
			}
			catch(Exception ex) {
				ex.printStackTrace();
				downloadedSuccessfully = false;
			}

			try {
				downloadStream.close();
			}
			catch(Exception ex) {
				ex.printStackTrace();
				downloadedSuccessfully = false;
			}
		}

	    return downloadedSuccessfully;  
	}
	
	
}
