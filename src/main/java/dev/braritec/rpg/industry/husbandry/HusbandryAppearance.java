/*
 * Works out which data component holds an animal's look (a variant, or a sheep's color), turns
 * that value into a lowercase key, builds translatable labels from keys, and copies the look from
 * a parent to a same-type child. Horses also carry markings, which key() appends after a " / "
 * separator and word() splits back into a two-part horse label.
 */
package dev.braritec.rpg.industry.husbandry;

import dev.braritec.rpg.industry.mixin.HusbandryHorseAccess;

import java.util.Locale;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.equine.Horse;

public final class HusbandryAppearance {
	private static DataComponentType<?> component(Animal mob) {
		// Only the path of the registry key is matched, so the namespace is ignored. Any type not
		// listed gives null, which makes selectable false and key "natural".
		return switch (BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).getPath()) {
			case "cow" -> DataComponents.COW_VARIANT;
			case "pig" -> DataComponents.PIG_VARIANT;
			case "chicken" -> DataComponents.CHICKEN_VARIANT;
			case "sheep" -> DataComponents.SHEEP_COLOR;
			case "horse" -> DataComponents.HORSE_VARIANT;
			case "llama" -> DataComponents.LLAMA_VARIANT;
			case "rabbit" -> DataComponents.RABBIT_VARIANT;
			default -> null;
		};
	}

	public static boolean selectable(Animal mob) {
		return component(mob) != null;
	}

	public static String key(Animal mob) {
		DataComponentType<?> type = component(mob);
		if (type == null) return "natural";
		Object value = mob.get(type);
		// Registry-backed values use their key path and enum-like values use their serialized
		// name. Anything else falls back to "natural", and so does a mob with no value, since
		// instanceof on null is false.
		String variant = value instanceof Holder<?> holder
			? holder.unwrapKey().map(key -> key.identifier().getPath()).orElse("natural")
			: value instanceof StringRepresentable serializable ? serializable.getSerializedName() : "natural";
		// For example, a horse with markings NONE gets a key of the form "variant / none".
		return mob instanceof Horse horse ? variant + " / " + horse.getMarkings().name().toLowerCase(Locale.ROOT) : variant;
	}

	public static Component label(Animal mob) {
		String key = key(mob);
		// Horses are labelled from their live variant and markings rather than by re-parsing the
		// key.
		if (mob instanceof Horse horse) return Component.translatable("husbandry.braritec_rpg.horse_look", word(horse.getVariant().getSerializedName()), word(horse.getMarkings().name().toLowerCase(Locale.ROOT)));
		return word(key);
	}

	public static Component word(String key) {
		// The split limit of 2 splits only at the first separator, and each half goes back through
		// word, giving one horse_look label built from two look labels.
		if (key.contains(" / ")) {
			String[] parts = key.split(" / ", 2);
			return Component.translatable("husbandry.braritec_rpg.horse_look", word(parts[0]), word(parts[1]));
		}
		// With no translation, the raw key is shown as is.
		return Component.translatableWithFallback("husbandry.braritec_rpg.look." + key, key);
	}

	/**
	 * Binding the wildcard to T lets get and setComponent agree on the type. A null value leaves
	 * the child's own component as it was.
	 */
	private static <T> void copy(Animal source, Animal child, DataComponentType<T> type) {
		T value = source.get(type);
		if (value != null) child.setComponent(type, value);
	}

	public static void copy(Animal source, Animal child) {
		// Pairs of different types, or types with no look component, are left untouched.
		if (source.getType() != child.getType() || !selectable(source)) return;
		copy(source, child, component(source));
		// Markings are not part of HORSE_VARIANT, so a horse foal also gets the parent's variant
		// and markings through forest$coat.
		if (source instanceof Horse parent && child instanceof Horse infant) ((HusbandryHorseAccess) infant).forest$coat(parent.getVariant(), parent.getMarkings());
	}

	private HusbandryAppearance() {
	}
}
