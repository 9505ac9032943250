/* Stand-in for the SDK's makeup engine (its native face tracking and makeup rendering); see README. */
package com.renvivel.perfectlib.makeupcam.camera;

/**
 * A fun sticker's template; NULL is none.
 */
public class FunStickerTemplate {
    public static final FunStickerTemplate NULL = new FunStickerTemplate();
}
