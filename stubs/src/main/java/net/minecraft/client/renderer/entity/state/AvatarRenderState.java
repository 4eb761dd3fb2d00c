// Stand-in for Minecraft's AvatarRenderState: a player as drawn.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.Pose;

public class AvatarRenderState extends HumanoidRenderState {
    public Pose pose = Pose.STANDING;
    public int id;
    public net.minecraft.world.entity.player.PlayerSkin skin;
    public boolean showHat = true;
    public boolean showJacket = true;
    public boolean showLeftPants = true;
    public boolean showRightPants = true;
    public boolean showLeftSleeve = true;
    public boolean showRightSleeve = true;
}
