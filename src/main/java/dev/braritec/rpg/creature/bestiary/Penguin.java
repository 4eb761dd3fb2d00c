/*
 * An amphibious animal that walks on land, swims freely underwater, and is tempted and bred with
 * fish. Land and water movement are kept apart: goals allow strolling only out of water and random
 * swimming in it, while travel replaces the usual water physics with its own slow acceleration and
 * drag. Each server tick also runs CreatureDiscovery, and brushing a penguin describes it to the
 * player.
 */
package dev.braritec.rpg.creature.bestiary;

import dev.braritec.rpg.creature.CreatureDiscovery;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.goal.BreedGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowParentGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.RandomSwimmingGoal;
import net.minecraft.world.entity.ai.goal.TemptGoal;
import net.minecraft.world.entity.ai.navigation.AmphibiousPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class Penguin extends Animal {
    public Penguin(EntityType<? extends Penguin> type, Level level) {
        super(type, level);
        // Applied to the amphibious navigation that createNavigation supplies.
        getNavigation().setCanFloat(true);
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        return new AmphibiousPathNavigation(this, level);
    }

    @Override
    protected void registerGoals() {
        // Floating is limited to lava, so in water the penguin is not pushed to the surface and
        // can stay submerged, which canBreatheUnderwater allows.
        goalSelector.addGoal(0, new FloatGoal(this) {
            @Override
            public boolean canUse() {
                return isInLava();
            }
        });
        goalSelector.addGoal(1, new PanicGoal(this, 1.1));
        goalSelector.addGoal(2, new BreedGoal(this, 1.0));
        // Tempting uses the same fish tag as isFood, so any item that lures a penguin also breeds
        // it.
        goalSelector.addGoal(
                3,
                new TemptGoal(this, 1.0, stack -> stack.is(ItemTags.FISHES), false)
        );
        goalSelector.addGoal(4, new FollowParentGoal(this, 1.0));
        // The swimming wander handles water, while the stroll below refuses to start in water, so
        // the two goals do not compete.
        goalSelector.addGoal(6, new RandomSwimmingGoal(this, 0.8, 60));
        goalSelector.addGoal(
                7,
                new RandomStrollGoal(this, 0.8, 80) {
                    @Override
                    public boolean canUse() {
                        return !isInWater() && super.canUse();
                    }
                }
        );
        goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 6.0F));
    }

    @Override
    public boolean canBreatheUnderwater() {
        return true;
    }

    @Override
    public boolean isFood(ItemStack stack) {
        return stack.is(ItemTags.FISHES);
    }

    @Override
    public Penguin getBreedOffspring(ServerLevel level, AgeableMob mate) {
        // The mate's type is not checked here, because Animal.canMate already requires a partner
        // of the same class.
        return (Penguin) BestiaryTypes.type(BestiaryKind.PENGUIN).create(level, EntitySpawnReason.BREEDING);
    }

    @Override
    public void travel(net.minecraft.world.phys.Vec3 travelVector) {
        // In water, input adds acceleration of 0.025 per tick and the velocity is then damped to
        // 88 percent. Without input, speed roughly halves in five ticks (0.88^5 ≈ 0.53), and no
        // gravity is added here.
        if (isInWater()) {
            moveRelative(0.025F, travelVector);
            move(MoverType.SELF, getDeltaMovement());
            setDeltaMovement(getDeltaMovement().scale(0.88));
        } else {
            super.travel(travelVector);
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (level() instanceof ServerLevel level) CreatureDiscovery.tick(this, level);
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Brushing returns SUCCESS on both sides, and only a server player gets the description.
        // Other items fall through to Animal, which handles feeding.
        if (player.getItemInHand(hand).is(Items.BRUSH)) {
            if (player instanceof ServerPlayer serverPlayer) {
                BestiaryDiscovery.describe(serverPlayer, BestiaryKind.PENGUIN);
            }
            return InteractionResult.SUCCESS;
        }
        return super.mobInteract(player, hand);
    }
}
