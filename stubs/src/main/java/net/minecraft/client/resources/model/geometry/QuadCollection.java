// Stand-in for Minecraft's QuadCollection: quads with and without culling.
package net.minecraft.client.resources.model.geometry;

import java.util.ArrayList;
import java.util.List;

public class QuadCollection {
    private final List<BakedQuad> quads;

    public QuadCollection(List<BakedQuad> quads) {
        this.quads = quads;
    }

    public List<BakedQuad> getAll() {
        return quads;
    }

    /**
     * Only unculled faces; Minecraft's builder also files culled faces per direction.
     */
    public static class Builder {
        private final List<BakedQuad> quads = new ArrayList<>();

        public Builder addUnculledFace(BakedQuad quad) {
            quads.add(quad);
            return this;
        }

        public QuadCollection build() {
            return new QuadCollection(List.copyOf(quads));
        }
    }
}
