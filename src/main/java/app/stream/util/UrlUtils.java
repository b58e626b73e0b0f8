/*
 * Builds request URLs for the save storage and computes their MD5 hex signatures. A query is
 * signed in one step; an upload body that arrives in pieces is signed in three steps.
 */
package app.stream.util;

import app.stream.engine.StreamingEngineImpl;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The save storage's URLs and the Agw-Auth signature: the MD5 hex digest of what a request covers,
 * its query for a download, its body for an upload.
 */
public final class UrlUtils {
    /**
     * One digest shared by all callers; each upload needs signBegin, any number of signUpdate
     * calls, then signEnd, in that order.
     */
    private static MessageDigest uploadDigest;

    private UrlUtils() {}

    /** The URL with a time stamp added to its query, so that no two downloads sign alike. */
    public static String toDownloadUrl(String url) {
        // Example: "/save.bin?user=u1" becomes "/save.bin?user=u1&ts=" followed by the current
        // milliseconds; a URL without a query gets "?ts=" instead.
        return url + (url.contains("?") ? "&" : "?") + "ts=" + System.currentTimeMillis();
    }

    /** An upload's signature covers its body, so its URL stays as it is. */
    public static String toUploadUrl(String url) {
        return url;
    }

    public static String signQuery(String query) throws NoSuchAlgorithmException {
        // getBytes uses the platform's default charset.
        return StreamingEngineImpl.bytesToHex(MessageDigest.getInstance("MD5").digest(query.getBytes()));
    }

    /** Starts the signature of an upload's body with its multipart head. */
    public static synchronized void signBegin(byte[] head) throws NoSuchAlgorithmException {
        // A fresh digest discards anything left over from an earlier upload.
        uploadDigest = MessageDigest.getInstance("MD5");
        uploadDigest.update(head);
    }

    public static synchronized void signUpdate(byte[] bytes, int offset, int length) {
        uploadDigest.update(bytes, offset, length);
    }

    /** Ends the signature with the body's tail and returns it. */
    public static synchronized String signEnd(byte[] tail) {
        uploadDigest.update(tail);
        return StreamingEngineImpl.bytesToHex(uploadDigest.digest());
    }
}
