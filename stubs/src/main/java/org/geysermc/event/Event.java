// Stand-in for Geyser's event library org.geysermc.event.Event: the marker every event on the bus implements.
package org.geysermc.event;

public interface Event {
}
