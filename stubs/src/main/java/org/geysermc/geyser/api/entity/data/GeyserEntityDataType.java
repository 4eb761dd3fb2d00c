// Stand-in for Geyser's GeyserEntityDataType: a typed Bedrock entity data key (such as width or height).
package org.geysermc.geyser.api.entity.data;

public record GeyserEntityDataType<T>(Class<T> typeClass, String name) {
}
