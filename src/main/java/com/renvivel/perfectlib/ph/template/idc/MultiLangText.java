/*
 * Holds localized text as one string list per language code and turns it into a JSON object keyed
 * by locale name. The deserializer first reduces raw JSON so that each known key keeps a
 * single-element array, and only when that key's first element is a string. It then hands the
 * reduced object to GsonHelper.GSON to fill the fields. Keys that are absent or fail those checks
 * keep their empty-list defaults. toJSON takes the trimmed first string for each locale and adds
 * it only when that string is non-empty.
 */
package com.renvivel.perfectlib.ph.template.idc;

import android.text.TextUtils;

import com.renvivel.common.gson.GsonHelper;
import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.MoreCollections;
import com.renvivel.perfectlib.makeupcam.template.TemplateConsts;
import com.renvivel.perfectlib.ph.template.LocalizedNames;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableList;
import com.renvivel.thirdparty.com.google.gson.JsonArray;
import com.renvivel.thirdparty.com.google.gson.JsonDeserializationContext;
import com.renvivel.thirdparty.com.google.gson.JsonDeserializer;
import com.renvivel.thirdparty.com.google.gson.JsonElement;
import com.renvivel.thirdparty.com.google.gson.JsonObject;
import com.renvivel.thirdparty.com.google.gson.JsonParseException;
import com.renvivel.thirdparty.com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public final class MultiLangText {

    /**
     * Every list defaults to empty; when filled through MultiLangTextDeserializer, a list holds at
     * most one string. def is read by toJSON only for a locale that has no case of its own in the
     * switch.
     */
    public final List<String> def = Collections.emptyList();
    public final List<String> enu = Collections.emptyList();
    public final List<String> cht = Collections.emptyList();
    public final List<String> chs = Collections.emptyList();
    public final List<String> jpn = Collections.emptyList();
    public final List<String> kor = Collections.emptyList();
    public final List<String> deu = Collections.emptyList();
    public final List<String> esp = Collections.emptyList();
    public final List<String> fra = Collections.emptyList();
    public final List<String> ita = Collections.emptyList();
    public final List<String> plk = Collections.emptyList();
    public final List<String> ptb = Collections.emptyList();
    public final List<String> ptg = Collections.emptyList();
    public final List<String> prt = Collections.emptyList();
    public final List<String> rus = Collections.emptyList();
    public final List<String> nld = Collections.emptyList();
    public final List<String> idn = Collections.emptyList();
    public final List<String> mys = Collections.emptyList();
    public final List<String> tha = Collections.emptyList();
    public final List<String> tur = Collections.emptyList();
    public final List<String> fas = Collections.emptyList();

    /**
     * The deserializer uses this for non-object input, which gives an instance whose lists are all
     * empty.
     */
    private MultiLangText() {
    }

    /**
     * Starts from the object LocalizedNames.JsonBuilder builds and puts one entry per locale with
     * non-empty text, replacing any existing key of the same name. If lookName is null, every
     * field read throws and is caught and logged, so the builder's object comes back unchanged.
     */
    public static JSONObject toJSON(MultiLangText lookName) {
        // Locales are visited in enum declaration order, each inside its own try, so a failure for
        // one locale does not stop the rest.
        final TemplateConsts.LocaleEnum[] localeEnums = TemplateConsts.LocaleEnum.values();
        final JSONObject result = new LocalizedNames.JsonBuilder().build();
        for (TemplateConsts.LocaleEnum locale : localeEnums) {
            try {
                String name = "";
                // Each case reads the field matching the locale and takes element 0, trimmed. Text
                // made only of whitespace trims to "" and is then skipped.
                switch (locale) {
                    case ENU:
                        // Example: enu = [" Rose Glow "] gives "Rose Glow", while an empty enu
                        // gives "" and nothing is stored for ENU.
                        name = MoreCollections.isEmpty(lookName.enu) ? "" : lookName.enu.get(0).trim();
                        break;
                    case CHT:
                        name = MoreCollections.isEmpty(lookName.cht) ? "" : lookName.cht.get(0).trim();
                        break;
                    case CHS:
                        name = MoreCollections.isEmpty(lookName.chs) ? "" : lookName.chs.get(0).trim();
                        break;
                    case JPN:
                        name = MoreCollections.isEmpty(lookName.jpn) ? "" : lookName.jpn.get(0).trim();
                        break;
                    case KOR:
                        name = MoreCollections.isEmpty(lookName.kor) ? "" : lookName.kor.get(0).trim();
                        break;
                    case DEU:
                        name = MoreCollections.isEmpty(lookName.deu) ? "" : lookName.deu.get(0).trim();
                        break;
                    case ESP:
                        name = MoreCollections.isEmpty(lookName.esp) ? "" : lookName.esp.get(0).trim();
                        break;
                    case FRA:
                        name = MoreCollections.isEmpty(lookName.fra) ? "" : lookName.fra.get(0).trim();
                        break;
                    case ITA:
                        name = MoreCollections.isEmpty(lookName.ita) ? "" : lookName.ita.get(0).trim();
                        break;
                    case PLK:
                        name = MoreCollections.isEmpty(lookName.plk) ? "" : lookName.plk.get(0).trim();
                        break;
                    case PTB:
                        name = MoreCollections.isEmpty(lookName.ptb) ? "" : lookName.ptb.get(0).trim();
                        break;
                    case PTG:
                        name = MoreCollections.isEmpty(lookName.ptg) ? "" : lookName.ptg.get(0).trim();
                        break;
                    case PRT:
                        name = MoreCollections.isEmpty(lookName.prt) ? "" : lookName.prt.get(0).trim();
                        break;
                    case RUS:
                        name = MoreCollections.isEmpty(lookName.rus) ? "" : lookName.rus.get(0).trim();
                        break;
                    case NLD:
                        name = MoreCollections.isEmpty(lookName.nld) ? "" : lookName.nld.get(0).trim();
                        break;
                    case IDN:
                        name = MoreCollections.isEmpty(lookName.idn) ? "" : lookName.idn.get(0).trim();
                        break;
                    case MYS:
                        name = MoreCollections.isEmpty(lookName.mys) ? "" : lookName.mys.get(0).trim();
                        break;
                    case THA:
                        name = MoreCollections.isEmpty(lookName.tha) ? "" : lookName.tha.get(0).trim();
                        break;
                    case TUR:
                        name = MoreCollections.isEmpty(lookName.tur) ? "" : lookName.tur.get(0).trim();
                        break;
                    case FAS:
                        name = MoreCollections.isEmpty(lookName.fas) ? "" : lookName.fas.get(0).trim();
                        break;
                    // Any LocaleEnum value without its own case falls back to def. For instance,
                    // with def = ["  Name "], such a locale maps to "Name".
                    default:
                        name = MoreCollections.isEmpty(lookName.def) ? "" : lookName.def.get(0).trim();
                        break;
                }
                if (!TextUtils.isEmpty(name)) {
                    // Keys are the enum constant names, such as ENU, not the lowercase field
                    // names.
                    result.put(locale.name(), name);
                }
            } catch (Throwable e) {
                // The failure is logged with the locale and swallowed, so only that locale is left
                // out of the result.
                Log.e("IDC-MultiLangText", "[extractLookNameToJSON] error occur on assign a name to JSON from a field: " + locale.name() + ", exception: " + e.getMessage(), e);
            }
        }

        return result;
    }

    public static final class MultiLangTextDeserializer implements JsonDeserializer<MultiLangText> {
        /**
         * Must hold exactly the JSON keys that match MultiLangText field names. A key missing here
         * is dropped before Gson sees it, and its field stays empty.
         */
        private final List<String> keys = ImmutableList.of(
                "def", "enu", "cht", "chs", "jpn", "kor", "deu", "esp", "fra", "ita", "plk", "ptb",
                "ptg", "prt", "rus", "nld"/*Dutch*/, "idn"/*Indonesian*/,
                "mys"/*Malay*/, "tha"/*Thai*/, "tur"/*Turkish*/, "fas"/*Persian*/
        );
        @Override
        public MultiLangText deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Non-object input, such as a bare string or an array, gives an all-empty instance
            // instead of an error.
            if (!json.isJsonObject()) {
                return new MultiLangText();
            }
            final JsonObject tmp = json.getAsJsonObject();
            // A new object is built instead of editing tmp, so only whitelisted keys reach Gson.
            final JsonObject objects = new JsonObject();
            // keep only the first string of each language array
            for (String key : keys) {
                // Absent keys and values that are not arrays are skipped.
                final JsonElement element = tmp.get(key);
                if (element != null && element.isJsonArray()) {
                    final JsonArray array = element.getAsJsonArray();
                    // An empty array is skipped, so its field keeps the empty default.
                    if (array.size() != 0) {
                        final JsonElement value = array.get(0);
                        // Example: {"enu":[7,"Hi"]} keeps nothing for enu because element 0 is a
                        // number, and {"enu":["Hi","Bye"]} keeps only ["Hi"].
                        if (value.isJsonPrimitive()) {
                            final JsonPrimitive primitive = value.getAsJsonPrimitive();
                            if (primitive.isString()) {
                                JsonArray tmpA = new JsonArray();
                                tmpA.add(primitive.getAsString());
                                objects.add(key, tmpA);
                            }
                        }
                    }
                }
            }
            // Fields whose keys were not added keep their declared empty-list defaults.
            return GsonHelper.GSON.fromJson(objects, MultiLangText.class);
        }
    }

}
