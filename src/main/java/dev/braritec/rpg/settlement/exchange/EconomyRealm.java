/*
 * Decides whether the server runs the competitive economy or a separate laboratory realm, and
 * which players may use economic features. The realm comes from the forest.economy.realm system
 * property. check throws IOException, stopping startup, when the world folder, the laboratory
 * marker file or loadable administrative classes disagree with that realm. The three player
 * predicates read live state from other services on every call and cache nothing.
 */
package dev.braritec.rpg.settlement.exchange;

import dev.braritec.rpg.classarena.ArenaFiles;
import dev.braritec.rpg.classarena.ClassArena;
import dev.braritec.rpg.classarena.PrisonService;
import dev.braritec.rpg.classarena.PrivateRooms;
import dev.braritec.rpg.classarena.SupporterAdmission;
import dev.braritec.rpg.classarena.WaveDefense;
import dev.braritec.rpg.industry.morph.MorphRuntime;
import dev.braritec.rpg.industry.season.SeasonService;
import dev.braritec.rpg.industry.wounded.WoundedService;
import dev.braritec.rpg.pvp.SurvivalCombat;
import dev.braritec.rpg.settlement.CivicRuntime;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

public final class EconomyRealm {
    /**
     * True only for the exact value "laboratory"; an unset property counts as competitive.
     */
    public static boolean laboratory(){return "laboratory".equals(System.getProperty("forest.economy.realm","competitive"));}
    /**
     * The marker is one-way: laboratory mode writes economy/laboratory.txt once, and any later
     * competitive start on that world fails because the file exists. Unknown realm values also
     * fail. In competitive mode, if either named class loads (uninitialized), the server is halted
     * before throwing; ClassNotFoundException is the normal passing case.
     */
    public static void check(MinecraftServer server) throws IOException{Path root=server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();Path marker=root.resolve("economy/laboratory.txt");if(laboratory()){if(!root.getFileName().toString().startsWith("forest-laboratory"))throw new IOException("Laboratory requires its own forest-laboratory world");if(!Files.exists(marker))ArenaFiles.atomic(marker,"FOREST_LABORATORY_NO_COMPETITIVE_EXPORT\n".getBytes(StandardCharsets.UTF_8));}else if(!"competitive".equals(System.getProperty("forest.economy.realm","competitive"))||Files.exists(marker))throw new IOException("Laboratory world cannot export to the competitive economy");if(!laboratory())for(String operation:List.of("forest.industry.EndgameOperation","forest.farms.CompleteFarms"))try{Class.forName(operation,false,EconomyRealm.class.getClassLoader());server.halt(false);throw new IOException("Administrative operation requires the separate laboratory server: "+operation);}catch(ClassNotFoundException ignored){}}
    /**
     * Adds the morph and journal-block checks on top of playerView.
     */
    public static boolean player(ServerPlayer p){return playerView(p)&&!MorphRuntime.active(p)&&!EconomyJournal.blocked(p);}
    /**
     * Requires the civic platform to exist and authorize the player, so everyone is refused while
     * it is null.
     */
    public static boolean playerView(ServerPlayer p){return p!=null&&p.isAlive()&&!p.hasDisconnected()&&!p.isCreative()&&!p.isSpectator()&&!laboratory()&&!ClassArena.economicViewLocked(p)&&!ClassArena.borrowedProfile(p)&&!SurvivalCombat.active(p)&&!WoundedService.down(p)&&CivicRuntime.platform()!=null&&CivicRuntime.platform().authorized(p);}
    /**
     * Lobby variant: uses class-arena lobby authorization instead of the civic platform, and
     * allows a reserved private room only while it is preparing waves.
     */
    public static boolean lobbyPlayer(ServerPlayer p){return p!=null&&p.isAlive()&&!p.hasDisconnected()&&!p.isCreative()&&!p.isSpectator()&&!laboratory()&&!EconomyJournal.blocked(p)&&ClassArena.lobby(p)&&ClassArena.authorized(p)&&(!PrivateRooms.reserved(p)||PrivateRooms.preparingWaves(p))&&!SeasonService.pending(p)&&!SupporterAdmission.waiting(p)&&!ClassArena.isolated(p)&&!WaveDefense.engaged(p)&&!WaveDefense.course(p)&&!ClassArena.participant(p)&&!ClassArena.borrowedProfile(p)&&!PrisonService.restricted(p)&&!SurvivalCombat.active(p)&&!WoundedService.down(p);}
    private EconomyRealm(){}
}
