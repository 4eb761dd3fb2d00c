// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSources: makes damage sources of the common types.
package net.minecraft.world.damagesource;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;

public class DamageSources {
    private final Map<ResourceKey<DamageType>, Holder<DamageType>> types = new HashMap<>();
    private final Registry<DamageType> registry;

    public DamageSources(RegistryAccess registries) {
        this.registry = registries == null ? null : registries.lookupOrThrow(Registries.DAMAGE_TYPE);
    }

    public DamageSources() {
        this(null);
    }

    // the damage type comes from the level's registry; a type missing there is added to it under its key
    private Holder<DamageType> type(ResourceKey<DamageType> key) {
        // Minecraft resolves every key from the registry with getOrThrow and fails on a missing
        // type; with no registry access, this stub makes a holder in no registry whose message id
        // is the key's path.
        return types.computeIfAbsent(key, k -> {
            DamageType fresh = new DamageType(k.identifier().getPath());
            if (registry == null) return new Holder.Reference<>(k, fresh);
            Optional<Holder.Reference<DamageType>> existing = registry.get(k.identifier());
            return existing.isPresent() ? existing.get() : Registry.registerForHolder(registry, k, fresh);
        });
    }

    public DamageSource source(ResourceKey<DamageType> key) {
        return new DamageSource(type(key));
    }

    public DamageSource source(ResourceKey<DamageType> key, Entity entity) {
        return new DamageSource(type(key), entity);
    }

    public DamageSource source(ResourceKey<DamageType> key, Entity direct, Entity causing) {
        return new DamageSource(type(key), direct, causing);
    }

    public DamageSource generic() {
        return source(DamageTypes.GENERIC);
    }

    public DamageSource genericKill() {
        return source(DamageTypes.GENERIC_KILL);
    }

    public DamageSource magic() {
        return source(DamageTypes.MAGIC);
    }

    public DamageSource starve() {
        return source(DamageTypes.STARVE);
    }

    public DamageSource drown() {
        return source(DamageTypes.DROWN);
    }

    public DamageSource onFire() {
        return source(DamageTypes.ON_FIRE);
    }

    public DamageSource fellOutOfWorld() {
        return source(DamageTypes.FELL_OUT_OF_WORLD);
    }

    public DamageSource indirectMagic(Entity direct, Entity causing) {
        return source(DamageTypes.INDIRECT_MAGIC, direct, causing);
    }

    public DamageSource mobAttack(LivingEntity mob) {
        return source(DamageTypes.MOB_ATTACK, mob);
    }

    public DamageSource mobProjectile(Entity projectile, LivingEntity owner) {
        return source(DamageTypes.MOB_PROJECTILE, projectile, owner);
    }

    public DamageSource playerAttack(Player player) {
        return source(DamageTypes.PLAYER_ATTACK, player);
    }

    public DamageSource arrow(AbstractArrow arrow, Entity owner) {
        return source(DamageTypes.ARROW, arrow, owner);
    }

    public DamageSource thorns(Entity entity) {
        return source(DamageTypes.THORNS, entity);
    }

    public DamageSource inFire() {
        return source(DamageTypes.IN_FIRE);
    }

    public DamageSource lava() {
        return source(DamageTypes.LAVA);
    }

    /** An explosion's damage: a player's when a player set it off. */
    public DamageSource explosion(Entity direct, Entity causing) {
        // Minecraft picks the player explosion type whenever both entities are non-null, whatever
        // the causer is.
        return source(causing instanceof Player ? DamageTypes.PLAYER_EXPLOSION : DamageTypes.EXPLOSION, direct, causing);
    }
}
