/*
 * Falls back to the user home's AppData/Roaming directory when APPDATA is unset or blank, and
 * throws when neither is usable. The result is the normalized absolute path of a
 * BraritecRPG/mmr/global-mmr-v1.json file under that base.
 */
package dev.braritec.rpg.mmr;

import java.nio.file.Path;
import java.util.Map;

/**
 * Computes the machine-local MMR ledger location under the Windows Roaming directory.
 */
public final class MmrStoragePaths {

    private MmrStoragePaths() {
    }

    public static Path localRoamingLedger(Map<String, String> environment, String userHome) {
        String roaming = environment == null ? null : environment.get("APPDATA");
        Path base;
        if (roaming != null && !roaming.isBlank()) {
            base = Path.of(roaming);
        } else if (userHome != null && !userHome.isBlank()) {
            base = Path.of(userHome, "AppData", "Roaming");
        } else {
            throw new IllegalStateException("Windows Roaming directory is unavailable");
        }
        return base.resolve("BraritecRPG").resolve("mmr").resolve("global-mmr-v1.json").toAbsolutePath().normalize();
    }
}
