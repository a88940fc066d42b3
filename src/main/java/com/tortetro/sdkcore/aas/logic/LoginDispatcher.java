/*
 * Drives account and quick (SMS-based) registration and login, password change, email and mobile
 * binding, balance lookup and password reset against remote HTTP endpoints, and stores the
 * resulting session state in shared preferences, each value AES-hex encrypted with one fixed key.
 * A single shared instance holds a Context, which every preference read and write needs, plus an
 * optional Activity and LoginCallbackListener that receive outcomes as end(...) codes or
 * forwardTo(). The quick path runs queryState, then sendRegSMS (directly or through
 * sendRegMsgByisNeedDialog), then SendStatusReceiver, then loopForResponse polling, then
 * oneKeyRegister and/or oneKeyLogin, ending in parseLoginResult. Account login runs generalLogin,
 * then parseLoginResult, then SdkServerUtil.login. The fields mCardUUID, mEncodedCardUUID,
 * mDeviceUUID, loopCount and sendSMS carry state between these asynchronous steps, so the steps
 * must run in that order on the one instance.
 */
package com.tortetro.sdkcore.aas.logic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.snail.statistics.SnailStatistics;
import com.tortetro.sdkcore.aas.model.ResponseData;
import com.tortetro.sdkcore.entry.SnailData;
import com.tortetro.sdkcore.model.AccountListCache;
import com.tortetro.sdkcore.open.BindCallbackListener;
import com.tortetro.sdkcore.open.OnGetGiftListener;
import com.tortetro.sdkcore.open.QueryBalanceListener;
import com.tortetro.sdkcore.open.ResetPwdListener;
import com.tortetro.sdkcore.util.Codecs;
import com.tortetro.sdkcore.util.EncryptUtils;
import com.tortetro.sdkcore.util.LogUtil;
import com.tortetro.sdkcore.util.MD5;
import com.tortetro.sdkcore.util.ShareUtil;
import com.tortetro.sdkcore.util.SnailTool;
import com.tortetro.sdkcore.util.SnailUtil;
import com.tortetro.sdkcore.util.SsoUtil;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one instance exists, reached through getInstance(). setContext must be called before any
 * save/get method, because each of them passes the context field to ShareUtil.
 */
public class LoginDispatcher {

	private static final String TAG = "TAG";
	/**
	 * Key for every Codecs.aesEncryptHex/aesDecryptHex call in this class. Values written with one
	 * key cannot be read back with another, so changing it makes all previously stored login data
	 * unreadable.
	 */
	private static final String AES_KEY = "SnZeBn198608885i";
	/**
	 * The same action string is used for the PendingIntent in sendRegSMS and for the IntentFilter
	 * in regSMSReceiver; the send-status broadcast reaches SendStatusReceiver only while the two
	 * match.
	 */
	private static final String SENT_REG_SMS_ACTION = "com.snail.mobile.SEND_REG_SMS";

	/**
	 * Prefix put in front of the encoded card UUID in the outgoing SMS body built by sendRegSMS.
	 */
	private final String MSG_HEADER = "SWA#";
	/**
	 * Also read directly by SendStatusReceiver and by delayed runnables, which call back into the
	 * instance through this field.
	 */
	private static LoginDispatcher mDispatcher;
	private Context context;
	private Activity mActivity;
	private LoginCallbackListener l;
	/**
	 * Device identifier chosen by generalLogin (card UUID or CIMEI). parseLoginResult later saves
	 * it as the stored UUID after a successful account login.
	 */
	private String mDeviceUUID;
	private SendStatusReceiver sendStatusReceiver;
	private IntentFilter intentFilter;
	@SuppressWarnings("deprecation")
	private SmsManager smsManager;
	/**
	 * Bound to the main looper, so work posted here (toasts, callbacks, delayed retries, the SMS
	 * timeout) runs on the UI thread even when posted from sendRegSMS's worker thread.
	 */
	private static Handler handler;
	/**
	 * Retry budget for loopForResponse. Every terminal outcome of the polling loop resets it to 0,
	 * so the next quick-login attempt starts with the full budget.
	 */
	private int loopCount;

	private OnGetGiftListener getLiftListener;

	/**
	 * Set true by loopForResponse once the server confirms the SMS registration. parseLoginResult
	 * reads it on a one-key login to decide whether to record SIM info, then clears it.
	 */
	private boolean sendSMS;
	/**
	 * Raw card UUID stored by queryState and oneKeyLogin. oneKeyRegister requires it, and
	 * parseLoginResult saves it as the stored UUID after a one-key login.
	 */
	private String mCardUUID;

	/**
	 * Private so that only getInstance creates the object. It grabs the default SmsManager and
	 * builds the main-looper handler once.
	 */
	private LoginDispatcher() {
		
		smsManager = SmsManager.getDefault();
		handler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Synchronized lazy creation; concurrent first calls still produce a single instance.
	 */
	public static synchronized LoginDispatcher getInstance() {
		if (null == mDispatcher) {
			mDispatcher = new LoginDispatcher();
		}
		return mDispatcher;
	}

	/**
	 * Reports whether the instance already exists, without creating it the way getInstance would.
	 */
	public static synchronized boolean checkInstance() {
		if (null == mDispatcher) {
			return false;
		}
		return true;
	}

	/**
	 * Every ShareUtil read/write and the receiver registration use this context, so calling any
	 * storage method before this leaves context null.
	 */
	public void setContext(Context context) {
		if (this.context != context) {
			this.context = context;
		}
	}

	public Context getContext() {
		return this.context;
	}

	/**
	 * mActivity must be set before sendRegMsgByisNeedDialog, which uses it to read resources and
	 * build the dialog.
	 */
	public void setCallback(Activity a, LoginCallbackListener l) {
		setActivity(a);
		setCallback(l);
	}

	public void setActivity(Activity a) {
		mActivity = a;
	}

	public void setCallback(LoginCallbackListener l) {
		this.l = l;
	}

	public void clearActivity() {
		mActivity = null;
	}

	public void clearLoginCallback() {
		l = null;
	}

	/**
	 * Drops both the Activity and the callback. Later asynchronous results then skip their
	 * callbacks, because every use of the callback is null-checked.
	 */
	public void clearLoginParams() {
		clearActivity();
		clearLoginCallback();
	}

	public void setGetLiftListener(OnGetGiftListener getLiftListener) {
		this.getLiftListener = getLiftListener;
	}

	/**
	 * Returns true only when all five stored values decrypt to non-empty strings. getAccount here
	 * returns the masked form written by saveAccount, which still counts as non-empty.
	 */
	public boolean isLogin() {

		if (TextUtils.isEmpty(getSsoSessionId()) || TextUtils.isEmpty(getAID())
				|| TextUtils.isEmpty(getAccount())
				|| TextUtils.isEmpty(getSessionId())
				|| TextUtils.isEmpty(getUid())) {
			return false;
		}
		return true;
	}

	/**
	 * Starts the login screen only if at least one activity resolves the action plus category. The
	 * result comes back to the caller's onActivityResult with request code 10037; false tells the
	 * caller nothing was launched.
	 */
	public boolean forwardToLogin(Activity context) {
		Intent intent = new Intent();
		intent.setAction("com.tortetro.cjg.action.LAUNCH_ACTION");
		intent.addCategory("com.tortetro.cjg.category.TO_LOGIN");
		List<ResolveInfo> list = context.getPackageManager()
				.queryIntentActivities(intent, 0);

		if (list.size() > 0) {
			context.startActivityForResult(intent, 10037);
			return true;
		} else {
			return false;
		}
	}

	public boolean checkAID() {
		if (TextUtils.isEmpty(getAID())) {
			return false;
		}
		return true;
	}

	public boolean checkUUID() {
		if (TextUtils.isEmpty(getUUID())) {
			return false;
		}
		return true;
	}

	/**
	 * Checks the account rebuilt from the three stored fragments, not the masked value under p_n.
	 */
	public boolean checkAccount() {
		if (TextUtils.isEmpty(getPlainAccount())) {
			return false;
		}
		return true;
	}

	public boolean checkPassword() {
		if (TextUtils.isEmpty(getPassword())) {
			return false;
		}
		return true;
	}

	// 存储标识账号
	public void saveAcc_1(String acc_1) {
		// Stores the leading fragment produced by encryptAccount; getPlainAccount later joins it
		// with the other two fragments.
		acc_1 = Codecs.aesEncryptHex(acc_1, AES_KEY);
		ShareUtil.save(context, "a_o", acc_1);
	}

	public void saveAID(String aid) {
		aid = Codecs.aesEncryptHex(aid, AES_KEY);
		ShareUtil.save(context, "a_i", aid);
	}

	/**
	 * Same read pattern as the other getters: a missing key yields "" and is returned without
	 * decryption; only a non-empty stored value is decrypted.
	 */
	public String getAID() {
		String aid;
		aid = ShareUtil.read(context, "a_i", "");
		if (!TextUtils.isEmpty(aid)) {
			aid = Codecs.aesDecryptHex(aid, AES_KEY);
		}
		return aid;
	}

	public void saveUUID(String uuid) {
		uuid = Codecs.aesEncryptHex(uuid, AES_KEY);
		ShareUtil.save(context, "ca_u", uuid);
	}

	public String getUUID() {
		String uuid;
		uuid = ShareUtil.read(context, "ca_u", "");
		if (!TextUtils.isEmpty(uuid)) {
			uuid = Codecs.aesDecryptHex(uuid, AES_KEY);
		}
		return uuid;
	}

	/**
	 * Flag raised by parseChangePwdResult when the server answers 13126 to a password change.
	 */
	public void saveChangPwdFlag(boolean needChangePwd) {
		ShareUtil.save(context, "m_h", needChangePwd);
	}

	public boolean getChangPwdFlag() {
		return ShareUtil.read(context, "m_h", false);
	}

	/**
	 * Acts once: when the flag is set it wipes stored login data and lowers the flag, so a second
	 * call does nothing until another 13126 arrives.
	 */
	public void checkChangPwdFlag() {
		if (getChangPwdFlag()) {
			ShareUtil.clearLoginData(context);
			saveChangPwdFlag(false);
		}
	}

	/**
	 * The password is uppercased before encryption, so getPassword always returns the uppercased
	 * form; generalRegister's MD5-then-uppercase value passes through unchanged.
	 */
	public void savePassword(String password) {
		password = password.toUpperCase();
		password = Codecs.aesEncryptHex(password, AES_KEY);
		ShareUtil.save(context, "n_n_u", password);
	}

	public void saveAlias(String alias) {
		alias = Codecs.aesEncryptHex(alias, AES_KEY);
		ShareUtil.save(context, "alias", alias);
	}

	String readAlias() {
		String alias = ShareUtil.read(context, "alias", "");

		if (!TextUtils.isEmpty(alias)) {
			alias = Codecs.aesDecryptHex(alias, AES_KEY);
		}

		return alias;
	}

	/**
	 * Chooses the name to display. With is_acc_login true (the default) or no stored alias it
	 * returns the plain account; otherwise the alias. Example: parseLoginResult stored
	 * is_acc_login=false and alias "Hero" → "Hero".
	 */
	public String getShowAlias() {
		boolean isAccountLogin = ShareUtil.read(context, "is_acc_login", true);
		if (isAccountLogin || TextUtils.isEmpty(readAlias())) {
			return getPlainAccount();
		} else {
			return readAlias();
		}

	}

	public void saveAccountLogin(boolean isAccountLogin) {
		ShareUtil.save(context, "is_acc_login", isAccountLogin);
	}

	public boolean isAccountLogin() {

		return ShareUtil.read(context, "is_acc_login", true);
	}

	public String getPassword() {
		String password;
		password = ShareUtil.read(context, "n_n_u", "");
		if (!TextUtils.isEmpty(password)) {
			password = Codecs.aesDecryptHex(password , AES_KEY);
		}
		return password;
	}

	public void saveBoolFromRandomReg(boolean flag) {
		ShareUtil.save(context, "i_f_r_r", flag);
	}

	public boolean getBoolAboutRandomReg() {
		return ShareUtil.read(context, "i_f_r_r", false);
	}

	/**
	 * Masking happens before encryption, so p_n holds the encrypted masked account; the unmasked
	 * value survives only as the three fragments that encryptAccount saves.
	 */
	public void saveAccount(String account) {
		account = encryptAccount(account);
		account = Codecs.aesEncryptHex(account, AES_KEY);
		ShareUtil.save(context, "p_n", account);
	}
	
	/**
	 * Keys are lowercased so that getPassword(userName) and removeAccount, which lowercase too,
	 * find the same entry; an empty account is ignored.
	 */
	public void saveAccountArray(String account, String password) {
		if(TextUtils.isEmpty(account)) {
			return;
		}
		account = account.toLowerCase();
		AccountListCache.getInstance(context).saveAccount(context, account, password);
	}
	
	/**
	 * Lowercases first so the lookup matches the keys saveAccountArray wrote; an empty name yields
	 * "".
	 */
	public String getPassword(String userName) {
		userName = userName.toLowerCase();
		if(!TextUtils.isEmpty(userName)) {
			return AccountListCache.getInstance(context).getPassword(userName);
		}
		return "";
	}
	
	public List<AccountListCache.Account> getAccountArray() {
		return AccountListCache.getInstance(context).getAccounts();
	}
	
	public void removeAccount(String account) {
		if(TextUtils.isEmpty(account)) {
			return;
		}
		account = account.toLowerCase();
		AccountListCache.getInstance(context).removeAccount(context, account);
	}

	/**
	 * If decryption throws, the exception is only logged and the still-encrypted hex string from
	 * preferences is returned.
	 */
	public String getAccount() {

		String userName = ShareUtil.read(context, "p_n", ""); // 用户名
		if (!TextUtils.isEmpty(userName)) {
			try {
				userName = Codecs.aesDecryptHex(userName, AES_KEY);
			} catch (Exception e) {
				LogUtil.e(TAG, e.getMessage(), e);
			}
		}

		return userName;
	}

	// 隐藏用户名中间字段：长度为3的用户名，中间一个字符用*代替；长度大于3的用户名，偶数长度中间两个字符、奇数长度中间三个字符用***代替，被替换的部分单独保存
	private String encryptAccount(String acc) {

		// Masks the middle of the account and saves the three pieces, so the masked value goes
		// under p_n while getPlainAccount can still rebuild the original. Accounts shorter than 3
		// characters come back unchanged.
		String acc_1 = null;
		String acc_2 = null;
		String acc_3 = null;
		String acc_replace = null;

		int acc_length = acc.length();
		// Three characters: "abc" becomes "a*c", and "b" is the saved replacement fragment.
		if (acc_length == 3) {
			// [0,1]
			acc_1 = acc.substring(0, 1);
			// [1,2]
			acc_2 = "*";
			// [2,3]
			acc_3 = acc.substring(2, 3);

			// 置换位
			acc_replace = acc.substring(1, 2);

			acc = acc_1 + acc_2 + acc_3;

		} else if (acc_length > 3) {

			// Even length n hides the middle two characters: for n=8 "abcdefgh", acc_1 = [0,3)
			// "abc", replace = [3,5) "de", acc_3 = [5,8) "fgh", giving "abc***fgh". For n=4 "abcd"
			// this gives "a***d".
			if (acc_length % 2 == 0) {
				acc_1 = acc.substring(0, (acc_length - 2) / 2);
				acc_2 = "***";
				acc_3 = acc.substring((acc_length + 2) / 2, acc_length);
				
				acc_replace = acc.substring((acc_length - 2) / 2,
						(acc_length + 2) / 2);
				acc = acc_1 + acc_2 + acc_3;

			} else if (acc_length % 2 == 1) {

				// Odd length n hides the middle three characters: for n=7 "abcdefg", acc_1 = [0,2)
				// "ab", replace = [2,5) "cde", acc_3 = [5,7) "fg", giving "ab***fg". For n=5
				// "abcde" this gives "a***e".
				acc_1 = acc.substring(0, (acc_length - 3) / 2);
				acc_2 = "***";
				acc_3 = acc.substring((acc_length + 3) / 2, acc_length);
				
				acc_replace = acc.substring((acc_length - 3) / 2,
						(acc_length + 3) / 2);

				acc = acc_1 + acc_2 + acc_3;

			}

		}

		// All three pieces are non-empty for any length of 3 or more, so fragments are written
		// exactly in those cases; for shorter accounts nothing is written here.
		if (!TextUtils.isEmpty(acc_1) && !TextUtils.isEmpty(acc_replace)
				&& !TextUtils.isEmpty(acc_3)) {
			saveAcc_1(acc_1);
			saveAcc_replace(acc_replace);
			saveAcc_3(acc_3);
		}

		return acc;

	}

	private String getAcc_1() {
		String acc_1;
		acc_1 = ShareUtil.read(context, "a_o", "");
		if (!TextUtils.isEmpty(acc_1)) {
			acc_1 = Codecs.aesDecryptHex(acc_1, AES_KEY);
		}
		return acc_1;
	}

	private void saveAcc_replace(String acc_replace) {
		acc_replace = Codecs.aesEncryptHex(acc_replace, AES_KEY);
		ShareUtil.save(context, "a_r", acc_replace);
	}

	private String getAcc_replace() {
		String acc_replace;
		acc_replace = ShareUtil.read(context, "a_r", "");
		if (!TextUtils.isEmpty(acc_replace)) {
			acc_replace = Codecs.aesDecryptHex(acc_replace, AES_KEY);
		}
		return acc_replace;
	}

	private void saveAcc_3(String acc_3) {
		acc_3 = Codecs.aesEncryptHex(acc_3, AES_KEY);
		ShareUtil.save(context, "a_t", acc_3);
	}

	private String getAcc_3() {
		String acc_3;
		acc_3 = ShareUtil.read(context, "a_t", "");
		if (!TextUtils.isEmpty(acc_3)) {
			acc_3 = Codecs.aesDecryptHex(acc_3, AES_KEY);
		}
		return acc_3;
	}

	/**
	 * 获取隐藏用户名的明文。
	 * */
	public String getPlainAccount() {
		// Concatenation order must mirror encryptAccount's split. Example: "abc", "de" and "fgh"
		// rebuild "abcdefgh".
		String acc_1 = getAcc_1();
		String acc_replace = getAcc_replace();
		String acc_3 = getAcc_3();
		String account = acc_1 + acc_replace + acc_3;

		// Returns null only when all three fragments are empty. A partly missing set still
		// concatenates whatever is present.
		if (TextUtils.isEmpty(acc_1) && TextUtils.isEmpty(acc_replace)
				&& TextUtils.isEmpty(acc_3)) {
			account = null;
		}

		return account;
	}

	/**
	 * The s_i session is the one sent by bindEmail and queryBalance; the SSO session under sso_s_i
	 * is sent by the password-change, mobile-binding and TGT requests.
	 */
	public void saveSessionId(String sessionId) {
		sessionId = Codecs.aesEncryptHex(sessionId, AES_KEY);
		ShareUtil.save(context, "s_i", sessionId);
	}

	public String getSessionId() {
		String sessionId;
		sessionId = ShareUtil.read(context, "s_i", "");
		if (!TextUtils.isEmpty(sessionId)) {
			sessionId = Codecs.aesDecryptHex(sessionId, AES_KEY);
		}

		return sessionId;
	}

	public void saveSsoSessionId(String ssosessionId) {
		ssosessionId = Codecs.aesEncryptHex(ssosessionId, AES_KEY);
		ShareUtil.save(context, "sso_s_i", ssosessionId);
	}

	public String getSsoSessionId() {
		String ssoSessionId;
		ssoSessionId = ShareUtil.read(context, "sso_s_i", "");
		if (!TextUtils.isEmpty(ssoSessionId)) {
			ssoSessionId = Codecs.aesDecryptHex(ssoSessionId, AES_KEY);
		}

		return ssoSessionId;
	}

	public void saveRoleSession(String roleSession) {
		roleSession = Codecs.aesEncryptHex(roleSession, AES_KEY);
		ShareUtil.save(context, "r_o_s", roleSession);
	}

	public String getRoleSession() {
		String roleSession;
		roleSession = ShareUtil.read(context, "r_o_s", "");
		if (!TextUtils.isEmpty(roleSession)) {
			roleSession = Codecs.aesDecryptHex(roleSession, AES_KEY);
		}
		return roleSession;
	}

	public void saveRoleUserId(String roleUserId) {
		roleUserId = Codecs.aesEncryptHex(roleUserId, AES_KEY);
		ShareUtil.save(context, "r_a_u", roleUserId);
	}

	public String getRoleUserId() {
		String roleUserId;
		roleUserId = ShareUtil.read(context, "r_a_u", "");
		if (!TextUtils.isEmpty(roleUserId)) {
			roleUserId = Codecs.aesDecryptHex(roleUserId, AES_KEY);
		}
		return roleUserId;
	}

	public void saveUid(String uid) {
		uid = Codecs.aesEncryptHex(uid, AES_KEY);
		ShareUtil.save(context, "u_d", uid);
	}

	public String getUid() {
		String uid;
		uid = ShareUtil.read(context, "u_d", "");
		if (!TextUtils.isEmpty(uid)) {
			uid = Codecs.aesDecryptHex(uid, AES_KEY);
		}
		return uid;
	}

	public void saveNickName(String nickName) {
		nickName = Codecs.aesEncryptHex(nickName, AES_KEY);
		ShareUtil.save(context, "n_n", nickName);
	}

	public String getNickName() {
		String nickName;
		nickName = ShareUtil.read(context, "n_n", "");
		if (!TextUtils.isEmpty(nickName)) {
			nickName = Codecs.aesDecryptHex(nickName, AES_KEY);
		}
		return nickName;
	}

	public void savePhoto(String cPhoto) {
		cPhoto = Codecs.aesEncryptHex(cPhoto, AES_KEY);
		ShareUtil.save(context, "c_p", cPhoto);
	}

	public String getPhoto() {
		String cPhoto;
		cPhoto = ShareUtil.read(context, "c_p", "");
		if (!TextUtils.isEmpty(cPhoto)) {
			cPhoto = Codecs.aesDecryptHex(cPhoto, AES_KEY);
		}
		return cPhoto;
	}

	/**
	 * Returns "" when no UUID is stored. Every caller treats "" as "device unique id unavailable"
	 * and skips its request.
	 */
	private String getEcodeUUID() {
		String deviceUUID = getUUID();

		if (TextUtils.isEmpty(deviceUUID)) {
			return "";
		}

		String eCodeUUID = EncryptUtils.encode(deviceUUID);

		return eCodeUUID;
	}

	/**
	 * SIM info is written only after a one-key login that followed a confirmed SMS registration in
	 * the store SDK (see parseLoginResult).
	 */
	private void saveLastSimCardInfo(String simCardInfo) {
		simCardInfo = Codecs.aesEncryptHex(simCardInfo, AES_KEY);
		ShareUtil.save(context, "o_d_m", simCardInfo);
	}

	public String getLastSimCardInfo() {
		String simCardInfo;
		simCardInfo = ShareUtil.read(context, "o_d_m", "");
		if (!TextUtils.isEmpty(simCardInfo)) {
			simCardInfo = Codecs.aesDecryptHex(simCardInfo, AES_KEY);
		}
		return simCardInfo;
	}

	private void clearLastSimCardInfo() {
		ShareUtil.clear(context, "o_d_m");
	}

	/**
	 * Encoded form of mCardUUID set by queryState. sendRegSMS refuses to send while it is null,
	 * and SendStatusReceiver refuses to poll while it is empty.
	 */
	private String mEncodedCardUUID;

	// 短信上行

	public void regSMSReceiver() {
		// Must run before sendRegSMS or the sent-status broadcast has no receiver and only the 20
		// s timeout reports. Each call makes a new receiver and overwrites the field, so
		// unRegSMSReceiver can only unregister the latest one.
		intentFilter = new IntentFilter();
		intentFilter.addAction(SENT_REG_SMS_ACTION);
		sendStatusReceiver = new SendStatusReceiver();
		context.registerReceiver(sendStatusReceiver, intentFilter);
	}

	/**
	 * Unregistering a receiver that is not registered throws on Android; the catch keeps repeated
	 * or premature calls from propagating that exception.
	 */
	public void unRegSMSReceiver() {
		LogUtil.d(TAG, "call unRegSMSReceiver receiver is " + sendStatusReceiver + ", context is " + context);
		try {
			if (sendStatusReceiver != null && context != null) {
				context.unregisterReceiver(sendStatusReceiver);
			}
		} catch (Exception e) {
			
			LogUtil.e(TAG, e.getMessage(), e);
		}

	}

	/**
	 * Sending runs on a new background thread, and all UI feedback is posted back to the main
	 * handler. Outcomes: -5 when no encoded UUID exists, -21 when sending throws, otherwise the
	 * broadcast receiver or the timeout reports.
	 */
	public void sendRegSMS() {
		new Thread(new Runnable() {

			@Override
			public void run() {

				if (mEncodedCardUUID == null) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							SnailUtil.showToast("无法获取设备唯一号");
							if (l != null) {
								l.end(-5);
							}
						}
					});
					return;
				}
				
				try {
					String text = MSG_HEADER + mEncodedCardUUID; // SWA#　开头，用于区分
					LogUtil.d(TAG, "text to send is " + text);
					Intent sendIntent = new Intent(SENT_REG_SMS_ACTION);
					// Request code 0 and flags 0: the broadcast fired on send completion carries
					// SENT_REG_SMS_ACTION, which SendStatusReceiver filters on.
					PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, sendIntent, 0);
					// The destination number is the one queryState stored in ResponseData, so
					// queryState must have succeeded before this runs.
					smsManager.sendTextMessage(
							ResponseData.getInstance().getTargetNumber(), null,
							text, pendingIntent, null);
					// If no send-status broadcast removes it within 20000 ms,
					// sendSMSTimeoutRunnable reports -15.
					handler.postDelayed(sendSMSTimeoutRunnable, 20000);
				} catch (Exception e) {
					e.printStackTrace();
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							SnailUtil.showToast("该应用无法获得发短信权限，请使用账号登录");
							if (l != null) {
								l.end(-21);
							}
							
						}
					});
				}

			}
		}).start();

	}

	public void removeTimeoutRunnable() {
		handler.removeCallbacks(sendSMSTimeoutRunnable);
	}

	// 发送状态的广播接收者
	class SendStatusReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (SENT_REG_SMS_ACTION.equals(intent.getAction())) {
				LogUtil.d(TAG, "send sms callback");
				LogUtil.d(TAG, "result code is " + getResultCode());
				mDispatcher.removeTimeoutRunnable();
				if (getResultCode() == Activity.RESULT_OK) {

					if (!TextUtils.isEmpty(mEncodedCardUUID)) {

						handler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								// The first poll request sends the encoded card UUID with gameId
								// "36"; loopForResponse reuses this same params object on every
								// retry.
								BillingRequestParams brp = new BillingRequestParams();
								brp.verifyPut("uuid", mEncodedCardUUID);
								brp.verifyPut("gameId", "36");
								brp.commitAll();
								mDispatcher.loopForResponse(brp);
							}
						}, 1500);
						

					} else {
						SnailUtil.showToast("无法获取设备唯一号");
						if (l != null) {
							l.end(-5);
						}
					}

				} else {
					SnailUtil.showToast("注册短信发送失败");
					if (l != null) {
						l.end(-4);
					}
				}

			}

		}
	}

	/**
	 * 查询上行状态
	 * */
	public void queryState(String cardUUID) {
		mCardUUID = cardUUID;
		mEncodedCardUUID = EncryptUtils.encode(cardUUID);
		AsyncHttpClient client = new AsyncHttpClient();
		BillingRequestParams brp = new BillingRequestParams();
		brp.verifyPut("gameId", "36");
		brp.commitAll();
		client.post("http://m.api.platform.example/passport/queryConfig.do", brp,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {

						try {
							String result = new String(responseBody, "UTF-8");
							LogUtil.d(TAG, "queryState result is " + result);
							JSONObject jobj = new JSONObject(result);
							int msgCode = jobj.getInt("msgcode");
							if (msgCode == 1) {
								JSONArray arr = jobj.getJSONArray("data");
								int length = arr.length();
								if (length > 0) {
									JSONObject jsonobj = arr.getJSONObject(0);
									boolean sendSms = jsonobj
											.getBoolean("sendSms");
									// The SMS route is taken when the server demands it or no aid
									// is stored yet; with a stored aid and sendSms false it logs
									// in directly with that aid.
									if (sendSms || !checkAID()) {
										int sendState = jsonobj
												.getInt("sendState");
										int receiveState = jsonobj
												.getInt("receiveState");
										String destinationNumber = jsonobj
												.getString("targetNumber");
										ResponseData responseData = ResponseData
												.getInstance();
										// receiveState and targetNumber are kept in ResponseData
										// for sendRegSMS and shouldQuickRegister, which run later.
										responseData
												.setReceiveState(receiveState);
										responseData.setSendState(sendState);
										responseData
												.setTargetNumber(destinationNumber);
										LogUtil.d(TAG, "begin to send sms");
										// Only sendState 1 allows sending; any other value ends
										// with -6.
										if (sendState == 1) {
											// 上行通道开启
											sendRegSMS();
										} else {
											SnailUtil.showToast("上行通道已关闭");
											if (l != null) {
												l.end(-6);
											}
										}
										
									} else {
										LogUtil.d(TAG, "begin to one key login");
										oneKeyLogin(getAID(),
												mCardUUID);
									}
								} else {
									SnailUtil.showToast("服务器返回数据异常");
									if (l != null) {
										l.end(-7);
									}
								}
							} else {
								SnailUtil.showToast("操作失败");
								if (l != null) {
									l.end(-8);
								}
							}

						} catch (Exception e) {
							e.printStackTrace();
							SnailUtil.showToast("服务器返回数据异常");
							if (l != null) {
								l.end(-7);
							}
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {

						error.printStackTrace();
						SnailUtil.showToast("网络连接异常");
						if (l != null) {
							l.end(-9);
						}
					}
				});

	}

	/**
	 * 提示“即将使用短信上线”
	 * */
	public void sendRegMsgByisNeedDialog() {
		// The resource string must hold an integer, or Integer.parseInt throws
		// NumberFormatException; mActivity must be set. The value 1 shows a confirmation dialog,
		// and anything else sends at once.
		int isOnekeyDialog = Integer.parseInt(mActivity.getResources()
				.getString(
						SnailUtil.getResId(mActivity, "snail_isonekeyDialog",
								"string")));
		LogUtil.d(TAG, "状态码：" + isOnekeyDialog);
		if (isOnekeyDialog == 1) {
			// 弹出确认授权提示框
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle(
					SnailUtil.getResId(mActivity, "snail_dialogTitle_txing",
							"string")).setMessage(
					SnailUtil.getResId(mActivity, "snail_sendmsg_notice",
							"string")).create();
			// Confirming sends the registration SMS; declining ends with -2 and nothing is sent.
			builder.setPositiveButton(
					mActivity.getResources().getString(
							android.R.string.ok),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							sendRegSMS();

						}
					});

			builder.setNegativeButton(
					mActivity.getResources().getString(
							android.R.string.no),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (l != null) {
								l.end(-2);
							}

						}
					});
			builder.show();

		} else {
			sendRegSMS();

		}
	}

	/**
	 * Polls the pre-registration result until the server returns a mobile number, the budget runs
	 * out, or an error ends it. Budget: while loopCount < 8. Each empty reply adds 1 after a 3000
	 * ms wait, so eight empty polls (0..7) lead to the -10 end.
	 */
	public void loopForResponse(final BillingRequestParams data) {

		if (loopCount < 8) {

			final AsyncHttpClient client = new AsyncHttpClient();
			LogUtil.d(TAG, "loopForResponse data is " + data.toString());
			client.post("http://m.api.platform.example/passport/queryMobilePreRegisterInfo.do", data,
					new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {

							try {
								String result = new String(responseBody,
										"UTF-8");
								LogUtil.d(TAG, "loop result is " + result);
								JSONObject jobj = new JSONObject(result);
								// A missing "mobile" key makes getString throw; the catch then
								// reports -7 and resets the counter.
								String receiveNumber = jobj.getString("mobile");

								if (!TextUtils.isEmpty(receiveNumber)) {
									boolean uuidAuth = jobj.getBoolean("uuidAuth");
									// Confirmed: the counter resets, the number is kept, and
									// sendSMS is raised so parseLoginResult records SIM info. A
									// non-empty aid means an existing account, which gets one-key
									// login; otherwise quick registration is tried.
									if (uuidAuth) {
										loopCount = 0;
										ResponseData.getInstance().setMyNumber(
												receiveNumber);
										// aid
										String aid = jobj.getString("aid");
										sendSMS = true;
										if (isRegisted(aid)) {
											// 有注册过
											oneKeyLogin(aid, mCardUUID);
										} else {
											// 没有注册过
											// 查看当前运营商是否能够快速注册
											String mobileType = jobj
													.getString("mobileType");
											// Quick registration needs a non-empty mobileType and
											// a receiveState of 1 recorded by queryState;
											// otherwise the flow ends with -20.
											if(shouldQuickRegister(mobileType)) {
												// The confirmed mobile number becomes the account,
												// with an empty password.
												oneKeyRegister(receiveNumber, "");
											} else {
												SnailUtil.showToast("无法完成快速注册");
												if (l != null) {
													l.end(-20);		// 无法完成快速注册
												}
											}
										
										}

									} else {
										// uuidAuth false ends polling at once with -19 rather than
										// retrying.
										loopCount = 0;
										SnailUtil.showToast("快速登录状态已过期，请于账号登录后再使用");
										if (l != null) {
											l.end(-19);
										}
									}
								} else {
									handler.postDelayed(new Runnable() {

										@Override
										public void run() {
											loopCount++;
											loopForResponse(data);

										}
									}, 3000);

								}

							} catch (Exception e) {
								e.printStackTrace();
								loopCount = 0;
								SnailUtil.showToast("服务器返回数据异常");
								if (l != null) {
									l.end(-7);
								}
							}

						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {

							error.printStackTrace();
							// A network failure costs 3 from the budget instead of 1. Example:
							// failures at 0, 3 and 6 bring the count to 9, so the fourth call ends
							// with -10 after only three requests.
							handler.postDelayed(new Runnable() {

								@Override
								public void run() {
									// 请求失败时多计循环次数
									loopCount = loopCount + 3;
									loopForResponse(data);

								}
							}, 3000);
						}
					});
		} else {
			loopCount = 0;
			// 提示用户快速注册失败
			SnailUtil.showToast("快速注册失败");
			if (l != null) {
				l.end(-10);						// 快速注册失败
			}
		}
	}

	/**
	 * 直接快速注册接口
	 * 
	 * @param account
	 *            账号
	 * @param password
	 *            密码
	 * */
	public void oneKeyRegister(String account, String password) {

		if (TextUtils.isEmpty(mCardUUID)) {
			SnailUtil.showToast("无法获取设备唯一号");
			if (l != null) {
				l.end(-5);
			}
		} else {
			SnailData data = SnailData.getInstance();
			int appId = data.getPlatformAppId();
			String gid;
			if (appId != 0) {
				gid = appId + "";
			} else {
				gid = "36";
			}

			LogUtil.d(TAG, "general register gameid is " + gid);

			final AsyncHttpClient client = new AsyncHttpClient();
			BillingRequestParams brp = new BillingRequestParams();
			// Despite the variable name, the encoded account is what goes out as userName.
			String eCardUUID = EncryptUtils.encode(account);
			brp.verifyPut("userName", eCardUUID);
			brp.verifyPut("pwd", password);
			brp.verifyPut("gid", gid);
			brp.verifyPut("pid", "8");
			brp.verifyPut("fromType", "MWA");

			// fromValue is five pipe-joined fields: media id, app version, statistics device UUID,
			// provider name and SnailUtil device UUID, e.g. "12|1.0|u1|p|u2".
			StringBuilder fromTypeValue = new StringBuilder();
			fromTypeValue.append(getMeidaID()).append("|");
			fromTypeValue.append(SnailUtil.getAppVersion(context))
					.append("|");
			fromTypeValue.append(SnailStatistics.getDeviceUUID(context))
					.append("|");
			fromTypeValue.append(SnailUtil.getProviderName(context))
					.append("|");
			fromTypeValue.append(SnailUtil.getDeviceUUID(context));

			brp.verifyPut("fromValue", fromTypeValue.toString());
			brp.commitAll();
			LogUtil.d(TAG, "onekeyRegister data is " + brp.toString());

			client.post("http://m.api.platform.example/passport/oneKeyToRegister.do", brp,
					new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {

							try {
								String result = new String(responseBody,
										"UTF-8");
								LogUtil.d(TAG, "register result is " + result);
								JSONObject jobj = new JSONObject(result);
								int msgCode = jobj.getInt("msgcode");
								if (msgCode == 1) {
									final String aid = jobj.getString("aid");
									handler.postDelayed(new Runnable() {

										@Override
										public void run() {
											oneKeyLogin(aid, mCardUUID);

										}
									}, 2500);

								} else {
									SnailUtil.showToast("快速注册失败");
									if (l != null) {
										l.end(-10);
									}
								}

							} catch (Exception e) {
								e.printStackTrace();
								SnailUtil.showToast("服务器返回数据异常");
								if (l != null) {
									l.end(-7);
								}
							}

						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {

							error.printStackTrace();
							SnailUtil.showToast("快速注册失败");
							if (l != null) {
								l.end(-10);
							}
						}
					});
		}

	}

	/**
	 * 快速登录
	 * */
	public void oneKeyLogin(String aid, String cardUUID) {
		// The start time goes into SnailLog.loginStartTime before any check, so even the -5 path
		// resets it.
		SnailLog.loginStartTime = System.currentTimeMillis();
		// Kept so parseLoginResult can save this card UUID as the stored UUID after success.
		mCardUUID = cardUUID;
		if (!TextUtils.isEmpty(cardUUID)) {
			AsyncHttpClient client = new AsyncHttpClient();
			BillingRequestParams brp = new BillingRequestParams();
			brp.verifyPut("uuid", EncryptUtils.encode(cardUUID));
			brp.verifyPut("aid", aid);
			brp.verifyPut("gameId", "36");
			brp.commitAll();
			LogUtil.d(TAG, "quick login param is " + brp.toString());
			client.post("http://m.api.platform.example/passport/oneKeyToLogin.do", brp,
					new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							try {
								String result = new String(responseBody,
										"UTF-8");
								// Empty acc and pwd mean parseLoginResult files the cache entry
								// under alias or account, never saves the password, and sets
								// is_acc_login only if the returned account is itself empty.
								parseLoginResult(result, true, "", "", false);
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
								failAndEndToLogin("服务器返回数据异常",
										-7, true);
							}

						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							LogUtil.e(TAG, error.getMessage(), error);
							SnailUtil.showToast("登录失败");
							if (l != null) {
								l.end(-11);
							}

						}
					});
		} else {
			SnailUtil.showToast("无法获取设备唯一号");
			if (l != null) {
				l.end(-5);
			}
		}

	}

	/**
	 * 注册之后调用帐号登录
	 * */
	public void generalRegister(final String account, final String password) {
		SnailData data = SnailData.getInstance();
		int pappId = data.getPlatformAppId();
		String gameId;
		if (pappId != 0) {
			gameId = pappId + "";
		} else {
			gameId = "36";
		}
		LogUtil.d(TAG, "general register gameid is " + gameId);

		AsyncHttpClient client = new AsyncHttpClient();
		BillingRequestParams params = new BillingRequestParams();
		String eAccount = EncryptUtils.encode(account);
		params.verifyPut("userName", eAccount);
		params.verifyPut("pwd", password);
		params.verifyPut("email", "user@platform.example");
		params.verifyPut("gid", gameId);
		params.verifyPut("rid", "0");
		params.verifyPut("sid", "0");
		String ip = SnailUtil.getIPAddress(context);
		params.verifyPut("ip", ip);
		params.verifyPut("pid", "8");
		params.verifyPut("spreaderId", "0");
		// extParams carries the JSON-prefixed source description built by getExtParams.
		params.verifyPut("extParams", getExtParams());
		params.commitVerify();

		LogUtil.d(TAG, "generalRig data is ready");

		client.post("http://passport.api.platform.example/ws/register.do?method=sdoRegisterPassport", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {

						try {
							String result = new String(responseBody, "UTF-8");
							LogUtil.d(TAG, "generalRig result is " + result);
							JSONObject jo = new JSONObject(result);
							int code = jo.getInt("msgcode");
							if (code == 1) {

								handler.postDelayed(new Runnable() {

									@Override
									public void run() {
										// generalLogin is given the hashed, uppercased password,
										// so a later savePassword in parseLoginResult stores the
										// same form loginFromCache sends again.
										mDispatcher.generalLogin(account,
												MD5.encrypt(password)
														.toUpperCase(), false);
									}
								}, 2500);
							} else {
								final String message = jo.getString("message");
								handler.post(new Runnable() {

									@Override
									public void run() {

										SnailUtil.showToast(message);
										if (l != null) {
											l.end(1, -18);
										}

									}
								});

							}

						} catch (Exception e) {
							LogUtil.e(TAG, e.getMessage(), e.getCause());
							handler.post(new Runnable() {

								@Override
								public void run() {
									SnailUtil.showToast("服务器返回数据异常");
									if (l != null) {
										l.end(1, -18);
									}
								}
							});
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						LogUtil.e(TAG, error.getMessage(), error);
						handler.post(new Runnable() {

							@Override
							public void run() {
								SnailUtil.showToast("无法连接服务器");
								if (l != null) {
									l.end(1, -18);
								}
							}
						});

					}
				});
	}

	/**
	 * Produces a string of the form
	 * JSON:{"returnType":"json","regFromType":"SS","regFromTypeValue":"media|version|deviceUUID|provider"},
	 * with the four values inserted in that order.
	 */
	private String getExtParams() {
		String mediaID = getMeidaID(), versionName = SnailUtil.getAppVersion(context), deviceUUID = SnailUtil
				.getDeviceUUID(context), providerName = SnailUtil.getProviderName(context);


		StringBuilder sb = new StringBuilder();
		sb.append("JSON:{\"returnType\":\"json\",\"regFromType\":\"SS\",\"regFromTypeValue\":\"");
		sb.append(mediaID);
		sb.append("|");
		sb.append(versionName);
		sb.append("|");
		sb.append(deviceUUID);
		sb.append("|");
		sb.append(providerName);
		sb.append("\"}");
		return sb.toString();
	}

	/**
	 * Returns the media_id meta-data integer as text when the manifest has any meta-data,
	 * defaulting to the stored channel ID parsed as an int. Since int + "" is never empty, the
	 * channel-ID fallback is reached only when metaData is null or an exception occurs, such as a
	 * non-numeric channel ID. Example: no media_id, channel "12" → "12".
	 */
	public String getMeidaID() {
		String channelID = ShareUtil.read(context, SnailStatistics.CHANNELID, "0");
		try {
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			if (appInfo.metaData != null) {
				String meta = appInfo.metaData.getInt("media_id",
						Integer.parseInt(channelID)) + "";
				if (!TextUtils.isEmpty(meta)) {
					LogUtil.d(TAG, "getMediaID is meta_data: " + meta);
					return meta;
				}
			}
		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage(), e);
		}
		LogUtil.d(TAG, "getMediaID is channelID: " + channelID);
		return channelID;
	}

	/**
	 * 从本地缓存重新获取用户名和密码，进行登录
	 * */
	public void loginFromCache() {

		generalLogin(getShowAlias(), getPassword(),
				getBoolAboutRandomReg());
	}

	/**
	 * 帐号登录
	 * */
	public void generalLogin(final String account, final String pwd,
			final boolean isRandomRegistLogin) {
		SnailLog.loginStartTime = System.currentTimeMillis();
		// 手机号登录使用sim卡信息作为uuid，否则用cimei
		if (account.matches("^\\d{11}$")) {
			mDeviceUUID = SnailStatistics.getCardUUID(context);
			if (TextUtils.isEmpty(mDeviceUUID)) {
				mDeviceUUID = SnailUtil
						.getCIMEI(context);
			}
		} else {
			mDeviceUUID = SnailUtil.getCIMEI(context);
		}

		if (!TextUtils.isEmpty(mDeviceUUID)) {
			AsyncHttpClient client = new AsyncHttpClient();
			BillingRequestParams brp = new BillingRequestParams();
			// Account and device id are encoded with EncryptUtils; the password is sent exactly as
			// the caller passed it.
			brp.verifyPut("account", EncryptUtils.encode(account));
			brp.verifyPut("pwd", pwd);
			brp.verifyPut("uuid", EncryptUtils.encode(mDeviceUUID));
			brp.verifyPut("gameId", "36");
			brp.commitAll();

			LogUtil.d(TAG, "general data is ready");

			client.post("http://m.api.platform.example/passport/generalLogin.do", brp,
					new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							try {
								String result = new String(responseBody,
										"UTF-8");
								parseLoginResult(result, false, account, pwd,
										isRandomRegistLogin);
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
								failAndEndToLogin("服务器返回数据异常",
										-7, false);
							}

						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {

							LogUtil.e(TAG, error.getMessage(), error);
							SnailUtil.showToast("无法连接服务器");
							if (l != null) {
								l.end(0, -11);
							}
						}
					});
		} else {
			SnailUtil.showToast("无法获取设备唯一号");
			if (l != null) {
				l.end(0, -11);
			}
		}
	}

	/**
	 * Fills in the application context only if none is set yet. The request goes out only when an
	 * aid, an SSO session and a listener are all present; otherwise the method returns without
	 * ever calling the listener.
	 */
	public void snailGetTGT(Context context, SsoUtil.SnailGetSSOListener ssoListener) {
		if (this.context == null) {
			this.context = context.getApplicationContext();
		}
		String aid = getAID();
		String sessionid = getSsoSessionId();
		String uuid = getUUID();
		String gameid = "36";
		if (!TextUtils.isEmpty(aid) && !TextUtils.isEmpty(sessionid) && ssoListener != null) {
			SsoUtil.postTGT(aid, sessionid, uuid, gameid, ssoListener);
		}
	}

	// 查询余额
	public void queryBalance(Context context,
			final QueryBalanceListener listener) {

		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("nUserId", getUid());
		params.put("nAppId", SnailData.getInstance().getAppId()
				+ "");
		params.put("cIdentity", getSessionId());
		params.put("cImei", SnailUtil.getCIMEI(context));
		params.put("cMac", SnailUtil.getMacAddress(context));
		LogUtil.d(TAG, "query balance params is " + params.toString());

		client.get("http://api.app1.platform.example/store/platform/sdk/user/balance/v1", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						try {
							String result = new String(responseBody, "UTF-8");
							LogUtil.d(TAG, "query balance result is " + result);
							JSONObject jo = new JSONObject(result);
							int code = jo.getInt("code");
							if (code == 0) {
								JSONObject item = jo.getJSONObject("item");
								int iRabbitCoinValue = item
										.getInt("iRabbitCoin");
								int iRabbitTicketValue = item
										.getInt("iRabbitTicketValue");
								listener.onResult(code, iRabbitCoinValue,
										iRabbitTicketValue);
							} else if (code == 1008) {
								listener.onResult(code, -1,
												-1);
							} else {
								listener.onResult(code, -1,
										-1);
							}
						} catch (Exception e) {
							LogUtil.e(TAG,
									"query balance error is " + e.getMessage(), e);
							listener.onResult(-7, -1, -1);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {

						LogUtil.e(TAG,
								"query balance error is " + error.getMessage(),
								error);
						listener.onResult(-16,-1,-1);

					}
				});
	}

	/**
	 * Needs a stored UUID, or it ends with end(0) before any request. The SSO session and both
	 * passwords are EncryptUtils-encoded; the aid goes as stored. Server outcomes are handled by
	 * parseChangePwdResult.
	 */
	public void changePwd(final String oldpwd, final String newpwd) {

		String ecodeUUID = getEcodeUUID();

		if (!TextUtils.isEmpty(ecodeUUID)) {
			AsyncHttpClient client = new AsyncHttpClient();
			BillingRequestParams brp = new BillingRequestParams();
			brp.verifyPut("sessionId", EncryptUtils.encode(getSsoSessionId()));
			brp.verifyPut("uuid", ecodeUUID);
			brp.verifyPut("aid", getAID());
			brp.verifyPut("gameId", "36");
			brp.verifyPut("oldpwd", EncryptUtils.encode(oldpwd));
			brp.verifyPut("newpwd", EncryptUtils.encode(newpwd));
			brp.commitAll();

			LogUtil.d(TAG, "changePwd data is ready");

			client.post("http://m.api.platform.example/passport/login/updatePwd.do", brp,
					new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {

							try {
								String result = new String(responseBody,
										"UTF-8");
								parseChangePwdResult(result, newpwd);
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
								if (l != null) {
									l.end(0);
								}
							}

						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							error.printStackTrace();
							SnailUtil.showToast("修改密码失败");
							if (l != null) {
								l.end(0);
							}
						}
					});
		} else {
			SnailUtil.showToast("无法获取设备唯一号");
			if (l != null) {
				l.end(0);
			}
		}
	}

	/**
	 * msgcode 1 stores the new password and SSO session, refreshes the cache entry for the
	 * displayed name and forwards. 13107 either keeps the new session and ends with 13107, or logs
	 * out and ends with 0. 13126 raises the change-password flag so checkChangPwdFlag wipes login
	 * data later. Every other outcome, including a JSON error, ends with 0.
	 */
	private void parseChangePwdResult(String result, String newpwd) {
		LogUtil.d(TAG, "ChangePwd result is " + result);
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(result);
			int msgCode = jsonObject.getInt("msgcode");
			if (msgCode == 1) {
				// 保存新的Password，和SsoSessionId
				String sessionId = jsonObject.getString("sessionId");
				savePassword(newpwd);
				saveSsoSessionId(sessionId);
				// The cached entry is keyed by getShowAlias, the same name loginFromCache would
				// use.
				saveAccountArray(getShowAlias(), newpwd);
				SnailUtil.showToast(jsonObject.getString("message"));
				if (l != null) {
					l.forwardTo();
				}
			} else if (msgCode == 13107) {
				String sessionId = jsonObject.getString("sessionId");
				if (!TextUtils.isEmpty(sessionId)) {
					saveSsoSessionId(sessionId);
					if (l != null) {
						l.end(13107);
					}
				} else {
					SdkServerUtil.logout(context);
					if (l != null) {
						l.end(0);
					}

				}
				SnailUtil.showToast(jsonObject.getString("message"));
			} else if (msgCode == 13126) {
				SnailUtil.showToast("您当前的登录状态无法修改密码，请重新登录");
				// 如果用户需要重新登录则保存boolean变量在本地
				saveChangPwdFlag(true);
				if (l != null) {
					l.end(0);
				}
			} else {
				SnailUtil.showToast(jsonObject.getString("message"));
				if (l != null) {
					l.end(0);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			if (l != null) {
				l.end(0);
			}
		}
	}

	/**
	 * 根据email，发送邮件请求
	 * */
	public void bindEmail(final String email) {
		if (email == null || "".equals(email.trim())) {
			return;
		}

		String ecodeUUID = getEcodeUUID();

		if (!TextUtils.isEmpty(ecodeUUID)) {
			AsyncHttpClient client = new AsyncHttpClient();
			BillingRequestParams brp = new BillingRequestParams();
			String sessionId = EncryptUtils.encode(getSessionId());
			brp.verifyPut("sessionId", sessionId);
			brp.verifyPut("uuid", ecodeUUID);
			brp.verifyPut("aid", getAID());
			brp.verifyPut("gameId", "36");
			brp.verifyPut("email", email);
			brp.commitAll();

			LogUtil.d(TAG, "BindEmail data is " + brp.toString());

			client.post("http://m.api.platform.example/passport/login/emailAuth.do", brp,
					new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {

							try {
								String result = new String(responseBody,
										"UTF-8");
								JSONObject jo = new JSONObject(result);
								int msgCode = jo.getInt("msgcode");

								// Any non-empty sessionId in the reply replaces the stored session
								// before the outcome is handled; isNull guards against an absent
								// or JSON-null field, so a reply without one still reaches the
								// switch.
								if (!jo.isNull("sessionId")) {
									String sessionId = jo.getString("sessionId");
									if (!TextUtils.isEmpty(sessionId)) {
										saveSessionId(sessionId);
									}
								}

								// msgcode 1 and 54068 both forward to the next screen, the latter
								// with the server's message; anything else ends with 0.
								switch (msgCode) {
								case 1:
									SnailUtil.showToast("验证邮件已发送");
									forwardTo();
									break;
								case 54068:
									SnailUtil.showToast(jo.getString("message"));
									forwardTo();
									break;
								default:
									SnailUtil.showToast("绑定邮箱失败.");
									if (l != null) {
										l.end(0);
									}
									break;
								}

							} catch (Exception e) {
								e.printStackTrace();
								SnailUtil.showToast("绑定邮箱失败.");
								if (l != null) {
									l.end(0);
								}
							}

						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {

							LogUtil.e(TAG, error.getMessage(), error);
							SnailUtil.showToast("登录失败");
							if (l != null) {
								l.end(0, -11);
							}

						}
					});
		} else {
			SnailUtil.showToast("无法获取设备唯一号");
			if (l != null) {
				l.end(0, -11);
			}
		}

	}

	/**
	 * 根据手机号，发送短信认证
	 * */
	public void getMobileCode(final String mobile,
			final BindCallbackListener callback) {
		if (mobile == null || "".equals(mobile.trim())) {
			return;
		}

		final String ecodeUUID = getEcodeUUID();

		if (!TextUtils.isEmpty(ecodeUUID)) {
			AsyncHttpClient client = new AsyncHttpClient();
			BillingRequestParams brp = new BillingRequestParams();
			brp.verifyPut("sessionId", EncryptUtils.encode(getSsoSessionId()));
			brp.verifyPut("uuid", ecodeUUID);
			brp.verifyPut("aid", getAID());
			brp.verifyPut("gameId", "36");
			brp.verifyPut("type", "1");
			brp.verifyPut("mobile", mobile);
			brp.commitAll();
			LogUtil.d(TAG, "dispather getMobileCode data is " + brp.toString());

			client.post("http://m.api.platform.example/passport/login/mobileAuth.do", brp,
					new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {

							try {
								String result = new String(responseBody,
										"UTF-8");
								LogUtil.d(TAG, "getMobileCode resuly is "
										+ result);
								JSONObject jo = new JSONObject(result);
								// getString throws when sessionId is absent, which skips the
								// switch and reports 8 even if msgcode was 1.
								String sessionId = jo.getString("sessionId");
								if (!TextUtils.isEmpty(sessionId)) {
									saveSsoSessionId(sessionId);
								}
								int msgCode = jo.getInt("msgcode");
								switch (msgCode) {
								case 1:
									SnailUtil.showToast("验证码发送成功！");
									callback.onResult(4);
									break;
								case 54066:
									SnailUtil.showToast("帐号已绑定手机,请勿重复绑定.");
									callback.onResult(9);
									break;
								case 54070:
									SnailUtil.showToast(jo.getString("message"));
									callback.onResult(9);
									break;
								case 54067:
									SnailUtil.showToast("帐号已绑定手机,请勿重复绑定.");
									callback.onResult(9);
									break;
								case 13112:
									SnailUtil.showToast(jo.getString("message"));
									callback.onResult(8);
									break;
								case 13120:
									SnailUtil.showToast(jo.getString("message"));
									callback.onResult(8);
									break;
								case 13126:
									callback.onResult(7);
									break;
								default:
									SnailUtil.showToast(jo.getString("message"));
									callback.onResult(8);
									break;
								}

							} catch (Exception e) {
								e.printStackTrace();
								callback.onResult(8);
							}

						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {

							LogUtil.e(TAG, error.getMessage(), error);
							SnailUtil.showToast("网络连接异常");
							callback.onResult(8);

						}
					});

		} else {
			SnailUtil.showToast("无法获取设备唯一号");
			callback.onResult(7);
		}
	}

	/**
	 * 手机号验证，进行最终的手机绑定操作
	 * */
	public void bindMobile(final String mobile, String authCode,
			final BindCallbackListener callback) {
		if (mobile == null || "".equals(mobile.trim())) {
			return;
		}

		final String ecodeUUID = getEcodeUUID();

		if (!TextUtils.isEmpty(ecodeUUID)) {
			AsyncHttpClient client = new AsyncHttpClient();
			BillingRequestParams brp = new BillingRequestParams();
			brp.verifyPut("sessionId", EncryptUtils.encode(getSsoSessionId()));
			brp.verifyPut("uuid", ecodeUUID);
			brp.verifyPut("aid", getAID());
			brp.verifyPut("gameId", "36");
			brp.verifyPut("type", "2");
			brp.verifyPut("mobile", mobile);
			brp.verifyPut("validateCode", authCode);
			brp.commitAll();

			LogUtil.d(TAG, "BindMobile - 绑定手机-" + brp.toString());

			client.post("http://m.api.platform.example/passport/login/mobileAuth.do", brp,
					new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {

							try {
								String result = new String(responseBody,
										"UTF-8");
								JSONObject jo = new JSONObject(result);
								String sessionId = jo.getString("sessionId");
								if (!TextUtils.isEmpty(sessionId)) {
									saveSsoSessionId(sessionId);
								}
								int msgCode = jo.getInt("msgcode");
								switch (msgCode) {
								case 1:
									SnailUtil.showToast("手机绑定成功");
									callback.onResult(4);
									break;
								case 54069:
									SnailUtil.showToast(jo.getString("message"));
									callback.onResult(8);
									break;
								case 54070:
									SnailUtil.showToast(jo.getString("message"));
									callback.onResult(8);
									break;
								case 54067:
									SnailUtil.showToast("手机已认证");
									callback.onResult(8);
									break;
								case 13126:
									callback.onResult(7);
									break;
								default:
									SnailUtil.showToast("绑定手机失败");
									callback.onResult(8);
									break;
								}

							} catch (Exception e) {
								e.printStackTrace();
								callback.onResult(8);
							}

						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {

							LogUtil.e(TAG, error.getMessage(), error);
							SnailUtil.showToast("网络连接异常");
							callback.onResult(8);
						}
					});
		} else {
			SnailUtil.showToast("无法获取设备唯一号");
			callback.onResult(8);
		}
	}

	/**
	 * 登录成功页面跳转
	 * */
	public void forwardTo() {
		if (l != null) {
			l.forwardTo();
		}
	}

	/**
	 * Used only when a login reply has msgcode 1 but an empty session, together with
	 * clearLoginData.
	 */
	private void clearAIDandUUID() {
		ShareUtil.clear(context, "a_i");
		ShareUtil.clear(context, "ca_u");
	}

	/**
	 * Shared by account and one-key login. On msgcode 1 with a non-empty session it saves profile
	 * data, aid, flags and device UUID, then hands off to SdkServerUtil.login. An empty session,
	 * or any other msgcode, first clears stored login data; a JSON error reports -7 without
	 * clearing.
	 */
	private void parseLoginResult(String result, boolean isOnekey, String acc,
			String pwd, boolean isRandomRegistLogin) {
		LogUtil.d(TAG, "login result is " + result);
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(result);
			int msgCode = jsonObject.getInt("msgcode");
			if (msgCode == 1) {

				String sessionId = jsonObject.getString("sessionId");

				// 非空白的sessionId认为登录成功
				if (!TextUtils.isEmpty(sessionId)) {

					String aid = jsonObject.getString("aid");
					String account = jsonObject.getString("account");
					String alias = jsonObject.getString("alias");
					saveAlias(alias);
					saveAccount(account);

					// 第一优先级为输入账号，其次是alias，只有前两者为空，才会选取account
					if (!TextUtils.isEmpty(acc)) {
						saveAccountArray(acc, pwd);
					} else if (!TextUtils.isEmpty(alias)) {
						saveAccountArray(alias, pwd);
					} else {
						saveAccountArray(account,
								pwd);
					}

					saveAID(aid);
					// The password is kept only when the typed name matches the returned account
					// or alias ignoring case and pwd is non-empty, so one-key logins (acc "")
					// never overwrite a stored password.
					if ((acc.equalsIgnoreCase(account) || acc
							.equalsIgnoreCase(alias))
							&& !TextUtils.isEmpty(pwd)) {
						savePassword(pwd);
					}

					// Example: typing "Player1" when the server returns account "player1" stores
					// true; logging in by alias stores false, so getShowAlias shows the alias.
					if (acc.equalsIgnoreCase(account)) {
						ShareUtil.save(context, "is_acc_login", true);
					} else {
						ShareUtil.save(context, "is_acc_login", false);
					}
					saveBoolFromRandomReg(isRandomRegistLogin);

					ShareUtil.save(context, "o_k", isOnekey);

					if (SnailTool.isMailFormat(acc)) {
						ShareUtil.save(context, "i_em", true);
					} else {
						ShareUtil.save(context, "i_em", false);
					}

					// One-key logins store the card UUID (mCardUUID, else the statistics card
					// UUID). SIM info is recorded only in the store SDK after an SMS registration,
					// and sendSMS is cleared so it is recorded once.
					if (isOnekey) {

						if (!TextUtils.isEmpty(mCardUUID)) {
							saveUUID(mCardUUID);
						} else {
							saveUUID(SnailStatistics.getCardUUID(context));
						}

						if (SnailUtil
								.isStoreSDK() && sendSMS) {
							// 更新simInfo
							saveLastSimCardInfo(SnailStatistics.getCardUUID(context));
							sendSMS = false;
						}

					} else {

						// Account logins store the device id chosen in generalLogin, else CIMEI,
						// and in the store SDK they erase any recorded SIM info.
						if (!TextUtils.isEmpty(mDeviceUUID)) {
							saveUUID(mDeviceUUID);
						} else {
							saveUUID(SnailUtil.getCIMEI(context));
						}

						if (SnailUtil
								.isStoreSDK()) {
							clearLastSimCardInfo();
						}
					}

					// The same callback object is passed on, so the final success report comes
					// from SdkServerUtil.login.
					SdkServerUtil.login(context, account, aid,
							SnailData.getInstance().getAppId(), sessionId, l);
				} else {
					ShareUtil.clearLoginData(context);
					clearAIDandUUID();
					failAndEndToLogin("登录失败", -11, isOnekey);
				}

			} else {
				ShareUtil.clearLoginData(context);
				// 登录失败提醒
				switch (msgCode) {
				case 13104:
					failAndEndToLogin("密码不正确", -14,
							isOnekey);
					break;
				case 13106:
					failAndEndToLogin("账号已冻结", -12, isOnekey);
					break;
				case 13105:
					failAndEndToLogin("账号被锁定", -13, isOnekey);
					break;
				case 13108:
					failAndEndToLogin("快速登录状态已过期，请于账号登录后再使用",
							-19, isOnekey);
					break;
				default:
					failAndEndToLogin("登录失败", -11, isOnekey);
					break;
				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
			failAndEndToLogin("服务器返回数据异常", -7,
					isOnekey);
		}
	}

	/**
	 * One-key flows report end(errCode); account flows report end(0, errCode), the same
	 * two-argument form generalLogin uses for its own failures.
	 */
	private void failAndEndToLogin(String errorDes, int errCode,
			boolean isOnekeyLogin) {
		SnailUtil.showToast(errorDes);
		if (isOnekeyLogin) {
			if (l != null) {
				l.end(errCode);
			}
		} else {
			if (l != null) {
				l.end(0, errCode);
			}
		}
	}

	/**
	 * 判断是否注册过
	 * */
	private boolean isRegisted(String aid) {
		if (TextUtils.isEmpty(aid)) {
			return false;
		} else {
			return true;
		}

	}

	/**
	 * receiveState is the value queryState saved in ResponseData; a queryState that never ran
	 * leaves whatever ResponseData holds.
	 */
	private boolean shouldQuickRegister(String mobileType) {
		if (!TextUtils.isEmpty(mobileType)
				&& ResponseData.getInstance().getReceiveState() == 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Posted by sendRegSMS with a 20000 ms delay and removed by SendStatusReceiver; it runs only
	 * when no send-status broadcast arrives in time, reporting -15.
	 */
	private Runnable sendSMSTimeoutRunnable = new Runnable() {

		@Override
		public void run() {
			SnailUtil.showToast("注册短信发送超时");
			if (l != null) {
				l.end(-15);
			}
		}
	};

	// 把帐号密码信息放入intent
	public void setAccountAndPsw(Intent intent) {
		intent.putExtra("com.tortetro.cjg.ACCOUNT", getPlainAccount());
		intent.putExtra("com.tortetro.cjg.password", getPassword());
		intent.putExtra("com.tortetro.cjg.ifrg", getBoolAboutRandomReg());
	}

	/**
	 * 查询该游戏账号绑定手机的手机号码，获取该游戏绑定手机的状态
	 */
	public void getBindMobileNum(final BindCallbackListener callback) {
		String ecodeUUID = getEcodeUUID();
		if (!TextUtils.isEmpty(ecodeUUID)) {
			AsyncHttpClient client = new AsyncHttpClient();
			BillingRequestParams brp = new BillingRequestParams();
			brp.verifyPut("sessionId", EncryptUtils.encode(getSsoSessionId()));
			brp.verifyPut("uuid", ecodeUUID);
			brp.verifyPut("aid", getAID());
			brp.verifyPut("gameId", "36");
			brp.commitAll();
			LogUtil.d(TAG, "getBindMobileNum data is " + brp.toString());
			client.get("http://m.api.platform.example/passport/login/getValidateInfo.do", brp,
					new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							super.onSuccess(statusCode, headers, responseBody);
							try {
								String result = new String(responseBody,
										"UTF-8");
								LogUtil.d(TAG, "getBindMobileNum result is "
										+ result);
								JSONObject jo = new JSONObject(result);
								// 更新sso的sessionId
								String sessionId = jo.getString("sessionId");
								if (!TextUtils.isEmpty(sessionId)) {
									saveSsoSessionId(sessionId);
								}
								int msgCode = jo.getInt("msgcode");
								switch (msgCode) {
								case 1:
									if (TextUtils.isEmpty(sessionId)) {
										callback.onResult(7);
										SnailUtil.showToast("登录存在异常1");
									} else {
										JSONObject info = jo
												.getJSONObject("info");
										String isMobileAuthed = info
												.getString("isMobileAuthed");
										if (!TextUtils.isEmpty(isMobileAuthed)
												&& "1".equals(isMobileAuthed)) {
											// 已经绑定过手机
											String bindMobileNumber = info
													.getString("mobile");
													callback.onResult(2, bindMobileNumber);
										} else {
											// 没有绑定手机
											callback.onResult(3);
										}
									}
									break;
								case 13126:
									callback.onResult(7);
									SnailUtil.showToast("登录状态已失效，请重新登录");
									break;
								default:
									callback.onResult(7);
									SnailUtil.showToast("登录状态存在异常3");
									break;
								}

							} catch (Exception e) {
								LogUtil.e(TAG, e.getMessage(), e);
								callback.onResult(8);
							}

						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							super.onFailure(statusCode, headers, responseBody,
									error);
							LogUtil.e(TAG, error.getMessage(), error);
							callback.onResult(8);
							SnailUtil.showToast("访问失败");
						}

					});
		} else {
			callback.onResult(8);
		}

	}
	
	/**
	 * 查询通行证账号的手机绑定状态，已绑定时发送短信验证码(用于找回密码-手机找回)
	 * 
	 * @param account
	 *            用户帐号（手机号码或用户帐号）
	 * @param l
	 *            返回结果回调
	 *            
	 */
	public void queryPassPortMobile(final String account, final ResetPwdListener l) {
		RSPRequestParams params = new RSPRequestParams();
		params.signPut("account", account);
		RSPHttpUtil.post("http://security.platform.example/api/%s/%s/querypassportmobile", params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				super.onSuccess(statusCode, headers, responseBody);
				try {
					String response = new String(responseBody, "UTF-8");
					LogUtil.d(TAG, "queryPassPortMobile + is " + response);
					JSONObject result = new JSONObject(response);
					int code = result.getInt("code");
					if (code == 1) {
						int bindState = result.getInt("bindState");
						if (bindState == 1) {
							sendSmsCode(account, l);
						} else {
							if (l != null) {
								l.result(-1);
							}
							SnailUtil.showToast("您的账号尚未绑定手机！");
						}
					} else {
						String msg = result.getString("message");
						if (!TextUtils.isEmpty(msg)) {
							SnailUtil.showToast(msg);
						}

						if (l != null) {
							l.result(-1);
						}
					}
				} catch (Exception e) {
					if (l != null) {
						l.result(-1);
					}
					SnailUtil.showToast("服务器返回数据异常");
					LogUtil.e(TAG, e.getMessage(), e.getCause());
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				if (l != null) {
					l.result(-1);
				}
				SnailUtil.showToast("网络连接异常");
				LogUtil.e(TAG, "queryPassPortMobile error is " + error.getMessage(),
						error);
			}
		});
	}
	
	/**
	 * 发送通行证绑定手机的短信验证码(用于找回密码-手机找回)
	 * 
	 * @param account
	 *            用户帐号（手机号码或用户帐号）
	 * @param l
	 *            返回结果回调
	 */
	public void sendSmsCode(final String account, final ResetPwdListener l) {
		RSPRequestParams params = new RSPRequestParams();
		params.signPut("account", account);
		RSPHttpUtil.post("http://security.platform.example/api/%s/%s/sendsmscode", params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				super.onSuccess(statusCode, headers, responseBody);
				try {
					String response = new String(responseBody, "UTF-8");
					LogUtil.d(TAG, "sendSmsCode + is " + response);
					JSONObject result = new JSONObject(response);
					int code = result.getInt("code");
					if (code == 1) {
						if (l != null) {
							l.result(0);
						}
					} else {
						String msg = result.getString("message");
						if (!TextUtils.isEmpty(msg)) {
							SnailUtil.showToast(msg);
						}

						if (l != null) {
							l.result(-1);
						}
					}
				} catch (Exception e) {
					if (l != null) {
						l.result(-1);
					}
					SnailUtil.showToast("服务器返回数据异常");
					LogUtil.e(TAG, e.getMessage(), e.getCause());
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				if (l != null) {
					l.result(-1);
				}
				SnailUtil.showToast("网络连接异常");
				LogUtil.e(TAG, "sendSmsCode error is " + error.getMessage(), error);
			}
		});
	}
	
	/**
	 * 通过用户帐号和短信验证码重置密码，结果通过回调返回：0成功，-1失败。
	 * 
	 * @param account
	 *            用户帐号
	 * @param smsCode
	 *            验证码
	 * @param newPassword
	 *            新密码
	 * @param l
	 *            返回结果回调
	 *            
	 */
	public void resetPassword(final String account, final String smsCode,
			final String newPassword, final ResetPwdListener l) {

		RSPRequestParams params = new RSPRequestParams();
		params.signPut("account", account);
		params.signPut("newPassword", RSPHttpUtil.getEncodeStr(newPassword));
		params.signPut("smscode", smsCode);

		RSPHttpUtil.post("http://security.platform.example/api/%s/%s/resetpassword", params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				super.onSuccess(statusCode, headers, responseBody);
				try {
					String response = new String(responseBody, "UTF-8");
					LogUtil.d(TAG, "resetPassword + is " + response);
					JSONObject result = new JSONObject(response);
					int code = result.getInt("code");
					if (code == 1) {
						// 保存用户账号和密码
						saveAccountArray(account,
								MD5.encrypt(newPassword));
						if (l != null) {
							l.result(0);
						}
					} else {
						if (l != null) {
							l.result(-1);
						}

						String msg = result.getString("message");
						if (!TextUtils.isEmpty(msg)) {
							SnailUtil.showToast(msg);
						}
					}
				} catch (Exception e) {
					if (l != null) {
						l.result(-1);
					}
					SnailUtil.showToast("服务器返回数据异常");
					LogUtil.e(TAG, e.getMessage(), e.getCause());
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				if (l != null) {
					l.result(-1);
				}
				SnailUtil.showToast("网络连接异常");
				LogUtil.e(TAG, "resetPassword error is " + error.getMessage(), error);
			}
		});
	}

	/**
	 * Code 0 maps to onSuccess and any other code to onFailure; with no listener set the call does
	 * nothing.
	 */
	public void setGetLiftResult(int code) {
		if (code == 0) {
			if (getLiftListener != null) {
				getLiftListener.onSuccess();
			}
		} else {
			if (getLiftListener != null) {
				getLiftListener.onFailure();
			}
		}
	}

}
