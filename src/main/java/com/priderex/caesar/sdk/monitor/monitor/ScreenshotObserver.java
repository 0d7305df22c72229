package com.priderex.caesar.sdk.monitor.monitor;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import java.util.Locale;

/**
 * Told of every change to the external images. A picture added in the last few seconds whose path
 * or name marks it as a screenshot is reported to the handler as "screenShot" = true, once per
 * picture.
 */
public class ScreenshotObserver extends ContentObserver {

    private static final String[] KEYWORDS = {"screenshot", "screen_shot", "screen-shot", "screen shot",
            "screencapture", "screen_capture", "screencap", "截屏"};
    private static final long MAX_AGE_SECONDS = 10;

    private Handler handler;
    private String lastShot;

    public ScreenshotObserver(Handler handler) {
        super(handler);
        this.handler = handler;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);
        String shot = findScreenshot(uri);
        // The same picture can be reported several times (insert, then update).
        if (shot != null && !shot.equals(lastShot)) {
            lastShot = shot;
            Message msg = Message.obtain();
            Bundle bundle = new Bundle();
            bundle.putBoolean("screenShot", true);
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    /**
     * Returns the newest picture's path and name when it is a fresh screenshot, else null.
     */
    private String findScreenshot(Uri uri) {
        ContentResolver resolver = ScreenshotMonitor.contentResolver;
        if (resolver == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri != null ? uri : MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DISPLAY_NAME,
                            MediaStore.Images.ImageColumns.DATE_ADDED},
                    null, null, MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            int dateIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED);
            long dateAdded = dateIndex < 0 ? 0 : cursor.getLong(dateIndex);
            if (Math.abs(System.currentTimeMillis() / 1000 - dateAdded) > MAX_AGE_SECONDS) {
                return null;
            }
            String shot = getString(cursor, MediaStore.Images.ImageColumns.DATA) + "|"
                    + getString(cursor, MediaStore.Images.ImageColumns.DISPLAY_NAME);
            String lower = shot.toLowerCase(Locale.US);
            for (String keyword : KEYWORDS) {
                if (lower.contains(keyword)) {
                    return shot;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    private String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? null : cursor.getString(index);
    }
}
