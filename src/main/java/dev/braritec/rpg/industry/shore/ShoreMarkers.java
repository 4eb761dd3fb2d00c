/*
 * Handles a brush used in the main hand on mossy cobblestone, and picks an action from sneaking
 * and the off-hand item. Sneaking with a stick clears stations; sand, lily pad or clay ball
 * registers a habitat station; a white banner trades dyes for a patterned banner. Not sneaking
 * with a book writes a journal book. Anything else reports the survey. Player progress is read and
 * written as a ShoreState.Entry through ShoreStudy.state, and ShoreHabitat supplies the survey and
 * the area permission check.
 */
package dev.braritec.rpg.industry.shore;

import dev.braritec.rpg.industry.art.ArtService;
import dev.braritec.rpg.industry.botany.BotanyInteractions;
import dev.braritec.rpg.industry.heraldry.HeraldryCatalog;
import dev.braritec.rpg.industry.library.LibraryDocuments;

import java.util.ArrayList;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BannerPattern;
import net.minecraft.world.level.block.entity.BannerPatternLayers;
import net.minecraft.world.phys.BlockHitResult;

public final class ShoreMarkers {
    /**
     * Builds a white banner with four pattern layers taken from row kind of both tables, so kind
     * must be 0 to 2. getOrThrow throws if a pattern id is absent from the registry.
     */
    public static ItemStack banner(ServerPlayer player, int kind) {
        Registry<BannerPattern> reg = player.registryAccess().lookupOrThrow(Registries.BANNER_PATTERN);
        var builder = new BannerPatternLayers.Builder();
        String[][] motifs = {
                {"stripe_bottom", "circle", "rhombus", "border"},
                {"stripe_bottom", "cross", "circle", "border"},
                {"stripe_bottom", "stripe_middle", "circle", "border"}
        };
        DyeColor[][] colors = {
                { DyeColor.BLUE, DyeColor.GREEN, DyeColor.LIME, DyeColor.BROWN },
                { DyeColor.CYAN, DyeColor.LIME, DyeColor.GREEN, DyeColor.BROWN },
                { DyeColor.LIGHT_BLUE, DyeColor.PINK, DyeColor.MAGENTA, DyeColor.BROWN }
        };
        for (int i = 0; i < 4; i++)
            builder.add(reg.getOrThrow(ResourceKey.create(Registries.BANNER_PATTERN,
                    Identifier.withDefaultNamespace(motifs[kind][i]))), colors[kind][i]);
        ItemStack result = new ItemStack(HeraldryCatalog.item("white_banner"));
        result.set(DataComponents.BANNER_PATTERNS, builder.build());
        result.set(DataComponents.CUSTOM_NAME, ShoreStudy.text("banner." + kind));
        return result;
    }

    /**
     * Works in two passes: it first finds one matching stack for each of the two dyes, and only
     * then shrinks them. If the second dye is missing, the first is not taken. The message names
     * both dyes whichever one is missing.
     */
    private static boolean payDyes(ServerPlayer player, int kind) {
        Item[][] dyes = {
                { HeraldryCatalog.item("green_dye"), HeraldryCatalog.item("blue_dye") },
                { HeraldryCatalog.item("lime_dye"), HeraldryCatalog.item("cyan_dye") },
                { HeraldryCatalog.item("pink_dye"), HeraldryCatalog.item("light_blue_dye") }
        };
        ArrayList<Integer> slots = new ArrayList<>();
        for (Item dye : dyes[kind]) {
            int found = -1;
            for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                var item = player.getInventory().getItem(i);
                if (item.is(dye) && ArtService.blank(item)) {
                    found = i;
                    break;
                }
            }
            if (found < 0) {
                player.sendSystemMessage(ShoreStudy.text("dye_cost",
                        dyes[kind][0].getDefaultInstance().getHoverName(),
                        dyes[kind][1].getDefaultInstance().getHoverName()));
                return false;
            }
            slots.add(found);
        }
        for (int slot : slots) player.getInventory().getItem(slot).shrink(1);
        player.getInventory().setChanged();
        return true;
    }

    /**
     * Returns null rather than a result for any click that is not a main-hand brush on mossy
     * cobblestone.
     */
    public static InteractionResult use(ServerPlayer player, ItemStack held,
                                        InteractionHand hand, BlockHitResult hit) {
        if (hand != InteractionHand.MAIN_HAND || !held.is(Items.BRUSH)
                || !player.level().getBlockState(hit.getBlockPos()).is(Blocks.MOSSY_COBBLESTONE)) return null;
        BlockPos pos = hit.getBlockPos();
        // A squared distance above 64 means the player is more than 8 blocks away.
        if (player.blockPosition().distSqr(pos) > 64) return InteractionResult.FAIL;
        // Both the clicked block and every block in its surveyed area must pass access checks.
        if (!ShoreStudy.access(player, pos) || !ShoreHabitat.permitted(player, pos)) return InteractionResult.FAIL;
        ItemStack offhand = player.getOffhandItem();
        // The survey is taken once up front because the station branch, the banner branch and the
        // fallback report all use it.
        var survey = ShoreHabitat.survey(player.level(), pos);
        var entry = ShoreStudy.state(player).entry(player.getUUID());
        if (player.isShiftKeyDown()) {
            if (offhand.is(Items.STICK)) {
                // Drops all three stations and every visited bit but keeps the observed bits.
                ShoreStudy.state(player).update(player.getUUID(), new ShoreState.Entry(
                        entry.observed(), 0, Optional.empty(), Optional.empty(), Optional.empty()));
                player.sendSystemMessage(ShoreStudy.text("route_cleared"));
                return InteractionResult.SUCCESS;
            }
            int kind = offhand.is(Items.SAND) ? 0 : offhand.is(Items.LILY_PAD) ? 1
                    : offhand.is(Items.CLAY_BALL) ? 2 : -1;
            // A non-blank off-hand item matches no branch and falls through to the report.
            if (kind >= 0 && ArtService.blank(offhand)) {
                if (!survey.fits(kind)) {
                    player.sendSystemMessage(ShoreStudy.text("habitat_need." + kind));
                    return InteractionResult.SUCCESS;
                }
                // Every station of another kind must be in this dimension and at least 24 blocks
                // away (squared 576). For example, one 20 blocks off gives 400 and is refused. A
                // station in another dimension always refuses. The same kind's old station is not
                // checked, because withStation replaces it.
                for (int other = 0; other < 3; other++) if (other != kind) {
                    var taken = entry.station(other).orElse(null);
                    if (taken != null && (!taken.dimension().equals(player.level().dimension())
                            || taken.pos().distSqr(pos) < 24 * 24L)) {
                        player.sendSystemMessage(ShoreStudy.text("separate"));
                        return InteractionResult.FAIL;
                    }
                }
                ShoreStudy.state(player).update(player.getUUID(),
                        entry.withStation(kind, GlobalPos.of(player.level().dimension(), pos)));
                player.sendSystemMessage(ShoreStudy.text("station_added", ShoreStudy.text("habitat." + kind)));
                return InteractionResult.SUCCESS;
            }
            if (offhand.is(HeraldryCatalog.item("white_banner")) && ArtService.blank(offhand)) {
                // Only a block that is already this player's station of kind k in this dimension
                // can decorate a banner. If no station matches, control falls through to the
                // report.
                for (int k = 0; k < 3; k++) if (entry.station(k)
                        .filter(s -> s.dimension().equals(player.level().dimension()) && s.pos().equals(pos))
                        .isPresent()) {
                    // The habitat must still fit at decoration time, not just at registration, and
                    // the kind's required observations must be unlocked.
                    if (!survey.fits(k) || !entry.unlocked(k)) {
                        player.sendSystemMessage(ShoreStudy.text("unlock_need." + k));
                        return InteractionResult.SUCCESS;
                    }
                    ItemStack made = banner(player, k);
                    // Dyes are paid before the white banner is shrunk, so a failed payment leaves
                    // the banner in hand.
                    if (!payDyes(player, k)) return InteractionResult.SUCCESS;
                    offhand.shrink(1);
                    BotanyInteractions.give(player, made);
                    player.sendSystemMessage(ShoreStudy.text("decorated"));
                    return InteractionResult.SUCCESS;
                }
            }
        } else if (offhand.is(Items.BOOK) && ArtService.blank(offhand)) {
            // The journal text is rendered through LibraryDocuments, signed with the player's
            // name, and replaces one blank book.
            ItemStack book = LibraryDocuments.book(
                    LibraryDocuments.plain(player, ShoreStudy.text("book_title")),
                    player.getName().getString(),
                    LibraryDocuments.pages(LibraryDocuments.plain(player, ShoreStudy.journal(player))), 0);
            offhand.shrink(1);
            BotanyInteractions.give(player, book);
            return InteractionResult.SUCCESS;
        }
        // Reached on any sneaking click that no branch handled and on any plain click without a
        // blank book.
        player.sendSystemMessage(ShoreStudy.text("survey", survey.water(), survey.sand(), survey.bank(),
                survey.plants(), survey.clay(), survey.moss(), survey.shade()));
        player.sendSystemMessage(ShoreStudy.journal(player));
        player.sendSystemMessage(ShoreStudy.text("controls"));
        return InteractionResult.SUCCESS;
    }

    private ShoreMarkers() {}
}
