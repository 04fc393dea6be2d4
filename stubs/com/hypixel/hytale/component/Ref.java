// Stand-in for the Hytale server API (the real server provides this class); see README.
package com.hypixel.hytale.component;

/** An entity in a store. */
public final class Ref<T> {
    private final Store<T> store;

    public Ref(Store<T> store) { this.store = store; }

    public Store<T> getStore() { return store; }
}
