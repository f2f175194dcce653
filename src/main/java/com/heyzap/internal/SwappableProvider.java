/*
 * Returns the value given to the constructor, held in a volatile field so that reads on any thread
 * see it.
 */
package com.heyzap.internal;

public class SwappableProvider<T> implements Provider<T> {
    private volatile T value;

    public SwappableProvider(T value) {
        this.value = value;
    }

    @Override
    public T get() {
        return value;
    }
}
