/*
 * Keeps the local jewelry looks in step with a server list and serves them to callers. syncServer
 * clears local data if the jewelry look language changed, then sends the stored message digest to
 * the server. If the list changed, it fetches those looks, writes each look's last-modified time
 * into the LOOK preferences, and saves the list with its new digest. getList reads that saved
 * list, or the database guids when there is none, and resolves each id into a LookInfo while
 * filling looksCache. Every subscription goes into disposables so release() stops it, and getList
 * refuses to run while syncCancelable holds a sync.
 */
package com.renvivel.perfectlib;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.renvivel.common.PfCommons;
import com.renvivel.common.concurrent.Threads;
import com.renvivel.common.gson.GsonHelper;
import com.renvivel.common.utility.BasicPreferences;
import com.renvivel.common.utility.DatabaseSharedPreferences;
import com.renvivel.common.utility.Log;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.hc.database.DBUtility;
import com.renvivel.perfectlib.hc.database.ymk.DatabaseOpenHelper;
import com.renvivel.perfectlib.hc.database.ymk.idusage.IdUsageDao;
import com.renvivel.perfectlib.hc.preferences.JewelryLookHandlerPreferences;
import com.renvivel.perfectlib.internal.DownloadTaskCancelable;
import com.renvivel.perfectlib.internal.InternalErrorRetriever;
import com.renvivel.perfectlib.internal.SkipCallbackException;
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData;
import com.renvivel.perfectlib.ph.database.ymk.look.LookQuery;
import com.renvivel.perfectlib.ph.database.ymk.look.LookTable;
import com.renvivel.perfectlib.ph.database.ymk.makeup.MakeupDao;
import com.renvivel.perfectlib.ph.database.ymk.makeup.MakeupMetadata;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.jewelryLook.LookListResponse;
import com.renvivel.perfectlib.ph.utility.networkcache.NetworkCache;
import com.renvivel.perfectlib.ymk.utility.SettingHelper;
import com.renvivel.thirdparty.com.google.common.base.Optional;
import com.renvivel.thirdparty.com.google.common.collect.FluentIterable;
import com.renvivel.thirdparty.com.google.common.collect.Lists;
import com.renvivel.thirdparty.com.google.gson.reflect.TypeToken;
import com.renvivel.thirdparty.io.reactivex.Completable;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.SingleSource;
import com.renvivel.thirdparty.io.reactivex.android.schedulers.AndroidSchedulers;
import com.renvivel.thirdparty.io.reactivex.disposables.CompositeDisposable;
import com.renvivel.thirdparty.io.reactivex.disposables.Disposable;
import com.renvivel.thirdparty.io.reactivex.disposables.Disposables;
import com.renvivel.thirdparty.io.reactivex.internal.functions.Functions;
import com.renvivel.thirdparty.io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Handles operations of jewelry look.
 */
final class JewelryLookHandler
{
    /**
     * This class keeps the Disposable objects of RxJava. The contained disposables will be
     * disposed when this handler is released.
     */
    final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Look objects keyed by look guid, written by getList and shared with every LookInfo it
     * builds. Entries are removed by deleteLooks, and the whole map is emptied by release and
     * clearAllCompletable. It is a concurrent map because getList writes to it from an
     * io-scheduler thread.
     */
    final Map<String, YMKPrimitiveData.Look> looksCache = new ConcurrentHashMap<>();
    /**
     * The cancelable of the sync in progress, or null when none is running. syncServer swaps its
     * own in and clears it with compareAndSet on success, error or dispose, so an older sync
     * finishing never clears a newer one's entry.
     */
    private final AtomicReference<Cancelable> syncCancelable = new AtomicReference<>();

    /**
     * Handed unchanged to each LookInfo built in getList.
     */
    private Configuration.ImageSource imageSource;

    JewelryLookHandler(Configuration.ImageSource imageSource)
    {
        this.imageSource = imageSource;
    }

    /**
     * Save the time for the look into SharedPreferences.
     * @param metadata The metadata of the look.
     */
    static void saveLookTime(MakeupMetadata metadata)
    {
        // commit() writes synchronously, so the write is preceded by the worker-thread assertion;
        // the same holds for removeLookTime and getLookTime.
        Threads.assertWorkerThread();
        // Keyed by the look guid; a time already stored for the same guid is overwritten.
        JewelryLookHandlerPreferences.LOOK.edit().putLong(metadata.getGuid(), metadata.getLastModified()).commit();
    }

    /**
     * Remove the look time from SharedPreferences.
     * @param id The id of look.
     */
    static void removeLookTime(String id)
    {
        Threads.assertWorkerThread();
        JewelryLookHandlerPreferences.LOOK.edit().remove(id).commit();
    }

    /**
     * Get the look time from SharedPreferences.
     * @param metadata The metadata of the look.
     * @return The time of the look, or Long.MIN_VALUE if none has been saved.
     */
    static long getLookTime(MakeupMetadata metadata)
    {
        Threads.assertWorkerThread();
        // Long.MIN_VALUE marks "never saved", so any stored time compares greater than it.
        return JewelryLookHandlerPreferences.LOOK.getLong(metadata.getGuid(), Long.MIN_VALUE);
    }

    /**
     * Requests the jewelry look list from the server. If the list has changed, the listed looks are
     * synchronized and their modification times and the look list are saved.
     */
    private SingleSource<?> syncLooks(final DownloadTaskCancelable cancelable) throws Exception
    {
        // Checked before the request so a sync canceled between scheduling and running sends
        // nothing.
        cancelable.throwIfCanceled();
        // The digest saved with the last list goes along with the request; a 304 answer then means
        // the list is unchanged, and the chain emits an empty list without touching preferences.
        final String messageDigest = JewelryLookHandlerPreferences.getMessageDigest();
        return new NetworkCache.NetworkRequestBuilder(messageDigest)
                .build()
                .flatMap(response ->
                {
                    // 304: not modified
                    if (response.getResponseCode() == 304)
                        return Single.just(Collections.EMPTY_LIST);

                    // On any other code a result must be present; requireNonNull turns a missing
                    // body into a NullPointerException that reaches syncServer's failure path.
                    final LookListResponse lookListResponse = Objects.requireNonNull(response.getResult());
                    // Looks are fetched by guid through LookHandler.fetchLooks. Only after the
                    // fetch succeeds are the per-look times written and then the list and digest
                    // saved. A failed fetch therefore keeps the old digest, so the next sync asks
                    // again.
                    return Single.just(lookListResponse.getLookEntries())
                            .flatMap(list ->
                                    LookHandler.fetchLooks(Lists.transform(list, input ->
                                            {
                                                final LookListResponse.LookEntry lookEntry = Objects.requireNonNull(input);
                                                return lookEntry.guid;
                                            }))
                                            .map(look ->
                                            {
                                                // All entries share one editor and one commit; for
                                                // example, entries a(100) and b(200) become two long
                                                // values written together.
                                                final SharedPreferences.Editor editor = JewelryLookHandlerPreferences.LOOK.edit();
                                                for (LookListResponse.LookEntry lookEntry : list)
                                                {
                                                    editor.putLong(lookEntry.guid, lookEntry.lastModified);
                                                }
                                                editor.commit();
                                                return look;
                                            })
                            )
                            .doOnSuccess(look -> JewelryLookHandlerPreferences.saveLookTree(lookListResponse.getMessageDigest(),
                                    GsonHelper.GSON_NO_EMPTY_STRING.toJson(lookListResponse.getLookEntries())));
                });
    }

    /**
     * Delete the looks by server's result.
     */
    static void deleteLooksByServerResponse()
    {
        Log.d("JewelryLookHandler", "[deleteLooksByServerResponse] start");
        // Parses the list saved by the last successful sync; if parsing yields null, nothing is
        // deleted.
        final List<LookListResponse.LookEntry> lookEntries = GsonHelper.GSON_NO_EMPTY_STRING.fromJson(
                JewelryLookHandlerPreferences.getJewelryLookList(),
                new TypeToken<List<LookListResponse.LookEntry>>()
                {
                }.getType());
        if (lookEntries != null)
        {
            final List<String> idsOfServerList = FluentIterable.from(lookEntries).transform(look ->
            {
                final LookListResponse.LookEntry lookEntry = Objects.requireNonNull(look);
                return lookEntry.guid;
            }).toList();

            // Local jewelry guids absent from the server list are the ones to remove. For example,
            // local {a, b, c} against server {a, c} gives [b]. List.contains is linear, so the
            // cost grows with both list sizes.
            final List<String> removedLooks = FluentIterable.from(LookQuery.queryGuids(YMKDatabase.getReadableDatabase(),
                    LookTable.LookTypeEntry.JEWELRY.value, new String[0])).filter(s -> !idsOfServerList.contains(s)).toList();

            // Deletion uses the live helper's writable database, while the guid query above used
            // YMKDatabase's readable one.
            final SQLiteDatabase db = DatabaseOpenHelper.Union.INSTANCE.getLiveDBHelper().getWritableDatabase();

            // For each removed guid, the cache files, the makeup row and the time entry are
            // dropped. The preference edits are committed once, after the loop, inside the
            // transaction callback.
            DBUtility.runInTransaction(db, () ->
            {
                final SharedPreferences.Editor editor = JewelryLookHandlerPreferences.LOOK.edit();
                for (String lookGuid : removedLooks)
                {
                    CacheCleaner.deleteById(lookGuid, true);
                    MakeupDao.delete(db, lookGuid);
                    editor.remove(lookGuid);
                }
                editor.commit();
            });
        }
        Log.d("JewelryLookHandler", "[deleteLooksByServerResponse] end");
    }

    /**
     * Clear the look cache.
     */
    private void clearLookCache()
    {
        looksCache.clear();
    }

    /**
     * Clear all local jewelry look data: the cached jewelry looks, the jewelry look preferences and
     * the look cache of the current LookHandler.
     */
    static Completable clearAllCompletable()
    {
        // A failure while deleting the cached jewelry data is swallowed, so preferences and the
        // in-memory cache are cleared regardless.
        return CacheCleaner.deleteByType(IdUsageDao.Type.JEWELRY_LOOK)
                .onErrorResumeNext(throwable -> Completable.complete())
                .andThen(Completable.fromRunnable(() ->
                {
                    JewelryLookHandlerPreferences.clearAll();
                    final LookHandler lookHandler = LookHandler.getInstance();
                    // When getInstance returns null, only the stored data is cleared.
                    if (lookHandler != null)
                    {
                        lookHandler.jewelryLookHandler.clearLookCache();
                    }
                }));
    }

    /**
     * Synchronizes the jewelry looks with the server.
     */
    final Cancelable syncServer(LookHandler.SyncServerCallback callback)
    {
        Objects.requireNonNull(callback, "callback can't be null");

        Log.d("JewelryLookHandler", "[syncServer] start");

        // Registered through cancelOnReleased so release() cancels it even if it never finishes.
        final DownloadTaskCancelable cancelable = new DownloadTaskCancelable("syncServer");
        cancelOnReleased(cancelable);

        // cancel the previous job and run the new one.
        final Cancelable oldJob = syncCancelable.getAndSet(cancelable);
        // getAndSet is atomic, so with overlapping calls each cancels exactly the job it replaced,
        // and the newest sync is the one left in the reference.
        if (oldJob != null)
        {
            oldJob.cancel();
        }

        // Deferred so the language check runs on the io thread at subscription time. When the
        // language changed, all local jewelry data is cleared before the list is requested.
        // doOnComplete then records the current language, so the next check reports no change.
        final Disposable disposable = Completable.defer(() ->
        {
            // Stops before the language check if this sync was already canceled, for example by a
            // newer syncServer call.
            cancelable.throwIfCanceled();
            // check the local language is changed or not.
            // if it has been changed, clear all local data.
            if (SettingHelper.isJewelryLookLanguageChanged())
            {
                return clearAllCompletable();
            }
            return Completable.complete();
        })
                .subscribeOn(Schedulers.io())
                .doOnComplete(SettingHelper::syncJewelryLookLanguageSetting)
                .andThen(Single.defer(() -> syncLooks(cancelable)))
                .doOnSuccess(look -> syncCancelable.compareAndSet(cancelable, null))
                .doOnError(t -> syncCancelable.compareAndSet(cancelable, null))
                .doOnDispose(() -> syncCancelable.compareAndSet(cancelable, null))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(looks -> {
                    Log.d("JewelryLookHandler", "[syncServer] success");
                    callback.onSuccess();
                }, throwable -> {
                    // Treated as a cancellation: it is logged and the callback receives neither
                    // onSuccess nor onFailure.
                    if (throwable instanceof SkipCallbackException)
                    {
                        Log.d("JewelryLookHandler", "[syncServer] canceled.", throwable);
                        return;
                    }

                    Log.e("JewelryLookHandler", "[syncServer] failed", throwable);
                    // Every other error reaches the caller after passing through
                    // wrapNoNetworkExceptionIfNecessary.
                    callback.onFailure(InternalErrorRetriever.wrapNoNetworkExceptionIfNecessary(throwable));
                });
        disposables.add(disposable);
        return cancelable;
    }

    private void cancelOnReleased(final Cancelable cancelable)
    {
        Log.d("JewelryLookHandler", "[cancelOnReleased] add cancelable \"" + cancelable + "\" to taskDisposables");
        // Each syncServer call adds one such entry, which stays until release. Disposing the
        // composite runs the runnable, which cancels the sync.
        disposables.add(Disposables.fromRunnable(cancelable::cancel));
    }

    /**
     * Disposes the running tasks and clears the look cache.
     */
    final void release()
    {
        Log.d("JewelryLookHandler", "[release] start");
        // A disposed CompositeDisposable also disposes anything added later, so subscriptions made
        // by calls after release are disposed as soon as they are added.
        disposables.dispose();
        clearLookCache();
        Log.d("JewelryLookHandler", "[release] end");
    }

    /**
     * Check if server look data is updated or not.
     */
    final void checkNeedToUpdate(LookHandler.CheckNeedToUpdateCallback callback)
    {
        Objects.requireNonNull(callback, "callback can't be null");

        Log.d("JewelryLookHandler", "[checkNeedToUpdate] start");
        // an update is needed if the language has changed or the server list has been modified.
        final Disposable disposable = Single
                .defer(() ->
                {
                    // A language change reports true at once, without a network request.
                    if (SettingHelper.isJewelryLookLanguageChanged())
                        return Single.just(true);

                    final String messageDigest = JewelryLookHandlerPreferences.getMessageDigest();
                    return new NetworkCache.NetworkRequestBuilder(messageDigest)
                            .build()
                            .flatMap(response ->
                            {
                                // Any code other than 304 reports true. A request error goes to
                                // onFailure instead.
                                final int responseCode = response.getResponseCode();
                                // 304: not modified
                                return Single.just(responseCode != 304);
                            });
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(needToUpdate ->
                {
                    Log.d("JewelryLookHandler", "[checkNeedToUpdate] success. needToUpdate=" + needToUpdate);
                    callback.onSuccess(needToUpdate);
                }, throwable ->
                {
                    Log.e("JewelryLookHandler", "[checkNeedToUpdate] query failed", throwable);
                    callback.onFailure(InternalErrorRetriever.wrapNoNetworkExceptionIfNecessary(throwable));
                });
        disposables.add(disposable);
    }

    /**
     * Clears all local jewelry look data.
     */
    final void clearAll(LookHandler.ClearCallback callback)
    {
        Objects.requireNonNull(callback, "callback can't be null");

        Log.d("JewelryLookHandler", "[clearAll] start");
        // doOnTerminate calls onCleared on both completion and error, so this callback never gets
        // a failure. clearAllCompletable already swallows deletion errors before this point.
        final Disposable disposable =
                clearAllCompletable()
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnTerminate(callback::onCleared)
                        .subscribe(
                                () -> Log.d("JewelryLookHandler", "[clearAll] ended."),
                                throwable -> Log.d("JewelryLookHandler", "[clearAll] failed.", throwable));
        disposables.add(disposable);
    }

    /**
     * Gets the list of the jewelry looks.
     */
    final void getList(LookHandler.GetListCallback callback)
    {
        Objects.requireNonNull(callback, "callback can't be null");

        Log.d("JewelryLookHandler", "[getList] start");

        // the getList function can't be called while the syncServer function is running.
        // the syncServer function may modify the looks. we can't get the looks while the looks are modifying.
        if (syncCancelable.get() != null)
        {
            // Handed to PfCommons.post rather than called inline, and no work is scheduled.
            PfCommons.post(() ->
            {
                Log.e("JewelryLookHandler", "[getList] failed. Data is synchronizing.");
                callback.onFailure(new IllegalStateException("Data is synchronizing."));
            });
            return;
        }

        final Disposable disposable = Single
                .fromCallable(() ->
                {
                    // Ids come from the saved server list when it parses, in its order; otherwise
                    // the jewelry guids in the database are used.
                    final List<LookListResponse.LookEntry> lookEntries = GsonHelper.GSON_NO_EMPTY_STRING.fromJson(
                            JewelryLookHandlerPreferences.getJewelryLookList(),
                            new TypeToken<List<LookListResponse.LookEntry>>()
                            {
                            }.getType());
                    if (lookEntries != null)
                    {
                        return FluentIterable.from(lookEntries).transform(look ->
                        {
                            final LookListResponse.LookEntry lookEntry = Objects.requireNonNull(look);
                            return lookEntry.guid;
                        }).toList();
                    }
                    return LookQuery.queryGuids(YMKDatabase.getReadableDatabase(), LookTable.LookTypeEntry.JEWELRY.value, new String[0]);
                })
                .subscribeOn(Schedulers.io())
                .flattenAsObservable(Functions.identity())
                .map(id ->
                {
                    // Ids without metadata are logged and dropped by the filter below, so the
                    // result can be shorter than the id list.
                    final MakeupMetadata metadata = MakeupDao.queryMetadata(YMKDatabase.getReadableDatabase(), id);
                    if (metadata == null)
                    {
                        Log.e("JewelryLookHandler", "Can't find metadata of " + id);
                    }
                    return Optional.fromNullable(metadata);
                })
                .filter(optional -> optional.isPresent())
                .map(Optional::get)
                .map(metadata ->
                {
                    final String lookId = metadata.getGuid();
                    // In this step, we will try to get look info. and convert it to the YMKPrimitiveData.Look.
                    final Optional<YMKPrimitiveData.Look> look = ApplyEffectUtility.getValidLook(lookId);
                    // If we get information of the look, update it to the cache.
                    if (look.isPresent())
                    {
                        looksCache.put(lookId, look.get());
                    }
                    // Construct a look info. If we are unable to get the information of the look, the look
                    // passed to LookInfo is null.
                    return new LookInfo(looksCache, metadata, look.orNull(), imageSource);
                })
                .toList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(resultList ->
                {
                    Log.d("JewelryLookHandler", "[getList] success, result.size=" + resultList.size());
                    // resultList preserves the order of the id list, minus the ids dropped for
                    // missing metadata.
                    callback.onSuccess(resultList);
                }, throwable ->
                {
                    Log.e("JewelryLookHandler", "[getList] failed", throwable);
                    callback.onFailure(throwable);
                });
        disposables.add(disposable);
    }

    static final class Preferences
    {
        static
        {
            new BasicPreferences(DatabaseSharedPreferences.create("JewelryLookTreePreferences"));
        }
    }

    /**
     * For each guid, removes the cache files, the looksCache entry and the stored time, with a
     * single commit at the end. Unlike deleteLooksByServerResponse, it makes no MakeupDao call and
     * opens no transaction.
     */
    final void deleteLooks(List<String> guids)
    {
        final SharedPreferences.Editor editor = JewelryLookHandlerPreferences.LOOK.edit();
        for(String lookGuid: guids)
        {
            CacheCleaner.deleteById(lookGuid, true);
            looksCache.remove(lookGuid);
            editor.remove(lookGuid);
        }
        editor.commit();
    }
}
