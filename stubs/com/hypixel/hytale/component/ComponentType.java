// Stand-in for the Hytale server API (the real server provides this class); see README.
package com.hypixel.hytale.component;

/** A key for one kind of component in a store of type T. */
public final class ComponentType<T, C> {
}
