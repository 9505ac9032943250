/*
 * Keeps views in ascending float order using parallel orders and views lists that stay
 * index-aligned. An order at or above the running maximum is appended; a smaller one is inserted
 * before the first larger order.
 */
package com.splunk.android.instrumentation.recording.wireframe

import com.splunk.android.instrumentation.recording.wireframe.model.Wireframe.Frame.Scene.Window.View

internal class SortedViewList<E>(capacity: Int) {

  val orders = ArrayList<Float>(capacity)
  val views = ArrayList<View>(capacity)
  var maxOrder = Float.NEGATIVE_INFINITY

  fun add(
    order: Float,
    view: View
  ) {

    if (order >= maxOrder) {
      maxOrder = order
      orders.add(order)
      views.add(view)
    } else {
      // Ties go after existing entries. Adding 2 to orders [1,2,3] inserts at index 2, ahead of
      // the 3.
      orders.forEachIndexed { index, sortOrder ->
        if (sortOrder > order) {
          orders.add(index, order)
          views.add(index, view)
          return
        }
      }
    }
  }

  val isNotEmpty: Boolean
    get() = views.isNotEmpty()
}
