// Stand-in for Minecraft's net.minecraft.world.entity.monster.zombie.ZombieVillager: a zombie villager that may be cured: fed a golden apple while weakened, it turns back into a villager after its conversion time.
package net.minecraft.world.entity.monster.zombie;

import java.util.UUID;
import net.minecraft.advancements.triggers.CriteriaTriggers;
import net.minecraft.core.UUIDUtil;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ConversionParams;
import net.minecraft.world.entity.ConversionType;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class ZombieVillager extends Zombie {
    private int villagerConversionTime;
    private UUID conversionStarter;

    public ZombieVillager(EntityType<? extends ZombieVillager> type, Level level) {
        super(type, level);
    }

    public boolean isConverting() {
        return villagerConversionTime > 0;
    }

    /** A golden apple given to a weakened zombie villager starts its cure (3600 to 6000 ticks). */
    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!stack.is(Items.GOLDEN_APPLE) || !hasEffect(MobEffects.WEAKNESS) || isConverting()) return super.mobInteract(player, hand);
        if (level() instanceof ServerLevel) {
            stack.consume(1, player);
            conversionStarter = player.getUUID();
            villagerConversionTime = 3600 + getRandom().nextInt(2401);
            removeEffect(MobEffects.WEAKNESS);
            addEffect(new MobEffectInstance(MobEffects.STRENGTH, villagerConversionTime, 0));
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("ConversionTime", isConverting() ? villagerConversionTime : -1);
        if (conversionStarter != null) output.store("ConversionPlayer", UUIDUtil.CODEC, conversionStarter);
    }

    /** A cure under way is kept as the game writes it: the ticks left and the player who started it. */
    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        villagerConversionTime = Math.max(0, input.getIntOr("ConversionTime", -1));
        conversionStarter = input.read("ConversionPlayer", UUIDUtil.CODEC).orElse(null);
    }

    @Override
    public void tick() {
        super.tick();
        if (level() instanceof ServerLevel server && isAlive() && isConverting() && --villagerConversionTime == 0) finishConversion(server);
    }

    /** The cure ends: the zombie villager becomes a villager (convertTo), and the player who started it is credited. */
    private void finishConversion(ServerLevel level) {
        convertTo(EntityTypes.VILLAGER, new ConversionParams(ConversionType.SINGLE, true, true, null), EntitySpawnReason.CONVERSION, villager -> {
            if (conversionStarter != null && level.getPlayerByUUID(conversionStarter) instanceof ServerPlayer player)
                CriteriaTriggers.CURED_ZOMBIE_VILLAGER.trigger(player, this, villager);
        });
    }
}
