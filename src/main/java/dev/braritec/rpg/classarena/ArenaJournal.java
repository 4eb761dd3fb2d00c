/*
 * Keeps a per-player escrow on disk of the player's saved data, item cooldowns and attribute
 * state, taken on entering a mode, and uses it to put the player back. The constructor loads every
 * escrow left in the mode's folder, so players still in escrow after a crash show up in pending.
 * Capture writes the file before adding the entry to memory. Restore deletes the file only after
 * the player's saved data reads back equal to the snapshot. While an entry exists, saveOverride
 * hands out the snapshot in place of live data.
 */
package dev.braritec.rpg.classarena;

import dev.braritec.rpg.classarena.mixin.ArenaPlayerListAccess;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.Vec3;

/** Per-player escrow allowing a clean-state server to recover after a crash. */
public final class ArenaJournal {
    /**
     * original is the full saved player tag; file is where this entry is persisted, one file per
     * player named by UUID.
     */
    public record Entry(UUID player, UUID match, CompoundTag original, CompoundTag cooldowns, CompoundTag attributes, Path file) {}
    /**
     * In-memory mirror of the escrow files, keyed by player UUID, with at most one entry per
     * player.
     */
    private final Map<UUID, Entry> entries = new HashMap<>();
    private final Path directory;

    public ArenaJournal(MinecraftServer server) throws IOException {
        this(server, "class-arena");
    }

    public ArenaJournal(MinecraftServer server, String mode) throws IOException {
        // Only the listed mode names are accepted, and each uses its own escrow folder.
        if (!Set.of("class-arena", "tnt-run", "tutorial", "adventures", "sky-islands", "prison", "seasons").contains(mode)) throw new IllegalArgumentException("Unsupported arena escrow");
        directory = server.getWorldPath(LevelResource.ROOT).resolve(mode + "/escrow");
        Files.createDirectories(directory);
        try (java.util.stream.Stream<Path> files = Files.list(directory)) {
            for (Path file : files.filter(p -> p.getFileName().toString().endsWith(".nbt")).toList()) {
                // Each file is read with a 16 MiB limit; a bad file aborts the whole load instead
                // of being skipped, so no escrow goes unnoticed.
                CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.create(16L * 1024 * 1024));
                // A missing player or match field makes UUID.fromString throw, aborting the load.
                UUID player = UUID.fromString(root.getStringOr("player", ""));
                // The file name must be exactly the player UUID plus .nbt and the schema 1, so a
                // renamed file is refused.
                if (!file.getFileName().toString().equals(player + ".nbt") || root.getIntOr("schema", 0) != 1) throw new IOException("Invalid class arena escrow " + file);
                CompoundTag original = root.getCompoundOrEmpty("original");
                if (original.isEmpty()) throw new IOException("Empty class arena escrow");
                entries.put(player, new Entry(player, UUID.fromString(root.getStringOr("match", "")), original, root.getCompoundOrEmpty("cooldowns"), root.getCompoundOrEmpty("attributes"), file));
            }
        }
    }

    public Entry get(UUID player) { return entries.get(player); }

    /** Replaces the stored original snapshot, keeping the captured cooldowns and attributes. */
    public void rebase(UUID player, CompoundTag prepared) throws IOException {
        // Throws NullPointerException if the player has no escrow; the file is rewritten before
        // the map, so a failed write keeps the old entry in memory.
        Entry old = java.util.Objects.requireNonNull(entries.get(player));
        CompoundTag root = new CompoundTag();
        root.putInt("schema", 1);
        root.putString("player", player.toString());
        root.putString("match", old.match().toString());
        root.put("original", prepared.copy());
        root.put("cooldowns", old.cooldowns());
        root.put("attributes", old.attributes());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        NbtIo.writeCompressed(root, out);
        // 8 MiB (8388608 bytes) bound on the compressed tag.
        if (out.size() > 8388608) throw new IOException("Season return profile exceeds escrow bound");
        ArenaFiles.atomic(old.file(), out.toByteArray());
        entries.put(player, new Entry(player, old.match(), prepared.copy(), old.cooldowns(), old.attributes(), old.file()));
    }

    public Collection<Entry> pending() { return List.copyOf(entries.values()); }

    public static boolean canCapture(ServerPlayer player) {
        return canCapture(player, player.inventoryMenu);
    }

    public static boolean canCapture(ServerPlayer player, net.minecraft.world.inventory.AbstractContainerMenu authoritative) {
        // Requires the player's own inventory to be the open menu, nothing held on the cursor,
        // menu slots 1 to 4 empty, no vehicle and nothing on either shoulder.
        return authoritative != null && player.containerMenu == authoritative && authoritative.getCarried().isEmpty()
                && player.inventoryMenu.getCarried().isEmpty() && java.util.stream.IntStream.rangeClosed(1, 4)
                .noneMatch(s -> !player.inventoryMenu.getSlot(s).getItem().isEmpty())
                && !player.isPassenger() && player.getShoulderEntityLeft().isEmpty() && player.getShoulderEntityRight().isEmpty();
    }

    public Entry capture(ServerPlayer player, UUID match) throws IOException {
        // A second capture before restore is refused, so the first snapshot is never replaced.
        if (entries.containsKey(player.getUUID())) throw new IllegalStateException("Outstanding arena escrow");
        if (!canCapture(player)) throw new IllegalStateException("Vacía el cursor y deja a tu montura y mascotas antes de entrar.");
        player.closeContainer();
        player.stopUsingItem();

        TagValueOutput playerData = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, player.registryAccess());
        player.saveWithoutId(playerData);
        CompoundTag original = playerData.buildResult();
        CompoundTag cooldowns = ((ArenaCooldownAccess) player.getCooldowns()).forestArenaCapture();
        CompoundTag root = new CompoundTag();
        root.putInt("schema", 1);
        root.putString("player", player.getStringUUID());
        root.putString("match", match.toString());
        root.put("original", original);
        root.put("cooldowns", cooldowns);
        root.put("attributes", ArenaNativeState.captureAttributes(player));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        NbtIo.writeCompressed(root, out);
        if (out.size() > 8388608) throw new IOException("Profile exceeds arena escrow bound");
        Path file = directory.resolve(player.getStringUUID() + ".nbt");
        // The file is written before the entry is added, so an oversize or failed write leaves no
        // in-memory escrow.
        ArenaFiles.atomic(file, out.toByteArray());
        Entry entry = new Entry(player.getUUID(), match, original, cooldowns, root.getCompoundOrEmpty("attributes"), file);
        entries.put(player.getUUID(), entry);
        return entry;
    }

    public void restore(ServerPlayer player, ArenaPlatform platform) throws IOException {
        Entry entry = entries.get(player.getUUID());
        // Without an escrow this returns without touching the player.
        if (entry == null) return;
        player.closeContainer();
        player.stopUsingItem();
        player.removeAllEffects();
        // Clear temporary combat items; the persisted original is loaded below.
        player.getInventory().clearContent();
        for (EquipmentSlot slot : EquipmentSlot.values()) player.setItemSlot(slot, ItemStack.EMPTY);
        player.inventoryMenu.setCarried(ItemStack.EMPTY);

        // A copy is loaded so entry.original stays unchanged for the comparison at the end.
        CompoundTag root = entry.original().copy();
        // A missing Dimension field falls back to the overworld; a dimension the server does not
        // have keeps the escrow.
        ResourceKey<Level> level = ResourceKey.create(Registries.DIMENSION, Identifier.parse(root.getStringOr("Dimension", "minecraft:overworld")));
        net.minecraft.server.level.ServerLevel destination = player.level().getServer().getLevel(level);
        if (destination == null) throw new IOException("Original player dimension missing; escrow retained");
        // Moving to the saved dimension first means load runs with the player already in that
        // level; the fixed point is replaced by the teleport after load.
        if (player.level() != destination && !player.teleportTo(destination, 0.5, 65.0, -18.5, java.util.Set.of(), 0.0F, 0.0F, false)) throw new IOException("Recovery teleport failed");

        TagValueInput input = TagValueInput.create(ProblemReporter.DISCARDING, player.registryAccess(), root);
        player.load(input);
        // Re-apply the loaded position and rotation through a regular teleport.
        player.teleportTo(destination, player.getX(), player.getY(), player.getZ(), java.util.Set.of(), player.getYRot(), player.getXRot(), false);
        player.setDeltaMovement(Vec3.ZERO);
        player.resetFallDistance();
        ((ArenaCooldownAccess) player.getCooldowns()).forestArenaRestore(entry.cooldowns());
        platform.resetTransientCombat(player);
        platform.afterRestore(player);
        // Attributes are restored after the platform hooks, so the escrowed values win over
        // anything those hooks set.
        ArenaNativeState.restoreAttributes(player, entry.attributes());
        player.inventoryMenu.broadcastFullState();
        player.onUpdateAbilities();
        // Save the player and read the file back; the escrow is only removed once it matches the original.
        ((ArenaPlayerListAccess) player.level().getServer().getPlayerList()).forestArenaSave(player);
        java.nio.file.Path saved = player.level().getServer().getWorldPath(LevelResource.PLAYER_DATA_DIR)
                .resolve(player.getStringUUID() + ".dat");
        CompoundTag confirmed = NbtIo.readCompressed(saved, NbtAccounter.create(16L * 1024 * 1024));
        // Any failure up to here, including this mismatch, throws with file and entry kept, so
        // restore can be retried.
        if (!confirmed.equals(entry.original())) throw new IOException("Player recovery save not confirmed; escrow retained");
        Files.delete(entry.file());
        entries.remove(player.getUUID());
    }

    /**
     * If Vanilla's periodic player-data save runs between capture and clean removal, it must not
     * persist temporary arena loadout. The journal supplies the exact original snapshot.
     */
    public CompoundTag saveOverride(ServerPlayer player, CompoundTag live) {
        Entry entry = entries.get(player.getUUID());
        // A copy is returned so callers can change it without touching the escrow.
        return entry == null ? live : entry.original().copy();
    }
}
