// Stand-in for the KLog logging library (com.socks.library), which no registry serves here: only
// the members this app calls.
package com.socks.library;

import android.util.Log;

public class KLog {
    private static final String DEFAULT_TAG = "KLog";

    private KLog() {
    }

    /**
     * Logs msg at error level. A Throwable is logged with its stack trace, so KLog::e also serves
     * as an io.reactivex Consumer<Throwable>.
     */
    public static void e(Object msg) {
        if (msg instanceof Throwable) {
            Throwable throwable = (Throwable) msg;
            Log.e(DEFAULT_TAG, String.valueOf(throwable.getMessage()), throwable);
        } else {
            Log.e(DEFAULT_TAG, String.valueOf(msg));
        }
    }

    /**
     * Logs the messages, separated by spaces, at error level under tag.
     */
    public static void e(String tag, Object... msgs) {
        StringBuilder builder = new StringBuilder();
        if (msgs != null) {
            for (int i = 0; i < msgs.length; i++) {
                if (i > 0) {
                    builder.append(' ');
                }
                builder.append(msgs[i]);
            }
        }
        Log.e(tag, builder.toString());
    }
}
