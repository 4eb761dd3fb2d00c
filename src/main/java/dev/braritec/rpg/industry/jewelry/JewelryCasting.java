/*
 * Casts jewelry-backed artifact fields and keeps them running each tick. tryActivate checks the
 * profession state, the bound jewel selection, capacity and placement. It then charges amethyst
 * fuel, wears down both the artifact and the jewel, spawns the field and commits the profession
 * transaction before activating it. reach reports how far a projected cast may land, and tick
 * decides whether a field may persist and lets carried fields follow their creator. beside and
 * safe are shared by casting and ticking, so a field is placed and moved under the same rules.
 */
package dev.braritec.rpg.industry.jewelry;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.classarena.PrisonService;
import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.industry.artifact.ArtifactField;
import dev.braritec.rpg.industry.artifact.ArtifactKind;
import dev.braritec.rpg.industry.artifact.ArtifactProjection;
import dev.braritec.rpg.industry.artifact.ArtifactRuntime;
import dev.braritec.rpg.industry.artifact.ArtifactToolReceipt;
import dev.braritec.rpg.industry.artifact.ArtifactTypes;
import dev.braritec.rpg.industry.legends.LegendsRuntime;
import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.industry.spell.EchoDecoy;
import dev.braritec.rpg.industry.spell.SpellForgeMenu;
import dev.braritec.rpg.industry.ui.FunctionMenus;
import dev.braritec.rpg.profession.ProfessionTransaction;
import dev.braritec.rpg.profession.ProfessionWork;
import dev.braritec.rpg.tutorial.TutorialService;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

public final class JewelryCasting {
    private JewelryCasting() {}

    /**
     * Returns the configured projectedReach only when the same setup checks as tryActivate pass
     * and the active selection is a HORIZON mark; every other case yields 5. For example, with the
     * default config and a HORIZON jewel bound, it returns 10.
     */
    public static int reach(ServerPlayer player, ArtifactKind kind) {
        if (!JewelKind.supports(kind) || !ProfessionWork.ready() || !JewelryService.context(player)
            || FunctionMenus.bridged(player) && !ArtifactProjection.available()
            || !ProfessionWork.activity(player).contains("forest_jewelry_binding")) return 5;
        var config = JewelryConfig.get(player.level().getServer()).orElse(null);
        if (config == null || !config.enabled()) return 5;
        var active = JewelBinding.active(player, ProfessionTransaction.inventory(player));
        return active.invalid() || active.selection() == null || active.selection().mark().kind() != JewelKind.HORIZON
            ? 5 : config.projectedReach();
    }

    /**
     * Sends the notice for key and returns -1, the failure code tryActivate uses after telling the
     * player why.
     */
    private static int denied(ServerPlayer player, String key) {
        JewelryService.notice(player, key);
        return -1;
    }

    /**
     * The main hand maps to the selected hotbar slot; the off hand maps to 40, the vanilla
     * inventory index of the offhand slot.
     */
    private static int slot(ServerPlayer player, InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? player.getInventory().getSelectedSlot() : 40;
    }

    /**
     * Gives the point 0.9 blocks behind the player along the horizontal look direction; for
     * example, looking due east from x=10 gives x=9.1.
     */
    private static Vec3 beside(ServerPlayer player) {
        var side = player.getLookAngle().multiply(1.0, 0.0, 1.0);
        // Looking nearly straight up or down leaves a horizontal length under 0.1, which would
        // normalize poorly, so the facing direction is used instead.
        if (side.lengthSqr() < 0.01) {
            side = new Vec3(player.getDirection().getStepX(), 0.0, player.getDirection().getStepZ());
        }
        return player.position().subtract(side.normalize().scale(0.9));
    }

    /**
     * True when the field's bounding box, moved to position, lies in loaded chunks and in blocks
     * the player is permitted to use, has no fluid at its foot block, rests on a sturdy top face
     * and collides with nothing.
     */
    private static boolean safe(ArtifactField field, ServerPlayer player, Vec3 position) {
        var level = player.level();
        var bounds = field.getBoundingBox().move(position.subtract(field.position()));
        var from = BlockPos.containing(bounds.minX, bounds.minY, bounds.minZ);
        // The tiny offset keeps a box edge lying exactly on a block boundary from pulling in the
        // next block: maxX 11.0 ends at block 10, not 11.
        var to = BlockPos.containing(bounds.maxX - 0.000001, bounds.maxY - 0.000001, bounds.maxZ - 0.000001);
        if (!level.hasChunksAt(from, to)) return false;
        for (var pos : BlockPos.betweenClosed(from, to)) {
            if (!JewelryService.permitted(player, pos)) return false;
        }
        var below = BlockPos.containing(position);
        return level.getFluidState(below).isEmpty()
            && level.getBlockState(below.below()).isFaceSturdy(level, below.below(), Direction.UP)
            && level.noCollision(field, bounds);
    }

    /**
     * Returns 0 when jewelry does not apply to this cast, -1 after a denial notice, and 1 once the
     * field is spawned, committed and activated.
     */
    public static int tryActivate(
        ServerPlayer player,
        ArtifactKind kind,
        ItemStack artifact,
        InteractionHand hand,
        BlockPos projected
    ) {
        if (!JewelKind.supports(kind) || !ProfessionWork.ready()
            || !ProfessionWork.activity(player).contains("forest_jewelry_binding")) return 0;
        var config = JewelryConfig.get(player.level().getServer()).orElse(null);
        if (config == null || !config.enabled()) return 0;
        var inventory = ProfessionTransaction.inventory(player);
        var active = JewelBinding.active(player, inventory);
        if (active.invalid()) return denied(player, "invalid");
        var selection = active.selection();
        if (selection == null) return 0;
        if (FunctionMenus.bridged(player) && !ArtifactProjection.available()) {
            return denied(player, "bridge_unavailable");
        }
        int artifactSlot = slot(player, hand);
        // The artifact must be the exact stack in hand, a single item in a different slot from the
        // jewel, damageable, and still have durability left.
        if (!JewelryService.context(player) || artifact != player.getItemInHand(hand)
            || artifact.getCount() != 1 || artifactSlot == selection.slot()
            || !artifact.isDamageableItem() || artifact.getDamageValue() >= artifact.getMaxDamage()
            || !LivingTools.inventoryAccess(player, artifactSlot)) return denied(player, "cast_context");
        if (SpellForgeMenu.knowledge(player) < 3) return denied(player, "knowledge");
        var level = player.level();
        var fields = ArtifactRuntime.fields(level);
        // Enforces four limits: 128 fields plus decoys in the level, 4 per player counting their
        // decoys, the configured jewelry fields per world, and one jewelry field per player. For
        // example, 3 own fields plus 1 decoy already blocks the cast.
        if (fields.size() + EchoDecoy.count(level, null) >= 128
            || fields.stream().filter(other -> player.getUUID().equals(other.creator())).count()
                + EchoDecoy.count(level, player.getUUID()) >= 4
            || fields.stream().filter(other -> other.jewelry() != null).count() >= config.fieldsPerWorld()
            || fields.stream().anyMatch(other -> player.getUUID().equals(other.creator()) && other.jewelry() != null)) {
            return denied(player, "capacity");
        }
        var snapshot = JewelFieldSnapshot.from(selection.mark(), config, kind.duration);
        Vec3 position;
        if (snapshot.kind() == JewelKind.HORIZON) {
            // closerToCenterThan measures to the block centre and is strict, so with reach 10 a
            // block whose centre is exactly 10 away is refused.
            if (projected == null || !projected.closerToCenterThan(player.position(), config.projectedReach())) {
                return denied(player, "ground");
            }
            position = Vec3.atBottomCenterOf(projected);
        } else {
            // Carried fields need the caster standing on the ground because they are placed beside
            // the player.
            if (player.isPassenger() || player.isFallFlying() || player.getAbilities().flying || !player.onGround()) {
                return denied(player, "ground");
            }
            position = beside(player);
        }
        // From here on, the finally block discards the entity unless committed is set, so every
        // early return leaves no stray entity.
        var entity = ArtifactTypes.type().create(level, EntitySpawnReason.MOB_SUMMONED);
        if (entity == null) return denied(player, "context");
        entity.setPos(position);
        boolean committed = false;
        try {
            if (!safe(entity, player, position)
                || !JewelryService.visible(player, position.add(0.0, 0.5, 0.0))) {
                entity.discard();
                return denied(player, "ground");
            }
            // Fuel is the kind's cost plus extraFuel shards; for example, cost 2 with extraFuel 1
            // takes 3.
            if (!ProfessionTransaction.take(player, inventory, Items.AMETHYST_SHARD,
                kind.cost + config.extraFuel())) {
                entity.discard();
                JewelryService.notice(player, "fuel", kind.cost + config.extraFuel());
                return -1;
            }
            // Both stacks come from the same inventory that take charged and that is passed to
            // commit, so their wear travels with the fuel in one transaction.
            var source = inventory.get(artifactSlot);
            var jewel = inventory.get(selection.slot());
            source.hurtAndBreak(1, level, null, item -> {});
            jewel.hurtAndBreak(1, level, null, item -> {});
            // Breakage is recorded now because a worn-out stack becomes empty. After commit, it
            // decides between the break effect and the spent notice.
            boolean artifactLost = source.isEmpty();
            boolean jewelLost = jewel.isEmpty();
            long now = System.currentTimeMillis();
            var activity = ArtifactToolReceipt.stage(ProfessionWork.activity(player).copy(), kind.id, now, kind.cooldown);
            // A refused spawn returns here, before commit is ever called.
            if (!level.addFreshEntity(entity)) {
                entity.discard();
                return denied(player, "context");
            }
            ProfessionTransaction.commit(player, inventory, ProfessionWork.data(player), activity);
            // If reconcile fails after commit, committed is still false, so the finally block
            // discards the entity already added to the level.
            if (!ArtifactToolReceipt.reconcile(player)) {
                JewelryService.notice(player, "recovery");
                return -1;
            }
            entity.activateJewelry(player, kind, snapshot, now);
            committed = true;
            LegendsRuntime.sharedCooldown(player);
            // Every artifact item gets a 6-second (120 tick) cooldown. The cast item then gets its
            // own kind.cooldown, which replaces the shared one for that item.
            for (var item : ArtifactKind.values()) {
                player.getCooldowns().addCooldown(new ItemStack(BuiltInRegistries.ITEM.getValue(
                    IndustryCatalog.id(item.id))), 20 * 6);
            }
            player.getCooldowns().addCooldown(artifact, kind.cooldown);
            if (artifactLost) player.onEquippedItemBroken(artifact, hand.asEquipmentSlot());
            if (jewelLost) JewelryService.notice(player, "spent");
            else JewelryService.notice(player, "cast", snapshot.duration() / 20.0, kind.cost + config.extraFuel());
            level.playSound(null, player.blockPosition(),
                SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.4F, 1.1F);
            return 1;
        } finally {
            if (!committed) entity.discard();
        }
    }

    /**
     * Returns true for a field without jewelry. Returns false when the config is off, the creator
     * is disconnected or restricted, or the creator may not use the field's block. HORIZON fields
     * stay valid while the creator is within 12 blocks (144 squared) and can see them.
     */
    public static boolean tick(ArtifactField field, ServerPlayer creator) {
        var snapshot = field.jewelry();
        if (snapshot == null) return true;
        var config = JewelryConfig.get(creator.level().getServer()).orElse(null);
        if (config == null || !config.enabled() || !JewelKind.supports(field.kind())
            || creator.connection == null || !creator.connection.isAcceptingMessages()
            || !ArtifactRuntime.context(creator) || AccountRuntime.blocked(creator)
            || TutorialService.borrowed(creator) || PrisonService.restricted(creator)
            || !JewelryService.permitted(creator, field.blockPosition())) return false;
        if (snapshot.kind() == JewelKind.HORIZON) {
            return creator.position().distanceToSqr(field.position()) <= 144.0
                && JewelryService.visible(creator, field.position().add(0.0, 0.5, 0.0));
        }
        // Carried fields follow the creator: beyond 4 blocks (16 squared) the check fails, and
        // while the creator is airborne or riding, the field simply waits in place.
        if (creator.position().distanceToSqr(field.position()) > 16.0) return false;
        if (creator.isPassenger() || creator.isFallFlying() || creator.getAbilities().flying
            || !creator.onGround()) return true;
        var destination = beside(creator);
        var from = field.position();
        // Moves are limited to 2.5 blocks (6.25 squared). The path is sampled at quarter steps
        // from 0.25 to 1.0; any unsafe point, or a destination the creator cannot see, skips the
        // move for this tick but still returns true.
        if (from.distanceToSqr(destination) > 6.25) return true;
        for (int step = 1; step <= 4; step++) {
            if (!safe(field, creator, from.lerp(destination, step / 4.0))) return true;
        }
        if (!JewelryService.visible(creator, destination.add(0.0, 0.5, 0.0))) return true;
        field.setPos(destination);
        return true;
    }
}
