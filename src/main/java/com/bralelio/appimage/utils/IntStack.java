/*
 * A stack of primitive ints, avoiding boxing, held in an array that doubles in size when full.
 */
package com.bralelio.appimage.utils;

import java.util.Arrays;
import java.util.EmptyStackException;

/**
 * Integer stack
 */

public class IntStack {

    private int[] mElements;

    /**
     * Index of the top element; -1 when the stack is empty.
     */
    private int mHeadIndex;

    public IntStack() {
        this(16);
    }

    public IntStack(int initialSize) {
        // At least one slot, so doubling always grows the array; e.g. a size of 0 starts at 1,
        // then grows to 2 and then 4.
        mElements = new int[Math.max(1, initialSize)];
        mHeadIndex = -1;
    }

    public void push(int value) {
        if (mHeadIndex >= mElements.length - 1) {
            enlarge();
        }

        mElements[++mHeadIndex] = value;
    }

    public int pop() {
        if (mHeadIndex <= -1) {
            // Popping an empty stack throws, as java.util.Stack does.
            throw new EmptyStackException();
        }

        return mElements[mHeadIndex--];
    }

    public boolean isEmpty() {
        return mHeadIndex == -1;
    }

    private void enlarge() {
        mElements = Arrays.copyOf(mElements, mElements.length * 2);
    }
}
