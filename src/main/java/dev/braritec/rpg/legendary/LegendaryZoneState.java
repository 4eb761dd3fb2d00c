/*
 * Keeps a saved, server-wide map from a legendary mob's UUID to its claimed zone, where a zone is
 * a 128-block square column per dimension. claim refuses a zone that another mob already owns. On
 * load the codec turns the saved claim list back into a map keyed by UUID, and each real change
 * marks the data dirty so it gets written.
 */
package dev.braritec.rpg.legendary;

import com.mojang.serialization.Codec;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class LegendaryZoneState extends SavedData {
    public static final int DEFAULT_ZONE_SIZE = 128;
    /**
     * The data is written as a "claims" list. On decode, a later entry with the same mobId
     * replaces an earlier one.
     */
    static final Codec<LegendaryZoneState> CODEC = LegendaryClaim.CODEC.listOf().fieldOf("claims").codec()
            .xmap(LegendaryZoneState::new, state -> List.copyOf(state.claims.values()));
    private static final SavedDataType<LegendaryZoneState> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("braritec_rpg", "legendary_zones"),
            LegendaryZoneState::new, CODEC, DataFixTypes.LEVEL);
    /**
     * Insertion order is preserved, so the saved list keeps a stable order.
     */
    private final Map<UUID, LegendaryClaim> claims = new LinkedHashMap<>();

    public LegendaryZoneState() { }

    private LegendaryZoneState(List<LegendaryClaim> saved) { saved.forEach(claim -> claims.put(claim.mobId(), claim)); }

    public static LegendaryZoneState get(MinecraftServer server) {
        // Loads the stored state, or creates an empty one the first time.
        return server.getDataStorage().computeIfAbsent(TYPE);
    }

    public List<LegendaryClaim> claims() { return List.copyOf(claims.values()); }

    /**
     * The zone index uses floorDiv, so negative coordinates round down: x = -1 is zone -1, x = 127
     * is zone 0 and x = 128 is zone 1. The owner's own claim is ignored.
     */
    public boolean available(String dimension, BlockPos pos, UUID ignoredOwner) {
        int zoneX = Math.floorDiv(pos.getX(), DEFAULT_ZONE_SIZE);
        int zoneZ = Math.floorDiv(pos.getZ(), DEFAULT_ZONE_SIZE);
        return claims.values().stream().noneMatch(claim -> !claim.mobId().equals(ignoredOwner)
                && claim.dimensionId().equals(dimension) && claim.zoneX() == zoneX && claim.zoneZ() == zoneZ);
    }

    public boolean claim(UUID owner, String dimension, BlockPos pos) {
        if (!available(dimension, pos, owner)) return false;
        LegendaryClaim value = new LegendaryClaim(owner, dimension, Math.floorDiv(pos.getX(), DEFAULT_ZONE_SIZE),
                Math.floorDiv(pos.getZ(), DEFAULT_ZONE_SIZE));
        // Replaces the owner's earlier claim, so one mob holds at most one zone and moving to a
        // new zone frees the old one. The data is marked dirty only when the claim actually
        // changed.
        LegendaryClaim previous = claims.put(owner, value);
        if (!value.equals(previous)) setDirty();
        return true;
    }

    public boolean release(UUID owner) {
        // An owner with no claim returns false without marking the data dirty.
        if (claims.remove(owner) == null) return false;
        setDirty();
        return true;
    }

    public boolean transfer(UUID oldOwner, UUID newOwner) {
        // The zone is kept without re-checking availability. When the old owner has no claim, this
        // returns false and changes nothing.
        LegendaryClaim previous = claims.remove(oldOwner);
        if (previous == null) return false;
        claims.put(newOwner, new LegendaryClaim(newOwner, previous.dimensionId(), previous.zoneX(), previous.zoneZ()));
        setDirty();
        return true;
    }
}
