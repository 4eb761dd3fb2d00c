/*
 * Adds a variant slot to every Mob: a synched byte id that defaults to 0, plus a per-mob
 * VariantState. Variants.select picks a variant after finalizeSpawn finishes, Variants.tick drives
 * it each server tick while the id is non-zero, and getTypeName swaps in the variant's translated
 * name. Saving writes the id and four state fields only for mobs that have a variant. Loading
 * keeps the id only if it matches the mob's entity type, and clears the remaining runtime fields.
 */
package dev.braritec.rpg.creature.mixin;

import dev.braritec.rpg.creature.CreatureRules;
import dev.braritec.rpg.creature.VariantKind;
import dev.braritec.rpg.creature.VariantState;
import dev.braritec.rpg.creature.Variants;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mob home for the variants. The variant id is a synched byte; variant logic
 * only ticks server side when the id is non-zero. Save uses the key "forest_variant_219".
 */
@Mixin(Mob.class)
abstract class MobVariantMixin extends LivingEntity
        implements dev.braritec.rpg.creature.VariantState.Carrier {

    /**
     * Shadowed so forest$clearVariantGoals can empty the goal selectors and replace the move
     * control.
     */
    @Shadow @Final protected GoalSelector goalSelector;
    @Shadow @Final protected GoalSelector targetSelector;
    @Shadow protected MoveControl<?> moveControl;

    protected MobVariantMixin(EntityType<? extends LivingEntity> type, Level level) { super(type, level); }

    /**
     * Defined against Mob.class, so every Mob subclass carries this byte. forest$define must
     * register it before any get or set.
     */
    @Unique private static final EntityDataAccessor<Byte> forest$variant =
            SynchedEntityData.defineId(Mob.class, EntityDataSerializers.BYTE);
    /**
     * Only evaded, cooldown, home and dimension are saved; the other fields are rebuilt after
     * loading.
     */
    @Unique private final VariantState forest$state = VariantState.create();

    @Override public VariantState forest$variantState() { return forest$state; }
    @Override public byte forest$variantId() { return entityData.get(forest$variant); }
    @Override public void forest$variantId(byte id) { entityData.set(forest$variant, id); }

    @Override
    public void forest$clearVariantGoals(boolean movement, boolean targets, boolean controls) {
        // The always-true predicate removes every goal, leaving the selector empty.
        if (movement) goalSelector.removeAllGoals(goal -> true);
        if (targets) targetSelector.removeAllGoals(goal -> true);
        if (controls) {
            // A plain MoveControl replaces whatever control the mob's type had installed.
            moveControl = new MoveControl((Mob) (Object) this);
        }
    }

    @Inject(method = "defineSynchedData", at = @At("TAIL"))
    private void forest$define(SynchedEntityData.Builder builder, CallbackInfo ci) {
        // The default of 0 keeps forest$tick and forest$save inactive for ordinary mobs.
        builder.define(forest$variant, (byte) 0);
    }

    @Inject(method = "finalizeSpawn", at = @At("TAIL"))
    private void forest$spawn(ServerLevelAccessor level, DifficultyInstance difficulty,
            EntitySpawnReason reason, SpawnGroupData group,
            CallbackInfoReturnable<SpawnGroupData> cir) {
        // Runs after vanilla finalizeSpawn, so Variants.select sees the mob fully set up, together
        // with the spawn reason.
        Variants.select((Mob) (Object) this, reason);
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void forest$tick(CallbackInfo ci) {
        // Client copies receive the synched id but never run variant logic.
        if (!level().isClientSide() && forest$variantId() != 0) Variants.tick((Mob) (Object) this);
    }

    @Override
    protected Component getTypeName() {
        VariantKind kind = VariantState.kind(this);
        // A non-NONE kind is shown under the key entity.braritec_rpg plus the kind's id.
        return kind == VariantKind.NONE ? super.getTypeName()
                : Component.translatable("entity.braritec_rpg." + kind.id);
    }

    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void forest$save(ValueOutput out, CallbackInfo ci) {
        // Ordinary mobs write none of these keys, so their saves are unchanged.
        if (forest$variantId() == 0) return;
        out.putByte("forest_variant_219", forest$variantId());
        out.putBoolean("forest_variant_evaded", forest$state.evaded);
        out.putInt("forest_variant_cooldown", forest$state.cooldown);
        // storeNullable leaves out the home entry when home is null; on load, orElse(null)
        // restores that null.
        out.storeNullable("forest_variant_home", BlockPos.CODEC, forest$state.home);
        out.putString("forest_variant_dimension", forest$state.dimension);
    }

    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void forest$load(ValueInput in, CallbackInfo ci) {
        // The stored variant is kept only if it belongs to this mob's native type;
        // runtime state is reset so the variant is reinstalled on the next tick.
        VariantKind kind = VariantKind.decode(in.getByteOr("forest_variant_219", (byte) 0));
        // This is the path of the type's registry key, for example zombie for minecraft:zombie.
        String nativeId = BuiltInRegistries.ENTITY_TYPE.getKey(getType()).getPath();
        // A stored kind whose nativeId differs from this mob's type falls back to 0. The mob then
        // loads without a variant and never ticks one.
        forest$variantId((byte) (kind.nativeId.equals(nativeId) ? kind.ordinal() : 0));
        forest$state.evaded = in.getBooleanOr("forest_variant_evaded", false);
        // The stored cooldown, or 0 if it is absent, goes through CreatureRules.restoredDelay with
        // 600. The result is then raised to at least 30, so a reloaded variant's cooldown is never
        // below 30.
        forest$state.cooldown = Math.max(30,
                CreatureRules.restoredDelay(in.getIntOr("forest_variant_cooldown", 0),
                        600));
        // A missing home reads back as null.
        forest$state.home = in.read("forest_variant_home", BlockPos.CODEC).orElse(null);
        forest$state.dimension = in.getStringOr("forest_variant_dimension", "");
        forest$state.installed = false;
        forest$state.phase = 0;
        forest$state.warning = 0;
        forest$state.committed = null;
    }
}
