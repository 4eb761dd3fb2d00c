/*
 * Runs a six-row chest menu for a spell forge block: the owner puts a resonance weapon, three
 * formula ingredients and lapis into five input slots, and every other slot is a control icon that
 * refresh rebuilds. After every input click the inputs and cursor are mirrored into a
 * "spell_escrow" tag in the player's profession activity, so recover can hand them back later, and
 * removed returns them on close and keeps only what did not fit. confirm accepts only the snapshot
 * taken at the last refresh (fingerprint, 30-second deadline, lapis quote) and commits engraving,
 * deductions and escrow in one ProfessionTransaction. Research and print take their materials
 * through the same give/take/commit path.
 */
package dev.braritec.rpg.industry.spell;

import dev.braritec.rpg.classarena.AdventureGames;
import dev.braritec.rpg.classarena.ClassArena;
import dev.braritec.rpg.classarena.PrisonService;
import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.industry.city.CityProtection;
import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.linked.LinkedRuntime;
import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.industry.ritual.RitualService;
import dev.braritec.rpg.industry.sky.SkyState;
import dev.braritec.rpg.industry.ui.FunctionMenus;
import dev.braritec.rpg.industry.wounded.WoundedService;
import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionConfig;
import dev.braritec.rpg.profession.ProfessionEvidence;
import dev.braritec.rpg.profession.ProfessionMasteryData;
import dev.braritec.rpg.profession.ProfessionTableEpoch;
import dev.braritec.rpg.profession.ProfessionTransaction;
import dev.braritec.rpg.profession.ProfessionWork;
import dev.braritec.rpg.pvp.SurvivalCombat;
import dev.braritec.rpg.resonance.ResonanceWeapon;
import dev.braritec.rpg.settlement.enchantstudy.StudyService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EnchantingTableBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class SpellForgeMenu extends ChestMenu {
	/**
	 * Container slots of the inputs, by position: 0 weapon, 1 form, 2 affinity, 3 effect, 4 lapis.
	 * validIngredient, input(n) and escrow all use this order, so input(4) reads container slot
	 * 28.
	 */
	public static final List<Integer> INPUTS = List.of(10, 12, 14, 16, 28);
	private final ServerPlayer owner;
	private final BlockPos table;
	private final String dimension;
	private final long epoch;
	/**
	 * Formula built from the three ingredient inputs at the last refresh; null when they form no
	 * formula.
	 */
	private SpellFormula preview;
	/**
	 * Encoded input list taken at the last refresh; confirm refuses if the current inputs encode
	 * differently.
	 */
	private String fingerprint = "";
	/**
	 * Wall-clock deadline in milliseconds, set 30 seconds after each refresh.
	 */
	private long expires;
	/**
	 * Set once confirm has deducted inputs; it locks input pickup until the next refresh clears
	 * it.
	 */
	private boolean paid;
	/**
	 * Set at the start of removed; it turns later removed calls and saveEscrow into no-ops so the
	 * close-time escrow is not overwritten.
	 */
	private boolean closing;
	/**
	 * Glyph catalogue page, cycled through 0, 1 and 2 by the next button.
	 */
	private int page;
	/**
	 * Lapis cost computed at the last refresh; confirm fails if quote() now gives a different
	 * value.
	 */
	private int quotedLapis;

	private SpellForgeMenu(int id, Inventory inv, ServerPlayer p, BlockPos q) {
		super(FunctionMenus.forPlayer("spell_forge", inv.player), id, inv, new SimpleContainer(54), 6);
		this.owner = p;
		this.table = q.immutable();
		this.dimension = p.level().dimension().identifier().toString();
		this.epoch = ProfessionTableEpoch.at(p.level(), q);
		// Replaces all 54 chest slots. kind is the position in INPUTS, or -1 for a control slot,
		// so control icons can be neither placed nor taken, and the weapon slot holds only one
		// item.
		for (int n = 0; n < 54; n++) {
			int slot = n;
			int kind = INPUTS.indexOf(n);
			// Grid position is x = 8 + column*18, y = 18 + row*18, so slot 28 (column 1, row 3)
			// sits at (26, 72).
			this.slots.set(n, new Slot(this.getContainer(), n, 8 + n % 9 * 18, 18 + n / 9 * 18) {
				@Override
				public boolean mayPlace(ItemStack s) {
					return kind >= 0 && validIngredient(kind, s);
				}

				@Override
				public boolean mayPickup(Player who) {
					return kind >= 0 && who == owner && !paid;
				}

				@Override
				public int getMaxStackSize() {
					return kind == 0 ? 1 : 64;
				}
			});
			// The replacement slot gets the index of the one it replaces, so lookups by slot index
			// stay aligned with the list.
			this.slots.get(n).index = n;
		}
		// Refresh draws the icons first. saveEscrow then records the inputs, which start empty;
		// open refuses to build a menu while an old escrow remains, so nothing is lost here.
		this.refresh();
		this.saveEscrow();
	}

	/**
	 * True when any online player in the same level has a forge menu open on this exact block
	 * position.
	 */
	public static boolean occupied(ServerLevel level, BlockPos q) {
		return level.getServer().getPlayerList().getPlayers().stream().anyMatch(p -> {
			if (p.level() == level && p.containerMenu instanceof SpellForgeMenu m && m.table.equals(q)) {
				return true;
			}
			return false;
		});
	}

	/**
	 * The player must be alive, the chunk loaded, the block still a SpellForgeBlock not reserved
	 * by a ritual, the position within 6 blocks of the block centre (36 squared), and city access
	 * granted.
	 */
	public static boolean valid(ServerPlayer p, BlockPos q) {
		return !RitualService.reserved(p.level(), q)
				&& p.isAlive() && p.level().hasChunkAt(q)
				&& p.level().getBlockState(q).getBlock() instanceof SpellForgeBlock
				&& q.distToCenterSqr(p.position()) <= 36.0 && CityProtection.access(p, q);
	}

	public static void open(ServerPlayer p, BlockPos q) {
		if (!ProfessionWork.ready() || !valid(p, q)) {
			p.sendOverlayMessage(SpellRuntime.text("denied"));
			return;
		}
		// Leftover escrow is returned first. If any of it still cannot be delivered, the open is
		// refused so the new menu's saveEscrow does not replace the stored items.
		SpellForgeMenu.recover(p);
		if (ProfessionWork.activity(p).contains("spell_escrow")) {
			p.sendOverlayMessage(SpellRuntime.text("escrow_room"));
			return;
		}
		p.openMenu(new SimpleMenuProvider((id, inv, who) -> new SpellForgeMenu(id, inv, p, q),
				SpellRuntime.text("forge_title")));
	}

	/**
	 * slot is a position in INPUTS, not a container slot number.
	 */
	public static boolean validIngredient(int slot, ItemStack s) {
		return switch (slot) {
			case 0 -> s.getItem() instanceof ResonanceWeapon && s.getCount() == 1;
			case 1 -> Arrays.stream(SpellFormula.Form.values()).anyMatch(v -> s.is(v.ingredient));
			case 2 -> SpellFormula.affinityIngredient(s);
			case 3 -> Arrays.stream(SpellFormula.Effect.values()).anyMatch(v -> s.is(v.ingredient));
			case 4 -> s.is(Items.LAPIS_LAZULI);
			default -> false;
		};
	}

	private ItemStack input(int n) {
		return this.getContainer().getItem(INPUTS.get(n));
	}

	/**
	 * Encoding throws on failure, while decode falls back to an empty stack.
	 */
	private static Tag encode(ServerPlayer p, ItemStack s) {
		return ItemStack.OPTIONAL_CODEC
				.encodeStart(p.registryAccess().createSerializationContext(NbtOps.INSTANCE), s).getOrThrow();
	}

	private static ItemStack decode(ServerPlayer p, Tag t) {
		return ItemStack.OPTIONAL_CODEC
				.parse(p.registryAccess().createSerializationContext(NbtOps.INSTANCE), t).result().orElse(ItemStack.EMPTY);
	}

	/**
	 * Always stores five input entries in INPUTS order plus the carried stack under "cursor".
	 */
	private CompoundTag escrow() {
		CompoundTag value = new CompoundTag();
		ListTag list = new ListTag();
		for (int i = 0; i < 5; i++) {
			list.add(encode(this.owner, this.input(i)));
		}
		value.put("inputs", list);
		value.put("cursor", encode(this.owner, this.getCarried()));
		return value;
	}

	private void saveEscrow() {
		if (this.closing) {
			return;
		}
		// Works on a copy of the activity tag, so only the store call changes the saved state.
		CompoundTag state = ProfessionWork.activity(this.owner).copy();
		state.put("spell_escrow", this.escrow());
		ProfessionWork.store(this.owner, ProfessionWork.data(this.owner), state);
	}

	public static void recover(ServerPlayer p) {
		// While a forge menu is open it owns the items and keeps the escrow itself, so nothing is
		// recovered then.
		if (!ProfessionWork.ready() || p.containerMenu instanceof SpellForgeMenu) {
			return;
		}
		CompoundTag persisted = ProfessionWork.activity(p);
		if (!persisted.contains("spell_escrow")) {
			return;
		}
		// Allows up to six entries, because removed may store five inputs plus an undeliverable
		// cursor in one list.
		if (!(persisted.get("spell_escrow") instanceof CompoundTag original)
				|| !(original.get("inputs") instanceof ListTag list) || list.size() > 6) {
			p.sendOverlayMessage(SpellRuntime.text("escrow_invalid"));
			return;
		}
		// Every entry is parsed before anything is given, so one corrupt entry aborts without a
		// partial delivery.
		ArrayList<ItemStack> inputs = new ArrayList<>();
		for (Tag tag : list) {
			Optional<ItemStack> parsed = ItemStack.OPTIONAL_CODEC
					.parse(p.registryAccess().createSerializationContext(NbtOps.INSTANCE), tag).result();
			if (parsed.isEmpty()) {
				p.sendOverlayMessage(SpellRuntime.text("escrow_invalid"));
				return;
			}
			inputs.add(parsed.get());
		}
		ItemStack recoveredCursor = ItemStack.EMPTY;
		if (original.contains("cursor")) {
			Optional<ItemStack> parsed = ItemStack.OPTIONAL_CODEC
					.parse(p.registryAccess().createSerializationContext(NbtOps.INSTANCE), original.get("cursor"))
					.result();
			if (parsed.isEmpty()) {
				p.sendOverlayMessage(SpellRuntime.text("escrow_invalid"));
				return;
			}
			recoveredCursor = parsed.get();
		}
		CompoundTag state = persisted.copy();
		CompoundTag e = original.copy();
		List<ItemStack> inventory = ProfessionTransaction.inventory(p);
		boolean changed = false;
		ListTag remain = new ListTag();
		for (ItemStack s : inputs) {
			// Empty and undeliverable stacks are both kept in remain. Empty ones are later ignored
			// by the emptiness test.
			if (s.isEmpty() || !ProfessionTransaction.give(p, inventory, s)) {
				remain.add(encode(p, s));
			} else {
				changed = true;
			}
		}
		// Only the per-click escrow form has a cursor key; the form written by removed carries its
		// cursor inside the inputs list.
		if (e.contains("cursor")) {
			ItemStack cursor = recoveredCursor;
			if (!cursor.isEmpty() && ProfessionTransaction.give(p, inventory, cursor)) {
				e.put("cursor", encode(p, ItemStack.EMPTY));
				changed = true;
			}
		}
		e.put("inputs", remain);
		// The escrow counts as empty when every remaining entry decodes to an empty stack and the
		// cursor is absent or empty. In that case the key is dropped.
		boolean empty = remain.stream().allMatch(t -> decode(p, t).isEmpty())
				&& (!e.contains("cursor") || decode(p, e.get("cursor")).isEmpty());
		if (empty) {
			state.remove("spell_escrow");
		} else {
			state.put("spell_escrow", e);
		}
		// Commits only if something was delivered or the key can be removed. An escrow of
		// all-empty entries still commits, to clear the key.
		if (!changed && !empty) {
			return;
		}
		ProfessionTransaction.commit(p, inventory, ProfessionWork.data(p), state);
	}

	/**
	 * Builds a control icon. Lore lines are flattened to plain text and wrapped at 44 characters
	 * on the last space. If that space falls before index 10, the cut is made at 44 instead, and
	 * the rest loses its leading spaces before the next pass.
	 */
	private void icon(int slot, Item item, Component title, Component... lines) {
		ItemStack s = new ItemStack(item);
		s.set(DataComponents.CUSTOM_NAME, title.copy().withStyle((UnaryOperator<Style>) v -> v.withItalic(false)));
		ArrayList<Component> wrapped = new ArrayList<>();
		for (Component line : lines) {
			String plain = LibraryDocuments.plain(this.owner, line);
			for (String part : plain.split("\n")) {
				while (part.length() > 44) {
					int cut = part.lastIndexOf(' ', 44);
					if (cut < 10) {
						cut = 44;
					}
					wrapped.add(Component.literal(part.substring(0, cut)));
					part = part.substring(cut).stripLeading();
				}
				wrapped.add(Component.literal(part));
			}
		}
		s.set(DataComponents.LORE, new ItemLore(wrapped));
		// Tags the icon with forest_spell_control custom data.
		CustomData.update(DataComponents.CUSTOM_DATA, s, t -> t.putBoolean("forest_spell_control", true));
		this.getContainer().setItem(slot, s);
	}

	private static Item glyph(Enum<?> value) {
		// Any value that is neither a Form nor an Affinity is treated as an effect when the item
		// id "spell_glyph_<group>_<id>" is built.
		String group = value instanceof SpellFormula.Form ? "form" : value instanceof SpellFormula.Affinity ? "affinity" : "effect";
		return BuiltInRegistries.ITEM.getValue(IndustryCatalog.id("spell_glyph_" + group + "_" + SpellFormula.id(value)));
	}

	private void refresh() {
		// Clears every non-input slot before redrawing, so icons from a previous state or page
		// never linger.
		for (int n = 0; n < 54; n++) {
			if (!INPUTS.contains(n)) {
				this.getContainer().setItem(n, ItemStack.EMPTY);
			}
		}
		List<Item> icons = List.of(Items.STICK, Items.QUARTZ, Items.BLAZE_POWDER, Items.FLINT, Items.LAPIS_LAZULI);
		for (int i = 0; i < 5; i++) {
			// The labels go on slots 0, 2, 4, 6 and 8.
			this.icon(i * 2, icons.get(i), SpellRuntime.text("slot." + i), SpellRuntime.text("slot.help." + i));
		}
		this.preview = SpellFormula.ingredients(this.input(1), this.input(2), this.input(3));
		String reason = this.reason();
		// The preview is drawn whenever the formula is valid and the weapon is a ResonanceWeapon,
		// even if reason reports a blocker such as shelves or lapis. The blocker is then added to
		// the lore.
		if (this.preview == null || !this.preview.valid() || !(this.input(0).getItem() instanceof ResonanceWeapon w)) {
			this.icon(34, Items.BARRIER, SpellRuntime.text(reason == null ? "ingredients" : reason),
					SpellRuntime.text("incompatible_help"));
		} else {
			ItemStack result = this.preview.engrave(this.input(0));
			ArrayList<Component> lore = new ArrayList<>();
			lore.add(SpellRuntime.text("preview", this.preview.range(w), this.preview.stones(),
					this.preview.duration() / 20.0, this.preview.recovery() / 20.0));
			lore.add(SpellRuntime.text("grade", this.preview.grade(), this.quote()));
			lore.add(LinkedRuntime.text("mode",
					Component.translatable("linked.braritec_rpg.mode." + SpellFormula.id(this.preview.mode())),
					this.preview.radius(2.0)));
			lore.add(SpellRuntime.text("effect.help." + SpellFormula.id(this.preview.effect())));
			if (reason != null) {
				lore.add(SpellRuntime.text(reason));
			}
			result.set(DataComponents.LORE, new ItemLore(lore));
			CustomData.update(DataComponents.CUSTOM_DATA, result, t -> {
				CompoundTag view = new CompoundTag();
				view.putInt("schema", 1);
				// The preview item carries a forest_spell_view tag holding the SpellRuntime.draw
				// value for the engraved result.
				view.putInt("preparation_ticks", SpellRuntime.draw(result, this.owner));
				t.put("forest_spell_view", view);
			});
			this.getContainer().setItem(34, result);
		}
		// Snapshot for confirm: the quote, the input fingerprint and a deadline 30 seconds away.
		// paid is reset so the inputs unlock.
		this.quotedLapis = this.quote();
		this.fingerprint = this.currentFingerprint();
		this.expires = System.currentTimeMillis() + 30_000L;
		this.paid = false;
		this.icon(30, Items.BOOK, SpellRuntime.text("catalogue"), SpellRuntime.text("catalogue_help"));
		this.icon(31, Items.ARROW, SpellRuntime.text("next"));
		this.icon(32, Items.BARRIER, Component.translatable("gui.done"));
		ArrayList<Enum<?>> glyphs = new ArrayList<>();
		glyphs.addAll(List.of(SpellFormula.Form.values()));
		glyphs.addAll(List.of(SpellFormula.Affinity.values()));
		glyphs.addAll(List.of(SpellFormula.Effect.values()));
		// Shows entry page*9+n of the combined form, affinity and effect list in slots 36 to 44.
		// Positions past the end of the list stay empty.
		for (int n = 0; n < 9; n++) {
			int i = this.page * 9 + n;
			if (i < glyphs.size()) {
				Enum<?> v = glyphs.get(i);
				Item ingredient = v instanceof SpellFormula.Form f ? f.ingredient : v instanceof SpellFormula.Affinity a ? a.ingredient : ((SpellFormula.Effect) v).ingredient;
				this.icon(36 + n, glyph(v), SpellFormula.word(v),
						SpellRuntime.text("ingredient", ingredient.getDefaultInstance().getHoverName()),
						SpellRuntime.text("glyph.help." + (v instanceof SpellFormula.Form ? "form"
								: v instanceof SpellFormula.Affinity ? "affinity" : "effect") + "." + SpellFormula.id(v)));
			}
		}
		this.icon(46, Items.BOOK, SpellRuntime.text("research_ii"), SpellRuntime.text("research_ii_help"));
		this.icon(47, Items.AMETHYST_SHARD, SpellRuntime.text("research_iii"), SpellRuntime.text("research_iii_help"));
		this.icon(49, Items.WRITABLE_BOOK, SpellRuntime.text("print"), SpellRuntime.text("print_help"));
		this.icon(51, Items.DYE.pick(DyeColor.RED), Component.translatable("gui.cancel"));
		this.icon(53, Items.DYE.pick(DyeColor.LIME), SpellRuntime.text("confirm"),
				reason == null ? SpellRuntime.text("confirm_cost", this.quote()) : SpellRuntime.text(reason));
		super.broadcastChanges();
	}

	/**
	 * Returns the translation key of the first blocker found, or null when engraving may proceed.
	 * The order matters, because the first failing check decides which key is shown.
	 */
	private String reason() {
		if (this.input(0).isEmpty() || this.preview == null) {
			return "ingredients";
		}
		if (!this.preview.valid()) {
			return "incompatible";
		}
		if (!(this.input(0).getItem() instanceof ResonanceWeapon w) || w.resonanceTier().ordinal() < this.preview.minimumTier()) {
			return "tier";
		}
		if (knowledge(this.owner) < this.preview.grade()) {
			return "knowledge";
		}
		// Bookshelf requirement by grade: grade 1 needs 0, grade 2 needs 4, any other grade needs
		// 8.
		if (this.shelves() < (this.preview.grade() == 1 ? 0 : this.preview.grade() == 2 ? 4 : 8)) {
			return "shelves";
		}
		if (this.input(4).getCount() < this.quote()) {
			return "lapis";
		}
		// A weapon with a non-empty charged projectiles component is refused.
		if (this.input(0).has(DataComponents.CHARGED_PROJECTILES)
				&& !this.input(0).get(DataComponents.CHARGED_PROJECTILES).isEmpty()) {
			return "loaded_staff";
		}
		return null;
	}

	/**
	 * Counts valid bookshelves around the table, skipping positions whose chunk is not loaded.
	 */
	private int shelves() {
		int count = 0;
		for (BlockPos offset : EnchantingTableBlock.BOOKSHELF_OFFSETS) {
			BlockPos at = this.table.offset(offset);
			if (this.owner.level().hasChunkAt(at) && EnchantingTableBlock.isValidBookShelf(this.owner.level(), this.table, offset)) {
				count++;
			}
		}
		return count;
	}

	public static int knowledge(ServerPlayer p) {
		// Missing knowledge counts as 1, and stored values are clamped to 1 through 3.
		return Math.clamp(ProfessionWork.activity(p).getIntOr("spell_knowledge", 1), 1, 3);
	}

	private String currentFingerprint() {
		return this.escrow().get("inputs").toString();
	}

	/**
	 * Applies the enchanting savings carry. carry = stored savings (clamped 0 to 9999) + base*bp,
	 * and the discount is carry/10000, capped at base-1. For example, base 6, bp 2500 and stored
	 * 3000 give carry 18000, a discount of 1 and a cost of 5. A base of 1 or less is never
	 * discounted.
	 */
	private int quote() {
		if (this.preview == null) {
			return 0;
		}
		int base = SpellConfig.get(this.owner.level().getServer()).lapis(this.preview);
		if (ProfessionWork.invalid(this.owner) || base <= 1) {
			return base;
		}
		int bp = Math.min(ProfessionConfig.get(this.owner.level().getServer()).savingsCap(),
				ProfessionWork.bonus(this.owner, Profession.ENCHANTING));
		int carry = Math.clamp(ProfessionWork.activity(this.owner).getCompoundOrEmpty("utility_savings")
				.getIntOr("enchanting:spell_engraving", 0), 0, 9999) + base * bp;
		return base - Math.min(base - 1, carry / 10_000);
	}

	/**
	 * Repeats the quote arithmetic against the staged state and stores the unused carry. In the
	 * example above, 18000 - 1*10000 = 8000 is written back, and the next quote clamps it to 9999.
	 */
	private int stageCost(CompoundTag state) {
		int cost = this.quote();
		int base = SpellConfig.get(this.owner.level().getServer()).lapis(this.preview);
		if (base <= 1 || ProfessionWork.invalid(this.owner)) {
			return cost;
		}
		int bp = Math.min(ProfessionConfig.get(this.owner.level().getServer()).savingsCap(),
				ProfessionWork.bonus(this.owner, Profession.ENCHANTING));
		CompoundTag savings = state.getCompoundOrEmpty("utility_savings");
		int carry = Math.clamp(savings.getIntOr("enchanting:spell_engraving", 0), 0, 9999) + base * bp;
		savings.putInt("enchanting:spell_engraving", carry - (base - cost) * 10_000);
		state.put("utility_savings", savings);
		return cost;
	}

	private boolean safe() {
		// An empty cursor is also required, so nothing held in hand is left out of the escrow
		// written by confirm.
		return this.stillValid(this.owner) && !SurvivalCombat.active(this.owner) && !this.owner.isUsingItem()
				&& !this.owner.isFallFlying() && !WoundedService.down(this.owner)
				&& !ClassArena.activityLocked(this.owner) && !AdventureGames.borrowed(this.owner)
				&& !PrisonService.restricted(this.owner) && this.getCarried().isEmpty();
	}

	public boolean confirm() {
		// The state must match the last refresh exactly: same inputs, same quote, not past the
		// 30-second deadline and no blocking reason. Otherwise the player must look at a fresh
		// preview first.
		if (this.paid || this.preview == null || !this.safe() || System.currentTimeMillis() > this.expires
				|| !this.fingerprint.equals(this.currentFingerprint()) || this.quotedLapis != this.quote()
				|| this.reason() != null) {
			this.owner.sendOverlayMessage(SpellRuntime.text("expired"));
			return false;
		}
		SpellFormula f = this.preview;
		CompoundTag state = ProfessionWork.activity(this.owner).copy();
		List<ItemStack> inv = ProfessionTransaction.inventory(this.owner);
		ItemStack result = f.engrave(this.input(0));
		// Outputs are placed into the inventory snapshot before any input is touched, so a full
		// inventory fails with nothing deducted. A glass bottle is also returned for TIDE affinity
		// or any non-NORMAL mode.
		if (!ProfessionTransaction.give(this.owner, inv, result)
				|| ((f.affinity() == SpellFormula.Affinity.TIDE || f.mode() != SpellFormula.Mode.NORMAL)
						&& !ProfessionTransaction.give(this.owner, inv, new ItemStack(Items.GLASS_BOTTLE)))) {
			this.owner.sendOverlayMessage(SpellRuntime.text("space"));
			return false;
		}
		// Encoded inputs before deduction, kept so the slots can be restored if the commit throws.
		CompoundTag before = this.escrow();
		// Set before shrinking, so pickups are locked while the slots hold post-payment contents.
		this.paid = true;
		this.input(0).shrink(1);
		for (int n = 1; n <= 3; n++) {
			this.input(n).shrink(1);
		}
		// Mutates the savings inside state, so the lapis taken and the stored carry commit
		// together.
		int cost = this.stageCost(state);
		this.input(4).shrink(cost);
		// The escrow written in the same commit reflects the inputs after deduction, so recovery
		// can never return spent items.
		state.put("spell_escrow", this.escrow());
		state.putString("last_spell_engraving", UUID.randomUUID().toString());
		ProfessionMasteryData profession = ProfessionWork.data(this.owner);
		CompoundTag learning = state.getCompoundOrEmpty("spell_learning");
		long now = System.currentTimeMillis();
		// Profession evidence is staged at most once per formula key every five minutes (300000
		// ms). Its amount is 8 + 4*grade, for example 16 at grade 2.
		if (learning.getLongOr(f.key(), 0L) <= now) {
			learning.putLong(f.key(), now + 5L * 60L * 1_000L);
			state.put("spell_learning", learning);
			profession = ProfessionEvidence.stage(this.owner, Profession.ENCHANTING, "spell_engraving", 8 + 4 * f.grade(), 1, state);
		}
		try {
			ProfessionTransaction.commit(this.owner, inv, profession, state);
		} catch (RuntimeException ex) {
			// Restores the five input slots from the pre-deduction encoding, then rethrows.
			ListTag old = before.getListOrEmpty("inputs");
			for (int n = 0; n < 5; n++) {
				this.getContainer().setItem(INPUTS.get(n), decode(this.owner, old.get(n)));
			}
			throw ex;
		}
		BlockState s = this.owner.level().getBlockState(this.table);
		// Marks the block as working with UPDATE_ALL and schedules a block tick 20 ticks
		// later.
		this.owner.level().setBlock(this.table, s.setValue(SpellForgeBlock.WORKING, true), Block.UPDATE_ALL);
		this.owner.level().scheduleTick(this.table, s.getBlock(), 20);
		this.owner.level().playSound(null, this.table, SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.BLOCKS, .5F, 1.05F);
		this.owner.sendOverlayMessage(SpellRuntime.text("engraved", f.name()));
		// Refresh takes a new snapshot and clears paid for the next engraving.
		this.refresh();
		return true;
	}

	private void research(int grade) {
		// Research must go up exactly one grade: knowledge must equal grade - 1.
		if (!this.safe() || knowledge(this.owner) >= grade || knowledge(this.owner) != grade - 1) {
			this.owner.sendOverlayMessage(SpellRuntime.text("research_locked"));
			return;
		}
		// Grade 2 needs at least two study record entries. Grade 3 needs at least three sky
		// phenomena and a chorus crystal present in the inventory; the crystal is only counted
		// here, not taken.
		boolean evidence = grade == 2 ? StudyService.record(this.owner).entries().size() >= 2
				: SkyState.get(this.owner.level().getServer()).entry(this.owner.getUUID()).phenomena() >= 3
				&& this.owner.getInventory().countItem(BuiltInRegistries.ITEM.getValue(IndustryCatalog.id("chorus_crystal"))) >= 1;
		if (!evidence || this.shelves() < (grade == 2 ? 4 : 8)) {
			this.owner.sendOverlayMessage(SpellRuntime.text("research_locked"));
			return;
		}
		List<ItemStack> inv = ProfessionTransaction.inventory(this.owner);
		// Grade 2 takes 2 paper, 1 amethyst, 4 lapis and 2 blaze powder. Grade 3 takes 4 paper, 4
		// amethyst, 8 lapis and 4 popped chorus fruit. A failed take returns before any commit.
		for (var req : Map.of(Items.PAPER, grade == 2 ? 2 : 4,
				Items.AMETHYST_SHARD, grade == 2 ? 1 : 4,
				Items.LAPIS_LAZULI, grade == 2 ? 4 : 8,
				grade == 2 ? Items.BLAZE_POWDER : Items.POPPED_CHORUS_FRUIT, grade == 2 ? 2 : 4).entrySet()) {
			if (!ProfessionTransaction.take(this.owner, inv, req.getKey(), req.getValue())) {
				this.owner.sendOverlayMessage(SpellRuntime.text("materials"));
				return;
			}
		}
		CompoundTag state = ProfessionWork.activity(this.owner).copy();
		state.putInt("spell_knowledge", grade);
		var learned = ProfessionEvidence.stage(this.owner, Profession.ENCHANTING, "spell_research", 24, 1, state);
		ProfessionTransaction.commit(this.owner, inv, learned, state);
		this.owner.sendOverlayMessage(SpellRuntime.text("research_success", grade));
	}

	/**
	 * Costs one book and writes a readable summary of the current preview. The formula's tag is
	 * stored as forest_spell_document custom data.
	 */
	private void print() {
		if (!this.safe() || this.preview == null || !this.preview.valid()) {
			return;
		}
		List<ItemStack> inv = ProfessionTransaction.inventory(this.owner);
		if (!ProfessionTransaction.take(this.owner, inv, Items.BOOK, 1)) {
			this.owner.sendOverlayMessage(SpellRuntime.text("materials"));
			return;
		}
		String body = LibraryDocuments.plain(this.owner, this.preview.name().copy().append("\n")
				.append(SpellRuntime.text("document", SpellFormula.word(this.preview.form()),
						this.preview.form().ingredient.getDefaultInstance().getHoverName(),
						SpellFormula.word(this.preview.affinity()),
						this.preview.affinity().ingredient.getDefaultInstance().getHoverName(),
						SpellFormula.word(this.preview.effect()),
						this.preview.effect().ingredient.getDefaultInstance().getHoverName(),
						this.preview.grade(), SpellConfig.get(this.owner.level().getServer()).lapis(this.preview),
						this.preview.stones(), this.preview.recovery() / 20.0)).append("\n")
				.append(SpellRuntime.text("effect.help." + SpellFormula.id(this.preview.effect()))).append("\n")
				.append(SpellRuntime.text("document_limit")));
		ItemStack book = LibraryDocuments.book(LibraryDocuments.plain(this.owner, SpellRuntime.text("document_title")),
				this.owner.getName().getString(), LibraryDocuments.pages(body), 0);
		CustomData.update(DataComponents.CUSTOM_DATA, book, t -> t.put("forest_spell_document", this.preview.tag()));
		if (!ProfessionTransaction.give(this.owner, inv, book)) {
			this.owner.sendOverlayMessage(SpellRuntime.text("space"));
			return;
		}
		// Commits the inventory change with an unchanged copy of the activity.
		ProfessionTransaction.commit(this.owner, inv, ProfessionWork.data(this.owner), ProfessionWork.activity(this.owner).copy());
	}

	@Override
	public boolean stillValid(Player p) {
		// Also invalid once the player changes dimension or the table's profession epoch differs
		// from the one captured at open.
		return p == this.owner && valid(this.owner, this.table)
				&& this.dimension.equals(this.owner.level().dimension().identifier().toString())
				&& this.epoch == ProfessionTableEpoch.at(this.owner.level(), this.table);
	}

	@Override
	public ItemStack quickMoveStack(Player p, int slot) {
		// Only the owner may shift-click.
		if (p != this.owner || slot < 0 || slot >= this.slots.size()) {
			return ItemStack.EMPTY;
		}
		Slot origin = this.slots.get(slot);
		if (!origin.hasItem()) {
			return ItemStack.EMPTY;
		}
		ItemStack before = origin.getItem().copy();
		ItemStack stack = origin.getItem();
		// Indices 54 and up are the player inventory. A stack moves into the first input slot
		// whose mayPlace accepts it.
		if (slot >= 54) {
			boolean moved = false;
			for (int n : INPUTS) {
				if (this.slots.get(n).mayPlace(stack) && this.moveItemStackTo(stack, n, n + 1, false)) {
					moved = true;
					break;
				}
			}
			if (!moved) {
				return ItemStack.EMPTY;
			}
		} else if (!INPUTS.contains(slot) || !this.moveItemStackTo(stack, 54, 90, true)) {
			return ItemStack.EMPTY;
		}
		if (stack.isEmpty()) {
			origin.setByPlayer(ItemStack.EMPTY);
		} else {
			origin.setChanged();
		}
		return before;
	}

	@Override
	public void clicked(int slot, int button, ContainerInput input, Player p) {
		if (!this.stillValid(p)) {
			return;
		}
		if (slot >= 0 && slot < 54 && !INPUTS.contains(slot)) {
			// Control slots react only to a plain left-click pickup.
			if (input != ContainerInput.PICKUP || button != 0) {
				return;
			}
			switch (slot) {
				case 30 -> {
					// Opening the catalogue returns before refresh, because another screen
					// replaces this menu.
					SpellChoices.open(this.owner, this.table);
					return;
				}
				case 31 -> this.page = (this.page + 1) % 3;
				case 32, 51 -> {
					this.owner.closeContainer();
					return;
				}
				case 46 -> this.research(2);
				case 47 -> this.research(3);
				case 49 -> this.print();
				case 53 -> this.confirm();
				default -> {
				}
			}
			this.refresh();
			this.broadcastFullState();
			return;
		}
		// Clicks on player inventory slots are blocked when LivingTools denies access to that
		// inventory slot.
		if (slot >= 54 && slot < this.slots.size()
				&& !LivingTools.inventoryAccess(this.owner, this.slots.get(slot).getContainerSlot())) {
			return;
		}
		super.clicked(slot, button, input, p);
		// Every accepted input or inventory click updates the escrow, including the carried stack,
		// then redraws the preview.
		this.saveEscrow();
		this.refresh();
		this.broadcastFullState();
	}

	@Override
	public void removed(Player p) {
		if (this.closing) {
			return;
		}
		// Set first, so a repeated removed call or a later saveEscrow does nothing.
		this.closing = true;
		CompoundTag state = ProfessionWork.activity(this.owner).copy();
		List<ItemStack> inv = ProfessionTransaction.inventory(this.owner);
		ListTag remainder = new ListTag();
		// Each input is given back from a copy and the slot is cleared whether or not delivery
		// succeeded. Undelivered stacks survive only in remainder.
		for (int n = 0; n < 5; n++) {
			ItemStack s = this.input(n).copy();
			if (!s.isEmpty() && !ProfessionTransaction.give(this.owner, inv, s)) {
				remainder.add(encode(this.owner, s));
			}
			this.getContainer().setItem(INPUTS.get(n), ItemStack.EMPTY);
		}
		ItemStack cursor = this.getCarried().copy();
		this.setCarried(ItemStack.EMPTY);
		// An undeliverable cursor joins the inputs list, so this escrow has no cursor key and may
		// hold six entries.
		if (!cursor.isEmpty() && !ProfessionTransaction.give(this.owner, inv, cursor)) {
			remainder.add(encode(this.owner, cursor));
		}
		// Drops the escrow key when everything was delivered; otherwise the remainder becomes the
		// new escrow, for recover to return later.
		if (remainder.isEmpty()) {
			state.remove("spell_escrow");
		} else {
			CompoundTag e = new CompoundTag();
			e.put("inputs", remainder);
			state.put("spell_escrow", e);
		}
		ProfessionTransaction.commit(this.owner, inv, ProfessionWork.data(this.owner), state);
		super.removed(p);
	}
}
