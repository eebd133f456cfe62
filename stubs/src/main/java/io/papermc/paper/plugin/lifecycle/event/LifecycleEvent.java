// A stand-in of the Paper API for running the plugin here.
package io.papermc.paper.plugin.lifecycle.event;

/** Base type of the events a lifecycle manager hands to its handlers. */
public interface LifecycleEvent {
}
