/*
 * Checks the base role rules the access checks and member edits rest on: role masks, member
 * defaults, who may edit whom, and that no base means no restriction.
 */
package dev.braritec.rpg.permissions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.territory.TerritoryCompatibility;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

class BaseRolesTest {
    /**
     * Fixed UUIDs keep the owner, admin and member distinct and the same on every run.
     */
    private static final UUID OWNER = new UUID(1, 1), ADMIN = new UUID(2, 2), MEMBER = new UUID(3, 3);

    @Test
    void masksDefaultsAndEditPolicy() {
        // The owner gets ALL and a listed member without an explicit role gets LEGACY. ADMIN is
        // not in the member list here, so its mask is 0.
        assertEquals(BaseRoles.ALL, BaseRoles.mask(OWNER, List.of(MEMBER), Map.of(), OWNER));
        assertEquals(BaseRoles.LEGACY, BaseRoles.mask(OWNER, List.of(MEMBER), Map.of(), MEMBER));
        assertEquals(0, BaseRoles.mask(OWNER, List.of(MEMBER), Map.of(), ADMIN));
        // Mask 3 includes the STORAGE bit but not the ADMIN bit.
        assertTrue(BaseRoles.has(3, BaseRoles.STORAGE));
        assertFalse(BaseRoles.has(3, BaseRoles.ADMIN));
        // An editor with mask 5 may raise a member from 1 to 3 but may not raise it to 5, the
        // editor's own mask.
        assertTrue(BaseRoles.mayEdit(OWNER, ADMIN, 5, MEMBER, 1, 3));
        assertFalse(BaseRoles.mayEdit(OWNER, ADMIN, 5, MEMBER, 1, 5));
        // The owner cannot be edited, even by the owner.
        assertFalse(BaseRoles.mayEdit(OWNER, OWNER, 7, OWNER, 7, 1));
        // normalize throws on role value 8 for a listed member.
        assertThrows(IllegalArgumentException.class, () -> BaseRoles.normalize(List.of(MEMBER), Map.of(MEMBER, 8)));
    }

    @Test
    void placesOutsideAnyBaseAreUnrestricted() {
        var level = TestServer.host().server().overworld();
        BlockPos pos = new BlockPos(1280, 90, 1280);
        // At a spot with no base, build, container use and storage are all allowed for a mere
        // member.
        assertTrue(BaseAccess.allows(level, pos, MEMBER, TerritoryCompatibility.Action.BUILD));
        assertTrue(BaseAccess.mayUseContainer(level, pos, MEMBER));
        assertTrue(BaseAccess.storage(level, pos, MEMBER));
    }
}
