/*
 * A stackable scroll that casts its stored formula when drawn like a bow and released. use refuses
 * blank scrolls, and on the server it also refuses scrolls that SpellRuntime reports as
 * unavailable. While the scroll is drawn it chimes once and gives off enchant particles. On
 * release the server checks the scroll config and the draw length before passing control to
 * SpellRuntime.castScroll.
 */
package dev.braritec.rpg.industry.spell;

import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.industry.mastery.MasterPreparations;

import java.util.function.Consumer;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

public final class SpellScrollItem extends Item {
    public static final String ID = "formula_scroll";
    public SpellScrollItem() { super(IndustryCatalog.properties(ID).stacksTo(16)); }
    /**
     * Draw time is effectively unlimited; the elapsed time is this value minus remaining.
     */
    @Override public int getUseDuration(ItemStack stack, LivingEntity user) { return 72000; }
    public boolean useOnRelease(ItemStack stack) { return true; }
    @Override public ItemUseAnimation getUseAnimation(ItemStack stack) { return ItemUseAnimation.BOW; }
    /**
     * The client only checks that a formula is present before the draw starts.
     */
    @Override public InteractionResult use(Level level, Player player, InteractionHand hand) { SpellFormula f = SpellFormula.read(player.getItemInHand(hand)); if (f == null) return InteractionResult.FAIL; if (player instanceof ServerPlayer server && !SpellRuntime.scrollAvailable(server, player.getItemInHand(hand), f, true)) return InteractionResult.FAIL; player.startUsingItem(hand); return InteractionResult.CONSUME; }
    /**
     * The chime plays on the first use tick only; particles appear when remaining is a multiple of
     * 6.
     */
    @Override public void onUseTick(Level level, LivingEntity who, ItemStack stack, int remaining) { if (who instanceof ServerPlayer player && remaining == getUseDuration(stack, player) - 1) player.level().playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, .2f, 1.2f); if (who instanceof ServerPlayer player && remaining % 6 == 0) player.level().sendParticles(ParticleTypes.ENCHANT, player.getX(), player.getEyeY() - .15, player.getZ(), 2, .1, .1, .1, 0); }
    /**
     * The draw needed is drawTicks plus the player's spellDelay, so drawTicks 20 and a delay of 5
     * need 25 elapsed ticks. Users who are not server players return true without casting.
     */
    @Override public boolean releaseUsing(ItemStack stack, Level level, LivingEntity who, int remaining) { if (!(who instanceof ServerPlayer player)) return true; var cfg = ScrollConfig.get(player.level().getServer()).orElse(null); if (cfg == null || !cfg.enabled()) { player.sendOverlayMessage(ScrollInscription.text("paused")); return false; } if (getUseDuration(stack, player) - remaining < cfg.drawTicks() + MasterPreparations.spellDelay(player)) { player.sendOverlayMessage(SpellRuntime.text("short_draw")); return false; } SpellFormula f = SpellFormula.read(stack); return f != null && SpellRuntime.castScroll(player, stack, f, player.getUsedItemHand()); }
    /**
     * The tooltip shows the grade and the recovery divided by 20.
     */
    @Override public void appendHoverText(ItemStack stack, TooltipContext ctx, TooltipDisplay display, Consumer<Component> output, TooltipFlag flags) { super.appendHoverText(stack, ctx, display, output, flags); SpellFormula f = SpellFormula.read(stack); if (f != null) output.accept(ScrollInscription.text("tooltip", f.grade(), f.recovery() / 20.0)); else output.accept(ScrollInscription.text("blank")); }
}
