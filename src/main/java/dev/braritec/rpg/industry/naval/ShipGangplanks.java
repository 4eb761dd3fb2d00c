/*
 * Runs a three-slab gangplank on a ship's hull. The player gets a time-limited Quote from preview,
 * and confirm then trades oak slabs and swaps the ship's gangplank cells inside an economy journal
 * transaction. The gangplank is also registered as an economic attachment, so the journal can
 * snapshot, restore and persist it. snapshot finds its ship through a thread-local that is set
 * only while confirm runs. Saved deck records are bound to the hull's id, owner, dimension and
 * base cells, and a record whose binding differs, or whose gangplank count is neither 0 nor 3, is
 * rejected.
 */
package dev.braritec.rpg.industry.naval;

import dev.braritec.rpg.companion.bond.BondLedger;
import dev.braritec.rpg.profession.ProfessionTransaction;
import dev.braritec.rpg.pvp.SurvivalCombat;
import dev.braritec.rpg.settlement.CivicRuntime;
import dev.braritec.rpg.settlement.exchange.EconomicAttachments;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;
import dev.braritec.rpg.settlement.exchange.EconomyRealm;
import dev.braritec.rpg.territory.TerritoryCompatibility;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class ShipGangplanks {
    /**
     * Captures the ship's identity, pose, deck revision and an expiry tick at preview time, so
     * confirm can refuse the quote if any of them has changed since.
     */
    public record Quote(ShipMenu menu, UUID ship, Vec3 position, float yaw, long revision, long until,
                        List<ShipLedger.Cell> cells, boolean retract) {
        /**
         * Copies the cells into an immutable list, so later changes to the caller's list cannot
         * alter a quote that has already been issued.
         */
        public Quote {
            cells = List.copyOf(cells);
        }
    }

    /**
     * Holds the ship id for snapshot: confirm sets it before entering the journal and removes it
     * in finally, so a snapshot outside that scope throws.
     */
    private static final ThreadLocal<UUID> SELECTED = new ThreadLocal<>();
    /**
     * Makes register idempotent; calls after the first return without adding the attachment again.
     */
    private static boolean registered;

    public static void register() {
        if (registered) return;
        registered = true;
        // The three callbacks are handed to the journal under the key "ship_decks": snapshot when
        // a transaction starts, restore to roll back, persist to checkpoint.
        EconomicAttachments.register("ship_decks", new EconomicAttachments.Part(
                ShipGangplanks::snapshot, ShipGangplanks::restore, ShipGangplanks::persist));
    }

    private static Path path(Path root, UUID id) {
        // For example, a ship id u resolves to root/decks/u.nbt.
        return root.resolve("decks").resolve(id + ".nbt");
    }

    /**
     * Builds the identity part of a deck record; base cells keep hull order and store a packed
     * position under "at" with a copied state, so a reordered or edited hull gives an unequal tag.
     */
    private static CompoundTag binding(ShipLedger.Ship ship) {
        CompoundTag out = new CompoundTag();
        out.putString("id", ship.id.toString());
        out.putString("owner", ship.owner.toString());
        out.putString("dimension", ship.dimension);
        ListTag cells = new ListTag();
        for (ShipLedger.Cell c : ship.cells) {
            CompoundTag row = new CompoundTag();
            row.putLong("at", c.local().asLong());
            row.put("state", c.state().copy());
            cells.add(row);
        }
        out.put("base", cells);
        return out;
    }

    /**
     * Stores gangplank cells under "local", unlike "at" in base, and copies every compound so the
     * record does not share tags with the live ship.
     */
    private static CompoundTag data(ShipLedger.Ship ship) {
        CompoundTag out = binding(ship);
        out.putInt("schema", 1);
        ListTag cells = new ListTag();
        for (ShipLedger.Cell c : ship.gangplank()) {
            CompoundTag row = new CompoundTag();
            row.putLong("local", c.local().asLong());
            row.put("state", c.state().copy());
            row.put("data", c.data().copy());
            row.put("replacement", c.replacement().copy());
            cells.add(row);
        }
        out.put("gangplank", cells);
        return out;
    }

    /**
     * Accepts only an empty or exactly three-entry gangplank list. A missing "local" decodes
     * Long.MIN_VALUE, and missing compounds become empty tags rather than errors.
     */
    private static List<ShipLedger.Cell> cells(CompoundTag out) {
        if (!(out.get("gangplank") instanceof ListTag list)
                || list.size() != 0 && list.size() != 3) {
            throw new IllegalArgumentException("Bound short deck record");
        }
        List<ShipLedger.Cell> cells = new ArrayList<>();
        for (int n = 0; n < list.size(); n++) {
            if (!(list.get(n) instanceof CompoundTag row)) {
                throw new IllegalArgumentException("Deck cell record");
            }
            cells.add(new ShipLedger.Cell(BlockPos.of(row.getLongOr("local", Long.MIN_VALUE)),
                    row.getCompoundOrEmpty("state"), row.getCompoundOrEmpty("data"),
                    row.getCompoundOrEmpty("replacement")));
        }
        return cells;
    }

    /**
     * Rebuilds the binding from the current ship and compares the four keys by tag equality, so a
     * record from another hull, owner, dimension or changed base is refused.
     */
    private static void validate(ShipLedger.Ship ship, CompoundTag out) {
        if (out.getIntOr("schema", 0) != 1) {
            throw new IllegalArgumentException("Deck schema");
        }
        CompoundTag expected = binding(ship);
        for (String key : List.of("id", "owner", "dimension", "base")) {
            if (!Objects.equals(expected.get(key), out.get(key))) {
                throw new IllegalArgumentException("Deck belongs to a different hull");
            }
        }
    }

    /**
     * Runs only for ships with no embedded gangplank. A missing file simply leaves the gangplank
     * empty. Parsing finishes before ship.gangplank is called, so any runtime failure, wrapped as
     * IOException, leaves the ship untouched.
     */
    static void load(Path root, ShipLedger.Ship ship) throws IOException {
        if (!ship.gangplank().isEmpty()) {
            throw new IOException("Ambiguous embedded deck; original ship record retained");
        }
        Path file = path(root, ship.id);
        if (!Files.exists(file)) return;
        try {
            CompoundTag out = BondLedger.read(file);
            validate(ship, out);
            ship.gangplank(cells(out));
        } catch (RuntimeException invalid) {
            throw new IOException("Invalid bound deck; original record retained", invalid);
        }
    }

    /**
     * Flushes the ledger first so the snapshot reflects its current state. The ledger's
     * IOException is rethrown unchecked because this callback declares none.
     */
    private static CompoundTag snapshot(MinecraftServer server) {
        UUID id = SELECTED.get();
        if (id == null) {
            throw new IllegalStateException("No scoped ship transaction");
        }
        try {
            ShipLedger ledger = ShipService.ledger(server);
            ledger.flush();
            ShipLedger.Ship ship = ledger.ships.get(id);
            if (ship == null) throw new IllegalStateException("Missing existing ship");
            return data(ship);
        } catch (IOException invalid) {
            throw new IllegalStateException("Ship journal unavailable", invalid);
        }
    }

    private static void restore(MinecraftServer server, CompoundTag out) {
        try {
            // An empty or malformed id makes UUID.fromString throw, so a record without an id
            // never reaches the ledger lookup.
            UUID id = UUID.fromString(out.getStringOr("id", ""));
            ShipLedger.Ship ship = ShipService.ledger(server).ships.get(id);
            if (ship == null) throw new IllegalStateException("Missing original ship");
            // Validating against the ship found by id keeps a restore from moving a deck onto a
            // different hull.
            validate(ship, out);
            ship.gangplank(cells(out));
        } catch (IOException invalid) {
            throw new IllegalStateException("Ship journal unavailable", invalid);
        }
    }

    /**
     * Checks schema 1, at most 256 base cells, parseable id and owner, and the gangplank shape,
     * then writes under the world's forest-ships folder and reads the file back. A read-back that
     * differs from the tag becomes an IOException.
     */
    private static void persist(MinecraftServer server, CompoundTag out) throws IOException {
        try {
            if (out.getIntOr("schema", 0) != 1
                    || out.getListOrEmpty("base").size() > 256) {
                throw new IllegalArgumentException("Bound deck size");
            }
            UUID id = UUID.fromString(out.getStringOr("id", ""));
            // Parsed only to reject a bad owner; the value is discarded.
            UUID.fromString(out.getStringOr("owner", ""));
            cells(out);
            Path destination = path(server.getWorldPath(LevelResource.ROOT)
                    .resolve("forest-ships"), id);
            BondLedger.write(destination, out);
            if (!BondLedger.read(destination).equals(out)) throw new IOException("Incomplete deck checkpoint");
        } catch (RuntimeException invalid) {
            throw new IOException("Invalid copied deck checkpoint", invalid);
        }
    }

    /**
     * All must hold: the menu is p's open, valid menu; the ship is AFLOAT, or a WRECK owned by p
     * with a gangplank down, which allows only a retract there; p has permission level 2; speed is
     * under .001 with no pilot; the journal is ready; p is in the economy realm, carries nothing
     * on the cursor and is not in combat.
     */
    private static boolean context(ServerPlayer p, ShipMenu menu) {
        ShipService.Live live = menu.vessel();
        return menu.owner() == p && p.containerMenu == menu && menu.stillValid(p)
                && live != null && (live.ship.phase.equals("AFLOAT") || live.ship.phase.equals("WRECK")
                && live.ship.owner.equals(p.getUUID()) && !live.ship.gangplank().isEmpty())
                && live.ship.permits(p.getUUID(), 2) && Math.abs(live.speed) < .001
                && live.pilot == null && EconomyJournal.ready() && EconomyRealm.player(p)
                && p.inventoryMenu.getCarried().isEmpty() && !SurvivalCombat.active(p);
    }

    /**
     * Returns false if any entity other than a display or passenger stands on a gangplank slab. It
     * searches the hull bounds grown by .6 sideways and 2 vertically, and an entity counts when
     * its bottom lies within .12 of the top of any box DeckGeometry.boxes yields for a cell and a
     * thin band at its feet.
     */
    private static boolean clear(ShipService.Live ship) {
        ArmorStand root = ship.root;
        AABB area = ShipService.bounds(ship, ship.ship.position, ship.ship.yaw)
                .inflate(.6, 2, .6);
        for (Entity e : root.level().getEntities(root, area,
                x -> !(x instanceof Display) && !x.isPassenger())) {
            AABB b = e.getBoundingBox();
            AABB feet = new AABB(b.minX, b.minY - .12, b.minZ, b.maxX, b.minY + .02, b.maxZ);
            for (ShipLedger.Cell c : ship.ship.gangplank()) {
                AABB local = new AABB(c.local().getX() - .5, c.local().getY(), c.local().getZ() - .5,
                        c.local().getX() + .5, c.local().getY() + .5, c.local().getZ() + .5);
                for (AABB box : DeckGeometry.boxes(local, root.position(), root.getYRot(), feet)) {
                    if (Math.abs(box.maxY - b.minY) <= .12) return false;
                }
            }
        }
        return true;
    }

    /**
     * Works in the ship's local frame by rotating by minus yaw. A look vector almost vertical,
     * with horizontal length squared under .01, is replaced by the hull heading.
     */
    private static List<ShipLedger.Cell> proposal(ServerPlayer p, ShipService.Live live) {
        Vec3 local = ShipRules.rotate(p.position().subtract(live.root.position()), -live.ship.yaw);
        Vec3 look = ShipRules.rotate(p.getLookAngle(), -live.ship.yaw);
        if (look.horizontalDistanceSqr() < .01) {
            look = ShipRules.heading(live.ship.cells.stream().map(ShipLedger.Cell::local).toList());
        }
        // The dominant horizontal axis wins: look (0.3, y, -0.8) gives dx 0 and dz -1. Ties go to
        // x.
        int dx = Math.abs(look.x) >= Math.abs(look.z) ? look.x < 0 ? -1 : 1 : 0;
        int dz = dx == 0 ? look.z < 0 ? -1 : 1 : 0;
        // Worked example: local.y 1.2 gives round(0.7), so row 1; cross is the rounded coordinate
        // across the chosen direction.
        int y = (int) Math.round(local.y - .5);
        int cross = (int) Math.round(dx == 0 ? local.x : local.z);
        ShipLedger.Cell edge = null;
        int best = Integer.MIN_VALUE;
        // Among that row's cells whose collision shape is non-empty and reaches exactly 1, it
        // keeps the one farthest along the direction. With dx 1, cells at x 3 and x 5 give x 5.
        for (ShipLedger.Cell c : live.ship.cells) {
            if (c.local().getY() != y
                    || (dx == 0 ? c.local().getX() : c.local().getZ()) != cross) continue;
            VoxelShape shape = ShipService.decode(c.state()).getCollisionShape(p.level(),
                    p.blockPosition());
            if (shape.isEmpty() || Math.abs(shape.bounds().maxY - 1) > .001) continue;
            int value = c.local().getX() * dx + c.local().getZ() * dz;
            if (value > best) {
                best = value;
                edge = c;
            }
        }
        if (edge == null) return List.of();
        List<ShipLedger.Cell> out = new ArrayList<>();
        // Lays top-half oak slabs one, two and three steps past the edge, each with empty data and
        // air as replacement. Hitting an existing hull cell returns an empty list, which placement
        // rejects.
        for (int n = 1; n <= 3; n++) {
            BlockPos at = edge.local().offset(dx * n, 0, dz * n);
            if (live.ship.cells.stream().anyMatch(c -> c.local().equals(at))) return List.of();
            out.add(new ShipLedger.Cell(at,
                    ShipService.encode(Blocks.OAK_SLAB.defaultBlockState()
                            .setValue(BlockStateProperties.SLAB_TYPE, SlabType.TOP)),
                    new CompoundTag(), ShipService.encode(Blocks.AIR.defaultBlockState())));
        }
        return out;
    }

    /**
     * Each cell must lie within 24 blocks horizontally and 12 vertically of the origin. Every
     * block in a 1.44-wide, 2.4-tall region at its world position must be loaded, inside the
     * border and allowed for building by civic and territory rules. The cell's deck boxes must
     * also pass a noCollision check run through ShipDeck.ignoring with the ship's root.
     */
    private static boolean placement(ServerPlayer p, ShipService.Live ship,
                                     List<ShipLedger.Cell> cells) {
        if (cells.size() != 3) return false;
        for (ShipLedger.Cell c : cells) {
            if (Math.abs(c.local().getX()) > 24 || Math.abs(c.local().getZ()) > 24
                    || Math.abs(c.local().getY()) > 12) return false;
            Vec3 at = ship.root.position().add(ShipRules.rotate(
                    new Vec3(c.local().getX(), c.local().getY(), c.local().getZ()),
                    ship.ship.yaw));
            AABB region = new AABB(at.x - .72, at.y, at.z - .72, at.x + .72, at.y + 2.4,
                    at.z + .72);
            for (BlockPos q : BlockPos.betweenClosed(BlockPos.containing(region.minX,
                    region.minY, region.minZ), BlockPos.containing(region.maxX,
                    region.maxY, region.maxZ))) {
                if (!p.level().hasChunkAt(q) || !p.level().getWorldBorder().isWithinBounds(q)
                        || !CivicRuntime.allowed(p, q, true)
                        || !TerritoryCompatibility.allows(p.level(), q, p.getUUID(),
                        TerritoryCompatibility.Action.BUILD)) return false;
            }
            AABB local = new AABB(c.local().getX() - .5, c.local().getY(), c.local().getZ() - .5,
                    c.local().getX() + .5, c.local().getY() + .5, c.local().getZ() + .5);
            for (AABB box : DeckGeometry.boxes(local, ship.root.position(),
                    ship.ship.yaw, region)) {
                if (!ShipDeck.ignoring(ship.root, () -> p.level().noCollision(null, box))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The current state picks the action: a non-empty gangplank means retract, otherwise extend.
     * Each failure sends a specific overlay message and returns null.
     */
    public static Quote preview(ServerPlayer p, ShipMenu menu) {
        if (!context(p, menu)) {
            p.sendOverlayMessage(ShipService.text("gang_anchor"));
            return null;
        }
        ShipService.Live live = menu.vessel();
        boolean retract = !live.ship.gangplank().isEmpty();
        List<ShipLedger.Cell> cells = retract ? live.ship.gangplank() : proposal(p, live);
        if (retract && !clear(live)) {
            p.sendOverlayMessage(ShipService.text("gang_clear"));
            return null;
        }
        if (!retract && !placement(p, live, cells)) {
            p.sendOverlayMessage(ShipService.text("gang_space"));
            return null;
        }
        p.sendOverlayMessage(ShipService.text(retract ? "gang_return_quote" : "gang_cost_quote"));
        // Expires 200 overworld ticks later; a quote made at tick 1000 is accepted through tick
        // 1200, since confirm refuses only when the time exceeds until.
        return new Quote(menu, live.ship.id, live.ship.position, live.ship.yaw,
                live.ship.deckRevision(), p.level().getServer().overworld().getGameTime() + 200L,
                cells, retract);
    }

    /**
     * Rejects stale quotes before opening a transaction: ship id, position, yaw and deck revision
     * must all equal the quote's values exactly.
     */
    public static boolean confirm(ServerPlayer p, Quote quote) {
        if (quote == null || !context(p, quote.menu())
                || p.level().getServer().overworld().getGameTime() > quote.until()) return false;
        ShipService.Live live = quote.menu().vessel();
        if (!quote.ship().equals(live.ship.id) || !quote.position().equals(live.ship.position)
                || quote.yaw() != live.ship.yaw || quote.revision() != live.ship.deckRevision()) {
            return false;
        }
        // Must be set before runShipContainer, since the journal's snapshot callback reads it.
        SELECTED.set(live.ship.id);
        try {
            return EconomyJournal.runShipContainer(p, quote.menu(), () -> {
                // Revision, clearance and placement are checked again inside the transaction,
                // because the world may have changed since the first check.
                if (quote.revision() != live.ship.deckRevision() || quote.retract() && !clear(live)
                        || !quote.retract() && !placement(p, live, quote.cells())) return false;
                // give and take work on this list; the player's slots change only after the
                // gangplank has been swapped.
                List<ItemStack> inventory = ProfessionTransaction.inventory(p);
                if (quote.retract()) {
                    if (!ProfessionTransaction.give(p, inventory, new ItemStack(Items.OAK_SLAB, 3))) {
                        p.sendOverlayMessage(ShipService.text("gang_inventory"));
                        return false;
                    }
                } else if (!ProfessionTransaction.take(p, inventory, Items.OAK_SLAB, 3)) {
                    p.sendOverlayMessage(ShipService.text("gang_materials"));
                    return false;
                }
                live.ship.gangplank(quote.retract() ? List.of() : quote.cells());
                // Writes back only slots 0 to 35 from the list returned by
                // ProfessionTransaction.inventory.
                for (int n = 0; n < 36; n++) p.getInventory().setItem(n, inventory.get(n));
                p.getInventory().setChanged();
                return true;
            });
        } catch (RuntimeException unavailable) {
            // Any runtime failure in the journal, including a thrown snapshot, ends as the "io"
            // message and false.
            p.sendOverlayMessage(ShipService.text("io"));
            return false;
        } finally {
            SELECTED.remove();
        }
    }

    /**
     * Static-only holder; never instantiated.
     */
    private ShipGangplanks() {
    }
}
