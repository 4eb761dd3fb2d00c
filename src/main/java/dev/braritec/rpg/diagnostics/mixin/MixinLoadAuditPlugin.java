/*
 * Implements Mixin's configuration plugin callbacks to record expected target classes, considered
 * mixins and applied mixins in static sets shared by every instance. shouldApplyMixin and
 * acceptTargets consult MixinConfigurationCatalog, so optional mixins with an absent target are
 * neither applied nor expected. Once loading is done, forceLoadAllTargets loads every recorded
 * target and collects any errors. It then returns a sorted Snapshot, whose missingMixins compares
 * a declared set against what actually applied.
 */
package dev.braritec.rpg.diagnostics.mixin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Records the targets and mixins seen during the Mixin configuration
 * lifecycle, skipping optional mixins whose target class is absent.
 */
public final class MixinLoadAuditPlugin implements IMixinConfigPlugin {

    /**
     * Concurrent key sets let callbacks add entries while another thread copies them, without a
     * ConcurrentModificationException.
     */
    private static final Set<String> EXPECTED_TARGETS =
            ConcurrentHashMap.newKeySet();
    private static final Set<String> CONSIDERED_MIXINS =
            ConcurrentHashMap.newKeySet();
    private static final Set<String> APPLIED_MIXINS =
            ConcurrentHashMap.newKeySet();

    @Override
    public void onLoad(String mixinPackage) {}

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // A skipped optional mixin returns false before anything is recorded, so it never counts
        // as expected or considered; every other mixin is approved unconditionally.
        if (MixinConfigurationCatalog.inactiveOptional(mixinClassName,
                getClass().getClassLoader())) {
            return false;
        }
        // Names are stored in dot form so slash and dot spellings of one class do not create two
        // entries.
        EXPECTED_TARGETS.add(normalize(targetClassName));
        CONSIDERED_MIXINS.add(mixinClassName);
        return true;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
        // Only this configuration's own targets are recorded, minus absent optional ones;
        // otherTargets is ignored.
        myTargets.stream()
                .map(MixinLoadAuditPlugin::normalize)
                .filter(target -> !MixinConfigurationCatalog
                        .inactiveOptionalTarget(
                                target,
                                getClass().getClassLoader()))
                .forEach(EXPECTED_TARGETS::add);
    }

    @Override
    public List<String> getMixins() {
        return null;
    }

    @Override
    public void preApply(
            String targetClassName,
            ClassNode targetClass,
            String mixinClassName,
            IMixinInfo mixinInfo
    ) {}

    @Override
    public void postApply(
            String targetClassName,
            ClassNode targetClass,
            String mixinClassName,
            IMixinInfo mixinInfo
    ) {
        // The target is added again here so it is expected even if it never passed through the
        // earlier callbacks.
        EXPECTED_TARGETS.add(normalize(targetClassName));
        APPLIED_MIXINS.add(mixinClassName);
    }

    /**
     * Meant to run after configuration loading, since it only loads targets already recorded in
     * the shared sets.
     */
    public static Snapshot forceLoadAllTargets() {
        ClassLoader loader = MixinLoadAuditPlugin.class.getClassLoader();
        List<String> failures = new ArrayList<>();
        // The loop walks a sorted copy, so entries added while classes load do not disturb it and
        // failures come out in a stable order.
        for (String target : sorted(EXPECTED_TARGETS)) {
            try {
                // Passing false loads the class without running its static initializer.
                Class.forName(target, false, loader);
            } catch (Throwable throwable) {
                // Throwable is caught so linkage errors are recorded as text of the form target ->
                // ExceptionClass: message instead of ending the loop.
                failures.add(target + " -> "
                        + throwable.getClass().getName() + ": "
                        + throwable.getMessage());
            }
        }
        // The sets are sorted again after the loop, so the snapshot includes targets recorded
        // while classes were loading.
        return new Snapshot(
                sorted(EXPECTED_TARGETS),
                sorted(CONSIDERED_MIXINS),
                sorted(APPLIED_MIXINS),
                List.copyOf(failures));
    }

    private static List<String> sorted(Set<String> values) {
        List<String> result = new ArrayList<>(values);
        Collections.sort(result);
        return List.copyOf(result);
    }

    private static String normalize(String className) {
        return className.replace('/', '.');
    }

    public record Snapshot(
            List<String> expectedTargets,
            List<String> consideredMixins,
            List<String> appliedMixins,
            List<String> loadFailures
    ) {
        /**
         * Returns the declared mixins absent from appliedMixins, sorted, e.g. declared {A, B} with
         * applied [A] gives [B].
         */
        public List<String> missingMixins(Set<String> declaredMixins) {
            return declaredMixins.stream()
                    .filter(mixin -> !appliedMixins.contains(mixin))
                    .sorted()
                    .toList();
        }
    }
}
