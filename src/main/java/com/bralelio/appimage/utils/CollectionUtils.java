package com.bralelio.appimage.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public class CollectionUtils {
    public static <T, U> U reduce(Collection<T> collection, U initialValue, Function2<T, U, U> function) {
        for (T curr : collection) {
            // The function receives the item first and the accumulator second, and its return
            // value becomes the new accumulator. An empty collection returns initialValue
            // unchanged.
            initialValue = function.apply(curr, initialValue);
        }
        return initialValue;
    }

    public static <T> List<T> filter(Collection<T> collection, Predicate<T> function) {
        // This always returns a new list and leaves the input untouched.
        List<T> result = new ArrayList<T>();
        for (T curr : collection) {
            if (function.apply(curr)) {
                result.add(curr);
            }
        }
        return result;
    }

    /**
     * Applies a map to the list of items.
     * @param collection The list to map.
     * @param function The map function.
     * @param <T> The type of the input collection.
     * @param <U> The type of the new collection.
     * @return The new list of items.
     */
    public static <T, U> List<U> map(Collection<T> collection, Function<T, U> function) {
        List<U> result = new ArrayList<>();
        for (T curr : collection) {
            result.add(function.apply(curr));
        }
        return result;
    }

    // A marker for a skipped item in a map.
    public static class Skipper {
        boolean skip;

        public <U> U skipItem() {
            skip = true;
            return null;
        }
    }

    /**
     * Applies a map to the list of items allowing for skipping items.
     * @param collection The list to map.
     * @param function The map function.
     * @param <T> The type of the input collection.
     * @param <U> The type of the new collection.
     * @return The new list of items.
     */
    public static <T, U> List<U> map(Collection<T> collection, Function2<T, Skipper, U> function) {
        List<U> result = new ArrayList<>();
        // A single Skipper is reused, with its flag reset before each item, so skipItem affects
        // only the current item. If the flag is set, the returned value is discarded even when it
        // is non-null.
        Skipper skipper = new Skipper();
        for (T curr : collection) {
            skipper.skip = false;
            U value = function.apply(curr, skipper);
            if (!skipper.skip) {
                result.add(value);
            }
        }
        return result;
    }

    public static <T> List<T> sort(List<T> items, Comparator<T> comparator) {
        // Sort a copy of the items.
        Object[] sorted = items.toArray();
        Arrays.sort(sorted, (Comparator<? super Object>) comparator);
        ArrayList<T> result = new ArrayList<T>(sorted.length);
        for (Object o : sorted) {
            result.add((T) o);
        }
        return result;
    }

    public static <T> int indexOf(List<T> items, Predicate<T> predicate) {
        int index = 0;
        for (T item : items) {
            if (predicate.apply(item)) {
                return index;
            }
            index++;
        }
        // Returns -1 when nothing matches, including for an empty list.
        return -1;
    }

    public static int compare(int a, int b) {
        // Comparing avoids the overflow of a - b. For example, Integer.MIN_VALUE - 1 wraps around
        // to a positive number.
        return (a < b) ? -1 : ((a == b) ? 0 : 1);
    }

    public static int compare(long a, long b) {
        return (a < b) ? -1 : ((a == b) ? 0 : 1);
    }

    /** function that takes two arguments and returns a result. */
    @FunctionalInterface
    public interface Function2<T, U, V> {
        V apply(T t, U u);
    }

    /** function that takes one argument and returns a result. */
    @FunctionalInterface
    public interface Function<T, U> {
        U apply(T t);
    }

    /** function that takes one argument but doesn't return a result. */
    @FunctionalInterface
    public interface Consumer<T> {
        void apply(T t);
    }

    /** function that takes no arguments but returns a result. */
    @FunctionalInterface
    public interface Supplier<T> {
        T get();
    }

    /** function that checks a condition. */
    @FunctionalInterface
    public interface Predicate<T> extends Function<T, Boolean> {
    }

}
