/*
 * Migrates this mod's world records in data/braritec_rpg when a world moves between the fabric
 * and forge loaders. prepareChecked works out the previous loader, either from loader-state.json
 * or from which legacy claim file exists, and builds every converted record in memory. It then
 * stores all of them, base64-encoded with an ArenaFiles.sha hash, in one pending journal. Only
 * after that does finish replay the journal, write each output atomically, stamp the new loader
 * and delete the journal last. A run cut short at any step therefore resumes from the journal on
 * the next prepare with the same target.
 */
package dev.braritec.rpg.compat;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.braritec.rpg.classarena.ArenaFiles;
import dev.braritec.rpg.territory.BeaconCodeRules;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

/** Converts world records between loaders through a hash-checked pending journal; the source records are left in place. */
public final class LoaderWorldData {
    /**
     * Wraps every failure, including a bad target and IO or parse errors, in one
     * IllegalStateException. No source record is deleted by this code.
     */
    public static void prepare(Path world, String target) {
        try {
            prepareChecked(world, target);
        } catch (Exception error) {
            throw new IllegalStateException("Forest loader migration stopped; original records retained", error);
        }
    }

    private static void prepareChecked(Path world, String target) throws IOException {
        // Checked before any directory is created, so a bad target leaves the world untouched.
        if (!Set.of("fabric", "forge").contains(target)) throw new IllegalArgumentException("Unknown loader");
        Path dir = world.toAbsolutePath().normalize().resolve("data/braritec_rpg");
        Files.createDirectories(dir);
        Path stamp = dir.resolve("loader-state.json");
        Path pending = dir.resolve("loader-switch.pending.json");
        // A journal left by an interrupted run wins over recomputing. It is replayed as stored,
        // and finish refuses it if it was built for a different target.
        if (Files.isRegularFile(pending)) { finish(dir, pending, target, stamp); return; }
        String source;
        if (Files.isRegularFile(stamp)) {
            JsonObject data = JsonParser.parseString(Files.readString(stamp)).getAsJsonObject();
            // Only schema 1 is understood. Any other stamp stops the migration rather than
            // guessing.
            if (data.get("schema").getAsInt() != 1) throw new IOException("Unknown loader state schema");
            source = data.get("loader").getAsString();
        } else {
            // With no stamp, the previous loader is inferred from which legacy claim file is
            // present.
            boolean forge = Files.isRegularFile(dir.resolve("forge_beacon_claims.dat"));
            boolean fabric = Files.isRegularFile(dir.resolve("beacon_claims.dat"));
            if (forge && fabric) throw new IOException("Ambiguous legacy world: select the last active loader before migration");
            // If neither claim file exists, the source is taken to be the target, so the claim and
            // code-lock conversion below is skipped.
            source = forge ? "forge" : fabric ? "fabric" : target;
        }
        if (!Set.of("fabric", "forge").contains(source)) throw new IOException("Unknown previous loader");
        Map<String, CompoundTag> outputs = new LinkedHashMap<>();
        // Runs only while death_remains.dat is absent, so an already converted file is never
        // overwritten.
        if (Files.isRegularFile(dir.resolve("forge_death_remains.dat")) && !Files.isRegularFile(dir.resolve("death_remains.dat"))) {
            CompoundTag file = read(dir.resolve("forge_death_remains.dat"));
            ListTag rows = file.getCompoundOrEmpty("data").getListOrEmpty("remains");
            ListTag converted = new ListTag();
            for (Tag row : rows) {
                // The copy keeps the old keys and adds the renamed ones. created_at_millis is the
                // expiry minus six hours, clamped at zero. For example, expires_at 25200000 gives
                // 3600000, and any expiry under 21600000 gives 0.
                CompoundTag old = (CompoundTag) row; CompoundTag value = old.copy(); copy(old, "owner", value, "owner_id"); copy(old, "expires_at", value, "expires_at_millis"); long expiry = old.getLongOr("expires_at", 0L); value.putLong("created_at_millis", Math.max(0L, expiry - 6L * 60L * 60L * 1000L));
                // The id is a name-based UUID over dimension, position text and owner text, so
                // rerunning gives the same id. A missing tag contributes the text "null".
                value.put("id", UUIDUtil.CODEC.encodeStart(NbtOps.INSTANCE, UUID.nameUUIDFromBytes((old.getStringOr("dimension", "") + old.get("position") + old.get("owner")).getBytes(StandardCharsets.UTF_8))).getOrThrow()); converted.add(value);
            }
            file.getCompoundOrEmpty("data").put("remains", converted); outputs.put("death_remains.dat", file);
        }
        // Piston payloads are copied unchanged under the new name, again only when the target file
        // is absent.
        if (Files.isRegularFile(dir.resolve("forge_piston_payloads.dat")) && !Files.isRegularFile(dir.resolve("portable_piston_payloads.dat"))) outputs.put("portable_piston_payloads.dat", read(dir.resolve("forge_piston_payloads.dat")));
        // Only for a first migration with no stamp. After that, siege damage in claims is assumed
        // already merged.
        if (Files.isRegularFile(dir.resolve("forge_beacon_claims.dat")) && !Files.isRegularFile(stamp)) {
            CompoundTag nativeClaims = read(dir.resolve("forge_beacon_claims.dat")); CompoundTag siege = Files.isRegularFile(dir.resolve("siege_damage.dat")) ? read(dir.resolve("siege_damage.dat")) : new CompoundTag(); CompoundTag siegeData = siege.getCompoundOrEmpty("data"); ListTag damage = siegeData.getListOrEmpty("damaged_blocks").copy();
            // Claim siege_damage is doubled into half_units, so 3 becomes 6, and zero or negative
            // values are skipped. A row already present for the same dimension and pos is kept,
            // and the claim's value is dropped.
            for (Tag entry : nativeClaims.getCompoundOrEmpty("data").getListOrEmpty("claims")) { CompoundTag c = (CompoundTag) entry; int units = c.getIntOr("siege_damage", 0) * 2; if (units <= 0) continue; CompoundTag row = new CompoundTag(); row.putString("dimension", c.getStringOr("dimension", "")); copy(c, "beacon", row, "pos"); row.putString("expected_block", "minecraft:beacon"); row.putInt("half_units", units); row.putLong("last_impact_millis", c.getLongOr("last_damage_at", 0L)); row.put("last_event_id", UUIDUtil.CODEC.encodeStart(NbtOps.INSTANCE, UUID.randomUUID()).getOrThrow()); boolean existing = false; for (Tag v : damage) if (v instanceof CompoundTag d && d.getStringOr("dimension","").equals(row.getStringOr("dimension","")) && Objects.equals(d.get("pos"), row.get("pos"))) existing = true; if (!existing) damage.add(row); }
            siegeData.put("damaged_blocks", damage); siege.put("data", siegeData); outputs.put("siege_damage.dat", siege);
        }
        // Claims and code-lock modules convert only when the loader actually changes.
        if (!source.equals(target)) {
            Path origin = dir.resolve(source.equals("fabric") ? "beacon_claims.dat" : "forge_beacon_claims.dat");
            // Each claim goes through claim(), and the result is stored under the target loader's
            // file name.
            if (Files.isRegularFile(origin)) { CompoundTag file = read(origin); ListTag claims = file.getCompoundOrEmpty("data").getListOrEmpty("claims"); ListTag result = new ListTag(); for (Tag value : claims) result.add(claim((CompoundTag) value, target)); file.getCompoundOrEmpty("data").put("claims", result); outputs.put(target.equals("fabric") ? "beacon_claims.dat" : "forge_beacon_claims.dat", file); }
            // Code-lock data has the same content on both loaders; only the file name differs.
            String from = source.equals("fabric") ? "code_lock_modules.dat" : "forge_code_lock_modules.dat"; String to = target.equals("fabric") ? "code_lock_modules.dat" : "forge_code_lock_modules.dat";
            if (Files.isRegularFile(dir.resolve(from))) outputs.put(to, read(dir.resolve(from)));
        }
        JsonObject journal = new JsonObject(); journal.addProperty("schema", 1); journal.addProperty("source", source); journal.addProperty("target", target); JsonObject encoded = new JsonObject();
        // The hash is taken over the exact compressed bytes that finish will write.
        for (var entry : outputs.entrySet()) { byte[] bytes = encode(entry.getValue()); JsonObject record = new JsonObject(); record.addProperty("sha256", dev.braritec.rpg.classarena.ArenaFiles.sha(bytes)); record.addProperty("bytes", Base64.getEncoder().encodeToString(bytes)); encoded.add(entry.getKey(), record); }
        // The journal is persisted atomically before any output is written. A crash after this
        // point leaves a complete journal to replay.
        journal.add("outputs", encoded); ArenaFiles.atomic(pending, new Gson().toJson(journal).getBytes(StandardCharsets.UTF_8)); finish(dir, pending, target, stamp);
    }

    /**
     * Also the resume path, called directly by prepareChecked when a journal survives a crash.
     */
    private static void finish(Path dir, Path pending, String requested, Path stamp) throws IOException {
        JsonObject journal = JsonParser.parseString(Files.readString(pending)).getAsJsonObject();
        if (journal.get("schema").getAsInt() != 1 || !journal.get("target").getAsString().equals(requested)) throw new IOException("Pending migration targets another loader");
        // The key pattern allows only lowercase and underscore .dat names, keeping every write
        // inside dir. On a hash mismatch, outputs already written stay and the journal is kept.
        for (Map.Entry<String, JsonElement> entry : journal.getAsJsonObject("outputs").entrySet()) { if (!entry.getKey().matches("[a-z_]+\\.dat")) throw new IOException("Invalid migration output path"); JsonObject record = entry.getValue().getAsJsonObject(); byte[] bytes = Base64.getDecoder().decode(record.get("bytes").getAsString()); if (!dev.braritec.rpg.classarena.ArenaFiles.sha(bytes).equals(record.get("sha256").getAsString())) throw new IOException("Migration journal hash mismatch"); ArenaFiles.atomic(dir.resolve(entry.getKey()), bytes); }
        // The stamp is written only after every output, and the journal is deleted last. A crash
        // between the two replays the same outputs harmlessly.
        JsonObject state = new JsonObject(); state.addProperty("schema", 1); state.addProperty("loader", requested); state.addProperty("previous", journal.get("source").getAsString()); ArenaFiles.atomic(stamp, new Gson().toJson(state).getBytes(StandardCharsets.UTF_8)); Files.delete(pending);
    }

    /**
     * Renames claim keys in either direction, fabric names to forge names or back. The original
     * keys survive because result starts as a copy. When going to forge, area is always set from
     * area_size, defaulting to 32.
     */
    public static CompoundTag claim(CompoundTag original, String target) {
        CompoundTag result = original.copy(); boolean toForge = target.equals("forge"); Map<String,String> names = Map.of("beacon_pos","beacon","owner_id","owner","expires_at_millis","expires_at","area_size","area","authorized_ids","authorized","code_hash","pin_hash"); names.forEach((sourceKey,targetKey) -> copy(original, toForge ? sourceKey : targetKey, result, toForge ? targetKey : sourceKey)); if (toForge) result.putInt("area", original.getIntOr("area_size", 32));
        // beacon_pos is tried before beacon, and parsing throws if neither holds a position. The
        // id is a name-based UUID of dimension, packed position and owner, so it is stable across
        // runs.
        if (!result.contains("claim_id")) { BlockPos pos = BlockPos.CODEC.parse(NbtOps.INSTANCE, result.get("beacon_pos")).result().orElseGet(() -> BlockPos.CODEC.parse(NbtOps.INSTANCE, result.get("beacon")).getOrThrow()); UUID owner = UUIDUtil.CODEC.parse(NbtOps.INSTANCE, result.get(toForge ? "owner" : "owner_id")).getOrThrow(); UUID id = UUID.nameUUIDFromBytes((result.getStringOr("dimension","") + ":" + pos.asLong() + ":" + owner).getBytes(StandardCharsets.UTF_8)); result.put("claim_id", UUIDUtil.CODEC.encodeStart(NbtOps.INSTANCE, id).getOrThrow()); }
        // Legacy PINs are four digits, so the salted hash is matched by trying every code and re-hashed for the claim id.
        if (toForge) result.putString("pin_scheme", "forest"); else if (!original.getStringOr("pin_scheme", "legacy").equals("forest") && !original.getStringOr("pin_hash", "").isBlank()) { BlockPos pos = BlockPos.CODEC.parse(NbtOps.INSTANCE, original.get("beacon")).getOrThrow(); String salt = original.getStringOr("dimension", "") + ":" + pos.asLong() + ":"; UUID id = UUIDUtil.CODEC.parse(NbtOps.INSTANCE, result.get("claim_id")).getOrThrow(); String expected = original.getStringOr("pin_hash", ""); boolean found=false; for (int n=0;n<10000;++n){ String code=String.format(Locale.ROOT,"%04d",n); if (dev.braritec.rpg.classarena.ArenaFiles.sha((salt+code).getBytes(StandardCharsets.UTF_8)).equals(expected)) { result.putString("code_hash", BeaconCodeRules.hash(id,code)); found=true; break; } } if(!found) throw new IllegalStateException("Legacy PIN hash cannot be migrated"); }
        return result;
    }
    /**
     * A missing key leaves destination unchanged. Present values are deep-copied, so the two tags
     * never share children.
     */
    private static void copy(CompoundTag source, String key, CompoundTag destination, String into) { Tag value=source.get(key); if(value!=null) destination.put(into,value.copy()); }
    /**
     * Files over 32 MiB on disk are refused. The accounter caps the decoded NBT at 64 MiB.
     */
    private static CompoundTag read(Path path) throws IOException { if (Files.size(path)>32L*1024L*1024L) throw new IOException("Migration record too large"); return NbtIo.readCompressed(path, NbtAccounter.create(64L*1024L*1024L)); }
    /**
     * Writes the same compressed NBT format that read() accepts.
     */
    private static byte[] encode(CompoundTag data) throws IOException { ByteArrayOutputStream buffer=new ByteArrayOutputStream(); NbtIo.writeCompressed(data,buffer); return buffer.toByteArray(); }
    private LoaderWorldData() {}
}
