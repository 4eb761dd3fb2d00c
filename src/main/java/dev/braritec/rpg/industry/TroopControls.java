/*
 * Lets a player holding a command baton pick a troop, open the troop menu, and issue orders by
 * command or menu. The baton's custom data holds the selected troop and the group-mode flag.
 * execute reads them, resolves the affected units from the nearby roster, and writes one order per
 * unit through TroopOrders before telling the troop platform to synchronise. Orders are gated by
 * baton tier and throttled per player.
 */
package dev.braritec.rpg.industry;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.braritec.rpg.industry.pets.PetService;
import dev.braritec.rpg.industry.pets.RefugeService;
import dev.braritec.rpg.industry.ui.ActionStatus;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.Vec3;

/** Baton-driven troop selection and tier-gated orders. */
public final class TroopControls {
    /**
     * Game time of each player's last accepted order; weak keys let an entry disappear along with
     * its player object.
     */
    private static final Map<ServerPlayer, Long> LAST = new WeakHashMap<>();

    public static ItemStack baton(ServerPlayer p) {
        for (ItemStack s : List.of(p.getMainHandItem(), p.getOffhandItem())) {
            if (s.getItem() instanceof CommandBatonItem) return s;
        }
        return ItemStack.EMPTY;
    }

    public static boolean unlocked(ServerPlayer p, TroopCommand c) {
        // Compares the baton's tier ordinal with the command tier; GROUP, at tier 7, needs a baton
        // whose tier ordinal is at least 7.
        return baton(p).getItem() instanceof CommandBatonItem b && b.tier.ordinal() >= c.tier();
    }

    /**
     * Empty when there is no troop platform, so a non-empty roster also proves the platform exists
     * for the later calls in execute.
     */
    public static List<PathfinderMob> roster(ServerPlayer p) { return TroopPlatform.get() == null ? List.of() : TroopPlatform.get().roster(p).stream()
        .filter(m -> !RefugeService.bound(m) && !PetService.enabled(m)
            && m.isAlive() && m.distanceToSqr(p) <= 64.0D * 64.0D)
        .sorted(Comparator.comparing(Entity::getUUID)).toList(); }

    public static void select(ServerPlayer p, PathfinderMob mob) {
        if (baton(p).isEmpty() || !roster(p).contains(mob)) return;
        CustomData.update(DataComponents.CUSTOM_DATA, baton(p), t -> {
            t.putString("forest_selected_troop", mob.getUUID().toString());
            t.putBoolean("forest_troop_group", false);
        });
        p.sendOverlayMessage(Component.translatable("command.braritec_rpg.selected", mob.getDisplayName()));
    }

    public static void open(ServerPlayer p) {
        if (!baton(p).isEmpty()) p.openMenu(new SimpleMenuProvider((id, inv, who) -> new TroopMenu(id, inv, p),
            Component.translatable("command.braritec_rpg.menu")));
    }

    public static boolean execute(ServerPlayer p, TroopCommand action) {
        if (!unlocked(p, action)) { new ActionStatus(ActionStatus.Category.INTERVENTION, "troop_tier",
            Component.translatable("command.braritec_rpg.needs", action.tier())).notice(p, "troop"); return false; }
        long now = p.level().getGameTime();
        // An order arriving less than 4 ticks after the last accepted one is dropped; the -100
        // default lets a player's first order through.
        if (now - LAST.getOrDefault(p, -100L) < 4L) return false;
        LAST.put(p, now);
        // The tag is copied before any update, so data still shows the group flag as it was before
        // this call, and negating it names the new mode.
        ItemStack stack = baton(p); CompoundTag data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (action == TroopCommand.GROUP) {
            CustomData.update(DataComponents.CUSTOM_DATA, stack, t -> t.putBoolean("forest_troop_group", !data.getBooleanOr("forest_troop_group", false)));
            p.sendOverlayMessage(Component.translatable("command.braritec_rpg.group_mode",
                Component.translatable("command.braritec_rpg.group_" + (!data.getBooleanOr("forest_troop_group", false) ? "on" : "off"))));
            return true;
        }
        List<PathfinderMob> roster = roster(p); String selected = data.getStringOr("forest_selected_troop", "");
        // A stored group flag is ignored when the baton no longer unlocks GROUP, and the order
        // falls back to the single selected troop.
        boolean group = unlocked(p, TroopCommand.GROUP) && data.getBooleanOr("forest_troop_group", false);
        List<PathfinderMob> units = group ? roster : roster.stream().filter(m -> m.getUUID().toString().equals(selected)).toList();
        if (units.isEmpty()) { p.sendOverlayMessage(Component.translatable("command.braritec_rpg.choose")); return false; }
        int count = 0;
        for (PathfinderMob mob : units) {
            // units is non-empty here, so the platform is present; mobs without a home are
            // skipped.
            BlockPos home = TroopPlatform.get().home(p, mob);
            if (home == null) continue;
            TroopOrders.Order old = TroopOrders.get(p.level()).order(mob.getUUID());
            // Mobs already under another player's order are left alone.
            if (old != null && !old.owner().equals(p.getUUID())) continue;
            LivingEntity target = action == TroopCommand.FOCUS ? lookTarget(p, mob, home) : null;
            if (action == TroopCommand.FOCUS && target == null) continue;
            // Cease fire keeps the previous command, or DEFEND when there is none, and flips the
            // cease flag; every other order sets its own command and keeps the existing cease
            // flag.
            int command = action == TroopCommand.CEASE_FIRE ? old == null ? TroopCommand.DEFEND.ordinal() : old.command() : action.ordinal();
            boolean cease = action == TroopCommand.CEASE_FIRE ? old == null || !old.cease() : old != null && old.cease();
            // Rally moves the post to the player; other orders keep the previous post or, for a
            // new order, the mob's current block.
            BlockPos post = action == TroopCommand.RALLY ? p.blockPosition() : old == null ? mob.blockPosition() : old.post();
            if (!TroopPlatform.get().inside(p.level(), p.getUUID(), home, post)) continue;
            TroopOrders.Order order = new TroopOrders.Order(mob.getUUID(), p.getUUID(),
                p.level().dimension().identifier().toString(), home, post, command, cease,
                Optional.ofNullable(target).map(Entity::getUUID), count % TroopBudget.MAX_UNITS);
            // The mob's target is cleared, its navigation stopped and the platform synchronised
            // only when the order is stored, so count reflects accepted orders only.
            if (TroopOrders.get(p.level()).set(order)) { mob.setTarget(null);
                mob.getNavigation().stop(); TroopPlatform.get().synchronize(p, mob, action); count++; }
        }
        p.sendOverlayMessage(Component.translatable("command.braritec_rpg.applied", action.title(), count));
        return count > 0;
    }

    private static LivingEntity lookTarget(ServerPlayer p, PathfinderMob mob, BlockPos home) {
        Vec3 eye = p.getEyePosition(); Vec3 end = eye.add(p.getLookAngle().scale(32));
        // Casts a 32-block ray from the eyes and keeps visible entities whose slightly enlarged
        // box the ray hits and that the platform treats as enemies of this mob, then returns the
        // one nearest the player.
        return p.level().getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().expandTowards(p.getLookAngle().scale(32)).inflate(1),
            e -> e != p && p.hasLineOfSight(e) && e.getBoundingBox().inflate(0.2).clip(eye, end).isPresent()
                && TroopPlatform.get().enemy(mob, p.getUUID(), home, e))
            .stream().min(Comparator.comparingDouble(p::distanceToSqr)).orElse(null);
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The root command is visible only to players holding a baton and opens the menu; each
        // order id becomes a subcommand that returns 1 on success and 0 otherwise.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("forestorders")
            .requires(s -> s.getEntity() instanceof ServerPlayer p && !baton(p).isEmpty())
            .executes(c -> { open(c.getSource().getPlayerOrException()); return 1; });
        for (TroopCommand action : TroopCommand.values()) {
            root.then(Commands.literal(action.id())
                .executes(c -> execute(c.getSource().getPlayerOrException(), action) ? 1 : 0));
        }
        dispatcher.register(root);
    }

    private TroopControls() {}
}
