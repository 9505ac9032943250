/*
 * Defines the activity callbacks that register a FragmentLifecycleCallbacks on activities that can
 * host fragments. Each override here only delegates to the adapter's default, so an implementation
 * replaces just the hook it registers from.
 */
package com.splunk.rum.integration.navigation.tracer.fragment.activity

import android.app.Activity
import android.os.Bundle
import androidx.fragment.app.FragmentManager
import com.splunk.android.common.utils.adapters.ActivityLifecycleCallbacksAdapter

internal interface FragmentActivityCallback : ActivityLifecycleCallbacksAdapter {

    /**
     * Implementations register this same instance on every FragmentActivity they see, so it
     * receives fragment events from all of those activities.
     */
    val fragmentCallback: FragmentManager.FragmentLifecycleCallbacks

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        super.onActivityCreated(activity, savedInstanceState)
    }

    override fun onActivityStarted(activity: Activity) {
        super.onActivityStarted(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        super.onActivityResumed(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        super.onActivityPaused(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        super.onActivityStopped(activity)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        super.onActivitySaveInstanceState(activity, outState)
    }

    override fun onActivityDestroyed(activity: Activity) {
        super.onActivityDestroyed(activity)
    }
}
