// A stand-in of the Paper API for running the plugin here.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;

/** A kind of lifecycle event, named; handlers are registered per type. */
public interface LifecycleEventType<O extends LifecycleEventOwner, E extends LifecycleEvent, C> {
    String name();

    interface Prioritizable<O extends LifecycleEventOwner, E extends LifecycleEvent> extends LifecycleEventType<O, E, Object> {
    }
}
