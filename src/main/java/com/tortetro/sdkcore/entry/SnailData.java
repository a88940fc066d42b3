/*
 * Keeps app-wide settings in one shared instance: app ids and key, a context, screen orientation,
 * an announcement count, an activation URL, a channel id, and a map of server feature configs
 * keyed by cFuncName. setConfigData fills that map one entry at a time. The is...Open checks and
 * getHotLine read the map and fall back to fixed defaults when the map or the entry is absent. The
 * login id and session id are not held here; they are read from stored preferences and decrypted
 * on every call.
 */
package com.tortetro.sdkcore.entry;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.text.TextUtils;

import com.tortetro.sdkcore.util.Codecs;
import com.tortetro.sdkcore.util.ShareUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Snail接入应用必传数据
 */
public class SnailData {
    private int appId;
    private int platformAppId;
    private String appKey;
    private Context context;
    /**
     * Static, so every caller shares it and it outlives a rebuilt instance; it starts as portrait.
     */
    public static int sOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    private int announcementNum;
    /**
     * Public, and null until the first setConfigData call.
     */
    public Map<String, ConfigData> configMap;
    private static SnailData snailData = null;
    private String activeUrl;//激活码激活的URL
    private AppChannelId acId;
    private SnailData(){
    }
    
    public static synchronized SnailData getInstance() {
        if (snailData == null) {
            snailData = new SnailData();
        }
        return snailData;
    }
    /**
     * Always false; configMap is not consulted.
     */
    public boolean isFreeFlowOpen() {
        return false;
    }
    
    public boolean isTradeOpen(){
        // A feature counts as open only when its entry exists and has cStatus 1; any other status,
        // or no entry, means closed.
        if (configMap != null && configMap.containsKey("tradeonfloat"))
            return configMap.get("tradeonfloat").cStatus == 1;
        else
            return false;
    }
    
    /**
     * Unlike the other switches, a missing map or a missing payonfloat entry means payment is
     * open.
     */
    public boolean isPayOpen() {
        if (configMap != null && configMap.containsKey("payonfloat"))
            return configMap.get("payonfloat").cStatus == 1;
        else
            return true;
    }

    public boolean isGiftPacksOpen() {
        if (configMap != null && configMap.containsKey("giftpacks"))
            return configMap.get("giftpacks").cStatus == 1;
        else
            return false;
    }

    public String getHotLine() {
        // Returns the raw sConf text of the hotline entry, or the fixed placeholder number when
        // there is none.
        return (configMap != null && configMap.containsKey("hotline")) ?
            configMap.get("hotline").sConf : "000-00000000";
    }

    public boolean isActivationCodeOpen() {
        if (configMap != null && configMap.containsKey("activationcode"))
            return configMap.get("activationcode").cStatus == 1;
        else
            return false;
    }
    
    public String getActiveUrl(){
        return activeUrl;
    }

    public void setActiveUrl(String activeUrl) {
        this.activeUrl = activeUrl;
    }

    public class ConfigData {
        //参数字符编号
        public String cFuncName;
        //数字编号
        public String sFuncName;
        //包名id串
        public String sAppIds;
        //参数类型
        public String cType;
        //参数配置信息
        public String sConf;
        //参数状态
        public int cStatus;
        //平台id
        public Integer iPlatformId;
    }
    
    public int getAppId() {
        return appId;
    }

    public int getPlatformAppId() {
        return platformAppId;
    }
    
    public void setAppId(int appId) {
        this.appId = appId;
    }

    public void setPlatformAppId(int platformAppId) {
        this.platformAppId = platformAppId;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }
    
    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
    
    /**
     * Reads the value stored under "u_d" and decrypts it with a fixed key. A missing or empty
     * value yields "" rather than null.
     */
    public String getLoginUin(Context context) {
        String encodeUid = ShareUtil.read(context, "u_d", null);
        if (!TextUtils.isEmpty(encodeUid)) {
            return Codecs.aesDecryptHex(encodeUid, "SnAiLl234567890l");
        } else {
            return "";
        }
    }
    
    /**
     * Works like getLoginUin, but for the session id stored under "s_i".
     */
    public String getSessionId(Context context) {
        String encodeSessionId = ShareUtil.read(context, "s_i", null);
        if (!TextUtils.isEmpty(encodeSessionId)) {
            return Codecs.aesDecryptHex(encodeSessionId, "SnAiLl234567890l");
        } else {
            return "";
        }
    }
    
    public void setScreenOrientation(int orientation){
        sOrientation = orientation;
    }
    
    public int getScreenOrientation(){
        return sOrientation;
    }
    
    /**
     * Only plain and sensor landscape count; reverse or user landscape modes return false.
     */
    public boolean islandscape(){
        if(sOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                || sOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
            return true;
        } else {
        return false;
        }
    }

    public int getAnnouncementNum() {
        return announcementNum;
    }

    public void setAnnouncementNum(int code) {
        this.announcementNum = code;
    }

    /**
     * 获取配置信息
     *
     * @param cFuncName 参数名
     * @return ConfigData
     */
    public ConfigData getConfigData(String cFuncName) {
        if (configMap != null && configMap.containsKey(cFuncName)) {
            return configMap.get(cFuncName);
        } else {
            return null;
        }
    }

    /**
     * 保存参数列表信息
     *
     * @param map ConfigData's map
     */
    public void setConfigData(Map<String, String> map) {
        // Expects string values from a parsed config row. cFuncName and cStatus are required: a
        // missing cFuncName throws NullPointerException on trim, and a non-numeric cStatus throws
        // NumberFormatException. A blank or malformed iPlatformId just becomes null.
        ConfigData data = new ConfigData();
        data.cFuncName = map.get("cFuncName").trim();
        data.sFuncName = map.get("sFuncName");
        data.sAppIds = map.get("sAppIds");
        data.cType = map.get("cType");
        data.sConf = map.get("sConf");
        data.cStatus = Integer.parseInt(map.get("cStatus"));
        String platformId = map.get("iPlatformId");
        try {
            data.iPlatformId = platformId == null ? null : Integer.valueOf(platformId.trim());
        } catch (NumberFormatException e) {
            data.iPlatformId = null;
        }

        // The map is also rebuilt when it is empty. An entry with the same cFuncName replaces the
        // earlier one.
        if (configMap == null || configMap.size() == 0) {
            configMap = new HashMap<String, ConfigData>();
        }
        configMap.put(data.cFuncName, data);
    }
    
    /**
     * Holds the channel id and a flag that turns true once setAppCId has run.
     */
    private class AppChannelId {
        private String id;
        private boolean isRead;
    }
    
    public void setAppCId(String id) {
        if (acId == null) {
            acId = new AppChannelId();
        }
            acId.id = id;
            acId.isRead = true;
    }
    
    /**
     * True until setAppCId has been called once.
     */
    public boolean needReadAppCId() {
        if (acId == null) {
            return true;
        } else {
            return !acId.isRead;
        }
    }
    /**
     * Throws when setAppCId was never called, so callers should check needReadAppCId first.
     */
    public String getAppCId() {
        if (acId == null) {
            throw new NullPointerException("you need set Id");
        }
        return acId.id;
    }
}
