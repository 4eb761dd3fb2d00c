/*
 * Keeps one lazily loaded controller settings object and persists it as pretty-printed JSON in the
 * game directory's config folder.
 */
package dev.braritec.rpg.client.controller;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.braritec.rpg.controller.ControllerSettings;

import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.minecraft.client.Minecraft;

import org.slf4j.LoggerFactory;

public final class ControllerStore {
    private static final Gson GSON=new GsonBuilder().setPrettyPrinting().create();
    private static ControllerSettings settings;
    /**
     * The first call reads the file; later calls return the same object, which screens mutate
     * directly.
     */
    public static ControllerSettings current(){if(settings==null)settings=load();return settings;}
    private static Path file(){return Minecraft.getInstance().gameDirectory.toPath().resolve("config/forest-controller.json");}
    /**
     * A missing file, JSON that parses to null, or any read or parse error all fall back to
     * default settings. Loaded values go through sanitize first.
     */
    private static ControllerSettings load(){try{if(Files.isRegularFile(file())){var s=GSON.fromJson(Files.readString(file()),ControllerSettings.class);if(s!=null){s.sanitize();return s;}}}catch(Exception invalid){LoggerFactory.getLogger("ForestController").warn("Ajustes de mando inválidos; se usan valores seguros.");}return new ControllerSettings();}
    /**
     * Writes a .tmp sibling and then moves it over the target, atomically when the file system
     * allows, so a failed write leaves the old file in place. Errors are logged, never thrown.
     */
    public static void save(){Path path=file(),temp=path.resolveSibling(path.getFileName()+".tmp");try{current().sanitize();Files.createDirectories(path.getParent());Files.writeString(temp,GSON.toJson(settings));try{Files.move(temp,path,StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.ATOMIC_MOVE);}catch(AtomicMoveNotSupportedException e){Files.move(temp,path,StandardCopyOption.REPLACE_EXISTING);}}catch(Exception failure){LoggerFactory.getLogger("ForestController").warn("No se pudo guardar el mando.",failure);}}
    /**
     * Replaces the object, so references still held to the old one no longer affect what is saved.
     */
    public static void reset(){settings=new ControllerSettings();save();}
    private ControllerStore(){}
}
