/*
 * Cache contract with put, get and remove by string key.
 */
package com.bralelio.appimage.utils;

/**
 * 资源缓存接口定义
 */
public interface ResourceCache<T> {
    void put(String key, T value);
    T get(String key);
    void remove(String key);
}
