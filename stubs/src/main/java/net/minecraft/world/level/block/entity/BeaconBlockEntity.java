// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BeaconBlockEntity: a beacon with its beam sections, pyramid levels and chosen powers.
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.BeaconMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BeaconBeamBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;

public class BeaconBlockEntity extends BlockEntity implements MenuProvider {
    private final List<Object> beamSections = new ArrayList<>();
    private int levels;
    private Holder<MobEffect> primaryPower;
    private Holder<MobEffect> secondaryPower;
    /** What the beacon menu shows and sets: the levels, then the primary and secondary power (0 for none, else the effect's id plus one). */
    private final ContainerData dataAccess = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> levels;
                case 1 -> encodeEffect(primaryPower);
                case 2 -> encodeEffect(secondaryPower);
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            switch (index) {
                case 0 -> levels = value;
                case 1 -> primaryPower = decodeEffect(value);
                case 2 -> secondaryPower = decodeEffect(value);
                default -> {
                }
            }
        }

        @Override
        public int getCount() {
            return 3;
        }
    };

    public BeaconBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public List<Object> getBeamSections() {
        return beamSections;
    }

    public int getLevels() {
        return levels;
    }

    public void setLevels(int levels) {
        this.levels = levels;
    }

    /**
     * A beacon's tick: its beam rises to the sky unless a block that stops light stands above it (one section; a beam block
     * such as stained glass, which only colours it, and bedrock let it through), and every 80 game ticks it counts its
     * pyramid's complete layers of beacon base blocks below it (up to 4) and, with a pyramid and its beam up, gives its powers.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, BeaconBlockEntity beacon) {
        beacon.beamSections.clear();
        if (beamReachesSky(level, pos)) beacon.beamSections.add(new Object());
        if (level.getGameTime() % 80L != 0L) return;
        int layers = 0;
        while (layers < 4 && pos.getY() - layers - 1 >= level.getMinY() && complete(level, pos.below(layers + 1), layers + 1)) layers++;
        beacon.levels = layers;
        if (beacon.levels > 0 && !beacon.beamSections.isEmpty()) applyEffects(level, pos, beacon.levels, beacon.primaryPower, beacon.secondaryPower);
    }

    private static boolean beamReachesSky(Level level, BlockPos pos) {
        for (int y = pos.getY() + 1; y <= level.getMaxY(); y++) {
            BlockState above = level.getBlockState(new BlockPos(pos.getX(), y, pos.getZ()));
            if (!(above.getBlock() instanceof BeaconBeamBlock) && above.getLightDampening() >= 15 && !above.is(Blocks.BEDROCK)) return false;
        }
        return true;
    }

    private static boolean complete(Level level, BlockPos centre, int radius) {
        for (int x = -radius; x <= radius; x++)
            for (int z = -radius; z <= radius; z++)
                if (!level.getBlockState(centre.offset(x, 0, z)).is(BlockTags.BEACON_BASE_BLOCKS)) return false;
        return true;
    }

    /**
     * Gives every player within the beacon's range (10 blocks per level, plus 10, up to the sky) its primary effect, for
     * 9 seconds and 2 more per level; a full pyramid (4 levels) strengthens a primary chosen twice, or adds the secondary.
     */
    private static void applyEffects(Level level, BlockPos pos, int levels, Holder<MobEffect> primary, Holder<MobEffect> secondary) {
        if (level.isClientSide() || primary == null) return;
        int duration = (9 + levels * 2) * 20;
        int amplifier = levels >= 4 && primary.equals(secondary) ? 1 : 0;
        AABB range = new AABB(pos).inflate(levels * 10 + 10).expandTowards(0.0, level.getHeight(), 0.0);
        List<Player> players = level.getEntitiesOfClass(Player.class, range);
        for (Player player : players) player.addEffect(new MobEffectInstance(primary, duration, amplifier, true, true));
        if (levels >= 4 && secondary != null && !primary.equals(secondary))
            for (Player player : players) player.addEffect(new MobEffectInstance(secondary, duration, 0, true, true));
    }

    private static int encodeEffect(Holder<MobEffect> effect) {
        return effect == null ? 0 : BuiltInRegistries.MOB_EFFECT.getId(effect.value()) + 1;
    }

    private static Holder<MobEffect> decodeEffect(int value) {
        return value <= 0 ? null : BuiltInRegistries.MOB_EFFECT.get(value - 1).orElse(null);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        primaryPower = loadEffect(input, "primary_effect");
        secondaryPower = loadEffect(input, "secondary_effect");
    }

    private static Holder<MobEffect> loadEffect(ValueInput input, String key) {
        return input.getString(key).flatMap(id -> BuiltInRegistries.MOB_EFFECT.get(Identifier.parse(id))).orElse(null);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        if (primaryPower != null) output.putString("primary_effect", BuiltInRegistries.MOB_EFFECT.getKey(primaryPower.value()).toString());
        if (secondaryPower != null) output.putString("secondary_effect", BuiltInRegistries.MOB_EFFECT.getKey(secondaryPower.value()).toString());
    }

    /** The beacon menu over this beacon: its payment slot and what {@link #dataAccess} shows. */
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new BeaconMenu(containerId, inventory, dataAccess, ContainerLevelAccess.create(level, worldPosition));
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.beacon");
    }
}
