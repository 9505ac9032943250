package com.renvivel.perfectlib.ph.template;

import android.util.Pair;

import com.renvivel.perfectlib.ph.database.ymk.pattern.Pattern;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class EffectRegistry {
    private EffectRegistry() {
    }

    /**
     * Adds the patterns of each pattern item's group to the bundle, each group in the order of its
     * mask indexes.
     */
    @SuppressWarnings("unchecked")
    public static void register(TemplateUtils.TemplateBundle bundle, List groups) {
        for (Object group : groups) {
            final List<Pair<Integer, Pattern>> sorted = new ArrayList<>((List<Pair<Integer, Pattern>>) group);
            sorted.sort(Comparator.comparingInt(pair -> pair.first));
            for (Pair<Integer, Pattern> pair : sorted) {
                bundle.patterns.add(pair.second);
            }
        }
    }
}
