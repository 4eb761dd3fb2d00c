// Stand-in for Geyser's Holders: a set of ids (for example the blocks a tool rule applies to).
package org.geysermc.geyser.api.util;

import java.util.List;

public record Holders(List<Identifier> identifiers) {
    public static Holders of(List<Identifier> identifiers) {
        return new Holders(List.copyOf(identifiers));
    }
}
