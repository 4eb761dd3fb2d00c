// Stand-in for Fabric API's net.fabricmc.fabric.api.event.Event: keeps listeners in order; the invoker calls each.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T invoker;

    public Event(Function<List<T>, T> invokerFactory) {
        this.invoker = invokerFactory.apply(listeners);
    }

    public void register(T listener) {
        if (listener == null) throw new NullPointerException("listener");
        listeners.add(listener);
    }

    public T invoker() {
        return invoker;
    }
}
