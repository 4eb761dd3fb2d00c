// Stand-in for Geyser's VillagerEntity: maps a Java villager profession id to the Bedrock one (same id unless set).
package org.geysermc.geyser.entity.type.living.merchant;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.geysermc.geyser.api.connection.GeyserConnection;
import org.geysermc.geyser.entity.type.Entity;

public class VillagerEntity extends Entity {
    private static final Map<Integer, Integer> PROFESSIONS = new ConcurrentHashMap<>();

    public VillagerEntity(GeyserConnection session, UUID uuid) {
        super(session, uuid);
    }

    public static void mapProfession(int javaProfession, int bedrockProfession) {
        PROFESSIONS.put(javaProfession, bedrockProfession);
    }

    public static int getBedrockProfession(int javaProfession) {
        return PROFESSIONS.getOrDefault(javaProfession, javaProfession);
    }
}
