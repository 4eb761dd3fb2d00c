/*
 * Works out which extra textures a living entity should wear and draws them as added model passes.
 * resolve() reads the entity's custom name and riders to build an RpgEntityVisualState. The
 * VisualLayer, added to every living entity renderer by initialize(), reads that state from the
 * render state under STATE and submits one pass per non-empty id. Boss ids come from translation
 * keys first and the visible name second, and a recognized rider and mount pair wins over the
 * plain mount harness.
 */
package dev.braritec.rpg.client.visual;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class RpgEntityVisuals {
    public static final RenderStateDataKey<RpgEntityVisualState> STATE = RenderStateDataKey.create(() -> "braritec_rpg:entity_visual_state");
    /**
     * Keys are readable names, so withered_pharaoh is matched as withered pharaoh inside a
     * normalized custom name.
     */
    private static final Map<String, String> BOSSES_BY_VISIBLE_NAME = names(
        "withered_pharaoh", "web_matriarch", "swamp_queen", "raid_lord", "ice_king", "bastion_general",
        "ash_herald", "magma_heart", "void_castellan", "end_hunter", "convergence_archon");
    /**
     * Only these boss ids are accepted from translation keys; the other bosses can still be found
     * by visible name.
     */
    private static final Set<String> TRANSLATED_BOSS_TEXTURE_IDS = Set.of("ash_herald",
        "end_hunter", "magma_heart", "swamp_queen", "void_castellan", "web_matriarch", "withered_pharaoh");
    private static final Map<String, String> ENCOUNTERS_BY_VISIBLE_NAME = names(
        "night_mounted_patrol", "illager_caravan", "desert_ambush", "frozen_hunt", "mineshaft_brood",
        "swamp_coven", "beacon_minor_siege", "trial_reinforcements", "bastion_patrol", "fortress_phalanx",
        "magma_eruption", "strider_raiders", "shulker_escort", "chorus_ambush", "enderman_hunt",
        "end_city_defense", "chorus_stalkers", "resonant_shell", "obsidian_swarm");
    private static boolean initialized;

    private RpgEntityVisuals() {}

    /**
     * The flag makes repeated calls register the callback once; synchronized stops two threads
     * from both passing the check.
     */
    public static synchronized void initialize() {
        if (initialized) return;
        initialized = true;
        LivingEntityRenderLayerRegistrationCallback.EVENT.register((type, renderer, helper, context) ->
            registerUnchecked(renderer, helper));
    }

    /**
     * Passes the renderer to the generic layer constructor, which takes its state and model types
     * from it; the layer is added for every living entity type because the callback ignores the
     * type argument.
     */
    private static void registerUnchecked(LivingEntityRenderer<?, ?, ?> renderer,
            LivingEntityRenderLayerRegistrationCallback.RegistrationHelper helper) {
        helper.register(new VisualLayer<>(renderer));
    }

    /**
     * For example a spider carrying a skeleton gives formation skeleton_spider and no mount, while
     * a horse carrying a player matches no formation and gets the horse harness.
     */
    public static RpgEntityVisualState resolve(LivingEntity entity) {
        String visible = entity.getCustomName() == null ? "" : normalize(entity.getCustomName().getString());
        String boss = translatedBossIdentity(entity.getCustomName(), 0);
        if (boss.isEmpty()) boss = findVisible(BOSSES_BY_VISIBLE_NAME, visible);
        // The prefix is stripped before lookup, so encuentro desert ambush resolves to
        // desert_ambush.
        String encounter = visible.startsWith("encuentro ")
            ? findVisible(ENCOUNTERS_BY_VISIBLE_NAME, visible.substring("encuentro ".length())) : "";
        String formation = formationForMount(entity);
        String mount = formation.isEmpty() ? neutralMountHarness(entity) : "";
        return new RpgEntityVisualState(boss, encounter, formation, mount);
    }

    // Searches translation keys, phase arguments and siblings, bounded in depth.
    private static String translatedBossIdentity(Component name, int depth) {
        // Null ends the search, and the depth cap stops recursion after nine nested levels of
        // arguments or siblings.
        if (name == null || depth > 8) return "";
        if (name.getContents() instanceof TranslatableContents translated) {
            String prefix = "encounter.braritec_rpg.name.";
            if (translated.getKey().startsWith(prefix)) {
                String id = translated.getKey().substring(prefix.length());
                if (TRANSLATED_BOSS_TEXTURE_IDS.contains(id)) return id;
            }
            // For the phase key each component argument is searched in order and the first id
            // found wins; arguments of other types are skipped.
            if (translated.getKey().equals("encounter.braritec_rpg.phase")) {
                for (Object arg : translated.getArgs()) {
                    if (arg instanceof Component component) {
                        String id = translatedBossIdentity(component, depth + 1);
                        if (!id.isEmpty()) return id;
                    }
                }
            }
        }
        for (Component sibling : name.getSiblings()) {
            String id = translatedBossIdentity(sibling, depth + 1);
            if (!id.isEmpty()) return id;
        }
        return "";
    }

    private static String formationForMount(LivingEntity entity) {
        if (entity.getPassengers().isEmpty()) return "";
        // Only the first passenger that is a living entity counts as the rider.
        LivingEntity rider = entity.getPassengers().stream().filter(LivingEntity.class::isInstance)
            .map(LivingEntity.class::cast).findFirst().orElse(null);
        if (rider == null) return "";
        // The key reads rider then mount, such as minecraft:husk>minecraft:camel; unlisted pairs
        // give an empty formation.
        String key = species(rider) + ">" + species(entity);
        return switch (key) {
            case "minecraft:zombie>minecraft:spider" -> "zombie_archer_spider";
            case "minecraft:skeleton>minecraft:spider" -> "skeleton_spider";
            case "minecraft:zombie>minecraft:horse" -> "zombie_horse";
            case "minecraft:skeleton>minecraft:skeleton_horse" -> "skeleton_horse";
            case "minecraft:husk>minecraft:camel" -> "husk_camel";
            case "minecraft:stray>minecraft:polar_bear" -> "stray_polar_bear";
            case "minecraft:pillager>minecraft:llama" -> "pillager_llama";
            case "minecraft:piglin>minecraft:strider" -> "piglin_strider";
            case "minecraft:drowned>minecraft:nautilus" -> "drowned_nautilus";
            case "minecraft:vindicator>minecraft:ravager" -> "vindicator_ravager";
            default -> "";
        };
    }

    private static String neutralMountHarness(LivingEntity entity) {
        // Any passenger, living or not, is enough to show a harness for the listed species;
        // donkeys and mules share one texture.
        if (entity.getPassengers().isEmpty()) return "";
        return switch (species(entity)) {
            case "minecraft:horse" -> "horse";
            case "minecraft:donkey", "minecraft:mule" -> "pack_equine";
            case "minecraft:camel" -> "camel";
            case "minecraft:llama" -> "llama";
            case "minecraft:goat" -> "goat";
            case "minecraft:polar_bear" -> "polar_bear";
            case "minecraft:strider" -> "strider";
            case "minecraft:nautilus" -> "nautilus";
            default -> "";
        };
    }

    private static String species(Entity entity) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString();
    }

    /**
     * Underscores become spaces before normalizing; if two ids normalize to the same key, the
     * later one replaces the earlier.
     */
    private static Map<String, String> names(String... ids) {
        Map<String, String> result = new LinkedHashMap<>();
        for (String id : ids) result.put(normalize(id.replace('_', ' ')), id);
        return Map.copyOf(result);
    }

    /**
     * Matches by substring, so a name like the ice king returns yields ice_king; the first entry
     * met in iteration wins.
     */
    private static String findVisible(Map<String, String> names, String visible) {
        for (Map.Entry<String, String> entry : names.entrySet()) {
            if (visible.contains(entry.getKey())) return entry.getValue();
        }
        return "";
    }

    /**
     * Lower-cases, turns em dashes, colons and any character outside a-z, digits, the listed
     * accented letters and space into spaces, then collapses whitespace and trims; Encuentro:
     * Desert—Ambush! becomes encuentro desert ambush.
     */
    private static String normalize(String value) {
        return value.toLowerCase(Locale.ROOT).replace('—', ' ').replace(':', ' ')
            .replaceAll("[^a-z0-9áéíóúüñ ]", " ").replaceAll("\\s+", " ").trim();
    }

    private static Identifier texture(String path) {
        return Identifier.fromNamespaceAndPath("braritec_rpg", path);
    }

    private static final class VisualLayer<S extends LivingEntityRenderState,
            M extends EntityModel<? super S>> extends RenderLayer<S, M> {
        private VisualLayer(RenderLayerParent<S, M> parent) { super(parent); }

        @Override
        public void submit(PoseStack pose, SubmitNodeCollector collector,
                int packedLight, S state, float yRot, float xRot) {
            // Entities without stored state use EMPTY, and empty or invisible entities get no
            // extra passes.
            RpgEntityVisualState visual = state.getDataOrDefault(STATE, RpgEntityVisualState.EMPTY);
            if (visual.empty() || state.isInvisible) return;
            // Computed once and shared by all translucent passes.
            int overlay = LivingEntityRenderer.getOverlayCoords(state, 0.0F);
            // Each non-empty id picks a texture by a fixed path pattern, for example boss ice_king
            // reads textures/entity/boss/ice_king_emissive.png; all four passes may be submitted
            // together.
            if (!visual.bossId().isEmpty()) submitEmissive(collector, pose, state, texture("textures/entity/boss/" + visual.bossId() + "_emissive.png"));
            if (!visual.encounterId().isEmpty()) submitTranslucent(collector, pose, state, packedLight, overlay, texture("textures/entity/encounter/" + visual.encounterId() + "_overlay.png"));
            if (!visual.formationId().isEmpty()) submitTranslucent(collector, pose, state, packedLight, overlay, texture("textures/entity/formation/" + visual.formationId() + "_harness.png"));
            if (!visual.mountId().isEmpty()) submitTranslucent(collector, pose, state, packedLight, overlay, texture("textures/entity/mount/" + visual.mountId() + "_harness.png"));
        }

        private void submitTranslucent(SubmitNodeCollector collector,
                PoseStack pose, S state, int light, int overlay, Identifier location) {
            // Redraws the parent model with the given texture using the entity's own light and
            // overlay.
            collector.submitModel(getParentModel(), state, pose, RenderTypes.entityTranslucent(location), light, overlay, -1, null, 0);
        }

        private void submitEmissive(SubmitNodeCollector collector,
                PoseStack pose, S state, Identifier location) {
            // Uses the eyes render type with fixed light and zero overlay, so this pass ignores
            // the entity's packed light.
            collector.submitModel(getParentModel(), state, pose, RenderTypes.eyes(location), 0xF000F0, 0, -1, null, 0);
        }
    }
}
