/*
 * Runs a per-player quest whose progress lives in an IllagerState dossier keyed by UUID; each step
 * checks range, place and order, then stores a changed copy with put. The player pays a book to
 * document a chest in a pillager outpost (kind 0, bit 0) and in a mansion (kind 1, bit 1), then
 * picks route 0 or 1. Route 0 ends by marking a caged allay at a documented site and leading it
 * away. Route 1 ends by arming a village bell and winning a raid there. Claiming at a lectern pays
 * a book for a report, a banner and supplies, and sneaking with a book item on a lectern, bell or
 * site chest opens IllagerMenu.
 */
package dev.braritec.rpg.industry.illager;

import dev.braritec.rpg.industry.allay.AllayService;
import dev.braritec.rpg.industry.archaeology.ExcavationService;
import dev.braritec.rpg.industry.art.ArtService;
import dev.braritec.rpg.industry.botany.BotanyInteractions;
import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.pets.PetService;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BannerPattern;
import net.minecraft.world.level.block.entity.BannerPatternLayers;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;

public final class IllagerService {
    public static final String RAID_ORIGIN = "forest_raid_origin";
    public static final String RESCUED = "forest_illager_rescued";

    public static MutableComponent text(String path, Object... args) {
        return Component.translatable("illager.braritec_rpg." + path, args);
    }

    public static IllagerState state(ServerPlayer player) {
        return IllagerState.get(player.level().getServer());
    }

    public static IllagerState.Dossier dossier(ServerPlayer player) {
        return state(player).get(player.getUUID());
    }

    /**
     * Within 8 blocks of the block's center (64 is 8 squared), and also allowed by
     * PetService.access there.
     */
    public static boolean access(ServerPlayer player, BlockPos position) {
        return position.distToCenterSqr(player.position()) <= 64.0D && PetService.access(player, position);
    }

    public static String dimension(ServerPlayer player) {
        return player.level().dimension().identifier().toString();
    }

    /**
     * Returns INVALID_START for unloaded chunks, so the lookup only runs on loaded terrain; names
     * resolve in the default namespace.
     */
    private static StructureStart structure(ServerLevel level, BlockPos position, String name) {
        if (!level.hasChunkAt(position)) {
            return StructureStart.INVALID_START;
        }
        ResourceKey<Structure> key = ResourceKey.create(Registries.STRUCTURE, Identifier.withDefaultNamespace(name));
        return level.structureManager().getStructureWithPieceAt(position, holder -> holder.is(key));
    }

    /**
     * Gives 0 inside an outpost piece and 1 inside a mansion piece, checking the outpost first; -1
     * covers no access, unloaded chunks and everywhere else.
     */
    public static int site(ServerPlayer player, BlockPos position) {
        if (!access(player, position)) {
            return -1;
        }
        if (structure(player.level(), position, "pillager_outpost").isValid()) {
            return 0;
        }
        if (structure(player.level(), position, "mansion").isValid()) {
            return 1;
        }
        return -1;
    }

    public static void open(ServerPlayer player, BlockPos position) {
        player.openMenu(new SimpleMenuProvider((id, inventory, ignored) -> new IllagerMenu(id, inventory, player, position), text("title")));
    }

    /**
     * Null means the click is not this feature's: off hand, not sneaking, a held item
     * ExcavationService.book rejects, an unloaded block, or a block that is not a lectern, a bell
     * or a chest at a site.
     */
    public static InteractionResult block(ServerPlayer player, ItemStack held, InteractionHand hand, BlockHitResult hit) {
        if (hand != InteractionHand.MAIN_HAND || !player.isShiftKeyDown() || !ExcavationService.book(held)) {
            return null;
        }
        BlockPos position = hit.getBlockPos();
        if (!player.level().hasChunkAt(position)) {
            return null;
        }
        BlockState state = player.level().getBlockState(position);
        if (!state.is(Blocks.LECTERN) && !state.is(Blocks.BELL)
                && (!(player.level().getBlockEntity(position) instanceof ChestBlockEntity) || site(player, position) < 0)) {
            return null;
        }
        // Only lecterns and bells reach this out of range, since a site chest already passed
        // access inside site.
        if (!access(player, position)) {
            return InteractionResult.FAIL;
        }
        open(player, position);
        return InteractionResult.SUCCESS;
    }

    public static boolean document(ServerPlayer player, BlockPos position) {
        if (!access(player, position) || !(player.level().getBlockEntity(position) instanceof ChestBlockEntity)) {
            return false;
        }
        int kind = site(player, position);
        if (kind < 0) {
            return false;
        }
        IllagerState.Dossier dossier = dossier(player);
        // Refuses after the reward, and refuses the same kind at the very chest already stored;
        // the same kind at another chest goes through with the new position.
        if (dossier.rewarded() || ((dossier.documents() & (1 << kind)) != 0
                && (kind == 0 ? dossier.outpost() : dossier.mansion()) == position.asLong())) {
            return false;
        }
        // Every document must share the dimension of the first; with no documents yet, any
        // dimension starts the dossier.
        if (dossier.documents() != 0 && !dossier.dimension().equals(dimension(player))) {
            return false;
        }
        // Payment comes before any state change, so a failed payment leaves the dossier untouched.
        if (!ArtService.payBlank(player, Map.of(Items.BOOK, 1))) {
            return false;
        }
        IllagerState.Dossier next = dossier.document(kind, dimension(player), position.asLong());
        state(player).put(player.getUUID(), next);
        // The book is built from the updated dossier, so its coordinates are those of the chest
        // just documented.
        BotanyInteractions.give(player, documentBook(player, kind, next));
        player.sendSystemMessage(text("documented", text("site." + kind)));
        return true;
    }

    public static ItemStack documentBook(ServerPlayer player, int kind, IllagerState.Dossier dossier) {
        BlockPos chest = BlockPos.of(kind == 0 ? dossier.outpost() : dossier.mansion());
        String body = LibraryDocuments.plain(player, text("document." + kind)) + "\n\n"
                + chest.toShortString() + "\n\n" + LibraryDocuments.plain(player, text("clue." + kind))
                + "\n\n" + LibraryDocuments.plain(player, text("connection"));
        return LibraryDocuments.book(LibraryDocuments.plain(player, text("document." + kind)), player.getName().getString(), LibraryDocuments.pages(body), 0);
    }

    public static boolean choose(ServerPlayer player, BlockPos position, int route) {
        // Only routes 0 and 1 pass; until the reward, the route may be switched any number of
        // times.
        if (route < 0 || route > 1 || !access(player, position) || dossier(player).rewarded()) {
            return false;
        }
        state(player).put(player.getUUID(), dossier(player).route(route));
        return true;
    }

    /**
     * Counts iron bars and fences in loaded chunks within a 7 by 4 by 7 box (x and z from -3 to 3,
     * y from -1 to 2), 196 positions; four or more make a cage.
     */
    private static boolean cage(ServerPlayer player, BlockPos position) {
        int bars = 0;
        for (BlockPos nearby : BlockPos.betweenClosed(position.offset(-3, -1, -3), position.offset(3, 2, 3))) {
            if (player.level().hasChunkAt(nearby)) {
                BlockState state = player.level().getBlockState(nearby);
                if (state.is(Blocks.IRON_BARS) || state.is(BlockTags.FENCES)) {
                    bars++;
                }
            }
        }
        return bars >= 4;
    }

    /**
     * False only when this is not a sneaking main-hand book use on an allay; every other outcome
     * sends a message and returns true, even a refusal.
     */
    public static boolean interact(ServerPlayer player, Entity entity, InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND || !player.isShiftKeyDown()
                || !ExcavationService.book(player.getMainHandItem()) || !(entity instanceof Allay allay)) {
            return false;
        }
        // Alive, allowed by access, within 6 blocks (36 squared) and in line of sight.
        if (!allay.isAlive() || !access(player, allay.blockPosition()) || player.distanceToSqr(allay) > 36.0D || !player.hasLineOfSight(allay)) {
            player.sendSystemMessage(text("denied"));
            return true;
        }
        IllagerState.Dossier dossier = dossier(player);
        if (dossier.rewarded() || dossier.rescued()) {
            player.sendSystemMessage(text("rescue.done"));
            return true;
        }
        if (dossier.documents() == 0 || !dossier.dimension().equals(dimension(player))) {
            player.sendSystemMessage(text("documents_first"));
            return true;
        }
        // The tag added on rescue keeps an allay from being rescued again by anyone.
        if (allay.entityTags().contains(RESCUED)) {
            player.sendSystemMessage(text("rescue.used"));
            return true;
        }
        // Second stage for the recorded captive: AllayService.owned must accept it, it must stand
        // at least 24 blocks (576 squared) from the stored origin, and it must be outside any
        // outpost or mansion.
        if (dossier.captive().equals(allay.getStringUUID())) {
            if (!AllayService.owned(player, allay) || allay.blockPosition().distSqr(BlockPos.of(dossier.origin())) < 576.0D
                    || site(player, allay.blockPosition()) >= 0) {
                player.sendSystemMessage(text("rescue.lead"));
                return true;
            }
            allay.addTag(RESCUED);
            state(player).put(player.getUUID(), dossier.rescuedNow());
            player.sendSystemMessage(text("rescue.success"));
            return true;
        }
        // First stage: the allay must be caged at a site whose kind is documented, with no liked
        // player and not configured by AllayService.
        int kind = site(player, allay.blockPosition());
        if (kind < 0 || (dossier.documents() & (1 << kind)) == 0 || allay.getBrain().getMemory(MemoryModuleType.LIKED_PLAYER).isPresent()
                || AllayService.configured(allay) || !cage(player, allay.blockPosition())) {
            player.sendSystemMessage(text("rescue.captive"));
            return true;
        }
        long chest = kind == 0 ? dossier.outpost() : dossier.mansion();
        StructureStart current = structure(player.level(), allay.blockPosition(), kind == 0 ? "pillager_outpost" : "mansion");
        // The structure around the allay must contain the documented chest, so an allay at a
        // different structure of that kind is refused.
        if (!current.isValid() || !current.getBoundingBox().isInside(BlockPos.of(chest))) {
            player.sendSystemMessage(text("rescue.other"));
            return true;
        }
        state(player).put(player.getUUID(), dossier.captive(allay.getUUID(), allay.blockPosition().asLong()));
        player.sendSystemMessage(text("rescue.lead"));
        return true;
    }

    public static boolean watch(ServerPlayer player, BlockPos position) {
        IllagerState.Dossier dossier = dossier(player);
        // A mask of 3 means both sites are documented; the bell must also be in a village, in the
        // dossier's dimension. The chosen route is not checked.
        if (!access(player, position) || dossier.documents() != 3 || !dossier.dimension().equals(dimension(player))
                || dossier.rewarded() || !player.level().getBlockState(position).is(Blocks.BELL) || !player.level().isVillage(position)) {
            player.sendSystemMessage(text("watch.need"));
            return false;
        }
        Raid raid = player.level().getRaidAt(position);
        if (raid != null && raid.isVictory()) {
            player.sendSystemMessage(text("watch.early"));
            return false;
        }
        // Needs at least one living villager within 32 blocks of the bell.
        if (player.level().getEntitiesOfClass(Villager.class, new AABB(position).inflate(32.0D), Entity::isAlive).isEmpty()) {
            player.sendSystemMessage(text("watch.need"));
            return false;
        }
        state(player).put(player.getUUID(), dossier.watchAt(position.asLong()));
        player.sendSystemMessage(text("watch.ready"));
        return true;
    }

    public static void victory(ServerLevel level, Raid raid, Set<UUID> heroes) {
        if (!raid.isVictory()) {
            return;
        }
        for (ServerPlayer player : level.players()) {
            IllagerState.Dossier dossier = dossier(player);
            BlockPos site = BlockPos.of(dossier.bell());
            // Both checks compare squared distances with 9216, so the bell must be within 96
            // blocks of the raid center and the player within 96 blocks of the bell. A bell at
            // 0,64,0 and a center at 90,64,30 give 8100+900=9000 and pass.
            if (dossier.watch() && !dossier.defended() && !dossier.rewarded() && dossier.documents() == 3
                    && dossier.dimension().equals(dimension(player)) && heroes.contains(player.getUUID())
                    && site.distSqr(raid.getCenter()) <= 9216.0D && site.distToCenterSqr(player.position()) <= 9216.0D
                    && PetService.access(player, player.blockPosition())) {
                state(player).put(player.getUUID(), dossier.defendedNow());
                player.sendSystemMessage(text("watch.success"));
            }
        }
    }

    public static boolean claim(ServerPlayer player, BlockPos position) {
        IllagerState.Dossier dossier = dossier(player);
        // Only at a lectern in range, once ready() holds and before any reward.
        if (!access(player, position) || !player.level().getBlockState(position).is(Blocks.LECTERN)
                || !dossier.ready() || dossier.rewarded()) {
            player.sendSystemMessage(text("claim.need"));
            return false;
        }
        if (!ArtService.payBlank(player, Map.of(Items.BOOK, 1))) {
            return false;
        }
        // The reward flag is saved before any item is handed out.
        state(player).put(player.getUUID(), dossier.rewardedNow());
        ItemStack note = report(player);
        BotanyInteractions.give(player, note);
        // White banner with a black border plus a light blue flower for route 0, or a straight
        // cross otherwise.
        ItemStack banner = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace("white_banner")));
        Registry<BannerPattern> patterns = player.registryAccess().lookupOrThrow(Registries.BANNER_PATTERN);
        banner.set(DataComponents.BANNER_PATTERNS, new BannerPatternLayers.Builder()
                .add(patterns.getOrThrow(ResourceKey.create(Registries.BANNER_PATTERN, Identifier.withDefaultNamespace("border"))), DyeColor.BLACK)
                .add(patterns.getOrThrow(ResourceKey.create(Registries.BANNER_PATTERN, Identifier.withDefaultNamespace(dossier.route() == 0 ? "flower" : "straight_cross"))), DyeColor.LIGHT_BLUE)
                .build());
        banner.set(DataComponents.CUSTOM_NAME, text("banner." + dossier.route()));
        BotanyInteractions.give(player, banner);
        BotanyInteractions.give(player, new ItemStack(Items.BREAD, 8));
        BotanyInteractions.give(player, new ItemStack(Items.TORCH, 16));
        player.sendSystemMessage(text("claim.success"));
        return true;
    }

    /**
     * Rebuilt from the current dossier each time, so copies match the claimed report, ending
     * included.
     */
    public static ItemStack report(ServerPlayer player) {
        IllagerState.Dossier dossier = dossier(player);
        String body = LibraryDocuments.plain(player, text("connection")) + "\n\n"
                + LibraryDocuments.plain(player, text("clue.0")) + "\n\n"
                + LibraryDocuments.plain(player, text("clue.1")) + "\n\n"
                + LibraryDocuments.plain(player, text("ending." + dossier.route()));
        return LibraryDocuments.book(LibraryDocuments.plain(player, text("title")), player.getName().getString(), LibraryDocuments.pages(body), 0);
    }

    public static boolean copy(ServerPlayer player, BlockPos position) {
        if (!access(player, position) || !dossier(player).rewarded()
                || !ArtService.payBlank(player, Map.of(Items.BOOK, 1))) {
            return false;
        }
        BotanyInteractions.give(player, report(player));
        return true;
    }

    public static Component journal(ServerPlayer player) {
        IllagerState.Dossier dossier = dossier(player);
        MutableComponent result = text("journal.heading").withStyle(ChatFormatting.GOLD);
        // bitCount turns the mask into 0 to 2 documented sites; with only the outpost (mask 1) it
        // shows 1.
        result.append("\n").append(text("journal.status", Integer.bitCount(dossier.documents()),
                text(dossier.route() < 0 ? "route.none" : "route." + dossier.route()),
                text(dossier.rewarded() ? "done" : dossier.ready() ? "ready" : "pending")));
        // Hints the first unmet step: documents, then route, then the rescue or watch for that
        // route, else the claim prompt.
        result.append("\n").append(text(dossier.documents() != 3 ? "journal.documents"
                : dossier.route() < 0 ? "journal.choose"
                : dossier.route() == 0 && !dossier.rescued() ? "rescue.lead"
                : dossier.route() == 1 && !dossier.defended() ? "watch.ready" : "claim.need"));
        return result;
    }

    private IllagerService() {
    }
}
