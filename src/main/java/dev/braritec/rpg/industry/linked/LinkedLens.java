/*
 * Lens item plus helpers that sort items, drinks and blocks into six affinity indices (0–5) and
 * into item families, for use by machine filters. affinity and family classify a single stack.
 * matches tests a block position against a filter, where 6 means any affinity, and a channel,
 * where 0 means any family. useOn on a block with the attunement enchantment lists every affinity
 * the block matches. With the memory enchantment on an affinity switch, it either stores the
 * switch's filter and channel in the lens or writes them back to a switch.
 */
package dev.braritec.rpg.industry.linked;

import dev.braritec.rpg.endgame.ecos.EcosBlock;
import dev.braritec.rpg.endgame.ecos.EcosCatalog;
import dev.braritec.rpg.industry.artifact.ArtifactRuntime;
import dev.braritec.rpg.industry.city.DrinkFlaskItem;
import dev.braritec.rpg.industry.city.PotionCauldronEntity;
import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.industry.spell.SpellFormula;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BrewingStandBlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;

public final class LinkedLens extends Item {
    public LinkedLens(Properties p) {
        super(p);
    }

    /**
     * Checks run in order and the first match wins; -1 means no affinity. For example, an item
     * whose path starts with "linked_prepared_" plus the name at AFFINITIES index 2 and an
     * underscore returns 2.
     */
    public static int affinity(ItemStack s) {
        var id = BuiltInRegistries.ITEM.getKey(s.getItem()).getPath();
        if (s.is(Items.BONE_MEAL)
                || id.equals("mineral_fertilizer")) {
            return 3;
        }
        for (var i = 0; i < 6; i++) {
            // The trailing underscore makes the whole affinity name match, so one name that is a
            // prefix of another cannot match first.
            if (id.startsWith("linked_prepared_" + LinkedCatalog.AFFINITIES.get(i) + "_")) {
                return i;
            }
        }
        var f = SpellFormula.read(s);
        if (f != null) {
            return f.affinity().ordinal();
        }
        if (s.is(LinkedCatalog.item("affinity_lens"))) {
            // A remembered filter is read from custom data; a missing value gives -1, and the
            // clamp keeps it within -1 to 6, where 6 is the any-filter value.
            return Math.clamp(s.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag()
                    .getIntOr("linked_memory", -1), -1, 6);
        }
        return affinityOfDrink(s);
    }

    /**
     * Family codes are: 5 dyes, 3 fertilizers, 2 prepared items, 4 spell formulas and affinity
     * lenses, 1 potions and flasks, 0 everything else. A dye is tested first, so a dye never falls
     * into a later family.
     */
    public static int family(ItemStack s) {
        var id = BuiltInRegistries.ITEM.getKey(s.getItem()).getPath();
        if (s.getItem() instanceof DyeItem) {
            return 5;
        }
        if (s.is(Items.BONE_MEAL)
                || id.equals("mineral_fertilizer")) {
            return 3;
        }
        if (id.startsWith("linked_prepared_")) {
            return 2;
        }
        if (SpellFormula.read(s) != null || s.is(LinkedCatalog.item("affinity_lens"))) {
            return 4;
        }
        return s.has(DataComponents.POTION_CONTENTS) || s.getItem() instanceof DrinkFlaskItem ? 1 : 0;
    }

    public static boolean matches(ServerLevel l, BlockPos q, int filter) {
        return matches(l, q, filter, 0);
    }

    /**
     * A potion cauldron matches only on channel 0 or 1 and only while it holds doses. A machine,
     * hopper or brewing stand matches if any non-empty slot fits the channel and the filter; with
     * filter 6, any item whose family is not 0 counts. When neither applies, or no slot matches,
     * the block itself is tested.
     */
    public static boolean matches(ServerLevel l, BlockPos q, int filter, int channel) {
        var be = l.getBlockEntity(q);
        if (be instanceof PotionCauldronEntity pot) {
            return (channel == 0 || channel == 1) && pot.doses() > 0
                    && (filter == 6 || affinityOfDrink(pot.sample()) == filter);
        }
        if (be instanceof LinkedMachineEntity
                || be instanceof HopperBlockEntity
                || be instanceof BrewingStandBlockEntity) {
            if (be instanceof Container c) {
                for (var i = 0; i < c.getContainerSize(); i++) {
                    var sample = c.getItem(i);
                    if (!sample.isEmpty() && (channel == 0 || family(sample) == channel)
                            && (filter == 6
                                    ? family(sample) > 0
                                    : affinity(sample) == filter)) {
                        return true;
                    }
                }
            }
        }
        var state = l.getBlockState(q);
        // The block test covers only channel 0 or 4 with filter 5 or 6, and needs either a pulse
        // indicator with PULSE above 0 or phase glass.
        return (channel == 0 || channel == 4) && (filter == 5 || filter == 6) && ((state
                .is(EcosCatalog.block(
                        "pulse_indicator"))
                && state.getValue(EcosBlock.PULSE) > 0) || state.is(LinkedCatalog.block("phase_glass")));
    }

    /**
     * Maps a drink to an affinity. A flask is judged by its sample, and a flask nested inside a
     * flask gives -1, which limits the recursion to one level.
     */
    private static int affinityOfDrink(ItemStack s) {
        if (s.getItem() instanceof DrinkFlaskItem) {
            var sample = DrinkFlaskItem.sample(s);
            return sample.getItem() instanceof DrinkFlaskItem ? -1 : affinityOfDrink(sample);
        }
        if (SpellFormula.water(s)) {
            return 4;
        }
        var contents = s.get(DataComponents.POTION_CONTENTS);
        if (contents == null) {
            return -1;
        }
        var id = contents.potion().flatMap(h -> h.unwrapKey()).map(k -> k.identifier().getPath())
                .orElse("");
        // The potion path is tested by substring in a fixed order, so "long_swiftness" gives 2 and
        // both "strong_healing" and "regeneration" give 3. Unlisted potions give -1.
        return id.contains("fire_resistance") ? 0
                : id.contains("slowness") ? 1
                        : id.contains("swiftness") ? 2
                                : (id.contains("healing") || id.contains("regeneration")) ? 3
                                        : id.contains("water_breathing") ? 4
                                                : id.contains("slow_falling") ? 5
                                                        : -1;
    }

    /**
     * Only "attunement" and "memory" are accepted. Any other kind, or an enchantment missing from
     * the registry, gives false.
     */
    public static boolean enchanted(ItemStack s, ServerPlayer p, String kind) {
        var identity = switch (kind) {
        case "attunement", "memory" -> kind;
        default -> null;
        };
        if (identity == null) {
            return false;
        }
        var key = ResourceKey.create(Registries.ENCHANTMENT,
                LinkedCatalog.id(identity));
        var h = p.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).get(key);
        return h.isPresent() && EnchantmentHelper.getItemEnchantmentLevel(h.get(), s) > 0;
    }

    @Override
    public InteractionResult useOn(UseOnContext c) {
        // On the client side it reports success without doing anything; all effects happen on the
        // server.
        if (!(c.getPlayer() instanceof ServerPlayer p)) {
            return InteractionResult.SUCCESS;
        }
        var q = c.getClickedPos();
        // An outline raycast from the eyes to the click point has to hit the clicked block itself,
        // so blocks cannot be read or set through walls.
        var ray = p.level().clip(new ClipContext(p.getEyePosition(), c.getClickLocation(),
                ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE, p));
        if (!p.isWithinBlockInteractionRange(q, 0.0)
                || !ray.getBlockPos().equals(q)
                || !LivingTools.access(p, q, false)
                || !ArtifactRuntime.context(p)) {
            return InteractionResult.FAIL;
        }
        var state = p.level().getBlockState(q);
        var stack = c.getItemInHand();
        if (state.getBlock() instanceof LinkedMachineBlock
                && (((LinkedMachineBlock) state.getBlock()).kind.equals("affinity_switch"))
                && enchanted(stack, p, "memory")) {
            // Sneaking copies the switch's FILTER and its entity channel into the lens custom
            // data, with channel 0 when no machine entity is present. This also records "signals"
            // fieldwork.
            if (p.isShiftKeyDown()) {
                var filter = state.getValue(LinkedMachineBlock.FILTER);
                var channel = p.level().getBlockEntity(q) instanceof LinkedMachineEntity be ? be.channel : 0;
                LinkedFieldwork.record(p, "signals");
                CustomData.update(DataComponents.CUSTOM_DATA, stack, t -> {
                    t.putInt("linked_memory", filter);
                    t.putInt("linked_memory_channel", channel);
                });
                p.sendOverlayMessage(LinkedRuntime.text("remembered", LinkedCatalog.affinityName(filter)));
            } else {
                // Otherwise the held stack's affinity is applied, which for a lens with memory is
                // its remembered filter. A lens with no memory gives -1 and only shows the help
                // message.
                var filter = affinity(stack);
                if (filter >= 0) {
                    p.level().setBlock(q, state.setValue(LinkedMachineBlock.FILTER, filter), Block.UPDATE_ALL);
                    if (p.level().getBlockEntity(q) instanceof LinkedMachineEntity be) {
                        // The stored channel defaults to 0 and is clamped to 0–5 before use.
                        be.channel = Math.clamp(
                                stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag()
                                        .getIntOr("linked_memory_channel", 0),
                                0, 5);
                        // The entity is marked changed so the new channel is saved along with the
                        // block.
                        be.setChanged();
                    }
                    p.sendOverlayMessage(LinkedRuntime.text("filter", LinkedCatalog.affinityName(filter)));
                } else {
                    p.sendOverlayMessage(LinkedRuntime.text("memory_help"));
                }
            }
            return InteractionResult.SUCCESS;
        }
        // Every use other than the memory switch case needs the attunement enchantment; without it
        // the lens only shows a hint and takes no durability damage.
        if (!enchanted(stack, p, "attunement")) {
            p.sendOverlayMessage(LinkedRuntime.text("lens_enchant"));
            return InteractionResult.SUCCESS;
        }
        var message = Component.empty();
        // Tests filters 0–5 on channel 0, so each affinity is checked against every family; the
        // list keeps a trailing " · " separator.
        for (var i = 0; i < 6; i++) {
            if (matches(p.level(), q, i)) {
                message.append(LinkedCatalog.affinityName(i)).append(" · ");
            }
        }
        if (message.getString().isEmpty()) {
            message = LinkedRuntime.text("no_affinity").copy();
        }
        p.sendOverlayMessage(message);
        LinkedFieldwork.record(p, "observation");
        // Each reading costs one durability from whichever hand holds the lens.
        stack.hurtAndBreak(1, p,
                c.getHand() == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
        return InteractionResult.SUCCESS;
    }
}
