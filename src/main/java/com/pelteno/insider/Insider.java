/*
 * Exposes the SDK through one enum constant whose methods forward to an InsiderCore held in a
 * volatile field. init fills that field, hooks activity lifecycle events to the new core and
 * enables the SDK. Most methods read the field with no null check, so they rely on init having
 * run. putException and performInsiderCallback copy their volatile field into a local before
 * testing it, which lets them work before init. The app's callback is kept in its own field, which
 * registerInsiderCallback replaces.
 */
package com.pelteno.insider;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * The SDK's public face. init creates the one InsiderCore, and every other call hands over to it.
 * Calls other than init, putException and the callback ones need init to have run.
 */
public enum Insider {
    /**
     * The enum's single constant, so Insider.Instance is a per-process singleton that the JVM
     * creates on first use.
     */
    Instance;

    /**
     * Volatile, so a core that init publishes on one thread is seen by calls on other threads, and
     * by InsiderEvent.build; null until init has run.
     */
    volatile InsiderCore insiderCore;
    /**
     * The Application the current core was built for; init compares against it to skip a repeat
     * call.
     */
    private Application application;
    /**
     * Volatile because registerInsiderCallback writes it and performInsiderCallback reads it,
     * possibly on different threads.
     */
    private volatile InsiderCallback insiderCallback;

    /**
     * Runs once per application, that is once per process. It saves the partner name, feeds
     * activity resumes and stops to the core, and sends the first session-start request right away.
     */
    public synchronized void init(Application application, String partnerName) {
        // A repeat call with the same Application returns here; the first call, or a call with a
        // different Application, goes on to build a fresh core.
        if (insiderCore != null && this.application == application) {
            return;
        }
        this.application = application;
        // The name is set globally before the core is constructed, then saved through the core
        // once it exists.
        SdkConfig.partnerName = partnerName;
        InsiderCore core = new InsiderCore(application);
        // Published before the callbacks are registered and before onSdkEnabled, so anything they
        // trigger through Insider.Instance already finds this core.
        insiderCore = core;
        core.saveStoredPartnerName(partnerName);
        // Each callback uses the local core captured here rather than the field, so these hooks
        // keep driving the core built by this call.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                core.handleActivityResumed(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                core.onActivityStopped(activity);
            }

            // Created, paused, save-state and destroyed do nothing; only started, resumed and
            // stopped reach the core.
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                core.onActivityStarted();
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        // Runs after the hooks are registered, so lifecycle events raised from here on already
        // reach the core.
        core.onSdkEnabled();
    }

    /**
     * Like the other forwarding methods, this throws NullPointerException if init has not run,
     * because insiderCore is read unchecked; the returned event is recorded only when its build()
     * is called.
     */
    public InsiderEvent tagEvent(String eventName) {
        return insiderCore.createEvent(eventName);
    }

    public InsiderProduct createProduct(String productId, String productName, String[] productCategories, String currency, double price, String productImageURL) {
        return insiderCore.createProduct(productId, productName, productCategories, currency, price, productImageURL);
    }

    public void trackPurchase(String transactionId, InsiderProduct product) {
        insiderCore.trackPurchase(transactionId, product);
    }

    public void trackProduct(InsiderProduct product) {
        insiderCore.trackProduct(product);
    }

    public void trackProductBatch(InsiderProduct[] products) {
        insiderCore.trackProductBatch(products);
    }

    public void trackProductList(InsiderProduct[] products) {
        insiderCore.trackProductList(products);
    }

    public void trackProductIds(String[] productIDs) {
        insiderCore.trackProductIds(productIDs);
    }

    public void trackProductAdd(InsiderProduct product) {
        insiderCore.trackProductAdd(product);
    }

    /**
     * This overload takes an ID and a quantity instead of a product, and goes to a separate core
     * method.
     */
    public void trackProductAdd(int productID, int quantity) {
        insiderCore.trackProductAddInternal(productID, quantity);
    }

    public void trackProductData(InsiderProduct product) {
        insiderCore.trackProductData(product);
    }

    public void trackSessionAction() {
        insiderCore.trackSessionAction();
    }

    public void trackUserAction() {
        insiderCore.trackUserAction();
    }

    public void syncUserData(String value) {
        insiderCore.syncUserData(value);
    }

    public void syncPartnerData(String value) {
        insiderCore.syncPartnerData(value);
    }

    public void syncUserAttributes(ConcurrentHashMap<String, Object> userAttributes) {
        insiderCore.syncUserAttributes(userAttributes);
    }

    public void setUserIdentifiers(Map<String, Object> identifiers) {
        insiderCore.setUserIdentifiers(identifiers);
    }

    public void clearSessionDataAll() {
        insiderCore.clearSessionDataAll();
    }

    public void clearPendingData() {
        insiderCore.clearPendingData();
    }

    public void trackIntent(Intent intent, String... customURLWhiteList) {
        insiderCore.trackIntent(intent, customURLWhiteList);
    }

    /**
     * Resolves the intent's link, following redirects, and keeps it when it is an Insider link.
     */
    public void handleDeepLink(Intent intent) {
        insiderCore.handleDeepLinkIntent(intent);
    }

    public void getRecommendations(int resultsLimit, String filter, InsiderProduct baseProduct, String locale, RecommendationEngine.SmartRecommendation callback) {
        insiderCore.getRecommendations(resultsLimit, filter, baseProduct, locale, callback);
    }

    public void queueProducts(int recommendationId, InsiderProduct product) {
        insiderCore.queueProducts(recommendationId, product);
    }

    public String getInsiderID() {
        return insiderCore.getInsiderID();
    }

    /**
     * Login and logout map to the core's identifyUser and startSeparationProcess; the result
     * callback receives the Insider ID that each ends with.
     */
    public void login(InsiderIdentifiers identifiers, InsiderUser.InsiderIDResult result) {
        insiderCore.identifyUser(identifiers, result);
    }

    public void logout(InsiderIdentifiers[] identifiers, InsiderUser.InsiderIDResult result) {
        insiderCore.startSeparationProcess(identifiers, result);
    }

    /**
     * Stores the consent and reports it to the backend.
     */
    public void setGdprConsent(boolean consent) {
        // Stores first, then sends, as two separate core calls, each of which reads insiderCore
        // again.
        insiderCore.setGdprConsent(consent);
        insiderCore.sendGdprConsent();
    }

    /**
     * Stores the mobile-app access consent and reports it to the backend.
     */
    public void setMobileAppAccess(boolean allowAccess) {
        // Same store-then-send order as setGdprConsent, using the mobile consent calls.
        insiderCore.setMobileAppAccess(allowAccess);
        insiderCore.sendMobileGdprConsent();
    }

    /**
     * Resets the SDK for the new partner, then starts a session for it.
     */
    public void setPartnerName(String partnerName) {
        insiderCore.setPartnerName(partnerName);
        // The lambda reads insiderCore when runWithInappCheck runs it, not when it is passed, and
        // tags the session start with the partner-change reason.
        insiderCore.runWithInappCheck(() -> insiderCore.startSessionWithReason(SessionStartReason.SESSION_START_REQUEST_REASON_PARTNER_NAME_CHANGE));
    }

    /**
     * Removes the current activity's in-app and blocks it.
     */
    public void disableInapp() {
        insiderCore.disableInapp();
    }

    public void removeInapp() {
        // Without an activity the core removes the in-app silently; with one,
        // removeInappForActivity gets null as its second argument.
        insiderCore.removeInappSilently();
    }

    public void removeInapp(Activity activity) {
        insiderCore.removeInappForActivity(activity, null);
    }

    public void setPushToken(String pushToken) {
        insiderCore.setPushToken(pushToken);
    }

    public void enableIpCollection(boolean collectIP) {
        insiderCore.enableIpCollection(collectIP);
    }

    public void enableLocationCollection(boolean collectLocation) {
        insiderCore.enableLocationCollection(collectLocation);
    }

    public void enableCarrierCollection(boolean collectCarrier) {
        insiderCore.enableCarrierCollection(collectCarrier);
    }

    public void setCustomRegularFont(Typeface typeface) {
        insiderCore.setCustomRegularFont(typeface);
    }

    public void setCustomBoldFont(Typeface typeface) {
        insiderCore.setCustomBoldFont(typeface);
    }

    public void setCustomItalicFont(Typeface typeface) {
        insiderCore.setCustomItalicFont(typeface);
    }

    public void setInternalBrowserCloseButtonPosition(CloseButtonPosition buttonPosition) {
        insiderCore.setInternalBrowserCloseButtonPosition(buttonPosition);
    }

    public String getContentString(String name, String defaultValue, ContentOptimizerDataType dataType) {
        return insiderCore.getContentString(name, defaultValue, dataType);
    }

    public int getContentInt(String name, int defaultValue, ContentOptimizerDataType dataType) {
        return insiderCore.getContentInt(name, defaultValue, dataType);
    }

    public boolean getContentBoolean(String name, boolean defaultValue, ContentOptimizerDataType dataType) {
        return insiderCore.getContentBoolean(name, defaultValue, dataType);
    }

    public String getOptimizedString(String name, String defaultValue, ContentOptimizerDataType dataType) {
        return insiderCore.getOptimizedString(name, defaultValue, dataType);
    }

    public int getOptimizedInt(String name, int defaultValue, ContentOptimizerDataType dataType) {
        return insiderCore.getOptimizedInt(name, defaultValue, dataType);
    }

    public boolean getOptimizedBoolean(String name, boolean defaultValue, ContentOptimizerDataType dataType) {
        return insiderCore.getOptimizedBoolean(name, defaultValue, dataType);
    }

    public void getMessageCenterData(Date startDate, Date endDate, int limit, MessageCenterData callback) {
        insiderCore.getMessageCenterData(startDate, endDate, limit, callback);
    }

    public void startGeofence() {
        insiderCore.startGeofence();
    }

    /**
     * Before init there is no core, so the exception only goes to logcat.
     */
    public void putException(Exception e) {
        // Copied to a local so the null test and the call see the same core even if init runs
        // meanwhile; for example, a push failing before init reaches only logcat.
        InsiderCore core = insiderCore;
        if (core != null) {
            core.putException(e);
        } else {
            Log.e("Insider", "Exception captured.", e);
        }
    }

    public void registerInsiderCallback(InsiderCallback callback) {
        // Replaces any earlier callback; null makes performInsiderCallback drop callbacks until
        // another is set.
        insiderCallback = callback;
    }

    public void performInsiderCallback(JSONObject data, InsiderCallbackType callbackType) {
        // Read once into a local for the same reason as in putException; with no callback
        // registered, the data is discarded.
        InsiderCallback callback = insiderCallback;
        if (callback != null) {
            callback.doAction(data, callbackType);
        }
    }
}
