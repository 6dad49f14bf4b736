/*
 * Most-recent-first list of at most mMaxCount distinct items; put notifies the Observable's
 * observers whenever it changes the order.
 */
package com.bralelio.appimage.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Observable;

public class History<T> extends Observable {
	private final ArrayList<T> mItems = new ArrayList<T>();
	private final int mMaxCount;

	public History(int maxCount) {
		if (maxCount < 0) {
			throw new IllegalArgumentException("History size must be >= 0");
		}

		mMaxCount = maxCount;
	}

	public void initialize(Collection<T> items) {
		if (items == null) {
			throw new NullPointerException("items");
		}

		// Keeps only the first mMaxCount items in iteration order and, like clear, does not notify
		// observers.
		mItems.clear();
		for (T item : items) {
			if (mItems.size() >= mMaxCount) {
				break;
			}

			mItems.add(item);
		}
	}

	/**
	 * Add item to the top of the history
	 *
	 * @param item item
	 */
	public void put(T item) {
		if (mMaxCount == 0 || mItems.indexOf(item) == 0) {
			return;
		}

		// Removing any earlier copy keeps items unique and moves a repeated item to the top. For
		// example, with limit 3 and [a,b,c], put(d) drops c and gives [d,a,b].
		mItems.remove(item);
		if (mItems.size() >= mMaxCount) {
			mItems.remove(mItems.size() - 1);
		}

		mItems.add(0, item);

		setChanged();
		notifyObservers();
	}

	public int getCount() {
		return mItems.size();
	}

	public int getMaxCount() {
		return mMaxCount;
	}

	public T get(int index) {
		return mItems.get(index);
	}

	public List<T> toList() {
		return new ArrayList<T>(mItems);
	}

	public void clear() {
		mItems.clear();
	}
}
