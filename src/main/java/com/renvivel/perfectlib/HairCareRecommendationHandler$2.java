/*
 * Converts one hair-care product payload into an Observable that emits a single HairCareRecord and
 * records the payload's thumbnail for download. When a thumbnail URL is present, a
 * DownloadImageBuilder tagged with the product guid is built. If enabled, the image file is either
 * reused from the shared map or downloaded and added to it, and the builder gets the file's path
 * and size. Each builder is then added to the shared multimap under its URL before the record is
 * built, so that both collections are filled as the returned Observable runs.
 */
package com.renvivel.perfectlib;

import android.text.TextUtils;

import com.renvivel.common.java7.Objects;
import com.renvivel.common.utility.Log;
import com.renvivel.perfectlib.internal.DownloadTaskCancelable;
import com.renvivel.perfectlib.ph.database.ymk.downloadimage.DownloadImageRecords;
import com.renvivel.perfectlib.ph.database.ymk.downloadimage.DownloadImageSource;
import com.renvivel.perfectlib.ph.database.ymk.haircare.HairCareRecord;
import com.renvivel.perfectlib.ph.kernelctrl.networktaskmanager.haircare.HairCareProductResponse.HairCareProductPayload;
import com.renvivel.thirdparty.com.google.common.collect.Multimap;
import com.renvivel.thirdparty.io.reactivex.Observable;
import com.renvivel.thirdparty.io.reactivex.functions.Action;
import com.renvivel.thirdparty.io.reactivex.functions.Consumer;
import com.renvivel.thirdparty.io.reactivex.functions.Function;

import java.io.File;
import java.util.Map;

final class HairCareRecommendationHandler$2 implements Function {
    /**
     * When false, nothing is fetched, and the builder is stored without a file path or size.
     */
    final boolean enabled;
    /**
     * Maps thumbnail URL to downloaded file and is shared across payloads. A URL fetched earlier
     * is reused instead of being downloaded again, and an entry is added only after a download
     * succeeds.
     */
    final Map map;
    final DownloadTaskCancelable cancelable;
    /**
     * Collects every builder keyed by thumbnail URL; a URL shared by several products holds
     * several builders.
     */
    final Multimap multimap;

    HairCareRecommendationHandler$2(boolean z, Map map, DownloadTaskCancelable downloadTaskCancelable, Multimap multimap) {
        this.enabled = z;
        this.map = map;
        this.cancelable = downloadTaskCancelable;
        this.multimap = multimap;
    }

    @Override
    public Object apply(Object obj) throws Exception {
        return lambda$parseJson$3((HairCareProductPayload) obj);
    }

    public Observable<HairCareRecord> lambda$parseJson$3(final HairCareProductPayload hairCareProductPayload) {
        final String thumbnail = hairCareProductPayload.payload.thumbnail;
        // A null or empty thumbnail gives the record straight away: no image builder is made and
        // nothing enters the multimap.
        if (TextUtils.isEmpty(thumbnail)) {
            return Observable.just(createRecord(hairCareProductPayload));
        }
        // flatMap is used because the enabled branch may return an asynchronous download rather
        // than a ready value.
        return Observable.just(hairCareProductPayload).flatMap(new Function() {
            @Override
            public Object apply(Object obj) throws Exception {
                final HairCareProductPayload item = (HairCareProductPayload) obj;
                final DownloadImageRecords.DownloadImageBuilder downloadImageBuilder = new DownloadImageRecords.DownloadImageBuilder()
                        .setUrl(thumbnail)
                        .setGuid(item.guid)
                        .setCategory(DownloadImageSource.DownloadImageCategory.HAIR_CARE);

                if (enabled) {
                    // Reuse a thumbnail that was already downloaded during this sync.
                    if (map.containsKey(thumbnail)) {
                        // requireNonNull makes a key mapped to null fail right here with
                        // NullPointerException.
                        File file = (File) Objects.requireNonNull(map.get(thumbnail));
                        return Observable.just(downloadImageBuilder.setFilePath(file.getAbsolutePath())
                                .setFileSize(file.length()));
                    }

                    // doOnComplete and doOnError only log. A failed download still ends the stream
                    // with an error, so no builder reaches the multimap and no record is emitted
                    // for this payload.
                    return HairCareRecommendationHandler.downloadProductImage(thumbnail, cancelable)
                            .map(new Function() {
                                @Override
                                public Object apply(Object obj) throws Exception {
                                    File file = (File) obj;
                                    // The file is cached before the builder is returned, so later
                                    // payloads with the same URL skip the download.
                                    map.put(thumbnail, file);
                                    return downloadImageBuilder.setFilePath(file.getAbsolutePath())
                                            .setFileSize(file.length());
                                }
                            })
                            .doOnComplete(new Action() {
                                @Override
                                public void run() throws Exception {
                                    Log.d("HairCareRecommendationHandler", "[processProducts] Download success productId=" + item.guid + ", url=" + thumbnail);
                                }
                            })
                            .doOnError(new Consumer() {
                                @Override
                                public void accept(Object obj) throws Exception {
                                    Log.e("HairCareRecommendationHandler", "[processProducts] Download failed productId=" + item.guid + ", url=" + thumbnail, (Throwable) obj);
                                }
                            });
                }

                // Download disabled: the builder carries only the URL, guid and category.
                return Observable.just(downloadImageBuilder);
            }
        }).map(new Function() {
            @Override
            public Object apply(Object obj) throws Exception {
                // This runs only after the builder is ready, so the multimap entry always comes
                // before the record is emitted.
                multimap.put(thumbnail, (DownloadImageRecords.DownloadImageBuilder) obj);
                return createRecord(hairCareProductPayload);
            }
        });
    }

    HairCareRecord createRecord(HairCareProductPayload item) {
        HairCareRecord.HairCareRecordPayload hairCareRecordPayload = new HairCareRecord.HairCareRecordPayload();
        // requireNonNull rejects a null item with NullPointerException before any field is read.
        hairCareRecordPayload.name = Objects.requireNonNull(item).payload.name;
        hairCareRecordPayload.thumbnail = item.payload.thumbnail;
        
        // customer_id is unboxed with longValue, so a null customer_id throws NullPointerException
        // and no record is built.
        return new HairCareRecord.HairCareRecordBuilder(item.guid)
                .setType(item.type)
                .setCustomProductId(item.payload.custom_product_id)
                .setCategory(item.payload.category)
                .setCustomerId(item.payload.customer_id.longValue())
                .setVendor(item.payload.vendor)
                .setExpiredDate(item.expiredDate)
                .setLastModified(item.lastModified)
                .setPayloadLastModified(item.payload.lastModified)
                .setMakeupVersion(item.payload.makeup_version)
                .setPayload(hairCareRecordPayload)
                .build();
    }
}
