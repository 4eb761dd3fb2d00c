// Stand-in for Minecraft's net.minecraft.server.packs.PathPackResources: a pack read from a folder (such as a mod's resources on the classpath).
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.IoSupplier;

public class PathPackResources implements PackResources {
    private final String id;
    private final Path root;

    public PathPackResources(String id, Path root) {
        this.id = id;
        this.root = root;
    }

    private IoSupplier<InputStream> file(Path path) {
        return Files.isRegularFile(path) ? () -> Files.newInputStream(path) : null;
    }

    @Override
    public IoSupplier<InputStream> getRootResource(String... path) {
        return file(root.resolve(String.join("/", path)));
    }

    @Override
    public IoSupplier<InputStream> getResource(PackType type, Identifier id) {
        // Resolves the id's path as given; the game first splits it into checked segments and
        // gives null for an invalid one.
        return file(root.resolve(type.getDirectory()).resolve(id.getNamespace()).resolve(id.getPath()));
    }

    @Override
    public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
        Path base = root.resolve(type.getDirectory()).resolve(namespace);
        Path start = path.isEmpty() ? base : base.resolve(path);
        if (!Files.isDirectory(start)) return;
        try (Stream<Path> files = Files.walk(start)) {
            files.filter(Files::isRegularFile).sorted().forEach(file -> {
                Identifier found = Identifier.tryParse(namespace + ":" + base.relativize(file).toString().replace('\\', '/'));
                if (found != null) output.accept(found, () -> Files.newInputStream(file));
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        Set<String> out = new TreeSet<>();
        try (Stream<Path> dirs = Files.isDirectory(root.resolve(type.getDirectory())) ? Files.list(root.resolve(type.getDirectory())) : Stream.empty()) {
            // Adds every folder's name; the game skips names that are not valid namespaces.
            dirs.filter(Files::isDirectory).forEach(dir -> out.add(dir.getFileName().toString()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out;
    }

    @Override
    public String packId() {
        return id;
    }

    @Override
    public void close() {
    }
}
