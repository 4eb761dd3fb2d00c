// Stand-in for Mojang's RenderTarget: a named drawing surface.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    private final String label;

    public RenderTarget(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }
}
