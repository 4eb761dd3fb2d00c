// Stand-in for Minecraft's net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase: a kind of ender dragon phase, by id.
package net.minecraft.world.entity.boss.enderdragon.phases;

import java.util.ArrayList;
import java.util.List;

public class EnderDragonPhase<T> {
    private static final List<EnderDragonPhase<?>> PHASES = new ArrayList<>();
    /**
     * Every phase here is typed Object; the game's phases carry their own phase class as T.
     */
    public static final EnderDragonPhase<Object> HOLDING_PATTERN = create("HoldingPattern");
    public static final EnderDragonPhase<Object> STRAFE_PLAYER = create("StrafePlayer");
    public static final EnderDragonPhase<Object> LANDING_APPROACH = create("LandingApproach");
    public static final EnderDragonPhase<Object> LANDING = create("Landing");
    public static final EnderDragonPhase<Object> TAKEOFF = create("Takeoff");
    public static final EnderDragonPhase<Object> SITTING_FLAMING = create("SittingFlaming");
    public static final EnderDragonPhase<Object> SITTING_SCANNING = create("SittingScanning");
    public static final EnderDragonPhase<Object> SITTING_ATTACKING = create("SittingAttacking");
    public static final EnderDragonPhase<Object> CHARGING_PLAYER = create("ChargingPlayer");
    public static final EnderDragonPhase<Object> DYING = create("Dying");
    public static final EnderDragonPhase<Object> HOVERING = create("Hover");

    private final int id;
    private final String name;

    private EnderDragonPhase(int id, String name) {
        this.id = id;
        this.name = name;
    }

    private static EnderDragonPhase<Object> create(String name) {
        EnderDragonPhase<Object> phase = new EnderDragonPhase<>(PHASES.size(), name);
        PHASES.add(phase);
        return phase;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return name + " (#" + id + ")";
    }
}
