// Stand-in for the Baidu mobile statistics SDK (StatService): an analytics service, so the recorders are no-ops.
package com.baidu.mobstat;

import android.content.Context;

public class StatService {
    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
