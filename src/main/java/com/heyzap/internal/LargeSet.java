/*
 * A HashSet that can be built from an array; duplicate elements collapse into one.
 */
package com.heyzap.internal;

import java.util.Arrays;
import java.util.HashSet;

public class LargeSet<E> extends HashSet<E> {
    public static <E> LargeSet<E> of(E[] elements) {
        LargeSet<E> set = new LargeSet<E>();
        set.addAll(Arrays.asList(elements));
        return set;
    }
}
