/*
 * Shows Bedrock players a button form for a catapult block entity, following the ballista form
 * with one extra payload control. install hooks open into CatapultForms only when the Geyser API
 * is present. open reserves a view ticket, shows state, sight, winding and reach from a snapshot,
 * and keeps a list of actions in the same order as the buttons. Closing the form, an invalid reply
 * or a failed send all close the ticket. A failed send, whether a false return or a thrown runtime
 * or linkage error, also tells the player the form is unavailable.
 */
package dev.braritec.rpg.bedrock;

import dev.braritec.rpg.industry.electric.ElectricBlockEntity;
import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.siege.catapult.CatapultAuthority;
import dev.braritec.rpg.industry.siege.catapult.CatapultForms;
import dev.braritec.rpg.industry.siege.catapult.CatapultPayload;
import dev.braritec.rpg.industry.siege.catapult.CatapultRuntime;
import dev.braritec.rpg.official.OfficialSecurityService;

import java.util.ArrayList;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.geysermc.cumulus.form.SimpleForm;
import org.geysermc.geyser.api.GeyserApi;

/**
 * For operators, the first control after deposit and withdraw shows the payload now selected,
 * which is bread when the snapshot has none. Pressing it applies the payload returned by next(),
 * so each press moves the selection one step forward and reopens the form to show it. Every
 * control passes view.revision(), the revision the form was built from, to CatapultRuntime.apply.
 * A click runs only after consume accepts the ticket on the server thread while the player is
 * still an authenticated Bedrock player. Help reopens this form through its callback, and done
 * does nothing.
 */
final class GeyserCatapultForms{private record Action(Component label,Consumer<ServerPlayer> run){}private static String plain(ServerPlayer p,Component c){return LibraryDocuments.plain(p,c);}private static boolean eligible(ServerPlayer p){return p!=null&&OfficialSecurityService.isAuthenticatedBedrock(p);}static void install(){if(GeyserApi.api()!=null)CatapultForms.install(GeyserCatapultForms::open);}private static void open(ServerPlayer p,ElectricBlockEntity be){if(!eligible(p))return;var view=CatapultForms.view(p,be);if(view==null)return;var d=CatapultForms.snapshot(p,be);var body=Component.empty().append(CatapultRuntime.text(d.getStringOr("state","authority"))).append("\n\n").append(CatapultRuntime.text("sight",Component.translatable("redstone.braritec_rpg.side."+d.getStringOr("facing","north")),d.getIntOr("yaw",0),d.getIntOr("pitch",0))).append("\n").append(CatapultRuntime.text("winding_count",d.getIntOr("wind",0),d.getIntOr("steps",3),d.getIntOr("ammunition",0))).append("\n").append(CatapultRuntime.text("reach",d.getIntOr("minimum_range",3),d.getIntOr("range",24)));var actions=new ArrayList<Action>();actions.add(new Action(CatapultRuntime.text("deposit"),q->transfer(q,be,false)));actions.add(new Action(CatapultRuntime.text("withdraw"),q->transfer(q,be,true)));if(CatapultAuthority.operate(p,be)){var selected=CatapultPayload.from(d.getStringOr("colony_payload","bread"));var desired=selected.next();actions.add(new Action(CatapultRuntime.text("colony_selection",CatapultRuntime.text("payload_"+selected.id())),q->{q.sendOverlayMessage(CatapultRuntime.text(CatapultRuntime.apply(q,be,desired.action(),view.revision())));open(q,be);}));for(String[]choice:new String[][]{{"wind_button","wind"},{"fire_button","fire"},{"left_button","left"},{"right_button","right"},{"up_button","up"},{"down_button","down"},{"rotate_button","rotate"},{d.getBooleanOr("drive",false)?"drive_on":"drive_off","drive"},{"unwind_button","unwind"}}){var label=choice[0];var action=choice[1];actions.add(new Action(CatapultRuntime.text(label),q->{q.sendOverlayMessage(CatapultRuntime.text(CatapultRuntime.apply(q,be,action,view.revision())));open(q,be);}));}}else body.append("\n\n").append(CatapultRuntime.text("operator_only"));actions.add(new Action(CatapultRuntime.text("help_button"),q->GeyserHelpForms.topic(q,"support_catapult",next->open(next,be))));actions.add(new Action(Component.translatable("gui.done"),q->{}));var form=SimpleForm.builder().title(plain(p,CatapultRuntime.text("title"))).content(plain(p,body));for(var action:actions)form.button(plain(p,action.label()));var server=p.level().getServer();var built=form.validResultHandler(result->server.execute(()->{if(!eligible(p)||!CatapultForms.consume(view)){p.sendOverlayMessage(CatapultRuntime.text("changed"));return;}int at=result.clickedButtonId();if(at>=0&&at<actions.size())actions.get(at).run().accept(p);})).closedOrInvalidResultHandler(result->server.execute(()->CatapultForms.close(view))).build();try{if(!GeyserFormTransport.send(GeyserApi.api(),p,built)){CatapultForms.close(view);p.sendOverlayMessage(CatapultRuntime.text("form_unavailable"));}}catch(RuntimeException|LinkageError unavailable){CatapultForms.close(view);p.sendOverlayMessage(CatapultRuntime.text("form_unavailable"));}}private static void transfer(ServerPlayer p,ElectricBlockEntity be,boolean withdraw){var status=CatapultForms.transferFirst(p,be,withdraw);p.sendOverlayMessage(CatapultRuntime.text(status));if(!status.equals("transfer_pending"))open(p,be);}private GeyserCatapultForms(){}}
