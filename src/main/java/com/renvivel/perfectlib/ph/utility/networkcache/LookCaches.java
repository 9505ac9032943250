package com.renvivel.perfectlib.ph.utility.networkcache;

import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.look.LookList;

/**
 * The look lists kept in memory.
 */
public final class LookCaches {
    private LookCaches() {
    }

    public enum LookCache {
        INSTANCE;

        private volatile LookList lookList;

        /**
         * The makeup look list last fetched, or null when none was.
         */
        public LookList getLookList() {
            return lookList;
        }
    }
}
