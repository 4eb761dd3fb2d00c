// Stand-in for the part of Fabric Loader that applies mods' mixins: a java agent that starts the served Mixin and MixinExtras and hands them every class that loads.
package standin.host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.ClassInfo;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Usage: -javaagent:braritec-rpg-standin.jar[=server|client]. Without an argument the side is SERVER when the main class
 * is the server host and CLIENT otherwise (the client host and the tests), as Fabric's client applies every config.
 * Adds the mixin configs that fabric.mod.json names for that side, starts MixinExtras, enters the DEFAULT phase and
 * transforms every class that loads; then loads every target and prints how many mixins applied. A Mixin error is
 * printed and stops the program, as it would crash the game.
 */
public final class MixinAgent implements ClassFileTransformer {
    private static final List<String> LIBRARIES = List.of("java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/",
            "org/objectweb/", "com/llamalad7/", "com/google/", "it/unimi/", "org/joml/", "io/netty/", "org/slf4j/", "org/lwjgl/",
            "org/junit/", "org/opentest4j/", "org/apiguardian/", "org/apache/", "standin/");
    private static final Set<String> LOADED = ConcurrentHashMap.newKeySet();
    private static final Set<String> GENERATED = ConcurrentHashMap.newKeySet();
    private static MethodHandle define;
    private final IMixinTransformer transformer;

    private MixinAgent(IMixinTransformer transformer) {
        this.transformer = transformer;
    }

    static boolean isLoaded(String name) {
        return LOADED.contains(name.replace('.', '/'));
    }

    public static void premain(String argument, Instrumentation instrumentation) throws Throwable {
        instrumentation.redefineModule(Object.class.getModule(), Set.of(), Map.of(), Map.of("java.lang", Set.of(MixinAgent.class.getModule())),
                Set.of(), Map.of());
        define = MethodHandles.privateLookupIn(ClassLoader.class, MethodHandles.lookup()).findVirtual(ClassLoader.class, "defineClass",
                MethodType.methodType(Class.class, String.class, byte[].class, int.class, int.class));
        boolean client = argument != null && !argument.isBlank() ? argument.strip().equalsIgnoreCase("client")
                : !System.getProperty("sun.java.command", "").startsWith(ServerHost.class.getName());
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(client ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER);
        // Fabric API's own hooks come first, as a library every mod depends on; they aren't counted among the mods' mixins.
        Mixins.addConfiguration("standin-fabric.mixins.json");
        List<String> configs = configs(loader, client);
        for (String config : configs) Mixins.addConfiguration(config);
        IMixinTransformer transformer = MixinHostService.transformer();
        MixinExtrasBootstrap.init();
        Method phase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        phase.setAccessible(true);
        phase.invoke(null, MixinEnvironment.Phase.INIT);
        phase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        instrumentation.addTransformer(new MixinAgent(transformer));
        report(loader, configs);
    }

    /** The mixin configs that the mods' fabric.mod.json files name for this side. */
    private static List<String> configs(ClassLoader loader, boolean client) throws Exception {
        List<String> configs = new ArrayList<>();
        Enumeration<URL> mods = loader.getResources("fabric.mod.json");
        while (mods.hasMoreElements()) {
            JsonObject mod = read(mods.nextElement().openStream());
            if (!mod.has("mixins")) continue;
            for (JsonElement entry : mod.getAsJsonArray("mixins")) {
                if (entry.isJsonObject()) {
                    JsonObject object = entry.getAsJsonObject();
                    String environment = object.has("environment") ? object.get("environment").getAsString() : "*";
                    if (client || !environment.equals("client")) configs.add(object.get("config").getAsString());
                } else {
                    configs.add(entry.getAsString());
                }
            }
        }
        return configs;
    }

    /** Loads every target of the side's mixins, so that they apply now, and prints how many applied. */
    private static void report(ClassLoader loader, List<String> configs) throws Exception {
        Set<String> declared = new TreeSet<>();
        Set<String> targets = new TreeSet<>();
        for (String name : configs) {
            JsonObject config = read(loader.getResourceAsStream(name));
            String prefix = config.get("package").getAsString() + ".";
            boolean client = MixinEnvironment.getDefaultEnvironment().getSide() == MixinEnvironment.Side.CLIENT;
            for (String section : List.of("mixins", client ? "client" : "server")) {
                if (!config.has(section)) continue;
                for (JsonElement mixin : config.getAsJsonArray(section)) {
                    String className = prefix + mixin.getAsString();
                    declared.add(className);
                    try (InputStream bytes = loader.getResourceAsStream(className.replace('.', '/') + ".class")) {
                        if (bytes == null) continue;
                        ClassNode node = new ClassNode();
                        new ClassReader(bytes.readAllBytes()).accept(node, ClassReader.SKIP_CODE);
                        targets.addAll(targets(node));
                    }
                }
            }
        }
        int absent = 0;
        for (String target : targets) {
            try {
                // Loading each target here without initializing it makes the transformer apply its
                // mixins at startup, whereas Fabric Loader applies a mixin only when the game
                // itself first loads the target class.
                Class.forName(target, false, loader);
            } catch (ClassNotFoundException missing) {
                absent++;
            }
        }
        // Mixin records an applied mixin on the mixin's own class info.
        Set<String> applied = new TreeSet<>();
        for (String mixin : declared) {
            ClassInfo info = ClassInfo.fromCache(mixin);
            if (info != null && !info.getAppliedMixins().isEmpty()) applied.add(mixin);
        }
        Set<String> skipped = new TreeSet<>(declared);
        skipped.removeAll(applied);
        System.out.println("mixin: " + MixinEnvironment.getDefaultEnvironment().getSide() + " side, applied " + applied.size() + " of "
                + declared.size() + " mixins in " + configs.size() + " configs; not applied (targets absent): " + skipped.size()
                + " " + skipped.stream().map(mixin -> mixin.substring(mixin.lastIndexOf('.') + 1)).toList()
                + (absent > 0 ? ", " + absent + " absent target classes" : ""));
    }

    private static List<String> targets(ClassNode node) {
        List<String> targets = new ArrayList<>();
        for (List<AnnotationNode> annotations : java.util.Arrays.asList(node.invisibleAnnotations, node.visibleAnnotations)) {
            if (annotations == null) continue;
            for (AnnotationNode annotation : annotations) {
                if (!annotation.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;") || annotation.values == null) continue;
                for (int i = 0; i < annotation.values.size(); i += 2) {
                    Object value = annotation.values.get(i + 1);
                    if (!(value instanceof List<?> list)) continue;
                    for (Object item : list) {
                        if (item instanceof Type type) targets.add(type.getClassName());
                        else if (item instanceof String name) targets.add(name.replace('/', '.'));
                    }
                }
            }
        }
        return targets;
    }

    private static JsonObject read(InputStream stream) throws Exception {
        try (var reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    @Override
    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (name == null || loader == null || GENERATED.contains(name)) return null;
        for (String library : LIBRARIES) if (name.startsWith(library)) return null;
        try {
            String className = name.replace('/', '.');
            byte[] transformed = transformer.transformClassBytes(className, className, bytes);
            LOADED.add(name);
            if (transformed == null || transformed == bytes) return null;
            defineGenerated(loader, transformed);
            return transformed;
        } catch (Throwable error) {
            System.out.println("mixin: error while transforming " + name + ": " + error);
            error.printStackTrace(System.out);
            System.out.flush();
            // halt ends the JVM at once and skips shutdown hooks, whereas Fabric Loader reports a
            // failed mixin transformation as an exception that then crashes the game.
            Runtime.getRuntime().halt(1);
            return null;
        }
    }

    /** Defines the classes that Mixin generated for this class (such as a mixin's renamed inner classes), which no file holds. */
    private void defineGenerated(ClassLoader loader, byte[] transformed) throws Throwable {
        ClassReader reader = new ClassReader(transformed);
        char[] buffer = new char[reader.getMaxStringLength()];
        for (int item = 1; item < reader.getItemCount(); item++) {
            int offset = reader.getItem(item);
            if (offset == 0 || reader.readByte(offset - 1) != 7) continue;
            String referenced = reader.readUTF8(offset, buffer);
            if (referenced.startsWith("[") || GENERATED.contains(referenced) || LOADED.contains(referenced)
                    || loader.getResource(referenced + ".class") != null) continue;
            byte[] generated = transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), referenced.replace('/', '.'));
            if (generated == null) continue;
            GENERATED.add(referenced);
            define.invoke(loader, referenced.replace('/', '.'), generated, 0, generated.length);
        }
    }
}
