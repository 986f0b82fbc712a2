/*
 * Checks a remote server for a newer app version and downloads related files into the local
 * download folder. isUpdateAvailable fetches Version.txt, stores its first line in remoteVersion
 * and compares it with the installed versionName. downloadFriendApk then reuses that
 * remoteVersion, so it must be called after the check. context must be set beforehand; otherwise
 * the installed version is null and the check reports false.
 */
package com.jd.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class UpdateChecker {

	public static Context context=null;
	public static String currentVersion="1.0";
	public static String remoteVersion="1.0";
	// The update server's address; friend.aspx under it serves the version files.
	public static String serverUrl="https://update-server.example/friend/";
	
	public static void downloadMessage(){
		if(!downloadFile("", "Message.txt")){
			return;
		}
	}
	
	/**
	 * Requests friend.aspx with version and fileName as unencoded query values and overwrites
	 * download/fileName with the response body. It returns false on a malformed URL or any I/O
	 * failure, which includes HTTP error statuses, because getInputStream throws on those.
	 */
	public static boolean downloadFile(String version, String fileName){
		boolean success = false;
		HttpURLConnection conn = null;
		InputStream is = null;
		FileOutputStream fos = null;
		try{
			URL url = new URL(serverUrl+"friend.aspx?path="+version+"&fileName="+fileName);
			conn = (HttpURLConnection) url.openConnection();
			is = conn.getInputStream();
			if (is != null)
			{
				File file = new File(FileUtil.getFolderPath("download")+ "/"+fileName);
				fos = new FileOutputStream(file);
				byte[] buf = new byte[1024];
				int ch = -1;
				// read returns -1 at end of stream, which ends the loop.
				while ((ch = is.read(buf)) > 0) {
					fos.write(buf, 0, ch);
				}
				fos.flush();
			}
			success = true;
		}
		catch(MalformedURLException e){
			e.printStackTrace();
		}
		catch(IOException e){
			e.printStackTrace();
		}
		finally{
			try{
				if(fos!=null)
					fos.close();
				if(is!=null)
					is.close();
			}
			catch(IOException e){
				e.printStackTrace();
			}
			if(conn!=null)
				conn.disconnect();
		}
		return success;
	}
	
    public static boolean isUpdateAvailable() {
        boolean isUpdateAvailable = false;

        // A failed download returns false and leaves remoteVersion unchanged.
        if(!downloadFile("", "Version.txt"))
            return isUpdateAvailable;
        
        String fileName = FileUtil.getFolderPath("download")+"/Version.txt";
        File file = new File(fileName);

        if (!file.exists())
            return isUpdateAvailable;
        
        InputStreamReader read =null;
        BufferedReader reader = null;

        try {
            read = new InputStreamReader(new FileInputStream(file));
            reader = new BufferedReader(read);
            
            // An empty Version.txt yields null here; compareVersions then throws, so the result
            // stays false.
            remoteVersion = reader.readLine();
            reader.close();
            read.close();
            
            currentVersion = getInstalledVersion();
            
            // Fetches the release notes for that version, and its result is not checked.
            downloadFile(remoteVersion, "detail.txt");
            
            isUpdateAvailable = compareVersions(currentVersion, remoteVersion) < 0;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
        	try{
		    	if(reader!=null)
		    		reader.close();
		    	if(read!=null)
		    		read.close();
        	}
        	catch(Exception e){
        		e.printStackTrace();
        	}
        }

        return isUpdateAvailable;
    }
    
    public static boolean downloadFriendApk(){
    	return downloadFile(remoteVersion, "friend.apk");
    }
    
    /**
     * Compares dotted versions part by part as numbers, so 1.9 comes before 1.10.
     */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0)
                return d;
        }
        return 0;
    }

    /**
     * Returns the installed versionName, or null on any failure, such as an unset context.
     */
    private static String getInstalledVersion(){
		try{
			PackageManager pm = context.getPackageManager();
			PackageInfo pinfo = null;
			pinfo = pm.getPackageInfo(context.getPackageName(), 0);
			return pinfo.versionName;
		}
		catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
}
