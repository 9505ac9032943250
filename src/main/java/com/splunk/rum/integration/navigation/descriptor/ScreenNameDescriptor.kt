package com.splunk.rum.integration.navigation.descriptor

import androidx.fragment.app.Fragment

object ScreenNameDescriptor {

    /**
     * A fragment's screen is named after its class.
     */
    fun getName(fragment: Fragment): String = fragment.javaClass.simpleName
}
