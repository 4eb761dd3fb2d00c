// Stand-in for Minecraft's net.minecraft.world.entity.npc.villager.Villager: a villager with its data, experience, gossip and brain.
package net.minecraft.world.entity.npc.villager;

import com.google.common.collect.ImmutableSet;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.gossip.GossipContainer;
import net.minecraft.world.level.Level;

public class Villager extends AbstractVillager {
    private VillagerData villagerData = new VillagerData(noProfession(), 1);
    private int villagerXp;
    private GossipContainer gossips = new GossipContainer();

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Brain<Villager> getBrain() {
        return (Brain<Villager>) (Brain<?>) super.getBrain();
    }

    public VillagerData getVillagerData() {
        return villagerData;
    }

    public void setVillagerData(VillagerData value) {
        this.villagerData = value;
    }

    @Override
    public void overrideXp(int xp) {
        this.villagerXp = xp;
    }

    @Override
    public int getVillagerXp() {
        return villagerXp;
    }

    public void setVillagerXp(int value) {
        this.villagerXp = value;
    }

    public GossipContainer getGossips() {
        return gossips;
    }

    private static Holder<VillagerProfession> noProfession() {
        try {
            return BuiltInRegistries.VILLAGER_PROFESSION.getOrThrow(VillagerProfession.NONE);
        } catch (RuntimeException missing) {
            return Holder.direct(new VillagerProfession(Component.literal("none"), type -> false, type -> false, ImmutableSet.of(), ImmutableSet.of(), null,
                new it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap<>()));
        }
    }
}
