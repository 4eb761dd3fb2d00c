// Stand-in for Geyser's item DataComponent: a typed key for one item property in a custom item definition.
package org.geysermc.geyser.api.item.custom.v2.component;

import org.geysermc.geyser.api.util.Identifier;

public record DataComponent<T>(Identifier identifier) {
    public static <T> DataComponent<T> of(String id) {
        return new DataComponent<>(Identifier.of(id));
    }
}
