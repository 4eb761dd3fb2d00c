/*
 * Checks a rune turret's shot (TurretRuntime.tick, TurretCommit's receipt, TurretProjectiles in flight and on impact)
 * from the server host as its players play it: two players who played the world before the mod came (so neither has
 * new-player protection), the owner's beacon claim, a rune turret in it beside a battery and a fuelled generator, with
 * braritec_rpg:rune_watch in slot 0 and four splash potions of harming; once the rival hits the owner the turret charges
 * its 40 reserve, fires, and the potion's harm lands on the rival, one potion and the reserve spent.
 */
package dev.braritec.rpg.industry.turret;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.HostProcess;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import org.junit.jupiter.api.Test;

class TurretShotJobTest {
    // The account settings the first start writes, with the character requirement off, as an operator sets it.
    private static final String ACCOUNTS = "{\"enabled\":true,\"requireCharacter\":false,\"requireDiscord\":false,\"render\":true,"
            + "\"serviceUrl\":\"http://127.0.0.1:8189\",\"keyFile\":\"\",\"verificationTicks\":1200,\"sessionSeconds\":600,\"mirrorCost\":1,"
            + "\"invite\":\"https://discord.gg/example\",\"graceSeconds\":86400}";

    @Test
    void theTurretsPotionHarmsTheAggressor() throws Exception {
        Path folder = Files.createTempDirectory("forest-turret-shot");
        for (String name : List.of("Jugador", "Rival")) {
            Path data = folder.resolve("world/playerdata/" + UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)) + ".dat");
            Files.createDirectories(data.getParent());
            NbtIo.writeCompressed(new CompoundTag(), data);
        }
        List<String> lines = new ArrayList<>(List.of("fill minecraft:stone -10 99 -10 10 99 10", "fill minecraft:iron_block -1 100 2 1 100 4",
                "place minecraft:beacon 0 101 3", "move 0 100 0", "look 0 0", "tick 1", "hold minecraft:emerald", "/faro reclamar", "look 0 180",
                "hold braritec_rpg:electric_rune_turret", "use 0 99 -4", "hold braritec_rpg:electric_battery_basic", "use -1 99 -4",
                "hold braritec_rpg:electric_thermal_generator", "use -2 99 -4", "hold minecraft:coal 8", "use -2 100 -4", "click 54", "click 0", "close",
                "hold braritec_rpg:rune_watch", "use 0 100 -4", "click 54", "tick 20", "close", "hold minecraft:air",
                "summon minecraft:item 0 100 0 {Item:{id:\"minecraft:splash_potion\",count:4,components:{potion_contents:\"minecraft:harming\"}}}",
                "tick 1", "use 0 100 -4", "click 54", "tick 20", "click 55", "tick 20", "click 56", "tick 20", "click 57", "tick 20", "close",
                "as Rival move 3 100 2", "as Rival attack 0 100 0"));
        // Every 5 ticks: the rival's health, and the turret's menu read (its potions and reserve).
        for (int i = 0; i < 80; i++) lines.addAll(List.of("tick 5", "as Rival respawn", "use 0 100 -4", "click 9", "close"));
        String out = HostProcess.runIn(folder, "standin.host.ServerHost", List.of(), List.of("Jugador", "--op"),
                Map.of("config/forest-accounts.json", ACCOUNTS), lines.toArray(String[]::new));
        String[] probes = out.split("> tick 5\n");
        int hit = 1;
        while (hit < probes.length && probes[hit].contains("health 20.0/20.0")) hit++;
        assertTrue(hit < probes.length && probes[hit].contains("health 14.0/20.0"), out);
        // Before the potion lands the turret charged its shot's 40 reserve; after it, one potion and that reserve are spent.
        assertTrue(String.join("", List.of(probes).subList(1, hit)).contains("reserve:40,"), out);
        int read = hit;
        while (read < probes.length && !probes[read].contains("ammunition:")) read++;
        Matcher reserve = Pattern.compile("ammunition:(\\d+),.*reserve:(\\d+),").matcher(read < probes.length ? probes[read] : "");
        assertTrue(reserve.find() && reserve.group(1).equals("3") && Integer.parseInt(reserve.group(2)) < 40, out);
    }
}
