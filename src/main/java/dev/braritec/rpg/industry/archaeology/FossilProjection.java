/*
 * Projects an animated skeleton made of block displays above a lectern whose book is a fossil
 * catalogue. start checks the book, the player's permission, a server-wide cap and a clear 5 by 3
 * by 5 space above the lectern. It then spawns one display per Part from skeleton and records each
 * display, with a copy of the book, in two static weak maps. tick, called for each display,
 * discards displays that are untracked, expired or whose lectern book no longer matches the copy;
 * otherwise it re-poses them every five ticks through animate.
 */
package dev.braritec.rpg.industry.archaeology;

import com.mojang.math.Transformation;

import dev.braritec.rpg.industry.artisan.ArtisanService;
import dev.braritec.rpg.industry.mixin.FossilBlockDisplayAccess;
import dev.braritec.rpg.industry.mixin.FossilDisplayAccess;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.LecternBlockEntity;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Temporary block-display skeleton projected above a lectern holding a fossil catalogue. */
public final class FossilProjection {
    public static final String TAG = "forest_fossil_projection";
    public record Part(BlockPos anchor, int species, float x, float y, float z, float sx, float sy, float sz, int joint) {}
    /**
     * Both maps live only in memory and hold displays weakly, so entries vanish once a display is
     * collected. tick treats a display missing from parts as stray.
     */
    private static final Map<Display, Part> parts = new WeakHashMap<>(); private static final Map<Display, ItemStack> sources = new WeakHashMap<>();
    /**
     * Counts projections rather than displays: live displays on this server are grouped by
     * dimension plus lectern position, so one 25-part skeleton counts once.
     */
    public static int active(MinecraftServer server) { return (int) parts.entrySet().stream().filter(e -> !e.getKey().isRemoved() && e.getKey().level().getServer() == server).map(e -> e.getKey().level().dimension().identifier() + ":" + e.getValue().anchor).distinct().count(); }
    /**
     * Offsets are relative to the display position, and sx, sy, sz are scales. Species 2 yields 12
     * spine segments at z = (n - 5.5) * 0.23, from about -1.27 to 1.27, a side piece on every even
     * segment and a head with joint 99: 19 parts. Other species yield 7 spine pieces, 8 ribs, 3
     * head pieces, 4 legs whose joint is side * leg (plus or minus 1) and 3 tail pieces with
     * joints 20 to 22: 25 parts.
     */
    public static List<Part> skeleton(BlockPos anchor, int species) { var out = new ArrayList<Part>();
        if (species == 2) { for (int n = 0; n < 12; n++) { float z = (n - 5.5F) * .23F; out.add(new Part(anchor, 2, 0, .22F, z, .13F, .12F, .22F, n + 10)); if (n % 2 == 0) out.add(new Part(anchor, 2, -.27F, .14F, z, .55F, .07F, .06F, n + 10)); }
            out.add(new Part(anchor, 2, -.15F, .21F, -1.55F, .3F, .2F, .3F, 99));
        } else { for (int n = 0; n < 7; n++) out.add(new Part(anchor, species, -.06F, .56F, (n - 3) * .23F, .12F, .12F, .22F, 0)); for (int n = 0; n < 4; n++) for (int side : new int[]{-1, 1}) out.add(new Part(anchor, species, side < 0 ? -.42F : .05F, .39F, (n - 1.5F) * .25F, .37F, .07F, .065F, 0));
            // Species 0 gets tall, thin upright legs; other species get long flat legs raised to y
            // 0.25.
            out.add(new Part(anchor, species, -.1F, .6F, -1.02F, .2F, .15F, .35F, 0)); out.add(new Part(anchor, species, -.23F, .65F, -1.38F, .46F, .32F, .4F, 0)); out.add(new Part(anchor, species, -.18F, .59F, -1.4F, .36F, .06F, .39F, 0)); for (int side : new int[]{-1, 1}) for (int leg : new int[]{-1, 1}) out.add(new Part(anchor, species, side < 0 ? -.39F : .26F, species == 0 ? -.02F : .25F, leg * .48F, species == 0 ? .11F : .47F, species == 0 ? .53F : .07F, .1F, side * leg));
            for (int n = 0; n < 3; n++) out.add(new Part(anchor, species, -.05F, .52F - n * .08F, .85F + n * .24F, .1F, .1F, .23F, n + 20)); }
        return List.copyOf(out); }
    public static boolean start(ServerPlayer player, LecternBlockEntity lectern) { int species = FossilService.catalogueSpecies(lectern.getBook()); if (species < 0 || !FossilService.allowed(player, lectern.getBlockPos())) return false;
        // Refuses when four projections already run on the server, or when this lectern in this
        // level already has one.
        parts.keySet().removeIf(Entity::isRemoved); if (active(player.level().getServer()) >= 4 || parts.entrySet().stream().anyMatch(e -> e.getKey().level() == player.level() && e.getValue().anchor.equals(lectern.getBlockPos()))) return false;
        BlockPos at = lectern.getBlockPos();
        // Every position up to 2 blocks out on each side and 1 to 3 blocks above must be loaded
        // and have no collision shape.
        for (BlockPos pos : BlockPos.betweenClosed(at.offset(-2, 1, -2), at.offset(2, 3, 2))) if (!player.level().hasChunkAt(pos) || !player.level().getBlockState(pos).getCollisionShape(player.level(), pos).isEmpty()) return false;
        var created = new ArrayList<Display.BlockDisplay>();
        // Joint pieces (the head for species 2, legs and tail otherwise) use amethyst, and the
        // rest use bone. If any spawn fails, the displays spawned so far are discarded and removed
        // from parts, so no partial skeleton remains.
        for (var part : skeleton(at, species)) { var display = new Display.BlockDisplay(EntityTypes.BLOCK_DISPLAY, player.level()); display.addTag(TAG); display.setNoGravity(true); display.setSilent(true); display.setPermanentlyInvulnerable(true); display.setPos(at.getX() + .5, at.getY() + 1.6, at.getZ() + .5); var access = (FossilDisplayAccess) display; access.forest$duration(5); access.forest$viewRange(.75F); ((FossilBlockDisplayAccess) display).forest$block((species == 2 ? part.joint == 99 : part.joint != 0) ? Blocks.AMETHYST_BLOCK.defaultBlockState() : Blocks.BONE_BLOCK.defaultBlockState()); parts.put(display, part); sources.put(display, lectern.getBook().copy()); animate(display, part); if (!player.level().addFreshEntity(display)) { parts.remove(display); created.forEach(e -> { parts.remove(e); e.discard(); }); return false; } created.add(display); }
        return true; }
    /**
     * Untracked displays that carry the tag, such as ones loaded back after the in-memory maps
     * were lost, are discarded.
     */
    public static void tick(Display display) { if (display.level().isClientSide()) return; var part = parts.get(display); if (part == null) { if (display.entityTags().contains(TAG)) display.discard(); return; }
        // The projection ends after the lifetime ArtisanService derives from the copied book. It
        // also ends when the lectern is gone, when its book changes species, or when the book no
        // longer equals the copy.
        if (display.tickCount >= ArtisanService.projectionTicks(sources.getOrDefault(display, ItemStack.EMPTY)) || display.isRemoved() || !(display.level().getBlockEntity(part.anchor) instanceof LecternBlockEntity desk) || FossilService.catalogueSpecies(desk.getBook()) != part.species || !ItemStack.matches(sources.getOrDefault(display, ItemStack.EMPTY), desk.getBook())) { parts.remove(display); sources.remove(display); display.discard(); return; }
        // Re-posing every 5 ticks matches the 5 passed to forest$duration in start.
        if (display.tickCount % 5 == 0) animate(display, part); }
    /**
     * time advances 0.07 per tick, so at tick 20 it is 1.4. Species 2 sways each segment sideways
     * with a phase of 0.55 per joint and turns it about Y. Legs swing about Z with opposite signs
     * for joints 1 and -1, so diagonal legs move together; at time 1.4 a joint -1 leg sits at
     * about -0.34. Tail pieces sway with a phase of 0.6 per segment.
     */
    private static void animate(Display display, Part part) { float time = display.tickCount * .07F, x = part.x, y = part.y, z = part.z, angle = 0; if (part.species == 2) { x += (float) Math.sin(time + part.joint * .55F) * .18F; angle = (float) Math.cos(time + part.joint * .55F) * .16F; }
        else if (part.joint == 1 || part.joint == -1) { angle = (float) Math.sin(time) * part.joint * .35F; if (part.species == 1) y += (float) Math.sin(time + part.joint) * .1F; } else if (part.joint >= 20) x += (float) Math.sin(time + (part.joint - 20) * .6F) * .13F;
        // Species 1 also bobs the whole body by up to 0.08. Each call replaces the translation,
        // rotation and scale, and the second rotation stays identity.
        if (part.species == 1) y += (float) Math.sin(time * .5F) * .08F; var access = (FossilDisplayAccess) display; access.forest$transform(new Transformation(new Vector3f(x, y, z), new Quaternionf().rotateY(part.species == 2 ? angle : 0).rotateZ(part.species == 2 ? 0 : angle), new Vector3f(part.sx, part.sy, part.sz), new Quaternionf())); access.forest$delay(0); }
    private FossilProjection() {}
}
