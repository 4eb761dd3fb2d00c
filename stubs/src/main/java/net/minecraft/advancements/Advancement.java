// Stand-in for Minecraft's net.minecraft.advancements.Advancement: parent, display and criterion names.
package net.minecraft.advancements;

import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.Identifier;

public record Advancement(Optional<Identifier> parent, Optional<DisplayInfo> display, Set<String> criteria) {
}
