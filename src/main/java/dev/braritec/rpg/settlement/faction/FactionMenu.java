/*
 * Drives a non-interactive faction hall screen in one of two modes: a council mode when a town
 * name is given, and a service mode built from a faction quote. On the server, refresh() writes
 * the current state into sixteen synced data values every fifth broadcast and after each button
 * press, and the client screen reads them through value(). Button presses reach clickMenuButton,
 * which either starts quote services or stores a council proposal that has to be confirmed within
 * 200 ticks. Closing the menu cancels any open quote or affiliation preview.
 */
package dev.braritec.rpg.settlement.faction;

import dev.braritec.rpg.industry.cargo.CargoService;
import dev.braritec.rpg.settlement.CivicRuntime;
import dev.braritec.rpg.settlement.colony.ColonyCommerce;
import dev.braritec.rpg.settlement.colony.ColonyCommit;
import dev.braritec.rpg.settlement.colony.ColonyState;
import dev.braritec.rpg.settlement.colony.ColonyStore;
import dev.braritec.rpg.settlement.colony.ColonyTown;
import dev.braritec.rpg.settlement.diplomacy.DiplomacyService;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class FactionMenu extends AbstractContainerMenu {
  public static final Identifier ID = Identifier.fromNamespaceAndPath("braritec_rpg",
      "faction_hall");

  /**
   * Only this player may use the menu; stillValid and clickMenuButton reject everyone else.
   */
  private final Player owner;
  private final FactionService.Quote quote;
  private final String council;
  /**
   * Index 15 is set to 1 once the server has written values, and index 0 tells the client which
   * mode it is in. Indices 1 to 12 mean different things in council mode and in quote mode.
   */
  private final ContainerData data = new SimpleContainerData(16);
  private int ticks;
  private int selected;
  /**
   * Kind of council proposal awaiting confirmation: 0 none, 1 affiliation change, 2 counter
   * publish, 3 counter revoke.
   */
  private int pending;
  private long pendingUntil;
  private FactionAffiliation.Quote political;
  private String proposedCounter = "";
  private final SimpleContainer resultPreview = new SimpleContainer(1);
  /**
   * These three fields remember which preview is currently built, so refresh() rebuilds the result
   * item only when the kind, the route index or the survey instance changes.
   */
  private int previewRoute = -1;
  private int previewKind = -1;
  private FactionRouteGuide.Survey previewSurvey;

  @SuppressWarnings("unchecked")
  public static MenuType<FactionMenu> type() {
    // The registry lookup has no generic type, so it is cast, and ID must already be registered
    // when a menu is built.
    return (MenuType<FactionMenu>) BuiltInRegistries.MENU.getValue(ID);
  }

  public FactionMenu(int id, Inventory inv) {
    // Client-side constructor with no quote or town. refresh() returns at once for a non-server
    // player, so the client sees only the synced data values.
    this(id, inv, null, null);
  }

  public FactionMenu(int id, Inventory inv, FactionService.Quote q, String town) {
    super(type(), id);
    owner = inv.player;
    quote = q;
    council = town;

    SimpleContainer preview = new SimpleContainer(1);

    // Quotes from the HEARTH faction show a real slot from the player's inventory (quote.slot).
    // Other quotes show a one-slot copy holding the faction's banner pattern.
    boolean tool = q != null && q.faction == NpcFaction.HEARTH;

    if (q != null && !tool)
      preview.setItem(0, FactionBanners.pattern(q.level, q.faction));

    // Both slots refuse placing and taking, and clicked() does nothing, so neither slot can move
    // items.
    addSlot(new Slot(tool ? inv : preview, tool ? q.slot : 0, 18, 43) {
      public boolean mayPlace(ItemStack s) {
        return false;
      }

      @Override
      public boolean mayPickup(Player p) {
        return false;
      }
    });

    addSlot(new Slot(resultPreview, 0, 336, 43) {
      public boolean mayPlace(ItemStack s) {
        return false;
      }

      @Override
      public boolean mayPickup(Player p) {
        return false;
      }
    });

    addDataSlots(data);
    refresh();
  }

  public FactionService.Quote quote() {
    return quote;
  }

  public int value(int i) {
    return data.get(i);
  }

  private boolean councilValid(ServerPlayer p) {
    return FactionAffiliation.manager(p, ColonyState.get(p.level().getServer()).town(council));
  }

  private void refresh() {
    if (!(owner instanceof ServerPlayer p))
      return;

    // Index 15 is written before the early returns, so the client can tell that the server has
    // answered even when the town is gone or there is no quote.
    data.set(15, 1);
    data.set(0, council == null ? 0 : 1);

    if (council != null) {
      ColonyTown t = ColonyState.get(p.level().getServer()).town(council);

      if (t == null)
        return;

      FactionAffiliation.Selection f = FactionAffiliation.inspect(t);
      FactionConfig cfg = FactionConfig.get(p.level().getServer()).orElse(null);

      data.set(1, f.faction() == null ? 0 : f.faction().ordinal() + 1);
      data.set(2, selected + 1);

      // Status code: 12 when the town's selection is invalid, 13 when the config is missing or
      // disabled, 9 when commit or commerce locks the town, otherwise 0. The checks run in that
      // order, so invalid wins over disabled.
      data.set(3, f.invalid() ? 12
          : cfg == null || !cfg.enabled() ? 13
              : ColonyCommit.locked(p.level().getServer(), council)
                  || ColonyCommerce.locked(p.level().getServer(), council)
                      ? 9
                      : 0);
      // The proposal counts as shown only while it is unexpired and the player still passes the
      // manager check.
      data.set(4, pending > 0 && pendingUntil >= p.level().getGameTime() && councilValid(p) ? 1 : 0);
      data.set(5, FactionCounter.candidate(p, t) == null ? 0 : 1);
      data.set(6, FactionCounter.store(p.level(), t) == null ? 0 : 1);
      data.set(7, FactionAffiliation.reputation(p, council));
      // Seconds left until the affiliation may be changed again
      data.set(8, cfg == null || !t.numbers.containsKey("faction/changed") ? 0
          : (int) Math.min(Short.MAX_VALUE,
              Math.max(0L, t.number("faction/changed") + cfg.changeTicks()
                  - p.level().getGameTime() + 19L) / 20L));
      data.set(9, pending);

      return;
    }

    if (quote == null)
      return;

    data.set(1, quote.faction.ordinal() + 1);
    data.set(2, FactionService.status(p, quote));
    data.set(3, FactionService.price(quote));
    data.set(4, quote.progress);
    data.set(5, quote.total);
    data.set(6, FactionAffiliation.reputation(p, quote.town));
    data.set(7, quote.config.reputation());
    // Same rounding up from ticks to seconds as the council timer, applied to the quote's
    // remaining time.
    data.set(8, (int) Math.min(Short.MAX_VALUE, (FactionService.remaining(p, quote) + 19L)
        / 20L));
    data.set(9, quote.routes.size());
    data.set(10, quote.route + 1);
    data.set(11, quote.survey == null ? 0 : 1);
    data.set(12, quote.banner && quote.total > 0 ? 1 : 0);

    // Preview kind is 2 (banner) when a banner with progress is offered, 1 (route guide) for
    // ARCHIVES quotes that have routes, and 0 (empty) otherwise.
    int kind = data.get(12) == 1 ? 2
        : quote.faction == NpcFaction.ARCHIVES && !quote.routes.isEmpty() ? 1 : 0;

    if (kind != previewKind || quote.route != previewRoute || quote.survey != previewSurvey) {
      previewKind = kind;
      previewRoute = quote.route;
      previewSurvey = quote.survey;

      ItemStack stack = ItemStack.EMPTY;

      if (kind == 2)
        stack = FactionBanners.pattern(p.level(), quote.faction);
      else if (kind == 1) {
        FactionRouteGuide.Option route = quote.routes.get(quote.route);
        Villager person = FactionService.npc(p, quote);

        // A plain book stands in until a survey exists and the NPC can be found. Either way, the
        // item is renamed after the selected route's stations.
        stack = quote.survey == null || person == null ? new ItemStack(Items.BOOK)
            : FactionRouteGuide.book(p, quote.survey,
                CivicRuntime.identity(person).fullName());

        stack.set(DataComponents.CUSTOM_NAME,
            FactionService.text("guide.selection", route.source().name(),
                route.destination().name())
                .withStyle(s -> s.withItalic(false)));

      }

      resultPreview.setItem(0, stack);
    }
  }

  @Override
  public void broadcastChanges() {
    // Only every fifth broadcast rebuilds state, which limits the service and config lookups.
    // Button presses refresh at once instead.
    if (++ticks % 5 == 0)
      refresh();

    super.broadcastChanges();
  }

  @Override
  public boolean stillValid(Player p) {
    // On the client, only the owner check applies. On the server, council mode needs the player to
    // still be a manager, and quote mode needs the quote to still be valid.
    return p == owner && (!(p instanceof ServerPlayer sp)
        || (council != null ? councilValid(sp) : FactionService.valid(sp, quote)));
  }

  @Override
  public boolean clickMenuButton(Player player, int button) {
    if (player != owner || !(player instanceof ServerPlayer p) || !stillValid(p))
      return false;

    // Button 99 closes the menu in either mode.
    if (button == 99) {
      p.closeContainer();
      return true;
    }

    if (council == null) {
      if (button == 4) {
        // The merchant path only opens while the quote has no total.
        if (quote == null || quote.total > 0)
          return false;

        Villager resident = FactionService.npc(p, quote);

        p.closeContainer();
        CargoService.openMerchant(p, resident);

        return true;
      }

      switch (button) {
        case 0 -> FactionService.start(p, quote, false);
        case 1 -> FactionService.start(p, quote, true);
        case 2 -> FactionService.next(p, quote);
        case 3 -> FactionService.survey(p, quote);
        default -> {
          return false;
        }
      }
    } else {
      if (button == 16) {
        p.closeContainer();
        DiplomacyService.open(p, council);

        return true;
      }

      // Proposals wait 200 ticks for confirmation with button 13
      if (button >= 10 && button < 13) {
        selected = button - 10;

        political = FactionAffiliation.preview(p, council, NpcFaction.values()[selected])
            .orElse(null);
        pending = political == null ? 0 : 1;
        pendingUntil = p.level().getGameTime() + 200L;
      } else if (button == 14) {
        ColonyTown t = ColonyState.get(p.level().getServer()).town(council);
        ColonyStore s = FactionCounter.candidate(p, t);

        // The candidate store id is captured now, so confirming later publishes this store even if
        // the candidate changes.
        proposedCounter = s == null ? "" : s.id;
        pending = s == null ? 0 : 2;
        pendingUntil = p.level().getGameTime() + 200L;
      } else if (button == 15) {
        pending = 3;
        pendingUntil = p.level().getGameTime() + 200L;
      } else if (button == 13 && pending > 0 && pendingUntil >= p.level().getGameTime()) {
        boolean ok = switch (pending) {
          case 1 -> FactionAffiliation.confirm(p, political);
          case 2 -> FactionCounter.publish(p, council, proposedCounter);
          case 3 -> FactionCounter.revoke(p, council);
          default -> false;
        };

        pending = 0;
        p.sendOverlayMessage(FactionService.text(ok ? "council.saved" : "council.changed"));
      } else {
        return false;
      }
    }

    refresh();
    // Pushes the new values at once, so the screen does not wait for the next fifth-tick refresh.
    broadcastFullState();

    return true;
  }

  @Override
  public ItemStack quickMoveStack(Player p, int slot) {

    return ItemStack.EMPTY;
  }

  @Override
  public void clicked(int slot, int button, ContainerInput input, Player p) {

  }

  @Override
  public void removed(Player player) {
    if (player instanceof ServerPlayer p) {
      // Leaves the quote and any unconfirmed affiliation preview cancelled so they do not stay
      // reserved after the screen closes.
      if (quote != null)
        FactionService.cancel(p, quote);

      if (political != null)
        FactionAffiliation.cancel(p, political);
    }

    super.removed(player);
  }

}
