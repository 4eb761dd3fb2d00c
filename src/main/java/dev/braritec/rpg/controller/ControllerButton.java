/*
 * Each controller button gets one bit in a long bitmask and a display label. Indices stay below
 * 64, so the shift in mask never wraps. For example, RT at 31 gives 0x80000000.
 */
package dev.braritec.rpg.controller;

public enum ControllerButton {
    A(0, "A"), B(1, "B"), X(2, "X"), Y(3, "Y"), VIEW(4, "View"), MENU(6, "Menu"),
    LS(7, "L3"), RS(8, "R3"), LB(9, "LB"), RB(10, "RB"),
    UP(11, "↑"), DOWN(12, "↓"), LEFT(13, "←"), RIGHT(14, "→"),
    P1(16, "P1"), P2(17, "P2"), P3(18, "P3"), P4(19, "P4"),
    LT(30, "LT"), RT(31, "RT");

    public final int index;
    public final String label;

    ControllerButton(int index, String label) {
        this.index = index;
        this.label = label;
    }

    public long mask() {
        return 1L << index;
    }
}
