/*
 * Handles brush interactions with farm animals and hay blocks, and records lineage when supported
 * animals breed. Per-animal state lives in HusbandryData, read and written through
 * HusbandryData.of. initialize installs goals once, birth copies parent details into the child,
 * and retireStatGenes strips two attribute modifiers. Assigning a stable takes two steps:
 * shift-brushing a ready hay block stores its position in the brush's custom data, then
 * shift-brushing an animal with a lead in the offhand reads that position back and checks it
 * again. Both entry points return null when the hand, item or target does not match, and FAIL or
 * SUCCESS otherwise.
 */
package dev.braritec.rpg.industry.husbandry;

import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.industry.art.ArtService;
import dev.braritec.rpg.industry.botany.BotanyInteractions;
import dev.braritec.rpg.industry.botany.GardenService;
import dev.braritec.rpg.industry.library.LibraryDocuments;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.animal.rabbit.Rabbit;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;

public final class HusbandryService {
    /**
     * Supported entity types. Rabbits of the EVIL variant are excluded separately in supports even
     * though their type is listed.
     */
    private static final Set<EntityType<?>> TYPES = Set.of(EntityTypes.COW, EntityTypes.PIG, EntityTypes.SHEEP,
            EntityTypes.CHICKEN, EntityTypes.RABBIT, EntityTypes.GOAT, EntityTypes.HORSE, EntityTypes.DONKEY,
            EntityTypes.MULE, EntityTypes.LLAMA);

    /**
     * The pattern variable binds only for rabbits, so every other listed type passes the second
     * check automatically.
     */
    public static boolean supports(Entity entity) {
        return TYPES.contains(entity.getType()) && (!(entity instanceof Rabbit rabbit) || rabbit.getVariant() != Rabbit.Variant.EVIL);
    }

    /**
     * Every key gets the husbandry namespace as a prefix, so "owner_only" becomes
     * "husbandry.braritec_rpg.owner_only".
     */
    public static MutableComponent text(String key, Object... args) {
        return Component.translatable("husbandry.braritec_rpg." + key, args);
    }

    /**
     * The installed flag makes repeated calls harmless; without it, each call would stack another
     * pair of goals. The two HusbandryGoal instances go in at priorities 4 and 6, and only the
     * first is built with the extra true argument.
     */
    public static void initialize(Animal animal) {
        if (!supports(animal)) return;
        HusbandryData data = HusbandryData.of(animal);
        if (data.installed) return;
        data.installed = true;
        retireStatGenes(animal);
        animal.getGoalSelector().addGoal(4, new HusbandryGoal(animal, true));
        animal.getGoalSelector().addGoal(6, new HusbandryGoal(animal));
    }

    public static void retireStatGenes(Animal animal) {
        if (!supports(animal)) return;
        // Each key picks its attribute by suffix: "livestock_vitality" maps to MAX_HEALTH and
        // "livestock_speed" maps to MOVEMENT_SPEED. The modifier with that catalog id is then
        // removed from the attribute, if the attribute exists.
        for (String key : List.of("livestock_vitality", "livestock_speed")) {
            AttributeInstance attribute = animal.getAttribute(key.endsWith("vitality")
                    ? Attributes.MAX_HEALTH
                    : Attributes.MOVEMENT_SPEED);
            if (attribute != null) attribute.removeModifier(IndustryCatalog.id(key));
        }
        // Removing a health modifier can drop max health below current health, so health is
        // clamped to the new maximum. For example, 14 health with a new max of 10 becomes 10.
        if (animal.getHealth() > animal.getMaxHealth()) animal.setHealth(animal.getMaxHealth());
    }

    /**
     * Fills in the child's lineage only when the child is an Animal, all three animals are
     * supported, and the level resolves the child's UUID to this exact instance.
     */
    public static void birth(ServerLevel level, Animal first, Animal second, AgeableMob mob) {
        if (!(mob instanceof Animal child) || !supports(first) || !supports(second) || !supports(child) || level.getEntity(child.getUUID()) != child) return;
        HusbandryData firstData = HusbandryData.of(first);
        HusbandryData secondData = HusbandryData.of(second);
        HusbandryData childData = HusbandryData.of(child);
        // A child that already has a first parent recorded is left unchanged, so a second call for
        // the same birth cannot overwrite its lineage.
        if (childData.first != null) return;
        childData.first = first.getUUID();
        childData.second = second.getUUID();
        childData.firstName = first.hasCustomName() ? first.getCustomName().getString() : "";
        childData.secondName = second.hasCustomName() ? second.getCustomName().getString() : "";
        childData.firstLook = HusbandryAppearance.key(first);
        childData.secondLook = HusbandryAppearance.key(second);
        // Generation is one more than the higher parent generation, capped at one million. Parents
        // at 3 and 5 give a child at 6.
        childData.generation = Math.min(1_000_000, Math.max(firstData.generation, secondData.generation) + 1);
        // Parents are compatible when at most one of them has a keeper, or both have the same
        // keeper. The child then inherits whichever keeper is set.
        boolean compatible = firstData.keeper == null || secondData.keeper == null || firstData.keeper.equals(secondData.keeper);
        if (compatible) {
            childData.keeper = firstData.keeper != null ? firstData.keeper : secondData.keeper;
            // When exactly one parent is marked preferred, the child copies that parent's
            // appearance. If both or neither are preferred, nothing is copied.
            if (firstData.preferred != secondData.preferred) HusbandryAppearance.copy(firstData.preferred ? first : second, child);
            // The stable passes to the child only under four conditions: both parents share the
            // same non-null keeper and the same stable, the first parent's stable is still valid,
            // and the child is within 16 blocks of it (squared distance 256).
            if (childData.keeper != null && Objects.equals(firstData.keeper, secondData.keeper) && firstData.stable != null && firstData.stable.equals(secondData.stable)
                    && StableEnvironment.valid(first) && child.blockPosition().distSqr(firstData.stable.pos()) <= 256.0D) childData.stable = firstData.stable;
        }
        retireStatGenes(child);
    }

    /**
     * Inspection requires a supported, living animal in the player's level, within 6 blocks
     * (squared distance 36), at a position GardenService allows.
     */
    public static boolean mayInspect(ServerPlayer player, Animal animal) {
        return supports(animal) && animal.isAlive() && animal.level() == player.level()
                && player.distanceToSqr(animal) <= 36.0D && GardenService.allowed(player, animal.blockPosition());
    }

    /**
     * Adds an ownership check on top of inspection. A horse-type animal with an owner reference
     * answers only to that owner, and its keeper is ignored. Any other animal accepts its keeper,
     * or any player when no keeper is set.
     */
    private static boolean manage(ServerPlayer player, Animal animal) {
        HusbandryData data = HusbandryData.of(animal);
        return mayInspect(player, animal) && (animal instanceof AbstractHorse horse && horse.getOwnerReference() != null
                ? horse.getOwnerReference().getUUID().equals(player.getUUID())
                : data.keeper == null || data.keeper.equals(player.getUUID()));
    }

    /**
     * Builds a multi-line report in this order: name, first 8 UUID characters and generation,
     * appearance and selection state, then either both parents or a founder line, then the keeper.
     * The stable line, with its readiness and current activity, appears only when a stable is set.
     */
    public static Component pedigree(Animal animal) {
        HusbandryData data = HusbandryData.of(animal);
        MutableComponent out = Component.empty()
                .append(text("pedigree", animal.getName(), animal.getStringUUID().substring(0, 8), data.generation)).append("\n")
                .append(text("appearance", HusbandryAppearance.label(animal), text(data.preferred ? "selected" : "natural"))).append("\n");
        // Parent lines are shown only when both parent UUIDs are present. A stored empty name is
        // shown as the "unnamed" text.
        if (data.first != null && data.second != null) {
            out.append(text("parent", 1, data.firstName.isEmpty() ? text("unnamed") : Component.literal(data.firstName), data.first.toString().substring(0, 8), HusbandryAppearance.word(data.firstLook))).append("\n")
                    .append(text("parent", 2, data.secondName.isEmpty() ? text("unnamed") : Component.literal(data.secondName), data.second.toString().substring(0, 8), HusbandryAppearance.word(data.secondLook)));
        } else out.append(text("founder"));
        out.append("\n").append(text("management", data.keeper == null ? text("unassigned") : Component.literal(data.keeper.toString().substring(0, 8))));
        if (data.stable != null) out.append("\n").append(text("home", data.stable.pos().getX(), data.stable.pos().getY(), data.stable.pos().getZ(), text(StableEnvironment.valid(animal) ? "ready" : "unavailable"))).append("\n").append(text("activity", text("activity." + data.activity)));
        return out.append("\n").append(text("no_stats"));
    }

    /**
     * Returns null unless the main hand holds a brush aimed at a supported Animal. Without
     * sneaking, any player who may inspect gets the pedigree. With sneaking, the offhand item
     * chooses a management action, and only a manager may go on.
     */
    public static InteractionResult interact(ServerPlayer player, Entity target, InteractionHand hand) {
        ItemStack brush = player.getItemInHand(hand);
        if (hand != InteractionHand.MAIN_HAND || !brush.is(Items.BRUSH) || !(target instanceof Animal animal) || !supports(animal)) return null;
        if (!mayInspect(player, animal)) return InteractionResult.FAIL;
        HusbandryData data = HusbandryData.of(animal);
        ItemStack offhand = player.getOffhandItem();
        if (!player.isShiftKeyDown()) {
            // A blank book in the offhand is reduced by one and a written copy of the pedigree is
            // given in its place. Otherwise the pedigree is sent to chat.
            if (offhand.is(Items.BOOK) && ArtService.blank(offhand)) {
                ItemStack book = LibraryDocuments.book(LibraryDocuments.plain(player, text("book_title")), player.getName().getString(),
                        LibraryDocuments.pages(LibraryDocuments.plain(player, pedigree(animal))), 0);
                offhand.shrink(1);
                BotanyInteractions.give(player, book);
            } else player.sendSystemMessage(pedigree(animal));
            player.sendSystemMessage(text("controls"));
            return InteractionResult.SUCCESS;
        }
        if (!manage(player, animal)) {
            player.sendSystemMessage(text("owner_only"));
            return InteractionResult.FAIL;
        }
        // A stick releases the animal by clearing its keeper, stable and appearance preference
        // together.
        if (offhand.is(Items.STICK)) {
            data.keeper = null;
            data.stable = null;
            data.preferred = false;
            player.sendSystemMessage(text("released"));
            return InteractionResult.SUCCESS;
        }
        if (offhand.is(Items.LEAD)) {
            CompoundTag tag = brush.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
            // The brush's stored selection must name this player, this player's current dimension
            // and a position. If it does not, the player is asked to select a stable, and the call
            // returns SUCCESS rather than FAIL.
            if (!tag.getStringOr("forest_stable_keeper", "").equals(player.getStringUUID()) || !tag.getStringOr("forest_stable_dimension", "").equals(player.level().dimension().identifier().toString()) || !tag.contains("forest_stable_pos")) {
                player.sendSystemMessage(text("select_stable"));
                return InteractionResult.SUCCESS;
            }
            BlockPos root = BlockPos.of(tag.getLongOr("forest_stable_pos", 0L));
            // The stored stable is checked again at assignment time. It must still be allowed for
            // the player, still report ready, and lie within 12 blocks of the animal (squared
            // distance 144).
            if (!GardenService.allowed(player, root) || !StableEnvironment.missing(player.level(), root).equals("ready") || animal.blockPosition().distSqr(root) > 144.0D) {
                player.sendSystemMessage(text("stable_near")); return InteractionResult.FAIL;
            }
            data.keeper = player.getUUID();
            data.stable = GlobalPos.of(player.level().dimension(), root);
            player.sendSystemMessage(text("assigned"));
            return InteractionResult.SUCCESS;
        }
        // With an empty offhand, an animal that has a selectable variant toggles its appearance
        // preference, and the player is also set as its keeper.
        if (offhand.isEmpty()) {
            if (!HusbandryAppearance.selectable(animal)) {
                player.sendSystemMessage(text("no_variant"));
                return InteractionResult.SUCCESS;
            }
            data.keeper = player.getUUID();
            data.preferred = !data.preferred;
            player.sendSystemMessage(text("selection", text(data.preferred ? "selected" : "natural")));
            return InteractionResult.SUCCESS;
        }
        // Any other offhand item only repeats the control help.
        player.sendSystemMessage(text("controls"));
        return InteractionResult.SUCCESS;
    }

    /**
     * Returns null unless a main-hand brush targets a hay block. It always reports the first
     * missing stable requirement, but stores a selection only when the player is sneaking and the
     * stable is ready.
     */
    public static InteractionResult block(ServerPlayer player, ItemStack held, InteractionHand hand, BlockHitResult hit) {
        if (hand != InteractionHand.MAIN_HAND || !held.is(Items.BRUSH) || !player.level().getBlockState(hit.getBlockPos()).is(Blocks.HAY_BLOCK)) return null;
        BlockPos pos = hit.getBlockPos();
        if (!GardenService.allowed(player, pos)) return InteractionResult.FAIL;
        String missing = StableEnvironment.missing(player.level(), pos);
        player.sendSystemMessage(text("stable_status", text("need." + missing)));
        if (!player.isShiftKeyDown() || !missing.equals("ready")) {
            player.sendSystemMessage(text("stable_plan"));
            return InteractionResult.SUCCESS;
        }
        // Every block in the 5x4x5 box around the hay, from the hay's level up 3 blocks (100
        // positions), must be allowed for the player. If any is not, the call fails and nothing is
        // stored on the brush.
        for (BlockPos around : BlockPos.betweenClosed(pos.offset(-2, 0, -2), pos.offset(2, 3, 2))) if (!GardenService.allowed(player, around)) return InteractionResult.FAIL;
        // Remember the selected stable on the brush for a later lead assignment.
        CustomData.update(DataComponents.CUSTOM_DATA, held, tag -> {
            tag.putString("forest_stable_keeper", player.getStringUUID());
            tag.putString("forest_stable_dimension", player.level().dimension().identifier().toString());
            tag.putLong("forest_stable_pos", pos.asLong());
        });
        player.sendSystemMessage(text("stable_selected"));
        return InteractionResult.SUCCESS;
    }

    private HusbandryService() {
    }
}
