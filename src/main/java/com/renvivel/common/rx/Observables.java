package com.renvivel.common.rx;

import com.renvivel.thirdparty.io.reactivex.Observable;
import com.renvivel.thirdparty.io.reactivex.functions.Function;

import java.lang.reflect.Array;
import java.util.List;

/**
 * Converters for Observable.to(...) that wait for all items and give them as one collection.
 */
public final class Observables {
    private Observables() {
    }

    public static <T> Function<Observable<T>, List<T>> list() {
        return observable -> observable.toList().blockingGet();
    }

    @SuppressWarnings("unchecked")
    public static <T> Function<Observable<T>, T[]> array(Class<T[]> type) {
        return observable -> {
            final List<T> list = observable.toList().blockingGet();
            return list.toArray((T[]) Array.newInstance(type.getComponentType(), list.size()));
        };
    }
}
