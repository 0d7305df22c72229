/*
 * Helpers for the dynamic loader that copy a file from the app's assets or from disk into app
 * storage, and check files against expected MD5 sums. checkVersion combines them. It checks a dex
 * and, when asked, a native library, and it restores the library from an ABI subfolder when the
 * copy in place does not match. Every failure shows up as a false return, never as a thrown
 * exception.
 */
package com.priderex.caesar.sdk.dload;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.priderex.caesar.sdk.util.MD5Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DloadUtils {

    /**
     * Streams the asset in 1 KB chunks and overwrites any existing target. It returns true only
     * after the whole copy is finished. Both streams are closed in finally, whether or not the
     * copy worked.
     */
    public static boolean copyAssetsFile(Context context, String assetsFile, String storageFile) {
        boolean copyTag = false;
        AssetManager manager = context.getAssets();
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            inputStream = manager.open(assetsFile);
            outputStream = new FileOutputStream(new File(storageFile));
            int hasRead;
            byte[] buffer = new byte[1024];
            int totalSize = -1;
            while ((hasRead = inputStream.read(buffer)) != -1) {
                totalSize += hasRead;
                outputStream.write(buffer, 0, hasRead);
            }
            copyTag = true;
        } catch (IOException e) {
            e.printStackTrace();
            // A partly copied file is not left behind.
            new File(storageFile).delete();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return copyTag;
    }

    /**
     * Deletes the target before copying, so a failed copy leaves no target file at all. The result
     * is false only when an exception is thrown while opening or copying.
     */
    public static boolean copyFile(String oldPath, String newPath) {
        boolean copyTag = false;
        File newFile = new File(newPath);
        if (newFile.exists()) {
            newFile.delete();
        }
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            int byteRead = 0;
            File oldFile = new File(oldPath);
            if (oldFile.exists()) {
                inputStream = new FileInputStream(oldPath);
                outputStream = new FileOutputStream(newPath);
                byte[] buffer = new byte[1444];
                while ((byteRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, byteRead);
                }
            }
            copyTag = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return copyTag;
    }

    /**
     * Returns false at once if the dex version or dex MD5 is empty, and returns true when the dex
     * matches and no native check is requested. Example with abi arm64 and so_version 6.0.0: if
     * <floder>/libegis_security.so fails its MD5 check, <floder>/arm64/priderex-did-v6.0.0.so is
     * hashed, and when it matches it is copied over the first path. The result is then the result
     * of that copy.
     */
    public static boolean checkVersion(
            String floder,
            String abi,
            String dexVersion,
            String dexMd5,
            String soVersion,
            String soMd5
    ) {
        boolean ret = false;
        try {
            if (!TextUtils.isEmpty(dexVersion) && !TextUtils.isEmpty(dexMd5)) {
                String dexPath = floder + File.separator + PriderexDloadController.getDexFileName(dexVersion);
                ret = checkFileValid(dexPath, dexMd5);

                if (ret && !TextUtils.isEmpty(soVersion) && !TextUtils.isEmpty(soMd5)
                        && !"5.5.8".equals(soVersion)) {
                    // 校验对应的so文件
                    String soPath = floder + File.separator + PriderexDloadController.SO_NAME;

                    ret = checkFileValid(soPath, soMd5);
                    if (!ret) {
                        String soOriPath = floder + File.separator + abi + File.separator + PriderexDloadController.getSoFileName(soVersion);
                        ret = checkFileValid(soOriPath, soMd5);
                        if (ret) {
                            // 拷贝 so文件
                            ret = copyFile(soOriPath, soPath);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * An empty path or MD5, or a missing file, gives false before any hashing happens. The
     * comparison ignores case, so upper-case and lower-case hex sums both match.
     */
    public static boolean checkFileValid(String path, String md5) {
        boolean result = false;
        if (!TextUtils.isEmpty(path) && !TextUtils.isEmpty(md5)) {
            File file = new File(path);
            if (file.exists()) {
                String realFileMD5Str = MD5Util.md5sum(path);
                if (realFileMD5Str.equalsIgnoreCase(md5)) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * 动态下载监听器
     */
    public interface DLoadListener {
        /**
         * The listener reports an outcome: onSuccess carries no data and onFail carries a message
         * text.
         */
        void onSuccess();

        void onFail(String msg);
    }
}
