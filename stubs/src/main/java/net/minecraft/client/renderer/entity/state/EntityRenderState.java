// Stand-in for Minecraft's EntityRenderState: what a renderer read from an entity.
package net.minecraft.client.renderer.entity.state;

import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.client.rendering.v1.FabricRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

public class EntityRenderState implements FabricRenderState {
    public EntityType<?> entityType;
    public double x;
    public double y;
    public double z;
    public float ageInTicks;
    public float boundingBoxWidth;
    public float boundingBoxHeight;
    public float eyeHeight;
    public boolean isInvisible;
    public boolean isDiscrete;
    public int lightCoords;
    public int outlineColor;
    public Component nameTag;
    public List<LeashState> leashStates;
    public final List<Object> shadowPieces = new ArrayList<>();

    public boolean appearsGlowing() {
        return outlineColor != 0;
    }

    public static class LeashState {
        public Vec3 offset = Vec3.ZERO;
        public Vec3 start = Vec3.ZERO;
        public Vec3 end = Vec3.ZERO;
        public int startBlockLight;
        public int endBlockLight;
        public int startSkyLight;
        public int endSkyLight;
        public boolean slack = true;
    }
}
