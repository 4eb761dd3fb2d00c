// Stand-in for Minecraft's net.minecraft.world.entity.projectile.arrow.ThrownTrident: a thrown trident with the loyalty of its stack.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class ThrownTrident extends AbstractArrow {
    private byte loyalty;

    public ThrownTrident(EntityType<? extends ThrownTrident> type, Level level) {
        super(type, level);
    }

    /** A trident thrown by its owner keeps the thrown stack's loyalty. */
    public ThrownTrident(Level level, net.minecraft.world.entity.LivingEntity owner, ItemStack stack) {
        super(net.minecraft.world.entity.EntityTypes.TRIDENT, owner, level, stack, stack);
        // The loyalty is stored, but nothing here flies the trident back to its owner, unlike
        // Minecraft, where a loyal trident returns.
        this.loyalty = getLoyaltyFromItem(stack);
    }

    private byte getLoyaltyFromItem(ItemStack stack) {
        int loyalty = 0;
        for (Holder<Enchantment> enchantment : stack.getEnchantments().keySet()) {
            if (enchantment.is(Identifier.withDefaultNamespace("loyalty"))) loyalty = stack.getEnchantments().getLevel(enchantment);
        }
        return (byte) Math.clamp(loyalty, 0, Byte.MAX_VALUE);
    }

    @Override
    public ItemStack getWeaponItem() {
        return super.getWeaponItem();
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
    }
}
