/*
 * Connects facets to play. compatible and active decide whether a stack's facet applies to a
 * spell, draw adjusts the draw time, quote prices anvil installs and removals, and tooltip
 * describes the facet. For server players, active and quote go through FacetConfig.get, so failed
 * or disabled settings pause both the effects and the anvil work.
 */
package dev.braritec.rpg.industry.lapidary;

import dev.braritec.rpg.industry.artifact.ArtifactRuntime;
import dev.braritec.rpg.industry.spell.SpellFormula;
import dev.braritec.rpg.profession.ProfessionWork;
import dev.braritec.rpg.resonance.ResonanceWeapon;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;
import dev.braritec.rpg.settlement.workshop.AnvilNaming;

import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class FacetService {
    private FacetService() {}

    public static MutableComponent text(String key, Object... args) {
        return Component.translatable("lapidary.braritec_rpg." + key, args);
    }

    public static boolean compatible(ItemStack stack, SpellFormula f) {
        // Needs a single resonance weapon and a formula whose form is dart, beam, burst or cloud.
        return stack.getCount() == 1
                && stack.getItem() instanceof ResonanceWeapon && f != null
                && switch (f.form()) {
                    case DART, BEAM, BURST, CLOUD -> true;
                    default -> false;
                };
    }

    public static FacetBinding active(Player actor, ItemStack stack,
                                      SpellFormula f) {
        if (!compatible(stack, f)) return null;
        FacetBinding b = FacetBinding.read(stack);
        if (b == null || b.remaining() == 0) return null;
        // The settings are checked only for a ServerPlayer. Other actors get the binding without
        // that check.
        if (actor instanceof ServerPlayer p && FacetConfig.get(
                p.level().getServer()).filter(FacetConfig::enabled).isEmpty()) {
            return null;
        }
        return b;
    }

    public static int draw(Player actor, ItemStack stack, int original) {
        FacetBinding b = active(actor, stack, SpellFormula.read(stack));
        // The result never drops below 8 ticks. For example, an original of 10 with a quartz draw
        // of 4 gives max(8, 6) = 8, and amethyst gives 14.
        return b == null ? original : Math.max(8, original + b.drawDelta());
    }

    public record Quote(ItemStack result, int levels) {}

    /**
     * Returns null when no operation applies. The result is a changed copy and leaves the tool
     * untouched.
     */
    public static Quote quote(ServerPlayer player, ItemStack tool,
                              ItemStack material, String rename) {
        if (!ProfessionWork.ready() || ProfessionWork.invalid(player)
                || !ArtifactRuntime.context(player) || !EconomyJournal.ready()
                || tool.getCount() != 1 || material.isEmpty()) return null;
        FacetConfig c = FacetConfig.get(player.level().getServer())
                .filter(FacetConfig::enabled).orElse(null);
        if (c == null) return null;
        FacetBinding old = FacetBinding.read(tool);
        ItemStack out; int levels;
        // The gem must carry no component changes. A different kind, or a partly used facet of the
        // same kind, is replaced by a fresh one.
        if (material.getItem() instanceof FacetItem gem
                && compatible(tool, SpellFormula.read(tool))
                && material.getComponentsPatch().isEmpty()) {
            if (old != null && old.kind() == gem.kind
                    && old.remaining() == old.capacity()) return null;
            out = tool.copyWithCount(1);
            FacetBinding.fresh(gem.kind, c).write(out);
            levels = c.installLevels();
        } else if (material.is(Items.FLINT) && old != null
                && tool.getItem() instanceof ResonanceWeapon
                && material.getComponentsPatch().isEmpty()) {
            out = tool.copyWithCount(1); FacetBinding.remove(out);
            levels = c.extractLevels();
        } else return null;
        // The renaming cost is added to the install or removal levels.
        levels += AnvilNaming.apply(tool, out, rename);
        return new Quote(out, levels);
    }

    public static void tooltip(ItemStack stack, Consumer<Component> out) {
        FacetBinding b = FacetBinding.read(stack);
        if (b == null) return;
        out.accept(text("socket", Component.translatable(
                "item.braritec_rpg." + b.kind().id), b.remaining(),
                b.capacity()));
        // With quartz, a range of 4 shows as "-4" and a draw of 4 ticks shows as "-0.20".
        out.accept(b.remaining() == 0 ? text("spent") : text("trade",
                String.format(Locale.ROOT, "%+d", b.rangeDelta()),
                String.format(Locale.ROOT, "%+.2f", b.drawDelta() / 20.0D),
                b.extraStones()));
        out.accept(text("socket_hint"));
    }
}
