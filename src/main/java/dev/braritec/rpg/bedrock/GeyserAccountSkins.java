/*
 * Gives Bedrock players, seen through Geyser, either a morph form's fixed skin or a skin built
 * from their chosen account appearance, and restores their first-seen skin when neither applies.
 * Commits and previews are stored per owner and pushed to viewers through apply and send. The
 * session skin event and the per-viewer form method read the same maps when a skin is resent.
 * Skins are built on one worker thread and cached per appearance, and each async callback rechecks
 * the generation token, the owner's morph form and the current selection before sending, so clear
 * or a newer choice discards stale results. install must run before anything is sent, and
 * loadForms must run before form skins can appear.
 */
package dev.braritec.rpg.bedrock;

import dev.braritec.rpg.account.Appearance;
import dev.braritec.rpg.account.AppearanceComposer;
import dev.braritec.rpg.industry.morph.MorphForm;
import dev.braritec.rpg.industry.morph.MorphProjection;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.geysermc.geyser.api.GeyserApi;
import org.geysermc.geyser.api.connection.GeyserConnection;
import org.geysermc.geyser.api.event.EventRegistrar;
import org.geysermc.geyser.api.event.bedrock.SessionSkinApplyEvent;
import org.geysermc.geyser.api.skin.Cape;
import org.geysermc.geyser.api.skin.Skin;
import org.geysermc.geyser.api.skin.SkinData;
import org.geysermc.geyser.api.skin.SkinGeometry;

final class GeyserAccountSkins {
    /**
     * Wrapping the appearance gives each commit or preview its own identity, so callbacks compare
     * with != against the current selection and drop their result even when a later choice holds
     * an equal appearance.
     */
    private record Selection(Appearance appearance) {
    }

    /**
     * Public choice per owner, seen by every viewer; committed() caps it at 256 owners.
     */
    private static final Map<UUID, Selection> committed = new ConcurrentHashMap<>();
    /**
     * Skin each player first arrived with, recorded by the skin event; it is the fallback and the
     * cape source for built skins.
     */
    private static final Map<UUID, SkinData> original = new ConcurrentHashMap<>();
    /**
     * Private choice seen only by its owner until cancelled; owners without one see their
     * committed choice.
     */
    private static final Map<UUID, Selection> previews = new ConcurrentHashMap<>();
    /**
     * Replaced by clear(); async work captures it first and gives up if it has changed.
     */
    private static volatile Object generation = new Object();
    /**
     * Insertion-ordered and guarded by the class lock; texture() evicts the oldest entries past
     * 64.
     */
    private static final Map<Appearance, CompletableFuture<Skin>> cache = new LinkedHashMap<>();
    /**
     * One thread and a 32-slot queue; AbortPolicy makes texture() return null when the queue is
     * full, so callers skip the update instead of blocking. The daemon thread does not keep the
     * JVM alive.
     */
    private static final ThreadPoolExecutor worker = new ThreadPoolExecutor(
            1, 1, 30L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(32),
            r -> {
                Thread t = new Thread(r, "Forest Bedrock materials");
                t.setDaemon(true);
                return t;
            },
            new ThreadPoolExecutor.AbortPolicy()
    );
    private static GeyserApi installed;
    /**
     * Form skins keyed by MorphForm.code, published all at once by loadForms.
     */
    private static final Map<Integer, SkinData> forms = new ConcurrentHashMap<>();

    /** Loads and validates the skin and geometry of every morph form once. */
    static synchronized void loadForms() {
        // Returns early once two forms are held, so repeated calls do not reload resources.
        if (forms.size() == 2) return;
        // Results go into a local map and are published only after every form has loaded, so a
        // missing or bad resource throws and leaves forms unchanged.
        Map<Integer, SkinData> loaded = new HashMap<>();
        for (MorphForm morph : MorphForm.values()) {
            try (InputStream texture = GeyserAccountSkins.class.getResourceAsStream(
                    "/morph_assets/" + morph.id + ".png");
                 InputStream mesh = GeyserAccountSkins.class.getResourceAsStream(
                    "/morph_assets/" + morph.id + ".geo.json")) {
                if (texture == null || mesh == null) {
                    throw new IllegalStateException("Missing form materials");
                }
                BufferedImage image = ImageIO.read(texture);
                // ImageIO.read returns null for unreadable data, and the image must be exactly 128
                // by 128.
                if (image == null || image.getWidth() != 128 || image.getHeight() != 128) {
                    throw new IllegalStateException("Form skin dimensions");
                }
                byte[] rgba = new byte[128 * 128 * 4];
                for (int y = 0; y < 128; ++y) {
                    for (int x = 0; x < 128; ++x) {
                        // getRGB packs alpha, red, green and blue, and the bytes are reordered to
                        // RGBA, e.g. 0x80FF0000 becomes FF 00 00 80 at index (y*128+x)*4.
                        int value = image.getRGB(x, y);
                        int index = (y * 128 + x) * 4;
                        rgba[index] = (byte) (value >>> 16);
                        rgba[index + 1] = (byte) (value >>> 8);
                        rgba[index + 2] = (byte) value;
                        rgba[index + 3] = (byte) (value >>> 24);
                    }
                }
                // Reading one byte past 256 KiB detects oversized geometry without reading the
                // whole stream.
                byte[] geometry = mesh.readNBytes((256 * 1024) + 1);
                if (geometry.length > 256 * 1024) {
                    throw new IllegalStateException("Form geometry bounds");
                }
                String name = "{\"geometry\":{\"default\":\"geometry.forest.morph_"
                        + morph.id + "\"}}";
                loaded.put(morph.code, new SkinData(
                        new Skin("forest-form:" + morph.id, rgba), new Cape("", "", new byte[0]),
                        new SkinGeometry(name, new String(geometry, StandardCharsets.UTF_8))
                ));
            } catch (IOException invalid) {
                throw new IllegalStateException("Form materials unavailable", invalid);
            }
        }
        forms.putAll(loaded);
    }

    /**
     * 0 means the owner has no morph projection.
     */
    private static int form(UUID owner) {
        var view = MorphProjection.view(owner);
        return view == null ? 0 : view.form();
    }

    /**
     * The owner sees their own preview when one exists. Everyone else, and an owner without a
     * preview, sees the committed choice.
     */
    private static Selection selection(UUID owner, boolean self) {
        return self ? previews.getOrDefault(owner, committed.get(owner))
                : committed.get(owner);
    }

    /**
     * Resends the owner's skin to one viewer. With expected > 0 the form skin is sent only if the
     * owner is still in that form; otherwise the owner's selection or original skin is sent.
     * Nothing happens unless the viewer is still the live connection of the installed API.
     */
    static void form(GeyserConnection viewer, UUID owner, int expected) {
        GeyserApi api = installed;
        if (api == null || api.connectionByUuid(viewer.javaUuid()) != viewer) return;
        if (expected > 0) {
            SkinData skin = forms.get(expected);
            if (skin != null && form(owner) == expected) viewer.sendSkin(owner, skin);
            return;
        }
        // Without a recorded original there is no cape and no fallback, so nothing is sent.
        SkinData base = original.get(owner);
        if (base == null) return;
        boolean self = owner.equals(viewer.javaUuid());
        Selection chosen = selection(owner, self);
        if (chosen == null || chosen.appearance().original()) {
            if (form(owner) == 0) viewer.sendSkin(owner, base);
            return;
        }
        Object epoch = generation;
        Appearance appearance = chosen.appearance();
        CompletableFuture<Skin> future = texture(appearance);
        if (future == null) return;
        // The checks under the class lock reject a result after clear, reinstall, reconnect, a new
        // morph or a change of selection.
        future.thenAccept(skin -> {
            synchronized (GeyserAccountSkins.class) {
                if (epoch != generation || api != installed
                        || api.connectionByUuid(viewer.javaUuid()) != viewer
                        || form(owner) != 0 || chosen != selection(owner, self)) return;
                viewer.sendSkin(owner, new SkinData(skin, base.cape(),
                        appearance.slim() ? SkinGeometry.SLIM : SkinGeometry.WIDE));
            }
        });
    }

    /**
     * Drops all state and subscribes the session skin listener for a new API instance; calling it
     * again with the same API does nothing.
     */
    static synchronized void install(GeyserApi api) {
        if (installed == api) return;
        clear();
        installed = api;
        api.eventBus().subscribe(EventRegistrar.of(GeyserAccountSkins.class),
                SessionSkinApplyEvent.class, event -> {
                    // A listener left from an earlier API, or an event for a stale connection,
                    // does nothing.
                    if (installed != api || api.connectionByUuid(event.connection().javaUuid())
                            != event.connection()) return;
                    // The first skin seen per player is kept, and new players past 256 are not
                    // tracked.
                    if (original.size() < 256 || original.containsKey(event.uuid())) {
                        original.putIfAbsent(event.uuid(), event.originalSkin());
                    }
                    // A morph form replaces skin, geometry and cape entirely.
                    SkinData formSkin = forms.get(form(event.uuid()));
                    if (formSkin != null) {
                        event.skin(formSkin.skin());
                        event.geometry(formSkin.geometry());
                        event.cape(formSkin.cape());
                        return;
                    }
                    Selection chosen = selection(event.uuid(),
                            event.uuid().equals(event.connection().javaUuid()));
                    Appearance appearance = chosen == null ? null : chosen.appearance();
                    if (appearance == null || appearance.original()) return;
                    // The event cannot wait, so only a skin that is already built is used;
                    // otherwise the offered skin is left as it is.
                    CompletableFuture<Skin> future = texture(appearance);
                    Skin skin = future == null ? null : future.getNow(null);
                    if (skin != null) {
                        event.skin(skin);
                        event.geometry(appearance.slim()
                                ? SkinGeometry.SLIM : SkinGeometry.WIDE);
                    }
                });
    }

    /**
     * Records a public choice and sends it to all viewers except an owner who is previewing. An
     * equal repeat does nothing, and new owners past 256 are ignored.
     */
    static synchronized void committed(UUID owner, Appearance appearance) {
        if (committed.size() >= 256 && !committed.containsKey(owner)) return;
        Selection previous = committed.get(owner);
        if (previous != null && appearance.equals(previous.appearance())) return;
        Selection chosen = new Selection(appearance);
        committed.put(owner, chosen);
        apply(owner, chosen, false);
    }

    /**
     * Gives true when the skin is built, false when building fails or the queue is full, and true
     * at once for original appearances. orTimeout comes after handle, so a build still running
     * after five seconds completes the result exceptionally rather than with false.
     */
    static CompletableFuture<Boolean> ready(Appearance appearance) {
        if (appearance.original()) return CompletableFuture.completedFuture(true);
        CompletableFuture<Skin> future = texture(appearance);
        return future == null ? CompletableFuture.completedFuture(false)
                : future.handle((skin, error) -> error == null)
                .orTimeout(5L, TimeUnit.SECONDS);
    }

    /**
     * Shows a choice to its owner only, and new owners past 128 are ignored. Unlike committed, an
     * equal repeat is resent.
     */
    static synchronized void preview(UUID owner, Appearance appearance) {
        if (previews.size() >= 128 && !previews.containsKey(owner)) return;
        Selection chosen = new Selection(appearance);
        previews.put(owner, chosen);
        apply(owner, chosen, true);
    }

    /**
     * Ends a preview and resends the committed choice to the owner alone; with no committed choice
     * the recorded original skin is resent to the owner unless the owner is morphed.
     */
    static synchronized void cancel(UUID owner) {
        previews.remove(owner);
        Selection chosen = committed.get(owner);
        SkinData base = original.get(owner);
        if (chosen != null) apply(owner, chosen, true);
        else if (base != null && form(owner) == 0) send(owner, base, true);
    }

    /**
     * Drops every per-owner entry; cached textures stay for other owners with an equal appearance.
     */
    static synchronized void disconnected(UUID owner) {
        previews.remove(owner);
        committed.remove(owner);
        original.remove(owner);
    }

    /**
     * Returns the shared future for an appearance, starting the build on the worker if needed, or
     * null when the queue is full.
     */
    private static synchronized CompletableFuture<Skin> texture(Appearance appearance) {
        CompletableFuture<Skin> existing = cache.get(appearance);
        if (existing != null) return existing;
        try {
            CompletableFuture<Skin> future = CompletableFuture.supplyAsync(() -> new Skin(
                    "forest-session:" + appearance.visualKey(),
                    AppearanceComposer.rgba(appearance, 128)), worker);
            cache.put(appearance, future);
            while (cache.size() > 64) cache.remove(cache.keySet().iterator().next());
            // A failed build is removed so a later request retries; the two-argument remove keeps
            // any newer future for the same appearance.
            future.whenComplete((v, e) -> {
                if (e != null) synchronized (GeyserAccountSkins.class) {
                    cache.remove(appearance, future);
                }
            });
            return future;
        } catch (RejectedExecutionException full) {
            return null;
        }
    }

    /**
     * Sends a selection to the viewers picked by privateOnly and does nothing while the owner is
     * morphed. Built skins reuse the original cape with slim or wide standard geometry.
     */
    private static void apply(UUID owner, Selection chosen, boolean privateOnly) {
        if (form(owner) > 0) return;
        Appearance appearance = chosen.appearance();
        Object epoch = generation;
        if (appearance.original()) {
            var base = original.get(owner);
            if (base != null) send(owner, base, privateOnly);
            return;
        }
        CompletableFuture<Skin> future = texture(appearance);
        if (future == null) return;
        future.thenAccept(skin -> {
            synchronized (GeyserAccountSkins.class) {
                // privateOnly decides which selection must still be current: the owner's own view,
                // or the committed one.
                if (epoch != generation || form(owner) > 0
                        || chosen != selection(owner, privateOnly)) return;
                var base = original.get(owner);
                if (base == null) return;
                send(owner, new SkinData(skin, base.cape(),
                        appearance.slim() ? SkinGeometry.SLIM : SkinGeometry.WIDE), privateOnly);
            }
        });
    }

    /**
     * With privateOnly only the owner's connection receives the skin. Otherwise everyone receives
     * it except an owner with an active preview, so a commit does not overwrite what that owner is
     * previewing.
     */
    private static void send(UUID owner, SkinData skin, boolean privateOnly) {
        GeyserApi api = installed;
        if (api == null) return;
        for (GeyserConnection viewer : api.onlineConnections()) {
            boolean self = owner.equals(viewer.javaUuid());
            if (privateOnly ? !self : self && previews.containsKey(owner)) continue;
            viewer.sendSkin(owner, skin);
        }
    }

    /**
     * The new token makes every pending callback discard its result, and queued builds that have
     * not started are removed.
     */
    static synchronized void clear() {
        generation = new Object();
        committed.clear();
        original.clear();
        previews.clear();
        cache.clear();
        worker.getQueue().clear();
    }

    private GeyserAccountSkins() {
    }
}
