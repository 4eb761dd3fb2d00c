/*
 * Gives humanoid enemies gear that fits their rarity when their RPG profile is created. Every roll
 * comes from the profile's generation seed, so the same profile always gets the same gear. Only
 * empty slots are filled, so a skeleton's bow or a piglin's sword stays. Each generated piece
 * carries a marker with the seed and slot in its custom data and a vanilla drop chance of zero:
 * EnemyLootService alone decides whether it drops, and clears the marker on the dropped copy.
 * equip returns the EnemyLootState slot mask of the pieces it placed.
 */
package dev.braritec.rpg.enemy.equipment;

import dev.braritec.rpg.enemy.EnemyLootState;
import dev.braritec.rpg.enemy.EnemyProfile;

import java.util.List;
import java.util.SplittableRandom;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.illager.Pillager;
import net.minecraft.world.entity.monster.illager.Vindicator;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;
import net.minecraft.world.entity.monster.skeleton.AbstractSkeleton;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

public final class EnemyEquipmentGenerator {
    /**
     * Key of the compound in custom data that marks generated gear; it holds the profile seed and
     * the slot name.
     */
    private static final String MARKER = "braritec_enemy_equipment";
    /**
     * Armor materials from weakest to strongest. A rarity's ordinal picks the strongest it may
     * reach: common tops out at chainmail and legendary at netherite.
     */
    private static final List<String> ARMOR = List.of("leather", "chainmail", "copper", "iron", "diamond", "netherite");
    private static final List<String> SWORDS = List.of("wooden", "stone", "copper", "iron", "diamond", "netherite");
    private static final List<EquipmentSlot> ARMOR_SLOTS = List.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET);

    private EnemyEquipmentGenerator() {
    }

    /**
     * Zombies (with husks, drowned and zombified piglins), skeletons, piglins, vindicators and
     * pillagers render and use worn gear.
     */
    public static boolean supportsEquipment(Mob mob) {
        return mob instanceof Zombie || mob instanceof AbstractSkeleton || mob instanceof AbstractPiglin
                || mob instanceof Vindicator || mob instanceof Pillager;
    }

    private static String piece(EquipmentSlot slot) {
        return switch (slot) {
            case HEAD -> "helmet";
            case CHEST -> "chestplate";
            case LEGS -> "leggings";
            default -> "boots";
        };
    }

    private static Item item(String path) {
        Identifier id = Identifier.withDefaultNamespace(path);
        return BuiltInRegistries.ITEM.containsKey(id) ? BuiltInRegistries.ITEM.getValue(id) : Items.AIR;
    }

    /**
     * Each armor slot is filled with chance 20% plus 15% per rarity step, and 10% more on hard
     * difficulty, so a legendary on hard fills about 90% of its slots. The material is drawn from the lowest two up to the rarity's ceiling.
     * Mobs with an empty main hand get a sword from the same range. Shields go only to rare and
     * stronger enemies on foot, since a rider holds the reins in its off hand.
     */
    public static int equip(ServerLevel level, Mob mob, EnemyProfile profile, boolean mountedCandidate) {
        if (!supportsEquipment(mob)) return 0;
        SplittableRandom random = new SplittableRandom(profile.generationSeed() ^ 0x45515549504D454EL);
        int rank = profile.rarity().ordinal();
        int ceiling = Math.min(ARMOR.size() - 1, rank + 1);
        int bonus = level.getDifficulty() == Difficulty.HARD ? 10 : 0;
        int mask = 0;
        for (EquipmentSlot slot : ARMOR_SLOTS) {
            // Both draws happen for every slot, so one slot's outcome never shifts the next one.
            boolean filled = random.nextInt(100) < 20 + 15 * rank + bonus;
            String material = ARMOR.get(random.nextInt(ceiling + 1));
            if (!filled || !mob.getItemBySlot(slot).isEmpty()) continue;
            mask = place(mob, profile, slot, item(material + "_" + piece(slot)), mask);
        }
        boolean armed = random.nextInt(100) < 30 + 15 * rank;
        String sword = SWORDS.get(random.nextInt(ceiling + 1));
        if (armed && mob.getItemBySlot(EquipmentSlot.MAINHAND).isEmpty()) {
            mask = place(mob, profile, EquipmentSlot.MAINHAND, item(sword + "_sword"), mask);
        }
        boolean shielded = random.nextInt(100) < 10 * rank;
        if (shielded && rank >= 2 && !mountedCandidate && !(mob instanceof AbstractSkeleton) && !(mob instanceof Pillager)
                && mob.getItemBySlot(EquipmentSlot.OFFHAND).isEmpty()) {
            mask = place(mob, profile, EquipmentSlot.OFFHAND, Items.SHIELD, mask);
        }
        return mask;
    }

    private static int place(Mob mob, EnemyProfile profile, EquipmentSlot slot, Item item, int mask) {
        if (item == Items.AIR) return mask;
        ItemStack stack = new ItemStack(item);
        CompoundTag marker = new CompoundTag();
        marker.putLong("seed", profile.generationSeed());
        marker.putString("slot", slot.getName());
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.put(MARKER, marker));
        mob.setItemSlot(slot, stack);
        // Vanilla never drops it; the loot service rolls it instead.
        mob.setDropChance(slot, 0.0F);
        return EnemyLootState.addSlot(mask, slot);
    }

    /**
     * True only for a piece marked with this profile's seed and this slot, so gear that the mob
     * picked up or swapped between slots never counts as generated.
     */
    public static boolean isGeneratedFor(ItemStack stack, EnemyProfile profile, EquipmentSlot slot) {
        if (stack.isEmpty() || profile == null) return false;
        CompoundTag marker = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getCompound(MARKER).orElse(null);
        return marker != null && marker.getLongOr("seed", ~profile.generationSeed()) == profile.generationSeed()
                && marker.getStringOr("slot", "").equals(slot.getName());
    }

    /**
     * Removes the marker, and the custom data component too when the marker was all it held, so a
     * dropped piece stacks with ordinary items.
     */
    public static void clearGeneratedMarker(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return;
        CompoundTag tag = data.copyTag();
        if (!tag.contains(MARKER)) return;
        tag.remove(MARKER);
        if (tag.isEmpty()) stack.remove(DataComponents.CUSTOM_DATA);
        else stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }
}
