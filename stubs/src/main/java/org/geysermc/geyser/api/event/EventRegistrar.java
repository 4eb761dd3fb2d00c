// Stand-in for Geyser's EventRegistrar: the owner a subscription is made for.
package org.geysermc.geyser.api.event;

public class EventRegistrar {
    private final Object owner;

    protected EventRegistrar(Object owner) {
        this.owner = owner;
    }

    public static EventRegistrar of(Object owner) {
        return new EventRegistrar(owner);
    }

    @Override
    public String toString() {
        return "EventRegistrar[" + owner + "]";
    }
}
