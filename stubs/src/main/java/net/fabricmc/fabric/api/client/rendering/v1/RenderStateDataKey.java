// Stand-in for Fabric API's RenderStateDataKey: a typed key for extra data kept on a render state.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.function.Supplier;

public class RenderStateDataKey<T> {
    private final Supplier<String> debugName;

    protected RenderStateDataKey(Supplier<String> debugName) {
        this.debugName = debugName;
    }

    public static <T> RenderStateDataKey<T> create(Supplier<String> debugName) {
        return new RenderStateDataKey<>(debugName);
    }

    @Override
    public String toString() {
        return debugName.get();
    }
}
