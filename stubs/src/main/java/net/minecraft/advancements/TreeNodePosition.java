// Stand-in for Minecraft's net.minecraft.advancements.TreeNodePosition: lays out an advancement tree (depth on x, order on y).
package net.minecraft.advancements;

public class TreeNodePosition {
    public static void run(AdvancementNode root) {
        place(root, 0, new float[] {0});
    }

    private static void place(AdvancementNode node, int depth, float[] nextY) {
        boolean leaf = true;
        float first = Float.NaN;
        for (AdvancementNode child : node.children()) {
            place(child, depth + 1, nextY);
            if (leaf) first = child.y();
            leaf = false;
        }
        if (leaf) node.setLocation(depth, nextY[0]++);
        else node.setLocation(depth, first);
    }
}
