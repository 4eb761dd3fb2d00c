// Stand-in for Geyser's GeyserEntityDefinition: the Bedrock entity kind an entity is shown as.
package org.geysermc.geyser.api.entity.definition;

import org.geysermc.geyser.api.util.Identifier;

public class GeyserEntityDefinition {
    private final Identifier identifier;

    protected GeyserEntityDefinition(Identifier identifier) {
        this.identifier = identifier;
    }

    public Identifier identifier() {
        return identifier;
    }

    @Override
    public String toString() {
        return identifier.toString();
    }
}
