/*
 * Checks, before every attestation scan on the client, that the game process was not started with
 * tooling that can rewrite classes or memory behind the attested jar and mod inventory: Java
 * agents, native agents and the remote debugger. Those show up as JVM start arguments, which the
 * runtime reports through its management bean. A finding throws a Violation, a private exception
 * type; causedByViolation walks a failure's cause chain for it, so the client can tell "this
 * process is not allowed" from "the scan could not run" even after CompletableFuture wrapped it.
 * Both outcomes end the official session; only the message differs.
 */
package dev.braritec.rpg.official;

import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class OfficialRuntimeGuard {
    /** Start arguments that load code into the process or open it to a debugger. */
    private static final List<String> FORBIDDEN_PREFIXES = List.of(
            "-javaagent:",
            "-agentlib:",
            "-agentpath:",
            "-xrunjdwp",
            "-xdebug");

    private OfficialRuntimeGuard() {
    }

    /**
     * Throws a Violation naming the first forbidden start argument kind. An argument list that
     * cannot be read throws IllegalStateException, which fails the scan instead of passing it.
     */
    public static void verifyCurrentProcess() {
        List<String> arguments;
        try {
            arguments = ManagementFactory.getRuntimeMXBean().getInputArguments();
        } catch (RuntimeException | LinkageError unavailable) {
            throw new IllegalStateException("JVM start arguments are unavailable", unavailable);
        }
        for (String argument : arguments) {
            String normalized = argument == null ? "" : argument.trim().toLowerCase(Locale.ROOT);
            for (String prefix : FORBIDDEN_PREFIXES) {
                if (normalized.startsWith(prefix)) {
                    // Only the kind is reported; the argument itself may hold local paths.
                    throw new Violation("Forbidden JVM start argument: " + prefix, null);
                }
            }
        }
    }

    /** True when the failure, or any cause below it, is a runtime guard violation. */
    public static boolean causedByViolation(Throwable failure) {
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Throwable current = failure; current != null && seen.add(current); current = current.getCause()) {
            if (current instanceof Violation) return true;
        }
        return false;
    }

    private static final class Violation extends SecurityException {
        private static final long serialVersionUID = 1L;

        private Violation(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
