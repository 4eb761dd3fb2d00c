// Stand-in for Minecraft's net.minecraft.world.entity.ExperienceOrb: an orb of experience that a player touching it takes (mending its gear first).
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ExperienceOrb extends Entity {
    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) {
        super(type, level);
    }

    /** On the server, a player touching the orb takes its experience, mending its worn gear first, and the orb is gone. */
    @Override
    public void playerTouch(Player player) {
        if (!(level() instanceof ServerLevel server)) return;
        int rest = repairPlayerItems(server, player, value);
        if (rest > 0) player.giveExperiencePoints(rest);
        discard();
    }

    /** A damaged item whose enchantments repair with experience (getRandomItemWith) takes the experience it mends with; the rest is left. */
    private int repairPlayerItems(ServerLevel level, Player player, int amount) {
        java.util.Optional<net.minecraft.world.item.enchantment.EnchantedItemInUse> item = net.minecraft.world.item.enchantment.EnchantmentHelper.getRandomItemWith(
                net.minecraft.world.item.enchantment.EnchantmentEffectComponents.REPAIR_WITH_XP, player, net.minecraft.world.item.ItemStack::isDamaged);
        if (item.isEmpty()) return amount;
        net.minecraft.world.item.ItemStack stack = item.get().itemStack();
        int durability = net.minecraft.world.item.enchantment.EnchantmentHelper.modifyDurabilityToRepairFromXp(level, stack, amount);
        int repair = Math.min(durability, stack.getDamageValue());
        stack.setDamageValue(stack.getDamageValue() - repair);
        if (repair <= 0 || durability <= 0) return amount;
        int rest = amount - repair * amount / durability;
        return rest > 0 ? repairPlayerItems(level, player, rest) : 0;
    }

    private int value;

    public int getValue() {
        return value;
    }

    /** Loads the experience it is worth ("Value"), as a summon's data gives it. */
    @Override
    protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput input) {
        super.readAdditionalSaveData(input);
        value = input.getShortOr("Value", (short) 0);
    }

    @Override
    protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putShort("Value", (short) value);
    }

    /** Adds one orb worth the given experience at the position; nothing for zero or less. */
    public static void award(ServerLevel level, Vec3 pos, int amount) {
        if (amount <= 0) return;
        ExperienceOrb orb = new ExperienceOrb(EntityTypes.EXPERIENCE_ORB, level);
        orb.value = amount;
        orb.setPos(pos.x, pos.y, pos.z);
        level.addFreshEntity(orb);
    }
}
