/*
 * Uses reflection to swap each of a target's edge effects for a ContextualEdgeEffect built from
 * the given context. The work runs inside a Reflector scope and covers eight field and getter
 * pairs: the four sides plus their negation counterparts.
 */
package com.splunk.android.instrumentation.recording.wireframe

import android.content.Context
import android.widget.EdgeEffect

import com.splunk.android.common.utils.reflector.Reflector

/**
 * Replaces the target's edge effects with contextual EdgeEffects
 */
internal class EdgeEffectsReflection(
    private val target: Any,
    private val context: Context,
) {
    fun Reflector.Scope.invoke() {
        fun inject(fieldName: String, methodName: String) {
            // Calls the getter through the reflector's cache. A null result skips the field, and
            // an effect that is already wrapped is left as it is, so running invoke again does not
            // nest wrappers.
            reflector
                .invokeWithCache(
                    target,
                    methodName,
                    EdgeEffect::class.java,
                )
                ?.let { old ->
                    if (old !is ContextualEdgeEffect) {
                        set(target, fieldName, ContextualEdgeEffect(context, old))
                    }
                }
        }

        inject("leftEffect", "getOrCreateLeftEffect")
        inject("topEffect", "getOrCreateTopEffect")
        inject("rightEffect", "getOrCreateRightEffect")
        inject("bottomEffect", "getOrCreateBottomEffect")

        inject("leftEffectNegation", "getOrCreateLeftEffectNegation")
        inject("topEffectNegation", "getOrCreateTopEffectNegation")
        inject("rightEffectNegation", "getOrCreateRightEffectNegation")
        inject("bottomEffectNegation", "getOrCreateBottomEffectNegation")
    }
}
