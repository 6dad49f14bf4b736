/*
 * Keeps up to a fixed number of idle objects in a bounded queue. obtain reuses an idle object or
 * makes a new one, and recycle returns it or releases it through the factory when the queue is
 * full. The size limits idle objects, not how many are live.
 */
package com.bralelio.appimage.utils;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * 资源呼叫中心, 它类似职业中介, 帮员工找工作
 */
public class ResourcePool<T> {
    private final LinkedBlockingQueue<T> mPoolQueue;
    private final ResourcePoolFactory<T> mResourcePoolFactory;

    public ResourcePool(int size, ResourcePoolFactory<T> factroy) {
        if (size <= 0) {
            throw new IllegalArgumentException("invalid pool size");
        }
        if (factroy == null) {
            throw new IllegalArgumentException("Factroy must not be null");
        }
        mResourcePoolFactory = factroy;
        mPoolQueue = new LinkedBlockingQueue<T>(size);
    }

    public void preAllocate(int count) {
        // Fails rather than filling past the free slots, so callers learn the current room from
        // the message.
        if (count > mPoolQueue.remainingCapacity()) {
            throw new IllegalArgumentException(
                    "Cannot pre-allocate more items than the pool capacity["
                            + mPoolQueue.remainingCapacity() + "]");
        }
        for (int i = 0; i < count; i++) {
            mPoolQueue.add(mResourcePoolFactory.newInstance());
        }
    }

    public T obtain() {
        T object = mPoolQueue.poll(); // 有能力匹配的人就直接介绍
        return object == null ? mResourcePoolFactory.newInstance() : object; // 发现没人可以匹配就现找一个人并训练
    }

    public void recycle(T object) { // 员工离职
        if (object == null) {
            throw new IllegalArgumentException("object is null");
        }
        if (!mPoolQueue.offer(object)) { // 人才库已满的话则直接解雇, 不list在人才库中
            mResourcePoolFactory.releaseInstance(object);
        }
    }

    public void releasePool() {
        T object = mPoolQueue.poll();
        while (object != null) {
            mResourcePoolFactory.releaseInstance(object); // 公司黄了, 统统解雇
            object = mPoolQueue.poll();
        }
    }

    public abstract static class ResourcePoolFactory<T> {
        /**
         * releaseInstance does nothing by default; subclasses override it to free what newInstance
         * allocated.
         */
        public abstract T newInstance();
        public void releaseInstance(T instance) {}
    }

}
