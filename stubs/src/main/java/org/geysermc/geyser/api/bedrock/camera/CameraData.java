// Stand-in for Geyser's CameraData: one Bedrock client's camera locks, forced perspective and the positions sent to it.
package org.geysermc.geyser.api.bedrock.camera;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CameraData {
    private final Set<UUID> locks = ConcurrentHashMap.newKeySet();
    private final List<CameraPosition> sent = new CopyOnWriteArrayList<>();
    private volatile CameraPerspective forcedPerspective;

    public boolean isCameraLocked() {
        return !locks.isEmpty();
    }

    public boolean lockCamera(boolean lock, UUID owner) {
        if (lock) locks.add(owner);
        else locks.remove(owner);
        return isCameraLocked();
    }

    public CameraPerspective forcedCameraPerspective() {
        return forcedPerspective;
    }

    public void forceCameraPerspective(CameraPerspective perspective) {
        this.forcedPerspective = perspective;
    }

    /**
     * The position is only recorded for sentPositions in this stub; Geyser sends it to the Bedrock
     * client.
     */
    public void sendCameraPosition(CameraPosition position) {
        sent.add(position);
    }

    public void clearCameraInstructions() {
        sent.clear();
    }

    public List<CameraPosition> sentPositions() {
        return List.copyOf(sent);
    }
}
