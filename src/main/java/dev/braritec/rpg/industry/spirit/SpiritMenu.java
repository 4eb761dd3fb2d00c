/*
 * Runs the spirit halls menu in two places: at a portal frame, to enter or join a run, and inside
 * the spirit dimension, to steer the current run. It holds no real items; six unclickable paper
 * stacks carry the text lines. Six data slots carry a ready flag, the action bitmask, a 27-bit
 * token split in two, a pending-quote flag and an inside flag. refresh rebuilds all of this and
 * issues a new token whenever the visible state changes. clickMenuButton accepts only values
 * encoded with the current token, and most actions take two steps: the first records a quote, and
 * action 3 confirms it within 200 ticks.
 */
package dev.braritec.rpg.industry.spirit;

import dev.braritec.rpg.challenge.ChallengeGenerator;
import dev.braritec.rpg.challenge.ChallengeGeneratorState;
import dev.braritec.rpg.industry.ui.FunctionMenus;

import java.security.SecureRandom;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class SpiritMenu extends AbstractContainerMenu {
	public static final Identifier ID = Identifier.parse("braritec_rpg:spirit_halls");
	/**
	 * The counter starts at a random value, so the first token differs between server starts.
	 */
	private static final AtomicInteger TOKENS =
			new AtomicInteger(new SecureRandom().nextInt(100_000));
	private final Player player;
	private final GlobalPos portal;
	private final SimpleContainer lines = new SimpleContainer(6);
	private final ContainerData data = new SimpleContainerData(6);
	/**
	 * until is the idle deadline, 1200 ticks after opening or after the last accepted action.
	 * after blocks clicks for 4 ticks after each one. quoteUntil ends a pending quote 200 ticks
	 * after it was set.
	 */
	private long until, after, quoteUntil;
	/**
	 * quote is the pending action waiting for confirmation, or -1 for none. signature is the hash
	 * of the last state that received a token.
	 */
	private int quote = -1, signature;
	/**
	 * Form-only menus refuse direct clicks; only formAction, which sets dispatch around the call,
	 * may press buttons.
	 */
	private boolean signed, formOnly, dispatch;
	/**
	 * expectedRun pins the menu to the run the player was travelling in when it opened. quoteParty
	 * is the run that a pending join targets.
	 */
	private UUID expectedRun, quoteParty;
	public static MenuType<SpiritMenu> type() {
		return (MenuType) BuiltInRegistries.MENU.getValue(ID);
	}
	public SpiritMenu(int id, Inventory inv) {this(id, inv, null);}
	public SpiritMenu(int id, Inventory inv, GlobalPos at) {
		super(type(), id);
		this.player = inv.player;
		this.portal = at;
		// Only the server side fills in the deadline and the expected run; a client-side menu
		// keeps zero and null.
		if (player instanceof ServerPlayer p) {
			this.until = clock(p) + 1200L;
			SpiritRuntime.run(p);
			this.expectedRun = SpiritTravel.read(p).map(SpiritTravel::run)
					.orElse(null);
		}
		for (int n = 0; n < 6; n++)
			addSlot(new Slot(lines, n, -1000, -1000) {
				@Override public boolean mayPlace(ItemStack s) {return false;}
				@Override public boolean mayPickup(Player p) {return false;}
			});
		addDataSlots(data);
	}
	private static long clock(ServerPlayer p) {
		// Overworld game time keeps deadlines comparable when the player changes dimension.
		return p.level().getServer().overworld().getGameTime();
	}
	public ServerPlayer owner() {
		return (ServerPlayer) player;
	}
	public GlobalPos portal() {return portal;}
	public int value(int n) {return data.get(n);}
	// the token is split across data slots 2 (low 15 bits) and 3 (high 12 bits)
	public int token() {return (value(2) & 0x7fff) | ((value(3) & 0xfff) << 15);}
	/**
	 * With a 27-bit token the product stays below Integer.MAX_VALUE. For example, token 5 with
	 * action 3 encodes to 83, and 83 / 16 and 83 % 16 give back 5 and 3.
	 */
	public int encoded(int action) {return token() * 16 + action;}
	public boolean allows(int action) {
		return action >= 0 && action < 9 && (value(1) & (1 << action)) != 0;
	}
	public void formOnly() {this.formOnly = true;}
	public boolean formAction(int action) {
		dispatch = true;
		try {
			return clickMenuButton(player, action);
		} finally {
			dispatch = false;
		}
	}
	public static void open(ServerPlayer p, GlobalPos at) {
		if (p.containerMenu != p.inventoryMenu
				|| !p.inventoryMenu.getCarried().isEmpty()) return;
		// Bridged players get the form version instead of a menu screen.
		if (FunctionMenus.bridged(p)) {
			SpiritForms.open(p, at);
			return;
		}
		p.openMenu(new SimpleMenuProvider((id, inv, who) ->
				new SpiritMenu(id, inv, at), SpiritRuntime.text("title")));
	}
	private void line(int n, Component c) {
		ItemStack s = new ItemStack(Items.PAPER);
		s.set(DataComponents.CUSTOM_NAME, c);
		lines.setItem(n, s);
	}
	public void refresh() {
		if (!(player instanceof ServerPlayer p)) return;
		long now = clock(p);
		// An expired quote is dropped before the mask is built.
		if (quoteUntil < now) {quote = -1; quoteUntil = 0L;}
		for (int n = 0; n < 6; n++) line(n, Component.empty());
		// each bit enables one action; actions 5 and 7 are always offered
		int mask = 160;
		SpiritRun run = SpiritRuntime.run(p);
		String phase = portal != null ? SpiritRuntime.status(p, portal)
				: run == null ? "recovery" : run.phase();
		SpiritConfig cfg = SpiritConfig.get(p.level().getServer())
				.orElse(SpiritConfig.DEFAULT);
		if (portal != null) {
			line(0, SpiritRuntime.text("status." + phase));
			line(1, SpiritRuntime.text("entry_cost", cfg.entryChorus(),
					cfg.entryBlaze()));
			line(2, SpiritRuntime.text("entry_rules", cfg.partyLimit(),
					cfg.cooldownTicks() / 1_200));
			line(3, SpiritRuntime.text("inventory"));
			line(4, SpiritRuntime.text("frame_short"));
			// Bit 1 is action 0, bit 2 is action 1, bit 4 is action 2, bit 64 is action 6 and bit
			// 256 is action 8.
			if (phase.equals("ready") || phase.equals("resume")) mask |= 1;
			if (phase.equals("resume")) mask |= 64;
			if (phase.equals("ready")) {
				SpiritRun joining = SpiritRuntime.joinable(p, portal);
				if (joining != null) {
					mask |= 2;
					ServerPlayer host = p.level().getServer()
							.getPlayerList().getPlayer(joining.host());
					line(5, SpiritRuntime.text("join_host", host == null
							? Component.literal("?") : host.getDisplayName()));
				}
			}
		} else if (run != null) {
			line(0, SpiritRuntime.text("phase." + run.phase()));
			line(1, SpiritRuntime.text("party", run.members().size(),
					cfg.partyLimit()));
			// A finished run with no route shows an empty line. Otherwise the key prefix separates
			// a result from progress, for example route.none while no route is chosen.
			line(2, run.finished() && run.route().isEmpty()
					? Component.empty()
					: SpiritRuntime.text((run.finished() ? "route_result."
							: "route.") + (run.route().isEmpty() ? "none"
							: run.route())));
			ChallengeGenerator core = ChallengeGeneratorState.get(
					p.level().getServer()).at(SpiritWorld.LEVEL.identifier()
					.toString(), SpiritWorld.core(run.slot()));
			// Without a generator at the slot's core, the line reads preparing. In READY and
			// CHOICE it shows the reward budget; otherwise it shows the wave count and live mobs.
			line(3, run.finished() ? Component.empty() : core == null
					? SpiritRuntime.text("preparing")
					: Set.of("READY", "CHOICE").contains(run.phase())
							? SpiritRuntime.text("rewards",
									run.budget().baseXp(), run.budget().riskXp())
							: SpiritRuntime.text("encounter",
									core.currentWave(), core.totalWaves(),
									core.activeMobs().size()));
			line(4, run.finished() ? Component.empty()
					: SpiritRuntime.text("time",
							Math.max(0, run.budget().activeTicks() - run.ticks())
									/ 1_200));
			line(5, run.finished() ? Component.empty()
					: SpiritRuntime.text("inventory"));
			// Only the host is offered start, route choice and action 6.
			if (run.host().equals(p.getUUID())) {
				if (run.phase().equals("READY")) mask |= 1;
				if (run.phase().equals("CHOICE")) mask |= 6;
				if (!run.finished()) mask |= 64;
			}
			if (!SpiritRuntime.exitSafe(p)) mask &= ~32;
			if (run.phase().equals("SECOND") && run.route().equals("risk")
					&& SpiritRuntime.canDisrupt(p, run.id())) {
				mask |= 256;
				AstralConfig astral = AstralConfig.get(p.level().getServer())
						.orElse(AstralConfig.DEFAULT);
				line(5, AstralRuntime.text("preview", astral.amethyst(),
						astral.effort(), astral.durationTicks() / 20));
			}
		} else line(0, SpiritRuntime.text("recovery"));
		if (quote >= 0) {
			// 184 sets bits 8, 16, 32 and 128. While a quote waits, this replaces the mask, so
			// only confirm 3, cancel 4, guide 7 and, if it was still offered, leave 5 remain.
			mask = 184 & (mask | ~32);
			line(4, SpiritRuntime.text("confirm." + quote));
		}
		data.set(0, 1);
		data.set(1, mask);
		data.set(4, quote >= 0 ? 1 : 0);
		data.set(5, portal == null ? 1 : 0);
		// The hash covers mask, phase, quote and run id. A new token is issued whenever it changes
		// and on the first refresh.
		int next = Objects.hash(mask, phase, quote,
				run == null ? null : run.id());
		if (!signed || signature != next) {
			signed = true;
			signature = next;
			// The counter is masked to 27 bits so it fits the two data slots, which hold 15 and 12
			// bits.
			int token = TOKENS.incrementAndGet() & 0x7ff_ffff;
			data.set(2, token & 0x7fff);
			data.set(3, (token >>> 15) & 0xfff);
		}
	}
	@Override
	public boolean stillValid(Player who) {
		// A client-side copy has nothing to check against and stays valid.
		if (who != player) return false;
		if (!(who instanceof ServerPlayer p)) return true;
		if (!p.isAlive() || p.isSpectator() || clock(p) > until
				|| !p.inventoryMenu.getCarried().isEmpty()) return false;
		// At a portal the player must share the portal's dimension and pass the frame check.
		// Inside, they must be in the managed dimension, on the same run as when the menu opened,
		// and within that run's slot.
		if (portal != null) return portal.dimension()
				.equals(p.level().dimension())
				&& SpiritRuntime.frame(p, portal.pos());
		SpiritTravel t = SpiritTravel.read(p).orElse(null);
		return SpiritWorld.managed(p.level()) && t != null
				&& Objects.equals(expectedRun, t.run())
				&& SpiritWorld.inside(t.slot(), p.position());
	}
	@Override
	public void broadcastChanges() {
		if (player instanceof ServerPlayer p) {
			if (!stillValid(p)) {p.closeContainer(); return;}
			// The text and mask are rebuilt every 10 player ticks, not on every broadcast.
			if (p.tickCount % 10 == 0) refresh();
		}
		super.broadcastChanges();
	}
	@Override
	public boolean clickMenuButton(Player who, int encoded) {
		// Rejects other players, a menu that is no longer open, direct clicks on a form-only menu,
		// values encoded with another token, and a menu that fails stillValid.
		if (who != player || !(who instanceof ServerPlayer p)
				|| p.containerMenu != this || (formOnly && !dispatch)
				|| encoded < 0 || encoded / 16 != token()
				|| !stillValid(p)) return false;
		long now = clock(p);
		if (now < after) return false;
		// The 4-tick window starts even if the action then turns out not to be allowed.
		after = now + 4L;
		int action = encoded % 16;
		if (!allows(action)) return false;
		// Each allowed action pushes the idle deadline 1200 ticks forward.
		until = now + 1200L;
		if (action == 7) {
			p.sendSystemMessage(SpiritRuntime.text("guide"));
			return true;
		}
		if (action == 4) {quote = -1; quoteUntil = 0L;}
		else {
			if (action == 5) {
				p.closeContainer();
				// Leaving from a portal only closes the menu; inside it also calls returnHome,
				// whose result is returned.
				return portal == null ? SpiritRuntime.returnHome(p) : true;
			}
			if (action == 3) {
				if (quote < 0 || now > quoteUntil) return false;
				int chosen = quote;
				quote = -1; quoteUntil = 0L;
				p.closeContainer();
				// Inside, the quoted action goes to SpiritRuntime.action. At a portal, action 6
				// releases outside; any other action enters, as a join when the quote was 1,
				// targeting the run recorded when it was quoted.
				boolean okay = portal == null
						? SpiritRuntime.action(p, chosen)
						: chosen == 6 ? SpiritRuntime.releaseOutside(p)
								: SpiritRuntime.enter(p, portal,
								chosen == 1, quoteParty);
				if (!okay) p.sendOverlayMessage(
						SpiritRuntime.text("changed"));
				return okay;
			}
			quote = action; quoteParty = null;
			if (portal != null && action == 1) {
				SpiritRun target = SpiritRuntime.joinable(p, portal);
				// A join quote needs a joinable run right now; its id is kept so the confirmation
				// targets that same run.
				if (target == null) return false;
				quoteParty = target.id();
			}
			quoteUntil = now + 200L;
		}
		refresh();
		// A full state broadcast pushes the new mask and token at once instead of waiting for the
		// next periodic update.
		broadcastFullState();
		return true;
	}
	@Override
	public ItemStack quickMoveStack(Player p, int slot) {return ItemStack.EMPTY;}
	@Override
	public void clicked(int slot, int button, ContainerInput input, Player p) {}
}
