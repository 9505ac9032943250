package com.renvivel.perfectlib.hc.database.ymk.idusage;

import com.renvivel.perfectlib.ph.database.ymk.look.LookTable;

/**
 * What downloaded content is used for.
 */
public final class IdUsageDao {
    private IdUsageDao() {
    }

    public enum Type {
        NAIL_LOOK(LookTable.LookType.NAIL),
        JEWELRY_LOOK(LookTable.LookType.JEWELRY);

        public final LookTable.LookType lookType;

        Type(LookTable.LookType lookType) {
            this.lookType = lookType;
        }
    }
}
