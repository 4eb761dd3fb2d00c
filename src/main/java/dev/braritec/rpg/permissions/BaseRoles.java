/*
 * Role bitmasks for base members and the rules for reading, checking, editing and printing them.
 * Masks combine BUILD, STORAGE and ADMIN bits, stored through CODEC and cleaned by normalize.
 * mayEdit lets the owner change anyone but themself, while administrators may only change
 * non-administration roles. label and description turn a mask into plain or translated text.
 */
package dev.braritec.rpg.permissions;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Base permission masks and the policy for editing them. */
public final class BaseRoles {
    /**
     * Bits are BUILD 1, STORAGE 2 and ADMIN 4; LEGACY 3 is BUILD plus STORAGE, and ALL 7 is every
     * bit.
     */
    public static final int BUILD = 1, STORAGE = 2, ADMIN = 4, LEGACY = 3, ALL = 7;

    /**
     * Keys are saved as UUID strings; values must lie in 1–7, so an empty mask is never stored.
     */
    public static final Codec<Map<UUID, Integer>> CODEC = Codec.unboundedMap(Codec.STRING.xmap(UUID::fromString, UUID::toString), Codec.intRange(1, 7));

    /** Keeps grants of current members only; malformed masks are rejected. */
    public static Map<UUID, Integer> normalize(Collection<UUID> members, Map<UUID, Integer> grants) {
        HashMap<UUID, Integer> out = new HashMap<>();
        for (UUID member : members) {
            // Grants for UUIDs outside members are dropped, and members without a grant get no
            // entry.
            if (!grants.containsKey(member)) continue; int mask = grants.get(member);
            // A mask of 0 or 8 throws instead of being clamped.
            if (mask < BUILD || mask > ALL) throw new IllegalArgumentException("Invalid base permissions");
            out.put(member, mask);
        }
        return Map.copyOf(out);
    }

    public static int mask(UUID owner, Collection<UUID> members, Map<UUID, Integer> grants, UUID actor) {
        // A member without an explicit grant gets the legacy role.
        return owner.equals(actor) ? ALL : members.contains(actor) ? grants.getOrDefault(actor, LEGACY) : 0;
    }

    /** Capability resolves through the mechanical rules; this wrapper only fixes the base role vocabulary. */
    public static boolean has(int mask, int role) { return !MechanicalRules.CAPABILITY.matches(new MechanicalRules.Role(mask, role)); }

    /** The owner may edit anyone else; administrators cannot grant, revoke or touch administration. */
    public static boolean mayEdit(UUID owner, UUID actor, int actorMask, UUID target, int oldMask, int newMask) {
        // Nobody may edit the owner or a null target, and a new mask outside 0–7 is refused.
        if (actor == null || target == null || owner.equals(target) || newMask < 0 || newMask > ALL) return false;
        // An administrator may change a member from 1 to 3, but not from 1 to 5, and not someone
        // who already has ADMIN.
        return owner.equals(actor) || has(actorMask, ADMIN) && !has(oldMask, ADMIN) && !has(newMask, ADMIN);
    }

    public static String label(int mask) {
        // Mask 0 gets a fixed text; otherwise the names of the present roles are joined with " ·
        // ".
        if (mask == 0) return "Sin permisos"; ArrayList<String> out = new ArrayList<>();
        if (has(mask, BUILD)) out.add("Construcción"); if (has(mask, STORAGE)) out.add("Almacén");
        if (has(mask, ADMIN)) out.add("Administración"); return String.join(" · ", out);
    }

    public static Component description(int mask) {
        // The separator goes only between parts, so mask 5 shows the BUILD and ADMIN texts with
        // one separator between them.
        if (mask == 0) return BasePanel.text("role.none");
        MutableComponent result = Component.empty();
        for (int role : new int[] { BUILD, STORAGE, ADMIN }) if (has(mask, role)) {
            if (!result.getSiblings().isEmpty()) result.append(" · "); result.append(BasePanel.text("role." + role));
        }
        return result;
    }

    private BaseRoles() { }
}
