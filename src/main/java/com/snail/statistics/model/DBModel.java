package com.snail.statistics.model;

import com.snail.volley.Request;

import java.util.HashMap;
import java.util.Map;

public class DBModel {
    // id
    private int id = -1;

    // send url
    private String reqUrl = "";

    public static final String PostHead = "-";

    public DBModel(String requrl) {
        reqUrl = requrl;
    }

    public DBModel(String requrl, boolean isPost) {
        if (isPost) {
            this.reqUrl = PostHead + requrl;
        } else {
            this.reqUrl = requrl;
        }

    }

    // with user agent prefix
    public DBModel(String requrl, String useHead) {
        this.reqUrl = useHead + requrl;
    }

    public String getUseragent() {
        // get ua of http://
        int start = reqUrl.indexOf("http://");

        if (start > 0 && !reqUrl.startsWith(PostHead)) {
            return this.reqUrl.substring(0, start);

        }
        return null;
    }

    public static String getPosthead() {
        return PostHead;
    }

    /**
     * get the requset url
     */
    public String getReqUrl() {
        if (reqUrl.startsWith(PostHead)) {
            String url = reqUrl.substring(PostHead.length());

            String[] datas = url.split("[?]");

            if (datas.length > 0) {

                return datas[0];
            } else {
                return url;
            }

        } else {

            // strip the user agent before http://
            int start = reqUrl.indexOf("http://");

            if (start > 0) {
                return this.reqUrl.substring(reqUrl.indexOf("http://"));

            } else {

                return reqUrl;
            }
        }
    }

    /**
     * get the whole stored string, including any prefix
     */
    public String getsaveUrl() {
        return reqUrl;
    }

    public void setReqUrl(String reqUrl) {
        this.reqUrl = reqUrl;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * get requset method post is 1 ，or is 0
     */
    public int getHttpMethod() {
        // The method is chosen only from the "-" marker; every other string is sent as GET.
        if (reqUrl.startsWith(PostHead)) {
            return Request.Method.POST;
        } else {
            return Request.Method.GET;
        }
    }

    public Map<String, String> getParams() {
        if (reqUrl.startsWith(PostHead)) {
            String url = reqUrl.substring(PostHead.length());

            String[] datas = url.split("[?]");

            // Parameters exist only for POST strings with a "?"; GET strings and POST strings
            // without a query return null.
            if (datas.length > 1) {
                Map<String, String> map = new HashMap<String, String>();
                String[] nameValuePairArray = datas[1].split("&");
                if (nameValuePairArray != null && nameValuePairArray.length > 0)
                {
                    for (String nameValuePair : nameValuePairArray) {

                        // Limit 2 keeps any later "=" inside the value: "a=1&b&c=x=y" gives a to
                        // 1, b to "" and c to "x=y", and a repeated name keeps its last value.
                        String[] nameAndValue = nameValuePair.split("=", 2);
                        String key = "";
                        String value = "";
                        if (nameAndValue.length == 1) {

                            key = nameAndValue[0];
                            value = "";
                        } else {
                            key = nameAndValue[0];
                            value = nameAndValue[1];
                        }
                        map.put(key, value);
                    }
                    return map;
                }
            }
        }

        return null;
    }
}
