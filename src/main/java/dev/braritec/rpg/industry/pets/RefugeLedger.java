/*
 * Keeps one NBT file per refuge pet in a directory, named by the pet's UUID, and mirrors those
 * files in the pets map. The constructor loads every file and throws on any bad record, so a
 * ledger exists only when every file parses. save writes the file first and then updates the map.
 */
package dev.braritec.rpg.industry.pets;

import dev.braritec.rpg.companion.bond.BondLedger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class RefugeLedger {
    /**
     * Every file carries this value; a file with any other schema, or with none, stops loading.
     */
    private static final int SCHEMA = 1;
    public final Path root;
    public final Map<UUID, Pet> pets = new LinkedHashMap<>();

    /**
     * Creates the directory if needed and reads only names ending in .nbt. A file whose name is
     * not its pet id plus .nbt, or a second file with the same id, aborts with IOException, while
     * invalid contents raise IllegalArgumentException from Pet.read.
     */
    public RefugeLedger(Path root) throws IOException {
        this.root = root;
        Files.createDirectories(root);
        try (Stream<Path> paths = Files.list(root)) {
            for (Path path : paths.filter(p -> p.toString().endsWith(".nbt")).toList()) {
                CompoundTag tag = BondLedger.read(path);
                if (tag.getIntOr("schema", 0) != SCHEMA) throw new IOException("Unknown refuge schema");
                Pet pet = Pet.read(tag.getCompoundOrEmpty("pet"));
                if (!path.getFileName().toString().equals(pet.id + ".nbt")
                    || pets.putIfAbsent(pet.id, pet) != null) throw new IOException("Refuge identity mismatch");
            }
        }
    }

    /**
     * The map is updated only after the write returns, so a failed write leaves it unchanged.
     */
    public void save(Pet pet) throws IOException {
        CompoundTag root = new CompoundTag();
        root.putInt("schema", SCHEMA);
        root.put("pet", pet.save());
        BondLedger.write(this.root.resolve(pet.id + ".nbt"), root);
        pets.put(pet.id, pet);
    }

    /**
     * id, owner and home must be set before save, since save dereferences each of them.
     */
    public static final class Pet {
        public UUID id;
        public UUID owner;
        public GlobalPos home;
        public long epoch = 1L;
        public long readyAt;
        public long rechargeAt;
        public boolean charged;
        public String state = "ALIVE";
        public String name = "";
        public CompoundTag snapshot = new CompoundTag();

        /**
         * The position is packed with BlockPos.asLong, and the snapshot is copied so later edits
         * to the live tag do not change the saved one.
         */
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putString("id", id.toString());
            tag.putString("owner", owner.toString());
            tag.putString("dimension", home.dimension().identifier().toString());
            tag.putLong("pos", home.pos().asLong());
            tag.putLong("epoch", epoch);
            tag.putLong("ready_at", readyAt);
            tag.putLong("recharge_at", rechargeAt);
            tag.putBoolean("charged", charged);
            tag.putString("state", state);
            tag.putString("name", name);
            tag.put("snapshot", snapshot.copy());
            return tag;
        }

        public static Pet read(CompoundTag tag) {
            Pet pet = new Pet();
            pet.id = UUID.fromString(tag.getStringOr("id", ""));
            pet.owner = UUID.fromString(tag.getStringOr("owner", ""));
            pet.home = GlobalPos.of(ResourceKey.create(Registries.DIMENSION,
                Identifier.parse(tag.getStringOr("dimension", ""))), BlockPos.of(tag.getLongOr("pos", 0L)));
            pet.epoch = tag.getLongOr("epoch", 0L);
            pet.readyAt = tag.getLongOr("ready_at", 0L);
            pet.rechargeAt = tag.getLongOr("recharge_at", 0L);
            pet.charged = tag.getBooleanOr("charged", false);
            pet.state = tag.getStringOr("state", "");
            pet.name = tag.getStringOr("name", "");
            pet.snapshot = tag.getCompoundOrEmpty("snapshot");
            // A missing epoch reads as 0 and is rejected, as are negative times, a name over 512
            // characters, an empty snapshot and a state outside the five listed.
            if (pet.epoch < 1L || pet.readyAt < 0L || pet.rechargeAt < 0L || pet.name.length() > 512
                || pet.snapshot.isEmpty()
                || !Set.of("ALIVE", "DEAD", "RETURNING", "LOST", "RELEASED").contains(pet.state)) {
                throw new IllegalArgumentException("Invalid refuge record");
            }
            return pet;
        }
    }
}
