// A stand-in of the Paper API for running the plugin here.
package io.papermc.paper.plugin.lifecycle.event;

/** What a lifecycle manager belongs to: a plugin. */
public interface LifecycleEventOwner {
}
