package com.priderex.caesar.sdk.util;

import java.io.File;
import java.io.FileOutputStream;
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
        try {
            new File(folder).mkdirs();
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return -1;
            }
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            file.delete();
            return -1;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
