/*
 * Removes downloaded looks from the database and disk: deleteById drops one look's EffectInfo rows
 * and, if asked, its makeup folder, while deleteByType repeats that for every look of a type.
 */
package com.renvivel.perfectlib;

import android.database.sqlite.SQLiteDatabase;

import com.renvivel.common.utility.FileUtils;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.hc.database.DBUtility;
import com.renvivel.perfectlib.hc.database.ymk.idusage.IdUsageDao;
import com.renvivel.perfectlib.ph.database.ymk.look.LookQuery;
import com.renvivel.perfectlib.ph.database.ymk.makeup.MakeupDao;
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.DownloadFolderHelper;
import com.renvivel.thirdparty.io.reactivex.Completable;
import com.renvivel.thirdparty.io.reactivex.schedulers.Schedulers;

/**
 * Removes downloaded looks.
 */
final class CacheCleaner {
    private CacheCleaner() {
    }

    /**
     * Deletes the look's effects, and with withFiles its downloaded files too.
     */
    static void deleteById(String lookGuid, boolean withFiles) {
        final SQLiteDatabase db = YMKDatabase.getWritableDatabase();
        // The table name is looked up from the database rather than used as written; a guid with
        // no rows deletes nothing.
        db.delete(YMKDatabase.getMutableTableName(db, "EffectInfo"), "LookGUID=?", new String[]{lookGuid});
        if (withFiles) {
            FileUtils.deleteRecursive(DownloadFolderHelper.getMakeupFolder(lookGuid));
        }
    }

    /**
     * Deletes every look of the type, files included, on an io thread.
     */
    static Completable deleteByType(IdUsageDao.Type type) {
        // Nothing runs until the Completable is subscribed, and subscribeOn moves the database and
        // file work onto an io thread.
        return Completable.fromRunnable(() -> {
            final SQLiteDatabase db = YMKDatabase.getWritableDatabase();
            DBUtility.runInTransaction(db, () -> {
                // Each look of the type loses its effect rows and folder through deleteById, and
                // then its makeup record.
                for (String guid : LookQuery.getLookGuids(db, type.lookType.value)) {
                    deleteById(guid, true);
                    MakeupDao.delete(db, guid);
                }
            });
        }).subscribeOn(Schedulers.io());
    }
}
