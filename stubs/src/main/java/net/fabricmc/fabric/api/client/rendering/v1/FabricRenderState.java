// Stand-in for Fabric API's FabricRenderState: render states (entity and level) keep extra data by RenderStateDataKey.
package net.fabricmc.fabric.api.client.rendering.v1;

import com.google.common.collect.MapMaker;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public interface FabricRenderState {
    @SuppressWarnings("unchecked")
    default <T> T getData(RenderStateDataKey<T> key) {
        return (T) Store.of(this).get(key);
    }

    default <T> T getDataOrDefault(RenderStateDataKey<T> key, T defaultValue) {
        T value = getData(key);
        return value != null ? value : defaultValue;
    }

    default <T> void setData(RenderStateDataKey<T> key, T value) {
        if (value == null) Store.of(this).remove(key);
        else Store.of(this).put(key, value);
    }

    // Each state's data, held weakly by the state's identity.
    final class Store {
        private static final Map<Object, Map<RenderStateDataKey<?>, Object>> DATA = new MapMaker().weakKeys().makeMap();

        private Store() {
        }

        static Map<RenderStateDataKey<?>, Object> of(Object state) {
            return DATA.computeIfAbsent(state, ignored -> new ConcurrentHashMap<>());
        }
    }
}
