/* Stand-in for the shade finder / skin care native engine (jniproxy): plain Java that lets the code run; see README. */
package com.renvivel.perfectlib.jniproxy;

/**
 * Where the engine found the face in a photo; it fills this in.
 */
public class SkinCareFaceAlignData {
}
