// Stand-in for the game's reading of a data compound typed in a command (SNBT): compounds, lists, int arrays, strings and numbers (1b, 1s, 1, 1L, 1.5f, 1.5d, 1.5).
package standin.host;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.ShortTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

import java.util.ArrayList;
import java.util.List;

/** Reads text such as {forest_civic:"BANK"} or {Brain:{memories:{"minecraft:home":{value:{pos:[I;1,2,3]}}}}}. */
final class Snbt {
    private final String text;
    private int at;

    private Snbt(String text) {
        this.text = text;
    }

    /** The compound the text holds, all of it. */
    static CompoundTag compound(String text) {
        Snbt reader = new Snbt(text);
        Tag tag = reader.value();
        reader.blank();
        if (!(tag instanceof CompoundTag compound) || reader.at < text.length()) throw reader.error("a compound {...}");
        return compound;
    }

    private Tag value() {
        blank();
        if (at >= text.length()) throw error("a value");
        char c = text.charAt(at);
        if (c == '{') return compound();
        if (c == '[') return list();
        if (c == '"' || c == '\'') return StringTag.valueOf(quoted());
        String word = word();
        if (word.matches("-?\\d+")) return IntTag.valueOf(Integer.parseInt(word));
        // A number's suffix names its type, as the game reads it: b byte, s short, L long, f float, d double; a decimal without one is a double.
        String digits = word.substring(0, word.length() - 1);
        if (word.matches("-?\\d+[bB]")) return ByteTag.valueOf(Byte.parseByte(digits));
        if (word.matches("-?\\d+[sS]")) return ShortTag.valueOf(Short.parseShort(digits));
        if (word.matches("-?\\d+[lL]")) return LongTag.valueOf(Long.parseLong(digits));
        if (word.matches("-?(\\d+\\.?\\d*|\\.\\d+)[fF]")) return FloatTag.valueOf(Float.parseFloat(digits));
        if (word.matches("-?(\\d+\\.?\\d*|\\.\\d+)[dD]")) return DoubleTag.valueOf(Double.parseDouble(digits));
        if (word.matches("-?(\\d+\\.\\d*|\\.\\d+)")) return DoubleTag.valueOf(Double.parseDouble(word));
        return word.equals("true") || word.equals("false") ? ByteTag.valueOf(Boolean.parseBoolean(word)) : StringTag.valueOf(word);
    }

    private CompoundTag compound() {
        CompoundTag tag = new CompoundTag();
        at++;
        if (next('}')) return tag;
        do {
            blank();
            String key = at < text.length() && (text.charAt(at) == '"' || text.charAt(at) == '\'') ? quoted() : word();
            if (!next(':')) throw error("':'");
            tag.put(key, value());
        } while (next(','));
        if (!next('}')) throw error("',' or '}'");
        return tag;
    }

    private Tag list() {
        at++;
        // Only int arrays take a prefix here; the game also reads [B;...] byte arrays and [L;...]
        // long arrays, which this stub rejects with an error.
        boolean ints = text.startsWith("I;", at);
        if (ints) at += 2;
        List<Tag> values = new ArrayList<>();
        if (!next(']')) {
            do values.add(value()); while (next(','));
            if (!next(']')) throw error("',' or ']'");
        }
        if (!ints) return new ListTag(values);
        int[] array = new int[values.size()];
        for (int i = 0; i < array.length; i++) {
            if (!(values.get(i) instanceof IntTag number)) throw error("whole numbers in [I;...]");
            array[i] = number.value();
        }
        return new IntArrayTag(array);
    }

    private String quoted() {
        char quote = text.charAt(at++);
        StringBuilder out = new StringBuilder();
        while (at < text.length() && text.charAt(at) != quote) {
            if (text.charAt(at) == '\\' && at + 1 < text.length()) at++;
            out.append(text.charAt(at++));
        }
        if (at >= text.length()) throw error("a closing " + quote);
        at++;
        return out.toString();
    }

    private String word() {
        int start = at;
        while (at < text.length() && (Character.isLetterOrDigit(text.charAt(at)) || "_-.+".indexOf(text.charAt(at)) >= 0)) at++;
        if (at == start) throw error("a name or value");
        return text.substring(start, at);
    }

    private boolean next(char c) {
        blank();
        if (at < text.length() && text.charAt(at) == c) {
            at++;
            return true;
        }
        return false;
    }

    private void blank() {
        while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
    }

    /**
     * Bad input surfaces here as an IllegalArgumentException giving the character offset, unlike
     * the game's parser, which reports it as a CommandSyntaxException.
     */
    private IllegalArgumentException error(String expected) {
        return new IllegalArgumentException("expected " + expected + " at " + at + " in " + text);
    }
}
