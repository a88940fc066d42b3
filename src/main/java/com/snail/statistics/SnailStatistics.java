/*
 * Builds pipe-separated device and app descriptors and sends analytics events through a Volley
 * request queue, with DBManager holding events to resend. Each commitOneEvent variant queues a
 * DBModelRequest. On failure an InsertThread stores the model; on success the model is recorded
 * only when sSaveSendData is set. commitAllData queues the stored models again, deleting each on
 * success and marking it UNSEND on failure. initUserAgent must run (now or in an earlier session)
 * before getUserAgent returns anything but "": it caches a template with three %s slots, which
 * getUserAgent fills in per call.
 */
package com.snail.statistics;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;

import com.snail.statistics.db.DBManager;
import com.snail.statistics.model.DBModel;
import com.snail.statistics.util.DBModelRequest;
import com.snail.volley.RequestQueue;
import com.snail.volley.toolbox.Volley;
import com.tortetro.sdkcore.util.SnailUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.UUID;

/**
 * 自己写的上报日志类
 */
public class SnailStatistics{

	/**
	 * While false, the default, successful sends are not passed to addSuccessData.
	 */
	public static boolean sSaveSendData = false;
	/**
	 * Field delimiter shared by the user-agent template and the extend_data suffix, so a receiver
	 * can split either on "|".
	 */
	public static final String LINE_SEPARATOR="|";
	public static final int FULL_DATA=0;	//全部数据上报
	public static final int SHORT_DATA=1;	//部分数据上报
	public static final String LAST_UUID="imei_st";
	/**
	 * Preference key under which getDeviceUUID keeps the id it chose, so later calls return the
	 * same value.
	 */
	public static final String SNAILLOG_DEVICE_UUID="static_u_d_s";
	public static final String CHANNELID = "c_channelid";
	public static final String USER_AGENT = "user_agent";
	/**
	 * Template built by initUserAgent, or lazily read back from preferences by getUserAgent; it
	 * holds three %s slots for String.format.
	 */
	public static String useragent;
	
	/**
	 * @param 上下文context
	 */
	public static void commitAllData(Context context){
		// Delegates with block set to true and drops the returned count.
		commitAllData(context,true);
	}
	
	/**
	 * 设置重发时间间隔（当前不做任何处理）
	 * @param minDelay 最小重发时间
	 * @param maxDelay 最大重发时间
	 */
	public static void setDelays(int minDelay,int maxDelay){
		if(minDelay >0 && maxDelay>0 && minDelay<=maxDelay){
			return;
		}
	}
	
	/**
	 * 
	 * @param context
	 * @param block 未使用
	 * @return 数据库中等待发送的数据
	 */
	static int commitAllData(Context context, boolean block) {
		// The list is read before updateAllDate runs, so the requests and the returned count cover
		// exactly the rows queried here.
		DBManager manager=DBManager.getInstancs(context);
		List<DBModel> list=manager.query();
		RequestQueue mQueue=Volley.getRequestQueue(context.getApplicationContext());
		manager.updateAllDate();
		for(DBModel model:list){
			mQueue.add(new DBModelRequest(model) {

				@Override
				protected void deliverResponse(final DBModel response) {
					// The delete runs on its own thread so database work stays off the thread that
					// delivers Volley responses.
					new Thread(){
						public void run() {
							DBManager manager=DBManager.getInstancs(context);
							manager.deleteData(response);
						};
					}.start();
				}

				@Override
				protected void onFail(final DBModel response) {
					// The row is found by id and set to UNSEND rather than deleted, so it stays in
					// the database for another attempt.
					new UpdateThread(response.getId(),DBManager.DataStatues.UNSEND,context).start();
				}
			});
		}
		// Number of requests queued, not the number that succeeded, since the sends finish
		// asynchronously.
		return list.size();
	}
	/**
	 * @param context 上下文
	 * @param url url地址
	 * @param two 未使用
	 * @param id 附加数据
	 */
	public static void commitOneEvent(Context context, String url, boolean two , String id) {
		// Passes null as the channel, so the five-argument overload falls back to the stored
		// channel id and uses id as the lastuuid field.
		commitOneEvent(context,url,two,id,null);
	}

	/**
	 * 
	 * @param context 上下文
	 * @param url 上报地址
	 */
	public static void commitOneEvent(Context context,String url) {
		// Uses ifReport = true.
		commitOneEvent(context,true,url);
	}
	

	/**
	 * 
	 * @param context 上下文
	 * @param url 地址
	 * @param cid 地址id
	 * @param channelId 渠道id
	 */
	public static void commitOneEvent(Context context,String url,String cid , String channelId) {
		RequestQueue mQueue=Volley.getRequestQueue(context.getApplicationContext());
		// The payload is the filled-in user agent, or "" when no template was ever built.
		String data = getUserAgent(context,cid,channelId);
		mQueue.add(new DBModelRequest(new DBModel(url,data)) {

			@Override
			protected void deliverResponse(final DBModel response) {
				if(!sSaveSendData)
					return;
				new Thread(){
					public void run() {
						DBManager.getInstancs(context).addSuccessData(response);
					};
				}.start();
			}

			@Override
			protected void onFail(final DBModel response) {
				// A failed event is stored so that commitAllData can send it again later.
				new InsertThread(context, response).start();
			}
		});
	}
	
	/**
	 * ifReport picks the channel source: true reads the CHANNELID preference, false reads the
	 * first line of the snailchannel.snail asset.
	 */
	public static void initUserAgent(Context context,boolean ifReport,String snail_cat,String snail_plat,String snail_version) {
		StringBuilder sb = new StringBuilder();
		String device = getDeviceUUID(context);
		sb.append(device);
		sb.append(LINE_SEPARATOR);
		sb.append(snail_cat);
		sb.append(LINE_SEPARATOR);
		if(ifReport)
			sb.append(getChannelId(context));
		else
			sb.append(getAppChannel(context));
		sb.append(LINE_SEPARATOR);
		sb.append(snail_plat);
		sb.append(LINE_SEPARATOR);
		// First %s, filled by getUserAgent with the channel id.
		sb.append("%s");
		sb.append(LINE_SEPARATOR);
		sb.append(snail_version);
		sb.append(LINE_SEPARATOR);
		sb.append(SnailUtil.getAppVersion(context));
		sb.append(LINE_SEPARATOR);
		sb.append(Build.CPU_ABI);
		sb.append(LINE_SEPARATOR);
		sb.append(getTotalMemory(context));
		sb.append(LINE_SEPARATOR);
		sb.append(Build.BRAND).append(" ").append(Build.MODEL);
		sb.append(LINE_SEPARATOR);
		sb.append("Android ").append(Build.VERSION.RELEASE);
		sb.append(LINE_SEPARATOR);
		sb.append(isRoot());
		sb.append(LINE_SEPARATOR);
		sb.append(context.getResources().getDisplayMetrics().widthPixels + "X" + context.getResources().getDisplayMetrics().heightPixels);
		sb.append(LINE_SEPARATOR);
		sb.append(SnailUtil.getProviderName(context));
		sb.append(LINE_SEPARATOR);
		// Second %s takes the network type from getNetworkConnection; the third, below, takes
		// lastuuid.
		sb.append("%s");
		sb.append(LINE_SEPARATOR);
		sb.append("%s");
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		useragent = sb.toString();
		// commit writes the template synchronously, so getUserAgent can reload it after the static
		// field is lost, for example in a new process.
		sp.edit().putString(USER_AGENT, useragent).commit();
	}
	
	/**
	 * 上报具体某次事件
	 * @param context
	 * @param url
	 */
	public static void commitOneEvent(Context context,boolean ifReport,String url) {
		RequestQueue mQueue=Volley.getRequestQueue(context.getApplicationContext());
		mQueue.add(new DBModelRequest(new DBModel(url,ifReport)) {

			@Override
			protected void deliverResponse(final DBModel response) {
				if(!sSaveSendData)
					return;
				new Thread(){
					public void run() {
						DBManager.getInstancs(context).addSuccessData(response);
					};
				}.start();
			}

			@Override
			protected void onFail(final DBModel response) {
				new InsertThread(context, response).start();
			}
		});
	}
	
	public static void commitOneEvent(Context context, String url, boolean useridIfReport, String cid, String cChannelid) {
		RequestQueue mQueue=Volley.getRequestQueue(context.getApplicationContext());
		// Adds the FULL_DATA device fields, with cid as the trailing lastuuid field.
		url+=getExtendData(context,FULL_DATA,cid,cChannelid);
		mQueue.add(new DBModelRequest(new DBModel(url)) {

			@Override
			protected void deliverResponse(final DBModel response) {
				if(!sSaveSendData)
					return;
				new Thread(){
					public void run() {
						DBManager.getInstancs(context).addSuccessData(response);
					};
				}.start();
			}

			@Override
			protected void onFail(final DBModel response) {
				new InsertThread(context, response).start();
			}
		});
	}
	
	/**
	 * Empty appends keep fixed field positions, so a receiver can split on "|". Example:
	 * SHORT_DATA with uuid "abc", version "1.0", channel "7" and no lastuuid gives
	 * "&extend_data=|abc|1.0|7|". Any other type yields "&extend_data=" alone.
	 */
	public static String getExtendData(Context context, int type, String lastuuid, String channelId) {
		StringBuilder device=new StringBuilder();
		// FULL_DATA field order after the leading "|": ABI, empty, display id, empty, empty, brand
		// and model, Android release, root flag, device uuid, provider, network, empty, app
		// version, channel, then optional lastuuid.
		if(type==FULL_DATA){
			device.append(LINE_SEPARATOR);
			device.append(Build.CPU_ABI);
			device.append(LINE_SEPARATOR);
			device.append("");
			device.append(LINE_SEPARATOR);
			device.append(Build.DISPLAY);
			device.append(LINE_SEPARATOR);
			device.append("");
			device.append(LINE_SEPARATOR);
			device.append("");
			device.append(LINE_SEPARATOR);
			device.append(Build.BRAND).append(" ").append(Build.MODEL);//DEVICE
			device.append(LINE_SEPARATOR);
			device.append("Android ").append(Build.VERSION.RELEASE);
			device.append(LINE_SEPARATOR);
			device.append(isRoot());
			device.append(LINE_SEPARATOR);
			device.append(getDeviceUUID(context));
			device.append(LINE_SEPARATOR);
			device.append(SnailUtil.getProviderName(context));
			device.append(LINE_SEPARATOR);
			device.append(getNetworkConnection(context));
			device.append(LINE_SEPARATOR);
			device.append("");
			device.append(LINE_SEPARATOR);
			device.append(SnailUtil.getAppVersion(context));
			device.append(LINE_SEPARATOR);
			// Falls back to the stored channel; if that is also null, StringBuilder appends the
			// text "null".
			if(TextUtils.isEmpty(channelId)){
				channelId=getChannelId(context);
			}
			device.append(channelId);
			device.append(LINE_SEPARATOR);
			// lastuuid and its separator are added only when present, so the field count differs
			// by one between calls with and without it.
			if(!TextUtils.isEmpty(lastuuid)){
				device.append(lastuuid);
				device.append(LINE_SEPARATOR);
			}
			
		}else if(type==SHORT_DATA){
			device.append(LINE_SEPARATOR);
			device.append(getDeviceUUID(context));
			device.append(LINE_SEPARATOR);
			device.append(SnailUtil.getAppVersion(context));
			device.append(LINE_SEPARATOR);
			if(TextUtils.isEmpty(channelId)){
				channelId=getChannelId(context);
			}
			device.append(channelId);
			device.append(LINE_SEPARATOR);
			if(!TextUtils.isEmpty(lastuuid)){
				device.append(lastuuid);
				device.append(LINE_SEPARATOR);
			}
		}
		return "&extend_data=" + device.toString();
	}
	
	/**
	 * 获取User-Agent		
	 * @param context 上下文
	 * @param lastuuid 地址id
	 * @param channelId 渠道号
	 * @return
	 */
	public static String getUserAgent(Context context,String lastuuid,String channelId) {
		// Reloads the template only once per process; after that the static copy is reused.
		if(useragent == null){
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			useragent = sp.getString(USER_AGENT, null);
			if(TextUtils.isEmpty(useragent)){
				// With no template, "" is returned without formatting.
				return "";
			}
		}
		if(TextUtils.isEmpty(channelId))
			channelId=getChannelId(context);
		// Argument order matches the slot order set by initUserAgent: channel, network type,
		// lastuuid.
		return String.format(useragent,channelId,getNetworkConnection(context),lastuuid);
	}
	
	/**
	 * 获取chanelId  
	 * @return
	 */
	public static String getChannelId(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns null when the key has never been stored.
		return sp.getString(CHANNELID, null);
	}
	
	/**
	 * 获取网络联接方式
	 * @param context
	 * @return
	 */
	public static String getNetworkConnection(Context context) {
		// Mobile is checked first, so a device connected on both mobile and Wi-Fi gives "3"; Wi-Fi
		// alone gives "1"; anything else, including an exception, gives "0".
		try {
			ConnectivityManager mConnectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = mConnectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (info != null) {
				NetworkInfo.State mobile = info.getState();
				if (mobile == NetworkInfo.State.CONNECTED) {
					return "3";
				}
			}
			info = mConnectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (info == null) {
				return "0";
			} else {
				NetworkInfo.State wifi = info.getState();
				if (wifi != NetworkInfo.State.CONNECTED) {
					return "0";
				}
			}
		} catch (Exception e) {
			return "0";
		}
		return "1";
	}

	/**
	 * 获取SimId
	 * @param context
	 * @return
	 */
	public static String getCardUUID(Context context){
		// A serial longer than 10 characters is used alone; one of 4 to 10 characters gets the
		// IMEI appended, e.g. "12345" plus the IMEI. Otherwise a phone number of at least 5
		// characters is used, else null.
		String simid=SnailUtil.getSimSerial(context);
		if(!TextUtils.isEmpty(simid)){
			if(simid.length()>10){
				return simid;
			}else if(simid.length()>3){
				return simid+SnailUtil.getIMEICode(context);
			}
		}
		String tel=SnailUtil.getPhoneNumber(context);
		if(!TextUtils.isEmpty(tel)&&tel.length()>=5){
			return tel;
		}
		return null;
	}
	
	/**
	 * Sets the status of one stored row by id on its own thread.
	 */
	public static class UpdateThread extends Thread{
		int id;
		DBManager.DataStatues statues;
		Context context;
		public UpdateThread(int id,DBManager.DataStatues statues ,Context context){
			this.id=id;
			this.statues=statues;
			this.context=context;
		}
		@Override
		public void run() {
			DBManager manager=DBManager.getInstancs(context);
			manager.updateStatues(id, statues);
		}
	}
	
	/**
	 * Adds one model to the database on its own thread.
	 */
	public static class InsertThread extends Thread{
		Context context;
		DBModel model;
		public InsertThread(Context context, DBModel model){
			this.context=context;
			this.model=model;
		}
		@Override
		public void run() {
			DBManager manager=DBManager.getInstancs(context);
			manager.addData(model);
		}
	}
	
	/**
	 * True if su exists at either of the two system paths; any exception while checking counts as
	 * not rooted.
	 */
	public static boolean isRoot() {
		try {
			if ((!new File("/system/bin/su").exists()) && (!new File("/system/xbin/su").exists()))
				return false;
			else
				return true;
		} catch (Exception e) {
		}
		return false;
	}
	
	/**
	 * The id is chosen once and then reused: the cached value first, else Build.SERIAL if longer
	 * than 4 characters, else a random UUID, and the choice is stored.
	 */
	public static String getDeviceUUID(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String uuid=sp.getString(SNAILLOG_DEVICE_UUID,"");
		if (!TextUtils.isEmpty(uuid)) return uuid;
		uuid=Build.SERIAL;
		if(!TextUtils.isEmpty(uuid)&&uuid.length()>4){
			sp.edit().putString( SNAILLOG_DEVICE_UUID, uuid).commit();
			return uuid;
		}
		uuid = UUID.randomUUID().toString();
		sp.edit().putString( SNAILLOG_DEVICE_UUID, uuid).commit();
		return uuid;
	}
	

	/**
	 * Uses the IMEI if it has more than 6 characters, else the MAC address under the same length
	 * rule, else null.
	 */
	public static String getDeviceID(Context context){
		String imei=SnailUtil.getIMEICode(context);
		if(!TextUtils.isEmpty(imei)&&imei.length()>6){
			return imei;
		}
		
		String mac =SnailUtil.getMacAddress(context);
		if(!TextUtils.isEmpty(mac)&&mac.length()>6){
			return mac;
		}
		return null;
	}
	
	/**
	 * Returns the first line of the asset; "" if it cannot be opened, and null if the file is
	 * empty, since readLine returns null at end of stream.
	 */
	public static String getAppChannel(Context context) {
		BufferedReader mIn = null;
		String channel = "";
		try {
			mIn = new BufferedReader(new InputStreamReader(
					context.getAssets().open("snailchannel.snail")));
			channel = mIn.readLine();
		} catch (Exception e) {
			Log.w("TAG", "getAppChannel " + e.getMessage());
		}
		// Closing sits in its own try so the reader is closed even after a read failure.
		try {
			if (mIn != null) {
				mIn.close();
			}
		} catch (Exception e) {
			Log.e("TAG", "getAppChanne colse error " + e.getMessage());
		}
		return channel;
	}
	
	/**
	 * Reads the first /proc/meminfo line, e.g. "MemTotal: 2048000 kB", and takes the second token,
	 * 2048000; times 1024 gives bytes, which Formatter turns into a readable size. Any failure
	 * gives "".
	 */
	private static String getTotalMemory(Context context) {
		long mem = 0;
		try {
			FileReader fr = new FileReader("/proc/meminfo");
			BufferedReader reader = new BufferedReader(fr, 8192);
			String tmp = reader.readLine();
			// Logs each token, using the whole line as the tag; this has no effect on the result.
			for (String w : tmp.split("\\s+")) {
				Log.i(tmp, w + "\t");
			}
			tmp = tmp.split("\\s+")[1];
			mem = Long.valueOf(tmp) * 1024L;
			reader.close();
			return Formatter.formatFileSize(context, mem);
		} catch (Exception e) {
			return "";
		}
	}

}
