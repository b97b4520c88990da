/*
 * Compresses and inflates byte data in the zlib format with java.util.zip's Deflater and Inflater
 * streams, copying in chunks of BUFFER bytes. zip and unzip are inverses: unzip(new
 * ByteArrayInputStream(zip(b))) gives back b. Both print any exception and return null instead of
 * throwing, so callers must check for null.
 */
package com.brivovik.rcs.gzip.tool;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public class GzipUtility{

    private static final int BUFFER = 204800;

	public static byte[] zip(byte[] str) {
        BufferedInputStream in = null;
        DeflaterOutputStream out = null;
        ByteArrayOutputStream bout = null;
        try {
            bout = new ByteArrayOutputStream();
            // The BufferedOutputStream sits between the deflater and bout, so bytes reach bout
            // only once it is flushed or closed.
            out = new DeflaterOutputStream(new BufferedOutputStream(bout));
            byte[] data = new byte[BUFFER];
            ByteArrayInputStream bIn = new ByteArrayInputStream(str);
            in = new BufferedInputStream(bIn, BUFFER);
            int count;
            while ((count = in.read(data, 0, BUFFER)) != -1) {
                out.write(data, 0, count);
            }
            out.flush();
            bout.close();
            // Closing the DeflaterOutputStream finishes the compressed stream and pushes the
            // buffered bytes into bout, so reading bout before this would give a truncated stream.
            // Closing bout first has no effect, since a ByteArrayOutputStream stays usable after
            // close.
            out.close();
            return bout.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            if (bout != null) {
                try {
                    bout.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }

    public static byte[] unzip(InputStream is) {
        InflaterInputStream in = null;
        BufferedOutputStream out = null;
        try {
            in = new InflaterInputStream(new BufferedInputStream(is));
            ByteArrayOutputStream bout = null;
            byte[] data = new byte[BUFFER];
            bout = new ByteArrayOutputStream();
            out = new BufferedOutputStream(bout, BUFFER);
            int count;
            // Non-zlib data raises a ZipException, and an empty or cut-off stream raises
            // EOFException; either is caught below and gives null.
            while ((count = in.read(data, 0, BUFFER)) != -1) {
                out.write(data, 0, count);
            }
            out.flush();
            // Closing out flushes into bout before toByteArray, and in.close also closes the
            // caller's stream is.
            out.close();
            in.close();
            return bout.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }
}
