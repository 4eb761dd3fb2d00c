/*
 * Builds the Bedrock menus, using Geyser and Cumulus forms, for authenticated Bedrock players: a
 * main menu that leads to status, attribute purchases, professions, team management, beacon
 * claims, feedback and the library. Each screen issues a per-player lease before it is sent, and
 * send delivers the form only while that lease is current. Every response handler goes through
 * onServer, which runs on the server thread, accepts only the latest unexpired lease for the same
 * player entity and connection, consumes it and then acts, usually by opening the next screen.
 * Changes to progression, teams and beacons use a quote-then-confirm pair: the quote takes a
 * snapshot of state and shows the effect, and the confirm handler checks that the snapshot is
 * still current before calling the service.
 */
package dev.braritec.rpg.bedrock;

import dev.braritec.rpg.attributes.PlayerAttributeEffects;
import dev.braritec.rpg.attributes.PrimaryAttribute;
import dev.braritec.rpg.attributes.PrimaryAttributes;
import dev.braritec.rpg.energy.EnergyRules;
import dev.braritec.rpg.energy.PlayerEnergyAttachments;
import dev.braritec.rpg.feedback.BalanceFeedbackAnswers;
import dev.braritec.rpg.feedback.BalanceFeedbackTopic;
import dev.braritec.rpg.feedback.FeedbackEligibilityService;
import dev.braritec.rpg.feedback.OfficialFeedbackService;
import dev.braritec.rpg.feedback.PlayerSubmissionKind;
import dev.braritec.rpg.feedback.PlayerSubmissionResult;
import dev.braritec.rpg.help.HelpTopic;
import dev.braritec.rpg.help.ProgressiveHelpAttachments;
import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.ui.ActionStatus;
import dev.braritec.rpg.mmr.PlayerMmrAttachments;
import dev.braritec.rpg.nutrition.NutritionAttachments;
import dev.braritec.rpg.official.OfficialSecurityService;
import dev.braritec.rpg.profession.ProfessionMenu;
import dev.braritec.rpg.progression.AttributePurchaseService;
import dev.braritec.rpg.progression.PlayerProgressionAttachments;
import dev.braritec.rpg.season.SeasonClimateService;
import dev.braritec.rpg.team.RpgTeam;
import dev.braritec.rpg.team.RpgTeamColor;
import dev.braritec.rpg.team.RpgTeamService;
import dev.braritec.rpg.team.RpgTeamState;
import dev.braritec.rpg.territory.BeaconClaimService;
import dev.braritec.rpg.thirst.PlayerThirstAttachments;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.geysermc.cumulus.form.CustomForm;
import org.geysermc.cumulus.form.Form;
import org.geysermc.cumulus.form.SimpleForm;
import org.geysermc.geyser.api.GeyserApi;

/**
 * Static-only holder of every Bedrock menu screen; all state lives in VIEWS. Every screen follows
 * the same order: issue a lease, build the form, send it, and handle the response through onServer
 * so the lease is checked and consumed on the server thread.
 */
final class GeyserBedrockFormsService {
    /**
     * Title of the main menu only; every other screen takes its title from a translation.
     */
    private static final String TITLE = "Forest of Dearest Wishes";
    /**
     * Holds at most one lease per player UUID: issuing a new one replaces the previous one, so any
     * older form still open answers as stale. Entries leave when they are consumed, expire, belong
     * to a disconnected player, are dropped by otherForm, or are cleared with their server.
     */
    private static final Map<UUID, FormLease> VIEWS = new HashMap<>();
    /**
     * Binds a form to the exact player entity and connection object it was built for; until is a
     * System.nanoTime deadline, always compared by subtraction so that wrap-around of the nano
     * clock does not invert the check.
     */
    private record FormLease(ServerPlayer player, Object connection, long until) {}

    /**
     * Entry point; returns false without issuing a lease when the player is not an authenticated
     * Bedrock player, otherwise returns whether the form reached the transport.
     */
    static boolean openMain(ServerPlayer player) {
        if (!eligible(player)) {
            return false;
        }
        // The lease must be registered before send, which looks it up; the player gets 60 seconds
        // to answer.
        var view = issue(player, 60);
        // Filled in button order by button(), so a clicked id indexes the handler of that exact
        // button even though several buttons are conditional. With only ATTRIBUTES unlocked the
        // ids are status 0, attributes 1, feedback 2 and library 3.
        var actions = new ArrayList<Consumer<ServerPlayer>>();
        var builder = SimpleForm.builder().title(TITLE).content(text(player, "intro"));
        button(builder, actions, text(player, "status"), GeyserBedrockFormsService::openStatus);
        if (discovered(player, HelpTopic.ATTRIBUTES)) {
            button(builder, actions, text(player, "attributes"), GeyserBedrockFormsService::openAttributes);
        }
        if (discovered(player, HelpTopic.PROFESSIONS)) {
            button(builder, actions, text(player, "professions"), GeyserBedrockFormsService::openProfessions);
        }
        if (discovered(player, HelpTopic.TEAMS)) {
            button(builder, actions, text(player, "team"), GeyserBedrockFormsService::openTeam);
        }
        // Either help topic is enough to show the beacon entry.
        if (discovered(player, HelpTopic.CLAIMS) || discovered(player, HelpTopic.CODE_LOCK)) {
            button(builder, actions, text(player, "beacon"), GeyserBedrockFormsService::openBeacon);
        }
        button(builder, actions, text(player, "feedback"), GeyserBedrockFormsService::openFeedback);
        // The library entry hands control to GeyserHelpForms.help, outside the lease flow of this
        // class.
        button(builder, actions, LibraryDocuments.plain(player,
                Component.translatable("academy.braritec_rpg.ui.library")), GeyserHelpForms::help);
        // The response is ignored unless onServer accepts the lease; ids outside the list do
        // nothing and leave the player with no open form.
        var form = builder.validResultHandler(response -> onServer(view, current -> {
            int clicked = response.clickedButtonId();
            if (clicked >= 0 && clicked < actions.size()) {
                actions.get(clicked).accept(current);
            }
        })).build();
        return send(player, form);
    }

    /**
     * Read-only report: each line is a translation with values as arguments, and the optional
     * blocks appear only once the related help topic is unlocked.
     */
    private static void openStatus(ServerPlayer player) {
        var view = issue(player, 60);
        var progression = PlayerProgressionAttachments.getOrCreate(player);
        var attributes = progression.primaryAttributes();
        var thirst = PlayerThirstAttachments.getOrCreate(player);
        var energy = PlayerEnergyAttachments.getOrCreate(player);
        // Maximum energy is derived from the primary attributes rather than read from the energy
        // record, so it follows attribute purchases at once.
        int energyMaximum = EnergyRules.maximumEnergy(attributes);
        var content = new StringBuilder();
        // Health and maximum health use one decimal; thirst is shown against a fixed 20, and
        // energy against the derived maximum.
        content.append(text(player, "health", oneDecimal(player.getHealth()), oneDecimal(player.getMaxHealth())))
                .append('\n')
                .append(text(player, "armor", player.getArmorValue())).append('\n')
                .append(text(player, "food", player.getFoodData().getFoodLevel())).append('\n')
                .append(text(player, "thirst", thirst.thirstLevel(), 20)).append('\n')
                .append(text(player, "energy", energy.energyLevel(), energyMaximum));
        if (discovered(player, HelpTopic.ATTRIBUTES)) {
            // The rank is shown out of a fixed 100; the label strings supply the separators
            // between the appended values.
            content.append(text(player, "rank_label")).append(progression.rpgRank()).append('/')
                    .append(100)
                    .append(text(player, "points_label")).append(progression.availableAttributePoints())
                    .append(text(player, "attrs_label")).append(attributeSummary(player, attributes));
        }
        if (discovered(player, HelpTopic.MMR)) {
            content.append('\n').append(PlayerMmrAttachments.get(player).fullPersonalText());
        }
        if (discovered(player, HelpTopic.NUTRITION)) {
            content.append(text(player, "diet_label"))
                    .append(NutritionAttachments.get(player).diversity()).append(text(player, "categories"));
        }
        if (discovered(player, HelpTopic.CLIMATE)) {
            // The season name comes from a key built from the lower-cased enum constant, and the
            // temperature is the player's local value.
            var season = SeasonClimateService.snapshot(player.level());
            content.append(text(player, "season_label"))
                    .append(plain(player, Component.translatable("season.braritec_rpg."
                            + season.season().name().toLowerCase(Locale.ROOT))))
                    .append(" · ").append(season.daysRemaining()).append(text(player, "days"))
                    .append(text(player, "temperature"))
                    .append(oneDecimal(SeasonClimateService.localTemperature(player)));
        }
        // The single Back button reopens the main menu; any valid response leads there.
        send(player, SimpleForm.builder().title(text(player, "status_title")).content(content.toString())
                .button(text(player, "back"))
                .validResultHandler(given -> onServer(view, GeyserBedrockFormsService::openMain)).build());
    }

    /**
     * Lists the attributes in PrimaryAttribute.values() order, each with its current value out of
     * 20, followed by Back. With N attributes, ids 0 to N-1 select an attribute, and id N or any
     * other id returns to the main menu.
     */
    private static void openAttributes(ServerPlayer player) {
        var view = issue(player, 60);
        var progression = PlayerProgressionAttachments.getOrCreate(player);
        // The header shows the points available and the points spent against a total limit of 100.
        var builder = SimpleForm.builder().title(text(player, "attributes"))
                .content(text(player, "points_inline")
                        + progression.availableAttributePoints() + text(player, "total_limit")
                        + progression.spentAttributePoints() + "/100");
        for (var attribute : PrimaryAttribute.values()) {
            builder.button(plain(player, Component.translatable(attribute.translationKey())) + "  "
                    + progression.primaryAttributes().value(attribute) + "/20");
        }
        builder.button(text(player, "back"))
                .validResultHandler(response -> onServer(view, current -> {
                    int clicked = response.clickedButtonId();
                    // values() is called again here, but enum order is fixed, so the ids still
                    // match the buttons built above.
                    if (clicked >= 0 && clicked < PrimaryAttribute.values().length) {
                        quoteAttribute(current, PrimaryAttribute.values()[clicked]);
                    } else {
                        openMain(current);
                    }
                }));
        send(player, builder.build());
    }

    /**
     * Delegates to the profession menu and issues no lease, because that menu is opened by its own
     * code.
     */
    private static void openProfessions(ServerPlayer player) {
        ProfessionMenu.open(player, null, null, "");
    }

    /**
     * Quote step for an attribute purchase. It runs the purchase on a snapshot only to show the
     * before and after values and a cost of 1 against the available points; nothing is stored
     * until the confirm handler calls purchaseAttribute.
     */
    private static void quoteAttribute(ServerPlayer player, PrimaryAttribute attribute) {
        var view = issue(player, 60);
        // Dead or spectating players get a notice and no form.
        if (!player.isAlive() || player.isSpectator()) {
            player.sendOverlayMessage(Component.translatable(
                    "progress.braritec_rpg.bedrock.invalid_context"));
            return;
        }
        var before = PlayerProgressionAttachments.getOrCreate(player);
        var result = AttributePurchaseService.purchase(before, attribute);
        // A refused purchase is reported through a key built from the status name, so a status
        // FOO_BAR gives the suffix foo_bar, and no quote is shown.
        if (!result.succeeded()) {
            player.sendOverlayMessage(Component.translatable(
                    "progression_workbench.braritec_rpg.status.attribute."
                            + result.status().name().toLowerCase(Locale.ROOT)));
            return;
        }
        send(player, SimpleForm.builder()
                .title(plain(player, Component.translatable(attribute.translationKey())))
                .content(text(player, "attribute_quote",
                        before.primaryAttributes().value(attribute),
                        result.data().primaryAttributes().value(attribute),
                        1, before.availableAttributePoints()) + "\n\n"
                        + plain(player, Component.translatable(attribute.tooltipTranslationKey())))
                .button(text(player, "confirm")).button(plain(player, Component.translatable("gui.cancel")))
                .validResultHandler(response -> onServer(view, current -> {
                    // Button 0 is Confirm; Cancel or any other id goes back to the attribute list.
                    if (response.clickedButtonId() != 0) {
                        openAttributes(current);
                        return;
                    }
                    // The stored progression must still equal the snapshot the quote was built
                    // from, so a change made elsewhere in the meantime forces a fresh look instead
                    // of confirming a stale price.
                    if (!current.isAlive() || current.isSpectator()
                            || !before.equals(PlayerProgressionAttachments.getOrCreate(current))) {
                        current.sendOverlayMessage(Component.translatable("progress.braritec_rpg.bedrock.changed"));
                        openAttributes(current);
                        return;
                    }
                    purchaseAttribute(current, attribute);
                })).build());
    }

    /**
     * Commit step: the purchase is computed again from current data instead of reusing the quoted
     * result. The new data replaces the stored record and the attribute effects are reapplied from
     * it; the attribute list reopens on success and on failure.
     */
    private static void purchaseAttribute(ServerPlayer player, PrimaryAttribute attribute) {
        var current = PlayerProgressionAttachments.getOrCreate(player);
        var result = AttributePurchaseService.purchase(current, attribute);
        if (result.succeeded()) {
            // Overwrites rather than merges, so the stored value is exactly the result computed
            // from current on the line above.
            PlayerProgressionAttachments.update(player, ignored -> result.data());
            PlayerAttributeEffects.apply(player, result.data());
            player.sendOverlayMessage(Component.translatable("progress.braritec_rpg.bedrock.attribute_success",
                    Component.translatable(attribute.translationKey())));
        } else {
            player.sendOverlayMessage(Component.translatable(
                    "progression_workbench.braritec_rpg.status.attribute."
                            + result.status().name().toLowerCase(Locale.ROOT)));
        }
        openAttributes(player);
    }

    /**
     * Shows one of two menus, depending on the player's team membership when the form is built;
     * every action later re-checks that membership before it runs.
     */
    private static void openTeam(ServerPlayer player) {
        var view = issue(player, 60);
        var state = RpgTeamState.get(player.level().getServer());
        var team = state.membership(player.getUUID());
        if (team == null) {
            // Only invitations still pending at the current wall-clock time are listed; the list
            // is captured with the form, so button ids index it.
            var invitations = state.pendingInvitations(player.getUUID(), System.currentTimeMillis());
            var builder = SimpleForm.builder().title(text(player, "team"))
                    .content(text(player, "not_member")).button(text(player, "create_team"));
            for (var invitation : invitations) {
                builder.button(text(player, "accept_label") + invitation.displayName());
            }
            builder.button(text(player, "back"))
                    .validResultHandler(response -> onServer(view, current -> {
                        // Id 0 creates a team, ids 1 to k accept invitation id-1, and anything
                        // else goes back. With two invitations, id 2 accepts the second one and id
                        // 3 is Back.
                        int clicked = response.clickedButtonId();
                        if (clicked == 0) openCreateTeam(current);
                        else if (clicked > 0 && clicked <= invitations.size()) quoteInvitation(current, invitations.get(clicked - 1));
                        else openMain(current);
                    }));
            send(player, builder.build());
            return;
        }
        // Owner status is fixed when the form is built; the handler relies on the sameTeam check
        // rather than reading it again.
        boolean owner = team.ownerId().equals(player.getUUID());
        // Member names are joined with commas; an empty member list shows "-".
        String members = team.members().stream().map(RpgTeam.Member::lastKnownName)
                .reduce((a, b) -> a + ", " + b).orElse("-");
        // An unknown colour id is displayed as white.
        var builder = SimpleForm.builder().title(text(player, "team_label") + team.displayName())
                .content(text(player, "color_label") + plain(player, Component.translatable(RpgTeamColor.fromId(
                        team.colorName()).orElse(RpgTeamColor.WHITE).translationKey()))
                        + text(player, "members_label") + members
                        + text(player, "friendly_label") + yesNo(player, team.friendlyFire())
                        + text(player, "invisible_label") + yesNo(player, team.seeFriendlyInvisibles()));
        // Owner buttons have fixed ids 0 to 6, with Back at 7; a non-owner sees Leave at 0 and
        // Back at 1.
        if (owner) {
            // The toggle buttons show the current setting; the quote opened from them shows the
            // value it would switch to.
            builder.button(text(player, "invite_player")).button(text(player, "change_color"))
                    .button(text(player, "friendly_inline") + yesNo(player, team.friendlyFire()))
                    .button(text(player, "invisible_inline") + yesNo(player, team.seeFriendlyInvisibles()))
                    .button(text(player, "kick")).button(text(player, "transfer"))
                    .button(text(player, "dissolve"));
        } else {
            builder.button(text(player, "leave"));
        }
        builder.button(text(player, "back"))
                .validResultHandler(response -> onServer(view, current -> {
                    // The response is dropped with a notice if the player's membership no longer
                    // equals the team snapshot, because the ids and toggle targets were derived
                    // from that snapshot.
                    if (!sameTeam(current, team)) {
                        changedTeam(current);
                        return;
                    }
                    int clicked = response.clickedButtonId();
                    if (!owner) {
                        if (clicked == 0) quoteTeam(current, team, text(current, "leave"),
                                text(current, "leave_effect"),
                                actor -> reportTeam(actor, RpgTeamService.leaveTeam(actor),
                                        text(actor, "left_team")));
                        else openMain(current);
                        return;
                    }
                    switch (clicked) {
                        // Invite goes through player selection and then a quote, with the chosen
                        // player's name in the effect text.
                        case 0 -> openOnlinePlayerSelection(current, text(current, "invite_player"), target ->
                                quoteTeam(current, team, text(current, "invite_player"),
                                        text(current, "invite_effect", target.getGameProfile().name()),
                                        actor -> {
                                            var online = actor.level().getServer().getPlayerList().getPlayer(target.getUUID());
                                            // The target is resolved again by UUID at confirm; an
                                            // offline target gets a notice, and quoteTeam still
                                            // reopens the team menu afterwards.
                                            if (online == null) {
                                                actor.sendOverlayMessage(Component.translatable(
                                                        "clan_table.braritec_rpg.status.target_not_found"));
                                                return;
                                            }
                                            reportTeam(actor, RpgTeamService.inviteToTeam(actor, online),
                                                    text(actor, "invitation_sent"));
                                        }));
                        case 1 -> openTeamColor(current);
                        // The new value is the negation of the snapshot's setting; quoteTeam
                        // rejects the confirm if the team no longer equals that snapshot, so the
                        // flip cannot act on a newer value.
                        case 2 -> quoteTeam(current, team, text(current, "friendly_inline")
                                + yesNo(current, !team.friendlyFire()), text(current, "friendly_effect"),
                                actor -> reportTeam(actor,
                                        RpgTeamService.setFriendlyFire(actor, !team.friendlyFire()),
                                        text(actor, "friendly_updated")));
                        case 3 -> quoteTeam(current, team, text(current, "invisible_inline")
                                + yesNo(current, !team.seeFriendlyInvisibles()), text(current, "invisible_effect"),
                                actor -> reportTeam(actor, RpgTeamService.setSeeFriendlyInvisibles(
                                        actor, !team.seeFriendlyInvisibles()), text(actor, "invisible_updated")));
                        // Kick and transfer share one selection screen, told apart by the boolean.
                        case 4 -> openMemberSelection(current, team, false);
                        case 5 -> openMemberSelection(current, team, true);
                        case 6 -> quoteTeam(current, team, text(current, "dissolve"),
                                text(current, "dissolve_effect"),
                                actor -> reportTeam(actor, RpgTeamService.dissolveTeam(actor),
                                        text(actor, "dissolved")));
                        default -> openMain(current);
                    }
                }));
        send(player, builder.build());
    }

    /**
     * False when the player is in no team, because the snapshot is compared by equals against a
     * null membership.
     */
    private static boolean sameTeam(ServerPlayer p, RpgTeam expected) {
        return expected.equals(RpgTeamState.get(p.level().getServer()).membership(p.getUUID()));
    }

    /**
     * Sends a notice and reopens the team menu, which is rebuilt from the current state.
     */
    private static void changedTeam(ServerPlayer p) {
        p.sendOverlayMessage(Component.translatable("progress.braritec_rpg.bedrock.changed"));
        openTeam(p);
    }

    /**
     * Generic team quote: it checks the snapshot before showing the form and again at confirm, and
     * only then runs the operation with the fresh player. The team menu reopens afterwards,
     * whatever the operation reported.
     */
    private static void quoteTeam(ServerPlayer player, RpgTeam expected, String title, String effect,
            Consumer<ServerPlayer> operation) {
        if (!sameTeam(player, expected)) {
            changedTeam(player);
            return;
        }
        var view = issue(player, 60);
        // The team_quote text follows the effect text on every team confirmation.
        send(player, SimpleForm.builder().title(title)
                .content(effect + "\n\n" + text(player, "team_quote"))
                .button(text(player, "confirm")).button(plain(player, Component.translatable("gui.cancel")))
                .validResultHandler(response -> onServer(view, current -> {
                    if (response.clickedButtonId() != 0) {
                        openTeam(current);
                        return;
                    }
                    if (!sameTeam(current, expected)) {
                        changedTeam(current);
                        return;
                    }
                    operation.accept(current);
                    openTeam(current);
                })).build());
    }

    /**
     * An invitation is usable only while the player has no team and the expected team is still
     * among the invitations pending right now.
     */
    private static boolean invitationCurrent(ServerPlayer p, RpgTeam expected) {
        var state = RpgTeamState.get(p.level().getServer());
        return state.membership(p.getUUID()) == null && state
                .pendingInvitations(p.getUUID(), System.currentTimeMillis()).stream().anyMatch(expected::equals);
    }

    private static void quoteInvitation(ServerPlayer player, RpgTeam expected) {
        if (!invitationCurrent(player, expected)) {
            changedTeam(player);
            return;
        }
        var view = issue(player, 60);
        send(player, SimpleForm.builder().title(text(player, "accept_label") + expected.displayName())
                .content(text(player, "join_effect", expected.displayName())
                        + "\n\n" + text(player, "team_quote"))
                .button(text(player, "confirm")).button(plain(player, Component.translatable("gui.cancel")))
                .validResultHandler(response -> onServer(view, current -> {
                    if (response.clickedButtonId() != 0) {
                        openTeam(current);
                        return;
                    }
                    if (!invitationCurrent(current, expected)) {
                        changedTeam(current);
                        return;
                    }
                    // Accepts by display name, after the check above confirmed that the invitation
                    // to that team is still pending.
                    reportTeam(current, RpgTeamService.acceptInvitation(current, expected.displayName()),
                            text(current, "invitation_accepted"));
                    openTeam(current);
                })).build());
    }

    /**
     * Takes a free-text name from input 0 and leaves its validation to createTeam, whose result is
     * reported before the team menu reopens.
     */
    private static void openCreateTeam(ServerPlayer player) {
        var view = issue(player, 60);
        send(player, CustomForm.builder().title(text(player, "create_team"))
                .input(text(player, "name"), text(player, "name_hint"))
                .validResultHandler(response -> onServer(view, current -> {
                    reportTeam(current, RpgTeamService.createTeam(current, response.asInput(0)),
                            text(player, "created"));
                    openTeam(current);
                })).build());
    }

    /**
     * Colour picker: the ids and labels come from the same enum order, so a dropdown index maps to
     * the id at the same position.
     */
    private static void openTeamColor(ServerPlayer player) {
        var view = issue(player, 60);
        // Membership is captured before the form so the handler can reject the answer if the team
        // changed.
        var expected = RpgTeamState.get(player.level().getServer()).membership(player.getUUID());
        if (expected == null) {
            changedTeam(player);
            return;
        }
        String[] colors = java.util.Arrays.stream(RpgTeamColor.values()).map(RpgTeamColor::id)
                .toArray(String[]::new);
        String[] colorLabels = java.util.Arrays.stream(RpgTeamColor.values())
                .map(color -> plain(player, Component.translatable(color.translationKey())))
                .toArray(String[]::new);
        // The dropdown starts at the ordinal of the current colour, or at white when the stored id
        // is unknown.
        send(player, CustomForm.builder().title(text(player, "team_color"))
                .label(text(player, "color_effect"))
                .dropdown(text(player, "color"), java.util.Arrays.asList(colorLabels),
                        RpgTeamColor.fromId(expected.colorName()).orElse(RpgTeamColor.WHITE).ordinal())
                .validResultHandler(response -> onServer(view, current -> {
                    if (!sameTeam(current, expected)) {
                        changedTeam(current);
                        return;
                    }
                    // Component 0 is the label, so the dropdown answer is read at index 1.
                    reportTeam(current, RpgTeamService.setTeamColor(current, colors[response.asDropdown(1)]),
                            text(player, "color_updated"));
                    openTeam(current);
                })).build());
    }

    /**
     * Lists the members other than the acting player, in team order, followed by Back; Back and
     * any id past the list return to the team menu.
     */
    private static void openMemberSelection(ServerPlayer player, RpgTeam team, boolean transfer) {
        var view = issue(player, 60);
        var members = team.members().stream().filter(candidate -> !candidate.playerId().equals(player.getUUID())).toList();
        var builder = SimpleForm.builder().title(transfer ? text(player, "transfer") : text(player, "kick"))
                .content(members.isEmpty() ? text(player, "no_members") : text(player, "select_member"));
        for (var member : members) builder.button(member.lastKnownName());
        builder.button(text(player, "back"))
                .validResultHandler(response -> onServer(view, current -> {
                    int clicked = response.clickedButtonId();
                    if (clicked >= 0 && clicked < members.size()) {
                        var selected = members.get(clicked);
                        // The selected member is bound into the operation by player id, and
                        // quoteTeam re-checks the team before it runs.
                        quoteTeam(current, team, transfer ? text(current, "transfer") : text(current, "kick"),
                                text(current, transfer ? "transfer_effect" : "kick_effect", selected.lastKnownName()),
                                actor -> reportTeam(actor, transfer
                                                ? RpgTeamService.transferLeadership(actor, selected.playerId())
                                                : RpgTeamService.kickMember(actor, selected.playerId()),
                                        text(actor, transfer ? "leadership_transferred" : "kicked")));
                        return;
                    }
                    openTeam(current);
                }));
        send(player, builder.build());
    }

    /**
     * Button ids 0 to 9 are the beacon actions and 10 is Back; for quoted actions the id itself is
     * passed on as the action code that quoteBeacon switches on.
     */
    private static void openBeacon(ServerPlayer player) {
        var view = issue(player, 60);
        var form = SimpleForm.builder().title(text(player, "beacon"))
                .content(text(player, "beacon_intro"))
                .button(text(player, "claim")).button(text(player, "maintenance"))
                .button(text(player, "set_pin")).button(text(player, "use_pin"))
                .button(text(player, "disable_pin")).button(text(player, "authorize_player"))
                .button(text(player, "deauthorize_player")).button(text(player, "list_authorized"))
                .button(text(player, "revoke_all")).button(text(player, "abandon"))
                .button(text(player, "back"))
                .validResultHandler(response -> onServer(view, current -> {
                    switch (response.clickedButtonId()) {
                        case 0 -> quoteBeacon(current, 0, null, null);
                        case 1 -> quoteBeacon(current, 1, null, null);
                        // Ids 2 and 3 open the PIN form, in set mode and use mode.
                        case 2 -> openPin(current, true);
                        case 3 -> openPin(current, false);
                        case 4 -> quoteBeacon(current, 4, null, null);
                        case 5 -> selectBeaconPlayer(current, true);
                        case 6 -> selectBeaconPlayer(current, false);
                        // The service lists the authorized players directly, with no confirmation
                        // and no menu reopened.
                        case 7 -> BeaconClaimService.listAuthorized(current);
                        case 8 -> quoteBeacon(current, 8, null, null);
                        case 9 -> quoteBeacon(current, 9, null, null);
                        default -> openMain(current);
                    }
                })).build();
        send(player, form);
    }

    /**
     * Shows a notice and a fresh beacon menu whenever the captured target is no longer current.
     */
    private static void changedBeacon(ServerPlayer player) {
        player.sendOverlayMessage(Component.translatable(
                "progress.braritec_rpg.bedrock.beacon_changed"));
        openBeacon(player);
    }

    /**
     * Returns the beacon target the player is observing, or null after telling the player none was
     * found; callers stop without further messages on null.
     */
    private static BeaconClaimService.FormTarget beaconTarget(ServerPlayer player) {
        var target = BeaconClaimService.observeFormTarget(player);
        if (target != null) return target;
        player.sendOverlayMessage(Component.translatable(
                "progress.braritec_rpg.bedrock.beacon_unobserved"));
        return null;
    }

    /**
     * Formats the target position from its x, y and z coordinates.
     */
    private static String targetLabel(ServerPlayer p, BeaconClaimService.FormTarget target) {
        BlockPos pos = target.position();
        return text(p, "beacon_target", pos.getX(), pos.getY(), pos.getZ());
    }

    /**
     * The target is captured before the player list is shown and passed on, so the quote refers to
     * the beacon that was current when the action started.
     */
    private static void selectBeaconPlayer(ServerPlayer player, boolean grant) {
        var context = beaconTarget(player);
        if (context == null) return;
        openOnlinePlayerSelection(player, text(player, grant ? "authorize" : "deauthorize"),
                selected -> {
                    // Checked again after the selection, because time passed while the list was
                    // open.
                    if (context.current(player, false))
                        quoteBeacon(player, grant ? 5 : 6, selected, context);
                    else changedBeacon(player);
                });
    }

    /**
     * Quote step for beacon actions: the action code, the optional selected player and an already
     * captured target drive both the text and the final service call.
     */
    private static void quoteBeacon(ServerPlayer player, int action, ServerPlayer selected,
            BeaconClaimService.FormTarget previous) {
        var context = previous != null ? previous : beaconTarget(player);
        if (context == null) return;
        // Claim (0) and maintenance (1) are the material actions; for them, true is passed to the
        // currency check.
        boolean material = action == 0 || action == 1;
        if (!context.current(player, material)) {
            changedBeacon(player);
            return;
        }
        // Codes 2, 3 and 7 have no quote and throw here; openBeacon handles them on other paths.
        String key = switch (action) {
            case 0 -> "claim"; case 1 -> "maintenance";
            case 4 -> "disable_pin"; case 5 -> "authorize_player";
            case 6 -> "deauthorize_player"; case 8 -> "revoke_all";
            case 9 -> "abandon"; default -> throw new IllegalArgumentException("Beacon form action");
        };
        // The selected player's name is the only argument; without a selection it is an empty
        // string.
        String effect = text(player, "beacon_effect_" + action,
                selected == null ? "" : selected.getGameProfile().name());
        if (material) {
            // A maintenance time of zero or less means no cost can be quoted, so the action stops
            // with a notice.
            if (context.maintenanceMillis() <= 0L) {
                player.sendOverlayMessage(Component.translatable(
                        "progress.braritec_rpg.bedrock.beacon_material"));
                return;
            }
            // The cost line shows the material count, its display name and the duration in whole
            // minutes; 5,400,000 ms gives 90.
            effect += "\n" + text(player, "beacon_cost", context.materialCost(),
                    plain(player, context.material().getHoverName()), context.maintenanceMillis() / 60000L);
        }
        var view = issue(player, 60);
        // Only the UUID is kept, so the handler resolves the recipient again and does not act on a
        // player entity that has since left.
        var recipient = selected == null ? null : selected.getUUID();
        send(player, SimpleForm.builder().title(text(player, key))
                .content(targetLabel(player, context) + "\n\n" + effect + "\n\n"
                        + text(player, "beacon_quote"))
                .button(text(player, "confirm")).button(plain(player, Component.translatable("gui.cancel")))
                .validResultHandler(response -> onServer(view, current -> {
                    if (response.clickedButtonId() != 0) {
                        openBeacon(current);
                        return;
                    }
                    // Checked again at confirm, with the same material flag as the quote.
                    if (!context.current(current, material)) {
                        changedBeacon(current);
                        return;
                    }
                    var online = recipient == null ? null
                            : current.level().getServer().getPlayerList().getPlayer(recipient);
                    // A recipient who went offline aborts with a notice, so authorize or
                    // deauthorize is never called with null.
                    if (recipient != null && online == null) {
                        current.sendOverlayMessage(Component.translatable(
                                "clan_table.braritec_rpg.status.target_not_found"));
                        openBeacon(current);
                        return;
                    }
                    // The codes match the key switch above; unknown codes already threw there, so
                    // the default is not reached through a quote.
                    switch (action) {
                        case 0 -> BeaconClaimService.claim(current);
                        case 1 -> BeaconClaimService.maintain(current);
                        case 4 -> BeaconClaimService.disableCode(current);
                        case 5 -> BeaconClaimService.authorize(current, online);
                        case 6 -> BeaconClaimService.deauthorize(current, online);
                        case 8 -> BeaconClaimService.deauthorizeAll(current);
                        case 9 -> BeaconClaimService.abandon(current);
                        default -> throw new IllegalStateException("Quoted beacon action");
                    }
                    openBeacon(current);
                })).build());
    }

    /**
     * PIN form in set mode or use mode; the target is captured before the form and checked again
     * at submit.
     */
    private static void openPin(ServerPlayer player, boolean ownerMode) {
        var context = beaconTarget(player);
        if (context == null) return;
        var view = issue(player, 60);
        send(player, CustomForm.builder().title(text(player, ownerMode ? "pin_title" : "use_pin"))
                .label(targetLabel(player, context) + "\n\n"
                        + text(player, ownerMode ? "pin_set_effect" : "pin_use_effect"))
                .input(text(player, "pin_label"), "0000")
                .validResultHandler(response -> onServer(view, current -> {
                    if (!context.current(current, false)) {
                        changedBeacon(current);
                        return;
                    }
                    // The label is component 0, so the typed code is read at index 1 and passed on
                    // as typed; no menu is reopened afterwards.
                    String code = response.asInput(1);
                    if (ownerMode) BeaconClaimService.setCode(current, code);
                    else BeaconClaimService.useCode(current, code);
                })).build());
    }

    /**
     * Lists every other online player at build time, followed by Back, and hands the chosen player
     * to the action.
     */
    private static void openOnlinePlayerSelection(ServerPlayer player, String title,
            Consumer<ServerPlayer> action) {
        var view = issue(player, 60);
        var targets = player.level().getServer().getPlayerList().getPlayers().stream()
                .filter(target -> !target.getUUID().equals(player.getUUID())).toList();
        var builder = SimpleForm.builder().title(title)
                .content(targets.isEmpty() ? text(player, "no_online") : text(player, "select_player"));
        for (var target : targets) builder.button(target.getGameProfile().name());
        builder.button(text(player, "back"))
                .validResultHandler(response -> onServer(view, current -> {
                    int clicked = response.clickedButtonId();
                    // The chosen player is looked up again by UUID; if they left, or Back was
                    // pressed, nothing runs and no form reopens.
                    if (clicked >= 0 && clicked < targets.size()) {
                        var refreshed = current.level().getServer().getPlayerList()
                                .getPlayer(targets.get(clicked).getUUID());
                        if (refreshed != null) action.accept(refreshed);
                    }
                }));
        send(player, builder.build());
    }

    /**
     * Feedback menu: players eligible under FeedbackEligibilityService also get general feedback
     * and balance entries, while bug reports are always offered.
     */
    private static void openFeedback(ServerPlayer player) {
        var view = issue(player, 60);
        boolean experienced = FeedbackEligibilityService.isEligible(player);
        // Kept in step with the buttons: an eligible player gets ids feedback 0, bug 1, balance 2
        // and back 3; anyone else gets bug 0 and back 1.
        var actions = new ArrayList<Consumer<ServerPlayer>>();
        var builder = SimpleForm.builder().title(text(player, "feedback"))
                .content(text(player, "feedback_intro"));
        if (experienced) {
            button(builder, actions, text(player, "send_feedback"),
                    current -> openTextSubmission(current, PlayerSubmissionKind.FEEDBACK));
        }
        button(builder, actions, text(player, "bug"),
                current -> openTextSubmission(current, PlayerSubmissionKind.BUG_REPORT));
        if (experienced) {
            button(builder, actions, text(player, "balance"),
                    GeyserBedrockFormsService::openBalanceSubmission);
        }
        button(builder, actions, text(player, "back"), GeyserBedrockFormsService::openMain);
        send(player, builder.validResultHandler(response -> onServer(view, current -> {
            int clicked = response.clickedButtonId();
            if (clicked >= 0 && clicked < actions.size()) {
                actions.get(clicked).accept(current);
            }
        })).build());
    }

    /**
     * Free-text submission with a ten-minute lease (10 * 60 seconds), so typing a long message
     * does not expire the form.
     */
    private static void openTextSubmission(ServerPlayer player, PlayerSubmissionKind kind) {
        var view = issue(player, 10 * 60);
        // The message label receives 8 and 1200 as arguments; the text input is component 0, and
        // the activity toggle, off by default, is component 1.
        send(player, CustomForm.builder()
                .title(kind == PlayerSubmissionKind.BUG_REPORT ? text(player, "bug") : text(player, "send_feedback"))
                .input(text(player, "message_label", 8, 1200), text(player, "message_hint"))
                .toggle(text(player, "include_activity"), false)
                .validResultHandler(response -> onServer(view, current -> reportSubmission(current,
                        OfficialFeedbackService.submit(current, kind, response.asInput(0),
                                response.asToggle(1), BalanceFeedbackAnswers.NONE))))
                .build());
    }

    /**
     * Balance survey with its own ten-minute lease. Component indexes: 0 is the topic dropdown, 1
     * to 4 are the sliders, 5 is the exploit toggle, 6 is the explanation and 7 is the activity
     * toggle, which is on by default.
     */
    private static void openBalanceSubmission(ServerPlayer player) {
        var view = issue(player, 10 * 60);
        // Topic labels are built in enum order, so the dropdown index maps back through values().
        String[] topics = java.util.Arrays.stream(BalanceFeedbackTopic.values())
                .map(topic -> plain(player, Component.translatable(
                        "feedback_ui.braritec_rpg.balance.topic."
                                + topic.name().toLowerCase(Locale.ROOT))))
                .toArray(String[]::new);
        send(player, CustomForm.builder().title(text(player, "balance"))
                .dropdown(text(player, "system"), topics)
                .slider(text(player, "difficulty"), 1f, 5f, 1f, 3f)
                .slider(text(player, "fatigue"), 1f, 5f, 1f, 3f)
                .slider(text(player, "rewards"), 1f, 5f, 1f, 3f)
                .slider(text(player, "pace"), 1f, 5f, 1f, 3f)
                .toggle(text(player, "exploit"), false)
                .input(text(player, "explanation", 8, 1200), text(player, "stage_hint"))
                .toggle(text(player, "include_activity"), true)
                .validResultHandler(response -> onServer(view, current -> {
                    // The sliders run from 1 to 5 in steps of 1, start at 3 and arrive as floats;
                    // Math.round turns 3.0 into 3.
                    var answers = new BalanceFeedbackAnswers(
                            BalanceFeedbackTopic.values()[response.asDropdown(0)],
                            Math.round(response.asSlider(1)), Math.round(response.asSlider(2)),
                            Math.round(response.asSlider(3)), Math.round(response.asSlider(4)),
                            response.asToggle(5));
                    reportSubmission(current, OfficialFeedbackService.submit(current,
                            PlayerSubmissionKind.BALANCE, response.asInput(6), response.asToggle(7), answers));
                }))
                .build());
    }

    /**
     * Adds the label and its handler together, so each button id and its list index stay aligned.
     */
    private static void button(SimpleForm.Builder builder, List<Consumer<ServerPlayer>> actions,
            String label, Consumer<ServerPlayer> action) {
        builder.button(label);
        actions.add(action);
    }

    /**
     * Purges expired and disconnected leases on every call, then registers a new lease for this
     * player, replacing any earlier one. Seconds are converted with long arithmetic, so 60 gives a
     * deadline 60,000,000,000 ns ahead.
     */
    private static FormLease issue(ServerPlayer p, int seconds) {
        long now = System.nanoTime();
        VIEWS.entrySet().removeIf(e -> now - e.getValue().until() >= 0 || e.getValue().player().hasDisconnected());
        var view = new FormLease(p, p.connection, now + seconds * 1_000_000_000L);
        // When the table is full, the lease is handed out unregistered, so its form reads as expired.
        if (VIEWS.size() >= 256 && !VIEWS.containsKey(p.getUUID())) {
            stale(p);
            return view;
        }
        // A player who already holds a lease can renew it even when the table is full, because the
        // cap applies only to UUIDs not yet present.
        VIEWS.put(p.getUUID(), view);
        return view;
    }

    /**
     * Drops the player's lease so that any response to a form shown earlier is treated as stale;
     * send calls it when delivery fails.
     */
    static void otherForm(ServerPlayer p) {
        VIEWS.remove(p.getUUID());
    }

    /**
     * Removes the leases of players on the given server and leaves the other entries.
     */
    static void clear(net.minecraft.server.MinecraftServer server) {
        VIEWS.entrySet().removeIf(e -> e.getValue().player().level().getServer() == server);
    }

    /**
     * Tells the player that the form expired, through an ActionStatus notice in the WAITING
     * category.
     */
    private static void stale(ServerPlayer p) {
        new ActionStatus(ActionStatus.Category.WAITING, "form_expired", Component.translatable(
                "progress.braritec_rpg.bedrock.expired")).notice(p, "bedrock_legacy_form");
    }

    /**
     * Menu entries and status blocks appear only once the matching help topic is unlocked for the
     * player.
     */
    private static boolean discovered(ServerPlayer player, HelpTopic topic) {
        return ProgressiveHelpAttachments.get(player).isUnlocked(topic);
    }

    /**
     * Success shows the given text with a trailing period as a literal. Failure turns the status
     * constant into a lower-cased key suffix, so a status FOO_BAR reads the key ending in
     * status.foo_bar.
     */
    private static void reportTeam(
            ServerPlayer player, RpgTeamState.Operation result, String success
    ) {
        player.sendOverlayMessage(result.succeeded()
                ? Component.literal(success + ".")
                : Component.translatable("clan_table.braritec_rpg.status."
                + result.status().name().toLowerCase(Locale.ROOT)));
    }

    /**
     * Submission results go to chat as a system message, not to the overlay, with the key suffix
     * taken from the lower-cased result name.
     */
    private static void reportSubmission(ServerPlayer player, PlayerSubmissionResult result) {
        player.sendSystemMessage(Component.translatable("feedback_ui.braritec_rpg.result."
                + result.name().toLowerCase(Locale.ROOT)));
    }

    /**
     * Renders a component to plain text for this player through LibraryDocuments, because form
     * titles, labels and buttons take strings.
     */
    private static String plain(ServerPlayer player, Component value) {
        return LibraryDocuments.plain(player, value);
    }

    /**
     * All local keys share the bedrock prefix; args are forwarded as translation arguments.
     */
    private static String text(ServerPlayer player, String key, Object... args) {
        return plain(player, Component.translatable("progress.braritec_rpg.bedrock." + key, args));
    }

    /**
     * Refuses ineligible players, then requires the player's registered lease to hold this player
     * entity and this connection and to be unexpired; otherwise the stale notice is shown and
     * nothing is sent. Sending does not consume the lease; onServer does when the response
     * arrives.
     */
    private static boolean send(ServerPlayer player, Form form) {
        if (!eligible(player)) {
            return false;
        }
        var view = VIEWS.get(player.getUUID());
        if (view == null || view.player() != player || view.connection() != player.connection || System.nanoTime() - view.until() >= 0) {
            stale(player);
            return false;
        }
        // Delivery needs the Geyser API to be present and the player to be a Bedrock player; the
        // transport then reports whether it sent the form.
        var api = GeyserApi.api();
        boolean sent = api != null
                && api.isBedrockPlayer(player.getUUID())
                && GeyserFormTransport.legacy(api, player, form);
        // A failed send drops the lease, so no later response can act on it.
        if (!sent) {
            otherForm(player);
            player.sendOverlayMessage(Component.translatable(
                    "progress.braritec_rpg.bedrock.unavailable"));
        }
        return sent;
    }

    /**
     * The player must be non-null, not removed, and authenticated as a Bedrock player by
     * OfficialSecurityService.
     */
    private static boolean eligible(ServerPlayer player) {
        return player != null && !player.isRemoved()
                && OfficialSecurityService.isAuthenticatedBedrock(player);
    }

    /**
     * Runs every response on the server thread through server.execute. It accepts a response only
     * for the same player entity and connection, still eligible, whose registered lease is this
     * exact one. The lease is removed before the expiry check, so each form answers at most once
     * and an expired answer still consumes it.
     */
    private static void onServer(FormLease view, Consumer<ServerPlayer> action) {
        ServerPlayer original = view.player();
        MinecraftServer server = original.level().getServer();
        server.execute(() -> {
            ServerPlayer current = server.getPlayerList().getPlayer(original.getUUID());
            // A player who left resolves to null and one who rejoined resolves to a new entity;
            // both differ from original, so the check short-circuits before current.connection is
            // read, and the response is dropped without a notice.
            if (current != original || current.connection != view.connection() || !eligible(current)) {
                return;
            }
            // A different registered lease means another form was issued after this one, so the
            // older response is rejected.
            if (VIEWS.get(current.getUUID()) != view) {
                stale(current);
                return;
            }
            VIEWS.remove(current.getUUID());
            if (System.nanoTime() - view.until() >= 0) {
                stale(current);
                return;
            }
            action.accept(current);
        });
    }

    /**
     * Joins each attribute's short label and value, in enum order, with " · ".
     */
    private static String attributeSummary(ServerPlayer player, PrimaryAttributes attributes) {
        var values = new ArrayList<String>();
        for (var attribute : PrimaryAttribute.values()) {
            values.add(plain(player,
                    Component.translatable(attribute.shortTranslationKey()))
                    + " " + attributes.value(attribute));
        }
        return String.join(" · ", values);
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator; 7.25f gives "7.3" and 20f gives "20.0".
     */
    private static String oneDecimal(float value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * Uses the game's own yes and no translation keys.
     */
    private static String yesNo(ServerPlayer player, boolean value) {
        return plain(player, Component.translatable(value ? "gui.yes" : "gui.no"));
    }

    /**
     * Private constructor, because all members are static.
     */
    private GeyserBedrockFormsService() {}
}
