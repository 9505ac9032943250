/*
 * Orders view descriptors by how far their intended class sits below View in the class hierarchy,
 * deepest first.
 */
package com.splunk.android.instrumentation.recording.wireframe

import android.view.View
import com.splunk.android.instrumentation.recording.wireframe.descriptor.ViewDescriptor

internal class IntendedClassComparator<T : Comparable<T>> : Comparator<Any?> {

  override fun compare(
    o1: Any?,
    o2: Any?
  ): Int {
    // A descriptor with a null intended class makes this !! throw.
    val type2 = (o2 as ViewDescriptor).getIntendedClass()!!
    val depth2 = ClassDepth.depthOf(View::class.java, type2)

    val type1 = (o1 as ViewDescriptor).getIntendedClass()!!
    val depth1 = ClassDepth.depthOf(View::class.java, type1)
    // The arguments are swapped to give descending order, so depth 3 sorts before depth 1.
    return compareValues(depth2, depth1)
  }
}
