/*
 * Gives the player's held item a light that follows their eye position, plus an optional ambient
 * floor applied to block light. Each client tick, snapshot turns the settings and player state
 * into an immutable Snapshot. tick publishes it through the volatile active field and, when its
 * visual state changed, marks the sections around the old and new centers dirty. The boost methods
 * and visualLightAt read active during rendering, and refreshVisualSettings rebuilds the snapshot
 * and recompiles all geometry at once.
 */
package dev.braritec.rpg.client.dynamiclight;

import dev.braritec.rpg.client.ShaderCompatibility;
import dev.braritec.rpg.dynamiclight.DynamicLightRules;
import dev.braritec.rpg.dynamiclight.DynamicLightSettings;

import java.util.Objects;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.LightCoordsUtil;

/** Client-only dynamic light from the held item, kept as an immutable snapshot. */
public final class DynamicLightClient {
    private record Snapshot(
            ClientLevel level,
            BlockPos center,
            int radius,
            int sourceLevel,
            int ambientFloor
    ) {
        /**
         * The inactive snapshot still carries the default ambient floor, so boosts use it before
         * the first tick.
         */
        private static Snapshot inactive() {
            return new Snapshot(
                    null,
                    null,
                    0,
                    0,
                    DynamicLightSettings.DEFAULT.ambientFloor()
            );
        }

        /**
         * A snapshot without a center or with no source level gives 0; otherwise the light depends
         * on the squared distance from the eye block.
         */
        private int lightAt(BlockPos position) {
            if (center == null || sourceLevel <= 0) {
                return 0;
            }
            return DynamicLightRules.lightAt(
                    center.distSqr(position),
                    sourceLevel,
                    radius
            );
        }

        /**
         * Every field is compared, so while a light is held, even a one-block move counts as a
         * change and dirties sections.
         */
        private boolean sameVisualState(Snapshot other) {
            return level == other.level
                    && Objects.equals(center, other.center)
                    && radius == other.radius
                    && sourceLevel == other.sourceLevel
                    && ambientFloor == other.ambientFloor;
        }
    }

    /** Immutable for every render; replaced on the client thread. */
    private static volatile Snapshot active = Snapshot.inactive();

    /** Last snapshot whose visual state was applied. */
    private static Snapshot previous = Snapshot.inactive();
    private static boolean initialized;

    private DynamicLightClient() {
    }

    public static void initialize() {
        if (initialized) return;
        initialized = true;
        ClientTickEvents.END_CLIENT_TICK.register(DynamicLightClient::tick);
    }

    /** Raises the block light of a packed light value to the dynamic level or ambient floor. */
    public static int boostPacked(BlockPos position, int packed) {
        // Only the block part of the packed value is replaced, and only when raised: packed block
        // light 5 with visual 9 becomes 9, while 12 stays unchanged.
        int visual = Math.max(active.ambientFloor, active.lightAt(position));
        if (visual <= LightCoordsUtil.block(packed)) return packed;
        return LightCoordsUtil.withBlock(packed, visual);
    }

    /** Raises a block light level to the dynamic level or ambient floor. */
    public static int boostBlockLevel(BlockPos position, int vanillaLevel) {
        return Math.max(
                Math.max(vanillaLevel, active.ambientFloor),
                active.lightAt(position)
        );
    }

    /** Pure dynamic contribution, without the independent ambient floor. */
    public static int visualLightAt(BlockPos position) {
        return active.lightAt(position);
    }

    /** Rebuilds the snapshot immediately and recompiles the world geometry. */
    public static void refreshVisualSettings() {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null) return;

        Snapshot refreshed = snapshot(client);
        active = refreshed;
        previous = refreshed;
        client.levelRenderer.invalidateCompiledGeometry(
                client.level,
                client.options,
                client.gameRenderer.mainCamera(),
                client.getBlockColors()
        );
    }

    private static void tick(Minecraft client) {
        Snapshot next = snapshot(client);
        if (next.sameVisualState(previous)) {
            active = next;
            return;
        }

        active = next;
        // The old region is redrawn only if it belongs to the current level, clearing light left
        // where the player was.
        if (previous.level != null && previous.level == next.level) {
            invalidate(previous);
        }
        invalidate(next);
        previous = next;
    }

    /**
     * A Snapshot without light keeps a null center and source level 0, so lightAt returns 0 and
     * invalidate does nothing for it. The ambient floor survives in every case except active
     * shaders.
     */
    private static Snapshot snapshot(Minecraft client) {
        DynamicLightSettings settings = DynamicLightSettingsStore.current();
        if (client.player == null || client.level == null) {
            return new Snapshot(
                    client.level,
                    null,
                    settings.radius(),
                    0,
                    settings.ambientFloor()
            );
        }
        if (ShaderCompatibility.active()) {
            // With shaders active there is no dynamic light and no ambient floor.
            return new Snapshot(client.level, null, settings.radius(), 0, 0);
        }
        if (!settings.enabled()) {
            return new Snapshot(
                    client.level,
                    null,
                    settings.radius(),
                    0,
                    settings.ambientFloor()
            );
        }

        int source = DynamicLightRules.heldLight(
                client.player.getMainHandItem(),
                client.player.getOffhandItem(),
                settings.maxLightLevel()
        );
        // An item with no light leaves only the ambient floor.
        if (source <= 0) {
            return new Snapshot(
                    client.level,
                    null,
                    settings.radius(),
                    0,
                    settings.ambientFloor()
            );
        }

        BlockPos center = BlockPos.containing(client.player.getEyePosition());
        return new Snapshot(
                client.level,
                center.immutable(),
                settings.radius(),
                source,
                settings.ambientFloor()
        );
    }

    /**
     * Snapshots with no light drew nothing, so there is nothing to redraw.
     */
    private static void invalidate(Snapshot snapshot) {
        if (snapshot.level == null
                || snapshot.center == null
                || snapshot.sourceLevel <= 0) {
            return;
        }

        // With radius 7 and center x 20 the range is 12 to 28, which dirties sections 0 and 1 on
        // that axis.
        int margin = snapshot.radius + 1;
        snapshot.level.setSectionRangeDirty(
                SectionPos.blockToSectionCoord(snapshot.center.getX() - margin),
                SectionPos.blockToSectionCoord(snapshot.center.getY() - margin),
                SectionPos.blockToSectionCoord(snapshot.center.getZ() - margin),
                SectionPos.blockToSectionCoord(snapshot.center.getX() + margin),
                SectionPos.blockToSectionCoord(snapshot.center.getY() + margin),
                SectionPos.blockToSectionCoord(snapshot.center.getZ() + margin)
        );
    }
}
