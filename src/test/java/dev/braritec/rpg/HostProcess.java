/*
 * Runs a host example as a user starts it from the README: a JVM of its own with the same java agent and
 * class path as the tests, in a fresh folder (the mod writes its config/ there, and an operator's files such as
 * server.properties may be put there first), fed the given input lines; hands back what the host printed.
 */
package dev.braritec.rpg;

import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class HostProcess {
    /** An operator's Geyser folder for Bedrock players: Geyser forces its one resource pack on them. */
    public static final Map<String, String> BEDROCK_PACK = Map.of("config/Geyser-Fabric/config.yml", "force-resource-packs: true\n",
            "config/Geyser-Fabric/packs/forest.mcpack", "Forest Bedrock pack\n");
    /** The operator's approval of that pack (its SHA-256) and of authenticated Bedrock players, as the mod's admission requires. */
    public static final List<String> BEDROCK_ALLOWED = List.of("-Dbraritec.official.allowAuthenticatedBedrock=true",
            "-Dbraritec.bedrock.resourcePackHashes=" + sha256(BEDROCK_PACK.get("config/Geyser-Fabric/packs/forest.mcpack")));

    private HostProcess() {
    }

    /** The given files and the operator's Geyser folder for Bedrock players. */
    public static Map<String, String> withBedrockPack(Map<String, String> files) {
        Map<String, String> all = new java.util.HashMap<>(files);
        all.putAll(BEDROCK_PACK);
        return all;
    }

    private static String sha256(String text) {
        try {
            return java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException absent) {
            throw new IllegalStateException(absent);
        }
    }

    public static String run(String host, List<String> javaOptions, List<String> arguments, String... lines) {
        return run(host, javaOptions, arguments, Map.of(), lines);
    }

    /** As above, with the given files (name to text, such as config/forest-accounts.json) written in the folder before the host starts. */
    public static String run(String host, List<String> javaOptions, List<String> arguments, Map<String, String> files, String... lines) {
        try {
            return runIn(Files.createTempDirectory("forest-host-run"), host, javaOptions, arguments, files, lines);
        } catch (java.io.IOException error) {
            throw new IllegalStateException(error);
        }
    }

    /** As above, in the given folder (a second run there plays on the world the first one left). */
    public static String runIn(Path folder, String host, List<String> javaOptions, List<String> arguments, Map<String, String> files, String... lines) {
        try {
            for (Map.Entry<String, String> file : files.entrySet()) {
                Files.createDirectories(folder.resolve(file.getKey()).getParent());
                Files.writeString(folder.resolve(file.getKey()), file.getValue());
            }
            // Unless a test asks for a world preset, its world is empty (the stand-in's void preset), as the shared test server's.
            Path properties = folder.resolve("server.properties");
            String written = Files.exists(properties) ? Files.readString(properties) : "";
            if (!written.contains("level-type")) Files.writeString(properties, written + "\nlevel-type=standin:void\n");
            Path input = Files.writeString(folder.resolve("input.txt"), String.join("\n", lines) + "\n");
            Path output = folder.resolve("output.txt");
            List<String> command = new ArrayList<>();
            command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
            for (String option : ManagementFactory.getRuntimeMXBean().getInputArguments()) if (option.startsWith("-javaagent:")) command.add(option);
            command.addAll(javaOptions);
            command.addAll(List.of("-cp", System.getProperty("java.class.path"), host));
            command.addAll(arguments);
            command.add(folder.resolve("world").toString());
            Process process = new ProcessBuilder(command).directory(folder.toFile()).redirectInput(input.toFile())
                    .redirectOutput(output.toFile()).redirectError(folder.resolve("error.txt").toFile()).start();
            if (!process.waitFor(180, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new AssertionError("the host did not end: " + Files.readString(output, StandardCharsets.UTF_8));
            }
            return Files.readString(output, StandardCharsets.UTF_8);
        } catch (java.io.IOException | InterruptedException error) {
            throw new IllegalStateException(error);
        }
    }
}
