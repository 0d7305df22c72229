package com.priderex.caesar.sdk.util.process;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * A running process read from /proc/&lt;pid&gt;/cmdline. An app process names itself by its package,
 * optionally followed by ":" and a sub-process name; any other process is refused.
 */
public class AndroidAppProcess {

    public final int pid;
    public final String name;

    public AndroidAppProcess(int pid) throws IOException, NotAndroidAppProcessException {
        this.pid = pid;
        this.name = readCmdline(pid);
        if (name.length() == 0 || name.contains("/") || !name.split(":")[0].contains(".")) {
            throw new NotAndroidAppProcessException(pid);
        }
    }

    public String getPackageName() {
        return name.split(":")[0];
    }

    /**
     * The arguments in cmdline are separated by NUL; the first one is the process name.
     */
    private static String readCmdline(int pid) throws IOException {
        FileInputStream in = new FileInputStream("/proc/" + pid + "/cmdline");
        try {
            byte[] buffer = new byte[512];
            int length = 0;
            int read;
            while (length < buffer.length && (read = in.read(buffer, length, buffer.length - length)) > 0) {
                length += read;
            }
            int end = 0;
            while (end < length && buffer[end] != 0) {
                end++;
            }
            return new String(buffer, 0, end, "UTF-8").trim();
        } finally {
            in.close();
        }
    }

    public static final class NotAndroidAppProcessException extends Exception {
        public NotAndroidAppProcessException(int pid) {
            super("process " + pid + " is not an app process");
        }
    }
}
