// A stand-in of the Paper API for running the plugin here.
package io.papermc.paper.plugin.lifecycle.event.registrar;

/** Something a registrar event hands out to register things with. */
public interface Registrar {
}
