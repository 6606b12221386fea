package com.velvetec.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

/**
 * Gzips text for the engine request.
 */
public class DataCompressor {
    /**
     * @param data the text to compress (UTF-8)
     * @return its gzip bytes; empty when compressing fails
     */
    public static byte[] compress(String data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write((data == null ? "" : data).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return new byte[0];
        }
        return out.toByteArray();
    }
}
