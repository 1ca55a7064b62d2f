/*
 * Stand-in for the E4A runtime (the host app that loads this component). Not the real runtime:
 * it gives only the member this component calls, looked up in the running app's resources.
 */
package com.e4a.runtime;

import android.content.Context;

public class u7cfbu7edfu76f8u5173u7c7b {

    /** The id of the resource of this name and type in the app's package, 0 when there is none. */
    public static int 取资源索引(String name, String type) {
        Context context = u4e0au4e0bu6587u64cdu4f5c.取全局上下文();
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
