/*
 * Defines one station block per profession kind, each with its own hand-built shape that turns
 * with the horizontal direction the block faces. Placement faces the block toward the placing
 * player, and rotate and mirror keep that facing consistent. A shape is computed once per facing
 * and then cached. On the server, a right-click that city protection allows opens the profession
 * menu, or the guild screen when a sneaking player uses the guild table. Static helpers find
 * status, icon and badge items in the item registry by prefixed ids.
 */
package dev.braritec.rpg.profession;

import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.industry.city.CityProtection;
import dev.braritec.rpg.industry.guild.GuildService;

import java.util.EnumMap;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Mesa-estação por profissão. Cada tipo tem forma própria, orientada pela direção em que foi colocada.
 */
public final class ProfessionTable extends Block {
  /**
   * Every id comes from the lowercase constant name, so ALCHEMY gives key "alchemy" and id
   * "profession_alchemy_table".
   */
  public enum Kind {
    REDSTONE, ALCHEMY, GUILD, NETHER, END, ENCHANTED;

    public String key() { return name().toLowerCase(Locale.ROOT); }
    public String id() { return "profession_" + key() + "_table"; }
    /**
     * Looks up the block in the registry at call time, so the result depends on a block having
     * been registered under the same id.
     */
    public Block block() { return BuiltInRegistries.BLOCK.getValue(IndustryCatalog.id(id())); }
  }

  public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
  private final Kind kind;
  /**
   * Filled lazily, one entry per facing, so each of the four horizontal shapes is built at most
   * once for this block instance.
   */
  private final EnumMap<Direction, VoxelShape> shapes = new EnumMap<>(Direction.class);

  public ProfessionTable(Kind kind) {
    // Copies the crafting table's properties and sets the registry key from the kind's id. It then
    // sets hardness 3 and blast resistance 6, and turns off occlusion because the shapes do not
    // fill the cube.
    super(BlockBehaviour.Properties.ofFullCopy(Blocks.CRAFTING_TABLE)
        .setId(ResourceKey.create(Registries.BLOCK, IndustryCatalog.id(kind.id())))
        .strength(3.0F, 6.0F).noOcclusion());
    this.kind = kind;
    // North is the facing that shape() treats as zero turns, which means the unrotated box layout.
    registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
  }

  public Kind kind() { return kind; }
  @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING); }
  @Override public BlockState getStateForPlacement(BlockPlaceContext context) {
    // The table faces back toward the player, so a player looking north places it facing south.
    return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
  }
  @Override protected BlockState rotate(BlockState state, Rotation rotation) { return state.setValue(FACING, rotation.rotate(state.getValue(FACING))); }
  /**
   * A mirror becomes a rotation for the current facing, so the mirrored facing goes through rotate
   * above.
   */
  @Override protected BlockState mirror(BlockState state, Mirror mirror) { return state.rotate(mirror.getRotation(state.getValue(FACING))); }
  @Override protected boolean useShapeForLightOcclusion(BlockState state) { return true; }

  @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
    // The cache key is only the facing, because the kind is fixed for each instance. The lambda
    // reads state, which has that same facing.
    return shapes.computeIfAbsent(state.getValue(FACING), direction -> shape(state));
  }

  private VoxelShape shape(BlockState state) {
    // The layouts are drawn for north facing, in sixteenth-of-a-block units as box() takes them.
    VoxelShape base = switch (kind) {
      case REDSTONE -> Shapes.or(box(1,10,1,15,13,15), box(2,0,2,5,10,5), box(11,0,11,14,10,14), box(1,13,1,15,15,4));
      case ALCHEMY -> Shapes.or(box(1,0,1,15,3,15), box(3,3,3,13,10,13), box(0,10,0,16,12,16), box(2,12,2,5,16,5), box(10,12,10,14,16,14));
      case GUILD -> Shapes.or(box(2,0,2,14,2,14), box(5,2,5,11,11,11), box(1,11,1,15,14,15), box(3,14,4,13,16,12));
      case NETHER -> Shapes.or(box(1,0,1,15,3,15), box(3,3,3,13,10,13), box(0,10,0,16,13,16), box(1,13,1,3,16,3), box(13,13,13,15,16,15));
      case END -> Shapes.or(box(1,0,1,4,16,4), box(12,0,12,15,16,15), box(2,4,2,14,6,14), box(2,11,2,14,13,14), box(1,14,1,15,16,4));
      case ENCHANTED -> Shapes.or(box(1,0,1,15,3,15), box(3,3,3,13,10,13), box(0,10,0,16,12,16), box(4,12,4,12,14,12));
    };
    // Quarter turns from north: EAST 1, SOUTH 2, WEST 3. NORTH falls to the default of 0.
    int turns = switch (state.getValue(FACING)) {
      case EAST -> 1; case SOUTH -> 2; case WEST -> 3; default -> 0;
    };
    VoxelShape result = base;
    // Gira a forma 90° em torno do eixo vertical a cada volta.
    for (int n = 0; n < turns; n++) {
      // A one-element array lets the lambda build up the union, because a local captured by a
      // lambda must be effectively final.
      VoxelShape[] rotated = {Shapes.empty()};
      // Boxes here are in 0–1 units and map (x, z) to (1−z, x). For example, x 0.0625–0.25 and z
      // 0.0625–0.25 becomes x 0.75–0.9375 with the same z, so a northwest corner moves to the
      // northeast.
      result.forAllBoxes((minX, minY, minZ, maxX, maxY, maxZ) -> rotated[0] = Shapes.or(rotated[0],
          Shapes.box(1 - maxZ, minY, minX, 1 - minZ, maxY, maxX)));
      result = rotated[0];
    }
    return result;
  }

  @Override protected InteractionResult useWithoutItem(BlockState state, Level level,
      BlockPos pos, Player player, BlockHitResult hit) {
    // A screen opens only for a server player that city protection lets through, but SUCCESS is
    // returned in every case, so the click counts as handled.
    if (player instanceof ServerPlayer serverPlayer
        && CityProtection.access(serverPlayer, pos)) {
      if (kind == Kind.GUILD && player.isShiftKeyDown()) {
        GuildService.open(serverPlayer, pos);
      } else {
        ProfessionMenu.open(serverPlayer, pos, null, null);
      }
    }
    return InteractionResult.SUCCESS;
  }

  public static Item status(String suffix) {
    return BuiltInRegistries.ITEM.getValue(IndustryCatalog.id("profession_status_" + suffix));
  }

  public static ItemStack badge(Profession profession, boolean master) {
    ItemStack stack = new ItemStack(icon(profession));
    // Master badges get a forced enchantment glint. Any other badge is the plain icon stack.
    if (master) stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
    return stack;
  }

  public static Item icon(Profession profession) {
    return BuiltInRegistries.ITEM.getValue(
        IndustryCatalog.id("profession_icon_" + profession.getSerializedName()));
  }

  /**
   * Icon items use the catalog properties for the id, capped at a stack size of 1.
   */
  public static Item.Properties iconProperties(String id) {
    return IndustryCatalog.properties(id).stacksTo(1);
  }
}
