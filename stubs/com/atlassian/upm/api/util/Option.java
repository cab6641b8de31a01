// Stand-in for UPM's optional value: a value, or none.
package com.atlassian.upm.api.util;

import java.util.NoSuchElementException;

public final class Option<T> {
    private final T value;

    private Option(T value) {
        this.value = value;
    }

    /**
     * In this stub, none() is the only way to create an Option, so isDefined() is always false
     * here. UPM's Option also offers some() for a present value.
     */
    public static <T> Option<T> none() {
        return new Option<>(null);
    }

    public boolean isDefined() {
        return value != null;
    }

    public T get() {
        if (value == null) {
            throw new NoSuchElementException("none");
        }
        return value;
    }
}
