/*
 * Provides the five hand-held tools and sends each right-click to that tool's action: the trowel
 * places blocks from a per-stack hotbar palette, the wrench rotates blocks, the cord measures
 * between two marked blocks, the probe reads redstone signals, and the quiver opens its menu.
 * Every action first passes the checks in inventoryAccess, which tests the player and the selected
 * slot, and in access, which tests the target position. The trowel palette and the cord's
 * endpoints are kept as tags in the stack's custom data, so each tool instance keeps its own
 * settings. tick must be called for each player so a recent cord measurement keeps being redrawn.
 */
package dev.braritec.rpg.industry.living;

import dev.braritec.rpg.classarena.ClassArena;
import dev.braritec.rpg.fortification.FortificationHooks;
import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.profession.ProfessionTechnical;
import dev.braritec.rpg.settlement.CivicRuntime;
import dev.braritec.rpg.territory.TerritoryCompatibility;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ComparatorBlock;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.GlazedTerracottaBlock;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.ObserverBlock;
import net.minecraft.world.level.block.RepeaterBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

// Working-class tools with explicit actions and precise player feedback.
public final class LivingTools extends Item {
    public static final List<String> IDS = List.of("mason_trowel", "workshop_wrench", "quiver", "layout_cord", "redstone_probe");
    public final String kind;

    public LivingTools(String kind) {
        // Each tool stacks to one, so the palette and cord tags stored in a stack always belong to
        // a single tool.
        super(IndustryCatalog.properties("living_" + kind).stacksTo(1)
                .component(DataComponents.LORE, new ItemLore(List.of(text("tool." + kind)))));
        this.kind = kind;
    }

    public static Item item(String kind) { return BuiltInRegistries.ITEM.getValue(IndustryCatalog.id("living_" + kind)); }
    public static Component text(String k, Object... a) { return ContextActionMenu.text(k, a); }
    /**
     * Maps each kind to a fixed number; unknown kinds fall back to 1.
     */
    public int station() { return switch (kind) { case "redstone_probe" -> 1; case "layout_cord" -> 1; case "mason_trowel", "quiver" -> 3; case "workshop_wrench" -> 4; default -> 1; }; }

    /**
     * Checks the player and the slot only, with no position: the player must be alive, not a
     * spectator, not locked by the class arena, and the civic platform must have unlocked this
     * slot.
     */
    public static boolean inventoryAccess(ServerPlayer p, int slot) {
        return p.isAlive() && !p.isSpectator() && !ClassArena.activityLocked(p)
                && CivicRuntime.platform().unlocked(p, slot);
    }

    /**
     * Position gate shared by every world action. The chunk must be loaded and inside the world
     * border, vanilla interaction must be allowed, the fortification hooks must be ready and must
     * permit build or use, and territory must allow BUILD or CONTROL. The build flag picks both
     * the hook method and the territory action together.
     */
    public static boolean access(ServerPlayer p, BlockPos q, boolean build) {
        return p.isAlive() && !p.isSpectator() && p.level().hasChunkAt(q) && p.level().getWorldBorder().isWithinBounds(q)
                && p.level().mayInteract(p, q) && FortificationHooks.ready()
                && (build ? FortificationHooks.get().build(p, q) : FortificationHooks.get().use(p, q))
                && TerritoryCompatibility.allows(p.level(), q, p.getUUID(), build ? TerritoryCompatibility.Action.BUILD : TerritoryCompatibility.Action.CONTROL);
    }

    /**
     * Traces from the eyes to the point, with fluids ignored. It passes when nothing is hit, or
     * when the hit lands within about 0.35 blocks of the point (squared distance under 0.12), so
     * clicking the face of the target block itself still counts as seen.
     */
    public static boolean visible(ServerPlayer p, Vec3 point) {
        BlockHitResult hit = p.level().clip(new ClipContext(p.getEyePosition(), point, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        return hit.getType() == HitResult.Type.MISS || hit.getLocation().distanceToSqr(point) < 0.12;
    }

    @Override public InteractionResult use(Level l, Player p, InteractionHand hand) {
        // Off-hand use passes so the main-hand tool alone handles the click.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (p instanceof ServerPlayer s) {
            // A locked slot returns SUCCESS rather than PASS, so the click is consumed without any
            // action.
            if (!inventoryAccess(s, s.getInventory().getSelectedSlot())) return InteractionResult.SUCCESS;
            if (kind.equals("quiver")) QuiverMenu.open(s);
            else if (kind.equals("mason_trowel")) palette(s, s.getMainHandItem());
            else if (kind.equals("layout_cord"))
            { CustomData.update(DataComponents.CUSTOM_DATA, s.getMainHandItem(),
                    t -> { t.remove("forest_line_start"); t.remove("forest_line_end"); });
                s.sendSystemMessage(text("cord_clear"), true); }
            else s.sendSystemMessage(text("tool." + kind), true);
        }
        return InteractionResult.SUCCESS;
    }

    @Override public InteractionResult useOn(UseOnContext c) {
        // On the client the click is reported as handled and the server does the work.
        if (!(c.getPlayer() instanceof ServerPlayer p)) return InteractionResult.SUCCESS;
        BlockPos q = c.getClickedPos();
        // Beyond the slot checks, the clicked block must be in reach, visible from the eyes and
        // accessible. The trowel and the wrench need build permission; the cord and the probe need
        // only control.
        if (c.getHand() != InteractionHand.MAIN_HAND
                || !inventoryAccess(p, p.getInventory().getSelectedSlot())
                || !p.isWithinBlockInteractionRange(q, 0) || !visible(p, c.getClickLocation())
                || !access(p, q, kind.equals("mason_trowel") || kind.equals("workshop_wrench")))
            return InteractionResult.FAIL;
        ItemStack held = c.getItemInHand();
        return switch (kind) {
            // Sneaking with the trowel opens the palette instead of placing a block.
            case "mason_trowel" -> p.isShiftKeyDown() ? palette(p, held) : place(p, c);
            case "workshop_wrench" -> rotate(p, q);
            case "layout_cord" -> measure(p, held, q);
            case "redstone_probe" -> probe(p, q, c.getClickedFace());
            // Only the quiver reaches this branch.
            default -> { QuiverMenu.open(p); yield InteractionResult.SUCCESS; }
        };
    }

    // One bit per hotbar slot; all nine slots are enabled by default.
    private static int paletteMask(ItemStack held) {
        // A stack without the tag gets 0x1FF, meaning all slots are on. The final mask drops any
        // bits above slot 9.
        return held.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().getIntOr("forest_palette", 0x1FF) & 0x1FF;
    }

    private static boolean buildingBlock(ItemStack s) {
        // Allows only plain single blocks: items with block entities and two-part blocks such as
        // doors, beds and tall plants are rejected, so place never needs to handle them.
        return s.getItem() instanceof BlockItem b && !b.getBlock().defaultBlockState().hasBlockEntity()
                && !(b.getBlock() instanceof DoorBlock) && !(b.getBlock() instanceof BedBlock)
                && !(b.getBlock() instanceof DoublePlantBlock);
    }

    /**
     * Builds one menu entry for each hotbar slot that holds a building block. Slots with other
     * items are left out but keep their bit in the mask.
     */
    private static InteractionResult palette(ServerPlayer p, ItemStack held) {
        List<ContextActionMenu.Action> actions = new ArrayList<>();
        int mask = paletteMask(held);
        for (int n = 0; n < 9; n++) {
            ItemStack s = p.getInventory().getItem(n);
            if (!buildingBlock(s)) continue;
            int index = n;
            actions.add(new ContextActionMenu.Action(s.getItem(), text("palette_slot", n + 1, s.getHoverName(),
                    text((mask & (1 << n)) != 0 ? "on" : "off")), text("palette_help"), () -> {
                // The toggle runs later from the menu, so it does nothing if the player has since
                // swapped the trowel out of the main hand.
                if (p.getMainHandItem() != held) return;
                // XOR flips a single bit, for example 0x1FF with slot 3 (index 2) toggled gives
                // 0x1FB. The mask is read again here because an earlier toggle may have changed
                // it.
                CustomData.update(DataComponents.CUSTOM_DATA, held, t -> t.putInt("forest_palette", paletteMask(held) ^ (1 << index)));
                // Reopens the menu so the on/off labels show the new mask.
                palette(p, held);
            }));
        }
        if (actions.isEmpty()) { p.sendSystemMessage(text("palette_empty"), true); return InteractionResult.SUCCESS; }
        // The validity callback closes the menu once the trowel leaves the hand or the slot
        // becomes locked.
        ContextActionMenu.open(p, text("palette"), actions, () -> p.getMainHandItem() == held
                && inventoryAccess(p, p.getInventory().getSelectedSlot()));
        return InteractionResult.SUCCESS;
    }

    private static InteractionResult place(ServerPlayer p, UseOnContext c) {
        int mask = paletteMask(c.getItemInHand());
        List<Integer> slots = new ArrayList<>();
        // A slot counts only when its bit is set, it holds a building block and that slot itself
        // is unlocked.
        for (int n = 0; n < 9; n++) if ((mask & (1 << n)) != 0
                && buildingBlock(p.getInventory().getItem(n)) && inventoryAccess(p, n)) slots.add(n);
        if (slots.isEmpty()) { p.sendSystemMessage(text("palette_empty"), true); return InteractionResult.FAIL; }
        // One eligible slot is picked at random, with equal chance for each.
        ItemStack material = p.getInventory().getItem(slots.get(p.getRandom().nextInt(slots.size())));
        BlockPlaceContext place = new BlockPlaceContext(p, c.getHand(), material,
                new BlockHitResult(c.getClickLocation(), c.getClickedFace(), c.getClickedPos(), c.isInside()));
        // The placement context can move the target off the clicked block, to the neighbour on the
        // clicked face unless the clicked block is replaceable, so range and build access are
        // checked again on the real target.
        BlockPos target = place.getClickedPos();
        if (!p.isWithinBlockInteractionRange(target, 0) || !access(p, target, true))
            return InteractionResult.FAIL;
        // The cast is valid because buildingBlock only accepts BlockItems. Item placement handles
        // the stack and sounds.
        return ((BlockItem) material.getItem()).place(place);
    }

    private static InteractionResult rotate(ServerPlayer p, BlockPos q) {
        BlockState state = p.level().getBlockState(q);
        Block b = state.getBlock();
        boolean permitted = b instanceof StairBlock || b instanceof RotatedPillarBlock
                || b instanceof GlazedTerracottaBlock || b instanceof ObserverBlock
                || b instanceof DispenserBlock || b instanceof HopperBlock
                || b instanceof RepeaterBlock || b instanceof ComparatorBlock;
        if (!permitted) { p.sendSystemMessage(text("wrench_unsupported"), true); return InteractionResult.FAIL; }
        // Blocks with an inventory, such as hoppers and dispensers, also need territory ACCESS on
        // top of the build check.
        if (state.hasBlockEntity() && !TerritoryCompatibility.allows(p.level(), q, p.getUUID(),
                TerritoryCompatibility.Action.ACCESS)) return InteractionResult.FAIL;
        // Pillars cycle their axis, for example x to y to z. Everything else turns a quarter
        // clockwise.
        BlockState next = state.hasProperty(BlockStateProperties.AXIS)
                ? state.cycle(BlockStateProperties.AXIS) : state.rotate(Rotation.CLOCKWISE_90);
        // The turn is refused if nothing changed, if the new state cannot stay in place, or if its
        // collision box would overlap an entity.
        if (next == state || !next.canSurvive(p.level(), q) || !p.level().isUnobstructed(null,
                next.getCollisionShape(p.level(), q).move(q.getX(), q.getY(), q.getZ())))
            return InteractionResult.FAIL;
        if (!p.level().setBlock(q, next, Block.UPDATE_ALL)) return InteractionResult.FAIL;
        p.sendSystemMessage(text("rotated"), true);
        return InteractionResult.SUCCESS;
    }

    private static InteractionResult measure(ServerPlayer p, ItemStack held, BlockPos q) {
        CompoundTag tag = held.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        String dimension = p.level().dimension().identifier().toString();
        // A new start is set on the first click, after a change of dimension, or whenever the
        // player sneaks. Any old end is dropped at the same time.
        if (!tag.contains("forest_line_start") || !dimension.equals(tag.getStringOr("forest_line_dimension", ""))
                || p.isShiftKeyDown()) {
            CustomData.update(DataComponents.CUSTOM_DATA, held, t -> { t.putLong("forest_line_start", q.asLong());
                t.remove("forest_line_end"); t.putString("forest_line_dimension", dimension); });
            p.sendSystemMessage(text("cord_start"), true);
            return InteractionResult.SUCCESS;
        }
        BlockPos start = BlockPos.of(tag.getLongOr("forest_line_start", q.asLong()));
        // Squared distance 1024 limits the cord to 32 blocks. For example, start (0,64,0) and end
        // (20,64,24) give 400+576=976, which is allowed.
        if (start.distSqr(q) > 1024) { p.sendSystemMessage(text("cord_range"), true); return InteractionResult.FAIL; }
        CustomData.update(DataComponents.CUSTOM_DATA, held, t -> {
            t.putLong("forest_line_end", q.asLong());
            // The line stays visible for 1200 ticks after the measurement.
            t.putLong("forest_line_until", p.level().getGameTime() + 1200);
        });
        line(p, start, q);
        return InteractionResult.SUCCESS;
    }

    private static void line(ServerPlayer p, BlockPos start, BlockPos end) {
        // Points sit 0.52 above block centres, just over the top faces, so the particles are not
        // hidden inside the blocks.
        Vec3 from = Vec3.atCenterOf(start).add(0, .52, 0), to = Vec3.atCenterOf(end).add(0, .52, 0);
        // Two samples per block of length. A distance of 3 gives 6 steps, and the inclusive loop
        // draws 7 points.
        int steps = Math.max(1, (int) Math.ceil(from.distanceTo(to) * 2));
        for (int i = 0; i <= steps; i++) {
            Vec3 v = from.lerp(to, i / (double) steps);
            BlockPos q = BlockPos.containing(v);
            // Particles go only to this player, and only at points within 48 blocks that the
            // player may control and can see.
            if (p.distanceToSqr(v) <= 48 * 48 && access(p, q, false) && visible(p, v))
                p.level().sendParticles(p, ParticleTypes.END_ROD, false, false, v.x, v.y, v.z, 1, 0, 0, 0, 0);
        }
        // The extents count blocks inclusively. Start (0,64,0) and end (3,64,4) report 4 × 1 × 5
        // and a straight distance of 5.0.
        p.sendSystemMessage(text("cord_measure", Math.abs(end.getX() - start.getX()) + 1,
                Math.abs(end.getY() - start.getY()) + 1, Math.abs(end.getZ() - start.getZ()) + 1,
                String.format(Locale.ROOT, "%.1f", Math.sqrt(start.distSqr(end)))), true);
    }

    public static void tick(ServerPlayer p) {
        // Redraws run every 10 ticks, and only while the cord is held in the main hand.
        if (p.tickCount % 10 != 0) return;
        ItemStack s = p.getMainHandItem();
        if (!(s.getItem() instanceof LivingTools t) || !t.kind.equals("layout_cord")) return;
        CompoundTag tag = s.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // The line is redrawn only if an end exists, the expiry has not passed and the player is
        // still in the dimension where it was measured.
        if (tag.contains("forest_line_end") && tag.getLongOr("forest_line_until", 0) >= p.level().getGameTime()
                && p.level().dimension().identifier().toString().equals(tag.getStringOr("forest_line_dimension", "")))
            line(p, BlockPos.of(tag.getLongOr("forest_line_start", 0)), BlockPos.of(tag.getLongOr("forest_line_end", 0)));
    }

    private static InteractionResult probe(ServerPlayer p, BlockPos q, Direction face) {
        ProfessionTechnical.inspect(p, q);
        ServerLevel l = p.level();
        BlockState s = l.getBlockState(q);
        int signal = s.getSignal(l, q, face);
        // Blocks that store their own power level report the higher of that level and the face
        // signal.
        if (s.hasProperty(BlockStateProperties.POWER))
            signal = Math.max(signal, s.getValue(BlockStateProperties.POWER));
        Component out = text("probe", s.getBlock().getName(), Math.clamp(signal, 0, 15), face.getName());
        for (Direction d : Direction.values()) {
            BlockPos n = q.relative(d);
            // The test point sits just past the shared face, on the probed block's side, so the
            // visibility test targets the face between the two blocks.
            Vec3 point = Vec3.atCenterOf(n).relative(d.getOpposite(), 0.501);
            if (!access(p, n, false) || !visible(p, point)) continue;
            int power = l.getBlockState(n).getSignal(l, n, d);
            // Only neighbours giving a positive signal are added to the message, each clamped to
            // 0–15.
            if (power > 0) out = out.copy().append(text("probe_connection", d.getName(), Math.clamp(power, 0, 15)));
        }
        p.sendSystemMessage(out, true);
        return InteractionResult.SUCCESS;
    }
}
