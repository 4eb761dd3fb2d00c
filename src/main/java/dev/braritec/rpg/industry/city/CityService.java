/*
 * Runs the city plot commands: buying or upgrading a plot, travelling to it, and managing the
 * collaborators who may build there. Each player's state is a JsonObject account held in
 * CityLedger, and every handler reads it, changes it in memory and writes it back with
 * ledger.save. A purchase does not charge anything directly. purchase records a pending "payment"
 * holding inventory snapshots from before and after the item cost, then recoverPayment settles it.
 * The same recovery runs again while that record remains, so a partly finished payment is either
 * completed or left in place, never applied twice.
 */
package dev.braritec.rpg.industry.city;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.serialization.JsonOps;

import dev.braritec.rpg.classarena.ArenaJournal;
import dev.braritec.rpg.classarena.ClassArena;
import dev.braritec.rpg.classarena.mixin.ArenaPlayerListAccess;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.TagValueOutput;

import org.slf4j.LoggerFactory;

public final class CityService {
    /**
     * Encodes every inventory slot in slot order, empty slots included, so the array length always
     * equals the container size and two snapshots can be compared with JsonArray.equals.
     */
    private static JsonArray inventory(ServerPlayer p) {
        JsonArray out = new JsonArray();
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, p.registryAccess());
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            out.add(ItemStack.OPTIONAL_CODEC.encodeStart(ops, p.getInventory().getItem(i)).getOrThrow());
        }
        return out;
    }

    /**
     * Turns a snapshot back into fresh ItemStacks. The size check rejects a snapshot taken when
     * the container had a different number of slots, so slot i in the array always maps to slot i
     * in the inventory.
     */
    private static List<ItemStack> decode(ServerPlayer p, JsonArray a) {
        if (a.size() != p.getInventory().getContainerSize()) {
            throw new IllegalStateException("City inventory size changed");
        }
        List<ItemStack> list = new ArrayList<>();
        var ops = RegistryOps.create(JsonOps.INSTANCE, p.registryAccess());
        for (JsonElement x : a) {
            list.add(ItemStack.OPTIONAL_CODEC.parse(ops, x).getOrThrow());
        }
        return list;
    }

    /**
     * Writes the decoded stacks into the slots with the same indexes, then sends the whole
     * inventory menu state to the client.
     */
    private static void apply(ServerPlayer p, JsonArray a) {
        List<ItemStack> list = decode(p, a);
        for (int i = 0; i < list.size(); i++) {
            p.getInventory().setItem(i, list.get(i));
        }
        p.inventoryMenu.broadcastFullState();
    }

    /**
     * Removes up to count items equal to the item's default instance from the given stacks and
     * reports whether the full amount was found. Stacks with changed components do not match, so
     * customised materials never pay a cost. It keeps looping after count reaches zero, and those
     * later stacks shrink by zero. Example: stacks of 40 and 30 and a count of 50 leave 0 and 20,
     * and the result is true. On false the stacks are still partly shrunk, so callers must pass
     * copies.
     */
    private static boolean take(List<ItemStack> all, Item item, int count) {
        for (ItemStack s : all) {
            if (ItemStack.isSameItemSameComponents(s, item.getDefaultInstance())) {
                int n = Math.min(s.getCount(), count);
                s.shrink(n);
                count -= n;
            }
        }
        return count == 0;
    }

    public static int buy(ServerPlayer p) {
        return purchase(p, false);
    }
    public static int upgrade(ServerPlayer p) {
        return purchase(p, true);
    }

    /**
     * Shared by buy and upgrade. Apart from the item-cost check, every check runs before anything
     * is written, so a refusal leaves the account and the inventory untouched.
     */
    private static int purchase(ServerPlayer p, boolean upgrade) {
        if (!CityProtection.city(p.level()) || ClassArena.activityLocked(p) || !ArenaJournal.canCapture(p)) {
            return fail(p, "Compra desde el lobby, con el cursor y la mesa vacíos.");
        }
        CityLedger ledger = CityLedger.get(p.level().getServer());
        JsonObject a = ledger.account(p.getUUID());
        // An unsettled payment blocks a new one. The call settles the old payment and reports 0,
        // even if that settlement succeeds.
        if (a.has("payment")) {
            recoverPayment(p);
            return 0;
        }
        boolean resident = ledger.resident(p.getUUID());
        if (upgrade && !resident) {
            return fail(p, "Primero compra tu parcela inicial.");
        }
        if (!upgrade && resident) {
            return fail(p, "Ya tienes una parcela; usa Ampliar. Una propiedad por persona.");
        }
        // Owning or being authorised on any claim that CityProtection reports blocks both buying
        // and upgrading.
        if (CityProtection.hasClaim(p.level().getServer(), p.getUUID())) {
            return fail(
                    p,
                    "Primero abandona tus faros PvP y pide que retiren todas tus autorizaciones. No se elimina nada automáticamente."
            );
        }
        // Non-residents start at -1, so a first purchase targets stage 0. Tier 4 is the ceiling,
        // and a tier-3 owner moves to stage 4.
        int previous = resident ? PlotRules.tier(a) : -1;
        // An upgrade is refused while PlotRules.activeTier and PlotRules.tier disagree or
        // CityWorld reports the owner's plot as not ready. recoverPayment leaves them disagreeing
        // after each payment.
        if (upgrade
                && (PlotRules.activeTier(a) != previous
                || !CityWorld.ready(p.level().getServer(), p.getUUID()))) {
            return fail(p, "Espera a que termine la preparación anterior.");
        }
        if (previous >= 4) {
            return fail(p, "Tu parcela ya tiene el tamaño máximo.");
        }
        int next = previous + 1;
        PlotRules.Stage stage = PlotRules.STAGES.get(next);
        // Seals are only compared here. The deduction happens in recoverPayment, after the player
        // save has been confirmed.
        if (ledger.coins(p.getUUID()) < stage.seals()) {
            return fail(
                    p,
                    "Necesitas " + stage.seals() + " sellos personales de Oleadas. El primer nivel concede 10."
            );
        }
        // Residents keep their existing plot slot. Newcomers are given the ledger's next free
        // slot, and a negative value means none is left.
        int slot = resident ? ledger.plot(p.getUUID()) : ledger.nextPlot();
        if (slot < 0) {
            return fail(p, "No quedan solares disponibles.");
        }
        // The cost is taken from decoded copies of the snapshot, not from the live inventory, so a
        // failed take leaves the player's items as they were.
        JsonArray before = inventory(p);
        List<ItemStack> items = decode(p, before);
        for (Map.Entry<String, Integer> cost : stage.items().entrySet()) {
            // Each cost key is parsed as an item identifier and looked up in the item registry.
            // The count is the amount take must collect.
            if (!take(items, BuiltInRegistries.ITEM.getValue(Identifier.parse(cost.getKey())),
                    cost.getValue())) {
                return fail(
                        p,
                        "Coste de esta etapa: " + stage.price() + ". Usa materiales sin personalizar."
                );
            }
        }
        // The reduced copies are encoded with the same codec and registry ops as the before
        // snapshot, so recoverPayment can match the live inventory against either array exactly.
        JsonArray after = new JsonArray();
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, p.registryAccess());
        for (ItemStack s : items) {
            after.add(ItemStack.OPTIONAL_CODEC.encodeStart(ops, s).getOrThrow());
        }
        // Record the pending transaction first so it can be recovered if anything fails midway.
        JsonObject tx = new JsonObject();
        tx.add("before", before);
        tx.add("after", after);
        tx.addProperty("seals", stage.seals());
        tx.addProperty("fromTier", previous);
        tx.addProperty("toTier", next);
        a.add("payment", tx);
        a.addProperty("plot", slot);
        // The account is saved with the payment and plot slot before any item moves.
        // recoverPayment then applies it, and the command reports success only if the payment
        // record is gone.
        ledger.save(p.getUUID(), a);
        recoverPayment(p);
        return ledger.account(p.getUUID()).has("payment") ? 0 : 1;
    }

    /**
     * Settles a recorded payment. A record without toTier is treated as a full purchase: 1000
     * seals, target tier 4, from -1. The bounds check rejects any record outside seals 0 to 1000,
     * target 0 to 4, or from below target, and any record the player can no longer afford.
     */
    public static void recoverPayment(ServerPlayer p) {
        CityLedger ledger = CityLedger.get(p.level().getServer());
        JsonObject a = ledger.account(p.getUUID());
        if (!a.has("payment")) {
            return;
        }
        try {
            JsonObject tx = a.getAsJsonObject("payment");
            boolean legacy = !tx.has("toTier");
            int cost = legacy ? 1000 : tx.get("seals").getAsInt();
            int target = legacy ? 4 : tx.get("toTier").getAsInt();
            int from = legacy ? -1 : tx.get("fromTier").getAsInt();
            if (cost < 0
                    || cost > 1000
                    || ledger.coins(p.getUUID()) < cost
                    || target < 0
                    || target > 4
                    || from < -1
                    || from >= target) {
                throw new IllegalStateException("Invalid pending plot purchase");
            }
            JsonArray live = inventory(p);
            JsonArray before = tx.getAsJsonArray("before");
            JsonArray after = tx.getAsJsonArray("after");
            // The live inventory is matched against both snapshots. If it equals before, the cost
            // has not been taken yet, so it is applied now. If it equals after, the cost was
            // already taken on an earlier attempt and is not taken again. Any other state means
            // the items changed in between, so the payment is left pending rather than guessed at.
            if (live.equals(before)) {
                apply(p, after);
            } else if (!live.equals(after)) {
                throw new IllegalStateException(
                        "Ambiguous purchase inventory; pending payment retained"
                );
            }
            // Only charge once the saved player file matches the live player state.
            ((ArenaPlayerListAccess) p.level().getServer().getPlayerList()).forestArenaSave(p);
            Path path = p
                    .level()
                    .getServer()
                    .getWorldPath(LevelResource.PLAYER_DATA_DIR)
                    .resolve(p.getStringUUID() + ".dat");
            // The read is capped at 16 << 20 bytes, which is 16,777,216.
            CompoundTag disk = NbtIo.readCompressed(path, NbtAccounter.create(16 << 20));
            TagValueOutput output = TagValueOutput.createWithContext(
                    ProblemReporter.DISCARDING,
                    p.registryAccess()
            );
            p.saveWithoutId(output);
            if (!disk.equals(output.buildResult())) {
                throw new IllegalStateException("Purchase player save unconfirmed");
            }
            // The balance is taken straight from the account's coins field. activeTier and
            // buildFromTier are set to the old tier rather than the new one, and the build
            // counters are reset, so the upgrade guard in purchase stays closed until preparation
            // moves the active tier on.
            a.addProperty("coins", a.get("coins").getAsLong() - cost);
            a.addProperty("plotTier", target);
            a.addProperty("activeTier", from);
            a.addProperty("buildFromTier", from);
            a.addProperty("built", 0);
            a.addProperty("buildTraversal", 1);
            a.remove("roadsBuilt");
            a.remove("payment");
            ledger.save(p.getUUID(), a);
            say(
                    p,
                    "Pago confirmado: "
                            + PlotRules.size(target)
                            + " × "
                            + PlotRules.size(target)
                            + ". Se prepara sólo el terreno nuevo; tus construcciones se conservan."
            );
        } catch (Exception e) {
            LoggerFactory.getLogger("ForestCity")
                    .error("Purchase recovery retained for {}", p.getUUID(), e);
            p.connection.disconnect(
                    Component.literal(
                            "Compra pendiente de recuperación. El registro de pago se conserva; avisa a administración."
                    )
            );
        }
    }

    public static int visit(ServerPlayer p) {
        return visit(p, p.getUUID());
    }
    /**
     * The owner may always visit. Others must be a builder on the owner's plot. The plot must also
     * be ready before travelling.
     */
    public static int visit(ServerPlayer p, UUID owner) {
        CityLedger ledger = CityLedger.get(p.level().getServer());
        if (!CityProtection.city(p.level()) || ClassArena.activityLocked(p)) {
            return fail(p, "Entra primero al lobby para viajar a la parcela.");
        }
        if (!owner.equals(p.getUUID()) && !ledger.builder(owner, p.getUUID())) {
            return fail(p, "No colaboras en esa parcela.");
        }
        if (!CityWorld.ready(p.level().getServer(), owner)) {
            return fail(p, "La parcela todavía no está preparada.");
        }
        BlockPos c = CityWorld.center(ledger.plot(owner));
        // The player is placed at the centre of the plot's block at fixed height 65, facing yaw 0
        // and pitch 0. The empty set makes every coordinate absolute.
        p
                .teleportTo(
                        p.level(),
                        c.getX() + .5,
                        65,
                        c.getZ() + .5,
                        Set.of(),
                        0,
                        0,
                        false
                );
        return 1;
    }

    /**
     * Managing builders requires an assigned plot slot of 0 or more and no unsettled payment.
     */
    private static boolean manage(ServerPlayer p) {
        JsonObject a = CityLedger.get(p.level().getServer()).account(p.getUUID());
        return a.get("plot").getAsInt() >= 0 && !a.has("payment");
    }

    /**
     * A player may build on only one plot at a time, and each plot allows at most four builders.
     * Invitations are keyed by the target's UUID string and store an expiry time in milliseconds.
     */
    public static int invite(ServerPlayer p, ServerPlayer target) {
        if (!manage(p)) {
            return fail(p, "Sólo el propietario puede invitar a construir.");
        }
        if (p == target) {
            return fail(p, "Ya eres el propietario.");
        }
        CityLedger ledger = CityLedger.get(p.level().getServer());
        JsonObject a = ledger.account(p.getUUID());
        if (ledger.buildingFor(target.getUUID()) != null) {
            return fail(
                    p,
                    "Ese jugador ya colabora en una parcela. Debe salir de ella primero."
            );
        }
        if (a.has("builders") && a.getAsJsonObject("builders").size() >= 4) {
            return fail(p, "Máximo cuatro colaboradores por parcela.");
        }
        JsonObject invitations = a.has("invitations")
                ? a.getAsJsonObject("invitations")
                : new JsonObject();
        // Expired invitations are purged before counting. The cap of eight does not apply when
        // re-inviting someone already pending, which just renews their expiry.
        invitations
                .entrySet()
                .removeIf(e -> e.getValue().getAsLong() < System.currentTimeMillis());
        if (invitations.size() >= 8 && !invitations.has(target.getStringUUID())) {
            return fail(p, "Ya hay ocho invitaciones pendientes.");
        }
        // 86,400,000 ms is 24 hours from now.
        invitations.addProperty(target.getStringUUID(), System.currentTimeMillis() + 86_400_000L);
        a.add("invitations", invitations);
        ledger.save(p.getUUID(), a);
        say(
                target,
                p.getGameProfile().name()
                        + " te invita a construir: sólo bloques de obra, sin almacenes, mecanismos, entidades ni administración. Puedes colaborar en una parcela y conservar tu propia parcela."
        );
        target.sendSystemMessage(link("[Aceptar colaboración]", "/parcelas aceptar " + p.getStringUUID()));
        say(p, "Invitación enviada por 24 horas; el jugador debe aceptarla.");
        return 1;
    }

    /**
     * The invitation is checked against the owner's account. It must exist, must not have expired,
     * and the owner must be a resident with no unsettled payment.
     */
    public static int accept(ServerPlayer p, UUID owner) {
        CityLedger ledger = CityLedger.get(p.level().getServer());
        JsonObject a = ledger.account(owner);
        if (owner.equals(p.getUUID())
                || !ledger.resident(owner)
                || a.has("payment")
                || !a.has("invitations")
                || !a.getAsJsonObject("invitations").has(p.getStringUUID())
                || a.getAsJsonObject("invitations").get(p.getStringUUID()).getAsLong()
                < System.currentTimeMillis()) {
            return fail(p, "La invitación no existe o ha caducado.");
        }
        if (ledger.buildingFor(p.getUUID()) != null) {
            return fail(p, "Ya colaboras en una parcela; usa /parcelas salir primero.");
        }
        JsonObject builders = a.has("builders")
                ? a.getAsJsonObject("builders")
                : new JsonObject();
        // The builder cap is checked again here, because invite only checks it when the invitation
        // is sent.
        if (builders.size() >= 4) {
            return fail(p, "La parcela ya tiene cuatro colaboradores.");
        }
        // Builders map a UUID string to the player's name as it was when they accepted. The used
        // invitation is removed in the same save.
        builders.addProperty(p.getStringUUID(), p.getGameProfile().name());
        a.add("builders", builders);
        a.getAsJsonObject("invitations").remove(p.getStringUUID());
        ledger.save(owner, a);
        say(
                p,
                "Colaboración aceptada. Puedes construir y retirar bloques de obra; no administrar ni usar almacenes, mecanismos o entidades."
        );
        p.sendSystemMessage(link("[Visitar parcela]", "/parcelas visitar " + owner));
        return 1;
    }

    /**
     * name can match a builder's UUID key or their stored name, ignoring case. Otherwise it must
     * exactly match a pending invitation key. The matched key is then removed from both builders
     * and invitations, which also lets the menu's cancel links work.
     */
    public static int remove(ServerPlayer p, String name) {
        if (!manage(p)) {
            return fail(p, "Sólo el propietario puede retirar colaboradores.");
        }
        CityLedger ledger = CityLedger.get(p.level().getServer());
        JsonObject a = ledger.account(p.getUUID());
        String key = null;
        if (a.has("builders")) {
            for (Map.Entry<String, JsonElement> e : a
                    .getAsJsonObject("builders")
                    .entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)
                        || e.getValue().getAsString().equalsIgnoreCase(name)) {
                    key = e.getKey();
                    break;
                }
            }
        }
        if (key == null && a.has("invitations")
                && a.getAsJsonObject("invitations").has(name)) {
            key = name;
        }
        if (key == null) {
            return fail(p, "No se encontró ese colaborador. Usa su nombre o el enlace de la lista.");
        }
        if (a.has("builders")) {
            a.getAsJsonObject("builders").remove(key);
        }
        if (a.has("invitations")) {
            a.getAsJsonObject("invitations").remove(key);
        }
        ledger.save(p.getUUID(), a);
        say(p, "Permiso retirado de inmediato.");
        return 1;
    }

    /**
     * Changes only the host's builders map. The leaving player's own account and plot stay as they
     * were.
     */
    public static int leave(ServerPlayer p) {
        CityLedger ledger = CityLedger.get(p.level().getServer());
        UUID owner = ledger.buildingFor(p.getUUID());
        if (owner == null) {
            return fail(p, "No colaboras en ninguna parcela.");
        }
        JsonObject a = ledger.account(owner);
        a.getAsJsonObject("builders").remove(p.getStringUUID());
        ledger.save(owner, a);
        say(p, "Has dejado de colaborar. Tu propiedad, si tienes una, no cambia.");
        return 1;
    }

    /**
     * Clickable text that runs the given command. The menu and invitations use these links to
     * reach the command tree below.
     */
    private static MutableComponent link(String label, String command) {
        return Component.literal(label).withStyle(
                style -> style
                        .withColor(0xEBC26C)
                        .withClickEvent(new ClickEvent.RunCommand(command))
        );
    }

    /**
     * Shows the price and size of every stage, the seal balance, and links that depend on whether
     * the player owns a plot. For residents it shows PlotRules.activeTier beside PlotRules.tier.
     */
    public static int menu(ServerPlayer p) {
        CityLedger ledger = CityLedger.get(p.level().getServer());
        JsonObject a = ledger.account(p.getUUID());
        boolean owned = ledger.resident(p.getUUID());
        say(
                p,
                "Ciudad PvE · inicio 24 × 24; máximo 240 × 240 · una propiedad por cuenta"
        );
        for (int i = 0; i < PlotRules.STAGES.size(); i++) {
            PlotRules.Stage stage = PlotRules.STAGES.get(i);
            say(
                    p,
                    (i == 0 ? "Inicial" : "Ampliación " + i)
                            + ": "
                            + stage.size()
                            + " × "
                            + stage.size()
                            + " · "
                            + stage.price()
                            + " (coste de esa etapa)"
            );
        }
        say(
                p,
                "Sellos: "
                        + ledger.coins(p.getUUID())
                        + ". Oleadas da 10 × nivel ganado; basta una victoria del nivel 1 para los sellos iniciales."
        );
        say(
                p,
                "Puedes combatir en Survival, pero no raidear ni saquear bases ajenas. No puedes poseer ni estar autorizado en faros PvP. No hay reembolso automático."
        );
        if (owned) {
            say(
                    p,
                    "Tamaño disponible: "
                            + PlotRules.size(PlotRules.activeTier(a))
                            + "; objetivo: "
                            + PlotRules.size(PlotRules.tier(a))
                            + ". La ampliación no modifica el interior existente."
            );
            p.sendSystemMessage(
                    link("[Ir a mi parcela]  ", "/parcelas ir")
                            .append(link("[Ampliar y pagar siguiente etapa]", "/parcelas ampliar confirmar"))
            );
        } else {
            p.sendSystemMessage(
                    link(
                            "[Comprar parcela inicial y aceptar condiciones]",
                            "/parcelas comprar confirmar"
                    )
            );
        }
        say(
                p,
                "Colaboración: /parcelas invitar <jugador>. Máximo 4; sólo bloques de construcción, sin almacenes, máquinas, líquidos, entidades ni administración. Cada colaborador ayuda en una parcela; conserva su única propiedad si ya tenía una."
        );
        if (a.has("builders")) {
            for (Map.Entry<String, JsonElement> e : a
                    .getAsJsonObject("builders")
                    .entrySet()) {
                p.sendSystemMessage(
                        Component.literal("Constructor: " + e.getValue().getAsString() + " ")
                                .append(link("[Retirar]", "/parcelas retirar " + e.getKey()))
                );
            }
        }
        if (a.has("invitations")) {
            for (Map.Entry<String, JsonElement> e : a
                    .getAsJsonObject("invitations")
                    .entrySet()) {
                // Expired invitations are hidden here but not purged. Only invite removes them.
                if (e.getValue().getAsLong() >= System.currentTimeMillis()) {
                    p.sendSystemMessage(
                            Component.literal(
                                    "Invitación pendiente " + e.getKey() + " "
                            )
                                    .append(link("[Cancelar]", "/parcelas retirar " + e.getKey()))
                    );
                }
            }
        }
        UUID host = ledger.buildingFor(p.getUUID());
        if (host != null) {
            p.sendSystemMessage(
                    link("[Visitar donde colaboro]  ", "/parcelas visitar " + host)
                            .append(link("[Dejar colaboración]", "/parcelas salir"))
            );
        }
        return 1;
    }

    /**
     * The buy and upgrade commands need a literal confirmar argument, so only the menu links or a
     * typed confirmation start a payment. accept and visit take the owner's UUID, which invite and
     * menu insert into the links.
     */
    public static void commands(CommandDispatcher<CommandSourceStack> d) {
        d
                .register(Commands.literal("parcelas")
                .executes(c -> menu(c.getSource().getPlayerOrException()))
                .then(Commands.literal("comprar")
                        .then(Commands.literal("confirmar")
                                .executes(c -> buy(c.getSource().getPlayerOrException()))))
                .then(Commands.literal("ampliar")
                        .then(Commands.literal("confirmar")
                                .executes(c -> upgrade(c.getSource().getPlayerOrException()))))
                .then(Commands.literal("ir").executes(c -> visit(c.getSource().getPlayerOrException())))
                .then(Commands.literal("invitar")
                        .then(Commands.argument("jugador", EntityArgument.player())
                                .executes(
                                        c -> invite(
                                                c.getSource().getPlayerOrException(),
                                                EntityArgument.getPlayer(c, "jugador")
                                        )
                                )))
                .then(Commands.literal("aceptar")
                        .then(Commands.argument("propietario", UuidArgument.uuid())
                                .executes(
                                        c -> accept(
                                                c.getSource().getPlayerOrException(),
                                                UuidArgument.getUuid(c, "propietario")
                                        )
                                )))
                .then(Commands.literal("visitar")
                        .then(Commands.argument("propietario", UuidArgument.uuid())
                                .executes(
                                        c -> visit(
                                                c.getSource().getPlayerOrException(),
                                                UuidArgument.getUuid(c, "propietario")
                                        )
                                )))
                .then(Commands.literal("retirar")
                        .then(Commands.argument("jugador", StringArgumentType.word())
                                .executes(
                                        c -> remove(
                                                c.getSource().getPlayerOrException(),
                                                StringArgumentType.getString(c, "jugador")
                                        )
                                )))
                .then(Commands.literal("salir")
                        .executes(c -> leave(c.getSource().getPlayerOrException()))));
    }

    private static void say(ServerPlayer p, String s) {
        p.sendSystemMessage(Component.literal(s));
    }
    /**
     * Sends the message and returns 0, the failure result for a command, the same value the
     * handlers return on refusal.
     */
    private static int fail(ServerPlayer p, String s) {
        say(p, s);
        return 0;
    }

    /**
     * Not instantiable; every member is static.
     */
    private CityService() {}
}
