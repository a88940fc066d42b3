/*
 * Caches the role records returned after login in one shared instance, as an array of string maps
 * with one map per row. initData fills the cache and replaces any earlier contents, getRoleMap
 * reads it, and clear empties it.
 */
package com.tortetro.sdkcore.aas.model;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 登录后获取到可用角色信息缓存
 */
public class LoginRole {

    private HashMap<String, String>[] mapData;

    private static LoginRole me;

    public static synchronized LoginRole getInstance() {
        if (me == null) {
            me = new LoginRole();
        }

        return me;
    }

    private LoginRole(){
    }

    /**
     * Pairs each column name in key with the same-index cell of every data row; e.g. key
     * ["id","name"] and data [["1","a"]] give [{id=1, name=a}]. If key is empty the cache stays
     * null, even when data has rows.
     */
    public void initData(JSONArray data, JSONArray key) throws JSONException {
        mapData = null;

        if (key.length() > 0) {
            mapData = new HashMap[data.length()];
            for (int i = 0; i < data.length(); ++i) {
                mapData[i] = new HashMap<String, String>();
            }

            for (int i = 0; i < key.length(); ++i) {
                for (int j = 0; j < data.length(); ++j) {
                    mapData[j].put(key.getString(i), data.getJSONArray(j).getString(i));
                }
            }
        }
    }

    public HashMap<String, String>[] getRoleMap() {
        return mapData;
    }

    public void clear() {
        mapData = null;
    }
}
