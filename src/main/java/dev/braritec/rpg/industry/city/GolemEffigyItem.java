/*
 * Spawns the effigy's golem one block off the clicked face after a chain of checks, and describes
 * that golem in its tooltip. useOn first runs the permission checks, then enforces a troop cap of
 * 8 player-made golems and 24 total cost within 32 blocks. It then creates the entity, places it
 * and sets its owner, checks space and footing, and only then adds it and consumes the effigy. Any
 * failure notifies the player and returns FAIL with the effigy kept.
 */
package dev.braritec.rpg.industry.city;

import dev.braritec.rpg.fortification.FortificationHooks;
import dev.braritec.rpg.fortification.FortificationTier;
import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.industry.TroopBudget;
import dev.braritec.rpg.industry.ui.ActionStatus;
import dev.braritec.rpg.territory.TerritoryCompatibility;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.AABB;

public final class GolemEffigyItem extends net.minecraft.world.item.Item {
    public final GolemCatalog.Spec spec;

    public GolemEffigyItem(GolemCatalog.Spec spec) {
        super(IndustryCatalog.properties(spec.item()).stacksTo(1));
        this.spec = spec;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // On the client the player is not a ServerPlayer, so it reports success without acting and
        // leaves the work to the server.
        if (!(context.getPlayer() instanceof ServerPlayer player)) return InteractionResult.SUCCESS;
        var pos = context.getClickedPos().relative(context.getClickedFace());
        ServerLevel level = player.level();
        // All five checks must pass; fortification hooks that are not ready also count as a
        // denial.
        if (!FortificationHooks.ready() || !FortificationHooks.get().build(player, pos)
                || !TerritoryCompatibility.allows(level, pos, player.getUUID(), TerritoryCompatibility.Action.BUILD)
                || !level.mayInteract(player, pos) || !player.mayUseItemAt(pos, context.getClickedFace(), context.getItemInHand())) {
            ActionStatus.of(ActionStatus.Category.UNAUTHORIZED, "permission").notice(player, "troop");
            return InteractionResult.FAIL;
        }
        // Counts only golems flagged player-created, including vanilla iron golems, within a box
        // reaching 32 blocks around the target.
        int count = level.getEntitiesOfClass(IronGolem.class, new AABB(pos).inflate(32), IronGolem::isPlayerCreated).size();
        // Fails at 8 golems, or when existing costs plus this spec's cost exceed 24. For example,
        // five golems priced 4 each by TroopBudget.cost sum to 20: a cost-5 effigy makes 25 and is
        // refused, while a cost-4 one makes exactly 24 and is allowed.
        if (count >= 8 || level.getEntitiesOfClass(IronGolem.class, new AABB(pos).inflate(32), IronGolem::isPlayerCreated)
                .stream().mapToInt(TroopBudget::cost).sum() + spec.cost() > 24) {
            new ActionStatus(ActionStatus.Category.INTERVENTION, "troop_capacity",
                    Component.translatable("mastery.braritec_rpg.troop_capacity", 8, 24, spec.cost())).notice(player, "troop");
            return InteractionResult.FAIL;
        }
        // The IRON effigy spawns the vanilla iron golem; every other tier uses its registered
        // MaterialGolem type.
        IronGolem golem = spec.material() == FortificationTier.IRON
                ? EntityTypes.IRON_GOLEM.create(level, EntitySpawnReason.MOB_SUMMONED)
                : (IronGolem) GolemCatalog.type(spec).create(level, EntitySpawnReason.MOB_SUMMONED);
        if (golem == null) {
            ActionStatus.of(ActionStatus.Category.INTERVENTION, "troop_creation").notice(player, "troop");
            return InteractionResult.FAIL;
        }
        // Centres the golem on the block. The position has to be set before the collision check
        // below, which tests the golem's bounding box at this spot.
        golem.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        golem.setPlayerCreated(true);
        golem.setPersistenceRequired();
        // Vanilla iron golems get no owner.
        if (golem instanceof MaterialGolem material) material.owner(player.getUUID());
        // Needs free space for the whole body and a sturdy top face on the block beneath.
        if (!level.noCollision(golem) || !level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)) {
            ActionStatus.of(ActionStatus.Category.INTERVENTION, "troop_space").notice(player, "troop");
            return InteractionResult.FAIL;
        }
        if (!level.addFreshEntity(golem)) {
            ActionStatus.of(ActionStatus.Category.INTERVENTION, "troop_creation").notice(player, "troop");
            return InteractionResult.FAIL;
        }
        // The effigy is used up only after the golem is actually in the world.
        context.getItemInHand().consume(1, player);
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display, Consumer<Component> out, TooltipFlag flag) {
        // Shows the stats, role name, role detail and cost against the 24-point budget.
        out.accept(Component.translatable("mastery.braritec_rpg.golem_stats", spec.health(), spec.damage(), spec.armor()));
        out.accept(Component.translatable(spec.role().key()));
        out.accept(Component.translatable(spec.role().key() + ".detail"));
        out.accept(Component.translatable("mastery.braritec_rpg.troop_cost", spec.cost(), 24));
    }
}
