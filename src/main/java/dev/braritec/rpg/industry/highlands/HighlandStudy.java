/*
 * Turns watching, touching and horn-playing near goats and armadillos into per-player journal
 * progress. The per-player tick finds the aimed-at animal and records its behavior bitmask through
 * HighlandState. While the player sneaks still at 2 to 8 blocks, it counts patience in WATCHES,
 * raises that animal's HighlandTrust and then checks route points. Trust level 3 unlocks care by
 * an empty-handed sneak-click, and any trust above 0 lets nearby calm goats answer a goat horn.
 * Brushing chiseled tuff adds route points, clears progress, writes a journal book or shows a
 * habitat survey.
 */
package dev.braritec.rpg.industry.highlands;

import dev.braritec.rpg.industry.art.ArtService;
import dev.braritec.rpg.industry.botany.BotanyInteractions;
import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.pets.PetData;
import dev.braritec.rpg.industry.pets.PetService;
import dev.braritec.rpg.industry.shore.ShoreStudy;

import java.util.Comparator;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.armadillo.Armadillo;
import net.minecraft.world.entity.animal.goat.Goat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Observation, trust building, care and goat-horn music for goats and armadillos. */
public final class HighlandStudy {
    /**
     * Patience timers per player. Weak keys let an entry drop once the player object is no longer
     * referenced, and every failed condition in tick removes it, so watching must start over.
     */
    private static final Map<ServerPlayer, Watch> WATCHES = new WeakHashMap<>();
    private HighlandStudy() {
    }

    public static MutableComponent text(String key, Object... args) { return Component.translatable("highlands.braritec_rpg." + key, args); }
    /**
     * Species index used for bit offsets and translation keys: goat 0, armadillo 1, and anything
     * else -1, which callers treat as not studied.
     */
    public static int kind(Entity entity) { return entity instanceof Goat ? 0 : entity instanceof Armadillo ? 1 : -1; }
    public static HighlandState state(ServerPlayer player) { return HighlandState.get(player.level().getServer()); }
    /**
     * Both the player's and the animal's positions must pass ShoreStudy.access, so standing in a
     * disallowed spot and aiming into one both fail.
     */
    public static boolean access(ServerPlayer player, Animal animal) {
        return animal.isAlive() && animal.level() == player.level() && ShoreStudy.access(player, player.blockPosition())
                && ShoreStudy.access(player, animal.blockPosition()) && player.hasLineOfSight(animal);
    }
    /**
     * An animal is calm only when nothing moves, carries, breeds or threatens it, and any last
     * attacker hit it more than 100 of its own ticks ago. Goats also need no ram, mid-jump or
     * panic memory, and armadillos must be neither scared nor hiding. Any other animal is never
     * calm.
     */
    public static boolean calm(Animal animal) {
        return animal.isAlive() && !animal.isNoAi() && !animal.isInLove() && !animal.isLeashed()
                && !animal.isPassenger() && !animal.isVehicle() && !animal.isInWater() && !animal.isOnFire()
                && animal.onGround() && animal.hurtTime == 0 && animal.getTarget() == null
                && (animal.getLastHurtByMob() == null || animal.tickCount - animal.getLastHurtByMobTimestamp() > 100)
                && (animal instanceof Goat goat
                ? !goat.getBrain().hasMemoryValue(MemoryModuleType.RAM_TARGET)
                && !goat.getBrain().hasMemoryValue(MemoryModuleType.LONG_JUMP_MID_JUMP)
                && !goat.getBrain().hasMemoryValue(MemoryModuleType.IS_PANICKING)
                : animal instanceof Armadillo armadillo && !armadillo.isScared() && !armadillo.shouldHideInShell());
    }

    /**
     * Builds the observation bitmask: 1 always, 2 when the habitat fits the species, 4 for a goat
     * leaping or an armadillo curled up, 8 for a screaming or horn-missing goat or a calm
     * armadillo once knows(1, 2) holds, and 0x10 when this player's trust is at level 3. For
     * example, a calm armadillo in fitting habitat with level-3 trust gives 1|2|8|0x10 = 27.
     */
    public static int behaviors(ServerPlayer player, Animal animal) {
        int species = kind(animal), bits = 1;
        ServerLevel level = player.level();
        if (HighlandHabitat.survey(level, animal.blockPosition()).fits(species)) {
            bits |= 2;
        }
        if (animal instanceof Goat goat) {
            if (goat.getPose() == Pose.LONG_JUMPING || goat.getBrain().hasMemoryValue(MemoryModuleType.LONG_JUMP_MID_JUMP)) {
                bits |= 4;
            }
            if (goat.isScreamingGoat() || !goat.hasLeftHorn() || !goat.hasRightHorn()) {
                bits |= 8;
            }
        }
        if (animal instanceof Armadillo armadillo) {
            if (armadillo.isScared() || armadillo.shouldHideInShell()) {
                bits |= 4;
            } else if (state(player).entry(player.getUUID()).knows(1, 2) && calm(armadillo)) {
                bits |= 8;
            }
        }
        if (HighlandTrust.of(animal).get(player.getUUID()).level() == 3) {
            bits |= 0x10;
        }
        return bits;
    }

    /**
     * Entries are read before and after observe, so the recorded message appears only when the
     * observed mask changes. The old rewards value lets reward report any reward this observation
     * caused.
     */
    private static void record(ServerPlayer player, int species, int bits) {
        HighlandState.Entry old = state(player).entry(player.getUUID());
        state(player).observe(player.getUUID(), species, bits);
        HighlandState.Entry next = state(player).entry(player.getUUID());
        if (old.observed() != next.observed()) {
            player.sendSystemMessage(text("recorded", text("species." + species)), true);
        }
        reward(player, old.rewards());
    }

    /**
     * Compares a rewards value read before a change with the current one, so callers must read the
     * old value before mutating state.
     */
    private static void reward(ServerPlayer player, int old) {
        HighlandState.Entry entry = state(player).entry(player.getUUID());
        if (old != entry.rewards()) {
            player.sendSystemMessage(text("reward"));
        }
    }

    /**
     * All logic runs only on every tenth player tick.
     */
    public static void tick(ServerPlayer player) {
        if (player.tickCount % 10 != 0) {
            return;
        }
        if (!ShoreStudy.watching(player)) {
            WATCHES.remove(player);
            return;
        }
        Animal animal = player.level().getEntitiesOfClass(Animal.class, player.getBoundingBox().inflate(24.0),
                        mob -> kind(mob) >= 0 && ShoreStudy.aimed(player, mob)).stream()
                .min(Comparator.comparingDouble(player::distanceToSqr)).orElse(null);
        if (animal == null) {
            WATCHES.remove(player);
            return;
        }
        int species = kind(animal);
        // Observation happens on every check while the player is aiming, even when the patience
        // conditions below fail.
        record(player, species, behaviors(player, animal));
        // Patience needs sneaking without sprinting, a squared distance from 4 to 64 (2 to 8
        // blocks) and a calm animal.
        if (!player.isShiftKeyDown() || player.isSprinting() || player.distanceToSqr(animal) < 4.0
                || player.distanceToSqr(animal) > 64.0 || !calm(animal)) {
            WATCHES.remove(player);
            return;
        }
        long now = player.level().getGameTime();
        Watch watch = WATCHES.get(player);
        // A watch restarts when the animal changes or when more than 15 game ticks passed since
        // the last check. Checks come every 10 ticks, so one skipped check resets it. It also
        // restarts when the player drifted over 0.3 blocks (0.09 squared) from where the watch
        // began.
        if (watch == null || !watch.animal().equals(animal.getUUID())
                || now - watch.last() > 15 || player.position().distanceToSqr(watch.place()) > 0.09) {
            WATCHES.put(player, new Watch(animal.getUUID(), now, now, player.position()));
            return;
        }
        // Refreshes last but keeps began and the original place, so small drifts add up against
        // the same anchor.
        WATCHES.put(player, new Watch(watch.animal(), watch.began(), now, watch.place()));
        // Needs 100 game ticks of unbroken watching. For example, at 60 ticks the message shows 3
        // of 5 seconds.
        if (now - watch.began() < 100) {
            if (player.tickCount % 20 == 0) {
                player.sendSystemMessage(text("patient", (now - watch.began()) / 20, 5), true);
            }
            return;
        }
        HighlandTrust trust = HighlandTrust.of(animal);
        boolean gained = trust.visit(player.getUUID(), now);
        if (gained) {
            animal.getLookControl().setLookAt(player, 15.0F, 15.0F);
            player.level().sendParticles(ParticleTypes.HAPPY_VILLAGER, animal.getX(), animal.getEyeY() + 0.2,
                    animal.getZ(), 2, 0.1, 0.1, 0.1, 0.0);
            player.sendSystemMessage(text("trust", trust.get(player.getUUID()).level()), true);
            record(player, species, behaviors(player, animal));
        } else if (player.tickCount % 100 == 0) {
            // Remaining cooldown in whole seconds, rounded up and clamped at 0. For example, 21
            // ticks left gives (21 + 19) / 20 = 2.
            player.sendSystemMessage(text("trust_wait", trust.get(player.getUUID()).level(),
                    Math.max(0L, (trust.get(player.getUUID()).nextVisit() - now + 19) / 20)), true);
        }
        // Route points are checked after every completed 100-tick watch, whether or not trust
        // grew.
        visit(player, animal);
        // Resetting began to now makes the next trust attempt wait another full 100 ticks.
        WATCHES.put(player, new Watch(watch.animal(), now, now, watch.place()));
    }

    private static void visit(ServerPlayer player, Animal animal) {
        int species = kind(animal);
        HighlandState.Entry entry = state(player).entry(player.getUUID());
        int old = entry.rewards();
        for (int i = 0; i < entry.route(species).size(); i++) {
            // Visited flags share one int at bit species * 3 + i, so goat points use bits 0 to 2
            // and armadillo points bits 3 to 5. For example, armadillo point 2 is 1 << 5 = 32.
            if ((entry.visited() & 1 << species * 3 + i) != 0) {
                continue;
            }
            GlobalPos at = entry.route(species).get(i);
            // A point counts only in the same dimension, within 8 blocks of the animal and 12 of
            // the player (64 and 144 squared). It must still be accessible, permitted chiseled
            // tuff, with fitting habitat at both the point and the animal.
            if (!at.dimension().equals(player.level().dimension()) || at.pos().distSqr(animal.blockPosition()) > 64.0
                    || at.pos().distSqr(player.blockPosition()) > 144.0 || !ShoreStudy.access(player, at.pos())
                    || !player.level().getBlockState(at.pos()).is(Blocks.CHISELED_TUFF)
                    || !HighlandHabitat.permitted(player, at.pos())
                    || !HighlandHabitat.survey(player.level(), at.pos()).fits(species)
                    || !HighlandHabitat.survey(player.level(), animal.blockPosition()).fits(species)) {
                continue;
            }
            state(player).visit(player.getUUID(), species, i);
            player.sendSystemMessage(text("visited", text("species." + species), i + 1), true);
        }
        reward(player, old);
    }

    /**
     * Returns false, leaving the click unhandled, unless it is a sneaking empty main hand on a
     * goat or armadillo. Every later outcome returns true, so the click is consumed even when
     * refused.
     */
    public static boolean interact(ServerPlayer player, Entity entity, InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND || !(entity instanceof Animal animal) || kind(animal) < 0
                || !player.isShiftKeyDown() || !player.getMainHandItem().isEmpty()) {
            return false;
        }
        if (!access(player, animal) || player.distanceToSqr(animal) > 16.0) {
            player.sendSystemMessage(text("denied"));
            return true;
        }
        HighlandTrust trust = HighlandTrust.of(animal);
        if (!calm(animal)) {
            player.sendSystemMessage(text("give_space"), true);
            return true;
        }
        if (trust.get(player.getUUID()).level() < 3) {
            player.sendSystemMessage(text("care_locked", trust.get(player.getUUID()).level()), true);
            return true;
        }
        long now = player.level().getGameTime();
        // During the 100-tick care cooldown the click is swallowed without a message.
        if (now < trust.nextCare) {
            return true;
        }
        trust.nextCare = now + 100;
        animal.getLookControl().setLookAt(player, 20.0F, 20.0F);
        player.level().sendParticles(ParticleTypes.HAPPY_VILLAGER, animal.getX(), animal.getEyeY() + 0.1,
                animal.getZ(), 3, 0.2, 0.1, 0.2, 0.0);
        // Only armadillo care in fitting habitat records bit 32; goats get a greeting message but
        // no observation.
        if (animal instanceof Armadillo && HighlandHabitat.survey(player.level(), animal.blockPosition()).fits(1)) {
            record(player, 1, 32);
        }
        player.sendSystemMessage(text(animal instanceof Goat ? "greeting" : "care"), true);
        return true;
    }

    public static void music(ServerPlayer player) {
        if (!player.isUsingItem() || !player.getUseItem().is(Items.GOAT_HORN) || !ShoreStudy.access(player, player.blockPosition())) {
            return;
        }
        // Up to four nearest goats within 8 blocks respond if they are calm, accessible and trust
        // this player at level 1 or more. Each goat has its own 200-tick cooldown and a 40-tick
        // musicUntil window.
        player.level().getEntitiesOfClass(Goat.class, player.getBoundingBox().inflate(8.0), goat -> player.distanceToSqr(goat) <= 64.0
                        && calm(goat) && access(player, goat) && HighlandTrust.of(goat).get(player.getUUID()).level() > 0).stream()
                .sorted(Comparator.comparingDouble(player::distanceToSqr)).limit(4).forEach(goat -> {
                    HighlandTrust trust = HighlandTrust.of(goat);
                    long now = player.level().getGameTime();
                    if (now < trust.nextMusic) {
                        return;
                    }
                    trust.nextMusic = now + 200;
                    trust.musicUntil = now + 40;
                    goat.getLookControl().setLookAt(player, 30.0F, 30.0F);
                    goat.playSound(goat.isScreamingGoat() ? SoundEvents.GOAT_SCREAMING_AMBIENT : SoundEvents.GOAT_AMBIENT, 0.6F, 1.1F);
                    player.level().sendParticles(ParticleTypes.NOTE, goat.getX(), goat.getEyeY() + 0.3,
                            goat.getZ(), 2, 0.15, 0.1, 0.15, 0.0);
                    // A responding goat in fitting habitat records bit 32 for goats, the
                    // counterpart of armadillo care.
                    if (HighlandHabitat.survey(player.level(), goat.blockPosition()).fits(0)) {
                        record(player, 0, 32);
                    }
                });
    }

    public static Component journal(ServerPlayer player) {
        HighlandState.Entry entry = state(player).entry(player.getUUID());
        // Progress totals are the set-bit counts of the observed and visited masks.
        MutableComponent out = text("title").append("\n").append(text("progress", Integer.bitCount(entry.observed()),
                Integer.bitCount(entry.visited()))).append("\n");
        for (int k = 0; k < 2; k++) {
            out.append("\n").append(text("species." + k)).append(" · ").append(text(entry.unlocked(k) ? "unlocked" : "locked")).append("\n");
            for (int n = 0; n < 6; n++) {
                out.append(text("event." + k + "." + n)).append(": ").append(text(entry.knows(k, n) ? "yes" : "no")).append("\n");
            }
            for (int i = 0; i < entry.route(k).size(); i++) {
                GlobalPos point = entry.route(k).get(i);
                out.append(text("point", i + 1, point.dimension().identifier().toString(), point.pos().getX(),
                        point.pos().getY(), point.pos().getZ(), text((entry.visited() & 1 << k * 3 + i) != 0 ? "yes" : "no"))).append("\n");
            }
        }
        return out.append("\n").append(text("controls")).append("\n").append(text("no_power"));
    }

    /**
     * Returns null when the click is not a main-hand brush on loaded chiseled tuff; otherwise it
     * returns a result for the handled click.
     */
    public static InteractionResult block(ServerPlayer player, ItemStack held, InteractionHand hand, BlockHitResult hit) {
        if (hand != InteractionHand.MAIN_HAND || !held.is(Items.BRUSH) || !player.level().hasChunkAt(hit.getBlockPos())
                || !player.level().getBlockState(hit.getBlockPos()).is(Blocks.CHISELED_TUFF)) {
            return null;
        }
        BlockPos pos = hit.getBlockPos();
        // The block center must be within 8 blocks (64 squared), accessible and permitted, or the
        // click fails.
        if (pos.distToCenterSqr(player.position()) > 64.0 || !ShoreStudy.access(player, pos)
                || !HighlandHabitat.permitted(player, pos)) {
            return InteractionResult.FAIL;
        }
        ItemStack off = player.getOffhandItem();
        HighlandState.Entry entry = state(player).entry(player.getUUID());
        // Sneaking with a stick in the offhand wipes the player's entry before any other action.
        if (player.isShiftKeyDown() && off.is(Items.STICK)) {
            state(player).clear(player.getUUID());
            player.sendSystemMessage(text("cleared"));
            return InteractionResult.SUCCESS;
        }
        if (player.isShiftKeyDown()) {
            // The offhand picks the route: wheat for goats, armadillo scute for armadillos. Any
            // other offhand while sneaking falls through to the survey.
            int species = off.is(Items.WHEAT) ? 0 : off.is(Items.ARMADILLO_SCUTE) ? 1 : -1;
            if (species >= 0) {
                if (!HighlandHabitat.survey(player.level(), pos).fits(species)) {
                    player.sendSystemMessage(text("habitat." + species));
                    return InteractionResult.SUCCESS;
                }
                if (entry.route(species).size() >= 3) {
                    player.sendSystemMessage(text("full"));
                    return InteractionResult.SUCCESS;
                }
                // A route stays in one dimension and its points lie at least 32 blocks apart.
                for (GlobalPos prior : entry.route(species)) {
                    if (!prior.dimension().equals(player.level().dimension()) || prior.pos().distSqr(pos) < 32 * 32) {
                        player.sendSystemMessage(text("separate"));
                        return InteractionResult.FAIL;
                    }
                }
                state(player).add(player.getUUID(), species, GlobalPos.of(player.level().dimension(), pos));
                player.sendSystemMessage(text("added", text("species." + species), entry.route(species).size() + 1));
                return InteractionResult.SUCCESS;
            }
        } else if (off.is(Items.BOOK) && ArtService.blank(off)) {
            ItemStack book = LibraryDocuments.book(LibraryDocuments.plain(player, text("title")),
                    player.getName().getString(), LibraryDocuments.pages(LibraryDocuments.plain(player, journal(player))), 0);
            off.shrink(1);
            BotanyInteractions.give(player, book);
            return InteractionResult.SUCCESS;
        }
        // Every remaining case shows the survey counts, the journal and both habitat hints.
        HighlandHabitat.Survey survey = HighlandHabitat.survey(player.level(), pos);
        player.sendSystemMessage(text("survey", survey.rocks(), survey.open(), survey.shade(), survey.plants()));
        player.sendSystemMessage(journal(player));
        player.sendSystemMessage(text("habitat.0"));
        player.sendSystemMessage(text("habitat.1"));
        return InteractionResult.SUCCESS;
    }

    /**
     * Style 0 is always allowed; style 1 needs the armadillo entry unlocked and style 2 the goat
     * entry.
     */
    public static boolean cosmeticAllowed(ServerPlayer player, int style) {
        return style == 0
                || style == 1 && state(player).entry(player.getUUID()).unlocked(1)
                || style == 2 && state(player).entry(player.getUUID()).unlocked(0);
    }

    public static boolean style(ServerPlayer player, TamableAnimal animal) {
        if (!PetService.active(animal)) {
            player.sendSystemMessage(text("household_first"));
            return false;
        }
        PetData data = PetData.of(animal);
        // Tries the next three indexes cyclically, the last being the current one. For example,
        // from 0 with only goats unlocked, 1 fails and 2 is chosen. Because style 0 always passes,
        // a greeting in 0..2 always lands somewhere, possibly unchanged.
        for (int n = 1; n <= 3; n++) {
            int candidate = (data.greeting + n) % 3;
            if (cosmeticAllowed(player, candidate)) {
                data.greeting = candidate;
                player.sendSystemMessage(text("style", text("style." + candidate)));
                return true;
            }
        }
        return false;
    }

    /**
     * began starts the current 100-tick window, last is the latest confirming check, and place is
     * where the player stood when the watch began.
     */
    private record Watch(UUID animal, long began, long last, Vec3 place) {
    }
}
