package com.renvivel.perfectlib.ph.database.ymk.palette;

/**
 * What a palette depends on: the texture it is drawn with and the data of its colors.
 */
public final class PaletteRecord {
    private final String paletteGuid;
    private final String textureType;
    private final ColorData colorData;

    public PaletteRecord(String paletteGuid, String textureType, ColorData colorData) {
        this.paletteGuid = paletteGuid;
        this.textureType = textureType;
        this.colorData = colorData;
    }

    public String getPaletteGuid() {
        return paletteGuid;
    }

    public String getTextureType() {
        return textureType;
    }

    public ColorData getColorData() {
        return colorData;
    }

    /**
     * The glow and shimmer of the palette's colors; -1 where the palette has none.
     */
    public static final class ColorData {
        private final int glow;
        private final int shimmerDensity;
        private final int shimmerColor;

        public ColorData(int glow, int shimmerDensity, int shimmerColor) {
            this.glow = glow;
            this.shimmerDensity = shimmerDensity;
            this.shimmerColor = shimmerColor;
        }

        public int getGlow() {
            return glow;
        }

        public int getShimmerDensity() {
            return shimmerDensity;
        }

        public int getShimmerColor() {
            return shimmerColor;
        }
    }
}
