// Stand-in for the Hytale server API (the real server provides this class); see README.
package com.hypixel.hytale.component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps the components of its entities, one per component type. */
public final class Store<T> {
    private final Map<Ref<T>, Map<ComponentType<T, ?>, Object>> components = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <C> C getComponent(Ref<T> ref, ComponentType<T, C> type) {
        Map<ComponentType<T, ?>, Object> m = components.get(ref);
        return m == null ? null : (C) m.get(type);
    }

    public <C> void addComponent(Ref<T> ref, ComponentType<T, C> type, C component) {
        components.computeIfAbsent(ref, r -> new ConcurrentHashMap<>()).put(type, component);
    }
}
