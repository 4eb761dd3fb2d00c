/*
 * Builds and drives a six-row chest screen where one lobby player picks a wave level, up to the
 * configured number of risk modifiers and a reward family, then pays, leaves the queue, claims or
 * closes. The choices live only in this menu's fields until `WavePreparation.pay` receives them.
 * `refresh` rebuilds every icon from those fields and the live config. Clicks update the fields
 * and trigger an immediate refresh and full resync. `broadcastChanges` also refreshes at most once
 * every 20 game ticks, so costs, practice counts and the claim button track server state while the
 * screen stays open.
 */
package dev.braritec.rpg.classarena;

import dev.braritec.rpg.industry.ui.FunctionMenus;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

public final class WavePreparationMenu extends ChestMenu {
    private final ServerPlayer owner; private int level; private int risks; private String family="general"; private long next;
    /**
     * The starting level is clamped between 1 and the player's current unlock, so a stale or
     * too-high request opens on the highest unlocked level. `refresh` runs here so the container
     * is filled before the first sync.
     */
    private WavePreparationMenu(int id,Inventory inv,ServerPlayer p,int level){ super(FunctionMenus.forPlayer("wave_preparation",p),id,inv,new SimpleContainer(54),6); owner=p; this.level=Math.clamp(level,1,WaveDefense.unlocked(p)); refresh(); }
    /**
     * Nothing opens unless the player is in the lobby, alive and not spectating, which are the
     * same conditions `stillValid` keeps checking. The provider's own player argument is ignored,
     * and the captured `p` becomes the owner.
     */
    public static void open(ServerPlayer p,int level){ if(ClassArena.lobby(p)&&p.isAlive()&&!p.isSpectator()) p.openMenu(new SimpleMenuProvider((id,inv,who)->new WavePreparationMenu(id,inv,p,level),WavePreparation.text("title"))); }
    /**
     * Creates a fresh display stack for each slot, with the translated name and the given lines as
     * lore, and overwrites whatever was in that slot.
     */
    private void row(int slot,Item icon,String key,Component...details){ ItemStack stack=new ItemStack(icon); stack.set(DataComponents.CUSTOM_NAME,WavePreparation.text(key)); stack.set(DataComponents.LORE,new ItemLore(List.of(details))); getContainer().setItem(slot,stack); }
    /**
     * Clearing first means any slot not rewritten below stays empty; for example, slot 47
     * disappears once nothing is pending. Reward is emeralds × (100 + bonus) / 100 in integer
     * math, capped at 64, and is 0 for practice runs. Trace: level 2 resolves to NORMAL with 16
     * emeralds; with two risks and a bonusPerRiskPercent of 10, the bonus is 20 and 16 × 120 / 100
     * = 19.
     */
    private void refresh(){ getContainer().clearContent(); WaveExpeditionConfig cfg=WaveExpeditionConfig.get(owner.level().getServer()); boolean paid=WavePreparation.remunerated(owner); int bonus=Integer.bitCount(risks)*cfg.bonusPerRiskPercent(); int reward=paid?Math.min(64,WaveRules.find(Integer.toString(level)).emeralds*(100+bonus)/100):0;
        row(0,Items.TARGET,"title",WavePreparation.text("description"));
        // The cost line multiplies blaze per level by the level and chorus per risk by the count
        // of set risk bits. The second reward figure is level × 10 only when the run is
        // remunerated.
        row(1,Items.BLAZE_POWDER,"preview",WavePreparation.text("cost",cfg.blazePerLevel()*level,cfg.chorusPerRisk()*Integer.bitCount(risks)),WavePreparation.text(paid?"remunerated":"practice",WavePreparation.practiceRemaining(owner)),WavePreparation.text("reward",reward,paid?level*10:0),WavePreparation.text("family."+family),WavePreparation.text("refund_help"));
        // Level n sits in slot 8 + n, which covers slots 9–18. Levels above the unlock get the
        // locked text with n − 1 and a `forest_wave_locked` flag in custom data.
        for(int n=1;n<=10;n++){ row(8+n,Items.IRON_SWORD,n==level?"level_selected":"level",WavePreparation.text("level_detail",n,n<=WaveDefense.unlocked(owner)?WavePreparation.text("unlocked"):WavePreparation.text("locked",n-1))); boolean locked=n>WaveDefense.unlocked(owner); CustomData.update(DataComponents.CUSTOM_DATA,getContainer().getItem(8+n),t->t.putBoolean("forest_wave_locked",locked)); }
        // Slots 20–23 mirror bits 0–3 of the `risks` mask, and the `forest_wave_selected` flag
        // marks set bits.
        for(int n=0;n<4;n++){ boolean selected=(risks&(1<<n))!=0; row(20+n,Items.POPPED_CHORUS_FRUIT,"risk."+WavePreparation.RISKS.get(n),WavePreparation.text(selected?"selected":"not_selected"),WavePreparation.text("risk_detail."+WavePreparation.RISKS.get(n))); CustomData.update(DataComponents.CUSTOM_DATA,getContainer().getItem(20+n),t->t.putBoolean("forest_wave_selected",selected)); }
        // Slots 27–30 list the families, and only the one equal to `family` is flagged selected.
        for(int n=0;n<4;n++){ boolean selected=family.equals(WavePreparation.FAMILIES.get(n)); row(27+n,Items.CHEST,"family."+WavePreparation.FAMILIES.get(n),WavePreparation.text(selected?"selected":"not_selected")); CustomData.update(DataComponents.CUSTOM_DATA,getContainer().getItem(27+n),t->t.putBoolean("forest_wave_selected",selected)); }
        // The account is looked up twice and the claim button is drawn only when an account exists
        // and reports pending.
        row(45,Items.BLAZE_POWDER,"confirm",WavePreparation.text("confirm_cost",cfg.blazePerLevel()*level,cfg.chorusPerRisk()*Integer.bitCount(risks))); row(46,Items.BARRIER,"cancel_queue",WavePreparation.text("refund_help")); if(WaveDefense.account(owner.getUUID())!=null&&WaveDefense.account(owner.getUUID()).pending()) row(47,Items.EMERALD,"claim"); row(53,Items.BARRIER,"close"); }
    /**
     * Only plain left-click pickups by a valid viewer are handled. Because `super.clicked` is
     * never called, no item can be moved in or out of the display container.
     */
    @Override public void clicked(int slot,int button,ContainerInput input,Player p){ if(!stillValid(p)||button!=0||input!=ContainerInput.PICKUP) return;
        // A locked level click falls through every branch and just re-renders the menu with the
        // level unchanged.
        if(slot>=9&&slot<=18&&slot-8<=WaveDefense.unlocked(owner)) level=slot-8;
        else if(slot>=20&&slot<=23){ int proposed=risks^(1<<(slot-20)); if(Integer.bitCount(proposed)<=WaveExpeditionConfig.get(owner.level().getServer()).maxRisks()) risks=proposed; }
        else if(slot>=27&&slot<=30) family=WavePreparation.FAMILIES.get(slot-27);
        else if(slot==45){ owner.closeContainer(); if(WavePreparation.pay(owner,level,risks,family)) owner.closeContainer(); else owner.sendOverlayMessage(WavePreparation.text("rejected")); return; }
        else if(slot==46){ WaveDefense.leave(owner); return; } else if(slot==47){ WaveDefense.claim(owner); return; } else if(slot==53){ owner.closeContainer(); return; }
        // Choice clicks reach this point; action buttons return earlier. `broadcastFullState`
        // pushes the rebuilt icons right away instead of waiting for the throttled tick.
        refresh(); broadcastFullState(); }
    /**
     * `owner` is assigned only after the super constructor returns, so the null check covers any
     * call before then. Trace: a refresh at tick 100 sets `next` to 120, and ticks 101–119 only
     * forward changes.
     */
    @Override public void broadcastChanges(){ if(owner!=null&&owner.level().getGameTime()>=next){ next=owner.level().getGameTime()+20; refresh(); } super.broadcastChanges(); }
    /**
     * The menu also closes when the economy journal locks the owner, which cuts off payment while
     * that lock holds.
     */
    @Override public boolean stillValid(Player p){ return p==owner&&owner.isAlive()&&!owner.isSpectator()&&ClassArena.lobby(owner)&&!EconomyJournal.locked(owner); }
    /**
     * Shift-click always moves nothing.
     */
    @Override public ItemStack quickMoveStack(Player p,int slot){return ItemStack.EMPTY;}}
