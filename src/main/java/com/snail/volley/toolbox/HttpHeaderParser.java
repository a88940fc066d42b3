/*
 * Builds a Cache.Entry from a NetworkResponse: the body as given, the ETag header, and the Date
 * header as epoch milliseconds.
 */
package com.snail.volley.toolbox;

import com.snail.volley.Cache;
import com.snail.volley.NetworkResponse;

import java.util.Date;

import org.apache.http.client.utils.DateUtils;

/**
 * Utility methods for parsing HTTP headers.
 */
public class HttpHeaderParser {

    /** Extracts a {@link Cache.Entry} from a {@link NetworkResponse}. */
    public static Cache.Entry parseCacheHeaders(NetworkResponse response) {
        Cache.Entry entry = new Cache.Entry();
        entry.data = response.data;
        entry.etag = response.headers.get("ETag");
        String serverDate = response.headers.get("Date");
        // A missing Date leaves serverDate at 0, and an unparseable one also gives 0 through the
        // null check, so 0 means unknown.
        if (serverDate != null) {
            Date date = DateUtils.parseDate(serverDate);
            entry.serverDate = date != null ? date.getTime() : 0;
        }
        return entry;
    }
}
