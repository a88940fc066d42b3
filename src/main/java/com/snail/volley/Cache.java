package com.snail.volley;

/**
 * Cache metadata carried by a {@link Response}.
 */
public interface Cache {

    /** Data and metadata for an entry returned by the server. */
    public static class Entry {
        /** The data returned from the server. */
        public byte[] data;

        /** ETag for cache coherency. */
        public String etag;

        /** Date of this response as reported by the server. */
        public long serverDate;
    }
}
