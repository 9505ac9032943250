/*
 * Keeps the nail-look list in step with the server and serves it to callers. syncServer first
 * clears everything if the nail-look language changed. It then sends a conditional request
 * carrying the stored message digest: 304 leaves everything as is, and otherwise the looks are
 * synced and the per-look timestamps, new digest and JSON list are saved. getList rebuilds
 * LookInfo objects from that stored list (or from the local database when none is stored) and
 * caches valid looks in looks. Every subscription goes into disposables so that release ends all
 * pending work, and currentSync marks an in-flight sync, which getList refuses to run alongside
 * and a newer sync cancels.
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
import com.renvivel.perfectlib.hc.preferences.NailLookHandlerPreferences;
import com.renvivel.perfectlib.internal.DownloadTaskCancelable;
import com.renvivel.perfectlib.internal.InternalErrorRetriever;
import com.renvivel.perfectlib.internal.SkipCallbackException;
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData;
import com.renvivel.perfectlib.ph.database.ymk.look.LookQuery;
import com.renvivel.perfectlib.ph.database.ymk.look.LookTable;
import com.renvivel.perfectlib.ph.database.ymk.makeup.MakeupMetadata;
import com.renvivel.perfectlib.ph.database.ymk.makeup.MakeupMetadataDao;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.nailLook.NailLookResponse;
import com.renvivel.perfectlib.ph.utility.networkcache.NetworkCache;
import com.renvivel.perfectlib.ymk.utility.SettingHelper;
import com.renvivel.thirdparty.com.google.common.base.Optional;
import com.renvivel.thirdparty.com.google.common.collect.FluentIterable;
import com.renvivel.thirdparty.com.google.common.collect.Lists;
import com.renvivel.thirdparty.com.google.gson.reflect.TypeToken;
import com.renvivel.thirdparty.io.reactivex.Completable;
import com.renvivel.thirdparty.io.reactivex.Single;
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
 * Manages nail look configurations.
 */
final class NailLookHandler
{

    /**
     * Filled on an io thread by getList and cleared from other threads, hence the concurrent map.
     * Each LookInfo receives this same map.
     */
    final Map<String, YMKPrimitiveData.Look> looks = new ConcurrentHashMap<>();
    /**
     * Holds every subscription and sync cancelable. After release disposes it, CompositeDisposable
     * disposes anything added later at once, so calls made after release do nothing.
     */
    final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Cleared only by compareAndSet against its own cancelable, so an older sync that finishes
     * late cannot clear a newer sync's marker.
     */
    private final AtomicReference<Cancelable> currentSync = new AtomicReference<>();
    private Configuration.ImageSource imageSource;

    NailLookHandler(Configuration.ImageSource imageSource)
    {
        this.imageSource = imageSource;
    }

    final static class Preferences
    {
        static
        {
            new BasicPreferences(DatabaseSharedPreferences.create("NailLookTreePreferences"));
        }
    }

    /**
     * Last-modified times of nail looks, keyed by look guid.
     */
    static void saveLookTimestamp(MakeupMetadata metadata)
    {
        // commit() writes synchronously, which is why a worker thread is asserted.
        Threads.assertWorkerThread();
        NailLookHandlerPreferences.LOOK.edit().putLong(metadata.getGuid(), metadata.getLastModified()).commit();
    }

    static void removeLookTimestamp(String id)
    {
        Threads.assertWorkerThread();
        NailLookHandlerPreferences.LOOK.edit().remove(id).commit();
    }

    static long getLookTimestamp(MakeupMetadata metadata)
    {
        Threads.assertWorkerThread();
        // Long.MIN_VALUE means no stored timestamp, so any real time compares greater.
        return NailLookHandlerPreferences.LOOK.getLong(metadata.getGuid(), Long.MIN_VALUE);
    }

    /**
     * Deletes local nail looks that the last stored server list no longer contains. For example,
     * server [a, b] and local [a, c] deletes c. Nothing happens when no list is stored. A null
     * item in the stored list makes requireNonNull throw.
     */
    static void deleteStaleLooks()
    {
        Log.d("NailLookHandler", "[deleteLooksByServerResponse] start");
        final List<NailLookResponse.NailLookItem> list = GsonHelper.GSON_NO_EMPTY_STRING.fromJson(NailLookHandlerPreferences.getNailLookList(), new TypeToken<List<NailLookResponse.NailLookItem>>()
        {
        }.getType());
        if (list != null)
        {
            // get server resposne id list
            final List<String> serverIds = FluentIterable
                .from(list)
                .transform(item -> Objects.requireNonNull(item).guid)
                .toList();

            // list of id that get from local db
            final List<String> localIds = LookQuery.getLookGuids(YMKDatabase.getReadableDatabase(), LookTable.LookType.NAIL.value);

            // local db list minus server respnose id list
            final List<String> needToDels = FluentIterable
                .from(localIds)
                .filter(lookId -> !serverIds.contains(lookId))
                .toList();

            {
                final DatabaseOpenHelper helper = DatabaseOpenHelper.Union.INSTANCE.getLiveDBHelper();
                final SQLiteDatabase d = helper.getWritableDatabase();
                // Cache entries, metadata rows and timestamps for each stale guid are removed
                // inside one transaction on the live database. The timestamp edits are committed
                // once, after the loop.
                DBUtility.runInTransaction(d, () ->
                {
                    SharedPreferences.Editor look = NailLookHandlerPreferences.LOOK.edit();

                    for (final String lookId : needToDels)
                    {
                        CacheCleaner.deleteById(lookId, true);
                        MakeupMetadataDao.delete(d, lookId);
                        look.remove(lookId);
                    }

                    look.commit();
                });
            }
        }

        Log.d("NailLookHandler", "[deleteLooksByServerResponse] end");
    }

    private void clearLooks()
    {
        looks.clear();
    }

    static Completable clearAllCompletable()
    {
        // Cache deletion errors are swallowed so that the preferences and the in-memory cache are
        // still cleared. Without a LookHandler instance, only the persistent state is cleared.
        return CacheCleaner.deleteByType(IdUsageDao.Type.NAIL_LOOK)
            .onErrorResumeNext(throwable -> Completable.complete())
            .andThen(
                Completable.fromRunnable(() ->
                {
                    NailLookHandlerPreferences.clearAll();
                    final LookHandler instance = LookHandler.getInstance();
                    if (instance != null)
                    {
                        instance.nailLookHandler.clearLooks();
                    }
                }));
    }

    final Cancelable syncServer(final LookHandler.SyncServerCallback callback)
    {
        Objects.requireNonNull(callback, "callback can't be null");
        Log.d("NailLookHandler", "[syncServer] start");

        final DownloadTaskCancelable cancelable = new DownloadTaskCancelable("syncServer");
        Log.d("NailLookHandler", "[cancelOnReleased] add cancelable \"" + cancelable + "\" to taskDisposables");
        // Registering the cancel here lets release() stop a sync that is still running.
        disposables.add(Disposables.fromRunnable(cancelable::cancel));

        {
            // Only one sync is current: starting a new one cancels the previous one.
            final Cancelable oldCancelable = currentSync.getAndSet(cancelable);
            if (oldCancelable != null)
            {
                oldCancelable.cancel();
            }
        }

        // Deferred so that the cancel check and the language check run on the io thread at
        // subscription time. A language change wipes all looks before fetching.
        final Disposable csipeDisposable = Completable.defer(() ->
        {
            cancelable.throwIfCanceled();
            if (SettingHelper.isNailLookLanguageChanged())
            {
                return clearAllCompletable();
            }
            else
            {
                return Completable.complete();
            }
        })
            .subscribeOn(Schedulers.io())
            .doOnComplete(SettingHelper::syncNailLookLanguageSetting)
            .andThen(Single.defer(() ->
            {
                // Checked again so that a sync canceled during clearing does not reach the
                // network.
                cancelable.throwIfCanceled();
                final String messageDigest = NailLookHandlerPreferences.getMessageDigest();

                return new NetworkCache.CacheRequest(messageDigest)
                    .build()
                    .flatMap(response ->
                    {
                        // 304 means the stored digest is still current. An empty list is emitted,
                        // and no preferences are touched.
                        if (response.getResponseCode() == 304)
                        {
                            return Single.just(Collections.emptyList());
                        }
                        else
                        {
                            // The new digest and JSON list are saved only after syncLooks and the
                            // timestamp writes succeed. A failed sync keeps the old digest, so the
                            // next call fetches again.
                            return Single
                                .just(Objects.requireNonNull(response.getResult())
                                    .getNailLooks())
                                .flatMap(
                                    list -> LookHandler.syncLooks(Lists.transform(list, item -> Objects.requireNonNull(item).guid))
                                        // store the last-modified time of every look from the server
                                        .map(data ->
                                        {
                                            SharedPreferences.Editor lookPrefEditor = NailLookHandlerPreferences.LOOK.edit();

                                            for (NailLookResponse.NailLookItem item : list)
                                            {
                                                lookPrefEditor.putLong(item.guid, item.lastModified);
                                            }
                                            lookPrefEditor.commit();
                                            return data;
                                        })
                                )
                                .doOnSuccess(
                                    list -> NailLookHandlerPreferences.saveLookTree(response.getResult()
                                            .getMessageDigest(),
                                        GsonHelper.GSON_NO_EMPTY_STRING.toJson(response.getResult()
                                            .getNailLooks())));
                        }
                    });
            }))
            .doOnSuccess(list -> currentSync.compareAndSet(cancelable, null))
            .doOnError(throwable -> currentSync.compareAndSet(cancelable, null))
            .doOnDispose(() -> currentSync.compareAndSet(cancelable, null))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                list ->
                {
                    Log.d("NailLookHandler", "[syncServer] success");
                    callback.onSuccess();
                },
                throwable ->
                {
                    // SkipCallbackException is treated as cancellation: it is logged, and the
                    // callback is not invoked.
                    if (throwable instanceof SkipCallbackException)
                    {
                        Log.d("NailLookHandler", "[syncServer] canceled.", throwable);
                    }
                    else
                    {
                        Log.e("NailLookHandler", "[syncServer] failed", throwable);
                        // Other failures go to onFailure, wrapped as a no-network exception where
                        // InternalErrorRetriever finds that applies.
                        callback.onFailure(InternalErrorRetriever.wrapNoNetworkExceptionIfNecessary(throwable));
                    }
                });
        disposables.add(csipeDisposable);
        // The returned handle lets the caller cancel just this sync.
        return cancelable;
    }

    final void release()
    {
        Log.d("NailLookHandler", "[release] start");
        // Disposing ends every pending sync, check, clear and list request, then the cached looks
        // are dropped.
        disposables.dispose();
        clearLooks();
        Log.d("NailLookHandler", "[release] end");
    }

    final void checkNeedToUpdate(final LookHandler.CheckNeedToUpdateCallback callback)
    {
        Objects.requireNonNull(callback, "callback can't be null");
        Log.d("NailLookHandler", "[checkNeedToUpdate] start");
        // A language change answers true without any network call. Otherwise any response code
        // other than 304 means an update is needed. Nothing is stored either way.
        final Disposable checkDisposable = Single.defer(() ->
        {
            if (SettingHelper.isNailLookLanguageChanged())
            {
                return Single.just(true);
            }
            final String messageDigest = NailLookHandlerPreferences.getMessageDigest();
            return new NetworkCache.CacheRequest(messageDigest)
                .build()
                .flatMap(response -> Single.just(response.getResponseCode() != 304));
        })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(needToUpdate ->
                {
                    Log.d("NailLookHandler", "[checkNeedToUpdate] success. needToUpdate=" + needToUpdate);
                    callback.onSuccess(needToUpdate);
                },
                throwable ->
                {
                    Log.e("NailLookHandler", "[checkNeedToUpdate] query failed", throwable);
                    callback.onFailure(InternalErrorRetriever.wrapNoNetworkExceptionIfNecessary(throwable));
                });
        disposables.add(checkDisposable);
    }

    final void clearAll(final LookHandler.ClearCallback callback)
    {
        Objects.requireNonNull(callback, "callback can't be null");
        Log.d("NailLookHandler", "[clearAll] start");
        // doOnTerminate calls onCleared on both success and error. An error is only logged, and
        // disposal before termination skips the callback.
        final Disposable clearDisposable = clearAllCompletable()
            .observeOn(AndroidSchedulers.mainThread())
            .doOnTerminate(callback::onCleared)
            .subscribe(
                () -> Log.d("NailLookHandler", "[clearAll] ended."),
                throwable -> Log.d("NailLookHandler", "[clearAll] failed.", throwable)
            );
        disposables.add(clearDisposable);
    }

    final void getList(final LookHandler.GetListCallback callback)
    {
        Objects.requireNonNull(callback, "callback can't be null");
        Log.d("NailLookHandler", "[getList] start");
        // While a sync is in flight the list may be half written, so the request fails through
        // PfCommons.post instead.
        if (currentSync.get() != null)
        {
            PfCommons.post(() ->
            {
                Log.e("NailLookHandler", "[getList] failed. Data is synchronizing.");
                callback.onFailure(new IllegalStateException("Data is synchronizing."));
            });
            return;
        }

        // The guid source is the stored server list when one exists, otherwise every nail look
        // guid in the local database.
        final Disposable disposable = Single.fromCallable(() ->
            {
                final List<NailLookResponse.NailLookItem> list = GsonHelper.GSON_NO_EMPTY_STRING.fromJson(NailLookHandlerPreferences.getNailLookList(), new TypeToken<List<NailLookResponse.NailLookItem>>()
                {
                }.getType());
                if (list != null)
                {
                    return FluentIterable.from(list)
                        // get server response guid
                        .transform(item -> Objects.requireNonNull(item).guid)
                        .toList();
                }
                else
                {
                    // get local db look list
                    return LookQuery.getLookGuids(YMKDatabase.getReadableDatabase(), LookTable.LookType.NAIL.value);
                }
            }).subscribeOn(Schedulers.io())
            .flattenAsObservable(Functions.identity())
            .map(lookId -> {
                // Get matadata by id
                final MakeupMetadata metadata = MakeupMetadataDao.query(YMKDatabase.getReadableDatabase(), lookId);
                // Guids without metadata are logged here and then dropped by the Optional filter
                // below.
                if (metadata == null)
                {
                    Log.e("NailLookHandler", "Can't find metadata of " + lookId);
                }
                return Optional.fromNullable(metadata);
            })
            .filter(Optional::isPresent)
            .map(Optional::get)
            .map(
                metadata ->
                {
                    final String lookId = metadata.getGuid();
                    // Only valid looks are cached. A LookInfo is still built with a null look when
                    // validation fails.
                    final Optional<YMKPrimitiveData.Look> look = ApplyEffectUtility.getValidLook(lookId);
                    if (look.isPresent())
                    {
                        looks.put(lookId, look.get());
                    }

                    // build LookInfo by matadata and look
                    return new LookInfo(looks, metadata, look.orNull(), imageSource);
                }
            )
            .toList()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                result ->
                {
                    Log.d("NailLookHandler", "[getList] success, result.size=" + result.size());
                    callback.onSuccess(result);
                },
                throwable ->
                {
                    Log.e("NailLookHandler", "[getList] failed", throwable);
                    callback.onFailure(throwable);
                });
        disposables.add(disposable);
    }

    /**
     * Clears the cache entry, the in-memory look and the timestamp for each id. The timestamp
     * edits are committed once at the end.
     */
    final void removeLooks(List<String> ids)
    {
        SharedPreferences.Editor look = NailLookHandlerPreferences.LOOK.edit();
        for (String id : ids)
        {
            CacheCleaner.deleteById(id, true);

            looks.remove(id);
            look.remove(id);
        }

        look.commit();
    }
}
