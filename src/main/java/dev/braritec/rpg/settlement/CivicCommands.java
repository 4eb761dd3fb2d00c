/*
 * Registers the /poblado command tree and carries out its civic services. These cover town status,
 * the community screen, bank deposits and withdrawals, a vault, tavern meals, the commission
 * board, the auction house, and removal of the player's own site. Most actions first ask
 * CivicRuntime.service whether the player is at a working site of the needed kind, then call
 * CivicEconomy, CivicState or another service. They finish through done, which reports the outcome
 * to the player and turns it into the Brigadier result 1 or 0. Chat buttons only suggest the next
 * command, so every step is checked again when the player sends it.
 */
package dev.braritec.rpg.settlement;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import dev.braritec.rpg.economy.VillageCommissionHunt;
import dev.braritec.rpg.economy.VillageCommissionRuntime;
import dev.braritec.rpg.industry.finance.FinanceService;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.phys.BlockHitResult;

public final class CivicCommands {
    private CivicCommands() {
    }

    /**
     * The literal names here also appear in the button command strings further down, so renaming a
     * literal requires changing those strings to match.
     */
    public static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("poblado")
                .executes(c -> {
                    show(c.getSource().getPlayerOrException(), CivicSite.Kind.TOWN);
                    return 1;
                })
                .then(Commands.literal("comunidad").executes(c -> {
                    CivicCommunityService.open(c.getSource().getPlayerOrException());
                    return 1;
                }))
                .then(Commands.literal("banco")
                        .executes(c -> {
                            show(c.getSource().getPlayerOrException(), CivicSite.Kind.BANK);
                            return 1;
                        })
                        .then(Commands.literal("depositar")
                                .then(Commands.argument("cantidad", IntegerArgumentType.integer(1, 4096))
                                        .executes(c -> done(c.getSource().getPlayerOrException(), CivicEconomy.deposit(
                                                c.getSource().getPlayerOrException(), IntegerArgumentType.getInteger(c, "cantidad"))))))
                        .then(Commands.literal("retirar")
                                .then(Commands.argument("cantidad", IntegerArgumentType.integer(1, 4096))
                                        .executes(c -> done(c.getSource().getPlayerOrException(), CivicEconomy.withdraw(
                                                c.getSource().getPlayerOrException(), IntegerArgumentType.getInteger(c, "cantidad"))))))
                        .then(Commands.literal("cofre").executes(c -> vault(c.getSource().getPlayerOrException()))))
                .then(Commands.literal("taberna")
                        .executes(c -> {
                            show(c.getSource().getPlayerOrException(), CivicSite.Kind.TAVERN);
                            return 1;
                        })
                        .then(Commands.literal("comer")
                                .executes(c -> meal(c.getSource().getPlayerOrException()))))
                .then(Commands.literal("misiones").executes(c -> board(c.getSource().getPlayerOrException(), 0))
                        .then(Commands.literal("retirar_caza")
                                .executes(c -> VillageCommissionHunt.withdrawAtGiver(c.getSource().getPlayerOrException())))
                        .then(Commands.argument("opcion", IntegerArgumentType.integer(1, 4))
                                .executes(c -> board(c.getSource().getPlayerOrException(), IntegerArgumentType.getInteger(c, "opcion")))))
                .then(Commands.literal("retirar_puesto")
                        .executes(c -> remove(c.getSource().getPlayerOrException())))
                .then(Commands.literal("subastas")
                        .executes(c -> {
                            show(c.getSource().getPlayerOrException(), CivicSite.Kind.AUCTION);
                            return 1;
                        })
                        .then(Commands.literal("pagina")
                                .then(Commands.argument("numero", IntegerArgumentType.integer(1, 103))
                                        .executes(c -> {
                                            auction(c.getSource().getPlayerOrException(),
                                                    IntegerArgumentType.getInteger(c, "numero"));
                                            return 1;
                                        })))
                        .then(Commands.literal("publicar")
                                .then(Commands.argument("minimo", IntegerArgumentType.integer(2, 1000000))
                                        .then(Commands.argument("dias", IntegerArgumentType.integer(1, 7))
                                                .executes(c -> {
                                                    ServerPlayer p = c.getSource().getPlayerOrException();
                                                    String id = CivicEconomy.list(p,
                                                            IntegerArgumentType.getInteger(c, "minimo"),
                                                            IntegerArgumentType.getInteger(c, "dias"));
                                                    // list returns the new auction id, or null when
                                                    // listing fails. The id is echoed so the player can
                                                    // use it with pujar, recoger or cancelar.
                                                    if (id != null) {
                                                        p.sendSystemMessage(
                                                                Component.translatable("civic.braritec_rpg.listed", id));
                                                    }
                                                    return done(p, id != null);
                                                }))))
                        .then(Commands.literal("pujar")
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .then(Commands.argument("cantidad", IntegerArgumentType.integer(2, 1000000))
                                                .executes(c -> done(c.getSource().getPlayerOrException(),
                                                        CivicEconomy.bid(c.getSource().getPlayerOrException(),
                                                                StringArgumentType.getString(c, "id"),
                                                                IntegerArgumentType.getInteger(c, "cantidad")))))))
                        .then(Commands.literal("recoger")
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .executes(c -> done(c.getSource().getPlayerOrException(), CivicEconomy
                                                .claim(c.getSource().getPlayerOrException(),
                                                        StringArgumentType.getString(c, "id"))))))
                        .then(Commands.literal("cancelar")
                                .then(Commands.argument("id", StringArgumentType.word()).executes(c -> {
                                    ServerPlayer p = c.getSource().getPlayerOrException();
                                    // Cancelling runs only at a working auction site, and the
                                    // short-circuit leaves CivicState untouched otherwise. The
                                    // player's UUID string is the same form that the listing code
                                    // compares against seller and recipient.
                                    return done(p,
                                            CivicRuntime.service(p, CivicSite.Kind.AUCTION)
                                                    && CivicState.get(p.level().getServer()).cancel(
                                                            StringArgumentType.getString(c, "id"), p.getUUID().toString()));
                                })))));
    }

    /**
     * Sends a gold, translated chat line; clicking it places the command in the chat box without
     * running it.
     */
    public static void button(ServerPlayer p, String key, String command) {
        p.sendSystemMessage(Component.translatable(key).withStyle(
                style -> style.withColor(ChatFormatting.GOLD)
                        .withClickEvent(new ClickEvent.SuggestCommand(command))));
    }

    public static void show(ServerPlayer p, CivicSite.Kind kind) {
        // Town status needs no nearby site. Every other kind is refused through done unless
        // CivicRuntime.service accepts it.
        if (kind == CivicSite.Kind.TOWN) {
            CivicRuntime.status(p);
            p.sendSystemMessage(Component.translatable("civic.braritec_rpg.guide"));
            button(p, "community.braritec_rpg.title", "/poblado comunidad");
            return;
        }
        if (!CivicRuntime.service(p, kind)) {
            done(p, false);
            return;
        }
        switch (kind) {
            case BANK -> FinanceService.open(p);
            case TAVERN -> {
                p.sendSystemMessage(Component.translatable("civic.braritec_rpg.inn"));
                button(p, "civic.braritec_rpg.meal", "/poblado taberna comer");
            }
            case BOARD -> board(p, 0);
            case AUCTION -> auction(p, 1);
            default -> CivicRuntime.status(p);
        }
    }

    private static void auction(ServerPlayer p, int page) {
        if (!CivicRuntime.service(p, CivicSite.Kind.AUCTION)) {
            done(p, false);
            return;
        }
        // settle runs with the current civic time before the list is read, so the listing reflects
        // the state as of now.
        CivicState state = CivicState.get(p.level().getServer());
        state.settle(CivicRuntime.now(p.level().getServer()));
        // Open auctions are shown to everyone. Closed ones are shown only to their seller or
        // recipient, which is the winner or, when nobody bid, the seller again.
        List<CivicAuction> entries = state.auctions().stream()
                .filter(auction -> !auction.closed()
                        || auction.recipient().equals(p.getUUID().toString())
                        || auction.seller().equals(p.getUUID().toString()))
                .toList();
        p.sendSystemMessage(Component.translatable("civic.braritec_rpg.auction_help"));
        button(p, "civic.braritec_rpg.publish", "/poblado subastas publicar 8 1");
        // The page count is a ceiling division by 10 with a floor of 1. Zero entries give 1 page,
        // 10 entries give 1, and 11 give 2.
        p.sendSystemMessage(Component.translatable("civic.braritec_rpg.page",
                page, Math.max(1, (entries.size() + 9) / 10)));
        // The skip is computed in long arithmetic. Page 3 skips 20 entries and shows up to 10
        // more.
        for (CivicAuction a : entries.stream().skip((page - 1L) * 10L).limit(10L).toList()) {
            p.sendSystemMessage(Component.translatable("civic.braritec_rpg.auction_entry",
                    a.id(), a.item().getDisplayName(), a.item().getCount(),
                    a.closed() ? Component.translatable("civic.braritec_rpg.closed") : Component.literal(Integer.toString(a.nextBid()))));
            // Only the recipient of a closed auction gets a claim button. An open entry's bid
            // button pre-fills exactly the smallest amount nextBid allows.
            if (a.closed() && a.recipient().equals(p.getUUID().toString())) {
                button(p, "civic.braritec_rpg.claim", "/poblado subastas recoger " + a.id());
            } else if (!a.closed()) {
                button(p, "civic.braritec_rpg.bid",
                        "/poblado subastas pujar " + a.id() + " " + a.nextBid());
            }
        }
        if (page > 1) {
            button(p, "civic.braritec_rpg.previous",
                    "/poblado subastas pagina " + (page - 1));
        }
        // Next appears only when entries remain past this page. With 25 entries on page 2, 25 >
        // 20, so page 3 is offered.
        if (entries.size() > page * 10) {
            button(p, "civic.braritec_rpg.next",
                    "/poblado subastas pagina " + (page + 1));
        }
    }

    /**
     * Every outcome goes through CivicRuntime.result so the player always gets feedback, and the
     * return value becomes the command result.
     */
    private static int done(ServerPlayer p, boolean ok) {
        CivicRuntime.result(p, ok);
        return ok ? 1 : 0;
    }

    public static int vault(ServerPlayer p) {
        // Opens the player's own ender chest inventory in a 9x3 chest screen as the bank vault.
        if (!CivicRuntime.service(p, CivicSite.Kind.BANK)) return done(p, false);
        BlockPos origin = p.blockPosition();
        ServerLevel level = p.level();
        p.openMenu(new SimpleMenuProvider((id, inv, player) -> new ChestMenu(MenuType.GENERIC_9x3, id,
                inv, p.getEnderChestInventory(), 3) {
            // Polled by the open menu, this closes the vault if another player holds it or the
            // player changes level. It also closes it if the player moves more than 8 blocks from
            // the opening spot (squared distance 64) or is no longer at a working bank.
            @Override
            public boolean stillValid(Player player) {
                return player == p
                        && p.level() == level
                        && p.blockPosition().distSqr(origin) <= 64
                        && CivicRuntime.service(p, CivicSite.Kind.BANK);
            }
        }, Component.translatable("civic.braritec_rpg.vault")));
        return 1;
    }

    private static int meal(ServerPlayer p) {
        // A player who is not hungry is refused before any payment is taken.
        if (!CivicRuntime.service(p, CivicSite.Kind.TAVERN) || !p.getFoodData().needsFood()) {
            return done(p, false);
        }
        // The inventory snapshot is taken before the 2 emeralds are removed. If feeding throws,
        // the snapshot restores the inventory, payment included, before the exception is rethrown.
        var before = CivicInventory.snapshot(p);
        if (!CivicInventory.removeEmeralds(p, 2)) return done(p, false);
        try {
            // Adds 8 food points with a 0.6 saturation modifier, following the vanilla
            // FoodData.eat arguments.
            p.getFoodData().eat(8, 0.6F);
            return done(p, true);
        } catch (RuntimeException e) {
            CivicInventory.restore(p, before);
            throw e;
        }
    }

    private static int board(ServerPlayer p, int choice) {
        // Needs a board site nearby, and passes that board's position so the commission runtime
        // works on the board the player is at.
        CivicSite site = CivicRuntime.near(p, CivicSite.Kind.BOARD);
        if (site == null) return done(p, false);
        VillageCommissionRuntime.board(p, site.pos(), choice);
        return 1;
    }

    private static int remove(ServerPlayer p) {
        // Looks up to 5 blocks along the player's view, ignoring fluids. Only a block hit result
        // continues, and the site is found by the town key of the hit position plus that position.
        var hit = p.pick(5, 0, false);
        if (!(hit instanceof BlockHitResult block)) return done(p, false);
        CivicState state = CivicState.get(p.level().getServer());
        CivicSite site = state.site(CivicRuntime.townKey(p.level(), block.getBlockPos()), block.getBlockPos());
        // Only the owner may remove a site, and only where CivicRuntime.allowed permits. A town
        // site cannot be removed while its town lists more than one site, so the town itself must
        // go last.
        if (site == null || !site.owner().equals(p.getUUID().toString())
                || !CivicRuntime.allowed(p, site.pos(), true)
                || (site.kind() == CivicSite.Kind.TOWN && state.sites(site.town()).size() > 1)) {
            return done(p, false);
        }
        boolean ok = state.removeSite(site);
        // Runs whether or not removal succeeded, before the result is reported.
        CivicRuntime.invalidate(p.level());
        return done(p, ok);
    }
}
