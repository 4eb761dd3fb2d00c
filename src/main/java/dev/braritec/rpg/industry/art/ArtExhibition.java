/*
 * Spawns server-side block-display entities in two kinds: four-bar frames around paintings that
 * carry a design, and small animated scenes above lecterns holding a scene book. Two static weak
 * maps link each display to its painting or its scene data; both are shared by all servers in the
 * process, which is why the counts filter by server. paintingTick and start create displays and
 * roll back on any failed spawn. tick, run for each display, discards a display once its source is
 * gone or has changed, and moves scene parts every 5 ticks.
 */
package dev.braritec.rpg.industry.art;

import com.mojang.math.Transformation;

import dev.braritec.rpg.industry.archaeology.PotteryService;
import dev.braritec.rpg.industry.artisan.ArtisanService;
import dev.braritec.rpg.industry.library.LibraryService;
import dev.braritec.rpg.industry.mixin.FossilBlockDisplayAccess;
import dev.braritec.rpg.industry.mixin.FossilDisplayAccess;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.decoration.painting.Painting;
import net.minecraft.world.entity.decoration.painting.PaintingVariant;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.LecternBlockEntity;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ArtExhibition {
    /**
     * Every display made here carries this tag, and tick ignores displays without it.
     */
    public static final String TAG = "forest_art_display";
    /**
     * Offsets and scales are in blocks, relative to the display position. A motion above 0 makes
     * the part bob with that value as its phase, and motion 3 also rocks it.
     */
    public record Part(Block block, float x, float y, float z, float sx, float sy, float sz, int motion) {}
    /**
     * material keeps the frame index used at spawn, so tick can spot a later change of frame.
     */
    private record Frame(Painting owner, int material) {}
    /**
     * source is a copy of the lectern book at start; layout selects the scene's yaw in animate.
     */
    private record Scene(BlockPos anchor, ItemStack source, Part part, int layout) {}
    /**
     * Weak keys let an entry vanish once nothing else holds the display, but removal is also done
     * by hand whenever a display is discarded.
     */
    private static final Map<Display, Frame> frames = new WeakHashMap<>();
    private static final Map<Display, Scene> scenes = new WeakHashMap<>();

    /**
     * Builds the entity without adding it to the level; callers must call addFreshEntity and
     * handle its failure.
     */
    private static Display.BlockDisplay display(ServerLevel l, double x, double y, double z, Block block) {
        Display.BlockDisplay d = new Display.BlockDisplay(EntityTypes.BLOCK_DISPLAY, l);
        d.addTag(TAG); d.setNoGravity(true); d.setSilent(true); d.setPermanentlyInvulnerable(true); d.setPos(x, y, z);
        ((FossilDisplayAccess) d).forest$duration(5);
        ((FossilDisplayAccess) d).forest$viewRange(.75f);
        ((FossilBlockDisplayAccess) d).forest$block(block.defaultBlockState());
        return d;
    }
    private static void transform(Display d, float x, float y, float z, float sx, float sy, float sz, float yaw, float roll) {
        Quaternionf r = new Quaternionf().rotateY(yaw);
        // The translation is turned by the yaw alone. It must be computed before r.rotateZ below,
        // which changes r in place to add the roll.
        Vector3f t = new Vector3f(x, y, z).rotate(r);
        ((FossilDisplayAccess) d).forest$transform(new Transformation(t, r.rotateZ(roll), new Vector3f(sx, sy, sz), new Quaternionf()));
        ((FossilDisplayAccess) d).forest$delay(0);
    }

    public static void paintingTick(Painting p) {
        // Runs only on the server and only every 20 ticks, so each painting is checked once a
        // second.
        if (p.level().isClientSide() || p.tickCount % 20 != 0 || p.isRemoved()) return;
        int[] design = ArtService.design(p); if (design == null) return;
        // Dead displays are purged first, so the ownership check and the cap below count only live
        // frames.
        frames.keySet().removeIf(Entity::isRemoved);
        // Skips a painting that already has a frame, stops at 512 frame displays per server (128
        // paintings at four bars each), and skips paintings with no player within 32 blocks.
        if (frames.values().stream().anyMatch(v -> v.owner == p) || frames.entrySet().stream().filter(e -> e.getKey().level().getServer() == p.level().getServer()).count() >= 512 || p.level().getNearestPlayer(p, 32) == null) return;
        float w = p.getVariant().value().width(), h = p.getVariant().value().height(), t = .07f;
        // Yaw by facing: SOUTH 0, EAST π/2, NORTH π; WEST and any other value use −π/2.
        float yaw = switch (p.getDirection()) { case SOUTH -> 0; case EAST -> Mth.HALF_PI; case NORTH -> Mth.PI; default -> -Mth.HALF_PI; };
        // Each row holds {x, y, width, height} around the centre: bottom, top, left and right
        // bars. For example, a 2×1 painting gives a bottom bar {−1, −0.5, 2, 0.07} and a top bar
        // {−1, 0.43, 2, 0.07}.
        float[][] parts = {{-w/2, -h/2, w, t}, {-w/2, h/2-t, w, t}, {-w/2, -h/2, t, h}, {w/2-t, -h/2, t, h}};
        ArrayList<Display> created = new ArrayList<>();
        for (float[] bar : parts) {
            Direction towards = p.getDirection();
            // The display is pushed 0.04 blocks along the painting's facing so the bars sit in
            // front of the canvas.
            Display.BlockDisplay d = display((ServerLevel) p.level(), p.getX() + towards.getStepX() * .04, p.getY(), p.getZ() + towards.getStepZ() * .04, ArtCatalog.FRAMES.get(design[1]));
            transform(d, bar[0], bar[1], 0, bar[2], bar[3], .07f, yaw, 0); frames.put(d, new Frame(p, design[1]));
            // On a failed spawn, every bar created so far is removed and discarded. No partial
            // frame remains, and the painting is retried at a later check.
            if (!p.level().addFreshEntity(d)) { frames.remove(d); created.forEach(v -> {frames.remove(v); v.discard();}); return; }
            created.add(d);
        }
    }

    /**
     * Each scene uses several displays, so scenes are counted by distinct dimension plus anchor.
     * For example, two lecterns with six parts each count as 2.
     */
    public static int active(MinecraftServer s) { return (int) scenes.entrySet().stream().filter(e -> !e.getKey().isRemoved() && e.getKey().level().getServer() == s).map(e -> e.getKey().level().dimension().identifier() + ":" + e.getValue().anchor).distinct().count(); }
    /**
     * The first part is always a base slab in the chosen frame material; theme picks the rest, and
     * any theme value above 4 falls to the last branch.
     */
    public static List<Part> composition(int theme, int c, int frame) {
        ArrayList<Part> p = new ArrayList<>(); p.add(new Part(ArtCatalog.FRAMES.get(frame), -.8f, -.13f, -.8f, 1.6f, .12f, 1.6f, 0));
        // c (the composition 0..2) varies each theme. Themes 0, 3 and the last theme highlight the
        // part at index c; theme 1 enlarges the sail; theme 2 stacks c+1 amethysts. Theme 4
        // spreads 3+c amethysts, e.g. c=2 gives 5 spaced 1.1/4 = 0.275 apart starting at −0.55.
        if (theme == 0) { p.add(new Part(Blocks.OAK_LOG, -.08f, 0, -.08f, .16f, .7f, .16f, 0)); for (int i = 0; i < 3; i++) p.add(new Part(i == c ? Blocks.FLOWERING_AZALEA_LEAVES : Blocks.OAK_LEAVES, -.45f + i*.2f, .5f + i*.14f, -.25f, .5f, .3f, .5f, 1 + i)); }
        else if (theme == 1) { p.add(new Part(BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace("blue_stained_glass")), -.72f, 0, -.72f, 1.44f, .09f, 1.44f, 1)); p.add(new Part(Blocks.SPRUCE_PLANKS, -.32f, .14f, -.16f, .64f, .13f, .32f, 2)); p.add(new Part(Blocks.OAK_LOG, -.025f, .25f, -.025f, .05f, .65f, .05f, 2)); p.add(new Part(BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace("white_wool")), 0, .45f, 0, .26f + c*.1f, .35f + c*.08f, .035f, 2)); }
        else if (theme == 2) { for (int x : new int[]{-1, 1}) p.add(new Part(Blocks.SANDSTONE, x*.5f - .08f, 0, -.22f, .16f, .8f, .16f, 0)); p.add(new Part(Blocks.CHISELED_SANDSTONE, -.6f, .8f, -.25f, 1.2f, .16f, .22f, 0)); for(int i = 0; i <= c; i++) p.add(new Part(Blocks.AMETHYST_BLOCK, -.12f + (i-c*.5f)*.25f, .28f + i*.12f, -.12f, .2f, .2f, .2f, 3)); }
        else if (theme == 3) { p.add(new Part(Blocks.POLISHED_BLACKSTONE_BRICKS, -.45f, 0, -.3f, .9f, .25f, .6f, 0)); for(int i=0;i<4;i++) p.add(new Part(i == c ? Blocks.SHROOMLIGHT : Blocks.MAGMA_BLOCK, -.3f+i*.15f, .3f, -.12f, .12f, .15f, .18f, i + 1)); }
        else if (theme == 4) { p.add(new Part(Blocks.END_STONE_BRICKS, -.45f, 0, -.45f, .9f, .15f, .9f, 0)); p.add(new Part(Blocks.CRYING_OBSIDIAN, -.15f, .4f, -.15f, .3f, .3f, .3f, 3)); for(int i=0;i<3+c;i++) p.add(new Part(Blocks.AMETHYST_BLOCK, -.55f+i*(1.1f/(2+c)), .7f, -.1f, .12f, .12f, .12f, i + 1)); }
        else { for (int i = 0; i < 3; i++) p.add(new Part(i == c ? Blocks.SNOW_BLOCK : BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace("white_wool")), -.65f + i*.42f, .25f+i*.1f, -.25f, .48f, .22f, .45f, i+1)); p.add(new Part(Blocks.GOLD_BLOCK, .35f, .8f, 0, .22f, .22f, .08f, 0)); }
        return List.copyOf(p);
    }

    /**
     * Returns false on any refusal and spawns nothing in that case.
     */
    public static boolean start(ServerPlayer p, LecternBlockEntity lectern) {
        if (!p.isAlive() || !PotteryService.allowed(p, lectern.getBlockPos())) return false;
        // design holds theme, frame, composition and layout at indexes 0–3, as used below.
        int[] design = ArtService.scene(lectern.getBook()); if (design == null) return false; scenes.keySet().removeIf(Entity::isRemoved);
        BlockPos anchor = lectern.getBlockPos();
        // Allows at most 4 scenes per server and one scene per lectern position in a level.
        if (active(p.level().getServer()) >= 4 || scenes.entrySet().stream().anyMatch(e -> e.getKey().level() == p.level() && e.getValue().anchor.equals(anchor))) return false;
        // The 3×3×3 volume one to three blocks above the lectern must be loaded, free of collision
        // shapes, and permitted to the player.
        for (BlockPos q : BlockPos.betweenClosed(anchor.offset(-1, 1, -1), anchor.offset(1, 3, 1)))
            if (!p.level().hasChunkAt(q) || !p.level().getBlockState(q).getCollisionShape(p.level(), q).isEmpty() || !LibraryService.permission(p, q)) return false;
        ArrayList<Display> created = new ArrayList<>();
        for (Part part : composition(design[0], design[2], design[1])) {
            Display.BlockDisplay d = display(p.level(), anchor.getX()+.5, anchor.getY() + 1.35, anchor.getZ()+.5, part.block);
            // Each display gets its own Scene with a book copy, which tick later compares with the
            // lectern's book. animate runs before the spawn so the first pose is already set.
            Scene scene = new Scene(anchor, lectern.getBook().copy(), part, design[3]); scenes.put(d, scene); animate(d, scene);
            // A failed spawn undoes all parts of this scene, so no half-built scene is left
            // behind.
            if (!p.level().addFreshEntity(d)) { scenes.remove(d); created.forEach(v -> {scenes.remove(v); v.discard();}); return false; }
            created.add(d);
        }
        return true;
    }
    private static void animate(Display d, Scene s) {
        // time advances 0.055 per tick; bobbing parts move ±0.055 blocks, and each motion value
        // shifts the phase.
        Part p = s.part; float time = d.tickCount * .055f, y = p.y + (p.motion > 0 ? (float)Math.sin(time + p.motion) * .055f : 0);
        // Layout 1 turns the scene −0.55 rad, layout 2 turns it +0.55 rad, and any other layout
        // leaves it facing straight.
        float yaw = s.layout == 1 ? -.55f : s.layout == 2 ? .55f : 0;
        transform(d, p.x, y, p.z, p.sx, p.sy, p.sz, yaw, p.motion == 3 ? (float)Math.sin(time) * .15f : 0);
    }
    /**
     * A tagged display with no map entry is discarded. Frame displays end here after their check
     * and never reach the scene checks.
     */
    public static void tick(Display d) {
        if (d.level().isClientSide() || !d.entityTags().contains(TAG)) return;
        Frame f = frames.get(d);
        // A frame bar goes once its painting is removed, is in a different level, loses its
        // design, or switches to a different frame material.
        if (f != null) { int[] design = ArtService.design(f.owner); if (f.owner.isRemoved() || f.owner.level() != d.level() || design == null || design[1] != f.material) { frames.remove(d); d.discard(); } return; }
        Scene s = scenes.get(d);
        // A scene part goes once it has lived projectionTicks of its book, the lectern is gone, or
        // the lectern's book no longer matches the copy.
        if (s == null || d.tickCount >= ArtisanService.projectionTicks(s.source) || !(d.level().getBlockEntity(s.anchor) instanceof LecternBlockEntity l) || !ItemStack.matches(s.source, l.getBook())) { scenes.remove(d); d.discard(); return; }
        // Moving a part every 5 ticks keeps the transform updates infrequent.
        if (d.tickCount % 5 == 0) animate(d, s);
    }
    private ArtExhibition() {}
}
