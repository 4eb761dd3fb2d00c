/*
 * Keeps the server's five principles in one ordered list and renders it three ways: a single text
 * for the rules sign, one heading plus one principle for each arrival sign, and a chat message
 * whose lines come from translation keys and can be clicked. refreshDisplays finds existing text
 * displays in the official lobby by tag and position and rewrites them through update. update adds
 * DISPLAY_TAG to each display it rewrites, and both searches exclude that tag, so each display is
 * rewritten only once.
 */
package dev.braritec.rpg.classarena;

import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Display;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;

public final class ServerPrinciples {
        /**
         * topic is the suffix of the translation key and the argument to /normas; symbol and text
         * appear only on signs.
         */
        public record Principle(String topic, String symbol, String text) {
                public String line() {
                        return symbol + "  " + text;
                }
        }

        /**
         * List order fixes the sign order, the arrival sign numbering (index i is sign i + 1) and
         * the order of lines in the chat message.
         */
        public static final List<Principle> ALL = List.of(
                        new Principle("respeto", "♥", "Respeta a los demás y su privacidad."),
                        new Principle("juego_limpio", "✓", "Juega limpio: no uses trampas ni aproveches errores."),
                        new Principle("zonas", "◇", "Respeta los permisos, las zonas y los objetivos de cada modalidad."),
                        new Principle("servidor", "!", "No sabotees el servidor ni impidas deliberadamente jugar a otros."),
                        new Principle("revision", "=",
                                        "Las mismas reglas se aplican a todos. Puedes solicitar una revisión."));

        /**
         * Marks displays already rewritten with the current texts; both searches in
         * refreshDisplays skip displays that carry it.
         */
        public static final String DISPLAY_TAG = "forest_principles_v1";

        /**
         * Title, a blank line, then each principle as "symbol  text" with a blank line between
         * principles, e.g. "♥  Respeta a los demás y su privacidad." first.
         */
        public static String sign() {
                return "CINCO PRINCIPIOS\n\n" + ALL.stream().map(Principle::line)
                                .collect(Collectors.joining("\n\n"));
        }

        /**
         * Index 0 gets the welcome heading, and any other index gets a counter such as "CINCO
         * PRINCIPIOS · 3/5" for index 2. An index outside 0–4 throws from ALL.get.
         */
        public static String arrival(int index) {
                return (index == 0 ? "BIENVENIDO A FOREST" : "CINCO PRINCIPIOS · " + (index + 1) + "/5")
                                + "\n\n" + ALL.get(index).line();
        }

        /**
         * The title is gold. Each line is a literal symbol with the translated principle appended,
         * and the white colour, click command and hover text are set on that line's literal, which
         * holds the appended text.
         */
        public static Component message() {
                var result = Component.translatable("rules.braritec_rpg.principles.title")
                                .withStyle(ChatFormatting.GOLD);
                for (Principle principle : ALL) {
                        result.append(Component.literal("\n" + principle.symbol() + "  ").append(
                                Component.translatable("rules.braritec_rpg.principles." + principle.topic()))
                                .withStyle(style -> style.withColor(ChatFormatting.WHITE)
                                        .withClickEvent(new ClickEvent.RunCommand("/normas " + principle.topic()))
                                        .withHoverEvent(new HoverEvent.ShowText(
                                                Component.translatable("rules.braritec_rpg.principles.help")))));
                }
                return result;
        }

        public static void refreshDisplays(ServerLevel level) {
                // Signs are looked up only in the official lobby dimension; any other level, or
                // null, is ignored.
                if (level == null || !level.dimension().equals(PrisonWorld.LEVEL)) {
                        return;
                }
                // Rules sign next to the prison lectern.
                for (Display.TextDisplay display : level.getEntitiesOfClass(Display.TextDisplay.class,
                                new AABB(-1, 64, -26, 38, 77, 14),
                                e -> e.entityTags().contains("forest_tutorial_prison_rules")
                                                && !e.entityTags().contains(DISPLAY_TAG))) {
                        // Only the display within one block of (7.5, -23) horizontally, where
                        // build places the rules sign, is rewritten. The second rules display at x
                        // 36 falls inside the box but fails this test, so its text is left as is.
                        if (Math.abs(display.getX() - 7.5) < 1 && Math.abs(display.getZ() + 23) < 1) {
                                update(level, display, sign(), 300);
                        }
                }
                // Welcome signs along the arrival path, one principle each, 11 blocks apart.
                for (Display.TextDisplay display : level.getEntitiesOfClass(Display.TextDisplay.class,
                                new AABB(-14, 64, -119, 14, 78, -48),
                                e -> e.entityTags().contains("forest_tutorial_welcome")
                                                && !e.entityTags().contains(DISPLAY_TAG))) {
                        // Arrival signs sit at x 0.5 and z -106, -95, -84, -73 and -62, each 11
                        // blocks apart; a display that matches none of these positions is left
                        // untouched.
                        for (int i = 0; i < ALL.size(); i++) {
                                if (Math.abs(display.getX() - 0.5) < 1
                                                && Math.abs(display.getZ() - (-106 + i * 11)) < 1) {
                                        update(level, display, arrival(i), 260);
                                        // The last welcome sign is also moved to height 68.5.
                                        if (i == 4) {
                                                display.setPos(display.getX(), 68.5, display.getZ());
                                        }
                                        break;
                                }
                        }
                }
        }

        /**
         * Rewrites the text and line width through a save and load of tag data. It then swaps the
         * forest_queue_rules_342 tag for DISPLAY_TAG, so later refreshes skip this display.
         */
        private static void update(ServerLevel level, Display.TextDisplay display, String text, int width) {
                TagValueOutput output = TagValueOutput.createWithContext(
                                ProblemReporter.DISCARDING, level.registryAccess());
                display.saveWithoutId(output);
                CompoundTag data = output.buildResult();
                data.put("text", ComponentSerialization.CODEC
                                .encodeStart(NbtOps.INSTANCE, Component.literal(text)
                                                .withStyle(ChatFormatting.WHITE))
                                .getOrThrow());
                data.putInt("line_width", width);
                display.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), data));
                display.removeTag("forest_queue_rules_342");
                display.addTag(DISPLAY_TAG);
        }

        private ServerPrinciples() {}
}
