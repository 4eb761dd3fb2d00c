/*
 * The profession bandage: a crafted dressing that starts the same timed Medicine treatment as a
 * honey bottle. Used on another living creature it treats that patient; used in the air it treats
 * the player themselves, which only works while they are hurt or suffering an ailment. The
 * treatment itself, its checks and the consumption of one bandage on completion belong to
 * ProfessionRuntime.medical, so a refused treatment costs nothing.
 */
package dev.braritec.rpg.profession;

import dev.braritec.rpg.industry.IndustryCatalog;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ProfessionBandageItem extends Item {
    public ProfessionBandageItem() {
        super(IndustryCatalog.properties("profession_bandage").stacksTo(16));
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        // The client cannot tell whether the server will accept the treatment, so it passes and
        // lets the server answer.
        if (player instanceof ServerPlayer healer) {
            return ProfessionRuntime.medical(healer, target, hand) ? InteractionResult.SUCCESS : InteractionResult.PASS;
        }
        return InteractionResult.PASS;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (player instanceof ServerPlayer healer) {
            return ProfessionRuntime.medical(healer, healer, hand) ? InteractionResult.SUCCESS : InteractionResult.PASS;
        }
        return InteractionResult.PASS;
    }
}
