package com.priderex.caesar.sdk.util;

import com.priderex.caesar.sdk.util.common.PriderexLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP download of a file into a folder.
 */
public class DownloadHelper {

    /**
     * Downloads url into folder/fileName, replacing any file there.
     *
     * @return 0 on success, -1 on any failure (a partly written file is removed)
     */
    public int downFile(String url, String folder, String fileName) {
        File file = new File(folder, fileName);
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            new File(folder).mkdirs();
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return -1;
            }
            in = conn.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return 0;
        } catch (Exception e) {
            PriderexLogger.e("download failed:" + url + " " + e);
            file.delete();
            return -1;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
