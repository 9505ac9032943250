package com.splunk.rum.integration.agent.internal.attributes

/**
 * The name of the screen the user is on, as last set by navigation.
 */
object ScreenNameTracker {

    @Volatile
    private var screenName: String? = null

    fun setScreenName(name: String) {
        screenName = name
    }
}
