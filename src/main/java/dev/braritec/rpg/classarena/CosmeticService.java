/*
 * Connects the cosmetic ledger, the shop settings and the cosmetic catalog to live players.
 * Ownership and selection queries feed name decoration, the cosmetics menu and gestures. The
 * server tick drives multi-frame gesture animations and each player's selected particle effect.
 * Every piece of state is a static field shared by all callers. start must run before anything
 * else, because most methods dereference server, and stop clears everything again. When the ledger
 * fails to load it stays null, so queries return null or false and commands report failure instead
 * of throwing.
 */
package dev.braritec.rpg.classarena;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.official.aurora.AuroraService;

import java.net.URI;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundAnimatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.LoggerFactory;

public final class CosmeticService
{
    private static MinecraftServer server;
    private static CosmeticLedger ledger;
    private static CosmeticShopSettings settings = CosmeticShopSettings.disabled();
    /**
     * Per-player server-tick deadlines, kept separately for real gestures and for previews; an
     * action is refused while the current tick is below the stored value.
     */
    private static final Map<UUID, Long> gestureUntil = new HashMap<>(), previewUntil = new HashMap<>();
    private static final Set<UUID> greeted = new HashSet<>();
    /**
     * One pending gesture animation: next is the server tick at which the next frame plays, frame
     * counts 1 to 3, and preview limits the audience to the player alone.
     */
    private record GestureRun(CosmeticCatalog.Cosmetic cosmetic, long next, int frame, boolean preview) {}
    @FunctionalInterface private interface Work { void run() throws Exception; }
    /**
     * At most one running animation per player, because a new gesture with a multi-frame id
     * overwrites the previous entry.
     */
    private static final Map<UUID, GestureRun> animations = new HashMap<>();

    private CosmeticService(){}
    /**
     * Epoch seconds, the time unit passed to every ledger and catalog call in this class.
     */
    public static long now() { return Instant.now().getEpochSecond(); }

    /**
     * Resets every static field first so nothing carries over from an earlier server. A ledger
     * that fails to construct is only logged and stays null, and the settings are still reloaded
     * afterwards.
     */
    public static void start(MinecraftServer value)
    {
        server=value; ledger=null; settings=CosmeticShopSettings.disabled();
        gestureUntil.clear(); previewUntil.clear(); greeted.clear(); animations.clear();
        try { ledger=new CosmeticLedger(root().resolve("ledger.json")); }
        catch(Exception e){ LoggerFactory.getLogger("ForestCosmetics").error("Cosmetic ledger unavailable; original preserved",e); }
        reload();
    }
    private static Path root(){ return server.getWorldPath(LevelResource.ROOT).resolve("cosmetics"); }
    /**
     * Any load failure falls back to disabled settings; the boolean result is what the admin
     * reload command reports.
     */
    private static boolean reload(){ try{settings=CosmeticShopSettings.load(root().resolve("shop.json"));return true;}catch(Exception e){settings=CosmeticShopSettings.disabled();LoggerFactory.getLogger("ForestCosmetics").error("Shop checkout disabled; original configuration preserved",e);return false;} }
    /**
     * Returns null rather than an empty map when no ledger is loaded, so callers must null-check.
     */
    public static Map<UUID, Long> activeAuroraSubscriptions(long at) { return ledger == null ? null : ledger.activeAuroraSubscriptions(at); }
    public static CosmeticLedger.VisualRights auroraVisualRights(long at) { return ledger == null ? null : ledger.visualRights(at); }
    public static void stop(){ ledger=null; server=null; gestureUntil.clear(); previewUntil.clear(); greeted.clear(); animations.clear(); }

    /**
     * An Aurora visual always wins. Otherwise the highest-priority ledger tier across all of the
     * account's cosmetic owners is compared with legacy, and legacy is kept unless the ledger tier
     * is strictly higher. For example, a ledger tier of priority 2 against a legacy tier of
     * priority 2 returns legacy.
     */
    public static SupporterTier rank(UUID id, SupporterTier legacy)
    {
        if (AuroraService.visual(id) != null) return SupporterTier.AURORA;
        SupporterTier tier = ledger == null ? SupporterTier.NONE : AccountRuntime.cosmeticOwners(id).stream().map(owner -> ledger.tier(owner, now())).max(Comparator.comparingInt((SupporterTier t) -> t.priority)).orElse(SupporterTier.NONE);
        return tier.priority > legacy.priority ? tier : legacy;
    }
    /**
     * An equipped Aurora visual grants ownership outright. Earned cosmetics are checked only
     * through AccountRuntime, while purchasable ones need the ledger and any one owner of the
     * account holding the item at the current time.
     */
    public static boolean owns(UUID id,String cosmetic)
    {
        var shared = AuroraService.visual(id);
        if (shared != null && shared.equipped(cosmetic)) return true;
        return CosmeticCatalog.get(cosmetic).earned()
                ? AccountRuntime.earned(id,cosmetic)
                : ledger!=null && AccountRuntime.cosmeticOwners(id).stream().anyMatch(owner -> ledger.owns(owner,cosmetic,now(),SupporterService.entry(owner).tier()));
    }
    /**
     * Reads the raw ledger selection for this exact id without the ownership check that selected
     * applies.
     */
    public static String legacySelected(UUID id,CosmeticCatalog.Kind kind){return ledger==null?null:ledger.selected(id,kind,now(),SupporterService.entry(id).tier());}
    /**
     * A title or emblem badge from AccountRuntime overrides the ledger when present, and an empty
     * badge yields null. Otherwise the shared identity's profile is tried, then the raw id's
     * profile. Any choice found must still pass owns, so lapsed items silently display as nothing.
     */
    public static String selected(UUID id,CosmeticCatalog.Kind kind){if(ledger==null)return null;Optional<String> badge=AccountRuntime.badge(id,kind);if(badge.isPresent())return !badge.get().isEmpty()&&owns(id,badge.get())?badge.get():null;var profile=ledger.profile(AccountRuntime.identity(id));String choice=profile.selected().get(kind);if(choice==null)choice=ledger.profile(id).selected().get(kind);return choice!=null&&owns(id,choice)?choice:null;}

    /**
     * Returns true only when the ledger accepted the receipt; the caller relies on false to
     * withhold acknowledgment, and the rejection cause is not logged.
     */
    public static boolean provider(UUID forest,String product,String purchase,int revision,boolean revoked)
    {
        if(ledger==null)return false;
        try{ledger.provider(forest,product,purchase,revision,revoked,now(),AccountRuntime.cosmeticOwners(forest));return true;}
        catch(Exception invalid){LoggerFactory.getLogger("ForestCosmetics").warn("Provider receipt rejected; no acknowledgment sent");return false;}
    }

    /**
     * With no ledger every player counts as showing effects.
     */
    public static boolean visible(UUID id){return ledger==null||ledger.profile(AccountRuntime.identity(id)).showEffects();}
    public static CosmeticShopSettings settings(){return settings;}

    /**
     * Builds the displayed name as emblem, then bracketed title, then the character name with a
     * separator, then a copy of original. Copying keeps the caller's component unmodified. With no
     * emblem, title or character name, the result is just that copy.
     */
    public static Component name(UUID id,Component original)
    {
        MutableComponent result=Component.empty();String emblem=selected(id,CosmeticCatalog.Kind.EMBLEM),title=selected(id,CosmeticCatalog.Kind.TITLE);
        if(emblem!=null){var c=CosmeticCatalog.get(emblem);result.append(Component.literal(c.description()+" ").withStyle(s->s.withColor(c.color()).withHoverEvent(new HoverEvent.ShowText(Component.literal(c.label())))));}
        if(title!=null){var c=CosmeticCatalog.get(title);result.append(Component.literal("["+c.label()+"] ").withStyle(s->s.withColor(c.color())));}
        String character=AccountRuntime.characterName(id);
        if(!character.isBlank()) return result.append(Component.literal(character+" · ")).append(original.copy());
        return result.append(original.copy());
    }

    /**
     * Each refusal returns 0 so the command counts as failed. The menu is built around p, not the
     * inventory owner passed to the factory.
     */
    public static int open(ServerPlayer p)
    {
        if(!ClassArena.cosmeticsAllowed(p)){say(p,"Abre los cosméticos desde el lobby, fuera de una actividad o sanción.");return 0;}
        if(ledger==null){say(p,"Los cosméticos no están disponibles; el registro original se conserva.");return 0;}
        if(!p.containerMenu.getCarried().isEmpty()){say(p,"Deja primero el objeto que tienes en el cursor.");return 0;}
        p.openMenu(new SimpleMenuProvider((id,inv,owner)->new CosmeticMenu(id,inv,p),Component.translatableWithFallback("screen.braritec_rpg.cosmetics","Forest · Cosméticos")));return 1;
    }
    /**
     * A null id clears the slot and skips the ownership check. Titles and emblems go to
     * AccountRuntime's badge store, which selected reads first. Other kinds are written to the
     * ledger under the shared identity.
     */
    public static boolean select(ServerPlayer p,CosmeticCatalog.Kind kind,String id)
    {
        if(!ClassArena.cosmeticsAllowed(p)||ledger==null)return false;
        if(id!=null&&!owns(p.getUUID(),id))return false;
        if(kind==CosmeticCatalog.Kind.TITLE||kind==CosmeticCatalog.Kind.EMBLEM)return AccountRuntime.chooseBadge(p,kind,id)>0;
        try{ledger.preference(AccountRuntime.identity(p.getUUID()),kind,id,now());say(p,id==null?"Cosmético desactivado.":"Seleccionado: "+CosmeticCatalog.get(id).label()+".");return true;}
        catch(Exception e){say(p,"No se pudo guardar la selección; no se ha cambiado.");return false;}
    }
    /**
     * Writes the negation of the current visibility, so each call toggles it.
     */
    public static void visibility(ServerPlayer p){if(ledger==null||!ClassArena.cosmeticsAllowed(p))return;try{ledger.effects(AccountRuntime.identity(p.getUUID()),!visible(p.getUUID()),now());}catch(Exception e){say(p,"No se pudo guardar la preferencia.");}}

    /**
     * Previews skip the ownership check but still need a gesture-kind id; unknown ids return 0
     * through the caught IllegalArgumentException.
     */
    public static int gesture(ServerPlayer p,String id,boolean preview)
    {
        if(!ClassArena.cosmeticsAllowed(p))return 0;
        CosmeticCatalog.Cosmetic c;try{c=CosmeticCatalog.get(id);}catch(IllegalArgumentException e){return 0;}
        if(c.kind()!=CosmeticCatalog.Kind.GESTURE||!(preview||owns(p.getUUID(),id)))return 0;
        // The cooldown is 40 ticks for a preview and 200 for a real gesture. A real gesture at
        // tick 1000 blocks repeats until tick 1200, and previews use their own map so they never
        // delay real gestures.
        long tick=server.getTickCount();Map<UUID,Long> times=preview?previewUntil:gestureUntil;
        if(tick<times.getOrDefault(p.getUUID(),0L)){say(p,"Espera unos segundos para repetir el gesto.");return 0;}
        times.put(p.getUUID(),tick+(preview?40:200));
        List<ServerPlayer> recipients=preview?List.of(p):nearby(p);
        for(ServerPlayer viewer:recipients){viewer.connection.send(new ClientboundAnimatePacket(p,0));viewer.sendSystemMessage(Component.literal((preview?"Vista previa · ":"")+p.getGameProfile().name()+" · "+c.label()).withStyle(s->s.withColor(c.color())));}
        // Only these ids get follow-up frames, the first of which plays 8 ticks later as frame 1.
        if(id.equals("gesture_bosque")||id.endsWith("_ritual"))animations.put(p.getUUID(),new GestureRun(c,tick+8,1,preview));
        particles(p,c,preview,8);
        return 1;
    }
    /**
     * Unlike gesture, CosmeticCatalog.get is not guarded here, so an unknown id propagates its
     * exception.
     */
    public static void preview(ServerPlayer p,String id)
    {
        if(!ClassArena.cosmeticsAllowed(p))return;CosmeticCatalog.Cosmetic c=CosmeticCatalog.get(id);
        if(c.kind()==CosmeticCatalog.Kind.WARDROBE){AccountRuntime.wardrobe(p,id);return;}
        if(c.kind()==CosmeticCatalog.Kind.GESTURE){gesture(p,id,true);return;}
        // Effect previews share previewUntil with gesture previews, so either one blocks the other
        // for 40 ticks.
        if(c.kind()==CosmeticCatalog.Kind.EFFECT){long tick=server.getTickCount();if(tick<previewUntil.getOrDefault(p.getUUID(),0L))return;previewUntil.put(p.getUUID(),tick+40);particles(p,c,true,10);}
        else p.sendSystemMessage(Component.literal("Vista previa · "+(c.kind()==CosmeticCatalog.Kind.EMBLEM?c.description():"["+c.label()+"]")+" "+p.getGameProfile().name()).withStyle(s->s.withColor(c.color())));
    }
    /**
     * 576 is 24 squared, so viewers must be within 24 blocks in the same level, allowed to see
     * cosmetics and showing effects. The player counts as their own viewer when they qualify.
     */
    private static List<ServerPlayer>nearby(ServerPlayer p){return server.getPlayerList().getPlayers().stream().filter(v->v.level()==p.level()&&ClassArena.cosmeticsAllowed(v)&&visible(v.getUUID())&&v.distanceToSqr(p)<576).toList();}
    private static void particles(ServerPlayer p,CosmeticCatalog.Cosmetic c,boolean preview,int n)
    {
        // The catalog collection picks the particle, and any collection above 2 uses the same
        // fallback.
        var type=switch(c.collection()){case 0->ParticleTypes.HAPPY_VILLAGER;case 1->ParticleTypes.ENCHANT;case 2->ParticleTypes.END_ROD;default->ParticleTypes.WAX_ON;};
        // Preview particles appear about 1.4 blocks ahead at chest height so the player can see
        // them; otherwise they spawn at the feet.
        var look=p.getLookAngle();double x=p.getX()+(preview?look.x*1.4:0),y=p.getY()+(preview?1.2:.2),z=p.getZ()+(preview?look.z*1.4:0);
        for(ServerPlayer viewer:preview?List.of(p):nearby(p))p.level().sendParticles(viewer,type,false,false,x,y,z,n,0.45,.1,0.45,.01);
    }

    /**
     * Ignores calls for any other server instance or when the ledger is absent.
     */
    public static void tick(MinecraftServer value){if(server!=value||ledger==null)return;long tick=value.getTickCount();
        // Iterates over a copy because entries are removed or replaced inside the loop. A run is
        // dropped once the player is gone, is no longer allowed cosmetics, or has lost a
        // non-preview item. The animation action is fixed per ritual id; other gestures alternate
        // by frame, 3 on odd frames and 0 on even. Ritual particles are placed from the frame:
        // collection 0 circles at radius 0.65 in quarter turns, collection 1 rises 0.1 per frame
        // from 1.15, and collection 2 rises 0.35 per frame from 0.3, so frame 2 puts it at 1.0.
        // After frame 3 the run ends, giving three frames 8 ticks apart.
        for(var entry:List.copyOf(animations.entrySet())){ServerPlayer p=value.getPlayerList().getPlayer(entry.getKey());GestureRun a=entry.getValue();if(p==null||!ClassArena.cosmeticsAllowed(p)||!(a.preview()||owns(p.getUUID(),a.cosmetic().id()))){animations.remove(entry.getKey());continue;}if(tick<a.next())continue;for(ServerPlayer viewer:(a.preview()?List.of(p):nearby(p)))viewer.connection.send(new ClientboundAnimatePacket(p,a.cosmetic().id().equals("gesture_luna_ritual")?3:a.cosmetic().id().equals("gesture_aurora_ritual")?0:a.frame()%2==0?0:3));if(a.cosmetic().id().endsWith("_ritual")){double turn=a.frame()*Math.PI/2,x=a.cosmetic().collection()==0?Math.cos(turn)*.65:0,z=a.cosmetic().collection()==0?Math.sin(turn)*.65:0,y=a.cosmetic().collection()==1?1.15+a.frame()*.1:a.cosmetic().collection()==2?.3+a.frame()*.35:.5;for(ServerPlayer viewer:(a.preview()?List.of(p):nearby(p)))p.level().sendParticles(viewer,a.cosmetic().collection()==0?ParticleTypes.HAPPY_VILLAGER:a.cosmetic().collection()==1?ParticleTypes.ENCHANT:ParticleTypes.END_ROD,false,false,p.getX()+x,p.getY()+y,p.getZ()+z,2,.05,.05,.05,0);}else particles(p,a.cosmetic(),a.preview(),3);if(a.frame()>=3)animations.remove(entry.getKey());else animations.put(entry.getKey(),new GestureRun(a.cosmetic(),tick+8,a.frame()+1,a.preview()));}if(tick%20!=0)return;
        // Selected effects pulse once every 20 ticks with 3 particles, shown to nearby viewers
        // only.
        for(ServerPlayer p:value.getPlayerList().getPlayers())if(ClassArena.cosmeticsAllowed(p)){String effect=selected(p.getUUID(),CosmeticCatalog.Kind.EFFECT);if(effect!=null)particles(p,CosmeticCatalog.get(effect),false,3);}}
    /**
     * Drops every per-player entry so the maps do not keep players who have left.
     */
    public static void disconnect(ServerPlayer p){greeted.remove(p.getUUID());gestureUntil.remove(p.getUUID());previewUntil.remove(p.getUUID());animations.remove(p.getUUID());}

    public static void membership(ServerPlayer p)
    {
        if(AuroraService.hub()) p.sendSystemMessage(AuroraService.text("membership"));
        p.sendSystemMessage(Component.translatable("service.braritec_rpg.membership"));
        // Each paid tier lists as many collections as its priority, starting at the current
        // season. A priority-2 tier names seasons s and s+1. Clicking a line runs the product
        // command for membership_ plus the tier id.
        for(SupporterTier t:SupporterTier.values())if(t!=SupporterTier.NONE){String product="membership_"+t.id;String names=IntStream.range(0,t.priority).mapToObj(i->CosmeticCatalog.collection(CosmeticCatalog.season(now())+i)).collect(Collectors.joining(", "));p.sendSystemMessage(Component.literal(t.label+" · "+CosmeticCatalog.includedCount(t,now())+" cosméticos · "+names+" · "+settings.price(product)+" / mes").withStyle(s->s.withColor(t.color).withClickEvent(new ClickEvent.RunCommand("/tienda producto "+product))));}
        // The active tier is the highest one across the account's owners. Its expiry is the latest
        // among the owners that hold that same tier, and the time is printed in UTC.
        if(ledger!=null){List<UUID>owners=AccountRuntime.cosmeticOwners(p.getUUID());SupporterTier tier=owners.stream().map(owner->ledger.tier(owner,now())).max(Comparator.comparingInt((SupporterTier t)->t.priority)).orElse(SupporterTier.NONE);long expires=owners.stream().filter(owner->ledger.tier(owner,now())==tier).mapToLong(owner->ledger.expires(owner,now())).max().orElse(0);if(tier!=SupporterTier.NONE)say(p,"Membresía activa: "+tier.label+" · hasta "+DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm 'UTC'").withZone(ZoneOffset.UTC).format(Instant.ofEpochSecond(expires))+".");}
        say(p,"La colección rota el día 1 en UTC. El acceso termina al caducar; las compras individuales se conservan. Renovación y cancelación se gestionan en el proveedor de pago cuando esté conectado.");
    }
    public static int product(ServerPlayer p,String id)
    {
        // Non-product ids return 0, and a NONE membership tier marks a one-time permanent purchase
        // rather than a monthly one.
        if(!CosmeticCatalog.product(id))return 0;SupporterTier tier=CosmeticCatalog.membership(id);String label=tier==SupporterTier.NONE?CosmeticCatalog.get(id).label():"Membresía "+tier.label;say(p,label+" · "+settings.price(id)+(tier==SupporterTier.NONE?" · compra individual permanente":" / mes"));
        // Still returns 1 so the price notice counts as a successful command even though checkout
        // is off.
        if(!settings.ready(id)){say(p,"Pagos desactivados para este producto. No se ha realizado ningún cobro.");return 1;}
        say(p,"Consulta en la web el precio final, la cuenta destinataria y las condiciones antes de confirmar.");
        p.sendSystemMessage(Component.literal("[Abrir tienda externa]").withStyle(s->s.withColor(0x8DD6A5).withClickEvent(new ClickEvent.OpenUrl(URI.create(settings.shopUrl())))));
        return 1;
    }
    public static int support(ServerPlayer p)
    {
        say(p,"Apoyo voluntario al mantenimiento · sin cosméticos, rangos ni privilegios exclusivos para quien aporta.");
        // A TreeMap copy lists goals sorted by their key, each showing its collected total against
        // its target.
        if(ledger!=null)for(var e:new TreeMap<>(ledger.goals()).entrySet())say(p,e.getValue().label()+" · "+CosmeticShopSettings.money(e.getValue().currency(),ledger.total(e.getKey()))+" / "+CosmeticShopSettings.money(e.getValue().currency(),e.getValue().target()));
        if(ledger==null||ledger.goals().isEmpty())say(p,"Todavía no hay una meta económica configurada.");
        say(p,"Al completar una meta, el emblema Unión de Forest está disponible para toda la comunidad, aporte o no.");
        // The donation link appears only when settings are enabled and a URL is configured.
        if(settings.enabled()&&!settings.donationUrl().isBlank())p.sendSystemMessage(Component.literal("[Aportar voluntariamente]").withStyle(s->s.withColor(0xFFD37A).withClickEvent(new ClickEvent.OpenUrl(URI.create(settings.donationUrl())))));
        else say(p,"Aportaciones reales desactivadas hasta configurar el proveedor.");
        return 1;
    }

    private static void say(ServerPlayer p,String message){p.sendSystemMessage(Component.literal(message));}
    /**
     * Wraps a ledger write. A null ledger fails before running, and any exception from the work,
     * including a malformed UUID, becomes a failure message carrying its text.
     */
    private static int admin(CommandSourceStack source,Work work){if(ledger==null){source.sendFailure(Component.literal("Registro no disponible; original conservado."));return 0;}try{work.run();source.sendSuccess(()->Component.literal("Registro guardado. No se ha cobrado dinero ni cambiado estadísticas o permisos."),false);return 1;}catch(Exception e){source.sendFailure(Component.literal("Operación rechazada o no guardada: "+e.getMessage()));return 0;}}
    /**
     * Records the executing entity's UUID, or console when there is no entity.
     */
    private static String actor(CommandSourceStack s){return s.getEntity()==null?"console":s.getEntity().getStringUUID();}

    /**
     * Registers the shop, gesture and support command trees; both administrar branches are hidden
     * outside Aurora worlds and from non-admins.
     */
    public static void commands(CommandDispatcher<CommandSourceStack> d)
    {
        var shop=Commands.literal("tienda").executes(c->open(c.getSource().getPlayerOrException()));
        shop.then(Commands.literal("membresia").executes(c->{membership(c.getSource().getPlayerOrException());return 1;}));
        shop.then(Commands.literal("producto").then(Commands.argument("producto",StringArgumentType.word()).suggests((c,b)->{for(CosmeticCatalog.Cosmetic item:CosmeticCatalog.ALL)if(CosmeticCatalog.product(item.id()))b.suggest(item.id());for(SupporterTier t:SupporterTier.values())if(t!=SupporterTier.NONE)b.suggest("membership_"+t.id);return b.buildFuture();}).executes(c->product(c.getSource().getPlayerOrException(),StringArgumentType.getString(c,"producto")))));
        var admin=Commands.literal("administrar").requires(s->!AuroraService.world(s.getServer())&&s.permissions().hasPermission(Permissions.COMMANDS_ADMIN));
        admin.then(Commands.literal("recargar").executes(c->{boolean ok=reload();if(ok)c.getSource().sendSuccess(()->Component.literal("Configuración de tienda recargada."),false);else c.getSource().sendFailure(Component.literal("Configuración inválida; pagos desactivados."));return ok?1:0;}));
        // The ledger reference is read inside the lambda at execution time, after admin has
        // confirmed it is not null.
        admin.then(Commands.literal("entregar").then(Commands.argument("uuid",StringArgumentType.word()).then(Commands.argument("producto",StringArgumentType.word()).then(Commands.argument("referencia",StringArgumentType.word()).executes(c->admin(c.getSource(),()->ledger.grant(UUID.fromString(StringArgumentType.getString(c,"uuid")),StringArgumentType.getString(c,"producto"),StringArgumentType.getString(c,"referencia"),now(),actor(c.getSource()))))))));
        // Under tienda, anular revokes a grant by reference; the anular under apoyo reverses a
        // donation instead.
        admin.then(Commands.literal("anular").then(Commands.argument("referencia",StringArgumentType.word()).executes(c->admin(c.getSource(),()->ledger.revoke(StringArgumentType.getString(c,"referencia"),now(),actor(c.getSource()))))));
        shop.then(admin);d.register(shop);
        d.register(Commands.literal("cosmeticos").executes(c->open(c.getSource().getPlayerOrException())));
        // Falls back to gesture_saludo when nothing is selected, and that id still has to pass the
        // ownership check in gesture.
        d.register(Commands.literal("gesto").executes(c->{var p=c.getSource().getPlayerOrException();String id=selected(p.getUUID(),CosmeticCatalog.Kind.GESTURE);return gesture(p,id==null?"gesture_saludo":id,false);}));
        var support=Commands.literal("apoyo").executes(c->support(c.getSource().getPlayerOrException()));
        var funds=Commands.literal("administrar").requires(s->!AuroraService.world(s.getServer())&&s.permissions().hasPermission(Permissions.COMMANDS_ADMIN));
        // The target amount must fall between 1 and 100,000,000, and the description takes the
        // rest of the line.
        funds.then(Commands.literal("meta").then(Commands.argument("id",StringArgumentType.word()).then(Commands.argument("moneda",StringArgumentType.word()).then(Commands.argument("objetivo",LongArgumentType.longArg(1,100_000_000)).then(Commands.argument("descripcion",StringArgumentType.greedyString()).executes(c->admin(c.getSource(),()->ledger.goal(StringArgumentType.getString(c,"id"),StringArgumentType.getString(c,"descripcion"),StringArgumentType.getString(c,"moneda"),LongArgumentType.getLong(c,"objetivo"),now(),actor(c.getSource())))))))));
        // Donation amounts share the same 1 to 100,000,000 bound as goal targets.
        funds.then(Commands.literal("registrar").then(Commands.argument("meta",StringArgumentType.word()).then(Commands.argument("referencia",StringArgumentType.word()).then(Commands.argument("importe",LongArgumentType.longArg(1,100_000_000)).executes(c->admin(c.getSource(),()->ledger.donate(StringArgumentType.getString(c,"meta"),StringArgumentType.getString(c,"referencia"),LongArgumentType.getLong(c,"importe"),now(),actor(c.getSource()))))))));
        funds.then(Commands.literal("anular").then(Commands.argument("referencia",StringArgumentType.word()).executes(c->admin(c.getSource(),()->ledger.reverseDonation(StringArgumentType.getString(c,"referencia"),now(),actor(c.getSource()))))));
        support.then(funds);d.register(support);
    }
}
