/*
 * An iron golem that works out its spec from its registered entity type and can record the player
 * who made it. The creator is saved and loaded with the entity and exposed as its owner. It also
 * decides who may heal the golem by hand-feeding it the tier's material.
 */
package dev.braritec.rpg.industry.city;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class MaterialGolem extends IronGolem implements OwnableEntity {
    /**
     * Null when no player is recorded; anyone may then repair the golem.
     */
    private UUID creator;

    public MaterialGolem(EntityType<? extends IronGolem> type, Level level) {
        super(type, level);
    }

    public GolemCatalog.Spec spec() {
        // Matches the type's registry path against the custom spec ids. An unknown path falls back
        // to the first spec in ALL, the wood one.
        String id = BuiltInRegistries.ENTITY_TYPE.getKey(getType()).getPath();
        return GolemCatalog.custom().stream().filter(spec -> spec.id().equals(id)).findFirst().orElse(GolemCatalog.ALL.getFirst());
    }

    public UUID creator() { return creator; }

    @Override
    public EntityReference<LivingEntity> getOwnerReference() {
        return creator == null ? null : EntityReference.of(creator);
    }

    /**
     * Also marks the golem player-created and persistent, so it counts toward troop limits and
     * does not despawn.
     */
    public void owner(UUID owner) {
        creator = owner;
        setPlayerCreated(true);
        setPersistenceRequired();
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        if (creator != null) output.putString("ForestCreator", creator.toString());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        String id = input.getStringOr("ForestCreator", "");
        // An empty string, which is also the default when the key is absent, means no creator.
        creator = id.isEmpty() ? null : UUID.fromString(id);
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        Item material = BuiltInRegistries.ITEM.getValue(Identifier.parse(spec().material().material));
        // Passes unless all three hold: the stack is this tier's material, the golem is hurt, and
        // the player is its creator or it has none.
        if (!stack.is(material) || getHealth() >= getMaxHealth() || creator != null && !creator.equals(player.getUUID())) {
            return InteractionResult.PASS;
        }
        // Only the server heals the golem and takes the item; the client just reports success.
        if (!level().isClientSide()) {
            // Each item restores a fifth of max health, e.g. 16 for an 80-health stone golem.
            heal(getMaxHealth() * 0.2F);
            stack.consume(1, player);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean hit) {}
}
