/*
 * Connects the supporter ledger to the running server. start opens the ledger from the world
 * folder and then starts admission, and stop undoes both. Reads of entry, tier, priority, queue
 * label and decorated names fall back to NONE when the ledger is missing, and the effective tier
 * passes through CosmeticService.rank first. The command tree offers a self-service info menu and
 * an admin-only path that writes through SupporterLedger.assign.
 */
package dev.braritec.rpg.classarena;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.LoggerFactory;

public final class SupporterService {
	public static final String QUEUE_RULE = "Aurora → Floresta → Brote → sin rango; mismo rango: llegada. La espera no eleva rango ni garantiza hora. No se expulsa a admitidos. Cambios de rango vigente o entradas de mayor prioridad pueden cambiar tu posición.";

	/**
	 * volatile so the lock-free read in entry sees the ledger that start set or stop cleared.
	 */
	private static volatile SupporterLedger ledger;
	private static MinecraftServer server;

	private SupporterService() {
	}

	/**
	 * A broken or unreadable ledger file is logged and left in place. The server keeps running
	 * with ledger null, which makes everyone NONE and refuses assignments. Admission starts either
	 * way.
	 */
	public static void start(MinecraftServer value) {
		server = value;
		ledger = null;
		try {
			ledger = new SupporterLedger(value.getWorldPath(LevelResource.ROOT)
					.resolve("supporters/entitlements.json"));
		} catch (Exception e) {
			LoggerFactory.getLogger("ForestSupporters")
					.error("Supporter entitlements unavailable; file preserved", e);
		}
		SupporterAdmission.start(value);
	}

	public static void stop(MinecraftServer value) {
		SupporterAdmission.stop();
		ledger = null;
		server = null;
	}

	public static SupporterLedger.Entry entry(UUID id) {
		// Reads the field once so a concurrent stop cannot null it between the check and the call;
		// epoch seconds match the ledger's expiry units.
		SupporterLedger current = ledger;
		return current == null ? new SupporterLedger.Entry(SupporterTier.NONE, 0, 0)
				: current.get(id, Instant.now().getEpochSecond());
	}

	/**
	 * This is the effective rank behind queue priority, labels and name tags: whatever
	 * CosmeticService.rank returns for the ledger tier.
	 */
	public static SupporterTier tier(UUID id) {
		return CosmeticService.rank(id, entry(id).tier());
	}

	public static int priority(UUID id) {
		return tier(id).priority;
	}

	public static List<UUID> ordered(Collection<UUID> arrivals) {
		return SupporterQueueOrder.ordered(arrivals, SupporterService::priority);
	}

	public static String queueLabel(UUID id) {
		SupporterTier rank = tier(id);
		return rank == SupporterTier.NONE ? "sin rango" : rank.label;
	}

	public static Component queueRule() {
		return Component.translatable("service.braritec_rpg.queue_rule");
	}

	/**
	 * Applies cosmetic changes first. For a ranked player it then prepends a bold colored tag with
	 * a hover note, followed by a copy of the cosmetic name.
	 */
	public static Component name(UUID id, Component original) {
		SupporterTier tier = tier(id);
		original = CosmeticService.name(id, original);
		if (tier == SupporterTier.NONE)
			return original;
		return Component.empty()
				.append(Component.literal("[" + tier.label + "] ").withStyle(s -> s
						.withColor(tier.color).withBold(true)
						.withHoverEvent(new HoverEvent.ShowText(Component.literal(
								"Colaborador · mismas normas y permisos que todos")))))
				.append(original.copy());
	}

	/**
	 * Rebuilds the bound chat type with the decorated sender name; with no player the binding
	 * passes through unchanged.
	 */
	public static ChatType.Bound decorate(ServerPlayer player, ChatType.Bound bound) {
		return player == null ? bound : new ChatType.Bound(bound.chatType(),
				name(player.getUUID(), bound.name()), bound.targetName());
	}

	public static int menu(ServerPlayer p) {
		SupporterLedger.Entry e = entry(p.getUUID());
		CosmeticService.membership(p);
		if (e.tier() != SupporterTier.NONE)
			p.sendSystemMessage(Component.literal("Distintivo concedido: " + e.tier().label
					+ (e.expiresAt() == 0 ? " · sin caducidad." : " · hasta " + Instant.ofEpochSecond(e.expiresAt()) + ".")));
		p.sendSystemMessage(Component.literal("/tienda: elige tus cosméticos. "
				+ "/apoyo: aportaciones voluntarias sin recompensas exclusivas."));
		return 1;
	}

	/**
	 * Builds /supporter and /supporter administrar asignar <jugador> <tier> <dias> <motivo>, with
	 * one literal branch per tier id, so assigning ninguno removes a grant. Only the administrar
	 * node checks the admin permission. dias is limited to 0..3650, and motivo takes the rest of
	 * the line.
	 */
	public static void commands(CommandDispatcher<CommandSourceStack> d) {
		LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("supporter")
				.executes(c -> menu(c.getSource().getPlayerOrException()));
		LiteralArgumentBuilder<CommandSourceStack> admin = Commands.literal("administrar")
				.requires(s -> s.permissions().hasPermission(Permissions.COMMANDS_ADMIN));
		LiteralArgumentBuilder<CommandSourceStack> assign = Commands.literal("asignar");
		RequiredArgumentBuilder<CommandSourceStack, String> player = Commands.argument("jugador",
				StringArgumentType.word());
		for (SupporterTier tier : SupporterTier.values())
			player.then(Commands.literal(tier.id).then(Commands.argument("dias", IntegerArgumentType.integer(0, 3650))
					.then(Commands.argument("motivo", StringArgumentType.greedyString()).executes(c -> assign(
							c.getSource(), StringArgumentType.getString(c, "jugador"), tier,
							IntegerArgumentType.getInteger(c, "dias"), StringArgumentType.getString(c, "motivo"))))));
		admin.then(assign.then(player));
		root.then(admin);
		d.register(root);
	}

	/**
	 * The target is resolved as an online name first, otherwise as a full UUID string. dias 0
	 * means permanent; otherwise the expiry is now plus days times 86,400, so 30 days gives now +
	 * 2,592,000. The actor is the executing entity's UUID, or console for sources without an
	 * entity.
	 */
	private static int assign(CommandSourceStack source, String player, SupporterTier tier, int days, String reason) {
		// Also refuses commands coming from a server other than the one passed to start.
		if (ledger == null || source.getServer() != server) {
			source.sendFailure(Component.literal(
					"El registro de colaboradores no está disponible; revisa el archivo original."));
			return 0;
		}
		ServerPlayer connected = server.getPlayerList().getPlayerByName(player);
		UUID id;
		try {
			id = connected != null ? connected.getUUID() : UUID.fromString(player);
		} catch (IllegalArgumentException e) {
			source.sendFailure(Component.literal("Usa un nombre conectado o un UUID completo."));
			return 0;
		}
		long now = Instant.now().getEpochSecond();
		try {
			ledger.assign(id, tier, days == 0 ? 0 : Math.addExact(now, days * 86_400L), now,
					source.getEntity() == null ? "console" : source.getEntity().getStringUUID(), reason);
			source.sendSuccess(() -> Component.literal("Rango guardado: " + tier.id
					+ ". Sin cambios en permisos, sanciones o equipo."), false);
			if (connected != null)
				menu(connected);
			return 1;
		} catch (Exception e) {
			source.sendFailure(Component.literal("No se pudo guardar el rango; no se ha aplicado el cambio."));
			return 0;
		}
	}
}
