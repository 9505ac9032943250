package com.renvivel.common.utility;

import java.util.ArrayList;
import java.util.List;

public final class Lists {
    private Lists() {
    }

    /**
     * A new list of the first list's elements followed by the second's.
     */
    public static <T> List<T> concat(List<? extends T> first, List<? extends T> second) {
        final List<T> list = new ArrayList<>(first.size() + second.size());
        list.addAll(first);
        list.addAll(second);
        return list;
    }
}
