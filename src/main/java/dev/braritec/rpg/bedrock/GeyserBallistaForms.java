/*
 * Shows Bedrock players a button form for a ballista block entity and sends each pressed button
 * back into the shared ballista runtime. install registers open with BallistaForms only when the
 * Geyser API is present. open reserves a view ticket from BallistaForms, builds the body text from
 * a snapshot, and fills a list of actions in the same order as the buttons, so the clicked index
 * picks the action. Every path that ends without a valid click closes the ticket, and most actions
 * reopen the form so it shows the new state.
 */
package dev.braritec.rpg.bedrock;

import dev.braritec.rpg.industry.electric.ElectricBlockEntity;
import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.siege.BallistaAuthority;
import dev.braritec.rpg.industry.siege.BallistaForms;
import dev.braritec.rpg.industry.siege.BallistaRuntime;
import dev.braritec.rpg.official.OfficialSecurityService;

import java.util.ArrayList;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.geysermc.cumulus.form.SimpleForm;
import org.geysermc.geyser.api.GeyserApi;

/**
 * The buttons run in this order: deposit, then withdraw, then nine controls for players that
 * BallistaAuthority lets operate, then help and done. Each control passes view.revision(), the
 * revision the form was built from, to BallistaRuntime.apply. The result handler moves onto the
 * server thread, checks authentication again and spends the ticket with consume, so a stale or
 * repeated answer only shows the changed message. A missing snapshot value falls back to a
 * default, such as 3 winding steps or a reach of 3 to 24. transfer does not reopen the form while
 * the status is transfer_pending.
 */
final class GeyserBallistaForms{private record Action(Component label,Consumer<ServerPlayer> run){}private static String plain(ServerPlayer p,Component c){return LibraryDocuments.plain(p,c);}private static boolean eligible(ServerPlayer p){return p!=null&&OfficialSecurityService.isAuthenticatedBedrock(p);}static void install(){if(GeyserApi.api()!=null)BallistaForms.install(GeyserBallistaForms::open);}private static void open(ServerPlayer p,ElectricBlockEntity be){if(!eligible(p))return;var view=BallistaForms.view(p,be);if(view==null)return;var d=BallistaForms.snapshot(p,be);var body=Component.empty().append(BallistaRuntime.text(d.getStringOr("state","authority"))).append("\n\n").append(BallistaRuntime.text("sight",Component.translatable("redstone.braritec_rpg.side."+d.getStringOr("facing","north")),d.getIntOr("yaw",0),d.getIntOr("pitch",0))).append("\n").append(BallistaRuntime.text("winding_count",d.getIntOr("wind",0),d.getIntOr("steps",3),d.getIntOr("ammunition",0))).append("\n").append(BallistaRuntime.text("reach",d.getIntOr("minimum_range",3),d.getIntOr("range",24)));var actions=new ArrayList<Action>();actions.add(new Action(BallistaRuntime.text("deposit"),q->transfer(q,be,false)));actions.add(new Action(BallistaRuntime.text("withdraw"),q->transfer(q,be,true)));if(BallistaAuthority.operate(p,be)){for(String[]choice:new String[][]{{"wind_button","wind"},{"fire_button","fire"},{"left_button","left"},{"right_button","right"},{"up_button","up"},{"down_button","down"},{"rotate_button","rotate"},{d.getBooleanOr("drive",false)?"drive_on":"drive_off","drive"},{"unwind_button","unwind"}}){var label=choice[0];var action=choice[1];actions.add(new Action(BallistaRuntime.text(label),q->{q.sendOverlayMessage(BallistaRuntime.text(BallistaRuntime.apply(q,be,action,view.revision())));open(q,be);}));}}else body.append("\n\n").append(BallistaRuntime.text("operator_only"));actions.add(new Action(BallistaRuntime.text("help_button"),q->GeyserHelpForms.topic(q,"mooring_ballista",next->open(next,be))));actions.add(new Action(Component.translatable("gui.done"),q->{}));var form=SimpleForm.builder().title(plain(p,BallistaRuntime.text("title"))).content(plain(p,body));for(var action:actions)form.button(plain(p,action.label()));var server=p.level().getServer();var built=form.validResultHandler(result->server.execute(()->{if(!eligible(p)||!BallistaForms.consume(view)){p.sendOverlayMessage(BallistaRuntime.text("changed"));return;}int at=result.clickedButtonId();if(at>=0&&at<actions.size())actions.get(at).run().accept(p);})).closedOrInvalidResultHandler(result->server.execute(()->BallistaForms.close(view))).build();try{if(!GeyserFormTransport.send(GeyserApi.api(),p,built)){BallistaForms.close(view);p.sendOverlayMessage(BallistaRuntime.text("form_unavailable"));}}catch(RuntimeException|LinkageError unavailable){BallistaForms.close(view);p.sendOverlayMessage(BallistaRuntime.text("form_unavailable"));}}private static void transfer(ServerPlayer p,ElectricBlockEntity be,boolean withdraw){var status=BallistaForms.transferFirst(p,be,withdraw);p.sendOverlayMessage(BallistaRuntime.text(status));if(!status.equals("transfer_pending"))open(p,be);}private GeyserBallistaForms(){}}
