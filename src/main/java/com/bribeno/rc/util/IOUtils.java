/*
 * Static stream and file helpers that print errors instead of throwing. streamToByte drains a
 * stream in fixed-size chunks into one byte array. streamToFile writes that array over a file, and
 * assetToFile and urlToFile feed it an asset or URL stream. appendFile adds text to a file, and
 * isEmpty is the null-or-empty test the network code relies on.
 */
package com.bribeno.rc.util;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;

public class IOUtils {
    /**
     * A null result makes streamToFile return without touching the file.
     */
    private static InputStream getInputStreamFromURL(String urlStr) {
        try {
            return new URL(urlStr).openStream();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Creates the file if missing and opens it in append mode with the platform default charset.
     * It echoes the filename to standard output.
     */
    public static void appendFile(String filename, final String content) {
        BufferedWriter bw = null;
        try {
            File file = new File(filename);
            System.out.println(filename);
            if (!file.exists()) {
                file.createNewFile();
            }
            OutputStream fos = new FileOutputStream(file, true);
            bw = new BufferedWriter(new OutputStreamWriter(fos));
            bw.write(content);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void assetToFile(Context ctx, String assetFileName, File targetFile) {
        try {
            streamToFile(ctx.getAssets().open(assetFileName), targetFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * length sets only the chunk buffer size, not a limit: the loop reads to end of stream, so the
     * result can be longer. A length of 0 returns null without reading. The stream is not closed
     * here, and an IOException returns null.
     */
    public static byte[] streamToByte(InputStream in, int length) {
        if (length == 0) {
            return null;
        }
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[length];

        try {
            int len = -1;
            while ((len = in.read(buffer)) != -1) {
                byteStream.write(buffer, 0, len);
                byteStream.flush();
            }
            return byteStream.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (byteStream != null) {
                try {
                    byteStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public static void urlToFile(String url, File file) {
        streamToFile(getInputStreamFromURL(url), file);
    }

    /** Writes all of in to file, replacing its content, and closes in. Errors are printed. */
    private static void streamToFile(InputStream in, File file) {
        if (in == null) {
            return;
        }
        OutputStream out = null;
        try {
            // 4096 is only the chunk size; larger streams still come through whole.
            byte[] data = streamToByte(in, 4096);
            // data is null only after a read error, which leaves the file untouched. An empty
            // stream gives a zero-length array, so the file is truncated to empty.
            if (data != null) {
                out = new FileOutputStream(file);
                out.write(data);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                in.close();
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
