package com.priderex.caesar.sdk.monitor.monitor;

import android.os.FileObserver;
import android.os.Handler;

import com.priderex.caesar.sdk.monitor.common.CheckRunnable;

import java.util.HashMap;
import java.util.Map;

/**
 * Watches a directory (MonitorService: the app's shared_prefs) and reports each file deleted from
 * it as isDeleteSp; the server's answer goes to the given handler.
 */
public class FileWatcher {

    private static FileWatcher fileWatcher;
    /**
     * Holds the observers: a FileObserver that is garbage collected stops watching.
     */
    private final Map<String, FileObserver> observers = new HashMap<String, FileObserver>();

    private FileWatcher() {
    }

    public static synchronized FileWatcher getInstance() {
        if (fileWatcher == null) {
            fileWatcher = new FileWatcher();
        }
        return fileWatcher;
    }

    /**
     * Returns the path as the observer's tag. A second call for the same path replaces the first
     * observer.
     */
    public synchronized String createFileObserver(String path, final MonitorContext monitorContext, final Handler handler) {
        FileObserver old = observers.remove(path);
        if (old != null) {
            old.stopWatching();
        }
        FileObserver observer = new FileObserver(path, FileObserver.DELETE) {
            @Override
            public void onEvent(int event, String file) {
                // SharedPreferences deletes its own ".bak" copy after every write, so only other
                // deletions count.
                if ((event & FileObserver.DELETE) != 0 && file != null && !file.endsWith(".bak")) {
                    try {
                        new CheckRunnable(monitorContext, handler).isDeleteSp(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        try {
            observer.startWatching();
        } catch (Exception e) {
            // A missing directory is not watched.
            e.printStackTrace();
        }
        observers.put(path, observer);
        return path;
    }
}
