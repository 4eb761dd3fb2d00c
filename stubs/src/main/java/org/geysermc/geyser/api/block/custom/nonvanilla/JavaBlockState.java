// Stand-in for Geyser's JavaBlockState: a modded Java block state as Geyser needs to know it.
package org.geysermc.geyser.api.block.custom.nonvanilla;

/**
 * There is no pick item here, which Geyser's JavaBlockState also carries.
 */
public record JavaBlockState(String identifier, int javaId, int stateGroupId, float blockHardness, boolean waterlogged,
        JavaBoundingBox[] collision, boolean canBreakWithHand, String pistonBehavior) {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String identifier;
        private int javaId;
        private int stateGroupId;
        private float blockHardness;
        private boolean waterlogged;
        private JavaBoundingBox[] collision = new JavaBoundingBox[0];
        private boolean canBreakWithHand;
        private String pistonBehavior;

        public Builder identifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        public Builder javaId(int javaId) {
            this.javaId = javaId;
            return this;
        }

        public Builder stateGroupId(int stateGroupId) {
            this.stateGroupId = stateGroupId;
            return this;
        }

        public Builder blockHardness(float blockHardness) {
            this.blockHardness = blockHardness;
            return this;
        }

        public Builder waterlogged(boolean waterlogged) {
            this.waterlogged = waterlogged;
            return this;
        }

        public Builder collision(JavaBoundingBox[] collision) {
            this.collision = collision.clone();
            return this;
        }

        public Builder canBreakWithHand(boolean canBreakWithHand) {
            this.canBreakWithHand = canBreakWithHand;
            return this;
        }

        public Builder pistonBehavior(String pistonBehavior) {
            this.pistonBehavior = pistonBehavior;
            return this;
        }

        public JavaBlockState build() {
            return new JavaBlockState(identifier, javaId, stateGroupId, blockHardness, waterlogged, collision, canBreakWithHand, pistonBehavior);
        }
    }
}
