/*
 * Holds one engine measurement in public, mutable fields, covering a skin scale, two L*a*b* skin
 * tones and an RGB skin colour. The copy constructor takes a snapshot that later writes to the
 * source cannot change.
 */
package com.renvivel.perfectlib.makeupcam.camera;

/**
 * What the engine measured of the face so far; report_id counts up to 6 as the measurement
 * completes.
 */
public final class ShadeFinderReport {
    public int report_id;
    public int fitzpatrick_scale;
    public float adaptive_skin_tone_lab_l;
    public float adaptive_skin_tone_lab_a;
    public float adaptive_skin_tone_lab_b;
    public float rm200qc_skin_tone_lab_l;
    public float rm200qc_skin_tone_lab_a;
    public float rm200qc_skin_tone_lab_b;
    public int skin_color_rgb_r;
    public int skin_color_rgb_g;
    public int skin_color_rgb_b;

    public ShadeFinderReport() {
    }

    /**
     * Every field is a primitive, so the copy is fully independent. Any field added to the class
     * must also be copied here, or it stays at its default of 0.
     */
    public ShadeFinderReport(ShadeFinderReport other) {
        report_id = other.report_id;
        fitzpatrick_scale = other.fitzpatrick_scale;
        adaptive_skin_tone_lab_l = other.adaptive_skin_tone_lab_l;
        adaptive_skin_tone_lab_a = other.adaptive_skin_tone_lab_a;
        adaptive_skin_tone_lab_b = other.adaptive_skin_tone_lab_b;
        rm200qc_skin_tone_lab_l = other.rm200qc_skin_tone_lab_l;
        rm200qc_skin_tone_lab_a = other.rm200qc_skin_tone_lab_a;
        rm200qc_skin_tone_lab_b = other.rm200qc_skin_tone_lab_b;
        skin_color_rgb_r = other.skin_color_rgb_r;
        skin_color_rgb_g = other.skin_color_rgb_g;
        skin_color_rgb_b = other.skin_color_rgb_b;
    }
}
