/*
 * Derives SHA-256 fingerprints for cultural works (bard scores, nearby painting groups and held
 * banners) and keeps a per-player log of performed scores in the profession activity tag under
 * resource_utilities/performances. performed writes that log, keyed by the score fingerprint.
 * repertoire and record read it back, and repertoire skips scores already listed under designs as
 * music/<hash>. exhibition and heraldry return an empty string when no qualifying work is found.
 */
package dev.braritec.rpg.industry.utility;

import dev.braritec.rpg.industry.art.ArtService;
import dev.braritec.rpg.industry.heraldry.HeraldryService;
import dev.braritec.rpg.industry.music.BardScore;
import dev.braritec.rpg.profession.ProfessionWork;
import dev.braritec.rpg.settlement.CivicRuntime;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.decoration.painting.Painting;
import net.minecraft.world.item.ItemStack;

public final class UtilityCulture {
    /**
     * Returns 64 lowercase hex characters, and the checked exceptions of the digest API are
     * rethrown unchecked.
     */
    public static String hash(String data) {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8))); } catch (Exception e) { throw new IllegalStateException(e); }
    }
    /**
     * Only the first length notes are hashed, so trailing notes never change the key; length must
     * not exceed the note count or subList throws.
     */
    public static String score(BardScore s) { return hash(s.instrument()+":"+s.period()+":"+s.length()+":"+s.notes().subList(0,s.length())); }
    public static void performed(ServerPlayer p, BardScore s, ItemStack disc) {
        if (!ProfessionWork.ready() || ProfessionWork.invalid(p)) return;
        CompoundTag a=ProfessionWork.activity(p).copy(), u=a.getCompoundOrEmpty("resource_utilities"), ctx=u.getCompoundOrEmpty("performances"); String h=score(s);
        // At 128 stored scores new ones are dropped, but a score already present is still
        // rewritten. The edits go into a copy of the activity tag, which is handed to store in one
        // call.
        if (ctx.keySet().size()>=128 && !ctx.contains(h)) return; CompoundTag c=new CompoundTag(); c.putString("instrument",s.instrument()); c.putInt("period",s.period()); c.putInt("length",s.length()); c.putString("disc", BuiltInRegistries.ITEM.getKey(disc.getItem()).toString()); c.putString("notes", s.notes().subList(0,s.length()).toString()); ctx.put(h,c); u.put("performances",ctx); a.put("resource_utilities",u); ProfessionWork.store(p,ProfessionWork.data(p),a);
    }
    public static String exhibition(ServerPlayer p) {
        List<Painting> paintings=p.level().getEntitiesOfClass(Painting.class,p.getBoundingBox().inflate(8),e->CivicRuntime.allowed(p,e.blockPosition(),false)&&p.hasLineOfSight(e));
        // Designs are grouped by the first element of ArtService.design, and each entry records
        // the first and third elements; the TreeSet drops duplicate designs within a group.
        TreeMap<Integer,TreeSet<String>> designs=new TreeMap<>(); for (Painting candidate : paintings) { int[] measure=ArtService.design(candidate); if (measure!=null) designs.computeIfAbsent(measure[0],k->new TreeSet<>()).add(measure[0]+":"+measure[2]); }
        // The lowest group with at least three distinct entries wins; e.g. entries 0:5, 0:7 and
        // 0:9 hash the text "exhibition:[0:5, 0:7, 0:9]".
        return designs.values().stream().filter(v->v.size()>=3).findFirst().map(v->hash("exhibition:"+v)).orElse("");
    }
    /**
     * Only an off-hand item that HeraldryService accepts as the player's own design is hashed,
     * from its patterns, base colour and item id.
     */
    public static String heraldry(ServerPlayer p) { ItemStack s=p.getOffhandItem(); if (!HeraldryService.ownDesign(p,s)) return ""; return hash("heraldry:"+s.get(DataComponents.BANNER_PATTERNS)+":"+s.get(DataComponents.BASE_COLOR)+":"+BuiltInRegistries.ITEM.getKey(s.getItem())); }
    /**
     * Yields the alphabetically first performance hash that has no music/ design entry, or an
     * empty string.
     */
    public static String repertoire(ServerPlayer p){CompoundTag u=ProfessionWork.activity(p).getCompoundOrEmpty("resource_utilities"),ctx=u.getCompoundOrEmpty("performances");return ctx.keySet().stream().sorted().filter(k->!ProfessionWork.activity(p).getCompoundOrEmpty("resource_utilities").getCompoundOrEmpty("designs").contains("music/"+k)).findFirst().orElse("");}
    /**
     * Missing fields fall back to period 5 and disc minecraft:air.
     */
    public static Component record(ServerPlayer p,String key){CompoundTag r=ProfessionWork.activity(p).getCompoundOrEmpty("resource_utilities").getCompoundOrEmpty("performances").getCompoundOrEmpty(key);return UtilityService.text("repertoire_record",r.getStringOr("instrument",""),r.getIntOr("period",5),r.getStringOr("notes",""),r.getStringOr("disc","minecraft:air"));}
    private UtilityCulture(){}
}
