// Stand-in for Minecraft's net.minecraft.world.entity.npc.villager.Villager: a villager with its data, experience, gossip and brain; it breeds when fed, takes a job site and trades from its profession's trade sets.
package net.minecraft.world.entity.npc.villager;

import com.google.common.collect.ImmutableSet;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.gossip.GossipContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class Villager extends AbstractVillager {
    private static final net.minecraft.world.entity.ai.behavior.declarative.Trigger<Villager> ASSIGN_PROFESSION = net.minecraft.world.entity.ai.behavior.AssignProfessionFromJobSite.create();
    private static final java.util.Map<net.minecraft.world.item.Item, Integer> FOOD_POINTS = java.util.Map.of(net.minecraft.world.item.Items.BREAD, 4,
            net.minecraft.world.item.Items.POTATO, 1, net.minecraft.world.item.Items.CARROT, 1, net.minecraft.world.item.Items.BEETROOT, 1);
    private static final net.minecraft.world.entity.ai.behavior.VillagerMakeLove MAKE_LOVE = new net.minecraft.world.entity.ai.behavior.VillagerMakeLove();
    /** The villager's data (profession and level) is synced to the clients that see it, which draw its profession. */
    private static final net.minecraft.network.syncher.EntityDataAccessor<VillagerData> DATA_VILLAGER_DATA =
            net.minecraft.network.syncher.SynchedEntityData.defineId(Villager.class, net.minecraft.network.syncher.EntityDataSerializers.VILLAGER_DATA);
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

    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_VILLAGER_DATA, new VillagerData(noProfession(), 1));
    }

    public VillagerData getVillagerData() {
        return entityData.get(DATA_VILLAGER_DATA);
    }

    public void setVillagerData(VillagerData value) {
        entityData.set(DATA_VILLAGER_DATA, value);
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

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.store("VillagerData", VillagerData.CODEC, getVillagerData());
        output.putInt("Xp", villagerXp);
    }

    /** Reads the villager's profession and level as the game writes them ({VillagerData:{profession:"minecraft:farmer",level:2}}). */
    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        input.read("VillagerData", VillagerData.CODEC).ifPresent(this::setVillagerData);
        villagerXp = input.getIntOr("Xp", 0);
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

    /** Adds two offers picked at random from the trade set of the profession at the villager's level (none where it has no set). */
    @Override
    protected void updateTrades(ServerLevel level) {
        net.minecraft.resources.ResourceKey<net.minecraft.world.item.trading.TradeSet> key = getVillagerData().profession().value().tradeSetsByLevel().get(getVillagerData().level());
        if (key == null) return;
        var set = level.registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.TRADE_SET).get(key);
        if (set.isEmpty()) return;
        java.util.List<Holder<net.minecraft.world.item.trading.VillagerTrade>> trades = new java.util.ArrayList<>(set.get().value().trades());
        for (int added = 0; added < 2 && !trades.isEmpty(); added++) getOffers().add(trades.remove(getRandom().nextInt(trades.size())).value().toOffer());
    }

    private void updateSpecialPrices(Player player) {
        for (MerchantOffer offer : getOffers()) offer.setSpecialPriceDiff(0);
    }

    /** A grown villager with offers trades with the player, at its prices for that player (updateSpecialPrices). */
    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (isBaby() || getOffers().isEmpty()) return super.mobInteract(player, hand);
        if (!level().isClientSide()) {
            updateSpecialPrices(player);
            openTradingScreen(player, getDisplayName(), getVillagerData().level());
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void tick() {
        super.tick();
    }

    @Override
    public Villager getBreedOffspring(ServerLevel level, AgeableMob other) {
        return EntityTypes.VILLAGER.create(level, EntitySpawnReason.BREEDING);
    }

    public void restock() {
        for (MerchantOffer offer : getOffers()) offer.resetUses();
    }

    /** The vanilla AI step: the villager may breed (VillagerMakeLove), and a grown one without a job site finds one and takes it. */
    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        MAKE_LOVE.tick(level, this);
        if (!isBaby() && !getBrain().hasMemoryValue(net.minecraft.world.entity.ai.memory.MemoryModuleType.JOB_SITE)) {
            acquireJobSite(level);
            ASSIGN_PROFESSION.trigger(level, this, level.getGameTime());
        }
    }

    /**
     * The nearest free job site within 48 blocks that the villager's profession may take (any job site for an unemployed one)
     * is taken and remembered as its potential job site, and the villager walks to it.
     */
    private void acquireJobSite(ServerLevel level) {
        var brain = getBrain();
        if (!brain.hasMemoryValue(net.minecraft.world.entity.ai.memory.MemoryModuleType.POTENTIAL_JOB_SITE)) {
            level.getPoiManager().take(getVillagerData().profession().value().acquirableJobSite(), (type, pos) -> true, blockPosition(), 48)
                    .ifPresent(pos -> brain.setMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.POTENTIAL_JOB_SITE, net.minecraft.core.GlobalPos.of(level.dimension(), pos)));
        }
        brain.getMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.POTENTIAL_JOB_SITE).map(net.minecraft.core.GlobalPos::pos)
                .filter(pos -> !pos.closerToCenterThan(position(), 2.0) && getNavigation().isDone())
                .ifPresent(pos -> getNavigation().moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0.5));
    }

    /** Grown, rested and holding food worth 12 points (bread 4, a carrot, potato or beetroot 1). */
    public boolean canBreed() {
        return !isBaby() && getAge() == 0 && foodPoints() >= 12;
    }

    private int foodPoints() {
        int points = 0;
        for (net.minecraft.world.item.ItemStack stack : getInventory().getItems()) points += FOOD_POINTS.getOrDefault(stack.getItem(), 0) * stack.getCount();
        return points;
    }

    /** Takes from the inventory the food the breeding cost, 12 points. */
    public void eatAndDigestFood() {
        int owed = 12;
        for (net.minecraft.world.item.ItemStack stack : getInventory().getItems()) {
            int worth = FOOD_POINTS.getOrDefault(stack.getItem(), 0);
            while (worth > 0 && owed > 0 && !stack.isEmpty()) {
                stack.shrink(1);
                owed -= worth;
            }
        }
    }
}
