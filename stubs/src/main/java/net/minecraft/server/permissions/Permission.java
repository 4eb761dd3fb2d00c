// Stand-in for Minecraft's net.minecraft.server.permissions.Permission: a named permission with the operator level it needs.
package net.minecraft.server.permissions;

public record Permission(String id, int level) {
}
