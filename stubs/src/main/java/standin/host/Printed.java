// Stand-in hosts' printing of a text: as the game shows it, except that an untranslated text with arguments prints them beside its key, key[args].
package standin.host;

import java.util.Optional;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

/** The game shows an untranslated key alone; the hosts print its arguments too, so a user of the hosts still sees them. */
public final class Printed {
    private Printed() {
    }

    public static String text(Component component) {
        if (component == null) return "";
        StringBuilder sb = new StringBuilder();
        if (component.getContents() instanceof TranslatableContents t) {
            sb.append(t.resolve(Printed::arg));
            if (t.untranslated() && t.getArgs().length > 0) {
                sb.append('[');
                for (int i = 0; i < t.getArgs().length; i++) sb.append(i == 0 ? "" : ", ").append(arg(t.getArgs()[i]));
                sb.append(']');
            }
        } else {
            component.getContents().visit(text -> {
                sb.append(text);
                return Optional.empty();
            });
        }
        for (Component sibling : component.getSiblings()) sb.append(text(sibling));
        return sb.toString();
    }

    private static String arg(Object arg) {
        return arg instanceof Component c ? text(c) : String.valueOf(arg);
    }
}
