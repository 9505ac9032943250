/*
 * Builds the URLs of the SDK server's endpoints and the parameters that every request built in
 * this document carries. Each Uris getter reads the server base through server() at call time and
 * appends a fixed path under /service/v2, so a changed property reaches requests built afterwards
 * but not URLs already built. The request providers create an HttpRequest for one of these URLs,
 * then call appendHeaderInfos before adding their own parameters. getHeDomainString is a separate
 * helper that turns entity-escaped text into plain text.
 */
package com.renvivel.perfectlib.ymk.kernelctrl.networkmanager;

import com.renvivel.common.utility.HttpRequest;
import com.renvivel.perfectlib.PerfectLib;

/**
 * The SDK server's endpoints. The server is the setting perfectlib.server (a Java system
 * property); its default is a placeholder.
 */
public final class NetworkManager {
    private NetworkManager() {
    }

    /**
     * The property is read on every call rather than cached, so setting it after this class loads
     * still takes effect; when it is unset, the built-in default base is returned.
     */
    private static String server() {
        return System.getProperty("perfectlib.server", "https://sdk.renvivel.invalid");
    }

    /**
     * Adds what every request of the SDK tells the server: platform and SDK version.
     */
    public static void appendHeaderInfos(HttpRequest request) {
        request.addPara("platform", "Android");
        request.addPara("sdkVersion", PerfectLib.getVersion());
    }

    /**
     * The URL with its HTML entities read: "a?x=1&amp;y=2" gives "a?x=1&y=2".
     */
    public static String getHeDomainString(String url) {
        // fromHtml parses the input as HTML and toString keeps only the text, so any tags in the
        // URL are dropped along with the entities being decoded.
        return android.text.Html.fromHtml(url, android.text.Html.FROM_HTML_MODE_LEGACY).toString();
    }

    /**
     * The base is joined to each path by plain concatenation, and every path starts with a slash,
     * so the base must not end with one.
     */
    public static final class Uris {
        private Uris() {
        }

        public static String getLicense() {
            return server() + "/service/v2/license";
        }

        public static String getAppSetting() {
            return server() + "/service/v2/app-setting";
        }

        public static String getConditionalInfo() {
            return server() + "/service/v2/conditional-info";
        }

        public static String getShadeFinderRecommendInfo() {
            return server() + "/service/v2/shadefinder/recommend-info";
        }

        public static String getShadeFinderSetting() {
            return server() + "/service/v2/shadefinder/setting";
        }

        public static String getCustomFeature() {
            return server() + "/service/v2/custom-feature";
        }

        public static String getSkinCareInfo() {
            return server() + "/service/v2/skincare/info";
        }

        public static String getSkinCareHd() {
            return server() + "/service/v2/skincare/hd";
        }

        public static String getSkinCareProduct() {
            return server() + "/service/v2/skincare/products";
        }

        public static String getSkus() {
            return server() + "/service/v2/skus";
        }

        public static String inventory() {
            return server() + "/service/v2/inventory";
        }

        public static String getHairCareRecommendation() {
            return server() + "/service/v2/haircare/recommendation";
        }

        public static String getHairCareProductIds() {
            return server() + "/service/v2/haircare/product-ids";
        }

        public static String getHairCareProducts() {
            return server() + "/service/v2/haircare/products";
        }

        public static String getHairColorAppSetting() {
            return server() + "/service/v2/haircolor/app-setting";
        }

        public static String getNailLooks() {
            return server() + "/service/v2/looks/nail";
        }

        public static String getJewelryLooks() {
            return server() + "/service/v2/looks/jewelry";
        }

        public static String getLook() {
            return server() + "/service/v2/look";
        }

        public static String getTagging() {
            return server() + "/service/v2/tagging";
        }

        public static String getProductMasks() {
            return server() + "/service/v2/product-masks";
        }

        public static String getProductMappings() {
            return server() + "/service/v2/product-mappings";
        }
    }
}
