package com.renlara.base.baselib.file;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class IoUtils {
    /**
     * Copies the stream to the file; the stream is left open for the caller to close.
     */
    public static boolean writeToFile(InputStream is, File file) {
        // try-with-resources closes the output on every path. A failed copy can leave a partial
        // file for the caller to remove.
        try (OutputStream os = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = is.read(buffer)) != -1) {
                os.write(buffer, 0, count);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The MD5 of the URL in hex: the same URL always gives the same name, a new one a new name.
     */
    public static String toFileName(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            // %032x pads to 32 hex digits. BigInteger drops leading zeros, so a digest whose first
            // nibble is zero would otherwise print 31. Signum 1 keeps the value positive.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
