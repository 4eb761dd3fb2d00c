/*
 * Defines the fixed set of utility orders and carries out a claim. alternatives and requirements
 * turn an offer plus the player's choice index into concrete items or a description, and proof
 * builds the key that records what was delivered. claim checks readiness and the per-order and
 * daily limits, takes materials from a working inventory, then hands out a certificate book and
 * emeralds. It reserves a receipt in the ledger, then commits inventory, activity state and
 * mastery together. The choice index may be any int; every use reduces it with floorMod, so
 * negative or large values still pick a valid entry.
 */
package dev.braritec.rpg.industry.utility;

import dev.braritec.rpg.industry.archaeology.PotteryCatalog;
import dev.braritec.rpg.industry.archaeology.PotteryState;
import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionConfig;
import dev.braritec.rpg.profession.ProfessionMasteryData;
import dev.braritec.rpg.profession.ProfessionOperation;
import dev.braritec.rpg.profession.ProfessionRuntime;
import dev.braritec.rpg.profession.ProfessionTransaction;
import dev.braritec.rpg.profession.ProfessionWork;
import dev.braritec.rpg.pvp.SurvivalCombat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.StreamSupport;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class UtilityOrders {
	/**
	 * count is read only for offers with listed alternatives. xp and emeralds are upper bounds,
	 * each capped again by the server's profession config at payout. Entries starting with # name
	 * item tags and are never resolved by alternatives.
	 */
	public record Offer(String id, Profession profession, int count, int xp, int emeralds, List<String> alternatives) {}

	public static final List<Offer> ALL = List.of(
		new Offer("stone", Profession.CONSTRUCTION, 64, 60, 2, List.of(
			"minecraft:cobblestone","minecraft:cobbled_deepslate","minecraft:tuff","minecraft:calcite","minecraft:end_stone","braritec_rpg:ecos_pale_shellstone")),
		new Offer("brick", Profession.CONSTRUCTION, 48, 60, 2, List.of(
			"minecraft:terracotta","minecraft:bricks","minecraft:resin_bricks","minecraft:purpur_block","braritec_rpg:ecos_pale_bricks")),
		new Offer("roof", Profession.CONSTRUCTION, 32, 60, 2, List.of(
			"minecraft:brick_stairs","minecraft:purpur_stairs","minecraft:resin_brick_stairs","minecraft:stone_brick_slab","minecraft:cobbled_deepslate_slab")),
		new Offer("glass", Profession.POTTERY, 32, 60, 2, List.of(
			"minecraft:glass","minecraft:white_stained_glass","minecraft:blue_stained_glass","minecraft:green_stained_glass")),
		new Offer("flowers", Profession.BOTANY, 24, 60, 2, List.of(
			"#braritec_rpg:utility_flowers_warm","#braritec_rpg:utility_flowers_cool","#braritec_rpg:utility_flowers_pale")),
		new Offer("sherds", Profession.ARCHAEOLOGY, 8, 40, 0, List.of()),
		new Offer("art", Profession.ARTISTRY, 1, 60, 2, List.of()),
		new Offer("music", Profession.MUSIC, 1, 60, 2, List.of()),
		new Offer("heraldry", Profession.TAILORING, 1, 40, 2, List.of()));

	/**
	 * Sherd orders ignore the stored list and take up to four items of one of the five pottery
	 * cultures. Other orders resolve each plain identifier through the item registry and drop tag
	 * entries, so the flowers offer yields an empty list here.
	 */
	public static List<Item> alternatives(Offer offer, int choice) {
		if (offer.id.equals("sherds")) {
			int c = Math.floorMod(choice, 5);
			return PotteryCatalog.CULTURES.get(c).stream().map(PotteryCatalog::item).limit(4L).toList();
		}
		return offer.alternatives.stream().filter(item -> !item.startsWith("#")).map(item -> BuiltInRegistries.ITEM.getValue(Identifier.parse(item))).toList();
	}

	/**
	 * Builds the text shown for an offer. For flowers it lists up to three varieties from the
	 * chosen tag of which the player holds eight, and adds the materials note when fewer than
	 * three qualify.
	 */
	public static Component requirements(ServerPlayer player, Offer offer, int choice) {
		MutableComponent out = Component.empty();
		if (offer.id.equals("flowers")) {
			int family = Math.floorMod(choice, 3);
			out.append(UtilityService.text("flower_family." + family)).append("\n");
			TagKey<Item> tag = TagKey.create(Registries.ITEM, IndustryCatalogId.tag(family));
			int chosen = 0;
			for (Holder<Item> holder : BuiltInRegistries.ITEM.getTagOrEmpty(tag)) {
				// A fresh inventory snapshot per tag entry tests each variety on its own, unlike
				// claim, which removes accepted varieties from one running list.
				List<ItemStack> trial = ProfessionTransaction.inventory(player);
				if (ProfessionTransaction.take(player, trial, holder.value(), 8)) {
					out.append("8 × ").append(holder.value().getDefaultInstance().getHoverName()).append("\n");
					if (++chosen == 3) break;
				}
			}
			if (chosen < 3) out.append(UtilityService.text("materials"));
			return out;
		}
		List<Item> alternatives = alternatives(offer, choice);
		if (offer.id.equals("sherds")) {
			// Eight sherds split as evenly as possible across the culture's pieces
			for (int n = 0; n < alternatives.size(); n++) {
				// With four pieces each gets 8 / 4 = 2. With three, the first 8 % 3 = 2 pieces get
				// one extra, giving 3, 3 and 2.
				out.append((8 / alternatives.size() + (n < 8 % alternatives.size() ? 1 : 0)) + " × ")
					.append(alternatives.get(n).getDefaultInstance().getHoverName()).append("\n");
			}
			return out;
		}
		// Supply orders name the single item picked by choice modulo the list size; orders with no
		// alternatives fall back to their help text.
		return alternatives.isEmpty()
			? UtilityService.text("order.help." + offer.id)
			: alternatives.get(Math.floorMod(choice, alternatives.size())).getDefaultInstance().getHoverName();
	}

	/**
	 * The proof joins the design key for art, music and heraldry, and for music it is also passed
	 * to UtilityCulture.record for the certificate. Sherds and flowers encode the reduced choice,
	 * and supply orders just their id.
	 */
	public static String proof(ServerPlayer player, Offer offer, int choice) {
		return switch (offer.id) {
			case "art" -> UtilityCulture.exhibition(player);
			case "music" -> UtilityCulture.repertoire(player);
			case "heraldry" -> UtilityCulture.heraldry(player);
			case "sherds" -> "culture:" + Math.floorMod(choice, 5);
			case "flowers" -> "composition:" + Math.floorMod(choice, 3);
			default -> "supply:" + offer.id;
		};
	}

	/**
	 * Every claim and restoration starts here: the work system must be ready, and the player idle,
	 * out of combat, not gliding, not busy with another profession operation and holding nothing
	 * on the cursor.
	 */
	public static boolean safe(ServerPlayer player) {
		return ProfessionWork.ready() && !ProfessionWork.invalid(player) && !SurvivalCombat.active(player)
			&& !player.isUsingItem() && !player.isFallFlying() && !ProfessionOperation.busy(player)
			&& !ProfessionRuntime.busy(player) && player.containerMenu.getCarried().isEmpty();
	}

	public static boolean claim(ServerPlayer player, Offer offer, int choice) {
		// Claims are accepted only while the player's open menu is a UtilityMenu whose
		// orderContext check passes.
		if (!safe(player) || !(player.containerMenu instanceof UtilityMenu menu) || !menu.orderContext(player)) return fail(player, "unsafe");
		UtilityWorldOps.recover(player);
		// After recover runs, any remaining world_pending marker blocks the order.
		if (ProfessionWork.activity(player).getCompoundOrEmpty("resource_utilities").contains("world_pending")) return fail(player, "pending");
		// All edits go to this copy of the activity tag, which is written back only through commit
		// at the end, so every early fail leaves the stored activity unchanged.
		CompoundTag state = ProfessionWork.activity(player).copy();
		CompoundTag utilities = state.getCompoundOrEmpty("resource_utilities");
		CompoundTag designs = utilities.getCompoundOrEmpty("designs");
		String proof = proof(player, offer, choice), key = offer.id + "/" + proof;
		if (proof.isEmpty()) return fail(player, "proof");
		boolean culture = Set.of("art", "music", "heraldry").contains(offer.id);
		// Culture orders pay once per distinct design key and stop once 256 designs are recorded.
		if (culture && (designs.contains(key) || designs.keySet().size() >= 256)) return fail(player, "repeat");
		long now = System.currentTimeMillis(), last = utilities.getCompoundOrEmpty("orders").getLongOr(offer.id, 0L);
		// Each order id pays at most once per 24 hours (86,400,000 ms); a stored time later than
		// now also counts as inside the window.
		if (last > 0L && (now < last || now - last < 86_400_000L)) return fail(player, "limit");
		ProfessionConfig.Settings cfg = ProfessionConfig.get(player.level().getServer());
		// Only payments from the last 24 hours, or stamped in the future, are kept. Their count
		// against dailyJobs caps orders across all ids, and this filtered array is what gets saved
		// back.
		long[] recent = Arrays.stream(state.getLongArray("job_payments").orElse(new long[0]))
			.filter(tick -> now < tick || now - tick < 86_400_000L).toArray();
		if (recent.length >= cfg.dailyJobs()) return fail(player, "limit");
		List<ItemStack> inventory = ProfessionTransaction.inventory(player);
		if (offer.id.equals("flowers")) {
			TagKey<Item> tag = TagKey.create(Registries.ITEM, IndustryCatalogId.tag(Math.floorMod(choice, 3)));
			List<Item> flowers = StreamSupport.stream(BuiltInRegistries.ITEM.getTagOrEmpty(tag).spliterator(), false).map(Holder::value).toList();
			int varieties = 0;
			for (Item flower : flowers) {
				// Each variety is tried on a copy of the running inventory and adopted only when
				// eight could be taken, so a failed attempt leaves the running list as it was.
				// Three distinct varieties are required.
				ArrayList<ItemStack> trial = new ArrayList<>(); for (ItemStack stack : inventory) trial.add(stack.copy());
				if (ProfessionTransaction.take(player, trial, flower, 8)) { inventory = trial; if (++varieties == 3) break; }
			}
			if (varieties != 3) return fail(player, "materials");
		} else if (offer.id.equals("sherds")) {
			int c = Math.floorMod(choice, 5);
			// The chosen culture must be complete in PotteryState. Its pieces are then taken with
			// the same eight-way split that requirements displays.
			if (!PotteryState.get(player.level().getServer()).complete(player.getUUID(), c)) return fail(player, "collection");
			List<Item> pieces = alternatives(offer, choice); int ordinal = 0;
			for (Item piece : pieces) if (!ProfessionTransaction.take(player, inventory, piece, 8 / pieces.size() + (ordinal++ < 8 % pieces.size() ? 1 : 0))) return fail(player, "materials");
		} else if (!offer.alternatives.isEmpty()) {
			List<Item> items = alternatives(offer, choice); Item item = items.get(Math.floorMod(choice, items.size()));
			if (!ProfessionTransaction.take(player, inventory, item, offer.count)) return fail(player, "materials");
		} else if (!ProfessionTransaction.take(player, inventory, Items.PAPER, 8)
			|| !ProfessionTransaction.take(player, inventory, UtilityCraftRecipe.item("resin_finish"), 2)) return fail(player, "materials");
		// The certificate reuses the requirements text, or for music the record built from the
		// proof.
		String body = LibraryDocuments.plain(player, UtilityService.text("certificate", UtilityService.text("order." + offer.id),
			offer.id.equals("music") ? UtilityCulture.record(player, proof) : requirements(player, offer, choice)));
		ItemStack book = LibraryDocuments.book(LibraryDocuments.plain(player, UtilityService.text("certificate_title")),
			player.getName().getString(), LibraryDocuments.pages(body), 0);
		// The book, the sherd archive item and the emeralds all go into the working inventory, so
		// lack of room for any of them aborts before anything is committed.
		if (!ProfessionTransaction.give(player, inventory, book)) return fail(player, "space");
		if (offer.id.equals("sherds") && !ProfessionTransaction.give(player, inventory, new ItemStack(UtilityCraftRecipe.item("resin_route_archive"), 1))) return fail(player, "space");
		int reward = Math.min(offer.emeralds, cfg.emeralds());
		// Trading bonus accrues in ten-thousandths of an emerald; whole emeralds are paid out, the rest carried over
		int remainder = Math.clamp(state.getIntOr("merchant_remainder", 0), 0, 9999) + reward * Math.min(cfg.tradeCap(),
			ProfessionWork.bonus(player, Profession.TRADING));
		// Example: reward 2, a capped bonus of 2,500 and a stored remainder of 9,000 give 9,000 +
		// 5,000 = 14,000. That pays one extra emerald (3 in total) and stores 4,000.
		reward += remainder / 10_000; state.putInt("merchant_remainder", remainder % 10_000);
		if (reward > 0 && !ProfessionTransaction.give(player, inventory, new ItemStack(Items.EMERALD, reward))) return fail(player, "space");
		// The ledger reservation happens only after every inventory check; a null receipt fails
		// the claim with the demand message.
		UtilityLedger ledger = UtilityLedger.get(player.level().getServer()); String receipt = ledger.reserve(offer.id, player.getUUID());
		if (receipt == null) return fail(player, "demand");
		CompoundTag receipts = utilities.getCompoundOrEmpty("receipts");
		// Receipts older than eight days (691,200,000 ms) are pruned, while future-dated entries
		// are kept. The key set is copied first because entries are removed during the loop.
		for (String old : new ArrayList<>(receipts.keySet())) if (now >= receipts.getLongOr(old, now) && now - receipts.getLongOr(old, now) >= 691_200_000L) receipts.remove(old);
		receipts.putLong(receipt, now); utilities.put("receipts", receipts);
		if (culture) { designs.putString(key, receipt); utilities.put("designs", designs); }
		CompoundTag orders = utilities.getCompoundOrEmpty("orders"); orders.putLong(offer.id, now); utilities.put("orders", orders);
		state.put("resource_utilities", utilities);
		// The new payment time is appended to the filtered list, so expired stamps are dropped on
		// save.
		long[] next = Arrays.copyOf(recent, recent.length + 1); next[recent.length] = now; state.putLongArray("job_payments", next);
		// A paused profession gains nothing. Otherwise it is discovered and gains xp capped by
		// jobXp, and settle then applies the slot limit.
		ProfessionMasteryData before = ProfessionWork.data(player), after = before.paused(offer.profession) ? before
			: before.discover(offer.profession).add(offer.profession, Math.min(offer.xp, cfg.jobXp())); after = after.settle(cfg.slots());
		// Inventory, mastery and the edited activity tag are committed together, and only
		// afterwards is the reserved receipt marked paid.
		ProfessionTransaction.commit(player, inventory, after, state); ledger.markPaid(receipt);
		ProfessionWork.milestones(player, before, after, offer.profession);
		// The reported XP is the difference measured after settle, so it is zero for a paused
		// profession.
		player.sendSystemMessage(UtilityService.text("paid", reward, after.experience(offer.profession) - before.experience(offer.profession)));
		return true;
	}

	private static boolean fail(ServerPlayer player, String key) {
		player.sendOverlayMessage(UtilityService.text(key));
		return false;
	}

	private static final class IndustryCatalogId {
		/**
		 * Maps family 0, 1 and 2 to the warm, cool and pale flower tags. Callers reduce with
		 * floorMod 3 because any other value makes List.get throw.
		 */
		static Identifier tag(int family) { return Identifier.fromNamespaceAndPath("braritec_rpg", "utility_flowers_" + List.of("warm", "cool", "pale").get(family)); }
	}

	private UtilityOrders() {}
}
