package com.splunk.android.instrumentation.recording.wireframe.model

import android.graphics.Rect

/**
 * What a recording shows of the screen: frames of scenes of windows, each a tree of views that
 * are drawn as skeletons.
 */
data class Wireframe(val frames: List<Frame>) {

    data class Frame(val scenes: List<Scene>) {

        data class Scene(val windows: List<Window>) {

            data class Window(val root: View) {

                /**
                 * [rect] is in window coordinates; [subviews] is null for a view captured whole.
                 */
                class View(
                    val id: String,
                    val type: Type,
                    val rect: Rect,
                    val skeletons: MutableList<Skeleton>,
                    val subviews: MutableList<View>?,
                ) {

                    enum class Type { GENERIC, BUTTON, INPUT, SWITCH, LIST, SURFACE, MAP, VIDEO }

                    /**
                     * A drawn shape; [rect] is changed in place when skeletons are merged or moved.
                     */
                    sealed class Skeleton {
                        abstract val rect: Rect

                        class Color(
                            override val rect: Rect,
                            val colors: List<Int>,
                            val radii: List<Float>?,
                        ) : Skeleton() {

                            object Flags {
                                enum class Shadow { DARK, LIGHT }
                            }
                        }

                        class Text(
                            override val rect: Rect,
                            val color: Int,
                            val size: Float,
                            val font: Font,
                        ) : Skeleton() {

                            data class Font(val name: String, val isItalic: Boolean, val weight: Int)
                        }
                    }
                }
            }
        }
    }
}
