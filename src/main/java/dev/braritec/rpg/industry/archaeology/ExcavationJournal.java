/*
 * Builds a player's excavation journal as one text component, one translated line per entry
 * separated by newlines. It always opens with fixed help lines and always ends with the pottery
 * journal from PotteryService. Between them it describes the site the player has selected in
 * ExcavationState, and it skips that section with a hint when nothing is selected.
 */
package dev.braritec.rpg.industry.archaeology;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public final class ExcavationJournal {
        private static void line(MutableComponent out, String key, Object... args) {
                out.append(ExcavationService.text(key, args)).append("\n");
        }

        public static Component document(ServerPlayer p) {
                MutableComponent out = Component.empty();
                line(out, "intro");
                line(out, "tools");
                line(out, "layers_help");
                line(out, "interpret_help");
                ExcavationState data = ExcavationState.get(p.level().getServer());
                ExcavationState.Site s = data.selected(p.getUUID());
                if (s == null) {
                        line(out, "find_site");
                        return out.append(PotteryService.journal(p));
                }
                line(out, "site", ExcavationService.location(s));
                line(out, "context." + s.culture);
                // Shows the recovered count, the total node count and the number of set bits in
                // the lost mask.
                line(out, "progress", s.recovered(), s.nodes.size(), Long.bitCount(s.lost));
                // Status precedence: already interpreted by this player, then the next layer when
                // layer() is non-negative, otherwise ready or insufficient.
                if (s.interpreted.contains(p.getStringUUID())) {
                        line(out, "already");
                } else if (s.layer() >= 0) {
                        // Both values are shown 1-based, so layer() 0 with layers() 3 prints as 1
                        // of 3.
                        line(out, "next_layer", s.layer() + 1, s.layers());
                } else {
                        line(out, s.ready() ? "ready" : "insufficient");
                }
                for (int i = 0; i < s.nodes.size(); i++) {
                        // dug is a bitmask indexed by node position; node 2 counts as dug when bit
                        // 1L<<2 (value 4) is set.
                        if ((s.dug & (1L << i)) != 0) {
                                ExcavationState.Node n = s.nodes.get(i);
                                // The node's find string is parsed as an identifier and looked up
                                // in the item registry to name the recovered item.
                                line(out, "find", i + 1, n.layer() + 1,
                                        BuiltInRegistries.ITEM.getValue(Identifier.parse(n.find())).getDefaultInstance()
                                                .getHoverName());
                                out.append(ExcavationService.clue(s, i)).append("\n");
                        }
                }
                // Counts every site in the state that this player has interpreted, not just the
                // selected one.
                line(out, "history", (int) data.sites.values().stream()
                        .filter(v -> v.interpreted.contains(p.getStringUUID())).count());
                return out.append(PotteryService.journal(p));
        }

        private ExcavationJournal() {
        }
}
