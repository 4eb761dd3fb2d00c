/*
 * Keeps one process-wide fortification Platform that decides who may build on or use fortification
 * blocks, whether automation may move between positions, whether an explosion may damage a
 * structure, and where repair damage is stored. install wraps the given delegate so that city and
 * adventure-game rules are checked first, and explosions are vetoed in city or sky-island levels.
 * Every other method passes straight to the delegate. get throws until install has run, and ready
 * lets callers such as FortificationExplosion.filter skip work before then. By default, damage
 * bookkeeping goes through the server-wide FortificationDamage data.
 */
package dev.braritec.rpg.fortification;

import dev.braritec.rpg.classarena.AdventureGames;
import dev.braritec.rpg.classarena.SkyIslands;
import dev.braritec.rpg.demolition.StructuralBlast;
import dev.braritec.rpg.industry.city.CityProtection;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.level.block.state.BlockState;

/** Holds the installed fortification protection platform. */
public final class FortificationHooks {
    /**
     * A later install replaces any earlier platform.
     */
    private static Platform platform;
    private FortificationHooks() {}

    public interface Platform {
        boolean build(ServerPlayer owner, BlockPos pos);
        boolean use(ServerPlayer player, BlockPos pos);
        /**
         * By default automation is denied.
         */
        default boolean automation(ServerLevel level, BlockPos source, BlockPos destination) { return false; }
        boolean explosion(ServerExplosion explosion, FortificationStructure structure);
        /**
         * The empty default adds no legacy targets or protected positions to a blast.
         */
        default StructuralBlast.Snapshot legacySnapshot(ServerExplosion explosion, List<BlockPos> blocks) {
            return StructuralBlast.Snapshot.EMPTY;
        }
        default boolean raiding(ServerExplosion explosion, FortificationStructure structure) { return false; }
        /**
         * The default damage methods all use the FortificationDamage instance in the server's data
         * storage.
         */
        default int damage(ServerLevel level, BlockPos root, BlockState state) {
            return FortificationDamage.get(level).damage(level, root, state);
        }
        default int hit(ServerLevel level, BlockPos root, BlockState state, int units) {
            return FortificationDamage.get(level).hit(level, root, state, units);
        }
        default void clear(ServerLevel level, BlockPos root) { FortificationDamage.get(level).clear(level, root); }
        default long impactAge(ServerLevel level, BlockPos root, BlockState state) {
            return FortificationDamage.get(level).impactAge(level, root, state);
        }
        /**
         * The default name matches the FortificationDamage saved data identifier.
         */
        default String repairStorage() { return "braritec_rpg:fortification_damage"; }
        default CompoundTag repairSnapshot(MinecraftServer server) {
            // The overworld is only used to reach the server's data storage, so the snapshot
            // covers damage in every dimension.
            return FortificationDamage.get(server.overworld()).snapshot();
        }
        default void repairRestore(MinecraftServer server, CompoundTag value) {
            FortificationDamage.get(server.overworld()).restore(value);
        }
        default int repair(ServerLevel level, BlockPos root, BlockState state, int units) {
            return FortificationDamage.get(level).repair(level, root, state, units);
        }
        default void impact(ServerExplosion explosion, FortificationStructure structure, int before, int after, int maximum) {}
    }

    public static void install(Platform delegate) {
        // A null delegate fails here instead of on its first use.
        Objects.requireNonNull(delegate);
        platform = new Platform() {
            @Override public boolean build(ServerPlayer player, BlockPos pos) {
                // In a city level, city rules alone decide; the delegate is never asked.
                if (CityProtection.city(player.level())) return CityProtection.build(player, pos);
                // A player for whom AdventureGames.borrowed is true is judged by adventure-game
                // rules instead of the delegate.
                if (AdventureGames.borrowed(player))
                    return AdventureGames.blocks(player, pos);
                return delegate.build(player, pos);
            }
            @Override public boolean use(ServerPlayer player, BlockPos pos) {
                if (CityProtection.city(player.level()))
                    return CityProtection.owns(player, pos);
                if (AdventureGames.borrowed(player))
                    return AdventureGames.controls(player, pos);
                return delegate.use(player, pos);
            }
            @Override public boolean automation(ServerLevel level, BlockPos source, BlockPos destination) {
                // Both the city crossing check and the delegate must allow it; since the
                // delegate's default is false, automation stays denied unless the delegate
                // overrides it.
                return CityProtection.crossing(level, source, destination)
                        && delegate.automation(level, source, destination);
            }
            @Override public boolean explosion(ServerExplosion explosion, FortificationStructure structure) {
                // Short-circuits, so the delegate is asked only outside city and sky-island
                // levels.
                return !CityProtection.city(explosion.level())
                        && !SkyIslands.managed(explosion.level())
                        && delegate.explosion(explosion, structure);
            }
            @Override public StructuralBlast.Snapshot legacySnapshot(ServerExplosion explosion, List<BlockPos> blocks) {
                return delegate.legacySnapshot(explosion, blocks);
            }
            @Override public boolean raiding(ServerExplosion explosion, FortificationStructure structure) {
                return delegate.raiding(explosion, structure);
            }
            // The damage and repair calls pass straight through, so the delegate's own storage, or
            // the default FortificationDamage, is used.
            @Override public int damage(ServerLevel level, BlockPos root, BlockState state) { return delegate.damage(level, root, state); }
            @Override public int hit(ServerLevel level, BlockPos root, BlockState state, int units) { return delegate.hit(level, root, state, units); }
            @Override public void clear(ServerLevel level, BlockPos root) { delegate.clear(level, root); }
            @Override public long impactAge(ServerLevel level, BlockPos root, BlockState state) { return delegate.impactAge(level, root, state); }
            @Override public String repairStorage() { return delegate.repairStorage(); }
            @Override public CompoundTag repairSnapshot(MinecraftServer server) {
                return delegate.repairSnapshot(server);
            }
            @Override public void repairRestore(MinecraftServer server, CompoundTag value) {
                delegate.repairRestore(server, value);
            }
            @Override public int repair(ServerLevel level, BlockPos root, BlockState state, int units) { return delegate.repair(level, root, state, units); }
            @Override public void impact(ServerExplosion explosion, FortificationStructure structure, int before, int after, int maximum) {
                delegate.impact(explosion, structure, before, after, maximum);
            }
        };
    }

    public static Platform get() {
        // Any call that needs the platform before install fails here; callers that can skip work
        // check ready first.
        if (platform == null) throw new IllegalStateException("Fortification protection is not initialized");
        return platform;
    }
    public static boolean ready() { return platform != null; }
}
