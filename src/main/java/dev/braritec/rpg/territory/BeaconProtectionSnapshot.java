/*
 * Immutable record carrying one player's view of a beacon's protection, built on the server and
 * sent over the network through STREAM_CODEC. The canonical constructor validates every field and
 * strips owner-only data from non-owner views: the authorization list, the defender roster and
 * visible integrity must all be empty or hidden unless owner is true. The inactive factories build
 * the default view for a beacon without protection, and authorizedPlayerId reads the player UUID
 * back out of an encoded authorization entry.
 */
package dev.braritec.rpg.territory;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record BeaconProtectionSnapshot(
        BlockPos beaconPos,
        boolean active,
        boolean owner,
        boolean authorized,
        boolean codeActive,
        int areaSize,
        long expiresAtMillis,
        int attemptsRemaining,
        long blockedUntilMillis,
        List<String> authorizedPlayers,
        BeaconSiegeOverview siege,
        TerritorialDefenderRoster defenders,
        boolean areaObserved
) {
    /**
     * Decodes at most 32 names of at most 64 UTF-8 characters each, which matches the 32-entry cap
     * the constructor enforces.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, List<String>> PLAYER_LIST_CODEC =
            ByteBufCodecs.collection(ArrayList::new, ByteBufCodecs.stringUtf8(64), 32);
    /**
     * The wire order is exactly the order of these accessor pairs, so both ends must share it;
     * adding or reordering a field changes the packet layout.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BeaconProtectionSnapshot> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, BeaconProtectionSnapshot::beaconPos,
            ByteBufCodecs.BOOL, BeaconProtectionSnapshot::active,
            ByteBufCodecs.BOOL, BeaconProtectionSnapshot::owner,
            ByteBufCodecs.BOOL, BeaconProtectionSnapshot::authorized,
            ByteBufCodecs.BOOL, BeaconProtectionSnapshot::codeActive,
            ByteBufCodecs.VAR_INT, BeaconProtectionSnapshot::areaSize,
            ByteBufCodecs.VAR_LONG, BeaconProtectionSnapshot::expiresAtMillis,
            ByteBufCodecs.VAR_INT, BeaconProtectionSnapshot::attemptsRemaining,
            ByteBufCodecs.VAR_LONG, BeaconProtectionSnapshot::blockedUntilMillis,
            PLAYER_LIST_CODEC, BeaconProtectionSnapshot::authorizedPlayers,
            BeaconSiegeOverview.STREAM_CODEC, BeaconProtectionSnapshot::siege,
            TerritorialDefenderRoster.STREAM_CODEC, BeaconProtectionSnapshot::defenders,
            ByteBufCodecs.BOOL, BeaconProtectionSnapshot::areaObserved,
            BeaconProtectionSnapshot::new);

    /**
     * Convenience form for callers that do not track observation; areaObserved defaults to true.
     */
    public BeaconProtectionSnapshot(BlockPos beaconPos, boolean active, boolean owner,
                                    boolean authorized, boolean codeActive, int areaSize, long expiresAtMillis,
                                    int attemptsRemaining, long blockedUntilMillis, List<String> authorizedPlayers,
                                    BeaconSiegeOverview siege, TerritorialDefenderRoster defenders) {
        this(beaconPos, active, owner, authorized, codeActive, areaSize, expiresAtMillis,
                attemptsRemaining, blockedUntilMillis, authorizedPlayers, siege, defenders, true);
    }

    public BeaconProtectionSnapshot(BlockPos beaconPos, boolean active, boolean owner,
                                    boolean authorized, boolean codeActive, int areaSize, long expiresAtMillis,
                                    int attemptsRemaining, long blockedUntilMillis, List<String> authorizedPlayers,
                                    BeaconSiegeOverview siege, TerritorialDefenderRoster defenders,
                                    boolean areaObserved) {
        // Rejects out-of-range data before anything is stored: the area must pass
        // BeaconProtectionAreaRules.validSize, timestamps cannot be negative, attempts must be 0
        // to 3, and at most 32 authorized players are allowed.
        if (beaconPos == null || !BeaconProtectionAreaRules.validSize(areaSize) || expiresAtMillis < 0L
                || attemptsRemaining < 0 || attemptsRemaining > 3
                || blockedUntilMillis < 0L
                || authorizedPlayers == null || siege == null || defenders == null
                || authorizedPlayers.size() > 32) {
            throw new IllegalArgumentException("Invalid beacon protection snapshot");
        }
        // Stores an immutable position and an immutable copy of the list, so later changes by the
        // caller do not affect the snapshot.
        beaconPos = beaconPos.immutable();
        authorizedPlayers = List.copyOf(authorizedPlayers);
        // A non-owner view must arrive already stripped; passing owner data with owner false
        // throws instead of silently discarding it.
        if (!owner && !authorizedPlayers.isEmpty()) {
            throw new IllegalArgumentException("Only owners may receive the authorization list");
        }
        if (!owner && !defenders.entries().isEmpty()) {
            throw new IllegalArgumentException("Only owners may receive the defender roster");
        }
        if (!owner && siege.integrity().visible()) {
            throw new IllegalArgumentException("Only owners may receive exact beacon integrity");
        }
        this.beaconPos = beaconPos;
        this.active = active;
        this.owner = owner;
        this.authorized = authorized;
        this.codeActive = codeActive;
        this.areaSize = areaSize;
        this.expiresAtMillis = expiresAtMillis;
        this.attemptsRemaining = attemptsRemaining;
        this.blockedUntilMillis = blockedUntilMillis;
        this.authorizedPlayers = authorizedPlayers;
        this.siege = siege;
        this.defenders = defenders;
        this.areaObserved = areaObserved;
    }

    /**
     * With no area given, the default size is 32, the same fallback BeaconPyramidGeometry.area
     * uses.
     */
    public static BeaconProtectionSnapshot inactive(BlockPos beaconPos) {
        return inactive(beaconPos, 32);
    }

    public static BeaconProtectionSnapshot inactive(BlockPos beaconPos, int areaSize) {
        // An inactive view has no owner or authorization, a full 3 attempts, zero timestamps, an
        // empty list and roster, and an inactive siege, so it always passes the owner-only checks.
        return new BeaconProtectionSnapshot(beaconPos, false, false, false, false, areaSize,
                0L, 3, 0L, List.of(), BeaconSiegeOverview.inactive(),
                TerritorialDefenderRoster.empty());
    }

    /**
     * An empty observedArea means the pyramid could not be measured: the size falls back to 32 and
     * areaObserved becomes false, while a present value is used as is and marks the area observed.
     */
    public static BeaconProtectionSnapshot inactive(BlockPos beaconPos, OptionalInt observedArea) {
        return new BeaconProtectionSnapshot(beaconPos, false, false, false, false,
                observedArea.orElse(32), 0L,
                3, 0L, List.of(), BeaconSiegeOverview.inactive(),
                TerritorialDefenderRoster.empty(), observedArea.isPresent());
    }

    public static Optional<UUID> authorizedPlayerId(String encoded) {
        if (encoded == null) {
            return Optional.empty();
        }
        // Entries start with the player UUID followed by '|'.
        int separator = encoded.indexOf('|');
        // A missing '|' gives -1 and a leading '|' gives 0; both mean there is no UUID text, so
        // the result is empty.
        if (separator <= 0) {
            return Optional.empty();
        }
        try {
            // A prefix that is not a valid UUID makes fromString throw, and that is turned into an
            // empty result instead of an error.
            return Optional.of(UUID.fromString(encoded.substring(0, separator)));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }
}
