/*
 * Performs the same registration as the onActivityCreated variant, but from onActivityPreCreated.
 * That hook runs before the activity's own onCreate, so the callback is attached before onCreate
 * can add or restore fragments.
 */
package com.splunk.rum.integration.navigation.tracer.fragment.activity

import android.app.Activity
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.splunk.android.common.logger.Logger

internal class FragmentActivityCallback29(
    override val fragmentCallback: FragmentManager.FragmentLifecycleCallbacks
) : FragmentActivityCallback {

    override fun onActivityPreCreated(activity: Activity, savedInstanceState: Bundle?) {
        Logger.d(TAG, "onActivityPreCreated")
        if (activity is FragmentActivity) {
            Logger.d(TAG, "onActivityPreCreated FragmentActivity")
            // The registration is recursive, so nested child fragments are reported too.
            // Activities that are not a FragmentActivity get no fragment callback.
            activity.supportFragmentManager
                .registerFragmentLifecycleCallbacks(fragmentCallback, true)
        }
    }

    private companion object {
        const val TAG = "FragmentActivityCallback29"
    }

}
