/*
 * Lets a player pin a profession at a profession table in two steps. preview prices the pin and
 * returns a Request that expires after 30 seconds and is bound to the player's data revision and
 * the table's epoch. confirm re-checks every one of those bindings and calls preview again to make
 * sure the payment and cost are unchanged. It then takes the items and commits the new pin data
 * together with a cooldown. valid is the placement gate shared by both steps, and a nonce saved as
 * the last receipt makes a repeated confirm of the same request succeed without charging twice.
 */
package dev.braritec.rpg.profession;

import dev.braritec.rpg.industry.city.CityProtection;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;

public final class ProfessionPinning {
    /**
     * nonce makes each request single-use; revision and epoch record the state it was priced
     * against, so any later change to the player's data or the table invalidates it.
     */
    public record Request(UUID nonce, UUID owner, String dimension, BlockPos table,
                          Profession trade, String replace, long revision, long epoch, long expires,
                          ProfessionConfig.Payment payment, int cost) {}

    public static Request preview(ServerPlayer player, BlockPos pos, Profession trade, String replace) {
        if (!valid(player, pos) || trade == null || !ProfessionWork.safe(player)) return null;
        ProfessionMasteryData data = ProfessionWork.data(player);
        ProfessionConfig.Settings settings = ProfessionConfig.get(player.level().getServer());
        // Having more pins than the configured limit, which can happen if the limit is lowered,
        // blocks all pinning until the player releases some.
        if (data.pins().size() > settings.pins()) { ProfessionWork.tell(player, "pins_config_release", settings.pins()); return null; }
        if (data.fixed(trade)) { ProfessionWork.tell(player, "already_fixed"); return null; }
        // Because && binds tighter than ||, this rejects either a replace target the player has
        // not pinned, or a new pin when no free slot is left.
        if (replace != null && !data.pins().contains(replace)
                || replace == null && data.pins().size() >= settings.pins()) { ProfessionWork.tell(player, "choose_replace"); return null; }
        // The cast cannot fail, because valid has already required a ProfessionTable block at pos.
        ProfessionTable.Kind table = ((ProfessionTable) player.level().getBlockState(pos).getBlock()).kind();
        ProfessionConfig.Payment payment = settings.payments().get(table.key());
        // A new pin costs base times the resulting pin count, and a replacement costs base times
        // the current count, at least once; with base 4 and 2 pins, that is 12 for a new pin and 8
        // for a replacement.
        int cost = payment.base() * (replace == null ? data.pins().size() + 1 : Math.max(1, data.pins().size()));
        return new Request(UUID.randomUUID(), player.getUUID(), player.level().dimension().identifier().toString(), pos.immutable(),
                trade, replace, data.revision(), ProfessionTableEpoch.at(player.level(), pos),
                System.currentTimeMillis() + 30_000L, payment, cost);
    }

    public static boolean valid(ServerPlayer player, BlockPos pos) {
        // 36.0 is a squared distance, so the player must be within 6 blocks of the block's centre.
        return pos != null && player.level().hasChunkAt(pos)
                && player.level().getBlockState(pos).getBlock() instanceof ProfessionTable
                && player.distanceToSqr(pos.getX() + .5, pos.getY() + .5, pos.getZ() + .5) <= 36.0
                && CityProtection.access(player, pos);
    }

    public static boolean confirm(ServerPlayer player, Request request) {
        // A repeat of a request that was already applied reports success before the binding
        // checks, since its own commit changed the revision it was bound to.
        if (request != null && request.owner.equals(player.getUUID())
                && request.nonce.toString().equals(ProfessionWork.activity(player).getStringOr("last_pin_receipt", ""))) return true;
        // Any change in owner, placement, dimension, time, player data revision or table epoch
        // since the preview rejects the request as expired.
        if (request == null || !request.owner.equals(player.getUUID()) || !valid(player, request.table)
                || !request.dimension.equals(player.level().dimension().identifier().toString())
                || !ProfessionWork.safe(player) || System.currentTimeMillis() > request.expires
                || ProfessionWork.data(player).revision() != request.revision
                || ProfessionTableEpoch.at(player.level(), request.table) != request.epoch) {
            ProfessionWork.tell(player, "expired");
            return false;
        }
        // The activity tag is edited as a copy and written only by commit, so a failure before
        // commit leaves it untouched.
        net.minecraft.nbt.CompoundTag activity = ProfessionWork.activity(player).copy();
        // If this nonce is already the last receipt, the pin was applied earlier, so it reports
        // success without charging again.
        if (request.nonce.toString().equals(activity.getStringOr("last_pin_receipt", ""))) return true;
        long now = System.currentTimeMillis();
        long until = activity.getLongOr("pin_wait_until", 0L);
        // The remaining wait is rounded up to whole minutes, so 61,000 ms left is shown as 2.
        if (until > now) { ProfessionWork.tell(player, "wait", (until - now + 59_999) / 60_000); return false; }
        ProfessionConfig.Settings settings = ProfessionConfig.get(player.level().getServer());
        // Running preview again re-applies the pin-count and slot rules to the current data and
        // catches any config change in payment or price since the request was made.
        Request current = preview(player, request.table, request.trade, request.replace);
        if (current == null || !current.payment.equals(request.payment) || current.cost != request.cost) {
            ProfessionWork.tell(player, "expired"); return false;
        }
        java.util.List<net.minecraft.world.item.ItemStack> inventory = ProfessionTransaction.inventory(player);
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(request.payment.item()));
        if (!ProfessionTransaction.take(player, inventory, item, request.cost)) {
            ProfessionWork.tell(player, "materials"); return false;
        }
        // Pins the trade, with replace naming the pin it swaps out, then settles the result
        // against the configured slots; the result is stored only by commit.
        ProfessionMasteryData data = ProfessionWork.data(player).pin(request.trade, request.replace, settings.pins()).settle(settings.slots());
        // addExact throws instead of wrapping if a huge switch time would overflow.
        activity.putLong("pin_wait_until", Math.addExact(now, settings.switchMillis()));
        activity.putString("last_pin_receipt", request.nonce.toString());
        ProfessionTransaction.commit(player, inventory, data, activity);
        ProfessionWork.tell(player, "pin_success", net.minecraft.network.chat.Component.translatable(request.trade.translationKey()));
        player.level().playSound(null, player.blockPosition(), net.minecraft.sounds.SoundEvents.ENCHANTMENT_TABLE_USE, net.minecraft.sounds.SoundSource.BLOCKS, .5f, 1.15f);
        return true;
    }

    private ProfessionPinning() {}
}
