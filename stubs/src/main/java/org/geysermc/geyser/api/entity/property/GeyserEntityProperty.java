// Stand-in for Geyser's GeyserEntityProperty: a Bedrock entity property registered for one entity id.
package org.geysermc.geyser.api.entity.property;

import org.geysermc.geyser.api.util.Identifier;

public record GeyserEntityProperty<T>(Identifier entity, Identifier identifier, T defaultValue) {
}
