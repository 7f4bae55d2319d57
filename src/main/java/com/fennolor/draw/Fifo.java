/*
 * Stores items in a fixed array indexed by slot. offset is the next write slot and count is how
 * many of the latest writes are still queued. pop and clear only lower count and never erase a
 * slot.
 */
package com.fennolor.draw;

import java.lang.reflect.Array;

/**
 * 定长环形队列：push 写在 offset 处，pop 丢弃最旧的一个；getAbs 按环上的槽位取值（槽位即屏幕列）。
 * 生产线程和绘图线程共用，方法均加锁。
 */
public class Fifo<T> {
    private final T[] items;
    private int offset = 0;
    private int count = 0;

    @SuppressWarnings("unchecked")
    public Fifo(Class<T> type, int capacity) {
        items = (T[]) Array.newInstance(type, capacity);
    }

    /** 空闲的槽位数 */
    public synchronized int space() {
        return items.length - count;
    }

    public synchronized void push(T item) {
        // When full, the new item is dropped and offset does not move.
        if (count == items.length) {
            return;
        }
        items[offset] = item;
        offset = (offset + 1) % items.length;
        count++;
    }

    /** 丢弃最旧的一个 */
    public synchronized T pop() {
        if (count == 0) {
            return null;
        }
        // The oldest slot is count steps behind offset; for example, capacity 10, offset 2 and
        // count 5 give slot 7.
        int oldest = (offset - count + items.length) % items.length;
        count--;
        return items[oldest];
    }

    /** 写入位置 [0, capacity) */
    public synchronized int offset() {
        return offset;
    }

    public synchronized T getAbs(int slot) {
        return items[slot];
    }

    /** 清空队列；写入位置和槽位保留，仍在绘制到 offset() 的线程读到的都是写过的槽位 */
    public synchronized void clear() {
        count = 0;
    }
}
