/*
 * Reads and writes the leather finish stored in a leather chestplate's custom data, prices anvil
 * installs and removals, and adjusts cold recovery and thirst for the worn finish. Quotes need a
 * server config that loaded and is enabled, and each effect reads the finish back through finish.
 */
package dev.braritec.rpg.industry.tanning;

import dev.braritec.rpg.industry.artifact.ArtifactRuntime;
import dev.braritec.rpg.industry.mastery.MasterPreparations;
import dev.braritec.rpg.profession.ProfessionWork;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;
import dev.braritec.rpg.settlement.workshop.AnvilNaming;

import java.util.function.Consumer;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

public final class TanningService {
    /**
     * The anvil output stack and its total level cost, including any rename cost.
     */
    public record Quote(ItemStack result, int levels) {}
    public static final String KEY = "forest_leather_finish";

    public static MutableComponent text(String key, Object... args) {
        return Component.translatable("tanning.braritec_rpg." + key, args);
    }

    /**
     * Only a single leather chestplate whose tag has schema 1 and a known kind reports a finish;
     * anything else returns an empty string.
     */
    public static String finish(ItemStack stack) {
        if (!stack.is(Items.LEATHER_CHESTPLATE) || stack.getCount() != 1) return "";
        CompoundTag details = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getCompoundOrEmpty(KEY);
        String id = details.getStringOr("kind", "");
        return details.getIntOr("schema", 0) == 1 && TanningCatalog.ITEMS.contains(id) ? id : "";
    }

    /**
     * Returns null for any rejected case: the wrong source, a modified material, services not
     * ready, the player out of context, tanning paused, an unreadable finish tag or a material
     * with nothing to do.
     */
    public static Quote quote(ServerPlayer p, ItemStack source, ItemStack material, String rename) {
        if (!source.is(Items.LEATHER_CHESTPLATE) || source.getCount() != 1 || !material.getComponentsPatch().isEmpty()
            || !ProfessionWork.ready() || ProfessionWork.invalid(p) || !ArtifactRuntime.context(p) || !EconomyJournal.ready()) return null;
        TanningConfig cfg = TanningConfig.get(p.level().getServer()).filter(TanningConfig::enabled).orElse(null);
        if (cfg == null) return null;
        String old = finish(source);
        // A tag present under KEY that finish cannot read is refused rather than overwritten.
        if (old.isEmpty() && source.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().contains(KEY)) return null;
        ItemStack out = source.copyWithCount(1);
        int cost;
        // A hide installs its finish, replacing a different one, and the same finish twice is
        // refused.
        if (material.getItem() instanceof TanningCatalog.Hide hide) {
            if (old.equals(hide.finish)) return null;
            CompoundTag tag = new CompoundTag();
            tag.putInt("schema", 1);
            tag.putString("kind", hide.finish);
            CustomData.update(DataComponents.CUSTOM_DATA, out, d -> d.put(KEY, tag));
            cost = cfg.installLevels();
        } else if (material.is(Items.FLINT) && !old.isEmpty()) {
            CustomData.update(DataComponents.CUSTOM_DATA, out, d -> d.remove(KEY));
            cost = cfg.removeLevels();
        } else return null;
        cost += AnvilNaming.apply(source, out, rename);
        return new Quote(out, cost);
    }

    private static TanningConfig config(Player p) {
        // Players that are not server players get DEFAULT, so client-side values use the default
        // balance.
        return p instanceof ServerPlayer sp ? TanningConfig.get(sp.level().getServer()).filter(TanningConfig::enabled).orElse(null) : TanningConfig.DEFAULT;
    }

    /**
     * Shelter or paused tanning leaves recovery as given. Below 0.0 temperature lined leather
     * raises it to at least its percent, so 60 becomes 100 with defaults; below 0.5 ventilated
     * leather caps it, so 90 becomes 75.
     */
    public static int recovery(Player p, int original, float temperature, boolean sheltered) {
        if (sheltered) return original;
        TanningConfig c = config(p);
        if (c == null) return original;
        String f = finish(p.getItemBySlot(EquipmentSlot.CHEST));
        if (f.equals("lined_leather") && temperature < 0.0F) return Math.max(original, c.linedColdRecoveryPercent());
        if (f.equals("ventilated_leather") && temperature < 0.5F) return Math.min(original, c.ventilatedColdRecoveryPercent());
        return original;
    }

    /**
     * Lined leather in the Nether or at 1.5 and above adds its penalty capped at 200, so 150
     * becomes 175 with defaults; ventilated leather in the Nether or at 1.0 and above subtracts
     * relief with a floor of 100, so 150 becomes 125. Both the original and dressed values go to
     * MasterPreparations.climate, and being on fire skips it entirely.
     */
    public static int thirst(Player p, int original, float temperature, boolean nether) {
        if (p.isOnFire()) return original;
        int dressed = original;
        TanningConfig c = config(p);
        if (c != null) {
            String f = finish(p.getItemBySlot(EquipmentSlot.CHEST));
            if (f.equals("lined_leather") && (nether || temperature >= 1.5F)) dressed = Math.min(200, original + c.linedHeatPenaltyPercent());
            if (f.equals("ventilated_leather") && (nether || temperature >= 1.0F)) dressed = Math.max(100, original - c.heatReliefPercent());
        }
        return MasterPreparations.climate(p, original, dressed);
    }

    /**
     * Adds the finish name and a removal hint only for chestplates that finish recognises.
     */
    public static void tooltip(ItemStack stack, Consumer<Component> out) {
        String f = finish(stack);
        if (!f.isEmpty()) { out.accept(text("finish." + f)); out.accept(text("remove_hint")); }
    }

    private TanningService() {}
}
