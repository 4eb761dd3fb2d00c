/*
 * Gives each fortification tier a single-stack flask that stores doses of one bottled drink, which
 * the player then drinks one dose at a time. The dose count lives in the item's custom data under
 * "forest_doses". A one-item copy of the drink is kept in the container component as a template.
 * The static helpers drink, units, sample, accepts and store are the only paths that read or write
 * those two components, and every other method goes through them. Using the flask first spills any
 * doses above capacity into the inventory. It then either refills from a water source or starts a
 * 32-tick drink, and finishUsingItem removes one dose and applies the template's own effect.
 */
package dev.braritec.rpg.industry.city;

import dev.braritec.rpg.fortification.FortificationTier;
import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.industry.ui.ActionStatus;
import dev.braritec.rpg.settlement.CivicRuntime;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public final class DrinkFlaskItem extends Item {
    /**
     * Indexed by tier ordinal minus one, so a tier's ordinal must be between 1 and 11; ordinal 4
     * maps to index 3, a capacity of 8.
     */
    public static final int[] CAPACITIES = {4, 4, 4, 8, 8, 8, 8, 16, 16, 16, 16};
    public final FortificationTier tier;
    public final int capacity;

    public static String id(FortificationTier tier) { return tier.id + "_drink_flask"; }
    public DrinkFlaskItem(FortificationTier tier) { super(IndustryCatalog.properties(id(tier)).stacksTo(1)); this.tier = tier; capacity = CAPACITIES[tier.ordinal() - 1]; }
    public static boolean drink(ItemStack stack) {
        // Accepts only a non-flask, uncontained consumable that drinks and whose use remainder
        // turns into a glass bottle. This keeps stacked or nested containers out of the reservoir.
        var c = stack.get(DataComponents.CONSUMABLE); return !stack.isEmpty() && !(stack.getItem() instanceof DrinkFlaskItem)
                && !stack.has(DataComponents.CONTAINER) && c != null && c.animation() == ItemUseAnimation.DRINK && stack.get(DataComponents.USE_REMAINDER) != null && stack.get(DataComponents.USE_REMAINDER).convertInto().create().is(Items.GLASS_BOTTLE);
    }
    /**
     * Non-flask stacks read as 0, and a stored count is clamped to 0..128 however the tag was
     * written.
     */
    public static int units(ItemStack stack) { return stack.getItem() instanceof DrinkFlaskItem ? Math.clamp(stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getIntOr("forest_doses", 0), 0, 128) : 0; }
    /**
     * Returns a fresh copy of the first stored item, or EMPTY when the count is zero, even if a
     * stale container is still present.
     */
    public static ItemStack sample(ItemStack stack) { if (units(stack) == 0) return ItemStack.EMPTY; return stack.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY).nonEmptyItemCopyStream().findFirst().orElse(ItemStack.EMPTY).copy(); }
    /**
     * A flask takes more only while below capacity and either empty or holding an item with
     * identical components, so drinks are never mixed.
     */
    public static boolean accepts(ItemStack flask, ItemStack liquid) { return flask.getItem() instanceof DrinkFlaskItem f && drink(liquid) && units(flask) < f.capacity && (units(flask) == 0 || ItemStack.isSameItemSameComponents(sample(flask), liquid)); }
    public static void store(ItemStack flask, ItemStack liquid, int count) {
        // The upper bound is the larger of capacity and the current count, so an overfilled flask
        // can still be lowered; for example, capacity 4 with 10 stored permits 0..10, and 11
        // throws.
        if (!(flask.getItem() instanceof DrinkFlaskItem f) || count < 0 || count > Math.max(f.capacity, units(flask)) || count > 0 && !drink(liquid)) throw new IllegalArgumentException("Invalid drink reservoir");
        CustomData.update(DataComponents.CUSTOM_DATA, flask, tag -> {
            if (count == 0) tag.remove("forest_doses"); else tag.putInt("forest_doses", count); });
        // A zero count clears both components together, so an empty flask never keeps an old
        // template.
        if (count == 0) flask.remove(DataComponents.CONTAINER);
        else flask.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(List.of(liquid.copyWithCount(1))));
    }
    /**
     * Reuses the current template as the liquid, so the last dose (1 → 0) also clears the
     * container.
     */
    public static void consumeDose(ItemStack flask) { int n = units(flask); if (n > 0) store(flask, sample(flask), n - 1); }
    /**
     * Runs the drink item's own finish-use logic on a one-count copy, so the player gets exactly
     * that item's effects.
     */
    public static void apply(ItemStack sample, ServerPlayer p) { sample.copyWithCount(1).getItem().finishUsingItem(sample.copyWithCount(1), p.level(), p); }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Doses above capacity spill back into the unlocked inventory slots
        if (units(stack) > capacity) {
            // On the client nothing is moved; the server does the real redistribution.
            if (!(player instanceof ServerPlayer p)) return InteractionResult.SUCCESS;
            ItemStack liquid = sample(stack); int extra = units(stack) - capacity, space = 0;
            // Counts room only in the 36 main slots the platform reports as unlocked. An empty
            // slot offers a full stack of the liquid, and a matching stack offers its remaining
            // room.
            for (int i = 0; i < 36; i++) if (CivicRuntime.platform().unlocked(p, i)) {
                ItemStack slot = p.getInventory().getItem(i);
                if (slot.isEmpty()) space += liquid.getMaxStackSize();
                else if (ItemStack.isSameItemSameComponents(slot, liquid)) space += Math.max(0, slot.getMaxStackSize() - slot.getCount());
            }
            // The check runs before anything changes, so a refused spill leaves both the flask and
            // the inventory untouched.
            if (space < extra) {
                new ActionStatus(ActionStatus.Category.INTERVENTION, "flask_overflow",
                        Component.translatable("mastery.braritec_rpg.flask_overflow", extra, capacity)).notice(p, "flask");
                return InteractionResult.FAIL;
            }
            store(stack, liquid, capacity);
            // Pass 0 tops up matching stacks and pass 1 then fills empty slots. For example, 6
            // extra with one matching stack at 14/16 puts 2 there and 4 into empty slots.
            for (int pass = 0; pass < 2 && extra > 0; pass++) for (int i = 0; i < 36 && extra > 0; i++) if (CivicRuntime.platform().unlocked(p, i)) {
                ItemStack slot = p.getInventory().getItem(i);
                if (pass == 0 && !slot.isEmpty() && ItemStack.isSameItemSameComponents(slot, liquid)) {
                    int n = Math.min(extra, Math.max(0, slot.getMaxStackSize() - slot.getCount())); slot.grow(n); extra -= n;
                } else if (pass == 1 && slot.isEmpty()) {
                    int n = Math.min(extra, liquid.getMaxStackSize()); p.getInventory().setItem(i, liquid.copyWithCount(n)); extra -= n;
                }
            }
        }
        // Refilling is tried when sneaking or when the flask is empty; otherwise a non-empty flask
        // goes straight to drinking.
        if (player.isShiftKeyDown() || units(stack) == 0) {
            var hit = getPlayerPOVHitResult(level, player, ClipContext.Fluid.SOURCE_ONLY);
            if (hit.getType() == HitResult.Type.BLOCK && level.getFluidState(hit.getBlockPos()).is(FluidTags.WATER)) {
                ItemStack water = Items.POTION.getDefaultInstance(); water.set(DataComponents.POTION_CONTENTS, new PotionContents(Potions.WATER));
                // A flask full or holding a different drink rejects water, and aiming at water
                // then gives FAIL rather than drinking.
                if (accepts(stack, water) && level.mayInteract(player, hit.getBlockPos())) {
                    if (player instanceof ServerPlayer p && !CityProtection.access(p, hit.getBlockPos())) return InteractionResult.FAIL;
                    // Water always fills the flask to full capacity in one use; the client only
                    // reports success.
                    if (!level.isClientSide()) store(stack, water, capacity); return InteractionResult.SUCCESS;
                }
                return InteractionResult.FAIL;
            }
        }
        if (units(stack) == 0) return InteractionResult.PASS; player.startUsingItem(hand); return InteractionResult.CONSUME;
    }
    @Override public ItemUseAnimation getUseAnimation(ItemStack stack) { return ItemUseAnimation.DRINK; }
    @Override public int getUseDuration(ItemStack stack, LivingEntity entity) { return 32; }
    /**
     * The dose is sampled before consumeDose, because removing the last dose clears the template
     * and sample would then be empty.
     */
    @Override public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) { if (entity instanceof ServerPlayer p && units(stack) > 0) { ItemStack dose = sample(stack); consumeDose(stack); apply(dose, p); } return stack; }
    @Override public boolean isBarVisible(ItemStack s) { return units(s) > 0; }
    /**
     * Scaled to the 13-pixel bar and capped there for overfilled flasks; for example, 3 of 8 gives
     * round(4.875) = 5.
     */
    @Override public int getBarWidth(ItemStack s) { return Math.min(13, Math.round(13F * units(s) / capacity)); }
    /**
     * Falls back to a fixed colour when the stored drink has no potion contents.
     */
    @Override public int getBarColor(ItemStack s) { var pc = sample(s).get(DataComponents.POTION_CONTENTS); return pc == null ? 0x52AECD : pc.getColor(); }
    @Override public void appendHoverText(ItemStack s, Item.TooltipContext c, TooltipDisplay display, Consumer<Component> out, TooltipFlag f) {
        out.accept(Component.translatable("city.braritec_rpg.doses", units(s), capacity));
        if (units(s) > capacity) out.accept(Component.translatable("mastery.braritec_rpg.flask_overflow_tooltip"));
        if (units(s) > 0) { out.accept(sample(s).getHoverName()); var pc = sample(s).get(DataComponents.POTION_CONTENTS); if (pc != null) PotionContents.addPotionTooltip(pc.getAllEffects(), out, 1F, c.tickRate()); }
        out.accept(Component.translatable("city.braritec_rpg.flask_use"));
    }
}
