package com.renvivel.perfectlib;

import com.renvivel.perfectlib.makeupcam.camera.ColorLab32f;
import com.renvivel.perfectlib.makeupcam.camera.ShadeFinderReport;
import com.renvivel.perfectlib.ymk.kernelctrl.TestConfigHelper;

import java.util.Objects;

/**
 * Holds result of ShadeFinder.
 */
public final class ShadeFinderData {
    private final ShadeFinderReport report;
    private final ShadeFinderQualityCheck qualityCheck;

    ShadeFinderData(ShadeFinderReport report,
                    ShadeFinderQualityCheck qualityCheck) {
        this.report = report;
        this.qualityCheck = qualityCheck;
    }

    /**
     * Returns Fitzpatrick scale class.
     */
    public final FitzpatrickScale getFitzpatrickScale() {
        // Values 0 to 6 map to UNKNOWN and TYPE1 to TYPE6. Any other value throws
        // IllegalStateException. A null report throws NullPointerException here.
        switch (report.fitzpatrick_scale) {
            case 0:
                return FitzpatrickScale.UNKNOWN;
            case 1:
                return FitzpatrickScale.TYPE1;
            case 2:
                return FitzpatrickScale.TYPE2;
            case 3:
                return FitzpatrickScale.TYPE3;
            case 4:
                return FitzpatrickScale.TYPE4;
            case 5:
                return FitzpatrickScale.TYPE5;
            case 6:
                return FitzpatrickScale.TYPE6;
            default:
                throw new IllegalStateException("Unknown fitzpatrick scale: " + report.fitzpatrick_scale);
        }
    }

    /**
     * Returns average skin tone in LAB color space.
     * @throws NullPointerException If this is an invalid data.
     */
    public final LabColorSpace getLabSkinTone() {
        Objects.requireNonNull(report, "This is an invalid data. Should not get skin tone.");

        // A test override from TestConfigHelper, when present, replaces the measured adaptive
        // value.
        final ColorLab32f skinTone = TestConfigHelper.getInstance().getShadeFinderLab();
        if (skinTone != null) {
            return new LabColorSpace(skinTone.l, skinTone.a, skinTone.b);
        }

        return new LabColorSpace(report.adaptive_skin_tone_lab_l, report.adaptive_skin_tone_lab_a, report.adaptive_skin_tone_lab_b);
    }

    /**
     * Returns RM200QC skin tone in LAB color space.
     * @throws NullPointerException If this is an invalid data.
     */
    public final LabColorSpace getRM200QCSkinTone() {
        Objects.requireNonNull(report, "This is an invalid data. Should not get rm200qc skin tone.");
        return new LabColorSpace(report.rm200qc_skin_tone_lab_l, report.rm200qc_skin_tone_lab_a, report.rm200qc_skin_tone_lab_b);
    }

    /**
     * Returns average skin tone in RGB color space.
     * @throws NullPointerException If this is an invalid data.
     */
    public final RgbColorSpace getRgbSkinTone() {
        Objects.requireNonNull(report, "This is an invalid data. Should not get skin tone.");
        return new RgbColorSpace(report.skin_color_rgb_r, report.skin_color_rgb_g, report.skin_color_rgb_b);
    }

    /**
     * Returns {@code true} if quality check passed and the report is complete; otherwise, {@code false}.
     */
    public final boolean isValid() {
        // A report_id of 6 or more marks a complete report, the same threshold as the
        // detect-complete event. The quality check is evaluated first, so it must not be null.
        return qualityCheck.isValid() && report != null && report.report_id >= 6;
    }
}
