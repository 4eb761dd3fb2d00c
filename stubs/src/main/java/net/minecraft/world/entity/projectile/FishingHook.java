// Stand-in for Minecraft's net.minecraft.world.entity.projectile.FishingHook: a fishing hook with its owner and hooked entity; reeled in on a bite, it brings a catch from the fishing loot table.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

public class FishingHook extends Projectile {
    private Entity hookedIn;
    private boolean openWater = true;
    private int nibble;

    public FishingHook(EntityType<? extends FishingHook> type, Level level) {
        super(type, level);
    }

    public Entity getHookedIn() {
        return hookedIn;
    }

    public Player getPlayerOwner() {
        return getOwner() instanceof Player player ? player : null;
    }

    public boolean isOpenWaterFishing() {
        return openWater;
    }

    public int retrieve(ItemStack rod) {
        int damage = hookedIn != null ? 5 : 0;
        if (hookedIn == null && nibble > 0 && level() instanceof ServerLevel server) {
            // A fish bites: the catch is rolled from the fishing loot table at the hook, with the rod.
            LootParams params = new LootParams.Builder(server).withParameter(LootContextParams.ORIGIN, position())
                    .withParameter(LootContextParams.TOOL, rod).create(LootContextParamSets.FISHING);
            LootTable table = server.registryAccess().lookupOrThrow(Registries.LOOT_TABLE).getOptional(BuiltInLootTables.FISHING).orElse(LootTable.EMPTY);
            for (ItemStack caught : table.getRandomItems(params)) level().addFreshEntity(new ItemEntity(level(), getX(), getY(), getZ(), caught));
            damage = 1;
        }
        discard();
        return damage;
    }

    private boolean shouldStopFishing(Player player) {
        return player.isRemoved() || !player.isAlive() || !(player.getMainHandItem().is(Items.FISHING_ROD) || player.getOffhandItem().is(Items.FISHING_ROD));
    }
}
