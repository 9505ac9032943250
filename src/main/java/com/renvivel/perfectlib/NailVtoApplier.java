package com.renvivel.perfectlib;

import android.graphics.Bitmap;

import com.renvivel.perfectlib.internal.ModuleConfig;
import com.renvivel.perfectlib.ph.clflurry.ApplyEvent;
import com.renvivel.perfectlib.ymk.clflurry.MCSDKCreateFunctionalityEvent;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.android.schedulers.AndroidSchedulers;
import com.renvivel.thirdparty.io.reactivex.internal.observers.ConsumerSingleObserver;
import com.renvivel.thirdparty.io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * To create @{@link NailVtoApplier} instance first.
 */
public abstract class NailVtoApplier {
  /**
   * Package-private, so only classes in this package can subclass it; callers get instances
   * through create.
   */
  NailVtoApplier() {}

  /**
   * Creates {@link NailVtoApplier} for different {@link HandApplierTarget}.
   * <p/>
   * Example:
   * <pre>
   *  void foo(NailVtoApplier.CreateCallback createCallback) {
   *    NailVtoApplier.create(photoHandAr, createCallback);
   *  }
   *  void bar(NailVtoApplier.CreateCallback createCallback) {
   *    NailVtoApplier.create(handCam, createCallback);
   *  }
   * </pre>
   *
   * @param handApplierTarget a target object for {@link Functionality#NAIL}.
   * @param createCallback onSuccess return an instance of @{@link NailVtoApplier},
   * otherwise onFailure.
   */
  public static void create(final HandApplierTarget handApplierTarget,
      final CreateCallback createCallback) {
    // Both null checks run on the caller's thread before anything is scheduled, so a null argument
    // throws here and never reaches onFailure.
    Objects.requireNonNull(handApplierTarget, "handApplierTarget can't be null");
    Objects.requireNonNull(createCallback, "createCallback can't be null");

    // The callable runs on an io thread. Any exception it throws, including the license and
    // unknown-target errors, is delivered to createCallback.onFailure on the main thread.
    Single.fromCallable((Callable<NailVtoApplier>) () -> {
      // When hand support is off, even a HandCam or PhotoHandAr target falls through to the
      // IllegalArgumentException below.
      if (ModuleConfig.SUPPORT_HAND) {
        if (handApplierTarget instanceof HandCam) {
          // The license is checked before enableFunctionality, so an unlicensed camera never has
          // NAIL enabled.
          if (!PerfectLib.handFunctionalities.isNailLiveEnabled) {
            throw new UnsupportedOperationException("Doesn't have a valid license.");
          }
          final HandCam handCam = (HandCam) handApplierTarget;
          handCam.enableFunctionality(Functionality.NAIL);
          // Returns the Live cam nail applier instance.
          final NailVtoApplierImpl nailVtoApplierImpl = new NailVtoApplierImpl(
              "NailVtoApplierHandCam", handCam.taskDisposables, ApplyEvent.SourceType.LIVE_CAM, handCam) {
            @Override
            protected boolean checkApplyingTarget() {
              // A live-cam applier defers its target check to checkLiveState(false) rather than to
              // HandApplyingToUtils.
              return this.checkLiveState(false);
            }
          };
          // This replaces any earlier listener, so only the most recently created live applier
          // receives picture-taken events from this HandCam.
          handCam.onPictureTakenListener = nailVtoApplierImpl::onPictureTaken;

          return nailVtoApplierImpl;
        } else if (handApplierTarget instanceof PhotoHandAr) {
          if (!PerfectLib.handFunctionalities.isNailPhotoEnabled) {
            throw new UnsupportedOperationException("Doesn't have a valid license.");
          }
          final PhotoHandAr photoHandAr = (PhotoHandAr) handApplierTarget;
          photoHandAr.enableFunctionality(Functionality.NAIL);
          // Returns the Photo editing nail applier instance.
          return new NailVtoApplierImpl("NailVtoApplierPhotoHandAr", photoHandAr.taskDisposables,
              ApplyEvent.SourceType.PHOTO_EDITING, photoHandAr) {
            @Override
            protected boolean checkApplyingTarget() {
              // Returns true whenever the check returns normally; any exception it throws
              // propagates to the caller of checkApplyingTarget.
              HandApplyingToUtils.handApplyingToCheck(handApplierTarget);
              return true;
            }
          };
        }
      }
      // Reached when hand support is off or the target is neither a HandCam nor a PhotoHandAr.
      throw new IllegalArgumentException("Unknown instance of nail applier target.");
    })
        .subscribeOn(Schedulers.io())
        .doOnSuccess(nailVtoApplier -> {
          // This runs on the io thread before observeOn, and only after a successful creation. The
          // event is sent before onSuccess reaches the main thread. The subscription is not kept,
          // so a pending create cannot be cancelled.
          new MCSDKCreateFunctionalityEvent(MCSDKCreateFunctionalityEvent.Functionality.NAILS).send();
        })
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new ConsumerSingleObserver<>(
            createCallback::onSuccess,
            createCallback::onFailure));
  }

  /**
   * Gets all of effect id.
   *
   * @param callback onSuccess returns list of effect id.
   */
  public abstract void getEffectIds(EffectIdCallback callback);

  /**
   * Applies effect ids to camera.
   *
   * @param effectIds list of effect id
   * @param isImmediate apply immediate mode
   * @param callback onSuccess return applied result bitmap.
   */
  public abstract void applyEffectIds(List<EffectId> effectIds, boolean isImmediate,
      ApplyCallback callback);

  /**
   * Gets all positions that already have set intensity.
   *
   * @param callback onSuccess returns the intensity by position map.
   */
  public abstract void getIntensities(IntensitiesCallback callback);

  /**
   * Clears all existed effects.
   *
   * @param callback onSuccess return applied result bitmap.
   */
  public abstract void clearAllEffects(ApplyCallback callback);

  /**
   * Clears effects in the positions.
   *
   * @param positions nail positions
   * @param callback onSuccess return applied result bitmap.
   */
  public abstract void clearEffects(Set<NailPosition> positions, ApplyCallback callback);

  /**
   * Applies @{@link VtoSetting} to the @{@link NailVtoApplier}.
   *
   * @param settings list of vto settings.
   * @param callback onSuccess return applied result bitmap.
   * @return Specified @{@link Cancelable} with applying call.
   */
  public abstract Cancelable apply(List<VtoSetting> settings,
      ApplyCallback callback);

  /**
   * Applies a look setting to the camera.
   *
   * @param lookSetting nail look setting
   * @param callback download look should clarify the progress, and return bitmap.
   * @return Specified @{@link Cancelable} with applying call.
   */
  public abstract Cancelable apply(LookSetting lookSetting,
      DownloadAndApplyCallback callback);

  /**
   * Sets intensities by nail positions.
   *
   * @param intensities position to it's intensity map.
   * @param callback onSuccess return applied result bitmap.
   */
  public abstract void setIntensities(Map<NailPosition, Integer> intensities, ApplyCallback callback);

  /**
   * Get the selected products id on the nail positions.
   *
   * @param callback product id on nail positions.
   */
  public abstract void getProductIds(ProductIdCallback callback);

  /**
   * The callback is the result of the creation of @{@link NailVtoApplier}.
   *
   * @see #create(HandApplierTarget, CreateCallback)
   */
  public interface CreateCallback {
    /**
     * Successfully create @{@link NailVtoApplier} using @{@link HandCam} or @{@link PhotoHandAr}
     *
     * @param vtoApplier the available vto applier.
     */
    void onSuccess(NailVtoApplier vtoApplier);

    /**
     * Creating @{@link NailVtoApplier} failed
     *
     * @param throwable error message or exception about why fail for creating.
     */
    void onFailure(Throwable throwable);
  }

  /**
   * The callback is the result of the @{@link #apply(LookSetting, DownloadAndApplyCallback)}.
   */
  public interface DownloadAndApplyCallback {
    /** Just a callback that no-op. */
    DownloadAndApplyCallback NOP = new DownloadAndApplyCallback() {
      // All three methods ignore their input, so a failure passed to NOP is silently dropped.
      @Override
      public void onSuccess(Bitmap resultBitmap) {

      }

      @Override
      public void onFailure(Throwable throwable) {

      }

      @Override
      public void downloadProgress(double progress) {

      }
    };

    /**
     * Returns the bitmap after applied made-up effect.
     *
     * @param resultBitmap the result of applying makeup effects.
     */
    void onSuccess(Bitmap resultBitmap);

    /**
     * @param throwable error message or exception about why fail for apply.
     */
    void onFailure(Throwable throwable);

    /**
     * Download look progress.
     *
     * @param progress progress value of downloading.
     */
    void downloadProgress(double progress);
  }

  /**
   * The callback is the result of the @{@link #apply(List, ApplyCallback)} or
   * {@link #applyEffectIds(List, boolean, ApplyCallback)} or
   * {@link #setIntensities(Map, ApplyCallback)} or {@link #clearAllEffects(ApplyCallback)} or
   * {@link #clearEffects(Set, ApplyCallback)}.
   */
  public interface ApplyCallback {
    /** Just a callback that no-op. */
    ApplyCallback NOP = new ApplyCallback() {
      // Both methods ignore their input, so errors and result bitmaps given to NOP are discarded.
      @Override
      public void onSuccess(Bitmap resultBitmap) {

      }

      @Override
      public void onFailure(Throwable throwable) {

      }
    };

    /**
     * Returns the bitmap after applied made-up effect.
     *
     * @param resultBitmap the result of applying makeup effects.
     */
    void onSuccess(Bitmap resultBitmap);

    /**
     *
     * @param throwable error message or exception about why fail for apply.
     */
    void onFailure(Throwable throwable);
  }

  /**
   * The callback is the result of @{@link #getProductIds(ProductIdCallback)}.
   */
  public interface ProductIdCallback {
    /**
     * Returns the applied product id on the position.
     *
     * @param productIds the applied product ids.
     */
    void onSuccess(List<ProductId> productIds);

    /**
     * @param throwable error message or exception about why fail for apply.
     */
    void onFailure(Throwable throwable);
  }

  /**
   * Callback for the result of @{@link #getIntensities(IntensitiesCallback)}.
   * <p/>
   */
  public interface IntensitiesCallback {
    /**
     * Returns the intensity by position map on success.
     *
     * @param intensities the intensity by position map.
     */
    void onSuccess(Map<NailPosition, Integer> intensities);

    /**
     * @param throwable error message or exception about why fail for apply.
     */
    void onFailure(Throwable throwable);
  }

  /**
   * The callback is the result of the @{@link #getEffectIds(EffectIdCallback)}.
   */
  public interface EffectIdCallback {
    /**
     * Returns the effect ids found on success.
     */
    void onSuccess(List<EffectId> effectIds);

    /**
     * @param throwable error message or exception about why fail for apply.
     */
    void onFailure(Throwable throwable);
  }
}
