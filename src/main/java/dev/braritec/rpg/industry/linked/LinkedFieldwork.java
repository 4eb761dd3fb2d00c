/*
 * Keeps a per-player journal of fieldwork actions done inside the mod's linked biomes, and can
 * print it as a book. record writes one entry per biome and action pair into the profession
 * activity tag under "linked_fieldwork". Each entry stores position, dimension and game tick, and
 * the colony campaign and the player are told only on the first visit. print reads the same tag,
 * exchanges one book for a written journal and commits that inventory change.
 */
package dev.braritec.rpg.industry.linked;

import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.profession.ProfessionTransaction;
import dev.braritec.rpg.profession.ProfessionWork;
import dev.braritec.rpg.settlement.colony.ColonyCampaign;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;

public final class LinkedFieldwork {
    /**
     * Unknown actions and players the profession system rejects are ignored silently.
     */
    public static void record(ServerPlayer p, String action) {
        if (!ProfessionWork.ready() || ProfessionWork.invalid(p)
                || !java.util.Set.of("garden", "fishing", "observation", "signals", "workshop").contains(action)) {
            return;
        }
        var biome = p.level().getBiome(p.blockPosition()).unwrapKey()
                .map(k -> k.identifier().getPath())
                .orElse("");
        // The biome path must be "linked_" followed by a name in BIOMES; substring(7) removes that
        // seven-character prefix, so "linked_x" is looked up as "x".
        if (!biome.startsWith("linked_") || !LinkedCatalog.BIOMES.contains(biome.substring(7))) {
            return;
        }
        // The activity tag is copied, changed and then written back through store.
        var state = ProfessionWork.activity(p).copy();
        var journal = state.getCompoundOrEmpty("linked_fieldwork");
        var key = biome + ":" + action;
        // A pair already in the journal returns early, so campaign credit and the message happen
        // once per biome and action.
        if (journal.contains(key)) {
            return;
        }
        var evidence = new CompoundTag();
        evidence.putLong("position", p.blockPosition().asLong());
        evidence.putString("dimension", p.level().dimension().identifier().toString());
        evidence.putLong("tick", p.level().getGameTime());
        journal.put(key, evidence);
        state.put("linked_fieldwork", journal);
        ProfessionWork.store(p, ProfessionWork.data(p),
                state);
        ColonyCampaign.fieldwork(p, action);
        p.sendOverlayMessage(LinkedRuntime.text("recorded",
                Component.translatable("biome.braritec_rpg." + biome),
                LinkedRuntime.text("action." + action)));
    }

    /**
     * Returns false without committing when the player is invalid, has no book, has no journal
     * entries or has no room for the written book.
     */
    public static boolean print(ServerPlayer p) {
        if (!ProfessionWork.ready() || ProfessionWork.invalid(p)) {
            return false;
        }
        var inventory = ProfessionTransaction.inventory(p);
        if (!ProfessionTransaction.take(p, inventory, Items.BOOK, 1)) {
            return false;
        }
        var journal = ProfessionWork.activity(p).getCompoundOrEmpty("linked_fieldwork");
        var pages = new StringBuilder();
        // Entries are sorted by key, so they are grouped by biome, and capped at 56 to bound the
        // book's length.
        for (var key : journal.keySet().stream().sorted().limit(56).toList()) {
            var split = key.indexOf(':');
            // Keys without a colon cannot be split into biome and action and are skipped.
            if (split < 0) {
                continue;
            }
            pages.append(LibraryDocuments.plain(p, Component.translatable(
                    "biome.braritec_rpg." + key.substring(0, split)))).append(
                    " · ").append(LibraryDocuments.plain(p, LinkedRuntime.text("action." + key.substring(split + 1))))
                    .append("\n");
            var proof = journal.getCompoundOrEmpty(key);
            if (proof.contains("position")) {
                var q = BlockPos.of(proof.getLongOr("position", 0L));
                pages.append(LibraryDocuments.plain(p,
                        LinkedRuntime.text("record_point", q.getX(), q.getY(), q.getZ()))).append("\n");
            }
        }
        // Returns before commit, so the inventory change is never applied for an empty journal.
        if (pages.isEmpty()) {
            return false;
        }
        var book = LibraryDocuments.book(
                LibraryDocuments.plain(p, LinkedRuntime.text("fieldwork")), p.getName().getString(),
                LibraryDocuments.pages(pages.toString()), 0);
        if (!ProfessionTransaction.give(p, inventory, book)) {
            return false;
        }
        // Commit runs last, after both the book was taken and the journal was given.
        ProfessionTransaction.commit(p, inventory, ProfessionWork.data(p),
                ProfessionWork.activity(p));
        return true;
    }

    private LinkedFieldwork() {
    }
}
