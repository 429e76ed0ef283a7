package com.evvania.katalon.core.event;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A small in-process event bus: listeners registered for a key are called, in order, with each value
 * emitted under that key.
 */
public class EventEmitter {

    public interface CustomEventListener<T> {
        void call(T data);
    }

    private final Map<Object, List<CustomEventListener<?>>> listeners = new ConcurrentHashMap<>();

    public <T> void on(Object key, CustomEventListener<T> listener) {
        listeners.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void emit(Object key, Object data) {
        for (CustomEventListener listener : listeners.getOrDefault(key, List.of())) {
            listener.call(data);
        }
    }
}
