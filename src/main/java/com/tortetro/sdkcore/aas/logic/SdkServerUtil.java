/*
 * Wraps the SDK's calls to the platform server: app-key checks at startup, login and role lookup,
 * activation state, logout, random registration, feedback and order submission. It also holds
 * helpers that work out the channel, the platform id and request signatures. Most calls build
 * RequestParams from values held in the SnailData and LoginDispatcher singletons and send them
 * through AsyncHttpClient. They then parse a JSON reply whose "code" of 0 means success and route
 * the result to a listener or to MiscCallbackListener. verifyAppInfo and verifyLogin instead block
 * on HttpUtil and finish by writing the shared INIT_STATE flag. On login, the returned identity is
 * stored, then for the GAME type either roles are fetched or the account itself stands in as the
 * role.
 */
package com.tortetro.sdkcore.aas.logic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.text.TextUtils;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.snail.statistics.SnailStatistics;
import com.tortetro.sdkcore.aas.model.LoginRole;
import com.tortetro.sdkcore.entry.SnailData;
import com.tortetro.sdkcore.model.SnailOrdinaryListener;
import com.tortetro.sdkcore.open.MiscCallbackListener;
import com.tortetro.sdkcore.open.OnActiveResultListener;
import com.tortetro.sdkcore.open.RoleIdentityListener;
import com.tortetro.sdkcore.open.SDKType;
import com.tortetro.sdkcore.util.Const;
import com.tortetro.sdkcore.util.HttpUtil;
import com.tortetro.sdkcore.util.LogUtil;
import com.tortetro.sdkcore.util.MD5;
import com.tortetro.sdkcore.util.ShareUtil;
import com.tortetro.sdkcore.util.SnailUtil;
import com.tortetro.sdkcore.util.StoreFileUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK 对接server端的工具类
 */
public class SdkServerUtil {
    public static final String TAG = "SdkServerUtil";
    /**
     * Request code passed to startActivityForResult in submitOrder; the activity's
     * onActivityResult must match this value to pick up the payment result.
     */
    public static final int SNAIL_PAY_ACTIVITY_REQUESTCODE = 1000;
    /**
     * Shared, unsynchronized init flag. It stays 0 until verifyAppInfo finishes. It becomes 1 when
     * the key check passes with no saved login, or in verifyLogin's finally block when a login
     * existed. It becomes -1 when the key check fails or throws.
     */
    public static byte INIT_STATE = 0; // 0 为未初始化状态 1初始化成功 -1 初始化失败

    /**
     * Blocks the calling thread on a GET carrying the configured app id and key. A reply whose
     * "val" is 1 marks the key as checked under the preference "i_s". If a login is already saved,
     * verifyLogin revalidates it and sets INIT_STATE itself; otherwise INIT_STATE becomes 1 here.
     * Any other val, a network error or unparsable JSON leaves INIT_STATE at -1.
     */
    public static void verifyAppInfo(Context context) {
        StringBuffer data = new StringBuffer();
        data.append("http://api.platform.example/store/platform/sdk/appkey/exist").append("?").append("nAppId").append("=").append(SnailData.getInstance().getAppId())
                .append("&").append("cAppkey").append("=").append(SnailData.getInstance().getAppKey());
        try {
            LogUtil.d("TAG", "url is " + data.toString());
            String result = HttpUtil.sendGetRequest(data.toString());
            LogUtil.d("TAG", "init result is" + result);
            JSONObject json = new JSONObject(result);
            // getInt throws when "val" is missing or not numeric. That lands in the catch and
            // gives -1, the same as an explicit mismatch.
            if (json.getInt("val") == 1) {
                ShareUtil.save(context, "i_s", true);
                LoginDispatcher dispatcher = LoginDispatcher.getInstance();
                // With a saved login, INIT_STATE is not written here. verifyLogin's finally block
                // sets it to 1 even when that session turns out to be invalid.
                if (dispatcher.isLogin()) {
                    verifyLogin(context);
                } else {
                    ShareUtil.save(context, "i_s", true);
                    INIT_STATE = 1; // 初始化成功
                }
            } else {
                INIT_STATE = -1;  //初始化失败
            }
        } catch (Exception e) {
            e.printStackTrace();
            INIT_STATE = -1;  //初始化失败
        }
    }

    /**
     * Asks the server whether the logged-in user still needs activation, sending app id, uid,
     * session id and cOs "1". The listener receives exactly one callback. needActive fires only
     * when code is 0, val is false and item.cActiveUrl is non-empty. Every other outcome calls
     * unwantedActive, including a non-zero code, HTTP failure and a missing field. A failed check
     * therefore never holds the user at activation.
     */
    public static void getActiveState(final OnActiveResultListener listener) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("nAppId", String.valueOf(SnailData.getInstance().getAppId()));
        params.put("nUserId", LoginDispatcher.getInstance().getUid());
        params.put("cIdentity", LoginDispatcher.getInstance().getSessionId());
        params.put("cOs", "1");
        LogUtil.d("TAG", "getActiveState params is " + params.toString());
        client.get("http://api.platform.example/store/platform/sdk/user/active", params,new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onSuccess(statusCode, headers, responseBody);
                LogUtil.d("TAG", "getActiveState result is " + new String(responseBody));
                try {
                    String response=new String(responseBody,"UTF-8");
                    JSONObject json = new JSONObject(response);
                    int code = json.getInt("code");
                    if (code == 0) {
//					val==true 表示已经激活，无需再重复激活
                        if (json.getBoolean("val")) {
//							不需要激活
                            listener.unwantedActive();
                        } else {
                            // getJSONObject and getString throw when item or cActiveUrl is absent,
                            // and the catch turns that into unwantedActive.
                            JSONObject item = json.getJSONObject("item");
                            String url = item.getString("cActiveUrl");
                            if (TextUtils.isEmpty(url)) {
                                listener.unwantedActive();
                            } else {
                                // Stored before needActive fires, so the URL is already in
                                // SnailData when the listener runs.
                                SnailData.getInstance().setActiveUrl(url);
                                listener.needActive();
                            }
                        }
                    } else {
                        listener.unwantedActive();
                    }
                } catch (Exception e) {
                    LogUtil.e("TAG", e.getMessage(), e);
                    listener.unwantedActive();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                LogUtil.e("TAG", error.getMessage(), error);
                listener.unwantedActive();
            }
        });
    }

    /**
     * For the GAME type the channel comes from StoreFileUtil, falling back to "630" when that is
     * null or empty, so GAME never yields an empty channel. Every other type reads the preference
     * "c_f_l" with "" as default, so the result can be empty there.
     */
    public static String getChannel(Context context) {
        String cChannel = "";
        if (Const.curSDKType == SDKType.GAME) {
            cChannel = StoreFileUtil.getChannel() ;
            if (TextUtils.isEmpty(cChannel)) {
                cChannel = "630";
            }
        } else {
            cChannel = ShareUtil.read(context, "c_f_l", "");
        }
        return cChannel;
    }
    /**
     * The O2O type always reports "6". Other types use StoreFileUtil's platform id, or "36" when
     * that is null or empty. login sends the result as iPlatformId.
     */
    public static String getPlatformId() {
        if (Const.curSDKType == SDKType.O2O) {
            return "6";
        } else {
            String pId = StoreFileUtil.getPlatformId();
            if (TextUtils.isEmpty(pId)) {
                return "36";
            } else {
                return pId;
            }
        }
    }
    /**
     * Posts the session to the login endpoint with device identifiers and an sExtend JSON blob. On
     * code 0 it replaces the dispatcher's uid and session ids with the server's nUserId and
     * cIdentity and stores nickname and photo. Errors go through loginCallBack: a server code with
     * its msg shown as a toast, -17 when the reply cannot be parsed, and -16 when the request
     * fails. Success never calls loginCallBack; it continues through getRoleData or
     * dispatcher.forwardTo.
     */
    public static void login(final Context context,
                      String account, String userId,
                      int appId, String sessionId, final LoginCallbackListener l) {
        final LoginDispatcher dispatcher = LoginDispatcher.getInstance();
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();

        params.put("nUserId", userId);
        params.put("nAppId",appId + "");
        params.put("cSessionId", sessionId);
        params.put("cImei", SnailUtil.getCIMEI(context));
        params.put("uuid", dispatcher.getUUID());
        params.put("cLoginType", "1");

        // sExtend 部分参数
        JSONObject sExtend = new JSONObject();
        // A JSONException while filling sExtend is only logged. Whatever keys were added before it
        // are still sent, and the request goes out regardless.
        try {
            sExtend.put("cMacAddr", SnailUtil.getMacAddress(context));
            sExtend.put("cChannel", getChannel(context));
            String cAppChannel = getAppChannel(context);
            // cAppChannel goes both inside sExtend and as a top-level parameter, and only when
            // getAppChannel returns a non-empty value; otherwise neither copy is sent.
            if (!TextUtils.isEmpty(cAppChannel)) {
                LogUtil.d("TAG", "login appchannel is "+cAppChannel);
                sExtend.put("cAppChannel", cAppChannel);
                params.put("cAppChannel", cAppChannel);
            }
            sExtend.put("cOs", "Android" + Build.VERSION.RELEASE);
            sExtend.put("cPhoneModel", Build.MODEL);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        params.put("sExtend", sExtend.toString());
        params.put("cChannel", getChannel(context));
        params.put("iPlatformId", getPlatformId());
        params.put("cPlatformVersion", StoreFileUtil.getPlatformVersion());
        // A fixed literal, not read from any build setting.
        params.put("cSdkVersion", "1.4.0");
        LogUtil.d("TAG", "islogin params is " + params.toString());
        client.post("http://api.platform.example/store/platform/sdk/login", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String response = new String(responseBody,"UTF-8");
                    LogUtil.d("TAG", "islogin result is " + response);
                    JSONObject json = new JSONObject(response);
                    int code = json.getInt("code");
                    if (code == 0) {

                        LoginDispatcher dispatcher = LoginDispatcher
                                .getInstance();

                        JSONObject item = json.getJSONObject("item");
                        String uid = item.getString("nUserId");
                        String sessionId = item.getString("cIdentity");

                        // getRoleData, which may run next, reads uid and session back from the
                        // dispatcher for its request, so these saves must happen before that call.
                        dispatcher.saveUid(uid);
                        dispatcher.saveSessionId(sessionId);
                        // The same cIdentity is saved both as the session id and as the SSO
                        // session id.
                        dispatcher.saveSsoSessionId(sessionId);
                        dispatcher.saveNickName(item.getString("sNickName"));
                        dispatcher.savePhoto(item.getString("cPhoto"));

                        // 采集登录日志
                        if (SnailLog.loginStartTime != 0) {
                            long actTime = System.currentTimeMillis() - SnailLog.loginStartTime;
                            SnailLog.collectLogin(context, actTime, 1);
                            ShareUtil.save(context, "login_time",
                                    System.currentTimeMillis());
                            SnailLog.loginStartTime = 0;
                        }
                        // 判断登录是否有角色,有角色时val=true

                        if (Const.curSDKType == SDKType.GAME) {
                            // getBoolean throws when val is absent, which the catch reports as
                            // -17.
                            boolean val = json.getBoolean("val");
                            if (val) {
                                // getRoleData gets l and finishes through l.forwardTo, not
                                // dispatcher.forwardTo.
                                getRoleData(context, l);
                            } else {
                                // Without roles, the account's own uid and session are saved as
                                // the role identity before forwarding, so the role fields are
                                // filled. Non-GAME types forward without touching role data.
                                dispatcher.saveRoleUserId(uid);
                                dispatcher.saveRoleSession(sessionId);
                                dispatcher.forwardTo();
                            }
                        } else {
                            dispatcher.forwardTo();
                        }

                    } else {
                        // The server's msg is shown and its code is passed through unchanged as
                        // the error.
                        SnailUtil.showToast(json.getString("msg"));
                        loginCallBack(context, l, code);
                    }
                } catch (Exception e) {
                    LogUtil.e("TAG", "login error " + e.getMessage(), e);
                    SnailUtil.showToast("登录验证出现异常");

                    loginCallBack(context, l, -17);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                LogUtil.e("TAG", "login error " + error.getMessage(), error);
                SnailUtil.showToast("无法连接验证服务器");
                loginCallBack(context, l, -16);
            }
        });
    }

    /**
     * 获取角色信息
     */
    public static void getRoleData(final Context context, final LoginCallbackListener l) {
        // Fetches the role list for the current session, sending app id, session, uid, media id as
        // channelId, app version, statistics device UUID and vendor. Code 0 with a list loads
        // list.data and list.header into LoginRole and forwards. Code 0 without a list, and code
        // 9007, forward with no roles. Other codes, parse errors (-17) and connection failures
        // (-16) go to loginCallBack. l may be null: forwardTo is skipped then, and loginCallBack
        // ignores it.
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        LoginDispatcher dispatcher = LoginDispatcher.getInstance();
        SnailData snailData =SnailData.getInstance();
        params.put("nAppId", snailData.getAppId() + "");
        params.put("cIdentity", dispatcher.getSessionId());
        params.put("nUserId", dispatcher.getUid());
        params.put("channelId",
                dispatcher.getMeidaID());
        params.put("prodVersion", SnailUtil.getAppVersion(context));
        params.put("deviceId", SnailStatistics.getDeviceUUID(context));
        params.put("vendor", getVendor(context));
        LogUtil.d("TAG", "getRoleData params is " + params.toString());
        client.get("http://api.platform.example/store/platform/sdk/user/role", params,new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onSuccess(statusCode, headers, responseBody);
                try {
                    String response = new String(responseBody,"UTF-8");
                    LogUtil.d("TAG", "getRoleData result is " + response);
                    JSONObject json = new JSONObject(response);
                    int code = json.getInt("code");
                    LoginRole loginRole = LoginRole.getInstance();
                    // The shared LoginRole is emptied as soon as the code is read and before
                    // branching, so a failed or role-less reply never leaves an earlier account's
                    // roles behind.
                    loginRole.clear();
                    if (code == 0) {
                        // optJSONObject returns null instead of throwing when "list" is missing or
                        // not an object, which selects the no-roles branch.
                        JSONObject list = json.optJSONObject("list");
                        if (list == null) {
                            if (l != null) {
                                l.forwardTo();
                            }
                        } else {
                            // Either array missing throws, and the catch reports -17. The roles
                            // were already cleared by then.
                            loginRole.initData(
                                    list.getJSONArray("data"),
                                    list.getJSONArray("header"));
                            if (l != null) {
                                l.forwardTo();
                            }
                        }
                    } else if (code == 9007) {
                        if (l != null) {
                            l.forwardTo();
                        }
                    } else {
                        loginCallBack(context, l, code);
                    }
                } catch (Exception e) {
                    LogUtil.e("TAG", e.getMessage(), e);
                    SnailUtil.showToast("角色验证出现异常");
                    loginCallBack(context, l, -17);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                LogUtil.e("TAG", error.getMessage(), error);
                SnailUtil.showToast("无法连接验证角色服务器");
                loginCallBack(context, l, -16);
            }
        });
    }

    /**
     * Exchanges a chosen role user id for that role's credentials. On code 0 the listener gets 0
     * and a four-element array ordered nUserId, cSessionId, sNickname, cPhoto, which is the order
     * gameLoginByTeam reads at indices 0 to 3. Any other code is passed through with null data.
     * Parse errors give -7 and connection failures give -16, both with null data.
     */
    public static void getRoleIdentity(String nRoleUserId, final RoleIdentityListener listener){
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("nAppId", SnailData.getInstance().getAppId() + "");
        params.put("cIdentity", LoginDispatcher.getInstance().getSessionId());
        params.put("nUserId", LoginDispatcher.getInstance().getUid());
        params.put("nRoleUserId", nRoleUserId);

        LogUtil.d(TAG, "getRoleIdentity data is " + params.toString());
        client.post("http://api.platform.example/store/platform/sdk/user/role/identity", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String response = new String(responseBody,"UTF-8");
                    LogUtil.d("TAG", "getRoleIdentity result is " + response);
                    JSONObject json = new JSONObject(response);
                    int code = json.getInt("code");
                    if (code == 0) {
                        // Any missing field throws before the array is built, so the listener
                        // never receives a partly filled array; it gets -7 instead.
                        JSONObject item = json.getJSONObject("item");
                        String[] data = new String[]{
                                item.getString("nUserId"),
                                item.getString("cSessionId"),
                                item.getString("sNickname"),
                                item.getString("cPhoto")
                        };
                        listener.result(0, data);
                    } else {
                        listener.result(code, null);
                    }
                } catch (Exception e) {
                    LogUtil.e("TAG", "login error " + e.getMessage(), e);
                    listener.result(-7, null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                LogUtil.e("TAG", "login error " + error.getMessage(), error);
                listener.result(-16, null);
            }
        });
    }

    /**
     * 登入sdk，设置角色登录信息
     */
    public static void gameLoginDefault(Context context){
        // Finishes login with the account itself as the role. It copies the account uid and
        // session into the role fields. It reports 0 and records login and enter events only when
        // uid, session, role user id and role session all read back non-empty; otherwise the flow
        // ends with -3.
        LoginDispatcher mDispatcher = LoginDispatcher.getInstance();
        mDispatcher.saveRoleUserId(mDispatcher.getUid());
        mDispatcher.saveRoleSession(mDispatcher.getSessionId());
        if (!TextUtils.isEmpty(mDispatcher.getUid())
                && !TextUtils.isEmpty(mDispatcher.getSessionId())
                && !TextUtils.isEmpty(mDispatcher.getRoleUserId())
                && !TextUtils.isEmpty(mDispatcher.getRoleSession())) {
            MiscCallbackListener.finishLoginProcess(0);
            // The duration passed here is 0, unlike the measured time that login records.
            SnailLog.collectLogin(context, 0, 1);
            SnailLog.collectEnter(context,
                    SnailData.getInstance().getAppId(),
                    mDispatcher.getSessionId(),
                    mDispatcher.getUid());
        } else {
            MiscCallbackListener
                    .finishLoginProcess(-3);

        }
    }


    /**
     * 选择角色后，登入sdk
     * @param code 返回码 0为成功，其他值直接作为登录结果回调
     * @param data 角色信息  数组格式:sId,sSession,sName,sIconUrl
     * */
    public static void gameLoginByTeam(int code,String[] data,Context context){
        // A non-zero code ends the login flow with that code before data is read, so data may be
        // null in that case. With code 0, data must hold at least four entries in
        // getRoleIdentity's order, or indexing throws ArrayIndexOutOfBoundsException.
        if(code!=0){
            MiscCallbackListener.finishLoginProcess(code);
            return;
        }

        LoginDispatcher mDispatcher = LoginDispatcher.getInstance();
        // These overwrite the role fields, and also the nickname and photo that login saved, with
        // the chosen role's values.
        mDispatcher.saveRoleUserId(data[0]);
        mDispatcher.saveRoleSession(data[1]);
        mDispatcher.saveNickName(data[2]);
        mDispatcher.savePhoto(data[3]);
        // The account uid and session from login must still be present. An empty role session from
        // the server, for example, ends the flow with -3 rather than 0.
        if (!TextUtils.isEmpty(mDispatcher.getUid())
                && !TextUtils.isEmpty(mDispatcher.getSessionId())
                && !TextUtils.isEmpty(mDispatcher.getRoleUserId())
                && !TextUtils.isEmpty(mDispatcher.getRoleSession())) {
            MiscCallbackListener.finishLoginProcess(0);
            SnailLog.collectLogin(context, 0, 1);
            SnailLog.collectEnter(context,
                    SnailData.getInstance().getAppId(),
                    mDispatcher.getSessionId(),
                    mDispatcher.getUid());
        } else {
            MiscCallbackListener
                    .finishLoginProcess(-3);

        }
    }

    /**
     * 回调客户端登录状态 errorCode 0为成功 ，其他失败
     */
    private static void loginCallBack(Context context, LoginCallbackListener l,
                                      int errorCode) {
        // The boolean preference "o_k" picks the overload of end: when true, only the error code
        // is passed; otherwise end(0, errorCode) is called. Nothing happens when l is null.
        if (l != null) {
            if (ShareUtil.read(context, "o_k", false)) {
                l.end(errorCode);
            } else {
                l.end(0, errorCode);
            }
        }
    }

    /**
     * logout移除登录凭证
     *
     * @param context
     */
    public static void logout(Context context) {
        // Sends a logout request built from SnailData's stored uin and session plus the dispatcher
        // UUID. The reply is only logged, whether it succeeds or fails.
        AsyncHttpClient client = new AsyncHttpClient();
        SnailData snailData  = SnailData.getInstance();
        RequestParams params = new RequestParams();
        params.put("nUserId", snailData.getLoginUin(context));
        params.put("nAppId", snailData.getAppId() + "");
        params.put("cIdentity", snailData.getSessionId(context));
        params.put("uuid", LoginDispatcher.getInstance().getUUID());
        LogUtil.d("TAG", "logout params is " +params.toString());
        client.post("http://api.platform.example/store/platform/sdk/user/logout", params,new AsyncHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                LogUtil.d("TAG", "logout result is "+ new String(responseBody));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                LogUtil.e("TAG", "logout error is " + error.getMessage(), error);
            }
        });

        // These clears run as soon as post() returns, without waiting for the reply. The stored
        // credential keys are therefore removed locally even when the server call fails.
        ShareUtil.clear(context, "i_em");
        ShareUtil.clear(context, "c_p");
        ShareUtil.clear(context, "n_n");
        ShareUtil.clear(context, "t_k");
        ShareUtil.clear(context, "s_i");
        ShareUtil.clear(context, "sso_s_i");
        ShareUtil.clear(context, "u_d");
        ShareUtil.clear(context, "sso");
    }

    /**
     * Shows the dispatcher's display alias in the given view; like any TextView update, it must
     * run on the UI thread.
     */
    public static void setAccount(TextView account) {
        account.setText(LoginDispatcher.getInstance().getShowAlias());
    }

    /**
     * Blocks the calling thread on a post of the saved uin, app id and session, passing 5000 and
     * 10000 as HttpUtil timeouts. Code 0 replaces the saved session id with the value in "val". A
     * non-zero code or any exception wipes stored login data through clearLoginData. The finally
     * block sets INIT_STATE to 1 in every case, so initialization counts as done whether or not
     * the session survived.
     */
    public static void verifyLogin(final Context context) {
        SnailData snailData = SnailData.getInstance();
        StringBuilder data = new StringBuilder();
        // Pairs are joined by hand as key=value with "&" and no encoding, so values are sent
        // exactly as stored.
        data.append("nUserId").append("=").append(snailData.getLoginUin(context)).append("&");
        data.append("nAppId").append("=").append(snailData.getAppId()).append("&");
        data.append("cSessionId").append("=").append(snailData.getSessionId(context));
        LogUtil.d("TAG", "verify login params is " + data.toString());
        try {
            String result = HttpUtil.sendPostRequestTime("http://api.platform.example/store/platform/sdk/online", data.toString(),5000, 10000);
            JSONObject json = new JSONObject(result);
            if (json.getInt("code") != 0) {
                clearLoginData(context);
            } else {
                String sessionId = json.getString("val");
                LoginDispatcher dispatcher = LoginDispatcher.getInstance();
                dispatcher.saveSessionId(sessionId);
                LogUtil.d("TAG", "app is already logined. go ahead.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            clearLoginData(context);
        } finally {
            INIT_STATE = 1; // 初始化成功
        }
    }

    /**
     * Returns SnailUtil's provider name, or "N/A" when it is null or empty, so the vendor
     * parameter sent by getRoleData and randomRegister is never blank.
     */
    public static String getVendor(Context context){
        String vendor = SnailUtil.getProviderName(context);
        if(TextUtils.isEmpty(vendor)){
            vendor = "N/A";
        }
        return vendor;
    }
    /**
     * 随机注册，获得用户凭证：用户名和密码
     */
    public static void randomRegister(final Context context,
                               final LoginCallbackListener l) {
        // Asks the server to create a random account, then logs in with it. On code 0 with a
        // non-empty passport and passwd, a toast tells the user to change the password and
        // generalLogin continues the login, not l. Missing credentials, a non-zero code, a
        // connection failure or a parse error all end with l.end(-18); only the parse-error path
        // also clears stored login data. l must be non-null, since every failure path calls it
        // directly.
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        int gid= SnailData.getInstance().getPlatformAppId();
        // A platform app id of 0 falls back to "36"; for example 0 sends "36", while 1234 sends
        // "1234".
        String gameId =  gid != 0 ?String.valueOf(gid) : "36";
        params.put("nAppId", gameId);
        params.put("channelId",
                LoginDispatcher.getInstance().getMeidaID());
        params.put("prodVersion", SnailUtil.getAppVersion(context));
        // The device id here comes from SnailUtil, whereas getRoleData uses
        // SnailStatistics.getDeviceUUID.
        params.put("deviceId", SnailUtil.getDeviceUUID(context));
        params.put("vendor", getVendor(context));
        LogUtil.d("RandomRegister", "RandomRegister data is"
                + params.toString());
        client.post("http://api.platform.example/store/platform/sdk/account/register", params, new AsyncHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onSuccess(statusCode, headers, responseBody);
                try {
                    String response =new String(responseBody,"UTF-8");
                    // 返回内容含明文密码，不写入日志
                    LogUtil.d("RandomRegister", "RandomRegister response received");
                    JSONObject json = new JSONObject(response);
                    if (json.getInt("code") == 0) {
                        JSONObject data = json.getJSONObject("item");
                        String passport = data.getString("passport");
                        String password = data.getString("passwd");
                        if (TextUtils.isEmpty(passport)
                                || TextUtils.isEmpty(password)) {
                            SnailUtil.showToast("获取账密失败");
                            l.end(-18);
                        } else {
                            LoginDispatcher dispatcher = LoginDispatcher.getInstance();
                            // Only the toast wording depends on the SDK type: STORE gets one
                            // message, every other type the other.
                            if (Const.curSDKType == SDKType.STORE) {
                                SnailUtil.showToast("您已成功注册，请尽快去个人中心修改密码！");
                            } else {
                                SnailUtil.showToast("您已成功注册，请尽快去用户中心修改密码！");
                            }

                            // Only the uppercase MD5 hex of the password is handed on, together
                            // with the passport and a true flag passed as is.
                            dispatcher.generalLogin(passport,
                                    MD5.encrypt(password).toUpperCase(),
                                    true);
                        }
                    } else {
                        SnailUtil.showToast("无法生成随机账号，请手动注册！");
                        l.end(-18);
                    }
                } catch (Exception e) {
                    LogUtil.e("TAG", e.getMessage(), e);
                    clearLoginData(context);
                    SnailUtil.showToast("服务器返回数据异常");
                    l.end(-18);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                LogUtil.e("RandomRegister", error.getMessage(), error);
                SnailUtil.showToast("无法连接服务器");
                l.end(-18);
            }
        });
    }

    /**
     * 提交反馈信息
     * 提交成功或失败
     */
    public static void feedBack(String text, String contact, final SnailOrdinaryListener listener) {
        // Posts feedback text and contact for the logged-in user, with an empty cExtend and
        // nFeedbackAppId set to the current app id. The listener gets 0 on success, the server's
        // code otherwise, -7 for an unreadable reply and -16 for a connection failure. listener
        // must be non-null.
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("nAppId", SnailData.getInstance().getAppId() + "");
        params.put("nUserId", LoginDispatcher.getInstance().getUid());
        params.put("cIdentity", LoginDispatcher.getInstance().getSessionId());
        params.put("sContext", text);
        params.put("sContact", contact);
        params.put("cExtend", "");
        params.put("nFeedbackAppId", SnailData.getInstance().getAppId()+"");
        LogUtil.d("TAG", "feedBack data is "+params.toString());
        client.post("http://api.platform.example/store/platform/center/user/feedback", params,new AsyncHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String response = new String(responseBody,"UTF-8");
                    LogUtil.d("TAG", "feedBack result is "+response);
                    JSONObject result = new JSONObject(response);
                    int code = result.getInt("code");
                    if (code == 0) {
                        listener.result(0);
                    } else {
                        listener.result(code);
                    }
                } catch (Exception e) {
                    LogUtil.w("TAG", e);
                    listener.result(-7);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                LogUtil.w("TAG", error);
                listener.result(-16);
            }
        });
    }

    /**
     * 提交订单，并支付
     *
     * @param activity
     * @param orderNum
     * @param goodId
     * @param goodName
     * @param goodNum
     * @param orderMoney
     * @param orderDesc
     */
    public static void submitOrder(final Activity activity, final String orderNum,
                            final String goodId, final String goodName, final int goodNum,
                            final int orderMoney, final String orderDesc) {
        // Registers the order with the server first, then launches payment. Only after code 0 and
        // an nOrderId in the reply does it start the payment activity by its action string, with
        // startActivityForResult and SNAIL_PAY_ACTIVITY_REQUESTCODE. The result then returns to
        // the given activity's onActivityResult. A server code, a parse error (-7) or a connection
        // failure (-16) ends the pay flow through MiscCallbackListener.finishPayProcess instead.
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("nUserId", LoginDispatcher.getInstance().getUid());
        params.put("cIdentity", LoginDispatcher.getInstance().getSessionId());
        params.put("nAppId", SnailData.getInstance().getAppId() + "");
        params.put("cOrderNum", orderNum);
        params.put("iGoodId", goodId);
        params.put("sGoodName", goodName);
        params.put("iGoodNum", goodNum + "");
        // iOriginalMoney is always "0"; only iOrderMoney carries the amount, in whatever unit the
        // caller passes.
        params.put("iOriginalMoney", "0");//原始价格
        params.put("iOrderMoney", orderMoney + "");
        params.put("sOrderDesc", orderDesc);

        LogUtil.d("TAG", " AppPayOrder params is "+params.toString());
        client.post("http://api.platform.example/store/platform/sdk/user/order", params,new AsyncHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String response = new String(responseBody,"UTF-8");
                    JSONObject result = new JSONObject(response);
                    int code = result.getInt("code");

                    if (code == 0) {
                        JSONObject item = result.getJSONObject("item");
                        long nOrderId = item.getLong("nOrderId");
                        LogUtil.d("TAG", "submitOrder get nOrderId is "
                                + nOrderId);
                        // Every extra is a string, including the numbers and the server's order
                        // id, and paymentType is fixed at "2". If no activity handles the action,
                        // startActivityForResult throws ActivityNotFoundException, which the catch
                        // turns into finishPayProcess(-7).
                        Intent intent = new Intent();
                        intent.setAction("com.tortetro.obox.OBOX_APP_PAY");
                        intent.putExtra("com.tortetro.oboxpay.gameId", SnailData
                                .getInstance().getAppId()
                                + "");
                        intent.putExtra("com.tortetro.oboxpay.appOrder", nOrderId
                                + "");
                        intent.putExtra("com.tortetro.oboxpay.goodOrder", orderNum);
                        intent.putExtra("com.tortetro.oboxpay.goodId", goodId);
                        intent.putExtra("com.tortetro.oboxpay.goodName", goodName);
                        intent.putExtra("com.tortetro.oboxpay.goodNum", goodNum + "");
                        intent.putExtra("com.tortetro.oboxpay.money", orderMoney + "");
                        intent.putExtra("com.tortetro.oboxpay.orderDesc", orderDesc);
                        intent.putExtra("com.tortetro.oboxpay.paymentType", "2");
                        activity.startActivityForResult(intent,
                                SNAIL_PAY_ACTIVITY_REQUESTCODE);
                    } else {
                        MiscCallbackListener.finishPayProcess(code);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    MiscCallbackListener.finishPayProcess(-7);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                LogUtil.d("TAG", "onFailure is "+statusCode);
                MiscCallbackListener.finishPayProcess(-16);
            }
        });
    }

    /**
     * Delegates to ShareUtil.clearLoginData. It runs when verifyLogin rejects or fails to check a
     * session, and on randomRegister's parse-error path.
     */
    public static void clearLoginData(Context context) {
        LogUtil.d("TAG", "verify login status failed. clear data");
        ShareUtil.clearLoginData(context);
    }

    /*
     * 获取appchannel，如果已经获取过，则直接读取缓存
     */

    public static String getAppChannel(Context context) {
        // When SnailData says a read is needed, it first tries the META-INF entry and returns it
        // if found. Otherwise it reads the first line of the asset file snailchannel.snail, caches
        // it with setAppCId and returns it. When no read is needed, the cached getAppCId value is
        // returned directly. If the asset cannot be opened, str keeps the "" from the META
        // attempt, so "" is cached and returned.
        LogUtil.d(TAG, "start get AppChannel");
        //判断是否需要重新读取，否则读取缓存
        if (SnailData.getInstance().needReadAppCId()) {
            //先尝试从META-INF获取渠道号
            String str = getAppChannelFromMETA(context);
            //如果能获取到，则直接返回，否则采用老方式获取
            if (!TextUtils.isEmpty(str)) {
                LogUtil.d(TAG, "get New AppC:" + str);
                return str;
            }

            /**
             * 旧的读取APPC机制,从assets中的snailchannel.snail文件读取
             */
            LogUtil.d(TAG, "start get old AppChannel");
            BufferedReader mIn = null;
            try {
                mIn = new BufferedReader(new InputStreamReader(context
                        .getAssets().open("snailchannel.snail")));
                // Only the first line is used. readLine returns null for an empty file, and that
                // null is then cached and returned; login treats it as empty through
                // TextUtils.isEmpty.
                str = mIn.readLine();
            } catch (Exception e) {
                LogUtil.w(TAG, "getAppChannel " + e.getMessage());
            } finally {
                // Closed in finally so the asset stream is released even when opening or reading
                // fails; close errors are only logged.
                if (mIn != null) {
                    try {
                        mIn.close();
                    } catch (Exception e) {
                        LogUtil.e(TAG,
                                "getAppChanne colse error " + e.getMessage());
                    }
                }
            }
            SnailData.getInstance().setAppCId(str);
            return str;
        }
        //读取SnailData 对应保存的AppChannel
        LogUtil.d(TAG, "get cache AppChannel");
        return SnailData.getInstance().getAppCId();
    }

    /**
     * 从apk的META-INF中以snailchannel_前缀的文件名读取渠道号
     *
     * @param context 系统上下文
     * @return 返回空字符串""时说明获取失败，需要采取其他方式获取
     */
    private static String getAppChannelFromMETA(Context context) {
        // Opens the installed APK at sourceDir as a zip and scans its entries for the first name
        // starting with the snailchannel_ prefix. The text after the prefix is the channel; for
        // example "META-INF/snailchannel_abc" gives "abc". The break keeps only the first match.
        // An IOException while opening or scanning yields "".
        String appChannel = "";
        ZipFile zipfile = null;

        //通过ApplicationInfo的sourceDir属性获取自己apk的存储路径
        ApplicationInfo appinfo = context.getApplicationInfo();
        String sourceDir = appinfo.sourceDir;
        LogUtil.d(TAG, "appInfo.sourceDir : " + sourceDir);
        String appChannelTag = "META-INF/snailchannel_";

        try {
            //获取zipfile实例，捕获异常抛出无法读取META信息的信号
            zipfile = new ZipFile(sourceDir);
            //获取所有子项信息
            Enumeration<? extends ZipEntry> entries = zipfile.entries();
            //遍历所有子项目
            while (entries.hasMoreElements()) {
                //获取指定子项目
                ZipEntry entry = entries.nextElement();
                //拿出该子项目名字
                String entryName = entry.getName();

                //判断名字是否满足snailchannel_xxx格式的命名方式
                if (entryName.startsWith(appChannelTag)) {
                    LogUtil.d(TAG, "find same snailchannel :" + entryName);
                    //去掉前缀，剩余部分即为渠道号
                    appChannel = entryName.replace(appChannelTag, "");
                    break;
                }
            }
        } catch (IOException e) {
            LogUtil.w(TAG, "getAppChannelFromMETA " + e.getMessage());
        } finally {
            // The zip is closed in finally so its file handle is released on both the found and
            // the failed path.
            try {
                if (zipfile != null) {
                    zipfile.close();
                }
            } catch (IOException e) {
                LogUtil.e(TAG, "getAppChannelFromMETA close " + e.getMessage());
            }
        }

        // Even an empty result is cached. getAppChannel then overwrites it with the asset value
        // when it falls back.
        SnailData.getInstance().setAppCId(appChannel);
        if (!TextUtils.isEmpty(appChannel)) {
            return appChannel;
        } else {
            LogUtil.d(TAG, "failed to get new AppC");
            return "";
        }

    }

    /**
     * 在参数串后追加签名KEY（Const.SIGN），用MD5加密后取小写值作为签名
     * @param data
     * @return 签名，data为空时返回""
     */
    public static String getSign(StringBuilder data){
        // Null or empty input returns "" and leaves the builder untouched. Otherwise the key is
        // appended to the caller's own builder in place, so the builder is changed afterwards.
        // Signing the same builder twice appends the key twice and gives a different signature.
        if(data==null || data.length()<=0){
            return "";
        }
        data.append(Const.SIGN);
        String encryptedData= MD5.encrypt(data.toString());
        return encryptedData.toLowerCase();
    }

}
