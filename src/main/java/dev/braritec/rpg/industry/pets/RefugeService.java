/*
 * Keeps a persistent per-pet ledger of refuge bonds and runs each bond's life: binding a pet at a
 * shrine (an enchanting table on an amethyst block with a resting block nearby), paying through
 * RefugePayment, turning a charged death into a pending return, and rebuilding the pet from its
 * stored snapshot. All state sits in static fields set by start and cleared by clear, and entry
 * points check ready or a null ledger first. Each record carries an epoch that is copied onto the
 * entity; death and startup recovery bump it, and load discards any copy whose epoch no longer
 * matches, so one live copy persists. Any exception during a write sets failed, which suspends the
 * service but keeps every record.
 */
package dev.braritec.rpg.industry.pets;

import com.google.common.collect.Lists;

import dev.braritec.rpg.companion.bond.BondService;
import dev.braritec.rpg.companion.bond.mixin.BondLevelAccess;
import dev.braritec.rpg.creature.CreatureAccess;
import dev.braritec.rpg.industry.TroopOrders;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RefugeService {
    private static final Logger LOG = LoggerFactory.getLogger("ForestRefuges");
    /**
     * Null until start builds it and again after clear; record, records and load all return empty
     * results while it is null.
     */
    private static RefugeLedger ledger;
    /**
     * Once set by fail, ready stays false until start or clear, but the ledger is kept, so record
     * and bound still answer from the loaded records.
     */
    private static boolean failed;

    /**
     * Builds the ledger in a pet-refuges folder under the world root, repairs interrupted returns,
     * then runs load over every entity already in memory; any exception leaves the service failed
     * rather than crashing startup.
     */
    public static void start(MinecraftServer server) {
        failed = false;
        try {
            ledger = new RefugeLedger(server.getWorldPath(LevelResource.ROOT).resolve("pet-refuges"));
            // A return interrupted by a shutdown goes back to pending, under a new epoch.
            for (RefugeLedger.Pet r : ledger.pets.values()) {
                // A RETURNING record means recall saved that state but never reached its final
                // save; after the bump, an entity spawned by that recall still carries the
                // previous epoch and fails the matching check in load, while DEAD lets the owner
                // recall again.
                if (r.state.equals("RETURNING")) {
                    // addExact throws on overflow instead of wrapping; the exception reaches the
                    // catch below and fails the service.
                    r.epoch = Math.addExact(r.epoch, 1L);
                    r.state = "DEAD";
                    ledger.save(r);
                }
            }
            for (var level : server.getAllLevels()) {
                // The entities are copied into a list first because load may discard entities
                // while they are being visited.
                for (var e : List.copyOf(Lists.newArrayList(level.getAllEntities()))) {
                    load(e);
                }
            }
        } catch (Exception e) {
            fail(e);
        }
    }

    /**
     * Drops the ledger and the failure flag together, so after this call ready is false and record
     * returns null until start runs again.
     */
    public static void clear() {
        ledger = null;
        failed = false;
    }

    private static void fail(Exception e) {
        failed = true;
        LOG.error("Refugios suspendidos; se conservan los registros de mascotas", e);
    }

    public static boolean ready() {
        return ledger != null && !failed;
    }

    public static RefugeLedger.Pet record(UUID id) {
        return ledger == null ? null : ledger.pets.get(id);
    }

    /**
     * DEAD and RETURNING records still bind the pet alongside ALIVE ones; only LOST and RELEASED
     * records release it to other players.
     */
    public static boolean bound(Entity e) {
        var r = record(e.getUUID());
        return r != null && !r.state.equals("LOST") && !r.state.equals("RELEASED");
    }

    /**
     * Active records for this owner, stopped at 16, which is also the active limit in attune, so
     * size() >= 16 there means the limit is reached.
     */
    public static List<RefugeLedger.Pet> records(ServerPlayer p) {
        return ledger == null ? List.of()
            : ledger.pets.values().stream()
            .filter(r -> r.owner.equals(p.getUUID())
                && !r.state.equals("LOST") && !r.state.equals("RELEASED"))
            .limit(16L).toList();
    }

    /**
     * Checks tame animals, then tamed horses, then an allay's liked player, and only then asks
     * BondService; returns null when none of these gives an owner.
     */
    public static UUID nativeOwner(Mob m) {
        if (m instanceof net.minecraft.world.entity.TamableAnimal a
            && a.isTame() && a.getOwnerReference() != null) {
            return a.getOwnerReference().getUUID();
        }
        if (m instanceof net.minecraft.world.entity.animal.equine.AbstractHorse h
            && h.isTamed() && h.getOwnerReference() != null) {
            return h.getOwnerReference().getUUID();
        }
        if (m instanceof net.minecraft.world.entity.animal.allay.Allay a) {
            return a.getBrain().getMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.LIKED_PLAYER).orElse(null);
        }
        return BondService.platformOwner(m);
    }

    /**
     * A native owner always decides; without one, the refuge record's owner decides; with neither,
     * the pet needs a custom name and either came from a bucket or is an Animal or ForestCreature
     * leashed to this very player.
     */
    private static boolean belongs(ServerPlayer p, Mob m) {
        var r = record(m.getUUID());
        UUID owner = nativeOwner(m);
        if (owner != null) return owner.equals(p.getUUID());
        return r != null ? r.owner.equals(p.getUUID())
            : m.getCustomName() != null
                && (m instanceof net.minecraft.world.entity.Bucketable b && b.fromBucket()
                    || (m instanceof net.minecraft.world.entity.animal.Animal
                        || m instanceof dev.braritec.rpg.creature.ForestCreature)
                        && m.isLeashed() && m.getLeashHolder() == p);
    }

    /**
     * The non-neutral EcosCreature test runs before the ForestCreature test, and a ForestCreature
     * is accepted only when its kind is neutral; other mobs qualify as animals, allays or
     * bucketable creatures.
     */
    public static boolean eligible(Mob m) {
        if (m instanceof dev.braritec.rpg.endgame.ecos.EcosCreature c && !c.species.neutral) return false;
        if (m instanceof dev.braritec.rpg.creature.ForestCreature c) return c.kind.neutral;
        return m instanceof net.minecraft.world.entity.animal.Animal
            || m instanceof net.minecraft.world.entity.animal.allay.Allay
            || m instanceof net.minecraft.world.entity.Bucketable;
    }

    /**
     * A pet selected by BondService or holding a troop order cannot be bound, and death treats it
     * as unpaid; the cast assumes the mob is in a server level.
     */
    private static boolean forbidden(Mob m) {
        return BondService.selected(m)
            || TroopOrders.get((ServerLevel) m.level()).order(m.getUUID()) != null;
    }

    /**
     * 64 is a squared distance, so the pet must be within 8 blocks and in sight; it must also be
     * free of riders and vehicles, have AI, and the player needs access at both the player's and
     * the pet's block.
     */
    public static boolean controls(ServerPlayer p, Mob m) {
        return ready() && eligible(m) && m.isAlive() && m.level() == p.level()
            && m.distanceToSqr(p) <= 64D && p.hasLineOfSight(m) && belongs(p, m)
            && !m.isPassenger() && !m.isVehicle() && !m.isNoAi() && !forbidden(m)
            && BondService.eligibleOwner(p) && BondService.outsideCombat(p)
            && PetService.access(p, p.blockPosition()) && PetService.access(p, m.blockPosition());
    }

    /**
     * q must be a loaded enchanting table on an amethyst block that the owner may use; the scan
     * then covers 9 by 9 columns at the table's height and one above, 162 positions, and the first
     * bed, carpet, hay block, fence or log found completes the shrine.
     */
    public static boolean shrine(ServerLevel l, BlockPos q, UUID owner) {
        if (!CreatureAccess.allows(l, q, owner) || !l.hasChunkAt(q.below())
            || !l.getBlockState(q).is(net.minecraft.world.level.block.Blocks.ENCHANTING_TABLE)
            || !l.getBlockState(q.below()).is(net.minecraft.world.level.block.Blocks.AMETHYST_BLOCK)) return false;
        // A resting place within four blocks completes the shrine.
        for (BlockPos at : BlockPos.betweenClosed(q.offset(-4, 0, -4), q.offset(4, 1, 4))) {
            // A resting block on ground the owner may not use does not count, so a shrine cannot
            // borrow one from someone else's protected area.
            if (!CreatureAccess.allows(l, at, owner)) continue;
            var b = l.getBlockState(at);
            if (b.getBlock() instanceof net.minecraft.world.level.block.BedBlock
                || b.getBlock() instanceof net.minecraft.world.level.block.CarpetBlock
                || b.is(Blocks.HAY_BLOCK)
                || b.is(net.minecraft.tags.BlockTags.FENCES)
                || b.is(net.minecraft.tags.BlockTags.LOGS)) return true;
        }
        return false;
    }

    /**
     * Tests every position in a 13 by 5 by 13 box around the player, keeps valid shrines whose
     * centers are within 8 blocks of both pet and player, and returns the one nearest the player,
     * or null.
     */
    private static BlockPos nearbyShrine(ServerPlayer p, Mob m) {
        return BlockPos.betweenClosedStream(
                p.blockPosition().offset(-6, -2, -6), p.blockPosition().offset(6, 2, 6))
            .filter(q -> q.distToCenterSqr(m.position()) <= 64D
                && q.distToCenterSqr(p.position()) <= 64D && shrine(p.level(), q, p.getUUID()))
            .min(Comparator.comparingDouble(q -> q.distToCenterSqr(p.position())))
            .map(BlockPos::immutable).orElse(null);
    }

    public static void say(ServerPlayer p, String text) {
        p.sendSystemMessage(Component.literal(text));
    }

    /**
     * Returning true consumes the interaction; false lets normal entity interaction proceed.
     */
    public static boolean interact(ServerPlayer p, Entity e, net.minecraft.world.InteractionHand hand) {
        var binding = record(e.getUUID());
        // Another player's bond blocks every interaction here, whatever the item in hand.
        if (bound(e) && binding != null && !binding.owner.equals(p.getUUID())) {
            say(p, "Esta mascota conserva el v\u00ednculo de otro propietario.");
            return true;
        }
        // An allay clicked without sneaking falls through to its ordinary interaction, so only a
        // sneaking click reaches the refuge checks.
        if (e instanceof net.minecraft.world.entity.animal.allay.Allay && !p.isShiftKeyDown()) {
            return false;
        }
        // A bound bucketable pet cannot be scooped with a bucket or a ReservoirBucketItem; the
        // player is told to release the bond first.
        if (bound(e) && e instanceof net.minecraft.world.entity.Bucketable
            && (p.getItemInHand(hand).getItem() instanceof net.minecraft.world.item.BucketItem
                || p.getItemInHand(hand).getItem()
                    instanceof dev.braritec.rpg.industry.ReservoirBucketItem)) {
            say(p, "Libera primero su v\u00ednculo en el refugio para transportarla"
                + " en una cubeta. Despu\u00e9s puedes volver a vincularla.");
            return true;
        }
        // Only the main-hand pass can open the menu, so the off-hand pass of the same click
        // returns false.
        if (hand == net.minecraft.world.InteractionHand.MAIN_HAND
            && p.getMainHandItem().is(Items.AMETHYST_SHARD)
            && e instanceof Mob m && eligible(m)) {
            if (!controls(p, m)) {
                say(p, "Refugio: trae tu mascota, fuera de combate."
                    + " Los compa\u00f1eros de combate utilizan su silbato.");
                return true;
            }
            // With a valid shrine nearby, the menu opens with this pet preselected.
            BlockPos q = nearbyShrine(p, m);
            if (q == null) {
                say(p, """
                    Refugio: coloca una mesa de encantamientos sobre amatista\
                     y un descanso, alfombra, heno o percha a cuatro bloques.\
                     Trae aqu\u00ed a tu mascota y usa amatista sobre ella."""
                    .replace("\n", " "));
                return true;
            }
            open(p, q, m.getUUID());
            return true;
        }
        return false;
    }

    /**
     * Returns null when the click is not an amethyst shard on a table that sits on amethyst, FAIL
     * when that structure is incomplete or not permitted, and SUCCESS_SERVER after opening the
     * menu with no pet preselected.
     */
    public static net.minecraft.world.InteractionResult block(ServerPlayer p,
        net.minecraft.world.item.ItemStack item, net.minecraft.world.InteractionHand hand,
        net.minecraft.world.phys.BlockHitResult hit) {
        BlockPos q = hit.getBlockPos();
        if (hand != net.minecraft.world.InteractionHand.MAIN_HAND
            || !item.is(Items.AMETHYST_SHARD) || !p.level().hasChunkAt(q)
            || !p.level().getBlockState(q).is(net.minecraft.world.level.block.Blocks.ENCHANTING_TABLE)
            || !p.level().getBlockState(q.below())
                .is(net.minecraft.world.level.block.Blocks.AMETHYST_BLOCK)) return null;
        if (!ready() || !PetService.access(p, q) || !BondService.eligibleOwner(p)
            || !shrine(p.level(), q, p.getUUID())) {
            say(p, "Refugio incompleto o sin permiso. A\u00f1ade un lugar de descanso junto a la mesa.");
            return net.minecraft.world.InteractionResult.FAIL;
        }
        open(p, q, null);
        return net.minecraft.world.InteractionResult.SUCCESS_SERVER;
    }

    /**
     * pet may be null; the menu receives the player, the shrine position and the optional pet id.
     */
    public static void open(ServerPlayer p, BlockPos q, UUID pet) {
        p.openMenu(new net.minecraft.world.SimpleMenuProvider(
            (id, inv, who) -> new RefugeMenu(id, inv, p, q, pet),
            Component.literal("Refugio de los v\u00ednculos")));
    }

    /**
     * Opens the menu only for a controlled pet with a shrine nearby; otherwise it sends the build
     * instructions and the cost of one charge.
     */
    public static void householdMenu(ServerPlayer p, TamableAnimal pet) {
        BlockPos q = pet == null ? null : nearbyShrine(p, pet);
        if (pet != null && controls(p, pet) && q != null) open(p, q, pet.getUUID());
        else say(p, "Refugio: mesa de encantamientos sobre amatista y descanso, alfombra, heno o percha a cuatro bloques. Trae tu mascota y usa amatista sobre ella. Una carga: 4 amatistas, 1 sand\u00eda reluciente y 3 niveles.");
    }

    /**
     * Binds or recharges a pet at home; both player and pet must be within 8 blocks of the shrine.
     * An existing record must belong to this player and be ALIVE or RELEASED, not already charged
     * and past its recharge time.
     */
    public static boolean attune(ServerPlayer p, BlockPos home, UUID id) {
        if (!ready() || !BondService.eligibleOwner(p) || !PetService.access(p, home)
            || !shrine(p.level(), home, p.getUUID()) || home.distToCenterSqr(p.position()) > 64D) return false;
        if (!(p.level().getEntity(id) instanceof Mob m) || !controls(p, m)
            || home.distToCenterSqr(m.position()) > 64D) return false;
        var r = record(id);
        if (r != null && !r.owner.equals(p.getUUID())) return false;
        if (r != null && !r.state.equals("ALIVE") && !r.state.equals("RELEASED")) return false;
        long now = System.currentTimeMillis();
        if (r != null && r.charged) {
            say(p, "Ya conserva una carga. No se ha consumido nada.");
            return false;
        }
        if (r != null && now < r.rechargeAt) {
            say(p, "La resonancia necesita " + seconds(r.rechargeAt) + " s antes de recargarse.");
            return false;
        }
        // New or released bonds count against the active limit; new records also against the stored total.
        if ((r == null || r.state.equals("RELEASED")) && records(p).size() >= 16
            || r == null && ledger.pets.values().stream()
                .filter(v -> v.owner.equals(p.getUUID())).count() >= 256L) {
            say(p, "El refugio admite diecis\u00e9is mascotas. Libera un v\u00ednculo antes de crear otro.");
            return false;
        }
        // A new record starts with only id and owner and enters the ledger at the first save
        // below.
        if (r == null) {
            r = new RefugeLedger.Pet();
            r.id = id;
            r.owner = p.getUUID();
        }
        try {
            boolean fresh = record(id) == null;
            // before holds the stored form of an existing record so a failed payment can restore
            // it exactly.
            var before = fresh ? null : r.save();
            r.home = GlobalPos.of(p.level().dimension(), home.immutable());
            r.name = m.getDisplayName().getString();
            r.snapshot = essence(m);
            r.state = "ALIVE";
            // Keeps the epoch the entity already carries so a live copy stays matching; a
            // never-bound entity reporting 0 gets epoch 1.
            r.epoch = Math.max(1L, ((RefugeCarrier) m).forestRefugeEpoch());
            // The record is saved before pay, which receives the ledger; if payment fails, the
            // code below undoes this write.
            ledger.save(r);
            p.closeContainer();
            if (!RefugePayment.pay(p, r, ledger)) {
                // Undo the record written before payment.
                if (fresh) {
                    // A new record is undone by deleting its id + ".nbt" file and removing it from
                    // the map; an existing one is rewritten from before.
                    java.nio.file.Files.deleteIfExists(ledger.root.resolve(id + ".nbt"));
                    ledger.pets.remove(id);
                } else ledger.save(RefugeLedger.Pet.read(before));
                say(p, """
                    Necesitas 4 fragmentos de amatista, 1 rodaja de sand\u00eda\
                     reluciente y 3 niveles. No se ha consumido nada."""
                    .replace("\n", " "));
                return false;
            }
            ((RefugeCarrier) m).forestRefugeEpoch(r.epoch);
            // The entity's epoch is stamped only after payment succeeds, so a failed payment
            // leaves it as it was; persistence keeps the bound pet from despawning.
            m.setPersistenceRequired();
            m.setTarget(null);
            p.level().sendParticles(ParticleTypes.ENCHANT,
                m.getX(), m.getY() + 0.5D, m.getZ(), 12, 0.3D, 0.3D, 0.3D, 0.05D);
            say(p, """
                V\u00ednculo dom\u00e9stico cargado: un regreso al refugio tras diez\
                 minutos. Para combatir, libera este v\u00ednculo y utiliza el silbato.\
                 Equipo y carga siguen las reglas normales de muerte."""
                .replace("\n", " "));
            return true;
        } catch (Exception ex) {
            // The service is suspended and the player disconnected; join later hands this player
            // to RefugePayment.recover.
            fail(ex);
            p.connection.disconnect(Component.literal("Ritual pendiente de recuperaci\u00f3n. Tu pago y mascota se conservan."));
            return false;
        }
    }

    /**
     * Starts from BondService's snapshot, drops equipment, cargo, passengers, leash, effect and
     * drop-chance keys in both spellings listed, and resets state flags, so a recalled copy
     * carries none of them.
     */
    public static CompoundTag essence(Mob m) {
        CompoundTag t = BondService.snapshot(m);
        // Equipment, cargo, riders, leashes and effects are not kept in the stored copy.
        for (String key : List.of("equipment", "ArmorItems", "HandItems", "Items", "Inventory",
            "inventory", "SaddleItem", "DecorItem", "body_armor_item", "ecos_cargo",
            "forest_cargo", "Passengers", "leash", "Leash", "ActiveEffects", "active_effects",
            "drop_chances")) {
            t.remove(key);
        }
        t.putInt("forest_process", 0);
        t.putInt("forest_work_mode", 0);
        t.putBoolean("ecos_saddle", false);
        t.putBoolean("ecos_work", false);
        t.putBoolean("ChestedHorse", false);
        // The death and hurt counters and Fire are reset because death takes its snapshot at the
        // moment of dying.
        t.putInt("DeathTime", 0);
        t.putInt("HurtTime", 0);
        t.putShort("Fire", (short) -1);
        return t;
    }

    /**
     * A death is ignored when there is no record or RefugeRules.matching rejects the entity's
     * epoch, so a stale copy dying changes nothing.
     */
    public static void death(Mob m) {
        var r = record(m.getUUID());
        if (r == null || !RefugeRules.matching(
                ((RefugeCarrier) m).forestRefugeEpoch(), r.epoch, r.state)) return;
        try {
            r.snapshot = essence(m);
            r.name = m.getDisplayName().getString();
            // The bump makes any other saved copy with the old epoch fail load's check.
            r.epoch = Math.addExact(r.epoch, 1L);
            UUID owner = nativeOwner(m);
            // A return is earned only with a charge, an unchanged or absent native owner, and no
            // BondService selection or troop order; otherwise the record becomes LOST for good.
            boolean paid = r.charged && (owner == null || owner.equals(r.owner)) && !forbidden(m);
            r.charged = false;
            r.state = paid ? "DEAD" : "LOST";
            long now = System.currentTimeMillis();
            // 600000 ms is ten minutes and 1800000 ms thirty: a pet dying at time T can be
            // recalled from T+10 min and recharged from T+30 min, and the recharge wait applies
            // even to a LOST record.
            r.readyAt = paid ? Math.addExact(now, 600000L) : 0L;
            r.rechargeAt = Math.addExact(now, 1800000L);
            ledger.save(r);
            // Only an online owner is told; getPlayer returns null for an offline one and the
            // message is skipped.
            ServerPlayer p = ((ServerLevel) m.level()).getServer().getPlayerList().getPlayer(r.owner);
            if (p != null) {
                say(p, paid
                    ? r.name + " puede regresar a su refugio en diez minutos. Su equipo y carga caen con normalidad."
                    : r.name + " ha muerto sin una carga dom\u00e9stica v\u00e1lida; no puede regresar.");
            }
        } catch (Exception ex) {
            fail(ex);
        }
    }

    /**
     * Non-mobs, pets without a record and released pets are left alone, and so is everything while
     * the ledger is missing.
     */
    public static void load(Entity e) {
        if (!(e instanceof Mob m) || ledger == null) return;
        var r = record(m.getUUID());
        if (r == null || r.state.equals("RELEASED")) return;
        // An entity still carrying epoch 0 is taken as the copy of an ALIVE record at epoch 1 and
        // stamped, so it passes the check below.
        if (((RefugeCarrier) m).forestRefugeEpoch() == 0L && r.epoch == 1L && r.state.equals("ALIVE")) {
            ((RefugeCarrier) m).forestRefugeEpoch(1L);
        }
        // Copies whose epoch no longer matches the record are removed.
        if (!RefugeRules.matching(((RefugeCarrier) m).forestRefugeEpoch(), r.epoch, r.state)) {
            m.discard();
            return;
        }
        // A matching copy is kept from despawning, and its target is cleared.
        m.setPersistenceRequired();
        m.setTarget(null);
    }

    /**
     * Rebuilds a DEAD pet from its snapshot at the exact shrine where it was bound, once readyAt
     * has passed and the owner is in range, out of combat and permitted.
     */
    public static boolean recall(ServerPlayer p, BlockPos shrine, UUID id) {
        var r = record(id);
        if (!ready()) {
            say(p, "El registro del refugio necesita revisi\u00f3n. Se conservan los v\u00ednculos.");
            return false;
        }
        if (r == null || !r.owner.equals(p.getUUID())) {
            say(p, "No conservas el v\u00ednculo de esta mascota.");
            return false;
        }
        if (!r.state.equals("DEAD")) {
            say(p, "Esta mascota no tiene un regreso pendiente.");
            return false;
        }
        if (!RefugeRules.ready(System.currentTimeMillis(), r.readyAt)) {
            say(p, "Regreso disponible en " + seconds(r.readyAt) + " s.");
            return false;
        }
        if (!r.home.dimension().equals(p.level().dimension())
            || !r.home.pos().equals(shrine)
            || shrine.distToCenterSqr(p.position()) > 64D
            || !BondService.eligibleOwner(p) || !BondService.outsideCombat(p)
            || !PetService.access(p, shrine) || !shrine(p.level(), shrine, r.owner)) {
            say(p, """
                Regresa al refugio original, fuera de combate, y restaura sus\
                 bloques y permisos. El v\u00ednculo espera sin consumir otra carga."""
                .replace("\n", " "));
            return false;
        }
        try {
            var entity = net.minecraft.world.entity.EntityType.loadEntityRecursive(
                net.minecraft.world.level.storage.TagValueInput.create(
                    net.minecraft.util.ProblemReporter.DISCARDING, p.registryAccess(), r.snapshot.copy()),
                p.level(), net.minecraft.world.entity.EntitySpawnReason.LOAD, e -> e);
            // A snapshot that loads to something else, or to another UUID, is treated as corrupt
            // and fails the service.
            if (!(entity instanceof Mob m) || !m.getUUID().equals(r.id)) {
                throw new IllegalStateException("Refuge identity mismatch");
            }
            // When no safe spot is found the record stays DEAD, so the owner can retry after
            // clearing space.
            BlockPos safe = safe(p, shrine, m);
            if (safe == null) {
                say(p, """
                    Deja suelo s\u00f3lido y espacio suficiente alrededor del refugio.\
                     No puede regresar dentro de bloques, l\u00edquidos o peligros."""
                    .replace("\n", " "));
                return false;
            }
            // Centered on the block with pitch reset; movement, fall distance, effects, fire,
            // freezing and air are then reset and health refilled.
            m.snapTo(safe.getX() + 0.5D, safe.getY(), safe.getZ() + 0.5D, m.getYRot(), 0F);
            m.setDeltaMovement(Vec3.ZERO);
            m.resetFallDistance();
            m.removeAllEffects();
            m.setHealth(m.getMaxHealth());
            m.deathTime = 0;
            m.clearFire();
            m.setTicksFrozen(0);
            m.setAirSupply(m.getMaxAirSupply());
            m.setTarget(null);
            ((RefugeCarrier) m).forestRefugeEpoch(r.epoch);
            // A tame pet arrives sitting, so it stays at the shrine.
            if (m instanceof TamableAnimal a) {
                a.setOrderedToSit(true);
                a.setInSittingPose(true);
            }
            m.setPersistenceRequired();
            // nativeOwner reads an allay's owner from this memory, so it is restored before the
            // allay enters the world.
            if (m instanceof net.minecraft.world.entity.animal.allay.Allay a) {
                a.getBrain().setMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.LIKED_PLAYER, r.owner);
            }
            // RETURNING is saved before the entity is added, so a shutdown between here and the
            // final save is repaired by start.
            r.state = "RETURNING";
            ledger.save(r);
            // If the level refuses the entity, for example because that identity is already
            // present, the record returns to DEAD and the return stays pending.
            if (!p.level().addFreshEntity(m)) {
                r.state = "DEAD";
                ledger.save(r);
                say(p, "El mundo todav\u00eda conserva esta identidad; el regreso sigue pendiente.");
                return false;
            }
            m.setHealth(m.getMaxHealth());
            ((BondLevelAccess) p.level()).forestRefugeEntities().saveAll();
            // After the level's refuge entity store is saved, the record becomes ALIVE with a
            // snapshot taken from the live pet; its charge stays spent from the death.
            r.state = "ALIVE";
            r.snapshot = essence(m);
            ledger.save(r);
            p.level().sendParticles(ParticleTypes.ENCHANT,
                m.getX(), m.getY() + 0.5D, m.getZ(), 20, 0.4D, 0.4D, 0.4D, 0.05D);
            say(p, r.name + " ha regresado. Su carga est\u00e1 agotada; podr\u00e1 renovarse"
                + " cuando termine el reposo de treinta minutos desde su muerte.");
            return true;
        } catch (Exception ex) {
            fail(ex);
            return false;
        }
    }

    /**
     * Aquatic pets (bucketables, nautiluses, parrotfish) need water filling their box, others need
     * no fluid at all; returns the first acceptable spot or null.
     */
    private static BlockPos safe(ServerPlayer p, BlockPos home, Mob m) {
        boolean aquatic = m instanceof net.minecraft.world.entity.Bucketable
            || m instanceof net.minecraft.world.entity.animal.nautilus.AbstractNautilus
            || m instanceof dev.braritec.rpg.creature.ForestCreature c
                && c.kind == dev.braritec.rpg.creature.CreatureKind.PARROTFISH;
        // Search rings outward from the shrine for solid ground with a clear, permitted space.
        for (int radius = 1; radius <= 4; radius++) {
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    for (int y = 0; y <= 2; y++) {
                        BlockPos q = home.offset(x, y, z);
                        // The block below must be permitted, loaded, a solid full render and not
                        // dangerous to this mob type.
                        if (!PetService.access(p, q) || !p.level().hasChunkAt(q.below())
                            || !p.level().getBlockState(q.below()).isSolidRender()
                            || m.getType().isBlockDangerous(p.level().getBlockState(q.below()))) continue;
                        // The mob's current box is moved so its bottom center sits at q, and every
                        // block it covers must be permitted, free of danger and powder snow, and
                        // hold the right fluid.
                        var box = m.getBoundingBox().move(Vec3.atBottomCenterOf(q).subtract(m.position()));
                        if (!BlockPos.betweenClosedStream(box).anyMatch(at -> !CreatureAccess.allows(p.level(), at, p.getUUID())
                                || (aquatic ? !p.level().getFluidState(at).is(net.minecraft.tags.FluidTags.WATER)
                                : !p.level().getFluidState(at).isEmpty())
                                || m.getType().isBlockDangerous(p.level().getBlockState(at))
                                || p.level().getBlockState(at).is(net.minecraft.world.level.block.Blocks.POWDER_SNOW))
                            && p.level().getWorldBorder().isWithinBounds(box)
                            && p.level().noCollision(m, box)
                            && (aquatic || !p.level().containsAnyLiquid(box))) return q;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Only the owner, at the exact shrine in the same dimension, with the pet present, controlled
     * and ALIVE, can release.
     */
    public static boolean release(ServerPlayer p, BlockPos home, UUID id) {
        var r = record(id);
        if (r == null || !r.owner.equals(p.getUUID()) || !r.home.pos().equals(home)
            || !r.home.dimension().equals(p.level().dimension())) return false;
        if (!(p.level().getEntity(id) instanceof Mob m) || !controls(p, m)
            || !r.state.equals("ALIVE")) return false;
        try {
            // The charge is cleared and the record becomes RELEASED; bound and records then ignore
            // it, freeing an active slot, and attune may bind it again.
            r.charged = false;
            r.state = "RELEASED";
            ledger.save(r);
            say(p, """
                V\u00ednculo dom\u00e9stico liberado. La mascota sigue viva;\
                 recuperar\u00e1 las reglas normales de combate y muerte."""
                .replace("\n", " "));
            return true;
        } catch (Exception ex) {
            fail(ex);
            return false;
        }
    }

    /**
     * Runs when a player joins and hands pending payments to RefugePayment.recover; a failure
     * suspends the service and disconnects the player.
     */
    public static void join(ServerPlayer p) {
        if (!ready()) return;
        try {
            RefugePayment.recover(p, ledger);
        } catch (Exception ex) {
            fail(ex);
            p.connection.disconnect(Component.literal("No se pudo recuperar el ritual; el registro se conserva."));
        }
    }

    /**
     * Rounds the remaining time up to whole seconds: 1500 ms left gives (1500 + 999) / 1000 = 2,
     * and a passed deadline gives 0.
     */
    public static long seconds(long deadline) {
        return Math.max(0L, (deadline - System.currentTimeMillis() + 999L) / 1000L);
    }

    /**
     * Holds only static members, so no instances are made.
     */
    private RefugeService() {}
}
