// Stand-in for Geyser's CameraPerspective: a camera perspective a Bedrock client can be forced into.
package org.geysermc.geyser.api.bedrock.camera;

public enum CameraPerspective {
    FIRST_PERSON,
    THIRD_PERSON,
    THIRD_PERSON_FRONT,
    FREE
}
