// A stand-in of the Paper API for running the plugin here.
package io.papermc.paper.plugin.lifecycle.event;

import java.util.ArrayList;
import java.util.List;

import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;

/** A plugin's lifecycle handlers, kept per event type until the host fires that type. */
public class LifecycleEventManager<O extends LifecycleEventOwner> {
    private record Registered(LifecycleEventType<?, ?, ?> type, LifecycleEventHandler<?> handler) {
    }

    private final O owner;
    private final List<Registered> handlers = new ArrayList<>();

    public LifecycleEventManager(O owner) {
        this.owner = owner;
    }

    public O owner() {
        return owner;
    }

    public synchronized <E extends LifecycleEvent> void registerEventHandler(
            LifecycleEventType<? super O, ? extends E, ?> eventType, LifecycleEventHandler<? super E> eventHandler) {
        handlers.add(new Registered(eventType, eventHandler));
    }

    /** Host side: runs every handler registered for this type, in registration order. */
    @SuppressWarnings("unchecked")
    public <E extends LifecycleEvent> void fire(LifecycleEventType<?, E, ?> eventType, E event) {
        List<Registered> now;
        synchronized (this) {
            now = List.copyOf(handlers);
        }
        for (Registered registered : now) {
            if (registered.type() == eventType) {
                ((LifecycleEventHandler<E>) registered.handler()).run(event);
            }
        }
    }
}
