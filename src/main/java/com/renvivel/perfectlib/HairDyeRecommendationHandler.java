/*
 * Syncs a hair-dye survey package from the server, shows it in a WebView, and turns a user's
 * survey answers into a list of recommended SKU guids. A sync runs in steps: it syncs hair-color
 * SKUs, fetches the app setting, downloads and unzips the survey ZIP into recommendationDir, and
 * saves the setting in Preferences. The recommendation step reads that saved setting, runs its
 * JavaScript rule in a WebView, and keeps only SKUs that the local database and product masks
 * allow. Two shared flags keep operations apart: syncingTask holds the one sync in flight, and
 * clearing is set while clearAll runs. Every public entry point checks these flags and fails fast
 * when they conflict. Callbacks always run on the main thread, either through PfCommons.post or
 * observeOn(mainThread).
 */
package com.renvivel.perfectlib;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Pair;

import com.renvivel.common.PfCommons;
import com.renvivel.common.concurrent.Threads;
import com.renvivel.common.gson.GsonHelper;
import com.renvivel.common.java7.Objects;
import com.renvivel.common.network.DownloadTaskHelper;
import com.renvivel.common.network.NetworkTaskManager;
import com.renvivel.common.network.ProgressCallback;
import com.renvivel.common.utility.BasicPreferences;
import com.renvivel.common.utility.DatabaseSharedPreferences;
import com.renvivel.common.utility.EventPublisher;
import com.renvivel.common.utility.FileUtils;
import com.renvivel.common.utility.Log;
import com.renvivel.perfectlib.exceptions.NoSurveyResultException;
import com.renvivel.perfectlib.exceptions.NoSurveySettingException;
import com.renvivel.perfectlib.exceptions.SurveySyncingException;
import com.renvivel.perfectlib.internal.DownloadTaskCancelable;
import com.renvivel.perfectlib.internal.InternalErrorRetriever;
import com.renvivel.perfectlib.internal.ModuleConfig;
import com.renvivel.perfectlib.internal.SkipCallbackException;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.ph.database.ymk.sku.ProductDao;
import com.renvivel.perfectlib.ph.database.ymk.sku.SkuDao;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.haircolor.GetHairColorAppSettingResponse;
import com.renvivel.perfectlib.ph.utility.networkcache.NetworkCacheRequests;
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.DownloadFolderHelper;
import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.GsonBaseResponse;
import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.NetworkTaskManagerHolder;
import com.renvivel.thirdparty.com.google.common.cache.CacheBuilder;
import com.renvivel.thirdparty.com.google.common.cache.CacheLoader;
import com.renvivel.thirdparty.com.google.common.cache.LoadingCache;
import com.renvivel.thirdparty.io.reactivex.Completable;
import com.renvivel.thirdparty.io.reactivex.Observable;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.android.schedulers.AndroidSchedulers;
import com.renvivel.thirdparty.io.reactivex.disposables.Disposable;
import com.renvivel.thirdparty.io.reactivex.disposables.Disposables;
import com.renvivel.thirdparty.io.reactivex.internal.observers.ConsumerSingleObserver;
import com.renvivel.thirdparty.io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/* package */ final class HairDyeRecommendationHandler {
  /* package */ final File recommendationDir =
      new File(DownloadFolderHelper.getHairColorDataPath(), "recommendation");
  /* package */ final AtomicReference<RecommendationHandler.SyncingTask> syncingTask =
      new AtomicReference<>();
  /* package */ final AtomicBoolean clearing = new AtomicBoolean();

  /**
   * Returns the one instance held by the Singleton holder class, which the class loader creates on
   * first access.
   */
  public static HairDyeRecommendationHandler getInstance() {
    return Singleton.instance;
  }

  /* package */
  static boolean isSupported() {
    // Support follows the makeup module flag; this class has no separate hair-color flag.
    return ModuleConfig.SUPPORT_MAKEUP;
  }

  private HairDyeRecommendationHandler() {}

  public void getSurveyView(final RecommendationHandler.GetSurveyViewCallback callback) {
    // Builds a WebView-backed SurveyView, so it must run on the main thread.
    Threads.assertMainThread();
    Objects.requireNonNull(callback, "callback can't be null");

    Log.d("HairDyeRecommendationHandler", "[getSurveyView] start");
    // A running sync may be deleting or unzipping recommendationDir, so the survey cannot be shown
    // yet. Failures are posted rather than called directly, so the callback never runs inside this
    // call.
    if (syncingTask.get() != null) {
      PfCommons.post(() -> callback.onFailure(new SurveySyncingException()));
      return;
    }

    if (clearing.get()) {
      PfCommons.post(() -> callback.onFailure(new IllegalStateException("clearAll() is running")));
      return;
    }

    // index.html exists only after a sync has downloaded and unzipped the package. clearAll, the
    // pre-download delete and a failed download all remove it.
    final File index = new File(recommendationDir, "index.html");
    if (!index.exists()) {
      PfCommons.post(() -> callback.onFailure(new NoSurveySettingException()));
      return;
    }

    final SurveyView view = new SurveyView(PfCommons.getApplicationContext());
    view.getWebView().loadUrl(Uri.fromFile(index).toString());
    PfCommons.post(() -> callback.onSuccess(view));
  }

  /**
   * If a sync is already running, the caller joins that task and gets its cancelable, instead of
   * starting a second download.
   */
  public Cancelable syncServer(final RecommendationHandler.SyncServerCallback callback) {
    Objects.requireNonNull(callback, "callback can't be null");

    Log.d("HairDyeRecommendationHandler", "[syncServer] start");
    final RecommendationHandler.SyncingTask task;
    try {
      // The only expected throw here is the clearing check. It is reported asynchronously, and a
      // no-op cancelable is returned because there is nothing to cancel.
      task = syncServerInternal(callback);
    } catch (final Throwable t) {
      PfCommons.post(() -> callback.onFailure(t));
      return DownloadTaskCancelable.NOP;
    }

    // task.completable is cached, so every subscriber shares one run of fetchSurveyPackage. A late
    // joiner gets the stored result and does not restart the work.
    final Disposable disposable =
        task.completable
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                () -> {
                  Log.d("HairDyeRecommendationHandler", "[syncServer] succeed");
                  callback.onSuccess();
                },
                t -> {
                  // SkipCallbackException marks a cancelled run. It is only logged, and the
                  // callback gets neither onSuccess nor onFailure.
                  if (t instanceof SkipCallbackException) {
                    Log.d("HairDyeRecommendationHandler", "[syncServer] canceled.", t);
                  } else {
                    Log.e("HairDyeRecommendationHandler", "[syncServer] failed.", t);
                    // All other errors go through InternalErrorRetriever, which may wrap them as a
                    // no-network exception before the caller sees them.
                    callback.onFailure(InternalErrorRetriever.wrapNoNetworkExceptionIfNecessary(t));
                  }
                });
    // Disposing the returned cancelable also disposes this subscription, so no callback fires
    // after cancellation.
    task.cancelable.addDisposables(disposable);
    return task.cancelable;
  }

  /* package */ RecommendationHandler.SyncingTask syncServerInternal(
      final RecommendationHandler.SyncServerCallback callback) {
    // Checks the same callback that receives progress events; the message text says
    // progressCallback.
    Objects.requireNonNull(callback, "progressCallback can't be null");

    // Checked before a task is created, so a sync does not start while clearAll is deleting files.
    if (clearing.get()) {
      throw new IllegalStateException("clearAll() is running");
    }

    final RecommendationHandler.SyncingTask task = createSyncingTask();
    // Registers this callback on the task's publisher to get progress. The disposable added next
    // removes the SyncServerCallback subscription when the cancelable is disposed.
    task.eventPublisher.subscribe(RecommendationHandler.SyncServerCallback.class, callback);
    task.cancelable.addDisposables(
        Disposables.fromAction(
            () -> task.eventPublisher.unsubscribe(RecommendationHandler.SyncServerCallback.class)));
    // The task's disposable is tracked with the library's other task disposables.
    PerfectLib.taskDisposables.add(task.disposable);
    return task;
  }

  private RecommendationHandler.SyncingTask createSyncingTask() {
    // The cancelable, publisher and deferred completable are built before the slot is checked. If
    // another task already holds the slot, they are dropped unused; defer guarantees no network
    // work has started.
    final Pair<DownloadTaskCancelable, EventPublisher> pair =
        Pair.create(
            new DownloadTaskCancelable("HairDyeRecommendationHandler#syncServer"),
            new EventPublisher());

    // Progress is forwarded to every subscribed SyncServerCallback.
    final Completable completable =
        Completable.defer(
                () ->
                    fetchSurveyPackage(
                        pair.first,
                        progress ->
                            pair.second.publish(
                                RecommendationHandler.SyncServerCallback.class,
                                syncCallback -> syncCallback.progress(progress))))
            .doFinally(() -> syncingTask.set(null))
            .cache();

    // Reuse a running task if there is one, otherwise install the new one.
    while (true) {
      // Compare-and-set loop. If another thread installs a task between get and compareAndSet, the
      // next pass returns that task. The doFinally above clears the slot when the sync ends or is
      // disposed, so a later call can start a new one.
      final RecommendationHandler.SyncingTask current = syncingTask.get();
      if (current != null) {
        return current;
      }

      final RecommendationHandler.SyncingTask task =
          new RecommendationHandler.SyncingTask(pair.first, pair.second, completable);
      if (syncingTask.compareAndSet(null, task)) {
        return task;
      }
    }
  }

  private Completable fetchSurveyPackage(
      final DownloadTaskCancelable cancelable,
      final ProgressCallback progressCallback) {
    // Stage one syncs hair-color SKUs and scales their progress into 0 to 0.4375. For example, SKU
    // progress 0.5 is reported as 0.21875. Once the app setting arrives, progress jumps to 0.5625.
    return Completable.defer(
            () -> {
              // The task slot is already set here, so a clearAll starting later sees this sync.
              if (clearing.get()) {
                throw new IllegalStateException("clearAll() is running");
              }
              return (Completable)
                  Objects.requireNonNull(SkuHandler.getInstance())
                      .syncSkus(
                          PerfectEffect.HAIR_COLOR,
                          progress -> progressCallback.onProgressChange(progress * 0.4375))
                      .first;
            })
        .andThen(
            Single.defer(() -> new NetworkCacheRequests.GetHairColorAppSettingBuilder().build()))
        .map(response -> (GetHairColorAppSettingResponse) response)
        .doOnSuccess(
            response -> PfCommons.post(() -> progressCallback.onProgressChange(0.5625)))
        .flatMap(
            response -> {
              // The first cancellation check falls after the settings request and before any files
              // are touched.
              cancelable.throwIfCanceled();
              Log.d(
                  "HairDyeRecommendationHandler",
                  "[syncServerInternal] GetHairColorAppSetting succeed, surveyUrl="
                      + response.result.surveyUrl);
              // A malformed surveyUrl makes URI.create throw, and that error reaches the caller's
              // onFailure.
              final URI uri = URI.create(response.result.surveyUrl);
              final File folder = recommendationDir;
              final GetHairColorAppSettingResponse.AppSetting saved = Preferences.load();
              final GetHairColorAppSettingResponse.AppSetting setting = response.result;
              // The stored survey is still up to date.
              if (saved != null && setting.lastModified <= saved.lastModified) {
                return Single.just(folder);
              }
              // The ZIP is named after the last segment of the URL path; a path ending in
              // /x/pkg.zip gives pkg.zip in the hair-color data folder.
              final File zipFile =
                  new File(
                      DownloadFolderHelper.getHairColorDataPath(),
                      new File(URI.create(response.result.surveyUrl).getPath()).getName());
              // Old survey files are removed before the download so they cannot mix with the new
              // unzip. Until the download succeeds, getSurveyView finds no index.html.
              FileUtils.deleteRecursive(folder);
              folder.mkdirs();
              // Checked again after the delete, so a cancel during cleanup stops before the
              // download begins.
              cancelable.throwIfCanceled();
              // Download progress maps onto the range after 0.5625. A report of 0.5 becomes about
              // 0.5 × 0.4374 + 0.5625 ≈ 0.7812, and 1.0 becomes about 0.9999. The exact 1.0 comes
              // only from doOnComplete. The setting is saved only after a successful download.
              return new DownloadTaskHelper.FileDownloader()
                  .setDestination(zipFile)
                  .setPriority(NetworkTaskManager.TaskPriority.NORMAL)
                  .setURI(uri)
                  .setWithUnZip(folder)
                  .startDownload(NetworkTaskManagerHolder.get())
                  .toSingle(
                      report ->
                          PfCommons.post(
                              () ->
                                  progressCallback.onProgressChange(
                                      report.getProgress() * 0.4374000132083893 + 0.4375 + 0.125)))
                  .map(downloadResult -> downloadResult.getFile())
                  .doOnSuccess(file -> Preferences.save(setting))
                  .doOnError(
                      t -> {
                        // A failed download removes any partly unzipped folder. The saved setting
                        // keeps its older lastModified, so the next sync sees the server copy as
                        // newer and downloads again.
                        Log.d(
                            "HairDyeRecommendationHandler",
                            "[syncServerInternal] Download survey ZIP failed",
                            t);
                        FileUtils.deleteRecursive(folder);
                      });
            })
        .ignoreElement()
        .doOnComplete(() -> PfCommons.post(() -> progressCallback.onProgressChange(1.0)));
  }

  public <T> void getRecommendedProducts(
      final RecommendationData data,
      final RecommendationHandler.GetRecommendedProductsCallback<T> callback) {
    Objects.requireNonNull(callback, "callback can't be null");

    Log.d("HairDyeRecommendationHandler", "[getRecommendedProducts] start");
    // Only HairColorRecommendationData holds the survey result needed here; any other subtype
    // fails with IllegalArgumentException.
    if (!(data instanceof HairColorRecommendationData)) {
      PfCommons.post(
          () ->
              callback.onFailure(
                  new IllegalArgumentException(
                      "Recommendation type "
                          + RecommendationType.HAIR_COLOR
                          + " needs a HairDyeRecommendationData.")));
      return;
    }
    // A null JSON from the survey result means the user has no answers to send, which is reported
    // as NoSurveyResultException.
    final String index = ((HairColorRecommendationData) data).surveyResult.toJson();
    if (index == null) {
      PfCommons.post(() -> callback.onFailure(new NoSurveyResultException()));
      return;
    }
    if (clearing.get()) {
      PfCommons.post(() -> callback.onFailure(new IllegalStateException("clearAll() is running")));
      return;
    }

    // The script is built on an io thread because it reads preferences. It is evaluated on the
    // main thread, which Android requires for WebView.evaluateJavascript. The result is the rule
    // source, then ";\n", then a call. For example, rule R and index {"a":1} give
    // <recommendedRuleJS>;\ngetRecommendationResult(R, {"a":1});
    Single.fromCallable(
            () -> {
              final GetHairColorAppSettingResponse.AppSetting setting = Preferences.load();
              if (setting == null) {
                // No stored setting means the handler was never synced or has been cleared since.
                throw new NoSurveySettingException();
              }
              final String call =
                  String.format(
                      "getRecommendationResult(%s, %s);", setting.surveyRecommendRule, index);
              return setting.recommendedRuleJS + ";\n" + call;
            })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
            script ->
                RecommendationHandler.getWebView()
                    .evaluateJavascript(script, json -> parseRecommendation(json, callback)),
            t -> {
              Log.e("HairDyeRecommendationHandler", "[getRecommendedProducts] failed", t);
              callback.onFailure(t);
            });
  }

  /**
   * Receives the JSON string that the WebView returned from the rule script. It parses that string
   * and reduces the recommended SKU guids to those usable in this database. Results go to the
   * callback on the main thread.
   */
  private static <T> void parseRecommendation(
      final String json,
      final RecommendationHandler.GetRecommendedProductsCallback<T> callback) {
    Single.fromCallable(
            () -> {
              final RecommendationResult result =
                  GsonHelper.GSON.fromJson(json, RecommendationResult.class);
              // Gson yields null for a literal "null". evaluateJavascript returns that string when
              // the script produces no value.
              if (result == null) {
                throw new IllegalArgumentException(
                    "Can't get recommended products. json=" + json);
              }
              return result;
            })
        .flatMap(
            result -> {
              Log.d(
                  "HairDyeRecommendationHandler",
                  "[parseRecommendationResult] get "
                      + result.results.recommendGuids.size()
                      + " guids, status="
                      + result.status);
              // A per-call cache, so each product's masked SKU set is loaded once even when
              // several recommended SKUs belong to the same product.
              final LoadingCache<String, Set<String>> cache =
                  CacheBuilder.newBuilder()
                      .build(
                          new CacheLoader<String, Set<String>>() {
                            @Override
                            public Set<String> load(String productGuid) throws Exception {
                              return ProductMaskHelper.getSkuGuids(productGuid);
                            }
                          });
              // Filtering keeps the order in which the script listed the guids.
              return Observable.fromIterable(result.results.recommendGuids)
                  .filter(
                      skuGuid -> {
                        // A SKU is kept only if it maps to at least one product, the first mapped
                        // product exists, and that product's mask includes the SKU.
                        final SQLiteDatabase database = YMKDatabase.getReadableDatabase();
                        final List<String> productGuids =
                            SkuDao.getProductGuids(database, skuGuid);
                        if (productGuids.isEmpty()) {
                          Log.d(
                              "HairDyeRecommendationHandler",
                              "[parseRecommendationResult] Can't find SKU in DB. skuGuid="
                                  + skuGuid);
                          return false;
                        }
                        // Only the first product guid is used when a SKU maps to several products.
                        final String productGuid = productGuids.get(0);
                        if (ProductDao.hasProduct(database, productGuids.get(0))) {
                          if (!cache.get(productGuid).contains(skuGuid)) {
                            Log.d(
                                "HairDyeRecommendationHandler",
                                "[parseRecommendationResult] Filter out SKU by product mask. productGuid="
                                    + productGuid
                                    + ", skuGuid="
                                    + skuGuid);
                            return false;
                          }
                          return true;
                        }
                        Log.d(
                            "HairDyeRecommendationHandler",
                            "[parseRecommendationResult] Can't find product in DB. productGuid="
                                + productGuid
                                + ", skuGuid="
                                + skuGuid);
                        return false;
                      })
                  .toList()
                  .doOnSuccess(
                      list ->
                          Log.d(
                              "HairDyeRecommendationHandler",
                              "[parseRecommendationResult] match "
                                  + list.size()
                                  + " guids from database"));
            })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
            new ConsumerSingleObserver<List<String>>(
                list -> {
                  Log.d("HairDyeRecommendationHandler", "[parseRecommendationResult] success");
                  // Unchecked cast: the elements are always SKU guid strings, whatever T the
                  // caller asked for.
                  callback.onSuccess((List<T>) list);
                },
                t -> {
                  Log.e("HairDyeRecommendationHandler", "[parseRecommendationResult] failed", t);
                  callback.onFailure(t);
                }));
  }

  /**
   * Returns a cold Completable: nothing is cleared until it is subscribed, and then the work runs
   * on an io thread.
   */
  public Completable clearAll() {
    Log.d("HairDyeRecommendationHandler", "[clearAll] start");
    return Completable.fromRunnable(
            () -> {
              // Only one clear can hold the flag. A concurrent second call fails here and leaves
              // the flag alone, so it never resets a flag it does not own.
              if (!clearing.compareAndSet(false, true)) {
                throw new IllegalStateException("clearAll() is running");
              }
              // Only the call that set the flag resets it.
              try {
                // Refuses while a sync is registered, since the sync may be writing the same folder
                // and preferences. Checked after the flag is set so a sync starting now sees it.
                if (syncingTask.get() != null) {
                  throw new SurveySyncingException();
                }
                // Preferences are cleared first. Recommendations then fail with
                // NoSurveySettingException, and the next sync sees no saved setting and downloads
                // again.
                Preferences.clear();
                FileUtils.deleteRecursive(recommendationDir);
              } finally {
                clearing.set(false);
              }
            })
        .subscribeOn(Schedulers.io())
        .doOnComplete(() -> Log.d("HairDyeRecommendationHandler", "[clearAll] success"))
        .doOnError(t -> Log.e("HairDyeRecommendationHandler", "[clearAll] failed", t));
  }

  /**
   * When Gson builds this through its no-arg constructor, a missing recommendGuids field stays an
   * empty list instead of null.
   */
  private static class Result {
    List<String> recommendGuids = Collections.emptyList();
  }

  /* package */ static class RecommendationResult {
    /* package */ final String status;
    /* package */ final Result results;

    /**
     * These defaults cover fields missing from the JSON. Gson overwrites the final fields by
     * reflection when the JSON has them.
     */
    private RecommendationResult() {
      status = "";
      results = new Result();
    }
  }

  /**
   * Stores a single AppSetting as JSON under one key in database-backed preferences. That setting
   * is the source of the survey's lastModified and the recommendation rule.
   */
  private static final class Preferences {
    private static final SharedPreferences prefs =
        new BasicPreferences(DatabaseSharedPreferences.create("HairColorRecommendationPreferences"));

    /* package */
    static void save(final GetHairColorAppSettingResponse.AppSetting data) {
      // commit writes synchronously, so the setting is stored before the sync reports completion.
      prefs.edit().putString("HAIR_COLOR_RECOMMENDATION_DATA", GsonHelper.GSON_NO_EMPTY_STRING.toJson(data)).commit();
    }

    /* package */
    static GetHairColorAppSettingResponse.AppSetting load() {
      // An empty string is the default when no setting has been saved; whatever Gson parses from
      // the stored text is returned.
      final String json = prefs.getString("HAIR_COLOR_RECOMMENDATION_DATA", "");
      return json != null
          ? GsonBaseResponse.GSON.fromJson(json, GetHairColorAppSettingResponse.AppSetting.class)
          : null;
    }

    /* package */
    static void clear() {
      // apply writes in the background, while the in-memory preference values are cleared at once.
      prefs.edit().clear().apply();
    }
  }

  /**
   * Holder class: the JVM creates the instance on the first getInstance call, and class-loading
   * rules make that creation thread-safe.
   */
  private static final class Singleton {
    /* package */ static final HairDyeRecommendationHandler instance =
        new HairDyeRecommendationHandler();
  }
}
