// Stand-in for Minecraft's net.minecraft.world.entity.animal.sniffer.Sniffer: a sniffer with its state and brain; it digs up seeds from the ground it faces.
package net.minecraft.world.entity.animal.sniffer;

import java.util.List;
import java.util.function.BiConsumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

public class Sniffer extends Animal {
    private State state = State.IDLING;
    private int digTicks;

    public Sniffer(EntityType<? extends Sniffer> type, Level level) {
        super(type, level);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Brain<Sniffer> getBrain() {
        return (Brain<Sniffer>) (Brain<?>) super.getBrain();
    }

    public boolean canSniff() {
        return state == State.IDLING && !isInWater() && onGround();
    }

    public Sniffer transitionTo(State state) {
        // Only stores the state; Minecraft's transitionTo also plays that state's sound and
        // animation.
        this.state = state;
        return this;
    }

    private BlockPos getHeadBlock() {
        return blockPosition().relative(getDirection());
    }

    private boolean canDig(BlockPos pos) {
        return level().getBlockState(pos).isAir() && level().getBlockState(pos.below()).is(BlockTags.SNIFFER_DIGGABLE_BLOCK);
    }

    /** Rolls the gift loot table at the sniffer and hands each stack on; false when nothing came of it. */
    public boolean dropFromGiftLootTable(ServerLevel level, ResourceKey<LootTable> table, BiConsumer<ServerLevel, ItemStack> output) {
        LootParams params = new LootParams.Builder(level).withParameter(LootContextParams.ORIGIN, position()).create(LootContextParamSets.GIFT);
        List<ItemStack> stacks = level.registryAccess().lookupOrThrow(Registries.LOOT_TABLE).getOptional(table).orElse(LootTable.EMPTY).getRandomItems(params);
        for (ItemStack stack : stacks) output.accept(level, stack);
        return !stacks.isEmpty();
    }

    /**
     * The vanilla AI step: a grown sniffer off its sniff cooldown that stands facing diggable ground digs there for 120
     * ticks, drops what it dug up (dropSeed) and rests 9600 ticks.
     */
    @Override
    protected void customServerAiStep(ServerLevel level) {
        // Digging runs straight from this step; Minecraft drives sniffing and digging through the
        // sniffer's brain behaviours.
        super.customServerAiStep(level);
        if (state == State.IDLING && !isBaby() && canSniff() && !getBrain().hasMemoryValue(MemoryModuleType.SNIFF_COOLDOWN) && canDig(getHeadBlock())) {
            transitionTo(State.DIGGING);
            digTicks = 0;
        }
        if (state == State.DIGGING && ++digTicks >= 120) {
            dropSeed();
            transitionTo(State.IDLING);
            getBrain().setMemoryWithExpiry(MemoryModuleType.SNIFF_COOLDOWN, true, 9600L);
        }
    }

    private void dropSeed() {
        if (!(level() instanceof ServerLevel server)) return;
        BlockPos head = getHeadBlock();
        // Items land at the head block with no pickup delay and no drop sound; Minecraft's sniffer
        // sets both.
        dropFromGiftLootTable(server, ResourceKey.create(Registries.LOOT_TABLE, Identifier.withDefaultNamespace("gameplay/sniffer_digging")),
            (at, stack) -> at.addFreshEntity(new ItemEntity(at, head.getX() + 0.5, head.getY(), head.getZ() + 0.5, stack)));
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        return super.mobInteract(player, hand);
    }

    public enum State {
        IDLING, FEELING_HAPPY, SCENTING, SNIFFING, SEARCHING, DIGGING, RISING
    }
}
