// Stand-in for Minecraft's net.minecraft.world.level.storage.LevelStorageSource: the folder that holds worlds, and access to one world.
package net.minecraft.world.level.storage;

import java.nio.file.Path;

public class LevelStorageSource {
    private final Path baseDir;

    public LevelStorageSource(Path baseDir) {
        this.baseDir = baseDir;
    }

    public Path getBaseDir() {
        return baseDir;
    }

    public LevelStorageAccess createAccess(String levelId) {
        return new LevelStorageAccess(levelId);
    }

    public class LevelStorageAccess implements AutoCloseable {
        private final String levelId;

        public LevelStorageAccess(String levelId) {
            this.levelId = levelId;
        }

        public String getLevelId() {
            return levelId;
        }

        public Path getLevelPath(LevelResource resource) {
            return baseDir.resolve(levelId).resolve(resource.getId()).normalize();
        }

        /**
         * Does nothing in this stub; Minecraft's LevelStorageAccess releases the world's session
         * lock when it is closed.
         */
        @Override
        public void close() {
        }
    }
}
