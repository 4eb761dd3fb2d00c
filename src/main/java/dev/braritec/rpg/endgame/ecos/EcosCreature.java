/*
 * Implements one tamable End creature whose behaviour is chosen at runtime by its
 * EcosCatalog.Species, covering neutral companions that can be tamed, ridden, bred and set to
 * work, as well as hostile creatures and bosses. Server-side tick drives stamina, the periodic
 * work routine, boss-bar upkeep, stealth toggles and the combat state machine. Combat runs through
 * combat, then strike, then hit, sharing the windup, attackTicks, recovery, charge and
 * preparedPoint counters. hurtServer reads those same counters to apply staggers and damage
 * scaling. Trust, cargo, saddle and encounter state persist through addAdditionalSaveData and
 * readAdditionalSaveData.
 */
package dev.braritec.rpg.endgame.ecos;

import com.mojang.serialization.Codec;

import dev.braritec.rpg.creature.CreatureAccess;
import dev.braritec.rpg.endgame.EndContent;
import dev.braritec.rpg.industry.forging.CreativeMobContexts;
import dev.braritec.rpg.industry.living.VisibleResonanceSupport;
import dev.braritec.rpg.industry.pets.PetData;
import dev.braritec.rpg.industry.pets.PetService;
import dev.braritec.rpg.industry.ui.ActionStatus;
import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionBenefits;
import dev.braritec.rpg.profession.ProfessionConfig;
import dev.braritec.rpg.profession.ProfessionEvidence;
import dev.braritec.rpg.profession.ProfessionWork;
import dev.braritec.rpg.settlement.colony.ColonyCampaign;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.BreedGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Several fields below are shared by combat, strike and hurtServer: windup counts the telegraph,
 * attackTicks the charge, and recovery the stun or cooldown; only one of these phases runs at a
 * time because combat returns after handling the first active one.
 */
public class EcosCreature extends TamableAnimal {
    private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.defineId(EcosCreature.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> SADDLED = SynchedEntityData.defineId(EcosCreature.class, EntityDataSerializers.BOOLEAN);
    public final EcosCatalog.Species species;
    /**
     * Keyed by player UUID string, so each player builds trust separately; nextTrust holds the
     * game time before which that player's next treat is refused.
     */
    private final Map<String, Integer> trust = new HashMap<>();
    private final Map<String, Long> nextTrust = new HashMap<>();
    private String workReason = "unobserved";
    private boolean brushed, working, moltReward;
    private BlockPos workOrigin;
    private long nextMolt;
    /**
     * Stamina ranges from 0 to 2 400; tick and readAdditionalSaveData clamp it to that range, and
     * riding speed and the hopper jump depend on it.
     */
    private int stamina = 2_400, attackTicks, recovery, windup;
    private Vec3 charge = Vec3.ZERO, preparedPoint = Vec3.ZERO;
    private UUID preparedTarget;
    private long staggerReady;
    private int bossAttack, shellImpacts;
    private UUID encounterOwner;
    private String site = "";
    private final SimpleContainer cargo = new SimpleContainer(27);
    /**
     * Built only for boss species and null otherwise, so every use of it checks for null first.
     */
    private final ServerBossEvent bossBar;

    public EcosCreature(EntityType<? extends EcosCreature> type, Level level, EcosCatalog.Species species) {
        super(type, level);
        this.species = species;
        // The bar starts with the display name; tick later rewrites it each tick to append the
        // current phase.
        this.bossBar = species.boss ? new ServerBossEvent(UUID.randomUUID(), getDisplayName(), BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS) : null;
        // Goals are added here rather than in registerGoals because Java runs the superclass
        // constructor before species is assigned, and species decides which goals apply; client
        // copies get no goals.
        if (level instanceof ServerLevel) {
            goalSelector.addGoal(0, new FloatGoal(this));
            if (species.neutral) goalSelector.addGoal(3, new BreedGoal(this, 1));
            WaterAvoidingRandomStrollGoal stroll = new WaterAvoidingRandomStrollGoal(this, .7);
            stroll.setInterval(100);
            goalSelector.addGoal(4, stroll);
            goalSelector.addGoal(5, new LookAtPlayerGoal(this, Player.class, 8));
            targetSelector.addGoal(1, new HurtByTargetGoal(this));
            // Only non-neutral species hunt players, and creative or spectator players are never
            // chosen as targets.
            if (!species.neutral) targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false,
                    (target, l) -> target instanceof Player p && !p.isCreative() && !p.isSpectator()));
        }
        // These two species fly, so they get a flying controller and navigation and ignore
        // gravity; the weaver's height is also steered in tick.
        if (species == EcosCatalog.Species.LANTERN_MOTH || species == EcosCatalog.Species.HORIZON_WEAVER) {
            moveControl = new FlyingMoveControl(this, 20, true);
            navigation = new FlyingPathNavigation(this, level);
            setNoGravity(true);
        }
        setPersistenceRequiredIfBoss();
    }

    private void setPersistenceRequiredIfBoss() {
        if (species.boss) setPersistenceRequired();
    }

    @Override
    protected void registerGoals() {
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(ACTION, 0);
        b.define(SADDLED, false);
    }

    /**
     * The synched action value drives animation on clients: combat sets 0 when idle, 1 during
     * windup, 2 while charging and 3 in recovery, mobInteract sets 4 on a trust treat, and sitting
     * sets 5.
     */
    public int action() {
        return entityData.get(ACTION);
    }

    private void action(int value) {
        entityData.set(ACTION, value);
    }

    public boolean doingTask() {
        // Only geckos and moths report a running task, even though the working flag can be toggled
        // on any owned neutral species.
        return working && (species == EcosCatalog.Species.RIFT_GECKO || species == EcosCatalog.Species.LANTERN_MOTH);
    }

    public boolean saddle() {
        return entityData.get(SADDLED);
    }

    /**
     * Returns the synched-data id given to ACTION, which is registered before SADDLED in
     * defineSynchedData, so it marks where this class's synched entries begin.
     */
    public static int bridgeMetadataBoundary() {
        return ACTION.id();
    }

    public boolean bridgeRideable() {
        return rideable();
    }

    public boolean molted() {
        // Example: with 200 max health the custodian counts as molted below 76 health; molted
        // feeds bossPhase, the charge speed and the one-time chitin drop.
        return species == EcosCatalog.Species.MOLT_CUSTODIAN && getHealth() < getMaxHealth() * .38F;
    }

    /**
     * Puts the creature straight into the state the trust path would reach: tamed, owned, brushed,
     * full trust for this player, and pet data set to follow.
     */
    public void initializeCreativeCompanion(ServerPlayer p) {
        setTame(true, true);
        setOwner(p);
        brushed = true;
        trust.put(p.getStringUUID(), 3);
        PetData.of(this).keeper = p.getUUID();
        PetData.of(this).mode = "follow";
    }

    /**
     * Links the creature to an encounter site and its invoker; a non-empty site turns on the arena
     * leash in combat and the presence check in tick.
     */
    public void encounter(String key, UUID owner) {
        site = key;
        encounterOwner = owner;
        setPersistenceRequired();
    }

    public String site() {
        return site;
    }

    public UUID encounterOwner() {
        return encounterOwner;
    }

    public boolean isFood(ItemStack s) {
        // Non-neutral species accept no food, which also keeps them out of the vanilla breeding
        // and feeding paths.
        return species.neutral && (s.is(Items.CHORUS_FRUIT) || EcosCatalog.is(s, "lamp_seed"));
    }

    @Override
    public boolean canMate(Animal other) {
        // Both partners must be tamed neutrals of the same species with the same owner reference,
        // and the habitat check around this creature must pass.
        return species.neutral && other instanceof EcosCreature c && c.species == species && isTame()
                && c.isTame() && Objects.equals(getOwnerReference(), c.getOwnerReference()) && habitat() && super.canMate(other);
    }

    @Override
    public AgeableMob getBreedOffspring(ServerLevel l, AgeableMob other) {
        // A tamed parent passes its owner to the child and marks it brushed, so the offspring
        // needs no trust training.
        EcosCreature child = EcosContent.type(species).create(l, EntitySpawnReason.BREEDING);
        if (child != null && isTame()) {
            child.setOwnerReference(getOwnerReference());
            child.setTame(true, true);
            child.brushed = true;
        }
        return child;
    }

    /**
     * Both corner chunks at plus and minus 4 must be loaded before blocks are read, so an unloaded
     * edge counts as no habitat rather than forcing chunk access.
     */
    private boolean habitat() {
        if (!(level() instanceof ServerLevel l) || !l.hasChunkAt(blockPosition().offset(4, 0, 4)) || !l.hasChunkAt(blockPosition().offset(-4, 0, -4)))
            return false;
        // The count includes this creature itself; example: six of the same species within 8
        // blocks pass, and a seventh makes the check fail.
        if (l.getEntitiesOfClass(EcosCreature.class, getBoundingBox().inflate(8), e -> e.species == species).size() > 6) return false;
        // Scans a 9×9×4 box of 324 positions from one block below to two above for the species'
        // marker block, returning on the first match.
        for (BlockPos q : BlockPos.betweenClosed(blockPosition().offset(-4, -1, -4), blockPosition().offset(4, 2, 4))) {
            Block b = l.getBlockState(q).getBlock();
            if (b == EcosCatalog.block(species == EcosCatalog.Species.LANTERN_MOTH ? "moth_refuge"
                    : species == EcosCatalog.Species.RIFT_GECKO ? "pale_shellstone" : "pale_lamp")) return true;
        }
        return false;
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // The client reports success without changing anything, and all the logic runs on the
        // server.
        if (!(player instanceof ServerPlayer p)) return InteractionResult.SUCCESS;
        // Example: 64 is a squared distance, so the player must be within 8 blocks, have line of
        // sight, and pass EcosRuntime.access for this position.
        if (!species.neutral || distanceToSqr(p) > 64 || !p.hasLineOfSight(this) || !EcosRuntime.access(p, blockPosition()))
            return InteractionResult.PASS;
        ItemStack held = p.getItemInHand(hand);
        long now = level().getGameTime();
        // Untamed path: brushing and crouch-feeding build trust, while any other item passes so
        // the vanilla interaction can still run.
        if (!isTame()) {
            String key = p.getUUID().toString();
            int n = trust.getOrDefault(key, 0);
            if (held.is(Items.BRUSH)) {
                brushed = true;
                held.hurtAndBreak(1, p, hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
                tell(p, "Cepillado suave. Ofrece alimento y deja que se acostumbre a ti.");
                return InteractionResult.SUCCESS;
            }
            if (isFood(held)) {
                // Each treat needs a crouching player and an expired 600-tick cooldown for that
                // player; a refused treat is not consumed.
                if (!p.isShiftKeyDown() || now < nextTrust.getOrDefault(key, 0L)) {
                    tell(p, "Acércate agachado; necesita un rato de calma entre encuentros.");
                    return InteractionResult.SUCCESS;
                }
                // Moths and geckos also need their habitat marker nearby before trust grows.
                if ((species == EcosCatalog.Species.LANTERN_MOTH || species == EcosCatalog.Species.RIFT_GECKO) && !habitat()) {
                    tell(p, "Prepara un refugio cercano: polilla con refugio y plantas; gecko junto a piedra pálida.");
                    return InteractionResult.SUCCESS;
                }
                held.consume(1, p);
                ProfessionEvidence.event(p, Profession.TAMING, "trust_exercise:" + species.id, 8, 1);
                trust.put(key, ++n);
                nextTrust.put(key, now + 600);
                action(4);
                // Example: the third accepted treat gives n = 3 and tames the creature, but a
                // carrier beetle also needs an earlier brushing; an unbrushed beetle keeps gaining
                // trust and the message caps the shown count at 3/3.
                if (n >= 3 && (brushed || species != EcosCatalog.Species.CARRIER_BEETLE)) {
                    tame(p);
                    PetData.of(this).keeper = p.getUUID();
                    PetData.of(this).mode = "follow";
                    tell(p, "Confianza ganada. /mascotas: compañía, espera y descanso. Palo: iniciar o detener su tarea.");
                } else
                    tell(p, "Confianza " + Math.min(n, 3) + "/3" + (species == EcosCatalog.Species.CARRIER_BEETLE && !brushed ? " · Falta cepillarlo" : ""));
                return InteractionResult.SUCCESS;
            }
            return InteractionResult.PASS;
        }
        // Tamed creatures answer only their owner, and every other player gets a notice instead of
        // the vanilla handling.
        if (!isOwnedBy(p)) {
            tell(p, "Este compañero tiene otro cuidador.");
            return InteractionResult.SUCCESS;
        }
        // Crouch plus brush only reports status; this check comes before the plain brush branch so
        // a crouching owner never triggers a molt.
        if (held.is(Items.BRUSH) && p.isShiftKeyDown()) {
            // A stopped task always shows paused, and travel is shown as working; reasons with no
            // listed case, such as route, destination or output, fall to INTERVENTION.
            String code = working ? workReason : "paused";
            if (code.equals("travel")) code = "working";
            ActionStatus.Category category = switch (code) {
                case "working" -> ActionStatus.Category.WORKING;
                case "paused", "waiting", "rest" -> ActionStatus.Category.WAITING;
                case "permission" -> ActionStatus.Category.UNAUTHORIZED;
                case "unobserved" -> ActionStatus.Category.UNKNOWN;
                default -> ActionStatus.Category.INTERVENTION;
            };
            p.sendSystemMessage(ActionStatus.of(category, code).document());
            return InteractionResult.SUCCESS;
        }
        if (held.is(Items.STICK)) {
            // Each toggle moves the work origin to the creature's current position, which fixes
            // the 12-block radius that work allows.
            working = !working;
            workReason = working ? "unobserved" : "paused";
            workOrigin = blockPosition().immutable();
            tell(p, working ? "Tarea activada en esta zona; se detendrá sin un camino seguro." : "Tarea detenida.");
            return InteractionResult.SUCCESS;
        }
        // Harvests one membrane every 12 000 ticks while the habitat holds; the brush takes one
        // point of durability only when the harvest succeeds.
        if (held.is(Items.BRUSH) && species != EcosCatalog.Species.LANTERN_MOTH) {
            if (now < nextMolt || !habitat()) {
                tell(p, "La siguiente muda necesita tiempo y un hábitat adecuado.");
                return InteractionResult.SUCCESS;
            }
            nextMolt = now + 12_000;
            spawnAtLocation(p.level(), new ItemStack(EcosCatalog.item("veil_membrane")));
            held.hurtAndBreak(1, p, hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
            ProfessionEvidence.event(p, Profession.TAMING, "companion_task:molt", 12, 1);
            tell(p, "Muda recogida sin herir al animal.");
            return InteractionResult.SUCCESS;
        }
        if (rideable() && held.is(Items.SADDLE) && !saddle()) {
            entityData.set(SADDLED, true);
            held.consume(1, p);
            return InteractionResult.SUCCESS;
        }
        // Crouching with an empty hand opens cargo; the riding branch below needs a player who is
        // not crouching, so the two never overlap.
        if (rideable() && p.isShiftKeyDown() && held.isEmpty()) {
            openCargo(p);
            return InteractionResult.SUCCESS;
        }
        if (rideable() && saddle() && !p.isShiftKeyDown() && held.isEmpty()) {
            p.startRiding(this);
            return InteractionResult.SUCCESS;
        }
        if (isFood(held)) {
            // Feeding first restores 5 health and 400 stamina, capped at 2 400, whenever health is
            // not full or stamina is below 2 000; only a healthy, rested animal moves on to the
            // breeding check.
            if (getHealth() < getMaxHealth() || stamina < 2_000) {
                held.consume(1, p);
                heal(5);
                stamina = Math.min(2_400, stamina + 400);
                return InteractionResult.SUCCESS;
            }
            // Without a habitat the food is kept and a hint is sent; with one, control reaches
            // super.mobInteract, which handles vanilla feeding and breeding.
            if (!habitat()) {
                tell(p, "La crianza necesita espacio, alimento y un pequeño jardín o refugio cercano.");
                return InteractionResult.SUCCESS;
            }
        }
        return super.mobInteract(player, hand);
    }

    private boolean rideable() {
        return species == EcosCatalog.Species.CARRIER_BEETLE || species == EcosCatalog.Species.CHORUS_HOPPER;
    }

    private void openCargo(ServerPlayer p) {
        // Beetles show all 27 cargo slots in a 9×3 chest, while hoppers show only the first 9 in a
        // 9×1 chest.
        int slots = species == EcosCatalog.Species.CARRIER_BEETLE ? 27 : 9;
        // The anonymous Container forwards every call to the shared cargo, so menu edits land
        // directly in the saved inventory.
        p.openMenu(new SimpleMenuProvider((id, inventory, owner) -> new ChestMenu(slots == 27 ? MenuType.GENERIC_9x3 : MenuType.GENERIC_9x1, id, inventory, new Container() {
            @Override
            public int getContainerSize() {
                return slots;
            }

            @Override
            public boolean isEmpty() {
                return cargo.isEmpty();
            }

            @Override
            public ItemStack getItem(int i) {
                return cargo.getItem(i);
            }

            @Override
            public ItemStack removeItem(int i, int count) {
                return cargo.removeItem(i, count);
            }

            @Override
            public ItemStack removeItemNoUpdate(int i) {
                return cargo.removeItemNoUpdate(i);
            }

            @Override
            public void setItem(int i, ItemStack item) {
                cargo.setItem(i, item);
            }

            @Override
            public void setChanged() {
                cargo.setChanged();
            }

            @Override
            public boolean stillValid(Player player) {
                // Rechecked while the menu is open: the creature must be alive, owned by the
                // viewer, within 8 blocks, and still allow EcosRuntime.access at its position.
                return isAlive() && isOwnedBy(player) && distanceToSqr(player) < 64
                        && player instanceof ServerPlayer sp && EcosRuntime.access(sp, blockPosition());
            }

            @Override
            public void clearContent() {
                cargo.clearContent();
            }

            @Override
            public boolean canPlaceItem(int slot, ItemStack stack) {
                return true;
            }
        }, slots / 9), Component.literal(species == EcosCatalog.Species.CARRIER_BEETLE ? "Carga · El peso reduce la marcha" : "Carga ligera · Nueve espacios")));
    }

    @Override
    public LivingEntity getControllingPassenger() {
        // Only an owner sitting as first passenger on a saddled rideable species steers it; anyone
        // else rides without control.
        return rideable() && saddle() && getFirstPassenger() instanceof Player p && isOwnedBy(p) ? p : null;
    }

    @Override
    protected Vec3 getRiddenInput(Player p, Vec3 input) {
        // Strafing runs at half strength and vertical input is dropped, so jumping is left to the
        // hopper logic in tickRidden.
        return new Vec3(p.xxa * .5, 0, p.zza);
    }

    @Override
    protected float getRiddenSpeed(Player p) {
        int weight = 0;
        // Weight is the summed item count across all 27 cargo slots, counting nested container
        // contents.
        for (int i = 0; i < cargo.getContainerSize(); i++) weight += weight(cargo.getItem(i), 0);
        // Example: species.speed 0.3, stamina above 0 and a beetle carrying 864 items gives 0.3 ×
        // 1.35 / 1.5 = 0.27; at zero stamina the factor falls to 0.55, and hoppers lose speed
        // faster because their divisor is 384.
        return (float) (species.speed * (stamina > 0 ? 1.35 : .55)
                / (1 + weight / (species == EcosCatalog.Species.CARRIER_BEETLE ? 1_728.0 : 384.0)));
    }

    /**
     * Counts the stack size plus the contents of container items, expanding two levels of nesting;
     * example: a box holding 27 stacks of 64 weighs 1 + 1 728 = 1 729; each result is capped at 4
     * 096.
     */
    private static int weight(ItemStack s, int depth) {
        int n = s.getCount();
        if (depth < 2) {
            ItemContainerContents contents = s.get(DataComponents.CONTAINER);
            if (contents != null)
                for (ItemStack child : contents.nonEmptyItemCopyStream().toList()) n += weight(child, depth + 1);
        }
        return Math.min(4_096, n);
    }

    @Override
    protected void tickRidden(Player p, Vec3 input) {
        super.tickRidden(p, input);
        // The body, head and previous yaw all follow the rider's yaw so the mount turns without
        // lag, and pitch is halved.
        setYRot(p.getYRot());
        yRotO = getYRot();
        setXRot(p.getXRot() * .5F);
        yBodyRot = getYRot();
        yHeadRot = getYRot();
        // A ridden hopper hops over a wall only if it is on the ground, has more than 200 stamina,
        // and the block two steps ahead along its look direction is a safe landing.
        if (species == EcosCatalog.Species.CHORUS_HOPPER && horizontalCollision && onGround() && stamina > 200 && safeLanding(getLookAngle().scale(2))) {
            setDeltaMovement(getLookAngle().scale(.3).add(0, .48, 0));
            // A server rider pays whatever ProfessionBenefits.energy returns for the 120 base
            // cost; any other rider pays the full 120.
            stamina -= p instanceof ServerPlayer sp ? ProfessionBenefits.energy(sp, Profession.TAMING, 120, "chorus_jump") : 120;
        }
    }

    /**
     * Safe means the target block is loaded, is air, and has a solid-rendering block beneath it;
     * both movement guards and target filters use this test.
     */
    private boolean safeLanding(Vec3 delta) {
        BlockPos q = BlockPos.containing(position().add(delta));
        return level().hasChunkAt(q) && level().getBlockState(q.below()).isSolidRender() && level().getBlockState(q).isAir();
    }

    @Override
    public void tick() {
        super.tick();
        // Runs on the server only; the null check covers calls that can arrive before the
        // constructor has assigned species.
        if (!(level() instanceof ServerLevel l) || species == null) return;
        if (isTame()) {
            PetService.install(this);
            int drain = 1;
            // Each ridden tick normally drains 1 stamina; with a TAMING bonus the drain is skipped
            // on bonus-in-10 000 ticks, capped by savingsCap. Example: a bonus of 500 skips about
            // 5 % of ticks.
            if (isVehicle() && getControllingPassenger() instanceof ServerPlayer rider && ProfessionWork.ready()
                    && getRandom().nextInt(10_000) < Math.min(ProfessionConfig.get(rider.level().getServer()).savingsCap(), ProfessionWork.bonus(rider, Profession.TAMING))) drain = 0;
            // Ridden creatures lose stamina and unridden ones regain 2 per tick, so a full 2 400
            // bar recovers from empty in 1 200 ticks.
            stamina = Math.clamp(stamina + (isVehicle() ? -drain : 2), 0, 2_400);
            // The work routine runs once every 20 ticks; work relies on this interval for its own
            // timers.
            if (tickCount % 20 == 0 && working) work(l);
        }
        // Sitting returns before boss upkeep and combat, so a sitting creature neither fights nor
        // moves its boss bar.
        if (isInSittingPose()) {
            action(5);
            return;
        }
        if (bossBar != null) {
            bossBar.setName(getDisplayName().copy().append(" · ").append(Component.translatable("boss.braritec_rpg." + species.name().toLowerCase(Locale.ROOT) + ".phase." + bossPhase(l))));
            bossBar.setProgress(getHealth() / getMaxHealth());
            // A boss tied to a site freezes, clearing navigation and target, while EcosRuntime
            // reports the encounter as absent.
            if (!site.isEmpty() && !EcosRuntime.encounterPresent(l, this)) {
                getNavigation().stop();
                setTarget(null);
                return;
            }
        }
        if (species == EcosCatalog.Species.HORIZON_WEAVER && !site.isEmpty()) {
            var found = EcosRuntime.site(l, blockPosition());
            if (found != null) {
                // Holds the weaver 2 blocks above the site floor when exposed and 17 when not;
                // example: 10 blocks below the goal gives 0.8, clamped to a 0.2 climb per tick.
                double targetY = found.bounds().minY() + (EcosRuntime.weaverExposed(l, this) ? 2 : 17);
                setDeltaMovement(getDeltaMovement().x, Math.clamp((targetY - getY()) * .08, -.2, .2), getDeltaMovement().z);
            }
        }
        // moltReward makes the 4-chitin drop and the 80-tick stun happen only once, and being
        // saved, it stays spent after a reload.
        if (molted() && !moltReward) {
            moltReward = true;
            spawnAtLocation(l, new ItemStack(EcosCatalog.item("molted_chitin"), 4));
            recovery = 80;
        }
        if (isNoAi()) return;
        combat(l);
        if (species == EcosCatalog.Species.BELLRINGER && VisibleResonanceSupport.tick(this)) action(1);
        if (species == EcosCatalog.Species.UNRAVELER && tickCount % 10 == 0) {
            // Checked every 10 ticks: the unraveler hides only while idle between attacks and more
            // than 8 blocks from its target, and any windup or recovery reveals it.
            setInvisible(windup == 0 && recovery == 0 && getTarget() != null && distanceToSqr(getTarget()) > 64);
            if (isInvisible())
                l.sendParticles(ParticleTypes.PORTAL, getX(), getY() + .5, getZ(), 3, .3, .5, .3, 0);
        }
        if (species == EcosCatalog.Species.ECHO_EEL && tickCount % 10 == 0) {
            // The eel hides only while EcosRuntime.phase reports 0 at its position and it is not
            // mid-attack.
            boolean hidden = EcosRuntime.phase(l, blockPosition()) == 0 && recovery == 0 && windup == 0;
            setInvisible(hidden);
            if (hidden) l.sendParticles(ParticleTypes.END_ROD, getX(), getY() + .5, getZ(), 2, .5, .15, .5, .01);
        }
        // Looks four ticks ahead along the current horizontal velocity and halts unridden neutral
        // navigation before it steps onto an unsafe spot, recording route as the reason.
        if (species.neutral && getNavigation().isInProgress() && !isVehicle()) {
            Vec3 step = getDeltaMovement().multiply(4, 0, 4);
            if (step.lengthSqr() > .005 && !safeLanding(step)) {
                workReason = "route";
                getNavigation().stop();
                setDeltaMovement(0, getDeltaMovement().y, 0);
            }
        }
    }

    /**
     * Every return leaves a reason code in workReason, which the brush status report in
     * mobInteract turns into a category.
     */
    private void work(ServerLevel l) {
        if (CreativeMobContexts.test(this) && !CreativeMobContexts.validOwner(this)) {
            workReason = "permission";
            return;
        }
        UUID owner = getOwnerReference() == null ? null : getOwnerReference().getUUID();
        if (owner == null || !CreatureAccess.allows(l, blockPosition(), owner)) {
            workReason = "permission";
            return;
        }
        if (workOrigin == null) {
            workReason = "destination";
            return;
        }
        if (!l.hasChunkAt(workOrigin)) {
            workReason = "unobserved";
            return;
        }
        // A squared distance of 144 lets the creature roam 12 blocks from where the stick toggle
        // set its origin.
        if (workOrigin.distSqr(blockPosition()) > 144) {
            workReason = "destination";
            getNavigation().stop();
            return;
        }
        workReason = "working";
        if (species == EcosCatalog.Species.LANTERN_MOTH) {
            // Reveals hostile ecos within 9 blocks that the moth can see; the 40-tick glow
            // outlasts the 20-tick gap between work calls, so the marking stays continuous.
            for (EcosCreature e : l.getEntitiesOfClass(EcosCreature.class, getBoundingBox().inflate(9),
                    e -> !e.species.neutral && hasLineOfSight(e))) {
                e.setInvisible(false);
                e.addEffect(new MobEffectInstance(MobEffects.GLOWING, 40));
            }
            // Because work runs only on ticks divisible by 20, this fires on every fifth call, and
            // the owner must be within 12 blocks.
            if (tickCount % 100 == 0 && getOwner() instanceof ServerPlayer p && distanceToSqr(p) < 144)
                tell(p, "La polilla señala: " + EcosRuntime.phaseName(EcosRuntime.phase(l, blockPosition())));
        }
        if (species != EcosCatalog.Species.RIFT_GECKO) return;
        workReason = "waiting";
        // The gecko scans dropped items within 6 blocks of its origin, not of itself, so it keeps
        // collecting around the spot where the task started.
        for (ItemEntity e : l.getEntitiesOfClass(ItemEntity.class, new AABB(workOrigin).inflate(6),
                e -> e.isAlive() && !e.hasPickUpDelay() && hasLineOfSight(e))) {
            // Skips items in protected spots, items thrown by someone other than the owner, and
            // items whose position fails the landing test relative to the gecko.
            if (!CreatureAccess.allows(l, e.blockPosition(), owner) || e.getOwner() != null && !e.getOwner().getUUID().equals(owner)
                    || !safeLanding(e.position().subtract(position())))
                continue;
            var path = getNavigation().createPath(e, 0);
            if (path == null || !path.canReach()) {
                workReason = "route";
                continue;
            }
            boolean allowed = true;
            // Every path node must be allowed for the owner, so a route crossing protected land is
            // rejected even if both ends are allowed.
            for (int i = 0; i < path.getNodeCount(); i++)
                if (!CreatureAccess.allows(l, path.getNodePos(i), owner)) allowed = false;
            if (!allowed) {
                workReason = "permission";
                continue;
            }
            workReason = "travel";
            getNavigation().moveTo(path, 1);
            // Delivery happens only when the gecko is within about 1.4 blocks of the item and the
            // owner is within 8; leftovers that do not fit stay on the ground, and output marks a
            // full inventory.
            if (distanceToSqr(e) < 2 && getOwner() instanceof ServerPlayer p && distanceToSqr(p) < 64) {
                ItemStack stack = e.getItem().copy();
                if (p.getInventory().add(stack)) {
                    if (stack.isEmpty()) e.discard();
                    else e.setItem(stack);
                } else {
                    e.setItem(stack);
                    workReason = "output";
                }
            }
            // Only the first item with an allowed path is handled per call, so the gecko works on
            // one item at a time.
            return;
        }
    }

    /**
     * Combat state machine: each call handles one stage and returns, in the order arena leash, no
     * target, owner guard, range, recovery, charge, windup, approach, and finally starting a new
     * windup.
     */
    private void combat(ServerLevel l) {
        LivingEntity target = getTarget();
        // The boss is leashed to its site bounds plus 4 blocks, walking back to the center and
        // dropping targets that stand outside that area.
        if (species.boss && !site.isEmpty()) {
            var bounds = EcosRuntime.encounterBounds(l, site);
            if (bounds != null && !bounds.inflatedBy(4).isInside(blockPosition())) {
                getNavigation().moveTo(bounds.getCenter().getX(), getY(), bounds.getCenter().getZ(), 1);
                setTarget(null);
                return;
            }
            if (target != null && bounds != null && !bounds.inflatedBy(4).isInside(target.blockPosition())) {
                setTarget(null);
                getNavigation().stop();
                return;
            }
        }
        if (target == null || !target.isAlive() || target instanceof Player p && (p.isCreative() || p.isSpectator())) {
            setTarget(null);
            // Recovery still counts down with no target, so a stunned creature is ready again
            // after the same number of ticks.
            if (recovery > 0) recovery--;
            action(isInSittingPose() ? 5 : 0);
            return;
        }
        // A tamed neutral never keeps its owner as a target, even after HurtByTargetGoal picks the
        // owner.
        if (species.neutral && isTame() && target.getUUID().equals(getOwnerReference().getUUID())) {
            setTarget(null);
            return;
        }
        // Beyond 32 blocks or without line of sight the creature only halts, keeping the target
        // and any pending counters.
        if (distanceToSqr(target) > 1_024 || !hasLineOfSight(target)) {
            getNavigation().stop();
            return;
        }
        if (recovery > 0) {
            recovery--;
            action(3);
            getNavigation().stop();
            return;
        }
        if (attackTicks > 0) {
            // When the charge runs out without contact, the creature enters 50 ticks of recovery.
            if (--attackTicks == 0) {
                recovery = 50;
                action(3);
                return;
            }
            action(2);
            setDeltaMovement(charge.x, getDeltaMovement().y, charge.z);
            // Molt species that hit a wall mid-charge are stunned for 70 ticks, and the impact
            // count feeds bossPhase and removes the boss's frontal armor after two impacts.
            if (horizontalCollision && (species == EcosCatalog.Species.MOLT_HUNTER || species == EcosCatalog.Species.MOLT_CUSTODIAN)) {
                recovery = 70;
                attackTicks = 0;
                shellImpacts++;
                l.sendParticles(EndContent.particle("ecos/molt_dust"), getX(), getY() + 1, getZ(), 20, 1, 1, 1, .1);
            }
            // Contact range is a squared distance of 14 for bosses, about 3.7 blocks, and 4, or 2
            // blocks, for others.
            if (distanceToSqr(target) < (species.boss ? 14 : 4)) {
                hit(l, target);
                attackTicks = 0;
                recovery = species.boss ? 40 : 28;
            }
            return;
        }
        if (windup > 0) {
            // If the target changes during windup, the attack is cancelled with 30 ticks of
            // recovery instead of firing at the new target.
            if (preparedTarget != null && !preparedTarget.equals(target.getUUID())) {
                windup = 0;
                recovery = 30;
                return;
            }
            windup--;
            action(1);
            getNavigation().stop();
            getLookControl().setLookAt(preparedPoint.x, preparedPoint.y + 1, preparedPoint.z);
            // Every 10 ticks the weaver outlines a ring of radius 3 around the locked point, which
            // matches the ±3 area that strike later damages.
            if (species == EcosCatalog.Species.HORIZON_WEAVER && windup % 10 == 0)
                for (int n = 0; n < 12; n++) {
                    double angle = n * Math.PI / 6;
                    l.sendParticles(ParticleTypes.END_ROD, preparedPoint.x + Math.cos(angle) * 3, preparedPoint.y + .1,
                            preparedPoint.z + Math.sin(angle) * 3, 1, 0, 0, 0, 0);
                }
            if (windup % 10 == 0)
                l.sendParticles(ParticleTypes.ENCHANT, getX(), getY() + getBbHeight(), getZ(), 10, .7, .4, .7, .1);
            if (windup == 0) strike(l, target);
            return;
        }
        // Windup starts within 24 blocks for the weaver, 8 for the bellringer, gardener and
        // bosses, 6 for the molt hunter and 3 otherwise; beyond range the creature paths toward
        // the target only when a full route exists.
        double range = species == EcosCatalog.Species.HORIZON_WEAVER ? 24
                : species == EcosCatalog.Species.BELLRINGER || species == EcosCatalog.Species.HOLLOW_GARDENER || species.boss ? 8
                : species == EcosCatalog.Species.MOLT_HUNTER ? 6 : 3;
        if (distanceToSqr(target) > range * range) {
            var path = getNavigation().createPath(target, 0);
            if (path != null && path.canReach())
                getNavigation().moveTo(path, 1);
            action(0);
            return;
        }
        // The target position is locked when windup starts, so strike aims where the target stood
        // then, not where it stands now.
        preparedPoint = target.position();
        preparedTarget = target.getUUID();
        if (species.boss) bossAttack++;
        // Windup lasts 40 ticks for bosses, 22 for the unraveler and 32 for the rest; starting it
        // always reveals the creature.
        windup = species.boss ? 40 : species == EcosCatalog.Species.UNRAVELER ? 22 : 32;
        action(1);
        setInvisible(false);
        l.playSound(null, blockPosition(), species == EcosCatalog.Species.BELLRINGER ? SoundEvents.BELL_BLOCK : SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.HOSTILE, .9F, .65F);
    }

    private void strike(ServerLevel l, LivingEntity target) {
        switch (species) {
            case MOLT_HUNTER, MOLT_CUSTODIAN -> {
                // bossAttack is raised when each windup starts, so every third boss attack, the
                // 3rd, 6th and so on, is a frontal sweep instead of a charge.
                if (species.boss && bossAttack % 3 == 0) {
                    Vec3 direction = preparedPoint.subtract(position()).multiply(1, 0, 1).normalize();
                    // Hits up to three visible players within 4 blocks whose horizontal direction
                    // lies within the cone toward the locked point (dot above 0.2).
                    var victims = l.getEntitiesOfClass(Player.class, getBoundingBox().inflate(4), p -> !p.isCreative()
                            && !p.isSpectator() && hasLineOfSight(p) && p.position().subtract(position()).multiply(1, 0, 1).normalize().dot(direction) > .2).stream().limit(3).toList();
                    // Damage is split among the victims; example: species.damage 18 with two
                    // players deals 9 to each.
                    for (Player p : victims) p.hurtServer(l, damageSources().mobAttack(this), (float) species.damage / Math.max(1, victims.size()));
                    recovery = 60;
                } else {
                    // The charge keeps a fixed horizontal velocity toward the locked point, 0.6
                    // per tick or 0.8 once molted, for up to 18 ticks.
                    charge = preparedPoint.subtract(position()).multiply(1, 0, 1).normalize().scale(molted() ? .8 : .6);
                    attackTicks = 18;
                }
            }
            case BELLRINGER -> {
                VisibleResonanceSupport.start(this);
                // Pushes back and damages every visible player within 7 blocks, then sets this
                // bell's target on non-boss hostile ecos within 12 blocks.
                for (Player p : l.getEntitiesOfClass(Player.class, getBoundingBox().inflate(7), p -> hasLineOfSight(p))) {
                    if (p.isCreative() || p.isSpectator()) continue;
                    Vec3 away = p.position().subtract(position()).normalize().scale(.35);
                    p.push(away.x, .12, away.z);
                    hit(l, p);
                }
                for (EcosCreature e : l.getEntitiesOfClass(EcosCreature.class, getBoundingBox().inflate(12),
                        e -> !e.species.neutral && e != this && !e.species.boss))
                    e.setTarget(target);
                recovery = 70;
            }
            case HOLLOW_GARDENER -> {
                // With sprouts nearby the target is also slowed for 35 ticks at amplifier 1;
                // damage applies only within 6 blocks.
                if (!EcosRuntime.sprouts(l, blockPosition()).isEmpty())
                    target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 35, 1));
                if (distanceToSqr(target) < 36) hit(l, target);
                recovery = 60;
            }
            case HORIZON_WEAVER -> {
                // Damages up to four visible players in the box around the locked point who are
                // not crouching; blockers still count in the split but take nothing.
                var victims = l.getEntitiesOfClass(Player.class, new AABB(preparedPoint.subtract(3, .5, 3),
                        preparedPoint.add(3, 3, 3)), p -> !p.isCreative() && !p.isSpectator() && hasLineOfSight(p) && !p.isCrouching())
                        .stream().limit(4).toList();
                // Example: while not exposed the 4-point budget over two victims deals 2 each, and
                // when exposed the full species.damage is split instead.
                float budget = EcosRuntime.weaverExposed(l, this) ? (float) species.damage : 4.0F;
                for (Player p : victims) if (!p.isBlocking()) p.hurtServer(l, damageSources().mobAttack(this), budget / Math.max(1, victims.size()));
                recovery = 80;
            }
            default -> {
                if (distanceToSqr(target) < 10) hit(l, target);
                else if (species == EcosCatalog.Species.UNRAVELER) {
                    Vec3 side = target.position().subtract(position()).normalize().yRot(.7F).scale(1.4);
                    if (safeLanding(side)) getNavigation().moveTo(getX() + side.x, getY(), getZ() + side.z, 1.3);
                }
                recovery = species == EcosCatalog.Species.ECHO_EEL ? 60 : 30;
            }
        }
    }

    private int bossPhase(ServerLevel level) {
        // Example for the custodian: phase 3 once molted below 38 % health, phase 2 after any wall
        // impact or below 66 %, otherwise phase 1.
        if (species == EcosCatalog.Species.MOLT_CUSTODIAN) return molted() ? 3 : shellImpacts > 0 || getHealth() < getMaxHealth() * .66F ? 2 : 1;
        if (species == EcosCatalog.Species.HORIZON_WEAVER)
            return getHealth() < getMaxHealth() * .33F ? 3 : EcosState.get(level.getServer()).number("site-state/" + site + "/anchors") >= 4 ? 2 : 1;
        return 1;
    }

    private void hit(ServerLevel l, LivingEntity target) {
        // Creative and spectator players are never damaged, which matters because strike can pass
        // players that did not go through the target filter.
        if (target instanceof Player p && (p.isCreative() || p.isSpectator())) return;
        target.hurtServer(l, damageSources().mobAttack(this), (float) species.damage);
    }

    @Override
    public boolean hurtServer(ServerLevel l, DamageSource source, float amount) {
        if (species == null) return super.hurtServer(l, source, amount);
        if (species == EcosCatalog.Species.BELLRINGER) VisibleResonanceSupport.stop(this);
        // While not exposed the weaver rejects all damage except sources tagged to bypass
        // invulnerability.
        if (species == EcosCatalog.Species.HORIZON_WEAVER && !EcosRuntime.weaverExposed(l, this)
                && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        if (source.getEntity() instanceof LivingEntity attacker) {
            // A hit of 6 or more on an exposed weaver during windup cancels the attack with 60
            // ticks of recovery, and further staggers wait 200 ticks.
            if (species == EcosCatalog.Species.HORIZON_WEAVER && windup > 0 && l.getGameTime() >= staggerReady
                    && EcosRuntime.weaverExposed(l, this) && amount >= 6) {
                windup = 0;
                recovery = 60;
                staggerReady = l.getGameTime() + 200;
            }
            // The custodian is staggered only by a chitin spear hit of at least 4 from the side
            // away from its locked aim point (dot below -0.2), with a 160-tick cooldown.
            if (species == EcosCatalog.Species.MOLT_CUSTODIAN && windup > 0 && l.getGameTime() >= staggerReady
                    && amount >= 4 && source.getDirectEntity() instanceof LivingEntity direct
                    && EcosCatalog.is(direct.getMainHandItem(), "chitin_spear")
                    && direct.position().subtract(position()).multiply(1, 0, 1).normalize()
                    .dot(preparedPoint.subtract(position()).multiply(1, 0, 1).normalize()) < -.2) {
                windup = 0;
                recovery = 50;
                staggerReady = l.getGameTime() + 160;
            }
            if (species == EcosCatalog.Species.BELLRINGER && windup > 0) {
                windup = 0;
                recovery = 50;
            }
            // Before molting, molt species shrug off frontal hits while not recovering, taking 35
            // % or 20 % for the boss; example: 10 damage from the front becomes 2 on the boss. The
            // boss loses this after two wall impacts or below 66 % health.
            if ((species == EcosCatalog.Species.MOLT_HUNTER || species == EcosCatalog.Species.MOLT_CUSTODIAN) && recovery == 0
                    && !molted() && (!species.boss || shellImpacts < 2 && getHealth() >= getMaxHealth() * .66F)) {
                Vec3 facing = getLookAngle().multiply(1, 0, 1).normalize();
                Vec3 direction = attacker.position().subtract(position()).multiply(1, 0, 1).normalize();
                if (facing.dot(direction) > .2) amount *= species.boss ? .2F : .35F;
            }
            if (species == EcosCatalog.Species.HOLLOW_GARDENER && !EcosRuntime.sprouts(l, blockPosition()).isEmpty()) amount *= .35F;
            // With a living attacker, a weaver that is not exposed rejects even damage that
            // bypasses invulnerability.
            if (species == EcosCatalog.Species.HORIZON_WEAVER && !EcosRuntime.weaverExposed(l, this)) return false;
            // A chitin spear does 25 % extra while the creature is in recovery, which rewards
            // hitting during stuns.
            if (source.getDirectEntity() instanceof LivingEntity a && EcosCatalog.is(a.getMainHandItem(), "chitin_spear") && recovery > 0)
                amount *= 1.25F;
        }
        boolean accepted = super.hurtServer(l, source, amount);
        // Campaign participation counts only damage that landed with a positive amount from a
        // server player.
        if (accepted && amount > 0 && source.getEntity() instanceof ServerPlayer p) ColonyCampaign.participated(p, this);
        return accepted;
    }

    @Override
    public void startSeenByPlayer(ServerPlayer p) {
        // The boss bar follows entity tracking, so players see it only while their client tracks
        // this creature.
        super.startSeenByPlayer(p);
        if (bossBar != null) bossBar.addPlayer(p);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer p) {
        super.stopSeenByPlayer(p);
        if (bossBar != null) bossBar.removePlayer(p);
    }

    @Override
    public void remove(RemovalReason reason) {
        // A boss with a creative mob context closes its site whether it was killed or discarded.
        if (level() instanceof ServerLevel l && species != null && species.boss && CreativeMobContexts.test(this)
                && (reason == RemovalReason.KILLED || reason == RemovalReason.DISCARDED))
            CreativeMobContexts.finishSite(l, this);
        super.remove(reason);
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel l, DamageSource source, boolean hit) {
        super.dropCustomDeathLoot(l, source, hit);
        // All cargo slots drop, including hopper slots beyond the nine its menu shows.
        for (int i = 0; i < cargo.getContainerSize(); i++)
            if (!cargo.getItem(i).isEmpty()) spawnAtLocation(l, cargo.removeItemNoUpdate(i));
        if (saddle()) spawnAtLocation(l, Items.SADDLE);
        if (species.boss) {
            // Boss kills credit campaign participation only when neither the boss nor the damage
            // source carries a creative context.
            if (!CreativeMobContexts.test(this) && !CreativeMobContexts.test(source)
                    && source.getEntity() instanceof ServerPlayer p)
                ColonyCampaign.participated(p, this);
            EcosRuntime.bossDied(l, this, source);
            if (bossBar != null) bossBar.removeAllPlayers();
        } else if (!species.neutral && !CreativeMobContexts.test(this))
            spawnAtLocation(l, new ItemStack(EcosCatalog.item(species == EcosCatalog.Species.MOLT_HUNTER ? "molted_chitin" : "veil_membrane")));
    }

    public boolean removeWhenFarAway(double distance) {
        // Bosses and tamed creatures never despawn with distance; everything else may.
        return !species.boss && !isTame();
    }

    @Override
    public boolean requiresCustomPersistence() {
        return species.boss || isTame() || super.requiresCustomPersistence();
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        super.addAdditionalSaveData(out);
        // Both trust maps are saved in full, so cooldowns survive reloads as absolute game times.
        out.store("ecos_trust", Codec.unboundedMap(Codec.STRING, Codec.INT), trust);
        out.store("ecos_next_trust", Codec.unboundedMap(Codec.STRING, Codec.LONG), nextTrust);
        out.putBoolean("ecos_brushed", brushed);
        out.putBoolean("ecos_molt_reward", moltReward);
        if (workOrigin != null) out.store("ecos_work_origin", BlockPos.CODEC, workOrigin);
        out.putBoolean("ecos_work", working);
        out.putBoolean("ecos_saddle", saddle());
        out.putInt("ecos_stamina", stamina);
        out.putLong("ecos_molt", nextMolt);
        out.putInt("ecos_impacts", shellImpacts);
        out.putLong("ecos_stagger_ready", staggerReady);
        out.putInt("ecos_attack_sequence", bossAttack);
        out.putString("ecos_site", site);
        if (encounterOwner != null) out.store("ecos_invoker", UUIDUtil.CODEC, encounterOwner);
        ArrayList<ItemStack> items = new ArrayList<>();
        // All 27 slots are written with the optional codec, which keeps empty stacks so positions
        // are preserved on load.
        for (int i = 0; i < 27; i++) items.add(cargo.getItem(i));
        out.store("ecos_cargo", ItemStack.OPTIONAL_CODEC.listOf(), items);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        super.readAdditionalSaveData(in);
        // The maps are cleared before loading so saved data replaces any state already present.
        trust.clear();
        trust.putAll(in.read("ecos_trust", Codec.unboundedMap(Codec.STRING, Codec.INT)).orElse(Map.of()));
        nextTrust.clear();
        nextTrust.putAll(in.read("ecos_next_trust", Codec.unboundedMap(Codec.STRING, Codec.LONG)).orElse(Map.of()));
        brushed = in.getBooleanOr("ecos_brushed", false);
        moltReward = in.getBooleanOr("ecos_molt_reward", false);
        workOrigin = in.read("ecos_work_origin", BlockPos.CODEC).orElse(null);
        working = in.getBooleanOr("ecos_work", false);
        entityData.set(SADDLED, in.getBooleanOr("ecos_saddle", false));
        // Stamina defaults to full and is clamped to 0 to 2 400 in case the saved value is out of
        // range.
        stamina = Math.clamp(in.getIntOr("ecos_stamina", 2_400), 0, 2_400);
        nextMolt = in.getLongOr("ecos_molt", 0L);
        shellImpacts = in.getIntOr("ecos_impacts", 0);
        staggerReady = in.getLongOr("ecos_stagger_ready", 0L);
        bossAttack = Math.max(0, in.getIntOr("ecos_attack_sequence", 0));
        site = in.getStringOr("ecos_site", "");
        encounterOwner = in.read("ecos_invoker", UUIDUtil.CODEC).orElse(null);
        List<ItemStack> items = in.read("ecos_cargo", ItemStack.OPTIONAL_CODEC.listOf()).orElse(List.of());
        // Only as many slots as the saved list holds are set, up to 27, and the rest keep their
        // current contents.
        for (int i = 0; i < Math.min(27, items.size()); i++) cargo.setItem(i, items.get(i));
    }

    private static void tell(ServerPlayer p, String message) {
        // The true flag shows the message on the action bar instead of in chat.
        p.sendSystemMessage(Component.literal(message), true);
    }
}
