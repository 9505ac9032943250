/* Stand-in for ReLinker (relocated into com.renvivel.thirdparty): it only loads the engine's native libraries, which the engine stand-in replaces; see README. */
package com.renvivel.thirdparty.com.getkeepsafe.relinker;

import android.content.Context;

public final class ReLinker {
    private ReLinker() {
    }

    /**
     * The engine stand-in is plain Java, so there is no library to load.
     */
    public static void loadLibrary(Context context, String library) {
    }
}
