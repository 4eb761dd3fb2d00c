// Stand-in for Minecraft's net.minecraft.world.entity.player.Abilities: a player's abilities: flying, building, speeds.
package net.minecraft.world.entity.player;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public class Abilities {
    public boolean invulnerable;
    public boolean flying;
    public boolean mayfly;
    public boolean instabuild;
    public boolean mayBuild = true;
    /**
     * Both speeds are private with no getter or setter here, so only apply changes them, while
     * Minecraft's class has getFlyingSpeed, setFlyingSpeed and the walking pair.
     */
    private float flyingSpeed = 0.05F;
    private float walkingSpeed = 0.1F;

    public Packed pack() {
        return new Packed(invulnerable, flying, mayfly, instabuild, mayBuild, flyingSpeed, walkingSpeed);
    }

    public void apply(Packed packed) {
        this.invulnerable = packed.invulnerable();
        this.flying = packed.flying();
        this.mayfly = packed.mayFly();
        this.instabuild = packed.instabuild();
        this.mayBuild = packed.mayBuild();
        this.flyingSpeed = packed.flyingSpeed();
        this.walkingSpeed = packed.walkingSpeed();
    }

    public record Packed(boolean invulnerable, boolean flying, boolean mayFly, boolean instabuild, boolean mayBuild, float flyingSpeed, float walkingSpeed) {
        public static final Codec<Packed> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.BOOL.fieldOf("invulnerable").forGetter(Packed::invulnerable),
            Codec.BOOL.fieldOf("flying").forGetter(Packed::flying),
            Codec.BOOL.fieldOf("mayfly").forGetter(Packed::mayFly),
            Codec.BOOL.fieldOf("instabuild").forGetter(Packed::instabuild),
            Codec.BOOL.fieldOf("mayBuild").forGetter(Packed::mayBuild),
            Codec.FLOAT.fieldOf("flySpeed").forGetter(Packed::flyingSpeed),
            Codec.FLOAT.fieldOf("walkSpeed").forGetter(Packed::walkingSpeed)
        ).apply(i, Packed::new));
    }
}
