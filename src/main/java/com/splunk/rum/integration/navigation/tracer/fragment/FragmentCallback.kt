/*
 * Each FragmentManager lifecycle callback goes to the manager for that fragment and is recorded as
 * a named event. Resume, pause, stop, view destruction and detach end the span after their event.
 * Pre-attach, view creation and destroy leave theirs open for the steps that follow.
 */
package com.splunk.rum.integration.navigation.tracer.fragment

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/**
 * Turns a fragment's lifecycle into navigation spans: creation runs from pre-attach to resume, and
 * each later step gets a span of its own unless one is in progress.
 */
internal class FragmentCallback(
    private val manager: FragmentTracerManager,
) : FragmentManager.FragmentLifecycleCallbacks() {

    override fun onFragmentPreAttached(fm: FragmentManager, f: Fragment, context: Context) {
        // The creation span opened here takes the attach, create, view-created and start events,
        // and it ends only in onFragmentResumed.
        manager.getTracer(f).startFragmentCreation().addEvent("fragmentPreAttached")
    }

    override fun onFragmentAttached(fm: FragmentManager, f: Fragment, context: Context) {
        // Attached, created and started add events only, so they land in whatever span the manager
        // holds for the fragment.
        manager.addEvent(f, "fragmentAttached")
    }

    override fun onFragmentCreated(fm: FragmentManager, f: Fragment, savedInstanceState: Bundle?) {
        manager.addEvent(f, "fragmentCreated")
    }

    override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
        // On a first creation the creation span is still open, so no Restored span starts. A view
        // rebuilt without a new attach, as when a fragment returns from the back stack, gets a
        // Restored span here.
        manager.getTracer(f).startSpanIfNoneInProgress("Restored").addEvent("fragmentViewCreated")
    }

    override fun onFragmentStarted(fm: FragmentManager, f: Fragment) {
        manager.addEvent(f, "fragmentStarted")
    }

    override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
        manager.getTracer(f).startSpanIfNoneInProgress("Resumed").addEvent("fragmentResumed").endActiveSpan()
    }

    override fun onFragmentPaused(fm: FragmentManager, f: Fragment) {
        manager.getTracer(f).startSpanIfNoneInProgress("Paused").addEvent("fragmentPaused").endActiveSpan()
    }

    override fun onFragmentStopped(fm: FragmentManager, f: Fragment) {
        manager.getTracer(f).startSpanIfNoneInProgress("Stopped").addEvent("fragmentStopped").endActiveSpan()
    }

    override fun onFragmentViewDestroyed(fm: FragmentManager, f: Fragment) {
        manager.getTracer(f).startSpanIfNoneInProgress("ViewDestroyed").addEvent("fragmentViewDestroyed").endActiveSpan()
    }

    override fun onFragmentDestroyed(fm: FragmentManager, f: Fragment) {
        // Destroyed keeps its span open, and the detach that follows ends it with both events in
        // it.
        manager.getTracer(f).startSpanIfNoneInProgress("Destroyed").addEvent("fragmentDestroyed")
    }

    override fun onFragmentDetached(fm: FragmentManager, f: Fragment) {
        manager.getTracer(f).startSpanIfNoneInProgress("Detached").addEvent("fragmentDetached").endActiveSpan()
    }
}
