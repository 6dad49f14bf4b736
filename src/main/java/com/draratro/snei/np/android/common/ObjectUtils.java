package com.draratro.snei.np.android.common;

/**
 * A Class for ObjectUtils (utility Methods)
 */
public class ObjectUtils {

    /**
     * Returns true if specified object is {@code null}.
     * 
     * @param object any object
     * @return true if the specified object is {@code null}
     */
    public static boolean isNull(Object object) {
        return object == null;
    }

    /**
     * Does nothing with the specified object.
     * 
     * @param object any object
     */
    @SuppressWarnings("unused")
    public static void touch(Object object) {
        ;
    }

    /**
     * Waits till notification
     * 
     * @param object the object to {@code wait}
     * @throws InterruptedException if interrupted while waiting
     */
    public static void await(final Object object) throws InterruptedException {
        // Runs exactly once.
        for (boolean stop = false; !stop; stop = true) {
            object.wait();
        }
    }
}
