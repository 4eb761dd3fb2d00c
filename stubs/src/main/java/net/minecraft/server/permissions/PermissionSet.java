// Stand-in for Minecraft's net.minecraft.server.permissions.PermissionSet: the operator level a source has.
package net.minecraft.server.permissions;

public record PermissionSet(int level) {
    public static final PermissionSet NO_PERMISSIONS = new PermissionSet(0);
    public static final PermissionSet ALL_PERMISSIONS = new PermissionSet(4);

    public boolean hasPermission(Permission permission) {
        return level >= permission.level();
    }
}
