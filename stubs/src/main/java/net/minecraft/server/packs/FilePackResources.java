// Stand-in for Minecraft's net.minecraft.server.packs.FilePackResources: a pack read from a zip file.
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Enumeration;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.IoSupplier;

/**
 * Reads entries from the zip's root only; the game's class also takes a prefix so it can read an
 * overlay folder inside the same zip.
 */
public class FilePackResources implements PackResources {
    private final String id;
    private final ZipFile zip;

    public FilePackResources(String id, ZipFile zip) {
        this.id = id;
        this.zip = zip;
    }

    private IoSupplier<InputStream> entry(String name) {
        ZipEntry entry = zip.getEntry(name);
        return entry == null ? null : () -> zip.getInputStream(entry);
    }

    @Override
    public IoSupplier<InputStream> getRootResource(String... path) {
        return entry(String.join("/", path));
    }

    @Override
    public IoSupplier<InputStream> getResource(PackType type, Identifier id) {
        return entry(type.getDirectory() + "/" + id.getNamespace() + "/" + id.getPath());
    }

    @Override
    public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
        String root = type.getDirectory() + "/" + namespace + "/";
        String prefix = path.isEmpty() ? root : root + path + "/";
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            String name = entry.getName();
            if (entry.isDirectory() || !name.startsWith(prefix)) continue;
            Identifier found = Identifier.tryParse(namespace + ":" + name.substring(root.length()));
            if (found != null) output.accept(found, () -> zip.getInputStream(entry));
        }
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        Set<String> out = new TreeSet<>();
        String root = type.getDirectory() + "/";
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            String name = entries.nextElement().getName();
            if (!name.startsWith(root)) continue;
            int slash = name.indexOf('/', root.length());
            if (slash > root.length()) out.add(name.substring(root.length(), slash));
        }
        return out;
    }

    @Override
    public String packId() {
        return id;
    }

    @Override
    public void close() {
        try {
            zip.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
