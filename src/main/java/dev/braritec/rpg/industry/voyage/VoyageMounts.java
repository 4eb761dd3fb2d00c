/*
 * Sorts camels, striders and nautiluses into voyage kinds 0 to 2 and decides whether a player may
 * use one or is currently riding it. accessible is the base test: it combines entity state, bond
 * and troop checks, PetService access at both positions and ownership. riding builds on accessible
 * by adding the mutual rider and vehicle link, the saddle and nautilus taming. legacy separately
 * claims an unowned nautilus for a given UUID and can fit a saddle.
 */
package dev.braritec.rpg.industry.voyage;

import dev.braritec.rpg.companion.bond.BondService;
import dev.braritec.rpg.industry.TroopOrders;
import dev.braritec.rpg.industry.pets.PetService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.nautilus.AbstractNautilus;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Access rule shared by voyage mounts: same world, alive, adult and not claimed by another player. */
public final class VoyageMounts {
    /** 0 camel, 1 strider, 2 nautilus, -1 non-voyage mount. */
    public static int kind(Entity e) {
        return e.getType() == EntityTypes.CAMEL ? 0
            : e.getType() == EntityTypes.STRIDER ? 1
            : e.getType() == EntityTypes.NAUTILUS ? 2 : -1;
    }

    /**
     * Every condition must hold. An untamed camel or strider with no owner reference passes the
     * ownership clause, as does any mob that is not an OwnableEntity.
     */
    public static boolean accessible(ServerPlayer p, Mob m) {
        return kind(m) >= 0 && m.level() == p.level() && m.isAlive()
            && m instanceof Animal a && !a.isBaby() && !m.isPassenger()
            && !BondService.selected(m) && TroopOrders.get(p.level()).order(m.getUUID()) == null
            && PetService.access(p, p.blockPosition()) && PetService.access(p, m.blockPosition())
            && (!(m instanceof OwnableEntity o) || (
                 o.getOwnerReference() == null || o.getOwnerReference().getUUID().equals(p.getUUID())));
    }

    /** True while the player controls the saddled mount; a nautilus must also be tamed by them. */
    public static boolean riding(ServerPlayer p, Mob m) {
        // The link is checked in both directions, with the player controlling the mob and riding
        // it, and the saddle slot must hold an actual saddle item.
        return accessible(p, m) && m.getControllingPassenger() == p && p.getVehicle() == m
            && m.getItemBySlot(EquipmentSlot.SADDLE).is(Items.SADDLE)
            && (!(m instanceof AbstractNautilus n) || n.isTame() && n.isOwnedBy(p));
    }

    /** Tames an unowned nautilus to the given owner and optionally fits a saddle; false if someone else owns it. */
    public static boolean legacy(AbstractNautilus n, java.util.UUID owner, boolean saddleCredit) {
        // An owner check comes first, so a nautilus owned by another UUID is returned false
        // without any change, including to its saddle.
        if (n.getOwnerReference() != null && !n.getOwnerReference().getUUID().equals(owner)) return false;
        // Only an unowned nautilus gets the owner reference and tame flag; one already owned by
        // this UUID is left as it is.
        if (n.getOwnerReference() == null) { n.setOwnerReference(EntityReference.of(owner)); n.setTame(true, false); }
        // A saddle is fitted only when credit is given and the slot is empty, so an existing
        // saddle is never replaced.
        if (saddleCredit && n.getItemBySlot(EquipmentSlot.SADDLE).isEmpty())
            n.setItemSlot(EquipmentSlot.SADDLE, new ItemStack(Items.SADDLE));
        // True covers both a fresh claim and a nautilus that already belonged to this owner.
        return true;
    }
    private VoyageMounts() {}
}
