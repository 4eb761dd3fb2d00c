/*
 * Extends the anvil menu so that material stations report live status to the client and price
 * their work from the forging config. The createResult wrapper records the undiscounted cost and a
 * quote key, then either applies the configured experience discount or refuses the craft. Before a
 * take, mayPickup compares that key again and re-checks access. onTake stores the configured wear
 * rate in a thread-local, and the static random-draw wrapper reads it. Five extra data slots carry
 * the observation values, so the getters can read them on the client side.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.braritec.rpg.fortification.FortificationHooks;
import dev.braritec.rpg.industry.forging.AnvilMaterialReading;
import dev.braritec.rpg.industry.forging.ForgingConfig;
import dev.braritec.rpg.industry.forging.MaterialStations;
import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.ItemCombinerMenu;
import net.minecraft.world.inventory.ItemCombinerMenuSlotDefinition;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Publishes the player's anvil observation through data slots, re-checks the quote and access before taking,
 * applies the custom-material experience discount, and scales custom-material wear.
 */
@Mixin(value = AnvilMenu.class, priority = 800)
abstract class MaterialAnvilMenuMixin extends ItemCombinerMenu implements AnvilMaterialReading {
    @Shadow @Final private DataSlot cost;
    /**
     * Counts nested createResult calls. Only the outermost completion records a quote, so the
     * discount is applied once even when createResult runs again from inside itself.
     */
    @Unique private int forest$quoteDepth;
    /**
     * Station key captured at the last server-side quote; mayPickup refuses the result when the
     * current key differs from it.
     */
    @Unique private String forest$materialQuote = "";
    /**
     * Client-side copy of the five synced values, filled by the data slot setters. It stays null
     * until the constructor injection runs, which is why the getters fall back to defaults.
     */
    @Unique private int[] forest$reading;
    /**
     * Cost as createResult left it before the material discount, reported through slot 3.
     */
    @Unique private int forest$originalCost;
    /**
     * Wear divisor for the onTake running on this thread. It is a thread-local because the
     * random-draw wrapper is static and cannot reach the menu instance; it reads 1 outside onTake.
     */
    @Unique private static final ThreadLocal<Float> forest$wearRate = ThreadLocal.withInitial(() -> 1.0F);

    protected MaterialAnvilMenuMixin(MenuType<?> t, int id, Inventory inv, ContainerLevelAccess access, ItemCombinerMenuSlotDefinition slots) {
        super(t, id, inv, access, slots);
    }

    /**
     * All five getters follow one pattern: a server player gets a fresh observation, the client
     * reads the synced array, and before the array exists the defaults match the initial slot
     * values.
     */
    @Override public int forest$anvilState() { return player instanceof ServerPlayer p ? forest$observe(p, 0) : forest$reading == null ? 0 : forest$reading[0]; }
    @Override public int forest$wearPercent() { return player instanceof ServerPlayer p ? forest$observe(p, 1) : forest$reading == null ? 100 : forest$reading[1]; }
    @Override public int forest$experiencePercent() { return player instanceof ServerPlayer p ? forest$observe(p, 2) : forest$reading == null ? 100 : forest$reading[2]; }
    @Override public int forest$originalCost() { return player instanceof ServerPlayer p ? forest$observe(p, 3) : forest$reading == null ? 0 : forest$reading[3]; }
    @Override public int forest$finalCost() { return player instanceof ServerPlayer p ? forest$observe(p, 4) : forest$reading == null ? 0 : forest$reading[4]; }

    /**
     * Only the three-argument constructor is targeted, and it appends five data slots after the
     * vanilla ones.
     */
    @Inject(method = "<init>(ILnet/minecraft/world/entity/player/Inventory;Lnet/minecraft/world/inventory/ContainerLevelAccess;)V", at = @At("TAIL"))
    private void forest$observations(int id, Inventory inv, ContainerLevelAccess levelAccess, CallbackInfo ci) {
        forest$reading = new int[]{ 0, 100, 100, 0, 0 };
        // Slots: state, wear percent, experience percent, original cost, final cost
        for (int index = 0; index < 5; index++) {
            int i = index;
            addDataSlot(new DataSlot() {
                // On the server the value is recomputed on every get, so sync picks up changes in
                // access, inputs or config without any explicit update call.
                @Override public int get() { return MaterialAnvilMenuMixin.this.player instanceof ServerPlayer p ? forest$observe(p, i) : forest$reading[i]; }
                @Override public void set(int value) { forest$reading[i] = value; }
            });
        }
    }

    /**
     * Computes one observation value at the anvil position. A player who fails the liveness,
     * spectator, range, living-tool or fortification checks sees state 5, zero costs and 100
     * percent. Without a level position the fallback is 0 for the state and 100 for the other
     * slots.
     */
    private int forest$observe(ServerPlayer p, int index) {
        return access.evaluate((level, pos) -> {
            boolean allowed = p.isAlive() && !p.isSpectator() && p.isWithinBlockInteractionRange(pos, 0)
                && LivingTools.access(p, pos, false) && FortificationHooks.get().use(p, pos);
            if (!allowed) return index == 0 ? 5 : index >= 3 ? 0 : 100;
            // Costs are capped at Short.MAX_VALUE, so a cost of 40000 is reported as 32767.
            if (index == 3) return Math.min(Short.MAX_VALUE, forest$originalCost);
            if (index == 4) return Math.min(Short.MAX_VALUE, cost.get());
            MaterialStations.Spec spec = MaterialStations.of(level.getBlockState(pos));
            var config = ForgingConfig.get(p.level().getServer());
            // A missing spec or an iron station counts as not custom and gets vanilla values.
            boolean custom = spec != null && !spec.material().equals("iron");
            // The first matching test picks the state: 6 for a custom station with no config, 8
            // for a locked journal, 2 for an empty first input, 3 for no result, 4 for too few
            // levels outside creative, and 7 otherwise.
            if (index == 0) {
                if (custom && config.isEmpty()) return 6;
                if (EconomyJournal.locked(p)) return 8;
                if (inputSlots.getItem(0).isEmpty()) return 2;
                if (resultSlots.getItem(0).isEmpty()) return 3;
                if (!p.isCreative() && p.experienceLevel < cost.get()) return 4;
                return 7;
            }
            // A custom station reports its configured wear for slot 1. For slot 2 it reports the
            // configured experience percent only when the two inputs qualify for the discount;
            // anything else reads 100.
            if (custom && !config.isEmpty()) {
                ForgingConfig.Material balance = config.get().materials().get(spec.material());
                return index == 1 ? balance.wear()
                    : MaterialStations.discountCompatible(inputSlots.getItem(0), inputSlots.getItem(1))
                        ? balance.experience() : 100;
            }
            return 100;
        }, index == 0 ? 0 : 100);
    }

    /**
     * Builds the quote key from the station path and the hash of the server's forging config, so a
     * swapped block or a reloaded config changes it. A non-station gives an empty string, and a
     * missing config hashes as 0.
     */
    private String forest$stationKey() {
        return access.evaluate((level, pos) -> {
            var spec = MaterialStations.of(level.getBlockState(pos));
            return spec == null ? "" : spec.path() + "/" + (level instanceof ServerLevel server
                ? ForgingConfig.get(server.getServer()).map(ForgingConfig::hashCode).orElse(0) : 0);
        }, "");
    }

    @WrapMethod(method = "createResult")
    private void forest$finalCost(Operation<Void> original) {
        forest$quoteDepth++;
        // The depth is decremented in finally, so an exception does not leave later quotes
        // suppressed.
        try { original.call(); } finally { forest$quoteDepth--; }
        // Client menus and nested calls stop here; the client never computes discounts.
        if (forest$quoteDepth != 0 || !(player instanceof ServerPlayer)) return;
        // Cost and key are recorded before the discount below, so slot 3 shows the undiscounted
        // price.
        forest$originalCost = cost.get();
        forest$materialQuote = forest$stationKey();
        access.execute((level, pos) -> {
            var spec = MaterialStations.of(level.getBlockState(pos));
            if (spec == null || spec.material().equals("iron")) return;
            var config = ForgingConfig.get(level.getServer());
            // A custom station without a loaded config yields no result and zero cost, matching
            // the state 6 observation.
            if (config.isEmpty()) {
                resultSlots.setItem(0, ItemStack.EMPTY);
                cost.set(0);
                return;
            }
            // discountedCost receives the vanilla cost and the material's experience percent. When
            // there is no result or the inputs do not qualify, the cost is left untouched.
            if (!resultSlots.getItem(0).isEmpty()
                && MaterialStations.discountCompatible(inputSlots.getItem(0), inputSlots.getItem(1))) {
                cost.set(MaterialStations.discountedCost(cost.get(), config.get().materials().get(spec.material()).experience()));
            }
        });
    }

    @Inject(method = "mayPickup", at = @At("HEAD"), cancellable = true)
    private void forest$freshMaterial(Player actor, boolean hasResult, CallbackInfoReturnable<Boolean> ci) {
        // Only server players are checked; the client keeps vanilla pickup rules.
        if (!(actor instanceof ServerPlayer p)) return;
        // When the station or config has changed since the last quote, the result is recomputed
        // and this pickup is refused, so the player must take the fresh quote on a later click.
        if (!forest$materialQuote.equals(forest$stationKey())) {
            createResult();
            ci.setReturnValue(false);
            p.sendOverlayMessage(MaterialStations.text("quote_changed"));
            return;
        }
        // Access checks apply only at material stations; other anvils keep vanilla pickup rules.
        boolean material = access.evaluate((l, pos) -> MaterialStations.of(l.getBlockState(pos)) != null, false);
        if (!material) return;
        boolean permitted = access.evaluate((l, pos) -> !p.isSpectator() && p.isAlive()
            && p.isWithinBlockInteractionRange(pos, 0) && LivingTools.access(p, pos, false)
            && FortificationHooks.get().use(p, pos), false);
        if (!permitted) {
            ci.setReturnValue(false);
            p.sendOverlayMessage(MaterialStations.text("permission"));
        }
    }

    @WrapMethod(method = "onTake")
    private void forest$wearContext(Player actor, ItemStack result, Operation<Void> original) {
        float previous = forest$wearRate.get();
        // The rate is looked up before the original onTake runs, so the nested random draw sees
        // it. A wear of 50 gives a rate of 0.5, while iron, a non-station or a missing config
        // gives 1.
        float rate = access.evaluate((level, pos) -> {
            var spec = MaterialStations.of(level.getBlockState(pos));
            return spec == null || spec.material().equals("iron") || level.getServer() == null ? 1F
                : ForgingConfig.get(level.getServer()).map(config -> config.materials().get(spec.material()).wear() / 100F).orElse(1F);
        }, 1F);
        forest$wearRate.set(rate);
        // Afterwards the previous rate is restored, or the entry is removed when it was 1. This
        // stops a nested onTake from leaking its rate and leaves the thread holding no value
        // between takes.
        try { original.call(actor, result); }
        finally { if (previous == 1F) forest$wearRate.remove(); else forest$wearRate.set(previous); }
    }

    /**
     * Divides the anvil damage draw inside onTake's lambda by the rate. With a rate of 0.5 a draw
     * of 0.1 becomes 0.2, so a check that passes below a threshold t now passes with chance 0.5·t
     * instead of t; a rate above 1 makes it pass more often.
     */
    @WrapOperation(method = "lambda$onTake$0", at = @At(value = "INVOKE", target = "Lnet/minecraft/util/RandomSource;nextFloat()F"))
    private static float forest$materialWear(RandomSource random, Operation<Float> original) {
        return original.call(random) / forest$wearRate.get();
    }
}
