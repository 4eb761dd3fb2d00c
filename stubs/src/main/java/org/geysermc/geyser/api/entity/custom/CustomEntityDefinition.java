// Stand-in for Geyser's CustomEntityDefinition: a Bedrock entity kind defined by a resource pack, by id.
package org.geysermc.geyser.api.entity.custom;

import org.geysermc.geyser.api.entity.definition.GeyserEntityDefinition;
import org.geysermc.geyser.api.util.Identifier;

public class CustomEntityDefinition extends GeyserEntityDefinition {
    protected CustomEntityDefinition(Identifier identifier) {
        super(identifier);
    }

    public static CustomEntityDefinition of(String identifier) {
        return new CustomEntityDefinition(Identifier.of(identifier));
    }
}
