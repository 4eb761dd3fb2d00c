/*
 * Handles a player's JSON requests about shared building designs on the server and answers each
 * with a status code. receive checks the player's state, throttles read-only queries, and requires
 * the current per-player ticket for every changing action. It then passes each action to the
 * store, placement or colony code and turns any thrown message into a short status code. Each
 * player's Session holds the rotating ticket, its expiry tick, the last request tick and one
 * pending Quote, and a place call only succeeds after a successful quote call. Catalogue summaries
 * also carry a thumbnail whose cell count and byte size are bounded.
 */
package dev.braritec.rpg.building.community;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.classarena.ClassArena;
import dev.braritec.rpg.settlement.colony.ColonyBlocks;
import dev.braritec.rpg.tutorial.ContextTutorial;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.TntBlock;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class CreationRuntime {
    /**
     * Upper limit on entries in a summary thumbnail array, checked both when choosing the coarse
     * mode and in the final guard in summary.
     */
    public static final int THUMBNAIL_MAX_CELLS = 128;
    /**
     * Byte limit for the UTF-8 JSON of a thumbnail (16384 bytes), used both for the per-cell
     * estimate and for the serialized result.
     */
    public static final int THUMBNAIL_BYTE_BUDGET = 16 * 1024;
    /**
     * Used as the request id of the unsolicited open message and as the ticket of the synthetic
     * import request built on upload rejection.
     */
    private static final UUID NONE = new UUID(0L, 0L);
    /**
     * ticket is replaced on every reply, and until is the server tick after which it expires. last
     * starts at -100 so the first query is never throttled. quote holds at most one pending
     * placement.
     */
    private static final class Session { UUID ticket=UUID.randomUUID(); long until; long last=-100; Quote quote; }
    /**
     * Pins everything a place call will repeat: entry id and revision, version, origin, full
     * dimension id, colony flag, module and expiry tick, so placement runs exactly what was
     * preflighted.
     */
    private record Quote(UUID creation,int revision,int version,BlockPos origin,String dimension,boolean colony,int module,long until){}
    /**
     * Weak keys let a session vanish once its player object is collected; closed and stop also
     * remove entries explicitly.
     */
    private static final Map<ServerPlayer,Session> SESSIONS=new WeakHashMap<>();
    private CreationRuntime(){}

    /**
     * Until a port is installed through sender, replies only show the client_required overlay
     * text.
     */
    private static BiConsumer<ServerPlayer,CreationPayload.Reply> sender=
            (p,r)->p.sendOverlayMessage(text("client_required"));
    private static Predicate<ServerPlayer> formOpen=p->false;
    /**
     * With these defaults no form claims the player, so reply always falls through to sender.
     */
    private static BiPredicate<ServerPlayer,CreationPayload.Reply> formReply=(p,r)->false;
    public static void sender(BiConsumer<ServerPlayer,CreationPayload.Reply> port){sender=Objects.requireNonNull(port);}
    /**
     * Read-only check for uploads: unlike receive, it neither rotates the ticket nor updates the
     * throttle tick.
     */
    static boolean canUpload(ServerPlayer p,UUID ticket){Session s=SESSIONS.get(p);return authorized(p)&&s!=null&&s.ticket.equals(ticket)&&s.until>=p.level().getServer().getTickCount();}
    /**
     * Answers a rejected upload through the normal reply path, using a synthetic import request
     * that keeps the client's request id so the client can match it.
     */
    static void uploadRejected(ServerPlayer p,UUID request,String code){
        if(p==null||p.hasDisconnected())return;
        // Losing authorization overrides whatever rejection code the caller gave.
        if(!authorized(p))code="context";
        Session s=SESSIONS.computeIfAbsent(p,k->new Session());
        reply(p,new CreationPayload.Request(request,NONE,"import","{}"),s,code,new JsonObject());
    }
    public static void forms(Predicate<ServerPlayer> open,
            BiPredicate<ServerPlayer,CreationPayload.Reply> reply){formOpen=Objects.requireNonNull(open);
        formReply=Objects.requireNonNull(reply);}

    /**
     * Shows the context overlay to unauthorized players; otherwise it closes any open container
     * and lets a form handle the opening first.
     */
    public static void open(ServerPlayer p){
        if(!authorized(p)){
            if(p!=null&&!p.hasDisconnected())p.sendOverlayMessage(text("status.context"));
            return;
        }
        p.closeContainer();
        // A form that handles the opening suppresses the generic open message.
        if(formOpen.test(p))return;
        sender.accept(p,new CreationPayload.Reply(NONE,"{\"status\":\"open\"}"));
    }

    public static void commands(CommandDispatcher<CommandSourceStack> dispatcher){
        // getPlayerOrException throws for non-player command sources, so only players can open the
        // screen this way.
        dispatcher.register(Commands.literal("creaciones").executes(c->{open(c.getSource().getPlayerOrException());return 1;}));
    }

    /**
     * Every message key is prefixed into the community.braritec_rpg namespace.
     */
    public static Component text(String key,Object... args){return Component.translatable("community.braritec_rpg."+key,args);}

    /**
     * The store starts before placement; stop shuts them down in the reverse order.
     */
    public static void start(MinecraftServer server){CreationStore.start(server);CreationPlacement.start(server);}
    /**
     * Drops upload state and the session, so a reconnecting player gets a fresh ticket.
     */
    public static void closed(ServerPlayer p){CreationUpload.closed(p);SESSIONS.remove(p);}
    public static void stop(MinecraftServer server){
        CreationUpload.clear(server);
        // Removes only sessions whose players belong to the stopping server.
        CreationPlacement.stop(server);CreationStore.stop(server);SESSIONS.keySet().removeIf(p->p.level().getServer()==server);}

    /**
     * All of these must hold for any request to be processed; the check runs again on every call
     * rather than being cached in the session.
     */
    private static boolean authorized(ServerPlayer p){return p!=null&&!p.hasDisconnected()&&p.isAlive()&&!p.isSpectator()&&!AccountRuntime.blocked(p)&&!ClassArena.activityLocked(p);}

    public static void receive(ServerPlayer p,CreationPayload.Request r){
        if(p==null||p.hasDisconnected())return;
        // Clears the pending quote so a quote taken before losing authorization cannot be placed
        // later.
        if(!authorized(p)){Session denied=SESSIONS.computeIfAbsent(p,k->new Session());denied.quote=null;reply(p,r,denied,"context",new JsonObject());return;}
        // These four actions skip the ticket check and are throttled instead; all others change
        // state.
        boolean query=Set.of("list","detail","quote","export").contains(r.action());
        Session s=SESSIONS.computeIfAbsent(p,k->new Session());
        long now=p.level().getServer().getTickCount();
        // read-only queries are throttled; mutating actions need the current ticket instead
        if(query&&now-s.last<3){reply(p,r,s,"busy",new JsonObject());return;}
        // Set for every action that passes the throttle, so a query within 3 ticks of any earlier
        // request is busy. For example, last=100 gives busy at tick 102 and allowed at tick 103.
        s.last=now;
        CreationStore store=CreationStore.get(p.level().getServer());
        if(!store.ready()){reply(p,r,s,"starting",new JsonObject());return;}
        // A stale or expired ticket answers changed, which makes the client refresh before it can
        // retry a change.
        if(!query&&(!s.ticket.equals(r.ticket())||s.until<now)){reply(p,r,s,"changed",new JsonObject());return;}
        // Rotated before work starts so the same ticket can't be replayed; reply rotates it again
        // and sends the new value.
        if(!query){s.ticket=UUID.randomUUID();s.until=now+600;}
        try{
            // Input that is not a JSON object throws here and ends as a status code through the
            // catch below.
            JsonObject in=JsonParser.parseString(r.json()).getAsJsonObject();
            switch(r.action()){
                case "list"->{
                    String q=string(in,"query","",80),category=string(in,"category","",24);
                    // page is limited to 0..128, and capacity defaults to 12 within 2..12.
                    int page=number(in,"page",0,0,128);
                    JsonObject out=new JsonObject();JsonArray a=new JsonArray();
                    for(CreationStore.Entry e:store.search(p,q,category,page,number(in,"capacity",12,2,12),
                            string(in,"difficulty","",16),string(in,"size","",16),string(in,"material","",80)))a.add(summary(p,e));
                    out.add("entries",a);out.addProperty("page",page);out.addProperty("query",q);
                    out.addProperty("category",category);
                    // Only admins see the count of retained invalid entries.
                    if(CreationStore.admin(p))out.addProperty("retainedInvalid",store.retainedInvalid());
                    out.add("recovery",CreationPlacement.pendingViews(p));
                    reply(p,r,s,"catalogue",out);
                }
                case "detail","export"->{
                    CreationStore.Entry e=require(store,p,in);
                    // Defaults to the latest version; an unknown number ends as version_missing.
                    int version=number(in,"version",e.latest().number(),1,1_000_000);
                    CreationStore.Version v=e.versions().stream().filter(x->x.number()==version).findFirst()
                            .orElseThrow(()->new IllegalArgumentException("version_missing"));
                    // export sends only the design data, while detail starts from the full entry
                    // summary.
                    JsonObject out=r.action().equals("export")?new JsonObject():summary(p,e);
                    int module=number(in,"module",0,0,7);
                    CreationModel.Design selected=v.design().module(module);
                    // export serializes the whole design, while detail serializes only the
                    // selected module.
                    JsonObject designJson=CreationModel.json(r.action().equals("export")?v.design():selected);
                    // Example entries get display texts in place of stored texts: whole-design
                    // texts when not modular, and the chosen module's label and setup on detail
                    // when modular.
                    if(e.example()&&!v.design().modular()){
                        designJson.addProperty("title", CreationStore.displayTitle(p,e,v));
                        designJson.addProperty("instructions", CreationStore.displayInstructions(p,e,v));
                    }
                    if(r.action().equals("detail")&&e.example()&&v.design().modular()){
                        CreationModel.Module chosen=v.design().modules().get(module);
                        designJson.addProperty("title",CreationStore.displayModuleLabel(p,e,chosen,module));
                        designJson.addProperty("instructions",
                                CreationStore.displayModuleSetup(p,e,chosen,module));
                    }
                    out.add("design",designJson);
                    out.add("comparison",CreationStore.comparison(p,e,v));
                    out.addProperty("module",module);
                    out.addProperty("title", CreationStore.displayTitle(p,e,v));
                    out.addProperty("version",version);
                    JsonArray parts=new JsonArray();
                    for(CreationModel.Module m:v.design().modules()){
                        // parts.size() equals the loop index here because exactly one part is
                        // added per module.
                        JsonObject part=new JsonObject();part.addProperty("label",CreationStore.displayModuleLabel(p,e,m,parts.size()));
                        part.addProperty("setup",CreationStore.displayModuleSetup(p,e,m,parts.size()));part.add("offset",position(m.offset()));
                        part.addProperty("blocks",m.cells().size());parts.add(part);
                    }
                    out.add("modules",parts);out.add("projectSize",position(v.design().size()));
                    JsonObject projectMaterials=new JsonObject();
                    v.design().materials().forEach(projectMaterials::addProperty);
                    out.add("projectMaterials",projectMaterials);
                    JsonArray history=new JsonArray();
                    // Lists every stored version, not only the one requested.
                    for(CreationStore.Version old:e.versions()){JsonObject h=new JsonObject();h.addProperty("number",old.number());h.addProperty("time",old.time());
                        h.addProperty("minecraft",old.minecraft());h.addProperty("forest",old.forest());history.add(h);}
                    out.add("history",history);
                    // Only detail counts as viewing for the tutorial; export does not.
                    if(r.action().equals("detail"))ContextTutorial.observed(p,"blueprint");
                    reply(p,r,s,r.action().equals("export")?"exported":"detail",out);
                }
                case "capture"->{
                    BlockPos first=position(in,"first"),last=position(in,"last");
                    // Normalizes the two corners into a minimum corner and sizes. For example,
                    // first (10,5,3) and last (8,7,3) give low (8,5,3), w=3, h=3, d=1.
                    BlockPos low=new BlockPos(Math.min(first.getX(),last.getX()),Math.min(first.getY(),last.getY()),Math.min(first.getZ(),last.getZ()));
                    int w=Math.abs(first.getX()-last.getX())+1,h=Math.abs(first.getY()-last.getY())+1,d=Math.abs(first.getZ()-last.getZ())+1;
                    // Each side may be at most 32 blocks and the volume at most 4096. So 16x16x16
                    // passes, 32x32x5 (5120) fails, and the low corner must be within 64 blocks of
                    // the player.
                    if(w>32||h>32||d>32||(long)w*h*d>4096L||low.distToCenterSqr(p.position())>64*64)throw new IllegalArgumentException("capture_bounds");
                    ArrayList<CreationModel.Cell> cells=new ArrayList<>();
                    for(BlockPos pos:BlockPos.betweenClosed(low,low.offset(w-1,h-1,d-1))){
                        // One forbidden block aborts the whole capture rather than skipping that
                        // block.
                        if(!CreationAccess.allowed(p,pos))throw new IllegalArgumentException("permission");BlockState state=p.level().getBlockState(pos);
                        // Air is left out, and cell coordinates are relative to the low corner.
                        if(!state.isAir())cells.add(new CreationModel.Cell(pos.getX()-low.getX(),pos.getY()-low.getY(),pos.getZ()-low.getZ(),ColonyBlocks.encode(state)));
                    }
                    // The category defaults to homes; dimension keeps only the three vanilla
                    // dimension names and records any other as any.
                    CreationModel.Design design=new CreationModel.Design(string(in,"title","",64),string(in,"category","homes",24),string(in,"instructions","",2048),dimension(p),cells);
                    save(p,r,s,store,in,design);
                }
                case "import"->{
                    CreationModel.Design design=CreationModel.parse(in.getAsJsonObject("design"));
                    save(p,r,s,store,in,design);
                }
                // The revision must be at least 1. An unknown visibility name makes valueOf throw
                // a message that fails the code pattern, so it ends as invalid_document.
                case "submit"->{
                    CreationStore.Entry e=require(store,p,in);int revision=number(in,"revision",0,1,1_000_000);
                    CreationStore.Visibility visibility=CreationStore.Visibility.valueOf(string(in,"visibility","PRIVATE",16));
                    // The store reports back through a callback; outcome maps its success code to
                    // the action-specific success status.
                    store.submit(p,e.id(),revision,visibility,status->outcome(p,r,s,status,
                            visibility==CreationStore.Visibility.PRIVATE?"visibility_private":"submitted",e.id()));
                }
                case "review"->{
                    // A missing approve field throws, so the request ends as invalid_document.
                    CreationStore.Entry e=require(store,p,in);boolean approve=in.get("approve").getAsBoolean();
                    store.review(p,e.id(),number(in,"revision",0,1,1_000_000),approve,
                            status->outcome(p,r,s,status,approve?"review_approved":"review_rejected",e.id()));
                }
                case "withdraw"->{
                    CreationStore.Entry e=require(store,p,in);
                    store.withdraw(p,e.id(),number(in,"revision",0,1,1_000_000),status->outcome(p,r,s,status,"withdrawn",e.id()));
                }
                case "quote"->{
                    CreationStore.Entry e=require(store,p,in);int version=number(in,"version",e.latest().number(),1,1_000_000);
                    CreationModel.Design design=e.versions().stream().filter(x->x.number()==version).findFirst()
                            .orElseThrow(()->new IllegalArgumentException("version_missing")).design();
                    int module=number(in,"module",0,0,7);
                    design=design.module(module);
                    // colony is false when absent, and the choice of preflight follows it.
                    BlockPos origin=position(in,"origin");boolean colony=in.has("colony")&&in.get("colony").getAsBoolean();
                    String code=colony?CreationColony.preflight(p,design,origin):CreationPlacement.preflight(p,design,origin,false);
                    // Only a ready preflight stores a quote, valid for 600 ticks; any other result
                    // clears the previous one.
                    s.quote=code.equals("ready")?new Quote(e.id(),e.revision(),version,origin,dimensionId(p),colony,module,now+600):null;
                    JsonObject out=new JsonObject();out.addProperty("blocks",design.cells().size());
                    // Flags the design if any cell is TNT or a piston base.
                    out.addProperty("mechanisms",design.cells().stream().anyMatch(c->c.block().getBlock() instanceof TntBlock|| c.block().getBlock() instanceof PistonBaseBlock));
                    out.addProperty("colony",colony);out.addProperty("title",design.title());out.add("origin",position(origin));
                    JsonObject items=new JsonObject();design.materials().forEach(items::addProperty);out.add("materials",items);
                    reply(p,r,s,code.equals("ready")?"quote_ready":code,out);
                }
                case "place"->{
                    // The quote is consumed before any check, so it is single use even when the
                    // placement below fails.
                    Quote q=s.quote;s.quote=null;
                    // A missing or expired quote, or a player now in another dimension, all answer
                    // changed.
                    if(q==null||q.until<now||!q.dimension.equals(dimensionId(p)))throw new IllegalArgumentException("changed");
                    CreationStore.Entry e=store.view(p,q.creation);
                    // An entry that was edited or hidden since the quote also answers changed.
                    if(e==null||e.revision()!=q.revision)throw new IllegalArgumentException("changed");
                    CreationModel.Design d=e.versions().stream().filter(x->x.number()==q.version).findFirst().orElseThrow()
                            .design().module(q.module);
                    // Colony placement returns its status at once, while normal placement answers
                    // later through its callback.
                    if(q.colony)reply(p,r,s,CreationColony.begin(p,d,q.origin),new JsonObject());
                    else CreationPlacement.begin(p,e,q.version,d,q.origin,status->reply(p,r,s,status,new JsonObject()));
                }
                // Both flags default to false; a malformed operation id throws and ends as an
                // error code.
                case "recover"->CreationPlacement.recover(p,UUID.fromString(string(in,"operation","",36)),
                        in.has("cancel")&&in.get("cancel").getAsBoolean(),
                        in.has("preserve")&&in.get("preserve").getAsBoolean(),
                        status->reply(p,r,s,status,new JsonObject()));
                default->throw new IllegalArgumentException("unknown_action");
            }
        }catch(RuntimeException ex){
            // Only messages that look like short lowercase codes reach the client. For example,
            // capture_bounds passes, but a library message with spaces or capitals becomes
            // invalid_document.
            String code=ex.getMessage();if(code==null||!code.matches("[a-z_]{1,48}"))code="invalid_document";
            reply(p,r,s,code,new JsonObject());
        }
    }

    /**
     * Shared by capture and import; the serialized design may not exceed 262144 UTF-8 bytes.
     */
    private static void save(ServerPlayer p,CreationPayload.Request r,Session s,CreationStore store,JsonObject in,CreationModel.Design design){
        if(CreationModel.json(design).toString().getBytes(StandardCharsets.UTF_8).length>262144)
            throw new IllegalArgumentException("file_bounds");
        // Without an id the store creates a new entry, and the success code becomes saved instead
        // of version_saved.
        UUID id=in.has("id")?UUID.fromString(in.get("id").getAsString()):null;
        store.save(p,id,number(in,"revision",0,0,1_000_000),design,code->outcome(p,r,s,code,id==null?"saved":"version_saved",id));
    }

    /**
     * The store signals success with saved, which is replaced by the caller's success code. The
     * entry summary is attached only when the player can still view it.
     */
    private static void outcome(ServerPlayer p,CreationPayload.Request r,Session s,String code,String success,UUID id){
        JsonObject out=new JsonObject();
        if(id!=null){CreationStore.Entry e=CreationStore.get(p.level().getServer()).view(p,id);if(e!=null)out.add("entry",summary(p,e));}
        reply(p,r,s,code.equals("saved")?success:code,out);
    }
    private static CreationStore.Entry require(CreationStore store,ServerPlayer p,JsonObject in){
        // A missing id reaches the UUID parser as an empty string and throws; an entry the player
        // cannot view answers unavailable.
        CreationStore.Entry e=store.view(p,UUID.fromString(string(in,"id","",36)));
        if(e==null)throw new IllegalArgumentException("unavailable");
        return e;
    }
    /**
     * Pairs a cell's position in the whole design (module offset already added) with its source
     * cell, for the thumbnail.
     */
    private record PreviewCell(int x,int y,int z,CreationModel.Cell source){
        BlockPos at(){return new BlockPos(x,y,z);}
        String state(){return source.state();}
        BlockState block(){return source.block();}
    }

    private static JsonObject summary(ServerPlayer p,CreationStore.Entry e){
        JsonObject o=new JsonObject();
        o.addProperty("id",e.id().toString());o.addProperty("revision",e.revision());
        o.addProperty("title", CreationStore.displayTitle(p,e,e.latest()));o.addProperty("author",e.author());
        o.addProperty("category",e.latest().design().category());o.addProperty("visibility",e.visibility().name());
        o.addProperty("review",e.review().name());o.addProperty("example",e.example());
        // Example entries are never editable, even by their owner.
        o.addProperty("editable",e.owner().equals(p.getUUID())&&!e.example());
        // Reviewable only for admins, and only while the entry waits in REVIEW.
        o.addProperty("reviewable",CreationStore.admin(p)&&e.review()==CreationStore.Review.REVIEW);
        o.addProperty("version",e.latest().number());o.addProperty("difficulty", e.latest().design().difficulty());
        o.addProperty("modules",e.latest().design().modules().size());
        JsonArray thumb=new JsonArray();CreationModel.Design shape=e.latest().design();
        ArrayList<PreviewCell> cells=new ArrayList<>();
        if(shape.modular()){
            // Module offsets are added so all modules share one coordinate space.
            for(CreationModel.Module module:shape.modules())for(CreationModel.Cell c:module.cells())
                cells.add(new PreviewCell(c.x()+module.x(),c.y()+module.y(),c.z()+module.z(),c));
        }else for(CreationModel.Cell c:shape.cells())cells.add(new PreviewCell(c.x(),c.y(),c.z(),c));
        // only cells with at least one exposed face are shown
        HashSet<BlockPos> occupied=new HashSet<>();
        // Covers every cell before filtering, so a 3x3x3 solid cube keeps 26 cells and drops only
        // its enclosed centre.
        cells.forEach(c->occupied.add(c.at()));
        // Sorting by y, then x, then z keeps the thumbnail order stable between calls.
        List<PreviewCell> visible=cells.stream().filter(c->Arrays.stream(Direction.values())
                .anyMatch(direction->!occupied.contains(c.at().relative(direction)))).sorted(Comparator
                .comparingInt(PreviewCell::y).thenComparingInt(PreviewCell::x)
                .thenComparingInt(PreviewCell::z)).toList();
        // Estimates each cell at its state length plus 64 bytes; exceeding 128 cells or 16384
        // bytes switches to coarse bins.
        boolean coarse=visible.size()>THUMBNAIL_MAX_CELLS
                || visible.stream().mapToInt(c->c.state().getBytes(StandardCharsets.UTF_8).length+64).sum()>THUMBNAIL_BYTE_BUDGET;
        if(!coarse)for(PreviewCell c:visible)thumb.add(thumbnailCell(c,c.x(),c.y(),c.z(),1,1,1));
        else{thumb=coarseThumbnail(shape.size(),visible,5);if(thumb.toString().getBytes(StandardCharsets.UTF_8).length>THUMBNAIL_BYTE_BUDGET)thumb=coarseThumbnail(shape.size(),visible,3);}
        // In receive this exception's message fails the code pattern, so the request answers
        // invalid_document.
        if(thumb.size()>THUMBNAIL_MAX_CELLS||thumb.toString().getBytes(StandardCharsets.UTF_8).length>THUMBNAIL_BYTE_BUDGET)
            throw new IllegalStateException("Bounded thumbnail summary");
        o.addProperty("thumbnailCoarse",coarse);o.add("thumbnail",thumb);o.add("size",position(shape.size()));
        return o;
    }

    // groups visible cells into a divisions^3 grid, each bin drawn with its most common state
    private static JsonArray coarseThumbnail(BlockPos size,List<PreviewCell> visible,int divisions){
        // Bin index is coordinate*divisions/size per axis. For example, size 10 and divisions 5
        // put x=7 in bin 35/10=3.
        HashMap<BlockPos,List<PreviewCell>> bins=new HashMap<>();
        for(PreviewCell c:visible)bins.computeIfAbsent(new BlockPos(
                c.x()*divisions/size.getX(),c.y()*divisions/size.getY(),c.z()*divisions/size.getZ()),
                ignored->new ArrayList<>()).add(c);
        JsonArray out=new JsonArray();
        for(BlockPos key:bins.keySet().stream().sorted(Comparator.comparingInt(Vec3i::getY)
                .thenComparingInt(Vec3i::getX).thenComparingInt(Vec3i::getZ)).toList()){
            // A TreeMap plus the key tie-break means equal counts pick the alphabetically first
            // state.
            List<PreviewCell> cells=bins.get(key);TreeMap<String,Integer> counts=new TreeMap<>();
            cells.forEach(c->counts.merge(c.state(),1,Integer::sum));
            String state=counts.entrySet().stream().sorted(Map.Entry.<String,Integer>comparingByValue()
                    .reversed().thenComparing(Map.Entry.comparingByKey())).findFirst().orElseThrow().getKey();
            // The first cell in sorted visible order with the winning state supplies the colour
            // and state.
            PreviewCell representative=cells.stream().filter(c->c.state().equals(state)).findFirst().orElseThrow();
            // Each bin spans ceil(k*size/divisions) up to ceil((k+1)*size/divisions). For example,
            // size 10, divisions 3, k=1 gives 4..7, centre (4+6)/2=5.0 and width 3, matching
            // x=4..6.
            int x0=(key.getX()*size.getX()+divisions-1)/divisions,x1=((key.getX()+1)*size.getX()+divisions-1)/divisions;
            int y0=(key.getY()*size.getY()+divisions-1)/divisions,y1=((key.getY()+1)*size.getY()+divisions-1)/divisions;
            int z0=(key.getZ()*size.getZ()+divisions-1)/divisions,z1=((key.getZ()+1)*size.getZ()+divisions-1)/divisions;
            out.add(thumbnailCell(representative,(x0+x1-1)/2.0,(y0+y1-1)/2.0,(z0+z1-1)/2.0,x1-x0,y1-y0,z1-z0));
        }
        return out;
    }

    private static JsonArray thumbnailCell(PreviewCell c,double x,double y,double z,int sx,int sy,int sz){
        // Entries are x, y, z, map colour, state string and then the three extents.
        JsonArray a=new JsonArray();a.add(x);a.add(y);a.add(z);
        // The colour is read against an empty block getter, so it depends only on the state and
        // the position.
        a.add(c.block().getMapColor(EmptyBlockGetter.INSTANCE,c.at()).col);a.add(c.state());
        a.add(sx);a.add(sy);a.add(sz);return a;
    }

    private static void reply(ServerPlayer p,CreationPayload.Request r,Session s,String code,JsonObject data){
        if(p.hasDisconnected())return;
        // The ticket rotates on every reply, errors included, so the client always holds the
        // latest ticket, valid for 600 ticks.
        s.ticket=UUID.randomUUID();s.until=p.level().getServer().getTickCount()+600L;
        JsonObject o=new JsonObject();o.addProperty("schema",1);o.addProperty("ticket",s.ticket.toString());
        o.addProperty("status",code);o.add("data",data);
        CreationPayload.Reply response=new CreationPayload.Reply(r.request(),o.toString());
        // A form that accepts the reply consumes it; otherwise it goes through sender.
        if(!formReply.test(p,response))sender.accept(p,response);
    }

    /**
     * An absent field returns the fallback unchecked. Fractional or oversized values such as 2.5
     * or 3e10 fail intValueExact, but 2.0 is accepted as 2.
     */
    static int number(JsonObject o,String name,int fallback,int min,int max){
        if(!o.has(name))return fallback;JsonElement v=o.get(name);
        if(!v.isJsonPrimitive()||!v.getAsJsonPrimitive().isNumber())throw new IllegalArgumentException("invalid_number");
        int value;try{value=v.getAsBigDecimal().intValueExact();}catch(ArithmeticException ignored){throw new IllegalArgumentException("invalid_number");}
        if(value<min||value>max)throw new IllegalArgumentException("invalid_number");
        return value;
    }
    /**
     * A non-primitive value throws in getAsString; present values are passed through
     * CreationModel.plain with the given length limit.
     */
    private static String string(JsonObject o,String key,String fallback,int max){return o.has(key)?CreationModel.plain(o.get(key).getAsString(),max):fallback;}
    /**
     * Needs an array of exactly three numbers; y is limited to ±4096 and x and z to ±30,000,000.
     */
    static BlockPos position(JsonObject o,String key){JsonArray a=o.getAsJsonArray(key);if(a==null||a.size()!=3)throw new IllegalArgumentException("position_bounds");
        JsonObject fixed=new JsonObject();fixed.add("x",a.get(0));fixed.add("y",a.get(1));fixed.add("z",a.get(2));
        return new BlockPos(number(fixed,"x",0,-30_000_000,30_000_000),
                number(fixed,"y",0,-4096,4096),
                number(fixed,"z",0,-30_000_000,30_000_000));}
    public static JsonArray position(BlockPos p){JsonArray a=new JsonArray();a.add(p.getX());a.add(p.getY());a.add(p.getZ());return a;}
    /**
     * The short name stored in designs; dimensionId gives the full identifier used to pin quotes.
     */
    private static String dimension(ServerPlayer p){String path=p.level().dimension().identifier().getPath();return Set.of("overworld","the_nether","the_end").contains(path)?path:"any";}
    private static String dimensionId(ServerPlayer p){return p.level().dimension().identifier().toString();}
}
