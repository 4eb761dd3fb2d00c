// Stand-in for Minecraft's net.minecraft.server.permissions.Permissions: the named permissions.
package net.minecraft.server.permissions;

public class Permissions {
    public static final Permission COMMANDS_MODERATOR = new Permission("commands_moderator", 1);
    public static final Permission COMMANDS_GAMEMASTER = new Permission("commands_gamemaster", 2);
    public static final Permission COMMANDS_ADMIN = new Permission("commands_admin", 3);
    public static final Permission COMMANDS_OWNER = new Permission("commands_owner", 4);
}
