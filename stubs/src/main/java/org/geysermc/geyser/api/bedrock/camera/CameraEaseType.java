// Stand-in for Geyser's CameraEaseType: how a camera move eases.
package org.geysermc.geyser.api.bedrock.camera;

public enum CameraEaseType {
    LINEAR
}
