// Stand-in for Minecraft's PartPose: offset, rotation and scale of a model part.
package net.minecraft.client.model.geom;

public record PartPose(float x, float y, float z, float xRot, float yRot, float zRot, float xScale, float yScale, float zScale) {
    public static final PartPose ZERO = new PartPose(0, 0, 0, 0, 0, 0, 1, 1, 1);

    public static PartPose offset(float x, float y, float z) {
        return new PartPose(x, y, z, 0, 0, 0, 1, 1, 1);
    }

    public static PartPose rotation(float xRot, float yRot, float zRot) {
        return new PartPose(0, 0, 0, xRot, yRot, zRot, 1, 1, 1);
    }

    public static PartPose offsetAndRotation(float x, float y, float z, float xRot, float yRot, float zRot) {
        return new PartPose(x, y, z, xRot, yRot, zRot, 1, 1, 1);
    }

    public PartPose translated(float dx, float dy, float dz) {
        return new PartPose(x + dx, y + dy, z + dz, xRot, yRot, zRot, xScale, yScale, zScale);
    }

    public PartPose scaled(float factor) {
        // Only the three scale factors are multiplied here; Minecraft's PartPose.scaled multiplies
        // the x, y and z offset as well.
        return new PartPose(x, y, z, xRot, yRot, zRot, xScale * factor, yScale * factor, zScale * factor);
    }
}
