/*
 * Drives the community creation browser for authenticated Bedrock players through Geyser forms,
 * turning server JSON replies into simple and custom form screens. Every screen action goes
 * through request, which keeps at most one outstanding request per player, sends it inline or as
 * chunked upload, and later matches the reply in receive by request UUID before running the stored
 * callback. Screens open through show or input, which reserve a view in VIEWS, send the form while
 * emitting marks the player, and run button actions on the server thread only after the view is
 * consumed. Per-player state lives in weak maps: the last ticket, the pending request, the project
 * draft and the gallery filters; clear and expire prune it per server.
 */
package dev.braritec.rpg.bedrock;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.braritec.rpg.building.community.CreationModel;
import dev.braritec.rpg.building.community.CreationPayload;
import dev.braritec.rpg.building.community.CreationRuntime;
import dev.braritec.rpg.building.community.CreationStore;
import dev.braritec.rpg.building.community.CreationUpload;
import dev.braritec.rpg.classarena.ArenaFiles;
import dev.braritec.rpg.help.HelpLibrary;
import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.official.OfficialSecurityService;
import dev.braritec.rpg.tutorial.HelpFormViews;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.geysermc.cumulus.form.CustomForm;
import org.geysermc.cumulus.form.Form;
import org.geysermc.cumulus.form.SimpleForm;
import org.geysermc.geyser.api.GeyserApi;

final class GeyserCommunityForms {
	/**
	 * One outstanding request: its id, the server tick after which it counts as stale, and the
	 * callback that receives the parsed reply.
	 */
	private record Pending(UUID request, long until, Consumer<JsonObject> reply) {}
	/**
	 * A button label paired with the action run when that button is clicked; the button's position
	 * in the form is its index in the action list.
	 */
	private record Action(String label, Runnable run) {}
	/**
	 * Views are gated by the same eligibility check as requests, so a player who stops qualifying
	 * cannot open or use a screen.
	 */
	private static final HelpFormViews VIEWS = new HelpFormViews(GeyserCommunityForms::eligible);
	/**
	 * The ticket read from each player's most recent matched reply, sent back with the next
	 * request.
	 */
	private static final Map<ServerPlayer, UUID> TICKETS = new WeakHashMap<>();
	/**
	 * At most one entry per player; request refuses to start another while a fresh one is present.
	 */
	private static final Map<ServerPlayer, Pending> PENDING = new WeakHashMap<>();
	// Player whose form is currently being sent, so otherForm ignores it.
	private static ServerPlayer emitting;

	/**
	 * A multi-module project being assembled across screens; it outlives single forms and is
	 * dropped only on a successful save or by clear.
	 */
	private static final class Draft {
		final List<CreationModel.Module> modules = new ArrayList<>();
		/**
		 * Overwritten by the first module's category when the first module is added.
		 */
		String category = "homes";
		/**
		 * "any" means unconstrained; the first module, or any module while still "any", replaces
		 * it with that design's dimension.
		 */
		String dimension = "any";
	}

	private static final Map<ServerPlayer, Draft> DRAFTS = new WeakHashMap<>();
	/**
	 * Three slots: difficulty, size and material text, each empty for no filter; filters mutates
	 * the stored array in place so gallery sees the changes.
	 */
	private static final Map<ServerPlayer, String[]> FILTERS = new WeakHashMap<>();

	/**
	 * Requires a live player who passes the Bedrock authentication check; every entry point, reply
	 * and view depends on this.
	 */
	private static boolean eligible(final ServerPlayer player) {
		return player != null
			&& !player.isRemoved()
			&& OfficialSecurityService.isAuthenticatedBedrock(player);
	}

	/**
	 * Does nothing without a Geyser API. Otherwise registers an opener that shows the unfiltered
	 * first gallery page for eligible players and returns false for others, plus the reply
	 * handler.
	 */
	static void install() {
		if (GeyserApi.api() == null) return;
		CreationRuntime.forms(player -> {
			if (!eligible(player)) return false;
			gallery(player, "", "", 0);
			return true;
		}, GeyserCommunityForms::receive);
	}

	/**
	 * Drops all per-player state belonging to the given server, including open views, so nothing
	 * carries over to a later server instance.
	 */
	static void clear(final MinecraftServer server) {
		DRAFTS.keySet().removeIf(player -> player.level().getServer() == server);
		FILTERS.keySet().removeIf(player -> player.level().getServer() == server);
		VIEWS.clear(server);
		TICKETS.keySet().removeIf(player -> player.level().getServer() == server);
		PENDING.keySet().removeIf(player -> player.level().getServer() == server);
	}

	/**
	 * Expired views are pruned first, then pending requests whose player no longer qualifies or
	 * whose deadline tick has passed, which lets that player start a new request.
	 */
	static void expire(final MinecraftServer server) {
		VIEWS.expire(server);
		PENDING.entrySet().removeIf(entry -> entry.getKey().level().getServer() == server
			&& (!eligible(entry.getKey()) || entry.getValue().until < server.getTickCount()));
	}

	/**
	 * Another form replacing ours closes the open view and forgets the pending reply; the check
	 * skips this while send is delivering one of our own forms to the same player.
	 */
	static void otherForm(final ServerPlayer player) {
		if (emitting != player) {
			VIEWS.close(player);
			PENDING.remove(player);
		}
	}

	/**
	 * Resolves a creation-runtime text key with arguments and flattens it to a plain string for
	 * the player, since form labels and bodies take plain text.
	 */
	private static String text(final ServerPlayer player, final String key, final Object... args) {
		return LibraryDocuments.plain(
			player,
			CreationRuntime.text(key, args)
		);
	}

	private static Action option(
		final ServerPlayer player,
		final String key,
		final Runnable run
	) {
		return new Action(text(player, key), run);
	}

	/**
	 * Sends one operation with a JSON payload, and remembers callback to run when the matching
	 * reply arrives. Silently does nothing if another fresh request is still pending.
	 */
	private static void request(
		final ServerPlayer player,
		final String operation,
		final JsonObject data,
		final Consumer<JsonObject> callback
	) {
		if (!eligible(player)) return;
		final Pending stale = PENDING.get(player);
		// A pending entry past its deadline is discarded here too, so a lost reply blocks the
		// player for at most 1200 ticks even between expire passes.
		if (stale != null && stale.until < player.level().getServer().getTickCount()) {
			PENDING.remove(player);
		}
		if (PENDING.containsKey(player)) return;
		final UUID request = UUID.randomUUID();
		// Registered before anything is sent, so a reply that arrives during the send still finds
		// its request id.
		PENDING.put(player, new Pending(request, player.level().getServer().getTickCount() + 1200L, callback));
		final String encoded = data.toString();
		final byte[] encodedBytes = encoded.getBytes(StandardCharsets.UTF_8);
		final UUID ticket = TICKETS.getOrDefault(player, new UUID(0L, 0L));
		// Payloads over 280000 UTF-8 bytes are refused outright and the pending entry is undone so
		// the player can try again.
		if (encodedBytes.length > 280000) {
			PENDING.remove(player);
			notice(player, "file_bounds");
			return;
		}
		// Up to 24000 bytes goes as a single request carrying the JSON string.
		if (encodedBytes.length <= 24000) {
			CreationRuntime.receive(
				player,
				new CreationPayload.Request(request, ticket, operation, encoded)
			);
			return;
		}
		// Only imports may exceed the inline limit; any other oversized operation is refused like
		// an over-limit payload.
		if (!operation.equals("import")) {
			PENDING.remove(player);
			notice(player, "file_bounds");
			return;
		}
		// Larger imports are uploaded in 8192-byte chunks.
		final String sha = ArenaFiles.sha(encodedBytes);
		final int chunks = (encodedBytes.length + 8192 - 1) / 8192;
		for (int index = 0; index < chunks; index++) {
			CreationUpload.receive(
				player,
				new CreationUpload(
					request,
					ticket,
					index,
					chunks,
					encodedBytes.length,
					sha,
					Arrays.copyOfRange(
						encodedBytes,
						index * 8192,
						Math.min(encodedBytes.length, (index + 1) * 8192)
					)
				)
			);
		}
	}

	/**
	 * Handles a reply from the creation runtime. A reply whose request id differs from the pending
	 * one is ignored, yet true is still returned for any eligible player.
	 */
	private static boolean receive(
		final ServerPlayer player,
		final CreationPayload.Reply reply
	) {
		if (!eligible(player)) return false;
		final Pending pending = PENDING.get(player);
		if (pending != null && pending.request.equals(reply.request())) {
			// The pending entry is removed before the callback runs, because most callbacks
			// immediately call request or gallery, which would otherwise be refused as still
			// pending.
			PENDING.remove(player);
			final JsonObject value = JsonParser.parseString(reply.json()).getAsJsonObject();
			// Every matched reply must carry a ticket string; it replaces the stored ticket for
			// the next request.
			TICKETS.put(player, UUID.fromString(value.get("ticket").getAsString()));
			pending.reply.accept(value);
		}
		return true;
	}

	/**
	 * Lets exactly one response use a view; if the view is no longer ready the click is dropped
	 * and the player sees a status-changed overlay instead.
	 */
	private static boolean consume(final HelpFormViews.View view) {
		if (VIEWS.consume(view) == HelpFormViews.Result.READY) return true;
		view.player().sendOverlayMessage(
			CreationRuntime.text("status.changed")
		);
		return false;
	}

	/**
	 * Delivers a form through the Geyser transport. A null API, a false result or a runtime or
	 * linkage error all close the reserved view and tell the player a compatible client is
	 * required.
	 */
	private static void send(
		final ServerPlayer player,
		final HelpFormViews.View view,
		final Form form
	) {
		// Marks this player so the otherForm call caused by this very send does not close the view
		// just opened; finally clears it even on failure.
		emitting = player;
		try {
			final GeyserApi api = GeyserApi.api();
			if (api == null || !GeyserFormTransport.send(api, player, form)) {
				VIEWS.close(view);
				player.sendOverlayMessage(
					CreationRuntime.text("client_required")
				);
			}
		} catch (RuntimeException | LinkageError ex) {
			VIEWS.close(view);
			player.sendOverlayMessage(
				CreationRuntime.text("client_required")
			);
		} finally {
			emitting = null;
		}
	}

	/**
	 * Shows a button list. If VIEWS refuses to open a view the call does nothing, so callers
	 * cannot assume a screen appeared.
	 */
	private static void show(
		final ServerPlayer player,
		final String title,
		final String content,
		final List<Action> options
	) {
		final Optional<HelpFormViews.View> opened = VIEWS.open(player);
		if (opened.isEmpty()) return;
		final HelpFormViews.View view = opened.get();
		// The actions are copied so that later changes to the caller's list cannot shift which
		// button index runs which action.
		final List<Action> actions = List.copyOf(options);
		final SimpleForm.Builder form = SimpleForm.builder().title(title).content(content);
		actions.forEach(action -> form.button(action.label));
		send(
			player,
			view,
			form.validResultHandler(response -> view.server().execute(() -> {
				if (!consume(view)) return;
				final int index = response.clickedButtonId();
				// An out-of-range button id is ignored rather than treated as an error.
				if (index >= 0 && index < actions.size()) actions.get(index).run.run();
			}))
				.closedOrInvalidResultHandler(response -> view.server().execute(() -> VIEWS.close(view)))
				.build()
		);
	}

	/**
	 * Shows one empty text field per prompt and passes the entered strings, in prompt order, to
	 * callback.
	 */
	private static void input(
		final ServerPlayer player,
		final String title,
		final List<String> promptKeys,
		final Consumer<List<String>> callback
	) {
		final Optional<HelpFormViews.View> opened = VIEWS.open(player);
		if (opened.isEmpty()) return;
		final HelpFormViews.View view = opened.get();
		final CustomForm.Builder form = CustomForm.builder().title(title);
		// Each prompt string serves as the field label.
		promptKeys.forEach(key -> form.input(key, ""));
		send(
			player,
			view,
			form.validResultHandler(response -> view.server().execute(() -> {
				if (!consume(view)) return;
				final ArrayList<String> values = new ArrayList<>();
				for (int index = 0; index < promptKeys.size(); index++) {
					values.add(response.asInput(index));
				}
				// Any runtime exception from the callback, for example malformed coordinates or
				// unparsable design JSON, becomes an invalid-document notice instead of
				// propagating to the server thread.
				try {
					callback.accept(values);
				} catch (RuntimeException ex) {
					notice(player, "invalid_document");
				}
			}))
				.closedOrInvalidResultHandler(response -> view.server().execute(() -> VIEWS.close(view)))
				.build()
		);
	}

	/**
	 * Shows the localized text for "status." plus the given status with a single button back to
	 * the first gallery page; most replies end here.
	 */
	private static void notice(
		final ServerPlayer player,
		final String status
	) {
		show(
			player,
			text(player, "title"),
			text(player, "status." + status),
			List.of(option(player, "back", () -> gallery(player, "", "", 0)))
		);
	}

	/**
	 * Builds the minimal selector used to address one entry in later requests: id, revision and
	 * version, plus module only when the entry has one.
	 */
	private static JsonObject identity(final JsonObject entry) {
		final JsonObject value = new JsonObject();
		value.add("id", entry.get("id"));
		value.add("revision", entry.get("revision"));
		value.add("version", entry.get("version"));
		if (entry.has("module")) value.add("module", entry.get("module"));
		return value;
	}

	/**
	 * Requests a gallery page of at most 8 entries using the stored filters, then builds the
	 * catalogue screen from the reply; nothing is shown until that reply arrives.
	 */
	private static void gallery(
		final ServerPlayer player,
		final String query,
		final String category,
		final int page
	) {
		final JsonObject request = new JsonObject();
		request.addProperty("query", query);
		request.addProperty("category", category);
		request.addProperty("page", page);
		request.addProperty("capacity", 8);
		final String[] filter = FILTERS.getOrDefault(player, new String[] { "", "", "" });
		request.addProperty("difficulty", filter[0]);
		request.addProperty("size", filter[1]);
		request.addProperty("material", filter[2]);
		request(player, "list", request, response -> {
			final JsonObject data = response.getAsJsonObject("data");
			// A reply without entries is treated as a failure and its status is shown instead of a
			// list.
			if (!data.has("entries")) {
				notice(player, response.get("status").getAsString());
				return;
			}
			final JsonArray entries = data.getAsJsonArray("entries");
			final ArrayList<Action> options = new ArrayList<>();
			for (final JsonElement raw : entries) {
				// Each listed entry opens its detail screen at layer 0, page 0, addressed by its
				// identity fields.
				final JsonObject entry = raw.getAsJsonObject();
				options.add(new Action(
					entry.get("title").getAsString() + " · " + entry.get("author").getAsString(),
					() -> detail(player, identity(entry), 0, 0)
				));
			}
			options.add(option(player, "search", () -> input(
				player,
				text(player, "search"),
				List.of(text(player, "search")),
				values -> gallery(player, CreationModel.plain(values.getFirst(), 80), category, 0)
			)));
			options.add(option(player, "categories", () -> categories(player, selected -> gallery(player, query, selected, 0))));
			if (page > 0) options.add(option(player, "previous", () -> gallery(player, query, category, page - 1)));
			// A next button appears only when the page came back full, with exactly 8 entries.
			if (entries.size() == 8) options.add(option(player, "next", () -> gallery(player, query, category, page + 1)));
			options.add(option(player, "filters", () -> filters(player)));
			// Opens the project screen with "homes" and "any"; the draft's own category and
			// dimension are what a save uses.
			options.add(option(player, "project", () -> project(player, "homes", "any")));
			options.add(option(player, "save", () -> capture(player)));
			options.add(option(player, "import", () -> input(
				player,
				text(player, "import"),
				List.of(text(player, "inert_json")),
				values -> {
					// The pasted JSON is parsed and re-serialized through CreationModel before
					// sending; a parse failure throws and is reported by input as an invalid
					// document.
					final JsonObject imported = new JsonObject();
					imported.add(
						"design",
						CreationModel.json(CreationModel.parse(values.getFirst()))
					);
					request(player, "import", imported, done -> notice(player, done.get("status").getAsString()));
				}
			)));
			// Each recovery operation listed in the reply adds its own recover button.
			for (final JsonElement operation : data.getAsJsonArray("recovery")) {
				options.add(option(player, "recover", () -> recover(
					player,
					operation.getAsJsonObject()
				)));
			}
			show(player, text(player, "title"), text(player, "catalogue_help"), options);
		});
	}

	/**
	 * Offers "all", which passes an empty string, then every known category in sorted order; the
	 * choice goes to selected.
	 */
	private static void categories(
		final ServerPlayer player,
		final Consumer<String> selected
	) {
		final ArrayList<Action> options = new ArrayList<>();
		options.add(option(player, "all", () -> selected.accept("")));
		for (final String category : CreationModel.CATEGORIES.stream()
			.sorted()
			.toList()) {
			options.add(option(
				player,
				"category." + category,
				() -> selected.accept(category)
			));
		}
		show(player, text(player, "categories"), "", options);
	}

	/**
	 * Saves a region as a new design: pick a category, then enter title, two corners and
	 * instructions. The "all" choice arrives as an empty string and is saved as "homes".
	 */
	private static void capture(final ServerPlayer player) {
		categories(player, category -> input(
			player,
			text(player, "save"),
			List.of(
				text(player, "title_field"),
				text(player, "first_corner"),
				text(player, "last_corner"),
				text(player, "instructions")
			),
			values -> {
				final JsonObject request = new JsonObject();
				request.addProperty("title", values.get(0));
				request.addProperty("category", category.isEmpty() ? "homes" : category);
				request.addProperty("instructions", values.get(3));
				// Corner fields must each hold three integers; otherwise coordinates throws before
				// any request is sent.
				request.add("first", coordinates(values.get(1)));
				request.add("last", coordinates(values.get(2)));
				request(player, "capture", request, done -> notice(player, done.get("status").getAsString()));
			}
		));
	}

	/**
	 * Parses three whitespace-separated integers into a JSON array; "10  64 -5" gives [10,64,-5],
	 * while "10,64,-5" is one part and throws, as does any non-integer.
	 */
	private static JsonArray coordinates(final String raw) {
		final String[] parts = raw.strip().split("\\s+");
		if (parts.length != 3) throw new IllegalArgumentException();
		final JsonArray value = new JsonArray();
		for (final String part : parts) value.add(Integer.parseInt(part));
		return value;
	}

	/**
	 * Fetches one entry and renders it as a paged text screen for the given layer and page,
	 * followed by actions that depend on the entry's flags.
	 */
	private static void detail(
		final ServerPlayer player,
		final JsonObject selection,
		final int layer,
		final int page
	) {
		request(player, "detail", selection, response -> {
			final JsonObject entry = response.getAsJsonObject("data");
			// A reply without a design is treated as a failure and only its status is shown.
			if (!entry.has("design")) {
				notice(player, response.get("status").getAsString());
				return;
			}
			final CreationModel.Design design = CreationModel.parse(
				entry.getAsJsonObject("design")
			);
			final StringBuilder body = new StringBuilder(entry.get("author").getAsString())
				.append('\n')
				.append(design.size().getX())
				.append(" × ")
				.append(design.size().getY())
				.append(" × ")
				.append(design.size().getZ())
				.append('\n')
				.append(text(player, "layer", layer))
				.append('\n');
			// Only cells whose y equals the selected layer are listed, each as x, z and the
			// block's name.
			for (final CreationModel.Cell cell : design.cells()) {
				if (cell.y() != layer) continue;
				body.append(cell.x()).append(", ").append(cell.z()).append(": ")
					.append(LibraryDocuments.plain(
						player,
						cell.block().getBlock().getName()
					))
					.append('\n');
			}
			body.append('\n').append(text(player, "materials")).append('\n');
			// Material keys are item identifiers resolved through the item registry for their
			// display names.
			design.materials().forEach((identifier, count) -> body.append(count)
				.append(" × ")
				.append(LibraryDocuments.plain(
					player,
					BuiltInRegistries.ITEM.getValue(Identifier.parse(identifier))
						.getDefaultInstance()
						.getHoverName()
				))
				.append('\n'));
			body.append('\n').append(design.instructions()).append('\n').append(text(player, "physical_items"));
			if (entry.has("modules") && !entry.getAsJsonArray("modules").isEmpty()) {
				body.append("\n").append(text(player, "project_scope"));
				for (final JsonElement rawModule : entry.getAsJsonArray("modules")) {
					final JsonObject module = rawModule.getAsJsonObject();
					body.append("\n")
						.append(module.get("label").getAsString())
						.append(" @ ")
						.append(module.get("offset"))
						.append(" · ")
						.append(module.get("setup").getAsString());
				}
			}
			// A comparison section is added only when the comparison object names a target
			// version; its delta maps item identifiers to signed counts, shown with "+" for
			// positive ones.
			if (entry.has("comparison") && entry.getAsJsonObject("comparison").has("to")) {
				final JsonObject comparison = entry.getAsJsonObject("comparison");
				body.append("\n\n")
					.append(text(player, "comparison", comparison.get("from").getAsString(), comparison.get("to").getAsString(), comparison.get("fromBlocks").getAsInt(), comparison.get("toBlocks").getAsInt()))
					.append("\n")
					.append(text(player, "comparison_items"));
				for (final Map.Entry<String, JsonElement> difference : comparison
					.getAsJsonObject("delta")
					.entrySet()) {
					final int amount = difference.getValue().getAsInt();
					body.append("\n")
						.append(amount > 0 ? "+" : "")
						.append(amount)
						.append(" × ")
						.append(LibraryDocuments.plain(
							player,
							BuiltInRegistries.ITEM.getValue(Identifier.parse(difference.getKey()))
								.getDefaultInstance()
								.getHoverName()
						));
				}
			}
			// The text is split into pages and the requested page is clamped into range, so a
			// stale page number still shows a valid page.
			final List<String> pages = HelpLibrary.pages(body.toString());
			final int currentPage = Math.clamp(page, 0, pages.size() - 1);
			final ArrayList<Action> options = new ArrayList<>();
			if (currentPage > 0) options.add(option(player, "previous", () -> detail(player, identity(entry), layer, currentPage - 1)));
			if (currentPage + 1 < pages.size()) options.add(option(player, "next", () -> detail(player, identity(entry), layer, currentPage + 1)));
			// Layers wrap around the design height: with height 3, layer 2 advances to 0. Each
			// step re-requests the entry rather than reusing this reply.
			options.add(option(player, "layers", () -> detail(
				player,
				identity(entry),
				(layer + 1) % design.size().getY(),
				0
			)));
			final JsonArray history = entry.getAsJsonArray("history");
			// A version picker appears only when the history has more than one version; each
			// choice requests the same identity with that version number.
			if (history.size() > 1) {
				options.add(option(player, "versions", () -> {
					final ArrayList<Action> versions = new ArrayList<>();
					for (final JsonElement version : history) {
						final JsonObject request = identity(entry);
						request.add(
							"version",
							version.getAsJsonObject().get("number")
						);
						versions.add(new Action(
							text(
								player,
								"version",
								version.getAsJsonObject().get("number").getAsInt()
							),
							() -> detail(player, request, 0, 0)
						));
					}
					show(player, text(player, "versions"), "", versions);
				}));
			}
			// For a multi-module project, the button shows the 1-based active module and total,
			// and advances with wraparound: module 2 of 3 moves to index 0.
			if (entry.has("modules") && !entry.getAsJsonArray("modules").isEmpty()) {
				final int activeModule = entry.get("module").getAsInt();
				final JsonArray modules = entry.getAsJsonArray("modules");
				options.add(new Action(
					text(
						player,
						"project_module",
						activeModule + 1,
						modules.size()
					),
					() -> {
						final JsonObject request = identity(entry);
						request.addProperty("module", (activeModule + 1) % modules.size());
						detail(player, request, 0, 0);
					}
				));
			}
			options.add(option(player, "add_module", () -> input(
				player,
				text(player, "add_module"),
				List.of(
					text(player, "project_offset"),
					text(player, "project_setup")
				),
				values -> {
					final JsonArray offset = coordinates(values.get(0));
					// Adding a module creates the draft on first use and records this design's
					// cells at the typed offset with the typed setup text.
					final Draft draft = DRAFTS.computeIfAbsent(player, ignored -> new Draft());
					// Once the draft has modules, a design bound to another specific dimension is
					// refused; "any" on either side never conflicts.
					if (!draft.modules.isEmpty()
						&& !draft.dimension.equals("any")
						&& !design.dimension().equals("any")
						&& !draft.dimension.equals(design.dimension())) {
						notice(player, "project_dimension");
						return;
					}
					// The draft holds at most 8 modules, and a design with more than 512 cells
					// cannot become a module.
					if (draft.modules.size() >= 8
						|| design.cells().size() > 512) {
						notice(player, "module_bounds");
						return;
					}
					final CreationModel.Module module = new CreationModel.Module(
						design.title(),
						offset.get(0).getAsBigDecimal().intValueExact(),
						offset.get(1).getAsBigDecimal().intValueExact(),
						offset.get(2).getAsBigDecimal().intValueExact(),
						values.get(1),
						design.cells()
					);
					if (draft.modules.isEmpty()) draft.category = design.category();
					if (draft.dimension.equals("any") || draft.modules.isEmpty()) {
						draft.dimension = design.dimension();
					}
					draft.modules.add(module);
					project(player, draft.category, draft.dimension);
				}
			)));
			options.add(option(player, "use", () -> use(player, entry)));
			// Owners, as reported by the editable flag, get sharing, a new-version import that
			// keeps this entry's identity, and a confirmed withdraw.
			if (entry.get("editable").getAsBoolean()) {
				options.add(option(player, "sharing", () -> sharing(player, entry)));
				options.add(option(player, "new_version", () -> input(
					player,
					text(player, "new_version"),
					List.of(text(player, "inert_json")),
					values -> {
						final JsonObject request = identity(entry);
						request.add(
							"design",
							CreationModel.json(CreationModel.parse(values.getFirst()))
						);
						request(player, "import", request, done -> notice(player, done.get("status").getAsString()));
					}
				)));
				options.add(option(
					player,
					"withdraw",
					() -> confirm(
						player,
						text(player, "withdraw_help"),
						() -> request(player, "withdraw", identity(entry), done -> notice(player, done.get("status").getAsString()))
					)
				));
			}
			// Reviewers get approve and reject buttons, each behind a confirmation; the loop
			// captures the flag per button.
			if (entry.get("reviewable").getAsBoolean()) {
				for (final boolean approve : new boolean[] { true, false }) {
					options.add(option(player, approve ? "approve" : "reject", () -> confirm(
						player,
						text(player, "review_consequences"),
						() -> {
							final JsonObject request = identity(entry);
							request.addProperty("approve", approve);
							request(player, "review", request, done -> notice(player, done.get("status").getAsString()));
						}
					)));
				}
			}
			options.add(option(player, "back", () -> gallery(player, "", "", 0)));
			show(
				player,
				design.title() + " · " + (currentPage + 1) + "/" + pages.size(),
				pages.get(currentPage),
				options
			);
		});
	}

	/**
	 * Offers each visibility value; after confirmation a submit request sends this entry's
	 * identity with the visibility name.
	 */
	private static void sharing(final ServerPlayer player, final JsonObject entry) {
		final ArrayList<Action> options = new ArrayList<>();
		for (final CreationStore.Visibility visibility : CreationStore.Visibility.values()) {
			options.add(option(player, "visibility." + visibility.name().toLowerCase(Locale.ROOT), () -> confirm(player, text(player, "sharing_help"), () -> {
				final JsonObject request = identity(entry);
				request.addProperty("visibility", visibility.name());
				request(player, "submit", request, done -> notice(player, done.get("status").getAsString()));
			})));
		}
		show(player, text(player, "sharing"), text(player, "sharing_help"), options);
	}

	/**
	 * Colony placement is always offered, creative placement only when the player has instant
	 * building; either asks for an origin and requests a quote.
	 */
	private static void use(final ServerPlayer player, final JsonObject entry) {
		final ArrayList<Action> options = new ArrayList<>();
		for (final boolean colony : new boolean[] { true, false }) {
			if (!colony && !player.getAbilities().instabuild) continue;
			options.add(option(player, colony ? "use_colony" : "use_creative", () -> input(player, text(player, "origin"), List.of(text(player, "origin")), values -> {
				final JsonObject request = identity(entry);
				request.add("origin", coordinates(values.getFirst()));
				request.addProperty("colony", colony);
				request(player, "quote", request, done -> {
					final String status = done.get("status").getAsString();
					// Any status other than quote_ready ends at a notice; a ready quote opens the
					// quote screen on its first page.
					if (!status.equals("quote_ready")) {
						notice(player, status);
						return;
					}
					final JsonObject quote = done.getAsJsonObject("data");
					quote(player, quote, 0);
				});
			})));
		}
		show(player, text(player, "use"), text(player, "use_help"), options);
	}

	/**
	 * Two-button confirmation: accepting runs accepted, and back returns to the first gallery page
	 * rather than the previous screen.
	 */
	private static void confirm(
		final ServerPlayer player,
		final String message,
		final Runnable accepted
	) {
		show(
			player,
			text(player, "confirm_use"),
			message,
			List.of(
				option(player, "confirm_use", accepted),
				option(player, "back", () -> gallery(player, "", "", 0))
			)
		);
	}

	/**
	 * Shows a paged summary of a ready quote: block count, origin, an optional mechanisms line and
	 * required materials.
	 */
	private static void quote(
		final ServerPlayer player,
		final JsonObject value,
		final int page
	) {
		final StringBuilder body = new StringBuilder(text(
			player,
			value.get("colony").getAsBoolean() ? "confirm_colony" : "confirm_creative",
			value.get("blocks").getAsInt(),
			value.get("origin").toString()
		));
		if (value.has("mechanisms") && value.get("mechanisms").getAsBoolean()) {
			body.append("\n")
				.append(text(player, "mechanisms"));
		}
		body.append("\n\n").append(text(player, "materials"));
		for (final Map.Entry<String, JsonElement> material : value.getAsJsonObject("materials").entrySet()) {
			final ItemStack stack = BuiltInRegistries.ITEM.getValue(Identifier.parse(material.getKey())).getDefaultInstance();
			body.append("\n")
				.append(material.getValue().getAsInt())
				.append(" x ")
				.append(LibraryDocuments.plain(player, stack.getHoverName()));
		}
		final List<String> pages = HelpLibrary.pages(body.toString());
		final int currentPage = Math.clamp(page, 0, pages.size() - 1);
		final ArrayList<Action> options = new ArrayList<>();
		if (currentPage > 0) options.add(option(player, "previous", () -> quote(player, value, currentPage - 1)));
		if (currentPage + 1 < pages.size()) options.add(option(player, "next", () -> quote(player, value, currentPage + 1)));
		// Confirming sends a place request with an empty payload; the quote shown here is not sent
		// back.
		options.add(option(player, "confirm_use", () -> request(player, "place", new JsonObject(), done -> notice(player, done.get("status").getAsString()))));
		options.add(option(player, "cancel", () -> gallery(player, "", "", 0)));
		show(player, text(player, "confirm_use") + " " + (currentPage + 1) + "/" + pages.size(), pages.get(currentPage), options);
	}

	/**
	 * Builds the choice screen for one recovery operation: resume, cancel or preserve, as modes 0,
	 * 1 and 2.
	 */
	private static void recover(final ServerPlayer player, final JsonObject operation) {
		final ArrayList<Action> options = new ArrayList<>();
		for (int decision = 0; decision < 3; decision++) {
			// When ownerDecision is present and false, only mode 2, preserve, is offered.
			if (decision < 2 && operation.has("ownerDecision")
				&& !operation.get("ownerDecision").getAsBoolean()) {
				continue;
			}
			final int mode = decision;
			options.add(option(
				player,
				mode == 0 ? "resume" : mode == 1 ? "cancel_placement" : "preserve_placement",
				() -> {
					final JsonObject request = new JsonObject();
					request.add("operation", operation.get("id"));
					// Mode 0 sends both flags false, mode 1 sets cancel and mode 2 sets preserve.
					request.addProperty("cancel", mode == 1);
					request.addProperty("preserve", mode == 2);
					request(player, "recover", request, done -> notice(player, done.get("status").getAsString()));
				}
			));
		}
		show(
			player,
			text(player, "recovery_title"),
			operation.get("title").getAsString()
				+ "\n"
				+ operation.get("dimension").getAsString()
				+ " "
				+ operation.get("origin").toString()
				+ "\n"
				+ text(player, "recovery_choice"),
			options
		);
	}

	/**
	 * Edits the player's stored filter array in place and redraws itself after every change.
	 */
	private static void filters(final ServerPlayer player) {
		final String[] value = FILTERS.computeIfAbsent(player, ignored -> new String[] { "", "", "" });
		final ArrayList<Action> options = new ArrayList<>();
		for (int index = 0; index < 2; index++) {
			final int field = index;
			final List<String> values = index == 0
				? List.of("", "simple", "standard", "advanced")
				: List.of("", "small", "medium", "large");
			final String prefix = index == 0 ? "difficulty." : "size.";
			options.add(new Action(text(player, prefix + value[index]), () -> {
				// Each click cycles to the next value with wraparound: "" to "simple", "standard",
				// "advanced" and back to "".
				value[field] = values.get((values.indexOf(value[field]) + 1) % values.size());
				filters(player);
			}));
		}
		options.add(option(player, "filter_material", () -> input(
			player,
			text(player, "filter_material"),
			List.of(text(player, "filter_material")),
			values -> {
				// The material filter is typed text passed through CreationModel.plain with limit
				// 80.
				value[2] = CreationModel.plain(values.getFirst(), 80);
				filters(player);
			}
		)));
		// Applying goes back to the first gallery page with no search or category; gallery reads
		// the updated filters.
		options.add(option(player, "filter_apply", () -> gallery(player, "", "", 0)));
		show(player, text(player, "filters"), text(player, "difficulty_rules"), options);
	}

	/**
	 * Shows the project draft: one button per module for editing its offset and setup, and save
	 * and remove actions. category and dimension are only passed along on redraws.
	 */
	private static void project(final ServerPlayer player, final String category, final String dimension) {
		final Draft draft = DRAFTS.computeIfAbsent(player, ignored -> new Draft());
		final List<CreationModel.Module> modules = draft.modules;
		final ArrayList<Action> options = new ArrayList<>();
		for (int index = 0; index < modules.size(); index++) {
			final int module = index;
			final CreationModel.Module value = modules.get(index);
			options.add(new Action(
				(index + 1) + ". " + value.label() + " @ " + value.offset().toShortString(),
				() -> input(
					player,
					text(player, "project_setup"),
					List.of(text(player, "project_offset"), text(player, "project_setup")),
					values -> {
						final JsonArray offset = coordinates(values.get(0));
						// The module at this index is replaced with the same label and cells but
						// the new offset and setup.
						modules.set(module, new CreationModel.Module(
							value.label(),
							offset.get(0).getAsInt(),
							offset.get(1).getAsInt(),
							offset.get(2).getAsInt(),
							values.get(1),
							value.cells()
						));
						project(player, category, dimension);
					}
				)
			));
		}
		// A project needs at least two modules to be saved; it is imported as a design built from
		// the draft's category, dimension and modules with the typed title.
		if (modules.size() >= 2) {
			options.add(option(player, "save_private", () -> input(player, text(player, "project"), List.of(text(player, "title_field")), values -> {
				final CreationModel.Design design = new CreationModel.Design(values.getFirst(), draft.category, "", draft.dimension, List.of(), modules);
				final JsonObject request = new JsonObject();
				request.add("design", CreationModel.json(design));
				request(player, "import", request, done -> {
					// The draft is discarded only when the reply status is "saved", so a failed
					// import keeps the modules for another try.
					if (done.get("status").getAsString().equals("saved")) DRAFTS.remove(player);
					notice(player, done.get("status").getAsString());
				});
			})));
		}
		if (!modules.isEmpty()) {
			options.add(option(player, "remove", () -> {
				// Remove always drops the most recently added module.
				modules.removeLast();
				project(player, category, dimension);
			}));
		}
		options.add(option(player, "back", () -> gallery(player, "", "", 0)));
		show(player, text(player, "project"), text(player, "project_help"), options);
	}

	private GeyserCommunityForms() {}
}
