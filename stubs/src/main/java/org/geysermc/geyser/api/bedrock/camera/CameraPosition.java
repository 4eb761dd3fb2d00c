// Stand-in for Geyser's CameraPosition: where a Bedrock camera goes, what it faces and how it eases there.
package org.geysermc.geyser.api.bedrock.camera;

public class CameraPosition {
    private final Vector position;
    private final Vector facingPosition;
    private final CameraEaseType easeType;
    private final float easeSeconds;
    private final boolean renderPlayerEffects;
    private final boolean playerPositionForAudio;

    protected CameraPosition(Builder builder) {
        this.position = builder.position;
        this.facingPosition = builder.facingPosition;
        this.easeType = builder.easeType;
        this.easeSeconds = builder.easeSeconds;
        this.renderPlayerEffects = builder.renderPlayerEffects;
        this.playerPositionForAudio = builder.playerPositionForAudio;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Vector position() {
        return position;
    }

    public Vector facingPosition() {
        return facingPosition;
    }

    public CameraEaseType easeType() {
        return easeType;
    }

    public float easeSeconds() {
        return easeSeconds;
    }

    public boolean renderPlayerEffects() {
        return renderPlayerEffects;
    }

    public boolean playerPositionForAudio() {
        return playerPositionForAudio;
    }

    @Override
    public String toString() {
        return "CameraPosition[position=" + position + ", facing=" + facingPosition + ", ease=" + easeType + " " + easeSeconds + "s]";
    }

    // A point in the Bedrock world.
    public record Vector(float x, float y, float z) {
        /**
         * Positions here are this small record of three floats, while Geyser's camera API uses a
         * Vector3f from its math library.
         */
        public static Vector from(float x, float y, float z) {
            return new Vector(x, y, z);
        }
    }

    public static class Builder {
        private Vector position;
        private Vector facingPosition;
        private CameraEaseType easeType;
        private float easeSeconds;
        private boolean renderPlayerEffects;
        private boolean playerPositionForAudio;

        public Builder position(Vector position) {
            this.position = position;
            return this;
        }

        public Builder facingPosition(Vector facingPosition) {
            this.facingPosition = facingPosition;
            return this;
        }

        public Builder easeType(CameraEaseType easeType) {
            this.easeType = easeType;
            return this;
        }

        public Builder easeSeconds(float easeSeconds) {
            this.easeSeconds = easeSeconds;
            return this;
        }

        public Builder renderPlayerEffects(boolean renderPlayerEffects) {
            this.renderPlayerEffects = renderPlayerEffects;
            return this;
        }

        public Builder playerPositionForAudio(boolean playerPositionForAudio) {
            this.playerPositionForAudio = playerPositionForAudio;
            return this;
        }

        public CameraPosition build() {
            if (position == null) throw new IllegalStateException("position is required");
            return new CameraPosition(this);
        }
    }
}
