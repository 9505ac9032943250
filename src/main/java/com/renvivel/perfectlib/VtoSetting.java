package com.renvivel.perfectlib;

/**
 * What to try on: a product and its SKU, by guid, or a SKU given directly; optionally the palette
 * and pattern of the SKU to use.
 */
public final class VtoSetting {
    /**
     * Data an applier attaches to a setting.
     */
    public interface Parameter {
    }

    final String productGuid;
    final String skuGuid;
    final String paletteGuid;
    final String patternGuid;
    final SkuInfo skuInfo;

    private VtoSetting(Builder builder) {
        productGuid = builder.productGuid;
        skuGuid = builder.skuGuid;
        paletteGuid = builder.paletteGuid;
        patternGuid = builder.patternGuid;
        skuInfo = builder.skuInfo;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * A builder that starts from the setting's values.
     */
    public static Builder builder(VtoSetting setting) {
        final Builder builder = new Builder();
        builder.productGuid = setting.productGuid;
        builder.skuGuid = setting.skuGuid;
        builder.paletteGuid = setting.paletteGuid;
        builder.patternGuid = setting.patternGuid;
        builder.skuInfo = setting.skuInfo;
        return builder;
    }

    public static final class Builder {
        private String productGuid = "";
        private String skuGuid = "";
        private String paletteGuid = "";
        private String patternGuid = "";
        private SkuInfo skuInfo;

        private Builder() {
        }

        public Builder setProductGuid(String productGuid) {
            this.productGuid = productGuid;
            return this;
        }

        public Builder setSkuGuid(String skuGuid) {
            this.skuGuid = skuGuid;
            return this;
        }

        public Builder setPaletteGuid(String paletteGuid) {
            this.paletteGuid = paletteGuid;
            return this;
        }

        public Builder setPatternGuid(String patternGuid) {
            this.patternGuid = patternGuid;
            return this;
        }

        public Builder setSkuInfo(SkuInfo skuInfo) {
            this.skuInfo = skuInfo;
            return this;
        }

        public VtoSetting build() {
            return new VtoSetting(this);
        }
    }
}
