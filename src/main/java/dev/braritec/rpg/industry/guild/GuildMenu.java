/*
 * Server-side container for the guild projects table with no usable item slots. Two locked
 * metadata slots carry the team name and selected member as named paper, and 33 data slots carry
 * the rest of the view. refresh reads config, guild state, team and record to compute rank, stage,
 * an action mask, a status code and a change token, then writes them to the data slots.
 * broadcastChanges reruns it at most once every 10 game ticks. clickMenuButton decodes token and
 * action, applies a short cooldown, and switches tabs, moves the member selection, sends the guide
 * or hands off to GuildService.perform. The *AtView getters expose what the last refresh saw.
 */
package dev.braritec.rpg.industry.guild;

import dev.braritec.rpg.classarena.ArenaJournal;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;
import dev.braritec.rpg.settlement.exchange.EconomyRealm;
import dev.braritec.rpg.team.RpgTeam;

import java.security.SecureRandom;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class GuildMenu extends AbstractContainerMenu {
    public static final Identifier ID = Identifier.parse("braritec_rpg:guild_projects");
    /**
     * One counter shared by all menus, starting at a random point in 0..999999.
     */
    private static final AtomicInteger TOKENS = new AtomicInteger(
            new SecureRandom().nextInt(1_000_000));

    private final Player player;
    private final ServerLevel level;
    private final BlockPos table;
    /**
     * Slot 0 holds the refresh result (1 ok, 2 failed), 9 the action mask, 21-22 the token, 30 the
     * status code and 32 the repeat wait in seconds; display reads the others by index.
     */
    private final ContainerData data = new SimpleContainerData(33);
    /**
     * Slot 0 holds the team label and slot 1 the selected member's name.
     */
    private final SimpleContainer metadata = new SimpleContainer(2);
    private GuildProject project = GuildProject.ROUTES;
    private UUID teamAtView;
    private UUID selectedMember;
    private GuildRecord recordAtView;
    private List<GuildService.Debit> donationAtView = List.of();
    private int pendingAtView;
    private int token;
    private int signature;
    private boolean signed;
    private long nextRefresh;
    private long nextInput;

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static MenuType<GuildMenu> type() {
        return (MenuType) BuiltInRegistries.MENU.getValue(ID);
    }

    /**
     * Client-side form with no owner or table, so refresh does nothing and stillValid only checks
     * the player.
     */
    public GuildMenu(int id, Inventory inventory) {
        this(id, inventory, null, null);
    }

    public GuildMenu(int id, Inventory inventory, ServerPlayer owner, BlockPos table) {
        super(type(), id);
        this.player = inventory.player;
        this.table = table == null ? null : table.immutable();
        level = owner == null ? null : owner.level();
        // Both slots sit far off-screen and refuse placing and pickup; they exist only to carry
        // labels.
        for (int i = 0; i < 2; i++) addSlot(new Slot(metadata, i, -1000, -1000) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }

            @Override
            public boolean mayPickup(Player p) {
                return false;
            }
        });
        addDataSlots(data);
    }

    public ServerPlayer owner() {
        return (ServerPlayer) player;
    }

    public int value(int index) {
        return data.get(index);
    }

    public int token() {
        // Rebuilds the token from two 15-bit halves. Token 40000 is stored as 7232 in slot 21 and
        // 1 in slot 22, and 7232 | 1 << 15 gives 40000 again.
        return data.get(21) & 0x7fff | (data.get(22) & 0x7fff) << 15;
    }

    public int encoded(int action) {
        // Packs token * 16 + action, which clickMenuButton splits again with & 15 and >>> 4.
        // Tokens stay at or below 1,000,000, so the exact arithmetic does not overflow here.
        return Math.addExact(Math.multiplyExact(token(), 16), action);
    }

    public boolean allows(int action) {
        // Only ids 0..13 can be allowed, and only when their bit is set in the mask in slot 9.
        return action >= 0 && action < 14 && (data.get(9) & (1 << action)) != 0;
    }

    public GuildProject projectKind() {
        return project;
    }

    public UUID teamAtView() {
        return teamAtView;
    }

    public GuildRecord recordAtView() {
        return recordAtView;
    }

    public UUID selectedMember() {
        return selectedMember;
    }

    public List<GuildService.Debit> donationAtView() {
        return donationAtView;
    }

    public int pendingAtView() {
        return pendingAtView;
    }

    public void refreshView() {
        refresh();
    }

    private void label(int index, Component label) {
        ItemStack s = new ItemStack(Items.PAPER);
        s.set(DataComponents.CUSTOM_NAME, label);
        metadata.setItem(index, s);
    }

    private List<RpgTeam.Member> members(RpgTeam team) {
        // Sorted by name ignoring case, then by UUID string, so equal names still get a stable
        // order.
        return team == null ? List.of() : team.members().stream()
                .sorted(Comparator.comparing(RpgTeam.Member::lastKnownName, String.CASE_INSENSITIVE_ORDER)
                        .thenComparing(m -> m.playerId().toString())).toList();
    }

    private void selectMember(int direction) {
        List<RpgTeam.Member> people = members(GuildService.team(owner()));
        if (people.isEmpty()) {
            selectedMember = null;
            return;
        }
        // Stays -1 when the selection is not found. Then +1 picks index 0 and -1 picks size - 2;
        // with 3 members, floorMod(-2, 3) is 1.
        int current = -1;
        for (int i = 0; i < people.size(); i++) if (people.get(i).playerId().equals(selectedMember)) {
            current = i;
            break;
        }
        selectedMember = people.get(Math.floorMod(current + direction, people.size())).playerId();
        // Forces a new token on the next refresh.
        signed = false;
    }

    private void refresh() {
        if (!(player instanceof ServerPlayer p) || table == null) return;
        try {
            // A null cfg means the settings failed to load; status then becomes 2 and economic
            // stays false.
            GuildConfig cfg = GuildConfig.get(p.level().getServer()).orElse(null);
            GuildState state = GuildState.get(p.level().getServer());
            RpgTeam team = GuildService.team(p);
            GuildRecord record = team == null ? null : state.record(team.teamId());
            int rank = team == null ? 0 : GuildService.role(team, record, p.getUUID());
            List<RpgTeam.Member> people = members(team);
            // Keeps the selection only while it is still a member; otherwise it falls back to the
            // first sorted member, or null.
            if (people.stream().noneMatch(m -> m.playerId().equals(selectedMember)))
                selectedMember = people.isEmpty() ? null : people.getFirst().playerId();
            String memberName = people.stream().filter(m -> m.playerId().equals(selectedMember))
                    .map(RpgTeam.Member::lastKnownName).findFirst().orElse("");
            label(0, team == null ? GuildService.text("no_team") : Component.literal(team.displayName()));
            label(1, Component.literal(memberName));
            teamAtView = team == null ? null : team.teamId();
            recordAtView = record;
            pendingAtView = state.pending(p.getUUID());
            donationAtView = record == null ? List.of() : GuildService.quote(p, record, project);
            CompoundTag current = record == null ? new CompoundTag() : record.project(project);
            int stage = current.getIntOr("stage", 0);
            CompoundTag participant = current.getCompoundOrEmpty("people")
                    .getCompoundOrEmpty(p.getStringUUID());
            boolean enrolled = !participant.isEmpty();
            boolean workReady = record != null && GuildService.workReady(p, record, project);
            // Elapsed is overworld game time minus "finished", which defaults to the current level
            // time, clamped at 0. The wait is the configured ticks (1200 without config) minus
            // elapsed, also clamped at 0.
            long elapsed = Math.max(0L, p.level().getServer().overworld().getGameTime()
                    - current.getLongOr("finished", p.level().getGameTime()));
            int repeatWait = (int) Math.max(0, (cfg == null ? 1200 : cfg.repeatWaitTicks()) - elapsed);
            // Repeat is allowed with no project yet (stage 0), or after completion once the wait
            // is over.
            boolean repeat = stage == 0 || stage == 2 && repeatWait == 0;
            boolean economic = cfg != null && cfg.enabled() && EconomyJournal.ready()
                    && EconomyRealm.player(p) && ArenaJournal.canCapture(p, this);
            // Status checks run in order: 2 config missing or disabled, 3 economy journal not
            // ready, 6 capture refused, 1 no team, 7 officer waiting on the repeat wait, else 0.
            int status = cfg == null || !cfg.enabled() ? 2
                    : !EconomyJournal.ready()
                    ? 3
                    : !ArenaJournal.canCapture(p, this)
                    ? 6
                    : team == null ? 1
                    : rank >= 2 && stage == 2 && !repeat ? 7 : 0;
            // Tabs 0-2, role view 2, member navigation 8-9 and the guide 13 are always allowed;
            // the other bits depend on the checks below.
            int mask = 1 << 13 | 1 << 9 | 1 << 8 | 1 << 2 | 1 << 1 | 1 << 0;
            if (economic) {
                if (rank > 0 && stage == 1) {
                    // Enrolling needs stage 1 and fewer participants than maxParticipants;
                    // donating needs a non-empty quote, and registering work needs workReady.
                    if (!enrolled && current.getCompoundOrEmpty("people").size() < cfg.maxParticipants())
                        mask |= 1 << 3;
                    if (enrolled && !donationAtView.isEmpty()) mask |= 1 << 4;
                    if (enrolled && workReady) mask |= 1 << 5;
                }
                if (rank >= 2 && repeat) mask |= 1 << 6;
                if (pendingAtView != 0) mask |= 1 << 7;
                // Only rank 3 can change roles, never for the team owner; an officer gets demote
                // (11), anyone else promote (10).
                if (rank == 3 && selectedMember != null && !selectedMember.equals(team.ownerId())) {
                    if (record.officer(selectedMember, team.ownerId())) mask |= 1 << 11;
                    else mask |= 1 << 10;
                }
            }
            int selectedRole = team == null || selectedMember == null
                    ? 0
                    : GuildService.role(team, record, selectedMember);
            // Folds each debit's slot, count, item hash, amount and resource, so any change in
            // what the player would donate changes the signature.
            int quoteHash = 1;
            for (GuildService.Debit debit : donationAtView) {
                quoteHash = 31 * quoteHash + Objects.hash(debit.slot(), debit.before().getCount(),
                        ItemStack.hashItemAndComponents(debit.before()), debit.amount(),
                        debit.resource());
            }
            int nextSignature = Objects.hash(team, record == null ? -1 : record.revision(), project,
                    selectedMember, pendingAtView, mask, quoteHash, status);
            // A new token is issued only when the shown state changes, so forms built from an
            // unchanged view stay valid.
            if (!signed || signature != nextSignature) {
                // Wraps to 1 after 1,000,000, keeping tokens within 1..1,000,000.
                token = TOKENS.updateAndGet(v -> v >= 1_000_000 ? 1 : v + 1);
                signature = nextSignature;
                signed = true;
            }
            data.set(1, project.ordinal());
            data.set(2, rank);
            data.set(3, stage);
            data.set(4, record == null ? 0 : record.knowledge());
            data.set(5, pendingAtView);
            data.set(6, enrolled ? 1 : 0);
            data.set(7, participant.getBooleanOr("work", false) ? 1 : 0);
            data.set(8, workReady ? 1 : 0);
            data.set(9, mask);
            data.set(10, selectedRole);
            CompoundTag stock = current.getCompoundOrEmpty("stocks");
            for (int i = 0; i < 3; i++) {
                GuildProject.Need need = project.needs.get(i);
                data.set(11 + i, need.count());
                data.set(14 + i, stock.getIntOr(need.resource().key(), 0));
                int amount = 0;
                // Adds up every quoted debit for this need's resource.
                for (GuildService.Debit debit : donationAtView)
                    if (debit.resource() == need.resource()) amount += debit.amount();
                data.set(17 + i, amount);
            }
            data.set(20, repeat ? 1 : 0);
            data.set(21, token & 0x7fff);
            data.set(22, token >>> 15);
            data.set(23, selectedMember == null ? 0 : 1);
            int cycle = current.getIntOr("cycle", 0);
            // Split into 15-bit halves like the token.
            data.set(24, cycle & 0x7fff);
            data.set(25, cycle >>> 15);
            // Divided by 100 for display, so the default 30000 becomes 300.
            data.set(26, current.getIntOr("travel", cfg == null ? 30_000 : cfg.travelCm()) / 100);
            data.set(27, current.getCompoundOrEmpty("people").size());
            data.set(28, current.getBooleanOr("work", false) ? 1 : 0);
            data.set(29, economic ? 1 : 0);
            data.set(30, status);
            data.set(31, people.size());
            // Rounds ticks up to seconds: 1 or 20 ticks give 1, and 21 ticks gives 2.
            data.set(32, (repeatWait + 19) / 20);
            // Written last, so slot 0 reads 1 only after every other slot was set.
            data.set(0, 1);
        } catch (RuntimeException invalid) {
            // After a failure the mask is cleared, so allows rejects every action, including tabs,
            // until a later refresh succeeds.
            data.set(0, 2);
            data.set(9, 0);
            data.set(30, 4);
        }
    }

    @Override
    public void broadcastChanges() {
        // Refreshes at most once every 10 ticks, while super still sends any changed values on
        // every call.
        if (player instanceof ServerPlayer p && p.level().getGameTime() >= nextRefresh) {
            nextRefresh = p.level().getGameTime() + 10L;
            refresh();
        }
        super.broadcastChanges();
    }

    @Override
    public boolean stillValid(Player who) {
        // On the client only the player must match; on the server the table must be set and
        // GuildService.view must accept it.
        return who == player && (!(who instanceof ServerPlayer p) || table != null
                && GuildService.view(p, level, table));
    }

    /**
     * Quick-move never moves anything.
     */
    public ItemStack quickMoveStack(Player who, int slot) {
        return ItemStack.EMPTY;
    }

    /**
     * Slot clicks are ignored entirely, so no item can move through this menu.
     */
    @Override
    public void clicked(int slot, int button, ContainerInput input, Player who) {
    }

    @Override
    public boolean clickMenuButton(Player who, int encoded) {
        // Rejects other players, a menu that is not open or no longer valid, and negative codes.
        if (who != player || !(who instanceof ServerPlayer p) || p.containerMenu != this
                || !stillValid(p) || encoded < 0) return false;
        int action = encoded & 15;
        int nonce = encoded >>> 4;
        // A stale token, a disallowed action or a click within the cooldown resends the full state
        // so the client sees the current token and mask.
        if (nonce != token || !allows(action) || p.level().getGameTime() < nextInput) {
            broadcastFullState();
            return false;
        }
        // Sets a 4-tick cooldown between accepted clicks.
        nextInput = p.level().getGameTime() + 4L;
        if (action < 3) {
            project = GuildProject.values()[action];
            signed = false;
        } else if (action == 8 || action == 9) {
            selectMember(action == 8 ? -1 : 1);
        } else if (action == 13) {
            p.sendSystemMessage(GuildService.document(p));
        } else if (!GuildService.perform(this, action)) {
            p.sendOverlayMessage(GuildService.text("view_changed"));
        }
        // Refreshes right after the action so the new token and mask reach the client in the full
        // broadcast.
        refresh();
        broadcastFullState();
        return true;
    }
}
