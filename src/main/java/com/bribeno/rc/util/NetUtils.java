package com.bribeno.rc.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class NetUtils {
    private static String NetCharSet = "UTF-8";
    private static String NET_GET = "GET";
    private static String NET_POST = "POST";
    private static int NetConnectTimeout = 3000;
    private static int NetReadTimeout = 10000;

    public static String get(String url, Map<String, String> heads) {
        return send(url, heads, null, NET_GET);
    }

    public static String post(String url, Map<String, String> heads, String postData) {
        return send(url, heads, postData, NET_POST);
    }

    private static String send(String url, Map<String, String> heads, String postData, String type) {
        if (url.startsWith("https:")) {
            return request_ssl(url, heads, postData, type);
        }
        return request(url, heads, postData, type);
    }

    /**
     * Shared GET and POST path. Returns the body only for HTTP 200, with each line ending in the
     * platform line separator. Any other status, or any exception, returns an empty string. heads
     * must not be null.
     */
    private static String request(String url, Map<String, String> heads, String postData, String type) {
        HttpURLConnection conn = null;
        OutputStreamWriter outWriter = null;
        InputStreamReader in = null;
        BufferedWriter writer = null;
        BufferedReader reader = null;
        StringBuffer infoBuffer = new StringBuffer();

        try {
            URL u = new URL(url);
            conn = (HttpURLConnection) u.openConnection();
            conn.setRequestMethod(type);
            conn.setConnectTimeout(NetConnectTimeout);
            conn.setReadTimeout(NetReadTimeout);
            // Redirects are not followed, so a 3xx status counts as non-200 and gives an empty
            // result.
            conn.setInstanceFollowRedirects(false);

            Iterator<String> cate = heads.keySet().iterator();
            while (cate.hasNext()) {
                String ad = cate.next();
                // Headers whose name IOUtils.isEmpty rejects are skipped. A value it rejects is
                // sent as an empty string.
                if (!IOUtils.isEmpty(ad)) {
                    String bd = heads.get(ad);
                    if (IOUtils.isEmpty(bd)) bd = "";
                    conn.setRequestProperty(ad, bd);
                }
            }

            // doOutput must be set before connect(); otherwise getOutputStream below would throw
            // for POST.
            if (NET_POST.equals(type)) {
                conn.setDoOutput(true);
            }
            conn.setDoInput(true);
            conn.connect();

            if (NET_POST.equals(type)) {
                // The body is written in UTF-8 after connect(). getResponseCode then completes the
                // request and reads the status.
                outWriter = new OutputStreamWriter(conn.getOutputStream(), NetCharSet);
                writer = new BufferedWriter(outWriter);
                writer.write(postData);
                writer.flush();
            }

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                in = new InputStreamReader(conn.getInputStream(), NetCharSet);
                reader = new BufferedReader(in);
                String temp;
                while ((temp = reader.readLine()) != null) {
                    // readLine drops line terminators. The separator is added back, so the result
                    // always ends with one, even when the body did not.
                    infoBuffer.append(temp).append(System.getProperty("line.separator"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Each wrapper is closed before the stream it wraps. If any close throws, the closes
            // after it and disconnect are skipped.
            try {
                if (writer != null) {
                    writer.close();
                }
                if (outWriter != null) {
                    outWriter.close();
                }
                if (reader != null) {
                    reader.close();
                }
                if (in != null) {
                    in.close();
                }
                if (conn != null) {
                    conn.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return infoBuffer.toString();
    }


    /**
     * Same flow as request, for HTTPS URLs. If openConnection does not return an
     * HttpsURLConnection, the cast throws and an empty string is returned.
     */
    private static String request_ssl(String url, Map<String, String> heads, String postData, String type) {
        HttpsURLConnection conn = null;
        OutputStreamWriter outWriter = null;
        InputStreamReader in = null;
        BufferedWriter writer = null;
        BufferedReader reader = null;
        StringBuffer infoBuffer = new StringBuffer();

        try {
            URL u = new URL(url);
            conn = (HttpsURLConnection) u.openConnection();

            conn.setRequestMethod(type);
            conn.setConnectTimeout(NetConnectTimeout);
            conn.setReadTimeout(NetReadTimeout);
            conn.setInstanceFollowRedirects(false);

            Iterator<String> cate = heads.keySet().iterator();
            while (cate.hasNext()) {
                String ad = cate.next();
                if (!IOUtils.isEmpty(ad)) {
                    String bd = heads.get(ad);
                    if (IOUtils.isEmpty(bd)) bd = "";
                    conn.setRequestProperty(ad, bd);
                }
            }

            if (NET_POST.equals(type)) {
                conn.setDoOutput(true);
            }
            conn.setDoInput(true);
            conn.connect();

            if (NET_POST.equals(type)) {
                outWriter = new OutputStreamWriter(conn.getOutputStream(), NetCharSet);
                writer = new BufferedWriter(outWriter);
                writer.write(postData);
                writer.flush();
            }

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // The whole body is buffered first, using Content-Length as the chunk size. A
                // length of 0 makes streamToByte return null, which gives an empty result.
                // An unknown length (-1, as for a chunked body) reads in 4096-byte chunks instead.
                int length = conn.getContentLength();
                byte[] buf = IOUtils.streamToByte(conn.getInputStream(), length < 0 ? 4096 : length);
                if (buf == null)
                    return infoBuffer.toString();
                ByteArrayInputStream bins = new ByteArrayInputStream(buf);

                in = new InputStreamReader(bins, NetCharSet);
                reader = new BufferedReader(in);
                String temp;
                while ((temp = reader.readLine()) != null) {
                    infoBuffer.append(temp).append(System.getProperty("line.separator"));
                }

                String content = infoBuffer.toString();
                // The finally block still runs before this value is returned.
                return content;
            }




        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
                if (outWriter != null) {
                    outWriter.close();
                }
                if (reader != null) {
                    reader.close();

                }
                if (in != null) {
                    in.close();
                }

                if (conn != null) {
                    conn.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return infoBuffer.toString();
    }
}
