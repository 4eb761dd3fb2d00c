// Stand-in for Geyser's CustomBlockComponents: geometry, boxes, light, friction, name and materials of a custom block.
package org.geysermc.geyser.api.block.custom.component;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public record CustomBlockComponents(GeometryComponent geometry, List<BoxComponent> collisionBoxes, BoxComponent selectionBox,
        int lightEmission, int lightDampening, float friction, String displayName, boolean placeAir,
        Map<String, MaterialInstance> materialInstances) {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private GeometryComponent geometry;
        private List<BoxComponent> collisionBoxes = List.of();
        private BoxComponent selectionBox;
        private int lightEmission;
        private int lightDampening;
        private float friction;
        private String displayName;
        private boolean placeAir;
        private final Map<String, MaterialInstance> materialInstances = new LinkedHashMap<>();

        public Builder geometry(GeometryComponent geometry) {
            this.geometry = geometry;
            return this;
        }

        public Builder collisionBoxes(List<BoxComponent> boxes) {
            this.collisionBoxes = List.copyOf(boxes);
            return this;
        }

        public Builder selectionBox(BoxComponent box) {
            this.selectionBox = box;
            return this;
        }

        /**
         * Light levels are taken as given in this stub, as is lightDampening; Geyser's builder
         * throws for either outside 0 to 15.
         */
        public Builder lightEmission(int lightEmission) {
            this.lightEmission = lightEmission;
            return this;
        }

        public Builder lightDampening(int lightDampening) {
            this.lightDampening = lightDampening;
            return this;
        }

        /**
         * Friction is taken as given in this stub; Geyser's builder throws for friction outside 0
         * to 1.
         */
        public Builder friction(float friction) {
            this.friction = friction;
            return this;
        }

        public Builder displayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder placeAir(boolean placeAir) {
            this.placeAir = placeAir;
            return this;
        }

        public Builder materialInstance(String face, MaterialInstance material) {
            materialInstances.put(face, material);
            return this;
        }

        public CustomBlockComponents build() {
            return new CustomBlockComponents(geometry, collisionBoxes, selectionBox, lightEmission, lightDampening, friction,
                    displayName, placeAir, Map.copyOf(materialInstances));
        }
    }
}
