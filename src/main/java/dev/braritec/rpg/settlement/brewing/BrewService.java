/*
 * Server-side brewing helpers. A sneaking main-hand use with a book on a brewing stand or cauldron
 * opens BrewMenu after range, civic-permission and pet checks, and later menu actions call active
 * to confirm that the same menu is still open for that block. batch loads matching potions from
 * the player's unlocked main slots into an idle stand, and transfer moves doses between a flask
 * and a cauldron, first converting a plain or water cauldron into a potion cauldron. When a stand
 * finishes, completed records each changed slot in the BrewJournal of every eligible player
 * viewing it, and print turns those records into a written notebook that costs one book. Action
 * methods return short status strings such as "select" or "prepared".
 */
package dev.braritec.rpg.settlement.brewing;

import dev.braritec.rpg.classarena.ClassArena;
import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.industry.archaeology.ExcavationService;
import dev.braritec.rpg.industry.city.DrinkFlaskItem;
import dev.braritec.rpg.industry.city.PotionCauldronBlock;
import dev.braritec.rpg.industry.city.PotionCauldronEntity;
import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.pets.PetService;
import dev.braritec.rpg.settlement.CivicCommunityService;
import dev.braritec.rpg.settlement.CivicInventory;
import dev.braritec.rpg.settlement.CivicRuntime;
import dev.braritec.rpg.settlement.mixin.BrewStandAccessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.BrewingStandMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.crafting.BrewingInput;
import net.minecraft.world.item.crafting.PotionIngredient;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.entity.BrewingStandBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class BrewService {
	/**
	 * Every message key gets this prefix, so text("title") resolves the key
	 * brew.braritec_rpg.title.
	 */
	public static MutableComponent text(String key, Object... arguments) {
		return Component.translatable("brew.braritec_rpg." + key, arguments);
	}

	/**
	 * Empty and water cauldrons both count, along with the mod's potion cauldron, so a cauldron
	 * that holds nothing can still be filled from a flask.
	 */
	public static boolean station(ServerPlayer player, BlockPos position) {
		BlockState state = player.level().getBlockState(position);
		return state.is(Blocks.BREWING_STAND) || state.is(Blocks.CAULDRON) || state.is(Blocks.WATER_CAULDRON)
				|| state.getBlock() instanceof PotionCauldronBlock;
	}

	public static boolean access(ServerPlayer player, BlockPos position) {
		// 64.0 is a squared distance, so the player must be within 8 blocks of the block centre;
		// station is checked last, after the range and permission tests.
		return position.distToCenterSqr(player.position()) <= 64.0 && CivicRuntime.allowed(player, position, false)
				&& PetService.access(player, position) && station(player, position);
	}

	public static boolean active(ServerPlayer player, BlockPos position) {
		// The position must match the open menu's station, so requests aimed at another block are
		// refused; an item held on the cursor also blocks every action.
		return player.containerMenu instanceof BrewMenu menu && menu.station().equals(position) && menu.stillValid(player)
				&& menu.getCarried().isEmpty();
	}

	public static boolean open(ServerPlayer player, BlockPos position) {
		if (!access(player, position)) return false;
		player.openMenu(new SimpleMenuProvider((id, inventory, ignored) -> new BrewMenu(id, inventory, player, position),
				BrewService.text("title")));
		return true;
	}

	/**
	 * Anything other than a sneaking main-hand use with an item that ExcavationService.book
	 * accepts returns PASS, so normal block interaction goes ahead; FAIL means a station was hit
	 * but access failed, for example from more than 8 blocks away.
	 */
	public static InteractionResult use(ServerPlayer player, InteractionHand hand, BlockPos position) {
		if (hand != InteractionHand.MAIN_HAND || !player.isShiftKeyDown()
				|| !ExcavationService.book(player.getItemInHand(hand)) || !station(player, position)) return InteractionResult.PASS;
		return open(player, position) ? InteractionResult.SUCCESS : InteractionResult.FAIL;
	}

	public static ItemStack sample(ItemStack stack) {
		// Flasks give their own sample; any other stack is copied at count 1 so comparisons and
		// recipe lookups ignore stack size.
		return stack.getItem() instanceof DrinkFlaskItem ? DrinkFlaskItem.sample(stack) : stack.copyWithCount(1);
	}

	public static ItemStack result(ServerLevel level, ItemStack input, ItemStack reagent) {
		if (input.isEmpty() || reagent.isEmpty()) return ItemStack.EMPTY;
		BrewingInput brewingInput = new BrewingInput(input, reagent);
		// Asks the level's brewing recipes for the (input, reagent) pair; an empty stack means no
		// recipe matched.
		return level.recipeAccess().getRecipeFor(RecipeType.BREWING, brewingInput, level)
				.map(recipe -> recipe.value().assemble(brewingInput)).orElse(ItemStack.EMPTY);
	}

	public static List<BrewJournal.Entry> entries(ServerPlayer player) {
		return BrewJournal.get(player.level().getServer()).entries(player.getUUID());
	}

	public static void completed(ServerLevel level, BrewingStandBlockEntity stand, List<ItemStack> before) {
		// before holds the stand's slots as they were before brewing: three bottle slots at 0 to
		// 2, then the reagent at 3; any other size is ignored.
		if (before.size() != 4) return;
		List<BrewJournal.Entry> batch = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			ItemStack input = before.get(i);
			ItemStack result = stand.getItem(i);
			// Only slots whose item or components changed become entries, each counted as one
			// batch; unchanged or emptied slots are skipped.
			if (!input.isEmpty() && !result.isEmpty() && !ItemStack.isSameItemSameComponents(input, result))
				batch.add(new BrewJournal.Entry(input, before.get(3), result, 1));
		}
		if (batch.isEmpty()) return;
		for (ServerPlayer player : level.players()) {
			// A player learns only when viewing this stand, either through BrewMenu at its
			// position or through a vanilla stand menu bound to this exact block entity; players
			// with infinite materials and arena-locked players are skipped, and every viewer
			// receives the whole batch.
			if (player.isAlive() && !player.hasInfiniteMaterials() && !ClassArena.activityLocked(player)
					&& BrewService.access(player, stand.getBlockPos()) && ((player.containerMenu instanceof BrewMenu menu
							&& menu.station().equals(stand.getBlockPos())) || (player.containerMenu instanceof BrewingStandMenu
							standMenu && ((BrewAccess) standMenu).forest$stand() == stand))) {
				BrewJournal.get(level.getServer()).observe(player.getUUID(), batch);
				// The true flag sends the message to the action bar instead of chat.
				player.sendSystemMessage(text("recorded"), true);
			}
		}
	}

	public static Component journal(ServerPlayer player) {
		return text("journal", entries(player).size());
	}

	public static List<Component> identify(ItemStack stack) {
		ItemStack sample = BrewService.sample(stack);
		List<Component> lines = new ArrayList<>();
		if (sample.isEmpty()) {
			lines.add(text("empty"));
			return lines;
		}
		lines.add(sample.getHoverName());
		PotionContents contents = sample.get(DataComponents.POTION_CONTENTS);
		// Effect lines use a duration factor of 1.0 and 20 ticks per second.
		if (contents != null) PotionContents.addPotionTooltip(contents.getAllEffects(), lines::add, 1.0F, 20.0F);
		if (stack.getItem() instanceof DrinkFlaskItem flask)
			lines.add(text("doses", DrinkFlaskItem.units(stack), flask.capacity));
		return lines;
	}

	// Takes matching items from the unlocked main inventory slots; true only if the full amount was found.
	private static boolean remove(ServerPlayer player, List<ItemStack> inventory, ItemStack sample, int needed) {
		// Only the 36 main slots are searched, in order; stacks in the list are shrunk in place
		// even when the call returns false.
		for (int i = 0; i < 36 && needed > 0; i++) {
			if (!CivicRuntime.platform().unlocked(player, i) || !ItemStack.isSameItemSameComponents(inventory.get(i), sample)) continue;
			int amount = Math.min(needed, inventory.get(i).getCount());
			inventory.get(i).shrink(amount);
			needed -= amount;
		}
		return needed == 0;
	}

	public static String batch(ServerPlayer player, BlockPos position, int slot) {
		// Only the main slots 0 to 35 can be chosen, and only if unlocked.
		if (!active(player, position) || slot < 0 || slot >= 36 || !CivicRuntime.platform().unlocked(player, slot)) return "select";
		if (!(player.level().getBlockEntity(position) instanceof BrewingStandBlockEntity stand)) return "denied";
		// A stand that is still brewing is refused so that its inputs are not changed mid-brew.
		if (((BrewStandAccessor) stand).forest$brewTime() > 0) return "busy";
		List<ItemStack> inventory = CivicInventory.snapshot(player);
		ItemStack source = inventory.get(slot);
		ItemStack sample = BrewService.sample(source);
		// The sample must be a potion input and must brew with the reagent already in slot 3, so a
		// stand with no reagent always gives "invalid".
		if (sample.isEmpty() || !PotionIngredient.isPotionInput(sample, player.level().recipeAccess())
				|| BrewService.result(player.level(), sample, stand.getItem(3)).isEmpty()) return "invalid";
		// needed counts empty bottle slots; filled slots must already hold the same sample, so two
		// matching potions and one empty slot give needed 1.
		int needed = 0;
		for (int i = 0; i < 3; i++) {
			ItemStack existing = stand.getItem(i);
			if (existing.isEmpty()) needed++;
			else if (!ItemStack.isSameItemSameComponents(existing, sample)) return "mixed";
		}
		if (needed == 0) return "full";
		// A flask pours its doses but needs an empty glass bottle for every filled slot.
		if (source.getItem() instanceof DrinkFlaskItem) {
			// The dose count is checked before bottles are taken; a five-dose flask filling two
			// slots uses two glass bottles and keeps three doses.
			if (DrinkFlaskItem.units(source) < needed || !remove(player, inventory, new ItemStack(Items.GLASS_BOTTLE), needed)) return "glass";
			DrinkFlaskItem.store(source, sample, DrinkFlaskItem.units(source) - needed);
		} else if (!remove(player, inventory, sample, needed)) {
			return "short";
		}
		// Every empty slot gets one copy, so exactly needed items are placed.
		for (int i = 0; i < 3; i++)
			if (stand.getItem(i).isEmpty()) stand.setItem(i, sample.copyWithCount(1));
		stand.setChanged();
		// The snapshot is written back only on success; failures return earlier without restoring
		// it.
		CivicInventory.restore(player, inventory);
		return "prepared";
	}

	public static ItemStack cauldronSample(ServerPlayer player, BlockPos position) {
		if (player.level().getBlockEntity(position) instanceof PotionCauldronEntity cauldron) return cauldron.sample();
		// A water cauldron counts as a water potion; any other block gives an empty sample.
		if (player.level().getBlockState(position).is(Blocks.WATER_CAULDRON)) {
			ItemStack water = new ItemStack(Items.POTION);
			water.set(DataComponents.POTION_CONTENTS, new PotionContents(Potions.WATER));
			return water;
		}
		return ItemStack.EMPTY;
	}

	public static int doses(ServerPlayer player, BlockPos position) {
		if (player.level().getBlockEntity(position) instanceof PotionCauldronEntity cauldron) return cauldron.doses();
		BlockState state = player.level().getBlockState(position);
		// A water cauldron's fill level of 1 to 3 counts as its doses; a plain cauldron counts as
		// 0.
		return state.is(Blocks.WATER_CAULDRON) ? state.getValue(LayeredCauldronBlock.LEVEL) : 0;
	}

	/**
	 * With filling true the flask pours into the cauldron; with it false the flask draws from the
	 * cauldron.
	 */
	public static String transfer(ServerPlayer player, BlockPos position, int slot, boolean filling) {
		if (!active(player, position) || slot < 0 || slot >= 36 || !CivicRuntime.platform().unlocked(player, slot)) return "select";
		if (player.level().getBlockState(position).is(Blocks.BREWING_STAND)) return "denied";
		ItemStack inventoryFlask = player.getInventory().getItem(slot);
		if (!(inventoryFlask.getItem() instanceof DrinkFlaskItem flask)) return "flask";
		ItemStack cauldronSample = cauldronSample(player, position);
		ItemStack flaskSample = DrinkFlaskItem.sample(inventoryFlask);
		int cauldronDoses = doses(player, position);
		int flaskDoses = DrinkFlaskItem.units(inventoryFlask);
		ItemStack liquid = filling ? flaskSample : cauldronSample;
		// A cauldron holds at most 3 doses: a five-dose flask filling a cauldron at 1 moves 2, and
		// a cauldron at 3 filling a flask of capacity 4 that holds 2 moves 2.
		int moved = filling ? Math.min(flaskDoses, 3 - cauldronDoses) : Math.min(cauldronDoses, flask.capacity - flaskDoses);
		if (moved <= 0 || !DrinkFlaskItem.drink(liquid)) return "empty_full";
		// Mixing is only checked when both sides hold doses, so an empty side accepts any
		// drinkable liquid.
		if (cauldronDoses > 0 && flaskDoses > 0 && !ItemStack.isSameItemSameComponents(cauldronSample, flaskSample)) return "mixed";
		ServerLevel level = player.level();
		// Plain and water cauldrons are replaced by a potion cauldron that keeps their current doses.
		if (!(level.getBlockEntity(position) instanceof PotionCauldronEntity)) {
			// UPDATE_ALL updates neighbours and sends the change to clients.
			level.setBlock(position, BuiltInRegistries.BLOCK.getValue(IndustryCatalog.id("potion_cauldron")).defaultBlockState(), Block.UPDATE_ALL);
			if (!(level.getBlockEntity(position) instanceof PotionCauldronEntity created)) return "denied";
			// The old doses are added back one at a time as the cauldron's sample, so a water
			// cauldron at level 2 becomes a potion cauldron with two water doses.
			for (int i = 0; i < cauldronDoses; i++) created.add(cauldronSample);
		}
		// At this point the block entity at the position is a potion cauldron, either the original
		// one or the one just created.
		PotionCauldronEntity target = (PotionCauldronEntity) level.getBlockEntity(position);
		if (filling) {
			for (int i = 0; i < moved; i++) target.add(liquid);
			DrinkFlaskItem.store(inventoryFlask, liquid, flaskDoses - moved);
		} else {
			for (int i = 0; i < moved; i++) target.remove();
			// The flask keeps the cauldron's liquid, so an empty flask takes on whatever it draws.
			DrinkFlaskItem.store(inventoryFlask, liquid, flaskDoses + moved);
		}
		player.getInventory().setChanged();
		return "transferred";
	}

	public static boolean print(ServerPlayer player, BlockPos position) {
		if (!active(player, position)) return false;
		List<BrewJournal.Entry> entries = entries(player);
		// An empty journal prints nothing and charges nothing.
		if (entries.isEmpty()) return false;
		MutableComponent book = text("print_intro").append("\n");
		// Only the first 24 entries are printed; each line has its whitespace collapsed and is cut
		// to 300 characters before being followed by its batch count.
		for (BrewJournal.Entry entry : entries.stream().limit(24).toList()) {
			MutableComponent line = text("path", entry.base().getHoverName(), entry.reagent().getHoverName(),
					entry.result().getHoverName());
			for (Component detail : identify(entry.result())) line.append(" · ").append(detail);
			book.append(LibraryDocuments.shorten(LibraryDocuments.plain(player, line).replaceAll("\\s+", " "), 300)).append("\n")
					.append(text("observed", entry.batches())).append("\n");
		}
		ItemStack document = LibraryDocuments.book(LibraryDocuments.plain(player, text("title")), player.getName().getString(),
				LibraryDocuments.pages(LibraryDocuments.plain(player, book)), 0);
		// Check that the notebook fits before charging the book, then insert it for real.
		if (CivicInventory.inserted(player, document) == null ||
				!CivicCommunityService.pay(player, Map.of(Items.BOOK, 1))) return false;
		// The first insertion was only a fit test; this second one builds the inventory that is
		// actually restored, and a null here after payment throws.
		List<ItemStack> next = CivicInventory.inserted(player, document);
		if (next == null) throw new IllegalStateException("Notebook capacity changed inside transaction");
		CivicInventory.restore(player, next);
		return true;
	}

	private BrewService() {
	}
}
