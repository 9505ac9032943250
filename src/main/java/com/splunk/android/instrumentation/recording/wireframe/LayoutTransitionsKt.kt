/*
 * Tags a view as visibility-animating while its parent's LayoutTransition plays a disappearing
 * animation on it, so isVisibilityAnimating can report it. The listener sets the tag when the
 * transition starts and clears it when it ends. attachVisibilityListener adds at most one listener
 * to each transition.
 */
package com.splunk.android.instrumentation.recording.wireframe

import android.animation.LayoutTransition
import android.view.View
import android.view.ViewGroup

internal fun View.attachVisibilityListener() {
  val parent = parent as? ViewGroup ?: return
  val layoutTransition = parent.layoutTransition ?: return
  // Returning when a listener is already present stops repeated calls from stacking duplicate
  // listeners on one transition.
  if (layoutTransition.transitionListeners?.any { it is VisibilityTransitionListener } == true) return

  layoutTransition.addTransitionListener(VisibilityTransitionListener())
}

private class VisibilityTransitionListener : LayoutTransition.TransitionListener {

  override fun startTransition(transition: LayoutTransition, container: ViewGroup, view: View, transitionType: Int) {
    // Views that are still VISIBLE are ignored, so only views being hidden get tagged.
    if (view.visibility == View.VISIBLE) return
    when (transitionType) {
      LayoutTransition.APPEARING -> Unit
      // DISAPPEARING is the only transition type that changes the tag; the other types do nothing.
      LayoutTransition.DISAPPEARING -> view.setVisibilityAnimating(true)
      LayoutTransition.CHANGE_APPEARING -> Unit
      LayoutTransition.CHANGE_DISAPPEARING -> Unit
    }
  }

  override fun endTransition(transition: LayoutTransition, container: ViewGroup, view: View, transitionType: Int) {
    if (view.visibility == View.VISIBLE) return
    when (transitionType) {
      LayoutTransition.APPEARING -> Unit
      LayoutTransition.DISAPPEARING -> view.setVisibilityAnimating(false)
      LayoutTransition.CHANGE_APPEARING -> Unit
      LayoutTransition.CHANGE_DISAPPEARING -> Unit
    }
  }
}
