package com.dalmeto.util.security;

import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Message digests of strings (UTF-8 bytes) and their lower-case hex form.
 */
public final class DSMDigest {

    private static final DalmeToLogger LOGGER = DalmeToLoggerFactory.getDalmeToLogger(DSMDigest.class);

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private DSMDigest() {

    }

    /**
     * @param data text to digest, as UTF-8; null counts as ""
     * @param algorithm a MessageDigest algorithm, e.g. "MD5" or "SHA-256"
     * @return the digest, or an empty array when the algorithm is unknown
     */
    public static byte[] digest(String data, String algorithm) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            return md.digest((data == null ? "" : data).getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            LOGGER.e("digest: no such algorithm " + algorithm, e);
        } catch (UnsupportedEncodingException e) {
            LOGGER.e("digest: UTF-8 not supported", e);
        }
        return new byte[0];
    }

    /**
     * Two lower-case hex digits per byte; null gives "".
     */
    public static String byteToHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(HEX_DIGITS[(b >> 4) & 0x0f]).append(HEX_DIGITS[b & 0x0f]);
        }
        return sb.toString();
    }
}
