/*
 * Reads platform version, channel and platform id from JSON files on external storage and caches
 * them in static fields. Under the Hand and Obox SDK types, or when the newer file can't be
 * opened, it reads the older single-object file. Otherwise it scans the newer file's "list" array
 * for the entry whose package name matches the app. A successful parse fills all three caches at
 * once, so the first getter call serves the others, and an empty cache value causes a re-read.
 */
package com.tortetro.sdkcore.util;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.tortetro.sdkcore.entry.SnailData;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreFileUtil {

	private static final String TAG = "StoreFileUtil";
	private static final String SDDATA_FILE_NAME = Environment.getExternalStorageDirectory() + "/" + "FreeStore" + "/" + "snail_data";
	private static final String OTO_FILE = Environment.getExternalStorageDirectory() + "/snail/snail_data_v1";


	private static final String KEY_PLATFORM_VERSION = "CPlatformVersion";
	private static final String KEY_CHANNEL_ID = "CChannel";
	private static final String KEY_PLATFORM_ID = "IPlatformId";
	private static final String KEY_PACKAGENAME = "CPackageName";

	/**
	 * "" means not loaded, so a value that is empty in the file is read from disk again on every
	 * call.
	 */
	private static String sPlatformVersion = "";
	private static String sChannel = "";
	private static String sPlatformId = "";

	public static String getPlatformVersion() {
		if (!TextUtils.isEmpty(sPlatformVersion)) {
			return sPlatformVersion;
		}
		return getData(KEY_PLATFORM_VERSION);
	}
	
	public static String getChannel()
	{
	    
		if (!TextUtils.isEmpty(sChannel)) {
			return sChannel;
		}  
		return getData(KEY_CHANNEL_ID);
	}

	public static String getPlatformId() {
		if (!TextUtils.isEmpty(sPlatformId)) {
			return sPlatformId;
		}
		return getData(KEY_PLATFORM_ID);
	}

	private static String getData(String key) {
        return getNewData(key);
	}

    private static String getNewData(String key) {


        if (SnailUtil.isHandSDK() || SnailUtil.isOboxSDK()) {
            return getOldData(key);
        } else {
            String JSData = "";
            try {
                // Only an IOException when reading the newer file falls back to the older file. A
                // readable file with no matching entry returns "".
                JSData = readFileSdcard(OTO_FILE);
            } catch (IOException e1) {
                return getOldData(key);
            }

            if (!TextUtils.isEmpty(JSData)) {
                try {
                    JSONObject data = new JSONObject(JSData);
                    JSONArray arr = data.getJSONArray("list");

                    // The first entry with a matching package name fills the caches and returns. A
                    // missing key in any entry visited throws, which the catch below turns into
                    // "".
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject temp = arr.getJSONObject(i);
                        if (temp.getString(KEY_PACKAGENAME).equals(
                                SnailUtil.getAppPackage(SnailData.getInstance().getContext()))) {
                            LogUtil.d(TAG, temp.toString());
                            sPlatformVersion = temp.getString(KEY_PLATFORM_VERSION);
                            sChannel = temp.getString(KEY_CHANNEL_ID);
                            sPlatformId = temp.getString(KEY_PLATFORM_ID);

                            if (KEY_PLATFORM_VERSION.equals(key)) {
                                    return sPlatformVersion;
                            } else if (KEY_CHANNEL_ID.equals(key)) {
                                return sChannel;
                            } else if (KEY_PLATFORM_ID.equals(key)) {
                                    return sPlatformId;
                            }
                        }
                    }

                } catch (Exception e) {
                    // A malformed file or a missing "list" array also ends here and yields "".
                    Log.w(TAG, "warn 3");
                    return "";
                }
            }
            return "";
        }

    }
	
	/**
	 * The older file is one object with the three keys at the top level. A missing key raises
	 * JSONException, which yields "" and leaves the caches unchanged.
	 */
	private static String getOldData(String key){
	    String JSData = "";
        try {
            JSData = readFileSdcard(SDDATA_FILE_NAME);
        } catch (IOException e1) {
            Log.w(TAG, "warn 5");
        }
        
        if (TextUtils.isEmpty(JSData)) {
            return "";
        } else {
            try {
                JSONObject temp = new JSONObject(JSData);
                sPlatformVersion = temp.getString(KEY_PLATFORM_VERSION);
                sChannel = temp.getString(KEY_CHANNEL_ID);
                sPlatformId = temp.getString(KEY_PLATFORM_ID);
                if (KEY_PLATFORM_VERSION.equals(key)) {
                    return sPlatformVersion;
                } else if (KEY_CHANNEL_ID.equals(key)) {
                    return sChannel;
                } else if (KEY_PLATFORM_ID.equals(key)) {
                    return sPlatformId;
                } else {
                    return "";
                }
            } catch (JSONException e) {
                Log.w(TAG, "warn 4");
                return "";
            }
        }
	}
	
	public static void writeFileSdcard(String fileName,String message){            
	     
	      try(FileOutputStream fout =new FileOutputStream(fileName)){
	          // The file is overwritten, and getBytes uses the platform default charset. IO errors
	          // are only logged.
	          byte[] bytes = message.getBytes();   
	          
	          fout.write(bytes);                          
	          
	     }                
	         
	     catch(IOException e){  
	         Log.w(TAG, "warn 6");
	     } 
	}
	
	
    /**
     * A failure to open the file propagates to the caller. The whole file is sized with
     * available(), read in a single read and decoded as UTF-8.
     */
    private static String readFileSdcard(String fileName) throws IOException{                
        String res="";          
        FileInputStream fin=new FileInputStream(fileName);                
        int length = fin.available();                
        byte [] buffer = new byte[length];                
        fin.read(buffer);                     
        res = EncodingUtils.getString(buffer,"UTF-8");                
        fin.close();                
        return res;        
    }    
   
}
