/*
 * Checks the entity attachment layout conversion (EntityLoaderDataMixin) on a player's saved data as a world
 * moved from the mod's Forge build holds it: a playerdata file with the diet only in ForgeData (no loader stamp)
 * is read at join through the player's load, converted to the Fabric attachment, and /dieta shows that diet.
 */
package dev.braritec.rpg.compat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.HostProcess;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import org.junit.jupiter.api.Test;

class ForgePlayerDataJoinJobTest {
    @Test
    void aForgeLayoutDietIsConvertedWhenThePlayerJoins() throws Exception {
        Path folder = Files.createTempDirectory("forest-forge-player");
        UUID id = UUID.nameUUIDFromBytes("OfflinePlayer:Jugador".getBytes(StandardCharsets.UTF_8));
        // Three meals of the profiles 1, 2 and 4, newest last: three groups, the last eaten once.
        CompoundTag root = new CompoundTag();
        root.putLong("diet_history", (1L << 12) | (2L << 6) | 4L);
        CompoundTag forge = new CompoundTag();
        forge.put(LoaderEntityData.FORGE_ROOT, root);
        CompoundTag player = new CompoundTag();
        player.put("ForgeData", forge);
        Path data = folder.resolve("world/playerdata/" + id + ".dat");
        Files.createDirectories(data.getParent());
        NbtIo.writeCompressed(player, data);
        String out = HostProcess.runIn(folder, "standin.host.ClientHost", List.of(), List.of("Jugador"), Map.of(),
                "/cuenta", "click account.braritec_rpg.confirm", "tick 20", "/dieta");
        assertTrue(out.contains("chat: command.braritec_rpg.diet.status[3, 4, 1, 0]"), out);
    }
}
