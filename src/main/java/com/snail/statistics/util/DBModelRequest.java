/*
 * Sends one stored DBModel through the snail volley request type: the method and URL come from the
 * model, its user agent becomes a header, and its POST parameters become the body. Any status
 * other than 200 counts as failure. Errors reach onFail with the model so a subclass can react,
 * while deliverResponse does nothing on success.
 */
package com.snail.statistics.util;

import android.text.TextUtils;

import com.snail.statistics.model.DBModel;
import com.snail.volley.AuthFailureError;
import com.snail.volley.NetworkResponse;
import com.snail.volley.Request;
import com.snail.volley.Response;
import com.snail.volley.VolleyError;
import com.snail.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

public class DBModelRequest extends Request<DBModel> {
    private DBModel mDBModel;

    public DBModelRequest(DBModel db) {

        // The error listener is null because deliverError is overridden to call onFail directly.
        super(db.getHttpMethod(), db.getReqUrl(), null);
        mDBModel = db;

    }

    @Override
    protected Response<DBModel> parseNetworkResponse(NetworkResponse response) {
        if (response.statusCode == 200) {
            return Response.success(mDBModel,
                    HttpHeaderParser.parseCacheHeaders(response));
        } else {
            return Response.error(new VolleyError("fail"));
        }
    }

    @Override
    protected void deliverResponse(DBModel response) {
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        if (!TextUtils.isEmpty(mDBModel.getUseragent())) {
            Map<String, String> header = new HashMap<String, String>();
            header.put("User-Agent", mDBModel.getUseragent());
            return header;
        }
        return super.getHeaders();
    }

    @Override
    public void deliverError(VolleyError error) {

        onFail(mDBModel);
    }

    protected void onFail(DBModel reqUrl) {

    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {

        return mDBModel.getParams();
    }
}
