// Stand-in for Geyser's event bus: keeps subscribers per event class, in order, and fires events to them.
package org.geysermc.geyser.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import org.geysermc.event.Event;

public class EventBus {
    private final List<Subscription<?>> subscriptions = new CopyOnWriteArrayList<>();

    public <T extends Event> void subscribe(EventRegistrar owner, Class<T> eventClass, Consumer<? super T> consumer) {
        subscriptions.add(new Subscription<>(owner, eventClass, consumer));
    }

    // For subscribers that only know the event class at run time; events not of that class never reach them.
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void subscribe(Object owner, Class<?> eventClass, Consumer consumer) {
        EventRegistrar registrar = owner instanceof EventRegistrar r ? r : EventRegistrar.of(owner);
        subscriptions.add(new Subscription(registrar, eventClass.asSubclass(Event.class), consumer));
    }

    // Delivers the event to every subscriber of its class or a supertype; true if any received it.
    public boolean fire(Event event) {
        boolean delivered = false;
        for (Subscription<?> subscription : subscriptions) delivered |= subscription.deliver(event);
        return delivered;
    }

    private record Subscription<T extends Event>(EventRegistrar owner, Class<T> eventClass, Consumer<? super T> consumer) {
        boolean deliver(Event event) {
            if (!eventClass.isInstance(event)) return false;
            consumer.accept(eventClass.cast(event));
            return true;
        }
    }
}
