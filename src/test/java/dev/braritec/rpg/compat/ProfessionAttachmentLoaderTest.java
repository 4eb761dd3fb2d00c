/*
 * Checks that a player's profession mastery crosses loaders as the entity save carries it
 * (EntityLoaderDataMixin on Entity.saveWithoutId and load): the attachment is kept in the Forge
 * data, and a Forge-stamped save brings it back as the attachment.
 */
package dev.braritec.rpg.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionMasteryAttachments;
import dev.braritec.rpg.profession.ProfessionMasteryData;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import org.junit.jupiter.api.Test;

/**
 * Saves one player's entity data and loads the Forge part of it into a second player, so the
 * mastery read at the end can only have come through the Forge data.
 */
class ProfessionAttachmentLoaderTest {
    /**
     * Builds a ServerPlayer with a random profile that is never added to the level.
     */
    private static ServerPlayer player(String name) {
        var server = TestServer.host().server();
        return new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), name), ClientInformation.createDefault());
    }

    @Test
    void masterySurvivesTheForgeRoundTrip() {
        ServerPlayer miner = player("Minero3000");
        miner.setAttached(ProfessionMasteryAttachments.DATA, ProfessionMasteryData.initial().add(Profession.MINING, 250));
        TagValueOutput saved = TagValueOutput.createWithoutContext(ProblemReporter.DISCARDING);
        // saveWithoutId writes the entity's full data into the output, including the ForgeData
        // section checked next.
        miner.saveWithoutId(saved);
        CompoundTag forgeData = saved.buildResult().getCompoundOrEmpty("ForgeData");
        assertTrue(forgeData.getCompoundOrEmpty(LoaderEntityData.FORGE_ROOT).contains("profession_mastery_v3"));

        // The new save holds only ForgeData and a stamp saying schema 1, loader forge. It has no
        // attachment section of its own, so the 250 on the moved player must come from converting
        // profession_mastery_v3.
        CompoundTag forgeSave = new CompoundTag();
        forgeSave.put("ForgeData", forgeData);
        CompoundTag stamp = new CompoundTag();
        stamp.putInt("schema", 1);
        stamp.putString("loader", "forge");
        forgeSave.put(LoaderEntityData.STAMP, stamp);
        ServerPlayer moved = player("Minero3001");
        moved.load(TagValueInput.create(ProblemReporter.DISCARDING, TestServer.host().server().registryAccess(), forgeSave));
        assertEquals(250, moved.getAttached(ProfessionMasteryAttachments.DATA).mining());
    }
}
