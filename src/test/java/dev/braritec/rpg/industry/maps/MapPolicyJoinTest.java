/*
 * Checks that a joining player is sent the map policy state (XaeroServerPolicy.joined through the
 * registered sender): enforcement requested, with the "absent" observation on the stand-in server.
 */
package dev.braritec.rpg.industry.maps;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import dev.braritec.rpg.TestServer;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class MapPolicyJoinTest {
    private static List<MapPolicyView> views(ServerPlayer p) {
        return ServerPlayNetworking.sent(p).stream().filter(MapPolicyView.class::isInstance).map(MapPolicyView.class::cast).toList();
    }

    /* The join sent one view, and each later join sends the same state again. */
    @Test
    void joinSendsPolicyView() {
        ServerPlayer p = TestServer.host().player();
        int before = views(p).size();
        assertEquals(new MapPolicyView(true, "absent"), views(p).getFirst());
        XaeroServerPolicy.joined(p);
        assertEquals(before + 1, views(p).size());
        assertEquals(new MapPolicyView(true, "absent"), views(p).getLast());
        TestServer.run("tick 0");
    }
}
