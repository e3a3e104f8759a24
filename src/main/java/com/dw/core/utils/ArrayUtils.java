package com.dw.core.utils;

import java.util.Collection;
import java.util.List;

/**
 * Null-safe helpers for lists and arrays.
 */
public class ArrayUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }

    public static int getSize(Collection<?> collection) {
        return collection == null ? 0 : collection.size();
    }

    public static int getSize(Object[] array) {
        return array == null ? 0 : array.length;
    }

    public static boolean inRange(List<?> list, int index) {
        return list != null && index >= 0 && index < list.size();
    }

    /**
     * Null when the index is outside the list.
     */
    public static <T> T getItem(List<T> list, int index) {
        return inRange(list, index) ? list.get(index) : null;
    }
}
