/*
 * Lets a player alternate melee attacks between two qualifying one-handed weapons. Per-player
 * Sequence state remembers the last pair, hotbar slot, level and commit time. begin decides which
 * hand attacks and pushes an Attack onto a thread-local stack, commit flips the turn once the hit
 * lands, and end pops it. While an Attack is current, the attribute, wear and swing hooks answer
 * as if the attacking hand's item were the main weapon. Every non-null begin needs a matching end,
 * and commit only affects the innermost attack of the same player.
 */
package dev.braritec.rpg.combat;

import dev.braritec.rpg.industry.tempering.TemperingService;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Reglas para permitir únicamente pares explícitos de armas. La decisión de ataque
 * usa el contenido real de ambas manos, de modo que cualquier cambio de objeto invalida el par.
 */
public final class DualWeapons {
    public static final TagKey<Item> ALLOWED = TagKey.create(Registries.ITEM,
            Identifier.parse("braritec_rpg:dual_wield_weapons"));
    public static final TagKey<Item> TWO_HANDED = TagKey.create(Registries.ITEM,
            Identifier.parse("braritec_rpg:two_handed_weapons"));
    /**
     * Idle gap in game ticks after which alternation restarts on the main hand. With the last
     * commit at tick 1000, a begin at tick 1100 keeps the turn, but one at tick 1101 resets it.
     */
    public static final int IDLE_RESET_TICKS = 100;
    /**
     * Innermost in-progress attack on this thread. Each Attack links to the one it interrupted,
     * forming a stack that end unwinds.
     */
    private static final ThreadLocal<Attack> CURRENT = new ThreadLocal<>();

    private DualWeapons() {}

    public static final class Sequence {
        /**
         * main and off hold durability-free signatures of the last paired items. last is the game
         * time of the last commit, and nextOff is the hand the next begin will use.
         */
        ItemStack main; ItemStack off; int slot; Object level; long last; boolean nextOff; InteractionHand hand = InteractionHand.MAIN_HAND;
    }

    public static ItemStack raw(Player player, boolean offHand) {
        return player.getItemBySlot(offHand ? EquipmentSlot.OFFHAND : EquipmentSlot.MAINHAND);
    }
    private static boolean allowed(Player p, ItemStack s) {
        // Requires a single tagged item that is not two-handed, has no blocking component and has
        // no use duration, so shields and usable items never pair.
        return s.getCount() == 1 && s.is(ALLOWED) && !s.is(TWO_HANDED)
                && !s.has(DataComponents.BLOCKS_ATTACKS) && s.getUseDuration(p) == 0;
    }
    public static boolean paired(Player p) {
        // Both hands must qualify and the player must not be using an item or riptide-spinning.
        // Any failure makes the hooks below return their neutral answer.
        return p.isAlive() && !p.isSpectator() && !p.isUsingItem() && !p.isAutoSpinAttack()
                && allowed(p, raw(p, false)) && allowed(p, raw(p, true));
    }
    /** Excluir durabilidad permite que cada ataque normal alterne sin que el primer daño lo rompa. */
    private static ItemStack signature(ItemStack s) {
        // CUSTOM_DATA is also stripped, so changes to custom data do not break the pair either.
        ItemStack copy = s.copy(); copy.remove(DataComponents.DAMAGE); copy.remove(DataComponents.CUSTOM_DATA); return copy; }
    private static boolean same(ItemStack s, ItemStack saved) {
        // A null saved signature, as before the first begin, never matches.
        return saved != null && ItemStack.isSameItemSameComponents(signature(s), saved); }

    public static final class Attack {
        final Player player; final ItemStack main, off; final Sequence sequence; final boolean offhand; final Attack previous; boolean committed;
        /**
         * Both hands and the attacking side are captured when the attack begins, so later hand
         * changes do not alter this attack.
         */
        Attack(Player p, Sequence s, Attack parent) { player = p; sequence = s; main = raw(p, false); off = raw(p, true); offhand = s.nextOff; previous = parent; }
    }
    public static boolean nested(Player p) { return CURRENT.get() != null && CURRENT.get().player == p; }
    public static Attack begin(Player p) {
        Sequence s = ((DualWeaponActor) p).forest$dualSequence();
        // An unpaired check also resets the turn, so the next paired attack starts on the main
        // hand.
        if (!paired(p)) { s.nextOff = false; return null; }
        long now = p.level().getGameTime(); int slot = p.getInventory().getSelectedSlot();
        // The turn resets to the main hand on a level or hotbar change, a clock that ran
        // backwards, an idle gap over IDLE_RESET_TICKS, or a different item in either hand.
        if (s.level != p.level() || s.slot != slot || now < s.last || now - s.last > IDLE_RESET_TICKS
                || !same(raw(p, false), s.main) || !same(raw(p, true), s.off)) s.nextOff = false;
        // Saved state is refreshed even when no hit commits, but last only advances in commit.
        s.level = p.level(); s.slot = slot; s.main = signature(raw(p, false)); s.off = signature(raw(p, true));
        Attack a = new Attack(p, s, CURRENT.get()); CURRENT.set(a); return a;
    }
    public static void commit(Player p) {
        Attack a = CURRENT.get(); if (a == null || a.player != p || a.committed) return;
        // The committed flag stops repeated commits for one attack from flipping the turn twice. A
        // main-hand hit sets nextOff to true, so the next begin within the idle window swings the
        // off hand.
        a.committed = true; a.sequence.nextOff = !a.offhand;
        a.sequence.hand = a.offhand ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        a.sequence.last = p.level().getGameTime();
    }
    public static void end(Attack a) {
        if (a == null) return;
        // Restores the interrupted attack, or clears the thread-local when this was the outermost
        // one, so ends must come in reverse order of begins.
        if (a.previous == null) CURRENT.remove(); else CURRENT.set(a.previous);
    }
    public static boolean offhand(LivingEntity p) { Attack a = CURRENT.get(); return a != null && a.player == p && a.offhand; }
    /** Vista aislada de la mano que realmente está atacando. */
    public static ItemStack virtualMain(LivingEntity p) {
        // Returns null whenever the main hand is attacking, which leaves the real main-hand item
        // in effect.
        Attack a = CURRENT.get(); return a != null && a.player == p && a.offhand ? a.off : null; }
    /** Durante el ataque con la mano secundaria, su arma se desgasta en la ranura de esa mano. */
    public static EquipmentSlot wearSlot(LivingEntity player, ItemStack stack, EquipmentSlot requested) {
        Attack a = CURRENT.get();
        // Matches the captured off-hand stack by identity and only redirects requests for the
        // main-hand slot.
        return a != null && a.player == player && a.offhand && a.off == stack
                && requested == EquipmentSlot.MAINHAND ? EquipmentSlot.OFFHAND : requested; }
    private static boolean combat(Holder<Attribute> type) {
        return type.equals(Attributes.ATTACK_DAMAGE) || type.equals(Attributes.ATTACK_SPEED)
                || type.equals(Attributes.ATTACK_KNOCKBACK) || type.equals(Attributes.ENTITY_INTERACTION_RANGE); }
    /** Proyecta únicamente la mano seleccionada como si fuera el arma principal. No duplica modifiers. */
    private static double value(Player p, Holder<Attribute> type, boolean second) {
        AttributeInstance attr = p.getAttribute(type); if (attr == null) return type.value().getDefaultValue();
        // Works on a detached copy with a no-op change callback, so the player's real attribute is
        // left untouched.
        AttributeInstance clean = new AttributeInstance(type, i -> {}); clean.replaceFrom(attr);
        // Strips the modifiers from both held items, then re-adds only the chosen item's main-hand
        // modifiers as transient ones, so neither hand's bonus is counted twice.
        raw(p, false).forEachModifier(EquipmentSlot.MAINHAND, (h, m) -> { if (h.equals(type)) clean.removeModifier(m.id()); });
        raw(p, true).forEachModifier(EquipmentSlot.OFFHAND, (h, m) -> { if (h.equals(type)) clean.removeModifier(m.id()); });
        raw(p, second).forEachModifier(EquipmentSlot.MAINHAND, (h, m) -> { if (h.equals(type)) clean.addOrUpdateTransientModifier(m); });
        // The chosen item and the copy are passed to TemperingService.project before the final
        // value is read.
        TemperingService.project(p, raw(p, second), clean);
        return clean.getValue();
    }
    /** Atributos de combate de la mano atacante; el alcance usa el menor de ambas manos. */
    public static Double attribute(LivingEntity e, Holder<Attribute> type) {
        if (e instanceof Player p && combat(type) && paired(p)) {
            // Reach takes the shorter of the two weapons. Damage, speed and knockback follow
            // whichever hand is attacking now. A null result means no override applies.
            if (type.equals(Attributes.ENTITY_INTERACTION_RANGE)) return Math.min(value(p, type, false), value(p, type, true));
            return value(p, type, offhand(p));
        }
        return null;
    }
    /** Recarga compartida calculada con la velocidad de ataque más lenta de ambas manos. */
    public static Float delay(Player p) { return paired(p) ? (float) (20.0 / Math.max(0.001,
            Math.min(value(p, Attributes.ATTACK_SPEED, false), value(p, Attributes.ATTACK_SPEED, true)))) : null; }
    public static InteractionHand swingHand(LivingEntity e, InteractionHand status) {
        // Only a player's main-hand swing is redirected. Every other case passes status through
        // unchanged.
        if (!(e instanceof Player p) || status != InteractionHand.MAIN_HAND) return status;
        Sequence s = ((DualWeaponActor) p).forest$dualSequence(); long now = p.level().getGameTime();
        /* Si el arma secundaria se rompió con el último golpe, el par se sigue considerando el mismo. */
        boolean sameOff = same(raw(p, true), s.off)
                || s.hand == InteractionHand.OFF_HAND && raw(p, true).isEmpty();
        // The recorded hand is used only within two ticks of the last commit, on the same level
        // and with the same pair. A commit at tick 500 redirects swings at ticks 500 to 502 but
        // not at 503.
        return s.level == p.level() && now >= s.last && now - s.last <= 2 && same(raw(p, false), s.main) && sameOff
                ? s.hand : status;
    }
}
