package org.apache.kafka.connect.mirror.utils;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Keeps the last {@code capacity} elements added; the oldest is dropped when it is full.
 */
public class RingBuffer<T> {
    private final Deque<T> elements;
    private final int capacity;

    public RingBuffer(int capacity) {
        this.capacity = capacity;
        this.elements = new ArrayDeque<>(capacity);
    }

    public synchronized void add(T element) {
        if (elements.size() == capacity) {
            elements.removeFirst();
        }
        elements.addLast(element);
    }
}
