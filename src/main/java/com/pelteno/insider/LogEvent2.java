/*
 * Names the steps of the SDK's log lines. PayloadBuilder.putException, for one, logs exception at
 * error level with the exception's text.
 */
package com.pelteno.insider;

/**
 * Steps that EventLogger writes to logcat. The constant's name is the line's text.
 */
enum LogEvent2 {
    /**
     * Kept in alphabetical order. Renaming a constant changes the text written to logcat, since
     * the name is logged as it stands.
     */
    checkGDPRConsent, checkMobileAppAccess, createNewProduct, disableBlockedInapp,
    enableCarrierCollection, enableIpCollection, enableLocationCollection, exception,
    finishedRetriedRequests, flushingData, flushingFailed, flushingFailedAndAddedToSharedPref,
    flushingRequestNotSent, flushingSuccessfully, getMessageCenterData, getPushToken,
    itemPurchased, login, noActiveServiceProvider, refreshIdentity, removeCachedInsiderID,
    removeInapp, removeInappSilently, retriedQueuedRequests, sessionDataCleared, sessionDataStored,
    sessionStartRequest, sessionStartResponse, sessionStartResponseError, sessionStopRequest,
    setCustomBoldFont, setCustomItalicFont, setCustomRegularFont, setGDPRConsent,
    setInternalBrowserCloseButtonPosition, setMobileAppAccess, setUserIdentifierSuccess,
    startTrackingGeofence, tagEvent, tagEventWithParameters, universalLinkHasBeenSet
}
