/*
 * Ties colony towns to the server world. It works out which town a block or villager belongs to
 * and gates every build or manage action through a pluggable boundary callback plus charter,
 * world-border and dimension rules. It also drives the player flows: bell and book menus, timed
 * block and entity selections, authorization and depot adoption. Short-lived state lives in static
 * maps and `clear` drops all of it when a server stops: cached resident lists per level, pending
 * selections per player, and round-robin cursors per server. `tick` advances commerce and commits
 * on every call, then plans a bounded slice of enabled towns once per planning interval, while
 * `duty` decides each villager's behaviour and generation hooks queue new-town data into capped
 * concurrent collections.
 */
package dev.braritec.rpg.settlement.colony;

import dev.braritec.rpg.creature.WeaverSensors;
import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.industry.archaeology.ExcavationService;
import dev.braritec.rpg.industry.cargo.CargoItem;
import dev.braritec.rpg.industry.cargo.CargoService;
import dev.braritec.rpg.industry.cargo.CargoWrapItem;
import dev.braritec.rpg.industry.city.CityProtection;
import dev.braritec.rpg.industry.electric.ElectricBlockEntity;
import dev.braritec.rpg.industry.ferment.FermentEntity;
import dev.braritec.rpg.industry.household.HouseholdBookItem;
import dev.braritec.rpg.industry.household.HouseholdService;
import dev.braritec.rpg.industry.husbandry.HusbandryData;
import dev.braritec.rpg.industry.linked.LinkedMachineEntity;
import dev.braritec.rpg.industry.siege.ram.RamHelpers;
import dev.braritec.rpg.mobai.life.AdventureFields;
import dev.braritec.rpg.mobai.life.CreatureAdventureConfig;
import dev.braritec.rpg.mobai.life.LoadedMobNavigation;
import dev.braritec.rpg.settlement.CivicBuildings;
import dev.braritec.rpg.settlement.CivicIdentity;
import dev.braritec.rpg.settlement.CivicResident;
import dev.braritec.rpg.settlement.CivicRuntime;
import dev.braritec.rpg.settlement.CivicSite;
import dev.braritec.rpg.settlement.CivicState;
import dev.braritec.rpg.settlement.diplomacy.DiplomacyService;
import dev.braritec.rpg.settlement.faction.FactionAffiliation;
import dev.braritec.rpg.settlement.faction.FactionCounter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BrewingStandBlock;
import net.minecraft.world.level.block.ComposterBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ColonyRuntime {
	/**
	 * Single permission callback consulted by every permission method here; callers pass build as
	 * true when they need the stricter building check.
	 */
	@FunctionalInterface public interface Boundary {
		boolean permits(ServerLevel level, BlockPos pos, UUID actor, boolean build);
	}
	/**
	 * Until boundary(...) installs a real callback, permits always returns false, so
	 * actorPermission, boundaryPermission and permitted all deny.
	 */
	private static Boundary boundary = (level, pos, actor, build) -> false;
	private ColonyRuntime(){}
	/**
	 * Keys get a fixed prefix, so text("authorized") resolves the translation key
	 * "colony.braritec_rpg.authorized".
	 */
	public static Component text(String id, Object... args){return Component.translatable("colony.braritec_rpg."+id,args);}
	public static void boundary(Boundary value){boundary=Objects.requireNonNull(value);}
	public static boolean actorPermission(ServerLevel level, BlockPos pos, UUID actor, boolean build){
		// The checks short-circuit left to right, so the boundary callback only sees a non-null
		// actor at a loaded position inside the world border.
		return actor!=null && level.hasChunkAt(pos) && level.getWorldBorder().isWithinBounds(pos) && boundary.permits(level,pos,actor,build);
	}
	/**
	 * expires is an overworld game time; residents is the snapshot taken when the entry was built.
	 */
	private record People(long expires, List<Villager> residents) {}
	/**
	 * Weak keys let unloaded levels be collected; each inner map is keyed by town key.
	 */
	private static final Map<ServerLevel,Map<String,People>> PEOPLE=new WeakHashMap<>();
	/**
	 * Must run when a server stops so caches, cursors, pending selections and generation queues do
	 * not carry into the next server; the selection and generation collections are not keyed by
	 * server, so they are emptied completely.
	 */
	public static void clear(MinecraftServer server){
		PEOPLE.keySet().removeIf(level->level.getServer()==server);WORLD_CURSOR.remove(server);
		NEXT_PLAN.remove(server);TOWN_CURSOR.keySet().removeIf(level->level.getServer()==server);ColonySurvey.clear(server);ColonyRecipes.clear(server);ColonyConfig.clear(server);CreatureAdventureConfig.clear(server);ColonyCommit.clear(server);ColonyProduction.clear(server);ColonyCommerce.clear(server);WeaverSensors.clear(server);AdventureFields.clear(server);SELECTION.clear();SELECTION_UNTIL.clear();
		GENERATED.clear();NEW_CHUNKS.clear();NEW_BEDS.clear();
	}
	/**
	 * Every colony timer reads the overworld clock, so towns in any dimension share one time base.
	 */
	public static long now(ServerLevel l){return l.getServer().overworld().getGameTime();}
	/**
	 * Returns the first non-retired store in the stores map's iteration order, falling back to the
	 * charter center when there are no stores or all are retired.
	 */
	public static BlockPos depot(ColonyTown t){return t.stores.values().stream().filter(s->!s.retired).map(s->s.pos).findFirst().orElse(t.charter.center());}
	/**
	 * Linear scan of all towns: the first charter in this dimension that contains the point wins,
	 * and null means no town.
	 */
	public static ColonyTown town(ServerLevel l,BlockPos p){return ColonyState.get(l.getServer()).towns.values().stream().filter(t->t.charter.dimension().equals(l.dimension().identifier().toString())&&t.charter.contains(p)).findFirst().orElse(null);}
	public static ColonyTown town(Villager v){
		if(!(v.level() instanceof ServerLevel l))return null;CivicIdentity id=CivicRuntime.identity(v);ColonyTown own=ColonyState.get(l.getServer()).town(id.origin());
		// A villager's own origin town wins if it lies in the villager's current dimension;
		// otherwise whichever charter contains its position is used, so a wanderer can resolve to
		// another town or to null.
		return own!=null&&own.charter.dimension().equals(l.dimension().identifier().toString())?own:town(l,v.blockPosition());
	}
	public static boolean boundaryPermission(ServerLevel l,BlockPos p,UUID actor,boolean build){return actor!=null&&l.hasChunkAt(p)&&l.getWorldBorder().isWithinBounds(p)&&boundary.permits(l,p,actor,build);}
	/**
	 * Natural towns also need the position's chunk recorded as "generation_chunk/<packed chunk>"
	 * with a positive value; for example x=37, z=-5 shifts to chunk (2,-1). The boundary is asked
	 * on behalf of the charter's actor, and city levels and dimensions whose path starts with
	 * "official_" are always refused.
	 */
	public static boolean permitted(ServerLevel l,ColonyTown t,BlockPos p,boolean build){return l.hasChunkAt(p)&&t.charter.contains(p)&&(!t.charter.origin().equals("natural")||t.number("generation_chunk/"+ChunkPos.pack(p.getX()>>4,p.getZ()>>4))>0)&&l.getWorldBorder().isWithinBounds(p)&&boundary.permits(l,p,t.charter.actor(),build)&&!CityProtection.city(l)&&!l.dimension().identifier().getPath().startsWith("official_");}
	public static boolean structural(ColonyTown t,BlockPos p){
		if(t.charter.excluded().contains(p)||t.strings.containsKey("owned/"+p.asLong()))return true;
		// Blocks near a registered private room count as structural.
		return t.strings.entrySet().stream().filter(e->e.getKey().startsWith("private_room/")).anyMatch(e->{
			// Each private-room entry stores its anchor as a packed long in the value, which is
			// decoded here.
			BlockPos a=BlockPos.of(Long.parseLong(e.getValue()));
			return Math.abs(a.getX()-p.getX())<=7&&Math.abs(a.getZ()-p.getZ())<=7&&Math.abs(a.getY()-p.getY())<=8;
		});
	}
	/**
	 * Merges two sources. The first is villagers in a box around the center (charter radius
	 * horizontally, 16 vertically) that have no origin or this town's origin. The second is up to
	 * 48 registered residents within 192 blocks of the center (36864 = 192²). Results are
	 * deduplicated by UUID, sorted by UUID string, capped at 48 and cached for 40 ticks.
	 */
	public static List<Villager> residents(ServerLevel l,ColonyTown t){
		Map<String,People> map=PEOPLE.computeIfAbsent(l,k->new HashMap<>());
		// Resident lists are cached for a short time per town.
		People old=map.get(t.charter.town());if(old!=null&&old.expires()>now(l))return old.residents().stream().filter(Entity::isAlive).toList();
		LinkedHashMap<UUID,Villager> observed=new LinkedHashMap<>();
		for(Villager resident:l.getEntitiesOfClass(Villager.class,new AABB(t.charter.center()).inflate(t.charter.radius(),16,t.charter.radius()),v->v.isAlive()&&(CivicRuntime.identity(v).origin().isEmpty()||CivicRuntime.identity(v).origin().equals(t.charter.town())))) observed.put(resident.getUUID(),resident);
		for(CivicResident known:CivicState.get(l.getServer()).residents(t.charter.town()).stream().limit(48).toList()) {
			// Registry ids that are not valid UUIDs make UUID.fromString throw
			// IllegalArgumentException, and that resident is skipped.
			try{if(l.getEntity(UUID.fromString(known.id())) instanceof Villager resident&&resident.isAlive()&&CivicRuntime.identity(resident).origin().equals(t.charter.town())&&resident.blockPosition().distSqr(t.charter.center())<=36864.0)observed.put(resident.getUUID(),resident);}catch(IllegalArgumentException ignored){}
		}
		List<Villager> found=observed.values().stream().sorted(Comparator.comparing(v->v.getUUID().toString())).limit(48).toList();
		// Bounds memory: once more than 1024 towns are cached for one level, that level's whole
		// cache is dropped instead of evicting single entries.
		if(map.size()>1024)map.clear();
		map.put(t.charter.town(),new People(now(l)+40,found));return found;
	}
	public static boolean mayManage(ServerPlayer p,String key){
		ColonyTown t=ColonyState.get(p.level().getServer()).town(key);
		// Requires the town, the platform hook's approval, charter ownership, a living
		// non-spectator player in the town's dimension within 64 blocks of the center (4096 =
		// 64²), and build permission at the center.
		return t!=null&&CivicRuntime.platform()!=null&&CivicRuntime.platform().authorized(p)&&t.charter.owner().equals(p.getUUID().toString())&&p.isAlive()&&!p.isSpectator()&&p.level().dimension().identifier().toString().equals(t.charter.dimension())&&p.blockPosition().distSqr(t.charter.center())<=4096&&CivicRuntime.allowed(p,t.charter.center(),true);
	}
	public static void open(ServerPlayer p,String key){
		// With no key, the player's position picks the town, falling back to the civic key for
		// that spot so an unregistered area still opens a menu.
		if(key==null||key.isEmpty()){ColonyTown t=town(p.level(),p.blockPosition());key=t==null?CivicRuntime.townKey(p.level(),p.blockPosition()):t.charter.town();}ColonyMenu.open(p,key,null);
	}
	public static void openBell(ServerPlayer p,BlockPos bell){
		if(!p.level().getBlockState(bell).is(Blocks.BELL)||!p.isWithinBlockInteractionRange(bell,0)||!CivicRuntime.allowed(p,bell,false))return;
		String key=CivicRuntime.townKey(p.level(),bell);CivicSite center=CivicState.get(p.level().getServer()).town(key);
		if(center==null){p.sendOverlayMessage(text("need_registration",Component.translatable("civic.braritec_rpg.deed.town")));return;}
		// Only the exact bell registered as the town center opens the menu; any other bell reports
		// where the registered one is.
		if(!center.pos().equals(bell)){p.sendOverlayMessage(text("registered_bell",center.pos().toShortString()));return;}
		ColonyMenu.open(p,key,null);
	}
	/**
	 * Main hand only. Held items are tried in a fixed order: diplomacy map, sneaking with a
	 * household book, cargo items, then the excavation book. False, which lets normal interaction
	 * proceed, is returned only when none match. With the excavation book, a failed range (6
	 * blocks), sight or permission check still returns true, so the click is consumed without
	 * opening a menu.
	 */
	public static boolean interact(ServerPlayer p,Villager v,InteractionHand hand){
		if(hand!=InteractionHand.MAIN_HAND)return false;
		if(DiplomacyService.map(p.getMainHandItem())&&DiplomacyService.introduce(p,v))return true;
		if(p.isShiftKeyDown()&&p.getMainHandItem().getItem() instanceof HouseholdBookItem){HouseholdService.open(p,null,v);return true;}
		if(p.getMainHandItem().getItem() instanceof CargoItem||p.getMainHandItem().getItem() instanceof CargoWrapItem){CargoService.openMerchant(p,v);return true;}
		if(!ExcavationService.book(p.getMainHandItem()))return false;
		if(!v.isAlive()||v.level()!=p.level()||p.distanceToSqr(v)>36||!p.hasLineOfSight(v)||!CivicRuntime.allowed(p,v.blockPosition(),false))return true;
		ColonyTown t=town(v);ColonyMenu.open(p,t==null?CivicRuntime.townKey(p.level(),v.blockPosition()):t.charter.town(),v);return true;
	}
	/**
	 * Pending selection per player, stored as "<town>/<operation>"; SELECTION_UNTIL holds its
	 * expiry game time, and the two maps are always written and cleared together.
	 */
	private static final Map<UUID,String> SELECTION=new HashMap<>();
	private static final Map<UUID,Long> SELECTION_UNTIL=new HashMap<>();
	public static void markSelection(ServerPlayer p,String town,String operation){
		if(!mayManage(p,town))return;
		// The selection lasts 1200 ticks, and closing the container lets the next click land in
		// the world.
		SELECTION.put(p.getUUID(),town+"/"+operation);SELECTION_UNTIL.put(p.getUUID(),now(p.level())+1200);p.closeContainer();p.sendOverlayMessage(text("select_"+operation));
	}
	public static InteractionResult selection(ServerPlayer p,InteractionHand hand,BlockPos point){
		// PASS leaves the click to normal handling when nothing is pending or the off hand is
		// used.
		String request=SELECTION.get(p.getUUID());if(request==null||hand!=InteractionHand.MAIN_HAND)return InteractionResult.PASS;
		// An expired selection is cleared on first use and the click passes through.
		if(SELECTION_UNTIL.getOrDefault(p.getUUID(),0L)<now(p.level())){SELECTION.remove(p.getUUID());SELECTION_UNTIL.remove(p.getUUID());return InteractionResult.PASS;}
		// Splitting at the last slash keeps town keys that themselves contain slashes intact.
		int slash=request.lastIndexOf('/');String key=request.substring(0,slash),kind=request.substring(slash+1);
		if(!mayManage(p,key)||!CivicRuntime.allowed(p,point,true)||point.distToCenterSqr(p.position())>36)return InteractionResult.FAIL;
		// The point must lie within the charter's square radius around the center; any FAIL leaves
		// the selection pending until it expires.
		ColonyTown t=ColonyState.get(p.level().getServer()).town(key);if(Math.abs(point.getX()-t.charter.center().getX())>t.charter.radius()||Math.abs(point.getZ()-t.charter.center().getZ())>t.charter.radius())return InteractionResult.FAIL;
		// "quarry" only records the point; "store" adopts a depot the player owns through a
		// commit; "station" accepts a ferment jar only if the player owns it and it is operable,
		// otherwise any block from the fixed list of work blocks.
		if(kind.equals("quarry"))t.charter=t.charter.quarry(point);
		else if(kind.equals("store")){
			if(!(p.level().getBlockEntity(point) instanceof ColonyDepotEntity be)||!be.owner.equals(p.getUUID().toString()))return InteractionResult.FAIL;
			if(!adopt(p.level(),t,ColonyCommit.copy(p.level(),t),be))return InteractionResult.FAIL;
		}else if(kind.equals("station")){
			if(p.level().getBlockEntity(point) instanceof FermentEntity jar&&(!p.getUUID().equals(jar.owner)||!jar.operationAllowed()))return InteractionResult.FAIL;
			BlockState state=p.level().getBlockState(point);
			if(!MasterWork.stationState(state)&&!IndustryCatalog.isTable(state)&&!(state.getBlock() instanceof AbstractFurnaceBlock)&&!(state.getBlock() instanceof BrewingStandBlock)&&!(state.getBlock() instanceof ComposterBlock)&&!state.is(Blocks.LECTERN)&&!state.is(Blocks.STONECUTTER)&&!state.is(Blocks.LOOM)&&!(p.level().getBlockEntity(point) instanceof LinkedMachineEntity)&&!(p.level().getBlockEntity(point) instanceof ElectricBlockEntity)&&!(p.level().getBlockEntity(point) instanceof FermentEntity))return InteractionResult.FAIL;
			// The station's block state is saved next to its position, and survey data is cleared
			// server-wide so later planning sees the new station.
			t.charter=t.charter.include(point);t.strings.put("station/"+point.asLong(),ColonyBlocks.encode(state));ColonySurvey.clear(p.level().getServer());
		}else return InteractionResult.FAIL;
		// Only a successful branch marks state dirty and consumes the selection.
		ColonyState.get(p.level().getServer()).setDirty();SELECTION.remove(p.getUUID());SELECTION_UNTIL.remove(p.getUUID());p.sendOverlayMessage(text("authorized"));return InteractionResult.SUCCESS;
	}
	/**
	 * Needs a civic town center owned by the player, build permission there, no pending commit,
	 * and no already-enabled colony. It creates a "founded" charter with the configured radius if
	 * none exists, enables a copy, registers every HOUSE site as a private room, and binds the
	 * nearest depot through adopt.
	 */
	public static boolean authorize(ServerPlayer p,String key){
		CivicSite center=CivicState.get(p.level().getServer()).town(key);
		if(center==null||!center.owner().equals(p.getUUID().toString())||!CivicRuntime.allowed(p,center.pos(),true)||ColonyCommit.locked(p.level().getServer(),key))return false;
		ColonyState state=ColonyState.get(p.level().getServer());ColonyTown old=state.town(key);if(old!=null&&old.charter.enabled())return false;
		// Pick the nearest unbound depot owned by the player around the town center.
		ColonyDepotEntity selected=null;double nearest=Double.MAX_VALUE;
		// Scans a box from -8..8 horizontally and -2..3 vertically around the center; on equal
		// distance the first depot found is kept.
		for(BlockPos q:BlockPos.betweenClosed(center.pos().offset(-8,-2,-8),center.pos().offset(8,3,8)))if(p.level().hasChunkAt(q)&&p.level().getBlockEntity(q) instanceof ColonyDepotEntity depot&&depot.owner.equals(p.getUUID().toString())&&depot.town.isEmpty()&&CivicRuntime.allowed(p,q,false)){double d=q.distSqr(center.pos());if(d<nearest){nearest=d;selected=depot;}}
		if(selected==null){p.sendOverlayMessage(text("need_depot"));return false;}
		// The new town is added to state before adoption, so a later call finds it as old and
		// reuses it.
		if(old==null){old=new ColonyTown(new ColonyCharter(key,p.level().dimension().identifier().toString(),center.pos(),p.getUUID().toString(),"founded",false,ColonyConfig.get(p.level().getServer()).radius(),"supply",ColonyCharter.ACTIVITIES,List.of(),BlockPos.ZERO,List.of(),Map.of(),now(p.level())));if(!state.add(old))return false;}
		ColonyTown after=ColonyCommit.copy(p.level(),old);after.charter=after.charter.enabled(true).owner(p.getUUID().toString());
		for(CivicSite site:CivicState.get(p.level().getServer()).sites(key))if(site.kind()==CivicSite.Kind.HOUSE)after.strings.put("private_room/"+site.pos().asLong(),Long.toString(site.pos().asLong()));
		after.numbers.put("authorized_by_player",1L);if(!adopt(p.level(),old,after,selected))return false;p.sendOverlayMessage(text("authorized"));return true;
	}
	/**
	 * Refuses a depot already bound to a town and a town that already has 8 stores. It copies the
	 * depot's 27 slots into a new store on the after copy and adds the position to the charter's
	 * stores and included blocks. It then asks ColonyCommit to apply one inventory change that
	 * empties the depot, and begin's result decides success.
	 */
	public static boolean adopt(ServerLevel level,ColonyTown old,ColonyTown after,ColonyDepotEntity depot){
		if(!depot.town.isEmpty()||after.stores.size()>=8)return false;
		List<ItemStack> before=ColonyCommit.contents(depot);ColonyStore store=new ColonyStore(depot.binding,depot.getBlockPos());for(int slot=0;slot<27;slot++)store.items.set(slot,before.get(slot).copy());after.stores.put(store.id,store);
		ArrayList<BlockPos> positions=new ArrayList<>(after.charter.stores());if(!positions.contains(store.pos))positions.add(store.pos);after.charter=after.charter.stores(positions).include(store.pos);
		List<ItemStack> empty=IntStream.range(0,27).mapToObj(i->ItemStack.EMPTY).toList();
		return ColonyCommit.begin(level,old,after,List.of(),List.of(new ColonyCommit.InventoryChange(store.pos,depot.getBlockState(),before,empty)),List.of());
	}
	public static InteractionResult selectionEntity(ServerPlayer p,Entity animal,InteractionHand hand){
		// Only "/animal" requests are handled here; anything else passes to block selection or
		// normal use.
		String request=SELECTION.get(p.getUUID());if(request==null||!request.endsWith("/animal")||hand!=InteractionHand.MAIN_HAND)return InteractionResult.PASS;
		if(SELECTION_UNTIL.getOrDefault(p.getUUID(),0L)<now(p.level())){SELECTION.remove(p.getUUID());SELECTION_UNTIL.remove(p.getUUID());return InteractionResult.PASS;}
		// Dropping the last 7 characters removes "/animal" and leaves the town key.
		String key=request.substring(0,request.length()-7);ColonyTown t=ColonyState.get(p.level().getServer()).town(key);
		// The sheep must be alive, adult, unleashed, inside the charter, within 6 blocks, in sight
		// and at a permitted position.
		if(t==null||!mayManage(p,key)||!(animal instanceof Sheep sheep)||!sheep.isAlive()||sheep.isBaby()||sheep.isLeashed()||!t.charter.contains(sheep.blockPosition())||p.distanceToSqr(sheep)>36||!p.hasLineOfSight(sheep)||!CivicRuntime.allowed(p,sheep.blockPosition(),false))return InteractionResult.FAIL;
		UUID keeper=HusbandryData.of(sheep).keeper;
		// A sheep kept by another player is refused; one with no keeper is accepted.
		if(keeper!=null&&!keeper.equals(p.getUUID()))return InteractionResult.FAIL;
		t.strings.put("animal/"+sheep.getUUID(),"sheep");ColonyState.get(p.level().getServer()).setDirty();SELECTION.remove(p.getUUID());SELECTION_UNTIL.remove(p.getUUID());
		p.sendOverlayMessage(text("animal_authorized",sheep.getDisplayName()));return InteractionResult.SUCCESS;
	}
	public static boolean stewardship(ServerPlayer p,String key){
		ColonyState state=ColonyState.get(p.level().getServer());ColonyTown t=state.town(key);
		// Only a natural town whose owner is the fixed value compared here can be claimed, by a
		// player within 8 blocks of its center who may build there.
		if(t==null||!t.charter.origin().equals("natural")||!t.charter.owner().equals("00000000-0000-0000-0000-000000000000")||!p.level().dimension().identifier().toString().equals(t.charter.dimension())||p.distanceToSqr(Vec3.atCenterOf(t.charter.center()))>64||!CivicRuntime.allowed(p,t.charter.center(),true))return false;
		t.charter=t.charter.owner(p.getUUID().toString());CivicState civic=CivicState.get(p.level().getServer());
		// Sites are copied first because removeSite and addSite change the collection being
		// walked; matching sites are re-added with the player as owner.
		for(CivicSite site:List.copyOf(civic.sites(key)))if(site.owner().equals("00000000-0000-0000-0000-000000000000")){civic.removeSite(site);civic.addSite(new CivicSite(site.town(),site.kind(),site.pos(),p.getUUID().toString()));}
		// Only depots in loaded chunks get the new owner; unloaded ones keep their stored owner.
		for(ColonyStore store:t.stores.values())if(p.level().hasChunkAt(store.pos)&&p.level().getBlockEntity(store.pos) instanceof ColonyDepotEntity be){be.owner=p.getUUID().toString();be.setChanged();}
		state.setDirty();return true;
	}
	public static void removedDepot(ServerLevel l,BlockPos p){
		// A store at this position is retired only if all its recorded items are empty; a store
		// still holding items stays active.
		for(ColonyTown t:ColonyState.get(l.getServer()).towns.values())for(ColonyStore store:t.stores.values())if(store.pos.equals(p)&&store.items.stream().allMatch(ItemStack::isEmpty)){store.retired=true;ColonyState.get(l.getServer()).setDirty();}
	}
	public static void manualBlock(ServerPlayer p,BlockPos pos){
		CivicBuildings.invalidate(p.level());ColonyTown t=town(p.level(),pos);if(t==null)return;
		// Records the position as excluded. Once 4096 exclusions exist, a new position instead
		// disables the charter and sets "recovery_blocked". Either way any "owned/" entry for it
		// is removed and civic caches are invalidated.
		if(t.charter.excluded().size()>=4096&&!t.charter.excluded().contains(pos)){t.charter=t.charter.enabled(false);t.strings.put("recovery_blocked","private_registry_full");}else t.charter=t.charter.exclude(pos);t.strings.remove("owned/"+pos.asLong());ColonyState.get(p.level().getServer()).setDirty();CivicRuntime.invalidate(p.level());
	}
	public static BlockPos station(ServerLevel l,ColonyTown t,String activity){
		// Picks among recorded stations that are permitted, finished and still a table, preferring
		// the highest tier, then the lowest packed position; substring(8) strips "station/".
		// Returns null when none qualify.
		return t.strings.keySet().stream().filter(s->s.startsWith("station/")).map(s->BlockPos.of(Long.parseLong(s.substring(8)))).filter(q->permitted(l,t,q,false)&&!ColonyConstruction.unfinishedStation(t,q)&&IndustryCatalog.isTable(l.getBlockState(q))).sorted(Comparator.<BlockPos>comparingInt(q->IndustryCatalog.tier(l.getBlockState(q))).reversed().thenComparingLong(BlockPos::asLong)).findFirst().orElse(null);
	}
	private static final Map<MinecraftServer,Integer> WORLD_CURSOR=new WeakHashMap<>();
	private static final Map<MinecraftServer,Long> NEXT_PLAN=new WeakHashMap<>();
	private static final Map<ServerLevel,Integer> TOWN_CURSOR=new WeakHashMap<>();
	public static void tick(MinecraftServer server){
		// Commerce and commits advance on every call; everything after this stops while colonies
		// are disabled.
		ColonyCommerce.tick(server);ColonyCommit.tick(server);if(!ColonyConfig.get(server).enabled())return;ColonyConfig config=ColonyConfig.get(server);
		// Planning is throttled: with planningTicks 20, a pass at clock 100 sets the next one for
		// 120, and calls in between return here.
		long clock=server.overworld().getGameTime();if(NEXT_PLAN.getOrDefault(server,0L)>clock)return;NEXT_PLAN.put(server,clock+config.planningTicks());ColonyFoundations.generated(server,config);
		// Civic towns that have no colony record yet are given one through the legacy path.
		for(CivicSite site:CivicState.get(server).towns()) if(ColonyState.get(server).town(site.town())==null)ColonyFoundations.legacy(server,site,config);
		Set<String> dimensions=ColonyState.get(server).towns.values().stream().filter(t->t.charter.enabled()).map(t->t.charter.dimension()).collect(Collectors.toSet());
		ArrayList<ServerLevel> levels=new ArrayList<>();server.getAllLevels().forEach(l->{if(dimensions.contains(l.dimension().identifier().toString()))levels.add(l);});if(levels.isEmpty())return;
		// Round-robin over worlds and towns so each tick plans only a bounded number of colonies.
		int from=WORLD_CURSOR.getOrDefault(server,0);WORLD_CURSOR.put(server,(from+config.worldsPerTick())%levels.size());
		// With 3 levels and worldsPerTick 2, cursor 0 visits levels 0 and 1 and stores 2; the next
		// pass visits 2 and 0 and stores 1.
		for(int i=0;i<Math.min(config.worldsPerTick(),levels.size());i++){
			ServerLevel l=levels.get((from+i)%levels.size());List<ColonyTown> towns=ColonyState.get(server).towns.values().stream().filter(t->t.charter.enabled()&&t.charter.dimension().equals(l.dimension().identifier().toString())&&l.hasChunkAt(t.charter.center())).toList();
			// Each level has its own town cursor, wrapped by the current town count, so a change
			// in town count only shifts where the next pass starts.
			if(towns.isEmpty())continue;int start=TOWN_CURSOR.getOrDefault(l,0);TOWN_CURSOR.put(l,(start+config.coloniesPerWorld())%towns.size());
			for(int j=0;j<Math.min(config.coloniesPerWorld(),towns.size());j++){
				ColonyTown t=towns.get((start+j)%towns.size());
				// Towns with a blocked ledger, a pending commit or commerce lock, an unpermitted
				// center or incoherent state are skipped for this pass.
				if(ColonyCommit.ledgerBlocked(t)||ColonyCommit.locked(server,t.charter.town())||ColonyCommerce.locked(server,t.charter.town())||!permitted(l,t,t.charter.center(),false)||!ColonyCommit.coherent(l,t,List.of()))continue;
				long begin=System.nanoTime();
				// A faction adoption or counter event uses up the town's turn; such towns are left
				// out of the timing metrics.
				if(FactionAffiliation.adoptNatural(l,t)||FactionCounter.natural(l,t))continue;
				ColonyFoundations.enroll(l,t,config);
				// Order matters: recovery settles leftover work before planning, then needs and
				// social state are updated. Only towns that reach this point add to plans and
				// timing.
				ColonyExecution.recover(l,t,config);ColonyPlanner.plan(l,t,config);ColonyNeeds.observe(l,t);ColonySocial.tick(l,t,config);long elapsed=System.nanoTime()-begin;plans++;planNanos+=elapsed;maxPlanNanos=Math.max(maxPlanNanos,elapsed);
			}
		}
	}
	/**
	 * Returns true when colony logic controls the villager this tick. Ram and defense routines
	 * take priority at any time. From 12500 in the 24000-tick day the villager is left to vanilla
	 * behaviour; before that, rest, meals and then work are tried.
	 */
	public static boolean duty(Villager v,ServerLevel l){
		ColonyTown t=town(v);if(t==null||!t.charter.enabled()||!ColonyConfig.get(l.getServer()).enabled()||v.isBaby()||v.isSleeping()||v.getTradingPlayer()!=null)return false;
		// Locked towns freeze their villagers in place rather than releasing them to vanilla
		// behaviour.
		if(ColonyCommit.ledgerBlocked(t)||ColonyCommit.locked(l.getServer(),t.charter.town())||ColonyCommerce.locked(l.getServer(),t.charter.town())){v.getNavigation().stop();return true;}
		if(RamHelpers.routine(v,l,t))return true;
		if(ColonyDefense.routine(v,l,t))return true;
		long day=Math.floorMod(l.getDefaultClockTime(),24000);if(day>=12500)return false;if(ColonyMedicine.rest(v,l,t))return true;
		if(ColonySocial.mealDuty(v,l,t,ColonyConfig.get(l.getServer())))return true;
		// A work step runs on one tick in ten per villager, offset by entity id so villagers
		// spread out; between steps the result says whether the villager still holds work.
		if(Math.floorMod(v.tickCount+v.getId(),10)==0){workSteps++;ColonyExecution.step(l,t,v,ColonyConfig.get(l.getServer()));}return ColonyExecution.working(t,v);
	}
	/**
	 * Counters for metrics(); clear does not reset them, so they keep accumulating for as long as
	 * the process runs.
	 */
	private static long workSteps,planNanos,maxPlanNanos,pathRequests;
	private static long plans;
	/**
	 * Counts the request, lets ColonyDoors prepare doors when the villager has a town, enables
	 * door opening and moves at speed 0.65.
	 */
	public static boolean navigate(Villager v,BlockPos target){pathRequests++;ColonyTown town=town(v);if(town!=null&&v.level() instanceof ServerLevel level)ColonyDoors.approach(v,level,town);v.getNavigation().setCanOpenDoors(true);return LoadedMobNavigation.moveExact(v,target,0.65);}
	/**
	 * Releases whatever work the villager held in its town, tagged "worker_lost", so it can be
	 * reassigned.
	 */
	public static void workerLost(Villager v){if(v.level() instanceof ServerLevel l&&town(v)!=null)ColonyExecution.release(l,town(v),v.getUUID().toString(),v.blockPosition(),"worker_lost");}
	public static Map<String,Long> metrics(){return Map.of("plans",plans,"workSteps",workSteps,"planNanos",planNanos,"maxPlanNanos",maxPlanNanos,"pathRequests",pathRequests);}
	public record Generated(String dimension,BlockPos center,BlockPos min,BlockPos max){}
	/**
	 * Concurrent so it can be filled and drained from different threads; capped at 256, with
	 * further reports dropped.
	 */
	private static final ConcurrentLinkedQueue<Generated> GENERATED=new ConcurrentLinkedQueue<>();
	public static void generated(String dimension,BlockPos center,BlockPos min,BlockPos max){if(GENERATED.size()<256)GENERATED.add(new Generated(dimension,center.immutable(),min.immutable(),max.immutable()));}
	public static Generated pollGenerated(){return GENERATED.poll();}
	private static final ConcurrentMap<String,Set<Long>> NEW_CHUNKS=new ConcurrentHashMap<>();
	private static final ConcurrentMap<String,Set<BlockPos>> NEW_BEDS=new ConcurrentHashMap<>();
	/**
	 * The key ignores y, so dimension "d" with min (-64, y, 128) becomes "d@-64,128".
	 */
	public static String generationKey(String dimension,BlockPos min){return dimension+"@"+min.getX()+","+min.getZ();}
	/**
	 * Holds at most 256 keys and 128 chunks per key. Beds are added a whole batch at a time while
	 * the set is under 128, so one batch can push it past that size.
	 */
	public static void generatedChunk(String dimension,BlockPos min,ChunkPos chunk,Set<BlockPos> beds){
		String key=generationKey(dimension,min);if(NEW_CHUNKS.size()>=256&&!NEW_CHUNKS.containsKey(key))return;
		Set<Long> chunks=NEW_CHUNKS.computeIfAbsent(key,k->ConcurrentHashMap.newKeySet());if(chunks.size()<128)chunks.add(chunk.pack());
		Set<BlockPos> homes=NEW_BEDS.computeIfAbsent(key,k->ConcurrentHashMap.newKeySet());if(homes.size()<128)homes.addAll(beds);
	}
	/**
	 * Returns an immutable snapshot, so callers never see later additions.
	 */
	public static Set<Long> generatedChunks(String key){return Set.copyOf(NEW_CHUNKS.getOrDefault(key,Set.of()));}
	public static Set<BlockPos> generatedBeds(String key){return Set.copyOf(NEW_BEDS.getOrDefault(key,Set.of()));}
}
