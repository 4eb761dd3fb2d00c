/*
 * Lets a player brush adult happy ghasts and sulfur cubes for a catalog material, and adds extra
 * player-kill drops for several mobs. The brushing cooldown is stored on the mob itself through
 * the Care interface, so mobs that do not implement it are never brushed. care returns false only
 * when the interaction does not apply at all. Once it has claimed the interaction it returns true,
 * even when it only shows a wait, cost or space message.
 */
package dev.braritec.rpg.industry.linked;

import dev.braritec.rpg.industry.artifact.ArtifactRuntime;
import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.profession.ProfessionTransaction;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.gamerules.GameRules;

public final class LinkedFauna {
    /**
     * Holds, per mob, the wall-clock time in epoch milliseconds before which the mob cannot be
     * brushed again.
     */
    public interface Care {
        long forest$nextCare();

        void forest$nextCare(long value);
    }

    public static boolean care(ServerPlayer p, Entity entity, InteractionHand hand) {
        // Distance is compared squared, so 16 means within 4 blocks; babies, dead mobs and
        // off-hand clicks are all left to other handlers.
        if (hand != InteractionHand.MAIN_HAND || !(entity instanceof LivingEntity mob) || !mob.isAlive()
                || mob.isBaby()
                || !(mob instanceof Care data)
                || p.distanceToSqr(mob) > 16 || !p.hasLineOfSight(mob) || !p.getItemInHand(hand).is(Items.BRUSH)) {
            return false;
        }
        var id = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).getPath();
        if (!id.equals("happy_ghast") && !id.equals("sulfur_cube")) {
            return false;
        }
        // A happy ghast without a snowball in the off hand is not claimed, so the click falls
        // through to the ghast's normal interaction.
        if (id.equals("happy_ghast") && !p.getOffhandItem().is(Items.SNOWBALL)) {
            return false;
        }
        // From here on the interaction is claimed, so a failed access or context check still
        // returns true and does nothing.
        if (!LivingTools.access(p, mob.blockPosition(), false)
                || !ArtifactRuntime.context(p)) {
            return true;
        }
        var now = System.currentTimeMillis();
        if (data.forest$nextCare() > now) {
            // The remaining time is rounded up to whole minutes: 61,000 ms left gives (61000 +
            // 59999) / 60000 = 2.
            p.sendOverlayMessage(LinkedRuntime.text("care_wait", (data.forest$nextCare() - now + 59999) / 60000));
            return true;
        }
        ItemStack fuel = p.getOffhandItem();
        Item cost = id.equals("happy_ghast") ? Items.SNOWBALL : Items.SLIME_BALL;
        Item result = LinkedCatalog
                .item(id.equals("happy_ghast") ? "cloud_fiber" : "mineral_gel");
        // Only reachable for sulfur cubes in practice, since ghasts already passed the snowball
        // check; a cube needs a slime ball in the off hand.
        if (!fuel.is(cost) || fuel.getCount() < 1) {
            p.sendOverlayMessage(LinkedRuntime.text("care_cost", cost.getDefaultInstance().getHoverName()));
            return true;
        }
        var inventory = ProfessionTransaction.inventory(p);
        // The reward is tried against the transaction inventory before anything is spent, so a
        // full inventory leaves the fuel, cooldown and brush untouched.
        if (!ProfessionTransaction
                .give(p, inventory, new ItemStack(result))) {
            p.sendOverlayMessage(LinkedRuntime.text("space"));
            return true;
        }
        fuel.consume(1, p);
        // Sets a cooldown of 600,000 ms, which is ten minutes from now.
        data.forest$nextCare(now + 600000L);
        p.getInventory().add(new ItemStack(result));
        p.getItemInHand(hand).hurtAndBreak(1, p, EquipmentSlot.MAINHAND);
        p.sendOverlayMessage(LinkedRuntime.text("care_done", result.getDefaultInstance().getHoverName()));
        return true;
    }

    /**
     * Only adult mobs killed by a player get drops, and only while the mob-drops game rule is on.
     * Per kill, a sulfur cube and a sniffer always drop. A happy ghast drops with chance 1 in 4,
     * an allay 1 in 10 and an armadillo 1 in 3. At most one item drops.
     */
    public static void drops(ServerLevel l, LivingEntity e, DamageSource source) {
        if (e.isBaby() || !(source.getEntity() instanceof ServerPlayer)
                || !l.getGameRules().get(GameRules.MOB_DROPS)) {
            return;
        }
        var id = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getPath();
        Item item = null;
        if (id.equals("sulfur_cube")) {
            item = LinkedCatalog.item("mineral_gel");
        } else if (id.equals("happy_ghast") && e.getRandom().nextInt(4) == 0) {
            item = LinkedCatalog.item("cloud_fiber");
        } else if (id.equals("allay") && e.getRandom().nextInt(10) == 0) {
            item = Items.LAPIS_LAZULI;
        } else if (id.equals("sniffer")) {
            item = Items.ROOTED_DIRT;
        } else if (id.equals("armadillo") && e.getRandom().nextInt(3) == 0) {
            item = Items.ARMADILLO_SCUTE;
        }
        if (item != null) {
            e.spawnAtLocation(l, new ItemStack(item));
        }
    }

    private LinkedFauna() {
    }
}
