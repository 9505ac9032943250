/*
 * Registers the shared fragment callback from onActivityCreated on every activity that is a
 * FragmentActivity, and ignores all other activities.
 */
package com.splunk.rum.integration.navigation.tracer.fragment.activity

import android.app.Activity
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.splunk.android.common.logger.Logger

internal class FragmentActivityCallback21(
    override val fragmentCallback: FragmentManager.FragmentLifecycleCallbacks
) : FragmentActivityCallback {

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        Logger.d(TAG, "onActivityCreated")
        if (activity is FragmentActivity) {
            Logger.d(TAG, "onActivityCreated FragmentActivity")
            // Passing true makes the registration recursive, so child fragments nested inside this
            // activity's fragments are reported too.
            activity.supportFragmentManager
                .registerFragmentLifecycleCallbacks(fragmentCallback, true)
        }
    }

    private companion object {
        const val TAG = "FragmentActivityCallback21"
    }

}
