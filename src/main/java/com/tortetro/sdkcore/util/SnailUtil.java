/*
 * Static Android helpers for device identity, network state, resource lookup and toasts. getCIMEI
 * and getDeviceUUID each walk a chain of sources (hardware id, serial, Wi-Fi MAC, stored value,
 * random UUID) and save the winning value through ShareUtil under separate keys, so later calls
 * can reuse it. Telephony, connectivity and notification managers are cached in static fields on
 * first use, so the first Context passed supplies them. Resource lookups prefer an
 * "obox_"-prefixed name on Obox models and a fixed package under the O2O SDK type. The SDK flag
 * helpers compare Const.curSDKType with SDKType values.
 */
package com.tortetro.sdkcore.util;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.tortetro.sdkcore.aas.logic.LoginDispatcher;
import com.tortetro.sdkcore.entry.SnailData;
import com.tortetro.sdkcore.open.SDKType;

import java.io.File;
import java.util.UUID;

public class SnailUtil {

	/**
	 * Shared by getIMEICode, getSimSerial, getPhoneNumber and getProviderName, and filled by
	 * whichever of them runs first, using that call's Context.
	 */
	private static TelephonyManager telephonyManager;
	private static ConnectivityManager connManager;
    private static NotificationManager noticeManager;

    /**
     * One Toast is reused, so a new message replaces the text and duration of the current one
     * rather than queueing another toast.
     */
    private static Toast toast;


    /**
     * After the first call the cached manager is returned and the context argument is ignored.
     */
    public static NotificationManager getNoticeManager(Context context) {
        if (noticeManager == null) {
            noticeManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return noticeManager;
    }


	public static String getIMEICode(Context context) {
		if (telephonyManager == null) {
			telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
		}
		return telephonyManager.getDeviceId();
	}


    /**
     *   获取CIMEI的顺序是：Obox设备取SERIAL，其他设备取IMEI，然后是WifiMacAddress、本地保存的值、新生成的UUID。
     *   获取到的值都保存到ShareUtil，可以保证下次再调用的时候得到的是同一个值，并不需要重新生成。
     */
	public static String getCIMEI(Context context) {
		String cImei = "";

        // Obox models use Build.SERIAL in place of the telephony id. A hit at this step or the MAC
        // step overwrites whatever was stored before.
        if(isObox()){
            cImei = Build.SERIAL;
            if (!TextUtils.isEmpty(cImei)) {
                ShareUtil.save(context, "e_c_e", cImei);
                return cImei;
            }
        } else {
            cImei = getIMEICode(context);
            if (!TextUtils.isEmpty(cImei)) {
                ShareUtil.save(context, "e_c_e", cImei);
                return cImei;
            }
        }

        cImei = getMacAddress(context);
        if (!TextUtils.isEmpty(cImei)) {
            ShareUtil.save(context, "e_c_e", cImei);
            return cImei;
        }

        // Reached only when no live source gave a non-empty value, so a stored random UUID is
        // returned only until a hardware id or MAC becomes readable.
        cImei = ShareUtil.read(context, "e_c_e", null);
        if (!TextUtils.isEmpty(cImei)) {
            return cImei;
        }

        // Saved so that the next call, if the live sources are still empty, returns this same
        // value from the stored-value step.
        cImei = UUID.randomUUID().toString();
        ShareUtil.save(context, "e_c_e", cImei);

        return cImei;
	}



	public static String getSimSerial(Context context) {
		if (telephonyManager == null) {
			telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
		}
		return telephonyManager.getSimSerialNumber();
	}

	public static String getPhoneNumber(Context context) {
		if (telephonyManager == null) {
			telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
		}
		return telephonyManager.getLine1Number();
	}

	/**
	 * 根据IMSI前缀返回运营商标识：移动"2"，联通"1"，电信"3"，其他为空串
	 */
	public static String getProviderName(Context context) {
		if (telephonyManager == null) {
			telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
		}
		// A null or empty subscriber id skips the prefix checks and yields "".
		String providerId = telephonyManager.getSubscriberId();
		if (!TextUtils.isEmpty(providerId)) {
			if (providerId.startsWith("46000") || providerId.startsWith("46002")) {
				return "2";
			} else if (providerId.startsWith("46001")) {
				return "1";
			} else if (providerId.startsWith("46003")) {
				return "3";
			}
		}
		return "";
	}

	public static boolean isNetworkAvailable(Context context) {
		if (connManager == null) {
			connManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		// A null result means there is no active network, which gives false. Otherwise the network
		// must be both available and connected.
		if (networkInfo != null && networkInfo.isAvailable()
				&& networkInfo.isConnected()) {
			return true;
		}
		return false;
	}

	public static String getAppVersion(Context context) {
		String versionName = "";
		try {
			PackageInfo pi = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionName;
	}

	public static String getMacAddress(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// The Wi-Fi manager is fetched on each call rather than cached. With no connection info
		// the method returns "".
		WifiInfo info = wifiManager.getConnectionInfo();
		if(null != info){
			String macAddress = info.getMacAddress();
			LogUtil.d("TAG", "mac address is " + macAddress);
			return macAddress;
		}
		return "";
	}

	public static String getAppPackage(Context context) {
		return context.getPackageName();
	}

	public static String getIPAddress(Context context){
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifiManager.getConnectionInfo();
		if(null != info){
			// The address comes only from the Wi-Fi connection and is formatted by intToIP.
			String ipAddress = intToIP(info.getIpAddress());
			LogUtil.d("TAG", "ip address is " + ipAddress);
			return ipAddress;
		}
		return "";
	}


	/**
	 * 判断当前设备是否root
	 * @return
	 */
	public static boolean isRoot(){
		boolean isroot = false;
		try{
			// True when su exists in either path. An exception while checking leaves the result
			// false.
			if((!new File("/system/bin/su").exists()) && (!new File("/system/xbin/su").exists())){
				isroot = false;
			}else{
				isroot = true;
			}
		}catch (Exception e) {
		}
		return isroot;
	}


	/**
	 * 低字节在前输出点分形式的IP
	 */
	public static String intToIP(int ipAddress) {
		int part1 = ipAddress & 0xff;
		int part2 = (ipAddress >> 8) & 0xff;
		int part3 = (ipAddress >> 16) & 0xff;
		int part4 = (ipAddress >> 24) & 0xff;
		return part1 + "." + part2 + "." + part3 + "." + part4;
	}


    public static int getResId(Context context, String resName, String resType) {
        // getIdentifier returns 0 when a name is missing, so callers see 0, never this -1.
        int resid = -1;
        if (Const.curSDKType == SDKType.O2O ){
            //进行O2O适配
            resid = context.getResources().getIdentifier(resName, resType, "com.snail.o2o00000");
            // Under O2O the fixed package is tried first. If that lookup returns 0, the app's own
            // package is used.
            if (resid > 0) {
                return resid;
            }
        }

        return context.getResources().getIdentifier(resName, resType, context.getPackageName());

    }

    public static int getLayoutId(Context context, String resName) {
        int layoutId =  -1;

        if(isObox()) {
            // For example, "login" on an Obox model tries "obox_login" first. A result of 0 or
            // less falls back to "login".
            layoutId = getResId(context, "obox_" + resName, "layout");
        }

        if (layoutId <= 0) {
            layoutId = getResId(context, resName, "layout");
        }
        return layoutId;
    }

    public static int getDrawableId(Context context, String resName) {
        int drawableId = -1;

        if(isObox()) {
            // Uses the same Obox-first lookup with fallback as getLayoutId, but for drawables.
            drawableId = getResId(context, "obox_" + resName, "drawable");
        }

        if (drawableId <= 0) {
            drawableId = getResId(context, resName, "drawable");
        }
        return drawableId;
    }


    public static int dip2px(Context ctx, float dpValue) {
        final float scale = ctx.getResources().getDisplayMetrics().density;
        // The 0.5f rounds to the nearest pixel: 3dp at density 1.5 gives 4.5+0.5=5.0, so 5.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 是否Obox设备
     * @return
     */
    public static boolean isObox() {
        String model = Build.MODEL;
        if (!TextUtils.isEmpty(model)) {
            // A case-insensitive substring match, so any model name that contains "obox" counts.
            return model.toLowerCase().contains("obox");
        }

        return false;

    }

    /**
     * 是否Store的SDK
     * @return
     */
    public static boolean isStoreSDK() {
        return Const.curSDKType == SDKType.STORE;
    }

    /**
     * 是否AndroidGameSDK的
     * @return
     */
    public static boolean isGameSDK() {
        return Const.curSDKType == SDKType.GAME;

    }

    /**
     * 是否HandSDK的
     * @return
     */
    public static boolean isHandSDK() {
       return Const.curSDKType == SDKType.HAND;
    }

    /**
     * 是否Obox的SDK
     * @return
     */
    public static boolean isOboxSDK() {
        return Const.curSDKType == SDKType.OBOX;
    }

    public static void showToast(String message, int duration) {
        if (toast == null) {
            // A context is needed only to create the first toast: SnailData's context is tried
            // first, then LoginDispatcher's. When both are null nothing is shown and toast stays
            // null, so a later call tries again.
            Context context = SnailData.getInstance().getContext();
            if (context == null) {
                context = LoginDispatcher.getInstance().getContext();
            }

            if (context == null) {
                return;
            }

            toast = Toast.makeText(context, message, duration);
        } else {
            toast.setText(message);
            toast.setDuration(duration);
        }
        toast.show();
    }

    public static void showToast(String message) {
        showToast(message, Toast.LENGTH_SHORT);
    }



    /**
     * Unlike getCIMEI, the stored value is checked first, so once any value is saved under this
     * key it is returned unchanged on every later call.
     */
    public static String getDeviceUUID(Context context) {
        // 1. from shared preferences.
        String deviceUUID = ShareUtil.read(context, "u_d_s", "");
        if (!TextUtils.isEmpty(deviceUUID)) {
            LogUtil.d("SnailUtil", "getDeviceUUID from shareUtil");
            return deviceUUID;
        }

        // 2. from IMEI or MEID
        deviceUUID = getIMEICode(context);
        // IMEI and SERIAL must be longer than 4 characters to count. The MAC step below only
        // requires a non-empty value.
        if (!TextUtils.isEmpty(deviceUUID) && deviceUUID.length() > 4) {//过滤空格和异常
            ShareUtil.save(context,"u_d_s", deviceUUID);
            LogUtil.d("SnailUtil", "getDeviceUUID from IMEI");
            return deviceUUID;
        }

        // 3. from SERIAL
        deviceUUID = Build.SERIAL;
        if (!TextUtils.isEmpty(deviceUUID) && deviceUUID.length() > 4) {//过滤空格和异常
            ShareUtil.save(context,"u_d_s", deviceUUID);
            LogUtil.d("SnailUtil", "getDeviceUUID from SERIAL");
            return deviceUUID;
        }

        // 4. from MAC ADDRESS
        deviceUUID = getMacAddress(context);
        if (!TextUtils.isEmpty(deviceUUID)) {
            ShareUtil.save(context,"u_d_s", deviceUUID);
            LogUtil.d("SnailUtil", "getDeviceUUID from MAC");
            return deviceUUID;
        }

        // 5. random UUID
        deviceUUID = UUID.randomUUID().toString();
        ShareUtil.save(context,"u_d_s", deviceUUID);
        LogUtil.d("SnailUtil", "getDeviceUUID from random");
        return deviceUUID;

    }

}
