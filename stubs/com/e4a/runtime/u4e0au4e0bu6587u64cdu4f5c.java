/*
 * Stand-in for the E4A runtime (the host app that loads this component). Not the real runtime:
 * it gives only the member this component calls, answered from the running application.
 */
package com.e4a.runtime;

import android.app.ActivityThread;
import android.content.Context;

public class u4e0au4e0bu6587u64cdu4f5c {

    /** The application context of the running app. */
    public static Context 取全局上下文() {
        return ActivityThread.currentApplication();
    }
}
