// Stand-in for Fabric Loader's net.fabricmc.loader.api.FabricLoader: mods come from every fabric.mod.json on the classpath.
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

public class FabricLoader {
    private static FabricLoader instance;
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    protected FabricLoader() {
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) loader = FabricLoader.class.getClassLoader();
            Enumeration<URL> found = loader.getResources("fabric.mod.json");
            while (found.hasMoreElements()) read(found.nextElement());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static synchronized FabricLoader getInstance() {
        if (instance == null) instance = new FabricLoader();
        return instance;
    }

    private void read(URL url) throws IOException {
        JsonObject json;
        try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        }
        // A file with no id is skipped and a missing version becomes "0", whereas Fabric Loader
        // rejects a fabric.mod.json that lacks either.
        if (!json.has("id")) return;
        String id = json.get("id").getAsString();
        String version = json.has("version") ? json.get("version").getAsString() : "0";
        String name = json.has("name") ? json.get("name").getAsString() : id;
        ModMetadata metadata = new ModMetadata(id, new Version(version), name);
        mods.putIfAbsent(id, new ModContainer(metadata, new ModOrigin(originOf(url)), null));
    }

    private static List<Path> originOf(URL url) throws IOException {
        List<Path> paths = new ArrayList<>();
        try {
            if ("jar".equals(url.getProtocol())) {
                paths.add(Paths.get(((JarURLConnection) url.openConnection()).getJarFileURL().toURI()));
            } else if ("file".equals(url.getProtocol())) {
                paths.add(Paths.get(url.toURI()).getParent());
            }
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        return paths;
    }

    public boolean isModLoaded(String id) {
        // The game and Java count as loaded only if some fabric.mod.json on the classpath names
        // them, while Fabric Loader always lists them as built-in mods.
        return mods.containsKey(id);
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    public Collection<ModContainer> getAllMods() {
        return Collections.unmodifiableCollection(mods.values());
    }

    public Path getGameDir() {
        String dir = System.getProperty("fabric.gameDir");
        return (dir == null || dir.isBlank() ? Paths.get("") : Paths.get(dir)).toAbsolutePath().normalize();
    }

    public Path getConfigDir() {
        Path config = getGameDir().resolve("config");
        try {
            Files.createDirectories(config);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return config;
    }

    public EnvType getEnvironmentType() {
        String env = System.getProperty("fabric.env", "server");
        return env.toLowerCase(Locale.ROOT).equals("client") ? EnvType.CLIENT : EnvType.SERVER;
    }
}
