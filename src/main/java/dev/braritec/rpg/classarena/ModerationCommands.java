/*
 * Registers the admin-only /moderacion command, which shows moderators the ledger's petitions and
 * player records, lets them resolve petitions and jails, bans, annuls or files appeals for
 * players. Each leaf node calls run with an action string, and run sends that action to the ledger
 * from PrisonService. run returns 0 and does nothing when no ledger is available. Any exception
 * becomes a shortened failure message, so a bad argument never escapes the command.
 */
package dev.braritec.rpg.classarena;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;

public final class ModerationCommands{
 /**
  * The actor string is the source entity's UUID, or "console" when the command has no entity; it
  * is stored with each review and sanction.
  */
 private static String arg(CommandContext<CommandSourceStack>c,String key){return StringArgumentType.getString(c,key);}private static String actor(CommandSourceStack s){return s.getEntity()==null?"console":s.getEntity().getStringUUID();}
 // online player name first, otherwise the value must be a UUID
 private static UUID player(CommandSourceStack s,String value){var p=s.getServer().getPlayerList().getPlayerByName(value);return p!=null?p.getUUID():UUID.fromString(value);}
 /**
  * Petition actions are handled before the player argument is read, because their command nodes
  * have no "jugador" argument and arg would throw for them.
  */
 private static int run(CommandContext<CommandSourceStack>c,String action){var s=c.getSource();var ledger=PrisonService.ledger();if(ledger==null)return 0;try{
  if(action.equals("solicitudes")){reply(s,ledger.petitions());return 1;}
  if(action.equals("solicitud")){reply(s,ledger.petition(arg(c,"solicitud")).toString());return 1;}
  // resolver_estimar passes true and resolver_rechazar passes false; a false result means the
  // petition was already resolved, and the command then returns 0.
  if(action.startsWith("resolver_")){var reason=arg(c,"motivo");if(reason.isBlank()||reason.length()>512)throw new IllegalArgumentException("Motivo de 1 a 512 caracteres");var result=ledger.review(arg(c,"solicitud"),action.equals("resolver_estimar"),actor(s),reason);reply(s,result?"Revisión guardada. Estimar una señal sin sanción sólo cierra el aviso; una sanción necesita una decisión explícita.":"Esta solicitud ya fue resuelta.");return result?1:0;}
  // A name that is neither an online player nor a valid UUID makes UUID.fromString throw, and the
  // catch below reports it.
  UUID id=player(s,arg(c,"jugador"));if(action.equals("ver")){reply(s,ledger.record(id).toString());return 1;}
  // The reason must have 1 to 512 characters, the same limit the resolve branch applies.
  var reason=arg(c,"motivo");if(reason.isBlank()||reason.length()>512)throw new IllegalArgumentException("Motivo de 1 a 512 caracteres");
  if(action.equals("liberar")){var result=ledger.annul(id,actor(s),reason);reply(s,result?"Caso anulado y revisión registrada. Se recuperará el personaje; el baneo deja de impedir la entrada.":"Caso ya anulado o inexistente.");return result?1:0;}
  // A null ticket means the ledger refused the petition; the reply asks the player to wait a
  // minute and the command returns 0.
  if(action.equals("registrar")){UUID ticket=ledger.petition(id,"apelacion",reason,System.currentTimeMillis());reply(s,ticket==null?"Espera un minuto antes de registrar otra solicitud.":"Revisión privada registrada: "+ticket);return ticket==null?0:1;}
  // For an offline player the UUID text stands in as the name.
  ServerPlayer online=s.getServer().getPlayerList().getPlayer(id);String name=online==null?id.toString():online.getGameProfile().name();
  // Actions that reach this line are only carcel and grave, so any action that is not grave jails;
  // the reason is passed twice, and the returned time is formatted by PrisonService.connected.
  long time=action.equals("grave")?ledger.grave(id,name,reason,reason,actor(s),System.currentTimeMillis()):ledger.jail(id,name,reason,reason,actor(s),System.currentTimeMillis());
  // Only an online player has their status refreshed at once.
  reply(s,(action.equals("grave")?"Baneo temporal directo":"Cárcel y silencio")+": "+PrisonService.connected(time)+" · Caso "+ledger.record(id).get("caseId").getAsString());if(online!=null)PrisonService.status(online);return 1;
 }catch(Exception e){s.sendFailure(Component.literal("No se pudo registrar la decisión: "+PrisonLedger.bounded(e.getMessage()==null?e.getClass().getSimpleName():e.getMessage())));return 0;}}
 private static void reply(CommandSourceStack s,String text){s.sendSuccess(()->Component.literal(text),false);}
 /**
  * With no subcommand, the command prints its usage line and returns 1.
  */
 public static void register(CommandDispatcher<CommandSourceStack>d){var root=Commands.literal("moderacion").requires(s->s.permissions().hasPermission(Permissions.COMMANDS_ADMIN)).executes(c->{reply(c.getSource(),"/moderacion solicitudes | solicitud <id> | ver <jugador> | carcel/grave/liberar/registrar <jugador> <motivo> | resolver <id> estimar/rechazar <motivo>. Grave: baneo directo según reincidencia. Revisar contexto antes de sancionar.");return 1;});
  root.then(Commands.literal("solicitudes").executes(c->run(c,"solicitudes")));
  root.then(Commands.literal("solicitud").then(Commands.argument("solicitud",StringArgumentType.word()).executes(c->run(c,"solicitud"))));
  root.then(Commands.literal("ver").then(Commands.argument("jugador",StringArgumentType.word()).executes(c->run(c,"ver"))));
  // motivo is a greedy string, so it takes the rest of the input and must stay the last argument;
  // each lambda captures its own loop action.
  for(String action:List.of("carcel","grave","liberar","registrar"))root.then(Commands.literal(action).then(Commands.argument("jugador",StringArgumentType.word()).then(Commands.argument("motivo",StringArgumentType.greedyString()).executes(c->run(c,action)))));
  // One argument node is shared by both decisions, so the full form is resolver <id>
  // estimar|rechazar <motivo>.
  var resolve=Commands.argument("solicitud",StringArgumentType.word());for(String decision:List.of("estimar","rechazar"))resolve.then(Commands.literal(decision).then(Commands.argument("motivo",StringArgumentType.greedyString()).executes(c->run(c,"resolver_"+decision))));root.then(Commands.literal("resolver").then(resolve));d.register(root);}
 private ModerationCommands(){}
}
