/*
 * Runs the acoustic investigation. Players open the desk menu or record clues by using items on
 * blocks. They then start a timed session at a sculk sensor, which advances through game events
 * reaching that sensor or through per-tick replay. Sessions live only in memory, one per player,
 * while findings go into the player's EchoState folio. start creates a session, received and tick
 * feed it, and cancel, timeout, a failed check or a finished case remove it.
 */
package dev.braritec.rpg.industry.echo;

import dev.braritec.rpg.industry.archaeology.ExcavationService;
import dev.braritec.rpg.industry.art.ArtService;
import dev.braritec.rpg.industry.botany.BotanyInteractions;
import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.pets.PetService;
import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionEvidence;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CalibratedSculkSensorBlock;
import net.minecraft.world.level.block.SculkSensorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.BlockHitResult;

public final class EchoService {
	public static final class Session {
		/**
		 * stage counts matched steps in mode 1 or sounds played in mode 3; lastTick keeps tick
		 * from running twice in one game tick.
		 */
		public final ServerLevel level; public final BlockPos sensor; public final int mode; public final long started; public int stage; public long lastTick=Long.MIN_VALUE;
		Session(ServerPlayer p,BlockPos q,int m){level=p.level();sensor=q.immutable();mode=m;started=level.getGameTime();}
	}
	/**
	 * Weak keys drop an entry once its player object is no longer referenced; start replaces any
	 * earlier session of the same player.
	 */
	private static final Map<ServerPlayer,Session> ACTIVE=new WeakHashMap<>();
	// Order of sample kinds to reproduce: projectile landing, block activation, step.
	private static final int[] SEQUENCE={1,2,0};
	public static MutableComponent text(String key,Object...args){return Component.translatable("echo.braritec_rpg."+key,args);}
	public static EchoState state(ServerPlayer p){return EchoState.get(p.level().getServer());}
	public static EchoState.Folio folio(ServerPlayer p){return state(p).get(p.getUUID());}
	public static Session session(ServerPlayer p){return ACTIVE.get(p);}
	/**
	 * Calibrated sensors also pass, since CalibratedSculkSensorBlock extends SculkSensorBlock.
	 */
	public static boolean sensor(ServerLevel l,BlockPos q){return l.getBlockState(q).getBlock() instanceof SculkSensorBlock;}
	/**
	 * 64 is a squared distance, so the player must be within 8 blocks of the block centre.
	 */
	public static boolean access(ServerPlayer p,BlockPos q){return q.distToCenterSqr(p.position())<=64.0D&&PetService.access(p,q);}
	/**
	 * Callers test isValid() on the result before using it.
	 */
	public static StructureStart city(ServerLevel l,BlockPos q){return l.structureManager().getStructureWithPieceAt(q,h->h.is(ResourceKey.create(Registries.STRUCTURE,Identifier.withDefaultNamespace("ancient_city"))));}
	public static boolean field(ServerLevel l,BlockPos q){return l.hasChunkAt(q)&&l.dimension()==Level.OVERWORLD&&(l.getBiome(q).is(Identifier.withDefaultNamespace("deep_dark"))||city(l,q).isValid());}
	/**
	 * Once any case is solved the field requirement no longer applies, so a sensor elsewhere can
	 * also serve as a desk.
	 */
	public static boolean desk(ServerPlayer p,BlockPos q){return access(p,q)&&sensor(p.level(),q)&&(field(p.level(),q)||folio(p).solved()!=0);}
	/**
	 * Off-hand use is ignored; null means neither the desk menu nor a spyglass observation
	 * applied.
	 */
	public static InteractionResult block(ServerPlayer p,ItemStack stack,InteractionHand hand,BlockHitResult hit){if(hand!=InteractionHand.MAIN_HAND)return null;BlockPos q=hit.getBlockPos();if(p.isShiftKeyDown()&&ExcavationService.book(stack)&&desk(p,q)){p.openMenu(new SimpleMenuProvider((id,inv,who)->new EchoMenu(id,inv,p,q),text("title")));return InteractionResult.SUCCESS;}if(stack.is(Items.SPYGLASS)&&observe(p,q))return InteractionResult.SUCCESS;return null;}
	/**
	 * Clue bits: catalyst 1, shrieker 2, wool or carpet 4, reinforced deepslate inside a valid
	 * ancient city 8. Bit 8 also stores that city's packed bounding-box centre. The message uses
	 * the bit index, so bit 8 sends clue.3.
	 */
	public static boolean observe(ServerPlayer p,BlockPos q){if(!access(p,q)||!field(p.level(),q))return false;BlockState b=p.level().getBlockState(q);int bit=0;long city=folio(p).city();if(b.is(Blocks.SCULK_CATALYST))bit=1;else if(b.is(Blocks.SCULK_SHRIEKER))bit=2;else if(b.is(BlockTags.WOOL)||b.is(BlockTags.WOOL_CARPETS))bit=4;else if(b.is(Blocks.REINFORCED_DEEPSLATE)){var c=city(p.level(),q);if(c.isValid()){bit=8;city=c.getBoundingBox().getCenter().asLong();}}if(bit==0)return false;ProfessionEvidence.completed(p,Profession.INVESTIGATION,"acoustic_clue",city+":"+bit,8);state(p).put(p.getUUID(),folio(p).clue(bit,city));p.sendSystemMessage(text("clue."+Integer.numberOfTrailingZeros(bit)));return true;}
	/**
	 * True only when clue bit 8 is set and q lies in the same city whose centre was stored then.
	 */
	public static boolean studiedCity(ServerPlayer p,BlockPos q){if(!field(p.level(),q)||(folio(p).clues()&8)==0)return false;var c=city(p.level(),q);return c.isValid()&&c.getBoundingBox().getCenter().asLong()==folio(p).city();}
	/**
	 * Reads the signal from the block behind the sensor's facing; -1 means the block is not a
	 * calibrated sensor.
	 */
	public static int calibration(ServerLevel l,BlockPos q){BlockState b=l.getBlockState(q);if(!b.is(Blocks.CALIBRATED_SCULK_SENSOR))return -1;Direction back=b.getValue(CalibratedSculkSensorBlock.FACING).getOpposite();return l.getSignal(q.relative(back),back);}    
	/**
	 * Mode 1 needs all four clues (15), all three sample kinds (7) and the studied city. Mode 2
	 * needs case bit 1, the studied city and calibration 10. Mode 3 needs only case bit 1.
	 */
	public static boolean start(ServerPlayer p,BlockPos q,int mode){if(!desk(p,q)||mode<0||mode>3)return false;var f=folio(p);boolean allowed=switch(mode){case 0->field(p.level(),q);case 1->f.clues()==15&&f.traces()==7&&studiedCity(p,q);case 2->(f.solved()&1)!=0&&studiedCity(p,q)&&calibration(p.level(),q)==10;default->(f.solved()&1)!=0;};if(!allowed){p.sendSystemMessage(text("requires."+mode));return false;}ACTIVE.put(p,new Session(p,q,mode));p.sendSystemMessage(text("instructions."+mode));return true;}
	public static void cancel(ServerPlayer p){if(ACTIVE.remove(p)!=null)p.sendSystemMessage(text("ended"));}
	/**
	 * Within 20 blocks (400 squared) of the sensor, and at most 2400 ticks, two minutes, after
	 * start.
	 */
	private static boolean valid(ServerPlayer p,Session s){return p.level()==s.level&&!p.hasDisconnected()&&p.isAlive()&&s.sensor.distToCenterSqr(p.position())<=400.0D&&PetService.access(p,s.sensor)&&sensor(s.level,s.sensor)&&(s.mode==3?folio(p).solved()!=0:field(s.level,s.sensor))&&s.level.getGameTime()-s.started<=2400L;}
	/**
	 * Returns -1 for any event other than step, projectile landing or block activation.
	 */
	public static int kind(Holder<GameEvent> event){return event.is(GameEvent.STEP.key())?0:event.is(GameEvent.PROJECTILE_LAND.key())?1:event.is(GameEvent.BLOCK_ACTIVATE.key())?2:-1;}
	/**
	 * In mode 0 Folio.sample returns the same instance for a kind already held, so the identity
	 * test skips saving duplicates. In mode 1 any mismatch, including kind -1, resets stage to
	 * zero, so only landing, activation, step in a row solves. Mode 2 solves on a block activation
	 * while calibration reads 10.
	 */
	public static void received(ServerLevel l,BlockPos q,BlockPos source,Holder<GameEvent> event,Entity actor,Entity projectileOwner){ServerPlayer p=actor instanceof ServerPlayer who?who:projectileOwner instanceof ServerPlayer shooter?shooter:null;if(p==null)return;Session s=ACTIVE.get(p);if(s==null||s.mode==3||s.level!=l||!s.sensor.equals(q)||!valid(p,s))return;int kind=kind(event);if(s.mode==0){if(kind<0)return;var old=folio(p);var next=old.sample(new EchoState.Sample(kind,l.dimension().identifier().toString(),q.asLong(),source.asLong()));if(next!=old){state(p).put(p.getUUID(),next);p.sendSystemMessage(text("recorded",text("sample."+kind)));}return;}if(!studiedCity(p,q)){cancel(p);return;}if(s.mode==1){if(kind!=SEQUENCE[s.stage]){s.stage=0;p.sendSystemMessage(text("wrong"));return;}s.stage++;p.sendSystemMessage(text("step",s.stage,3));if(s.stage==3){state(p).put(p.getUUID(),folio(p).solve(1));ProfessionEvidence.completed(p,Profession.INVESTIGATION,"echo_case",folio(p).city()+":1",60);ACTIVE.remove(p);p.sendSystemMessage(text("solved.0"));}return;}if(kind==2&&calibration(l,q)==10){state(p).put(p.getUUID(),folio(p).solve(2));ProfessionEvidence.completed(p,Profession.INVESTIGATION,"echo_case",folio(p).city()+":2",60);ACTIVE.remove(p);p.sendSystemMessage(text("solved.1"));}}
	/**
	 * Replay plays the sound for stage n once age reaches n*20, that is at 0, 20 and 40 ticks, to
	 * this player only. Other modes show the seconds left: age 100 gives (2400-100)/20 = 115.
	 */
	public static void tick(ServerPlayer p){Session s=ACTIVE.get(p);if(s==null)return;long now=p.level().getGameTime();if(s.lastTick==now)return;s.lastTick=now;if(!valid(p,s)){cancel(p);return;}long age=now-s.started;if(s.mode==3){if(age>=s.stage*20&&s.stage<3){int k=SEQUENCE[s.stage++];SoundEvent sound=new SoundEvent[]{SoundEvents.STONE_STEP,SoundEvents.ARROW_HIT,SoundEvents.STONE_BUTTON_CLICK_ON}[k];p.connection.send(new ClientboundSoundPacket(Holder.direct(sound),SoundSource.RECORDS,p.getX(),p.getY(),p.getZ(),0.7F,1.0F,now));p.sendOverlayMessage(text("replay_step",text("sample."+k)));}if(s.stage==3)ACTIVE.remove(p);return;}if(now%20L==0L)p.sendOverlayMessage(text("status",text("mode."+s.mode),(2400L-age)/20L));}
	/**
	 * Lists the intro, each known clue, each sample with its sensor position and each solved
	 * case's interpretation, then splits the text into pages.
	 */
	public static ItemStack archive(ServerPlayer p){var f=folio(p);StringBuilder body=new StringBuilder(LibraryDocuments.plain(p,text("archive_intro")));for(int i=0;i<4;i++)if((f.clues()&1<<i)!=0)body.append("\n\n").append(LibraryDocuments.plain(p,text("clue."+i)));for(var s:f.samples()){BlockPos q=BlockPos.of(s.sensor());body.append("\n\n").append(LibraryDocuments.plain(p,text("sample."+s.kind()))).append("\n").append(q.toShortString());}for(int i=0;i<2;i++)if((f.solved()&1<<i)!=0)body.append("\n\n").append(LibraryDocuments.plain(p,text("interpretation."+i)));return LibraryDocuments.book(LibraryDocuments.plain(p,text("archive")),p.getName().getString(),LibraryDocuments.pages(body.toString()),0);}
	/**
	 * Short-circuiting means one book is paid only after the desk and case-1 checks pass, and the
	 * archive is given only after payment succeeds.
	 */
	public static boolean copy(ServerPlayer p,BlockPos q){if(desk(p,q)&&(folio(p).solved()&1)!=0&&ArtService.payBlank(p,Map.of(Items.BOOK,1))){BotanyInteractions.give(p,archive(p));return true;}return false;}        
	/**
	 * Both cases solved shows done, case 1 alone points to mode 2, full clues and samples point to
	 * mode 1, and anything else gives the field hint.
	 */
	public static Component journal(ServerPlayer p){var f=folio(p);return text("journal",Integer.bitCount(f.clues()),Integer.bitCount(f.traces()),Integer.bitCount(f.solved())).append("\n").append(text(f.solved()==3?"journal_done":f.solved()==1?"requires.2":f.clues()==15&&f.traces()==7?"requires.1":"journal_field"));}
	private EchoService(){}
}
