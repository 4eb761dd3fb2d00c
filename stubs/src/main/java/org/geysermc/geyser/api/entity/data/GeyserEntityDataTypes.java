// Stand-in for Geyser's GeyserEntityDataTypes: the Bedrock entity data keys the mod overrides.
package org.geysermc.geyser.api.entity.data;

public class GeyserEntityDataTypes {
    public static final GeyserEntityDataType<Float> WIDTH = new GeyserEntityDataType<>(Float.class, "width");
    public static final GeyserEntityDataType<Float> HEIGHT = new GeyserEntityDataType<>(Float.class, "height");
    public static final GeyserEntityDataType<Float> SCALE = new GeyserEntityDataType<>(Float.class, "scale");

    private GeyserEntityDataTypes() {
    }
}
