/*
 * Builds the /rpg command tree on the Fabric command registration event and hooks the runtime
 * audit into server start. Each diagnostic subcommand reads a fresh snapshot from another
 * subsystem's diagnostics or summary call when it runs, turns it into one or more chat lines, and
 * returns a Brigadier result; nothing is cached between calls. Most subcommands share one gate: a
 * source with no player, such as the console, or a player the server's player list marks as an
 * operator. Reloading balance config and recording an abandonment reason write to other services;
 * the other branches read and report.
 */
package dev.braritec.rpg.diagnostics;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.braritec.rpg.BraritecRpgMod;
import dev.braritec.rpg.balance.BalanceCampaignService;
import dev.braritec.rpg.challenge.ChallengeStructureCatalog;
import dev.braritec.rpg.companion.NeutralMountCatalog;
import dev.braritec.rpg.config.RpgServerConfig;
import dev.braritec.rpg.config.RpgServerConfigService;
import dev.braritec.rpg.economy.VillageCommissionState;
import dev.braritec.rpg.enemy.mount.MountedEncounterCatalog;
import dev.braritec.rpg.mmr.MmrStateRepository;
import dev.braritec.rpg.mmr.MmrWorldState;
import dev.braritec.rpg.runtime.RpgServerTickCoordinator;
import dev.braritec.rpg.spawn.NightSpawnRandomizer;
import dev.braritec.rpg.spawn.RegionalBossCatalog;
import dev.braritec.rpg.spawn.SpawnDirectorMetrics;
import dev.braritec.rpg.spawn.SpecialEncounterCatalog;

import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class RpgDiagnosticsService {
    /**
     * Makes initialize idempotent, so a second call registers neither the command callback nor the
     * server-start hook again; without it each extra call would add another listener and repeat
     * the audit on every start.
     */
    private static boolean initialized;


    private RpgDiagnosticsService() {
    }

    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;

        // This lambda runs each time Fabric fires the command registration event, building a new
        // /rpg tree and registering it into that event's dispatcher.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("rpg");
            // The base diagnostico node has no requires clause, so any command source can run it;
            // each subcommand below adds the operator gate itself.
            LiteralArgumentBuilder<CommandSourceStack> diagnostic = Commands.literal("diagnostico")
                .executes(context -> {
                    // Storage mode, pending-flush flag and failure type come from the repository
                    // diagnostics and the per-entity counts from its nested ledger, while team,
                    // beacon, generator and legendary counts come from RpgSystemCounts.
                    MmrStateRepository.RepositoryDiagnostics diagnostics = MmrStateRepository.diagnostics(context.getSource().getServer());
                    RpgServerConfigService.Diagnostics config = RpgServerConfigService.diagnostics(context.getSource().getServer());
                    MmrWorldState.Diagnostics ledger = diagnostics.ledger();
                    RpgSystemCounts systems = RpgSystemCounts.snapshot(context.getSource().getServer());
                    // The text is built lazily by the supplier, and false sends it only to the
                    // caller without broadcasting it to other operators. The config error count is
                    // appended only when validation errors exist, and the failure label only when
                    // failureType is not blank; for example, two errors and a blank failure end
                    // the line with " config_errores=2".
                    context.getSource().sendSuccess(
                        () -> Component.literal(
                            "Forest of Dearest Wishes "
                                + diagnostics.mode()
                                + " | jugadores=" + ledger.players()
                                + " mobs=" + ledger.mobs()
                                + " competitivos=" + ledger.competitiveMobs()
                                + " parejas=" + ledger.pairHistories()
                                + " resultados=" + ledger.retainedResults()
                                + " equipos=" + systems.teams()
                                + " faros=" + systems.beaconClaims()
                                + " generadores=" + systems.challengeGenerators()
                                + " legendarios=" + systems.legendaryClaims()
                                + " pendiente_guardado=" + diagnostics.pendingFlush()
                                + " config=" + config.source()
                                + (config.validationErrors().isEmpty() ? "" : " config_errores=" + config.validationErrors().size())
                                + (diagnostics.failureType().isBlank() ? "" : " fallo=" + diagnostics.failureType())
                        ),
                        false
                    );
                    // Returning 1 tells Brigadier the command succeeded once.
                    return 1;
                });
            // Sources that fail requires cannot use the node. A null getPlayer() means a
            // non-player source and passes, while a player passes only when isOp is true for their
            // name and id. The same predicate is repeated on every gated node below.
            diagnostic.then(Commands.literal("balance").requires(source -> source.getPlayer() == null || source.getServer().getPlayerList().isOp(source.getPlayer().nameAndId())).executes(context -> {
                // Reads the config that is active now, so after a successful /rpg balance recargar
                // these lines show the reloaded values. HUMAN_BALANCE_PENDING is fixed text, not
                // read from the config.
                RpgServerConfig config = RpgServerConfigService.current(context.getSource().getServer());
                context.getSource().sendSuccess(
                    () -> Component.literal(
                        "Balance esquema=" + config.schemaVersion() + " estado=HUMAN_BALANCE_PENDING | "
                            + "rareza=" + config.rewards().commonWeight() + "/" + config.rewards().uncommonWeight()
                            + "/" + config.rewards().rareWeight() + "/" + config.rewards().mythicWeight()
                            + "/" + config.rewards().legendaryWeight() + " encuentros="
                            + config.encounters().specialEncounterChancePerTenThousand()
                            + " jefes=" + config.encounters().regionalBossChancePerTenThousand()
                    ),
                    false
                );
                // Second and third lines report survival and siege settings from the same config
                // object, so all three lines describe one consistent config.
                context.getSource().sendSuccess(
                    () -> Component.literal(
                        "Supervivencia | energia_intervalo=" + config.survival().energyUpdateIntervalTicks()
                            + " sed_drenaje=" + config.survival().thirstDrainUnitsPerPoint()
                            + " sprint_sed=" + config.survivalAdvanced().minimumThirstToSprint()
                            + " regeneracion_sed=" + config.survivalAdvanced().minimumThirstForRegeneration()
                    ),
                    false
                );
                context.getSource().sendSuccess(
                    () -> Component.literal(
                        "Asedio | reparacion=" + config.siege().ordinaryStructureRepairMinutes() + "min"
                            + " faro=" + config.siege().beaconRepairMinutes() + "min"
                            + " sesion=" + config.siege().siegeSessionMinutes() + "min"
                            + " mantenimiento_max=" + config.siege().maximumPrepaidMaintenanceHours() + "h"
                    ),
                    false
                );
                return 1;
            }));
            // The header line reports the task count, then a line gives whole-coordinator
            // steady-state timings, then one line follows per task. The 200-tick warm-up in the
            // header is literal text, not a value read from the coordinator.
            diagnostic.then(Commands.literal("ticks").requires(source -> source.getPlayer() == null || source.getServer().getPlayerList().isOp(source.getPlayer().nameAndId())).executes(context -> {
                List<RpgServerTickCoordinator.TaskMetrics> metrics = RpgServerTickCoordinator.diagnostics(context.getSource().getServer());
                context.getSource().sendSuccess(() -> Component.literal("Coordinador RPG | tareas=" + metrics.size() + " calentamiento=200 ticks"), false);
                // Coordinator-wide timings come from a separate call from the per-task list, and
                // every millisecond value passes through format, so all show three decimals.
                RpgServerTickCoordinator.TaskMetrics coordinator = RpgServerTickCoordinator.coordinatorDiagnostics(context.getSource().getServer());
                context.getSource().sendSuccess(() -> Component.literal(
                    "TOTAL estable | media_ms=" + format(coordinator.steadyAverageMillis())
                        + " p50=" + format(coordinator.p50Millis())
                        + " p95=" + format(coordinator.p95Millis())
                        + " p99=" + format(coordinator.p99Millis())
                        + " max=" + format(coordinator.steadyMaximumMillis())
                ), false);
                // The loop variable is effectively final, so each supplier captures its own task's
                // metrics. Output grows by one line per task in the list. The ">5ms" label is
                // literal text beside the budgetExceededRuns count.
                for (RpgServerTickCoordinator.TaskMetrics metric : metrics) {
                    context.getSource().sendSuccess(
                        () -> Component.literal(
                            metric.id() + " cada=" + metric.intervalTicks()
                                + " ejecuciones=" + metric.runs()
                                + " arranque_max=" + format(metric.warmupMaximumMillis())
                                + " estable_media=" + format(metric.steadyAverageMillis())
                                + " p95=" + format(metric.p95Millis())
                                + " p99=" + format(metric.p99Millis())
                                + " >5ms=" + metric.budgetExceededRuns()
                                + " fallos=" + metric.failures()
                        ),
                        false
                    );
                }
                return 1;
            }));
            diagnostic.then(Commands.literal("apariciones").requires(source -> source.getPlayer() == null || source.getServer().getPlayerList().isOp(source.getPlayer().nameAndId())).executes(context -> {
                RpgServerConfig config = RpgServerConfigService.current(context.getSource().getServer());
                // The metrics snapshot takes the current total queued across NightSpawnRandomizer,
                // so cola_total appears next to the per-dimension cap from config.
                SpawnDirectorMetrics.Snapshot snapshot = SpawnDirectorMetrics.snapshot(NightSpawnRandomizer.queuedTotal());
                context.getSource().sendSuccess(() -> Component.literal(
                    "Director apariciones | banda=" + snapshot.band()
                        + " mmr_medio=" + snapshot.averageMmr()
                        + " contexto=" + snapshot.context()
                        + " catalogo=" + snapshot.catalog()
                        + " cola_total=" + snapshot.queued()
                        + " cap_por_dimension=" + config.spawnDirector().queueCapPerDimension()
                ), false);
                // Outcome counts are read per SpawnDirectorMetrics.Outcome value. In the rejection
                // line the total comes from totalRejected on the snapshot, not from adding up the
                // outcomes listed beside it.
                context.getSource().sendSuccess(() -> Component.literal(
                    "Resultados | mundo=" + snapshot.count(SpawnDirectorMetrics.Outcome.WORLD_SPAWNED)
                        + " raids=" + snapshot.count(SpawnDirectorMetrics.Outcome.RAID_PROFILED)
                        + " estructuras=" + snapshot.count(SpawnDirectorMetrics.Outcome.STRUCTURE_SPAWNED)
                        + " vanilla=" + snapshot.count(SpawnDirectorMetrics.Outcome.WORLD_VANILLA)
                ), false);
                // Catalog sizes are read straight from the static catalogs, the same sources whose
                // minimum sizes RpgRuntimeAudit checks.
                context.getSource().sendSuccess(() -> Component.literal(
                    "Contenido RPG | monturas=" + NeutralMountCatalog.profiles().size()
                        + " formaciones=" + MountedEncounterCatalog.pairings().size()
                        + " encuentros=" + SpecialEncounterCatalog.encounters().size()
                        + " jefes=" + RegionalBossCatalog.profiles().size()
                        + " estructuras=" + ChallengeStructureCatalog.size()
                ), false);
                context.getSource().sendSuccess(() -> Component.literal(
                    "Rechazos | total=" + snapshot.totalRejected()
                        + " cap=" + snapshot.count(SpawnDirectorMetrics.Outcome.WORLD_REJECT_CAP)
                        + " luz=" + snapshot.count(SpawnDirectorMetrics.Outcome.WORLD_REJECT_DAYLIGHT)
                        + " no_terrestre=" + snapshot.count(SpawnDirectorMetrics.Outcome.WORLD_REJECT_NON_TERRESTRIAL)
                        + " dimension=" + snapshot.count(SpawnDirectorMetrics.Outcome.WORLD_REJECT_UNSUPPORTED_DIMENSION)
                        + " invalido=" + snapshot.count(SpawnDirectorMetrics.Outcome.WORLD_REJECT_INVALID)
                        + " estructura=" + snapshot.count(SpawnDirectorMetrics.Outcome.STRUCTURE_REJECTED)
                ), false);
                return 1;
            }));
            diagnostic.then(Commands.literal("poblados").requires(source -> source.getPlayer() == null || source.getServer().getPlayerList().isOp(source.getPlayer().nameAndId())).executes(context -> {
                // Reads one summary from VillageCommissionState for this server and prints its
                // counts, recovery debt and highest level.
                VillageCommissionState.Summary summary = VillageCommissionState.get(context.getSource().getServer()).summary();
                context.getSource().sendSuccess(() -> Component.literal(
                    "Poblados | registrados=" + summary.villages()
                        + " encargos_activos=" + summary.activeContracts()
                        + " reputaciones=" + summary.standings()
                        + " deuda_recuperacion=" + summary.recoveryDebt()
                        + " nivel_maximo=" + summary.highestLevel()
                ), false);
                return 1;
            }));
            diagnostic.then(Commands.literal("campana").requires(source -> source.getPlayer() == null || source.getServer().getPlayerList().isOp(source.getPlayer().nameAndId())).executes(context -> {
                // Campaign totals come from one BalanceCampaignService summary call, so all six
                // numbers in the line come from the same read.
                BalanceCampaignService.Summary summary = BalanceCampaignService.summary(context.getSource().getServer());
                context.getSource().sendSuccess(() -> Component.literal(
                    "Campana humana | sesiones=" + summary.activeSessions()
                        + " eventos=" + summary.eventsWritten()
                        + " muertes=" + summary.deaths()
                        + " comidas=" + summary.foods()
                        + " bebidas=" + summary.drinks()
                        + " recompensas=" + summary.rewards()
                ), false);
                return 1;
            }));
            // Brigadier builds the child node immediately, so every subcommand must be attached first.
            root.then(diagnostic);
            // The operator gate sits on the balance node, so its recargar child is reachable only
            // by sources that pass it. This tree is separate from the read-only diagnostico
            // balance report.
            root.then(Commands.literal("balance").requires(source -> source.getPlayer() == null || source.getServer().getPlayerList().isOp(source.getPlayer().nameAndId()))
                .then(Commands.literal("recargar").executes(context -> {
                    // Any reload result with applied false counts as rejected. Only that case
                    // reaches the failure branch.
                    RpgServerConfigService.ReloadResult result = RpgServerConfigService.reload(context.getSource().getServer());
                    if (!result.applied()) {
                        // The failure message joins the rejected field names with commas, and
                        // returning 0 makes Brigadier count the command as unsuccessful.
                        context.getSource().sendFailure(Component.literal("Balance rechazado; sigue activa la configuracion anterior. Campos: " + String.join(",", result.validationErrors())));
                        return 0;
                    }
                    // true broadcasts the success notice to other operators and the server log, so
                    // every applied reload leaves a visible record.
                    context.getSource().sendSuccess(() -> Component.literal("Balance recargado y validado: " + result.source()), true);
                    return 1;
                })));
            // /rpg campana abandonar accepts only the four fixed reason words, each a separate
            // literal that passes its own string to recordAbandonment. There is no operator gate,
            // so any player can record a reason.
            LiteralArgumentBuilder<CommandSourceStack> abandon = Commands.literal("abandonar");
            for (String reason : List.of("dificultad", "tedio", "progreso", "otro")) {
                abandon.then(Commands.literal(reason).executes(context -> {
                    // A non-player source such as the console fails here with a command error
                    // before anything is recorded.
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    BalanceCampaignService.recordAbandonment(player, reason);
                    context.getSource().sendSuccess(() -> Component.literal("Motivo de abandono registrado localmente: " + reason), false);
                    return 1;
                }));
            }
            root.then(Commands.literal("campana").then(abandon));
            // /rpg auditoria has no gate. It runs the full audit, which also writes its PASS or
            // FAIL log line, and returns 1 on pass and 0 on fail so command blocks can branch on
            // it. Failures list the failed check ids joined by commas.
            root.then(Commands.literal("auditoria").executes(context -> {
                RpgRuntimeAudit.Snapshot audit = RpgRuntimeAudit.run(context.getSource().getServer());
                context.getSource().sendSuccess(() -> Component.literal(
                    audit.passed() ? "Auditoría transversal: PASS (" + audit.checks().size() + " checks)" : "Auditoría transversal: FAIL " + String.join(",", audit.failedIds())),
                    false);
                return audit.passed() ? 1 : 0;
            }));
            // Registration comes last, after every branch has been attached to root.
            dispatcher.register(root);
        });
        // The audit also runs on every server start; the Snapshot is discarded here, so the log
        // line written by run is the only result.
        ServerLifecycleEvents.SERVER_STARTED.register(RpgRuntimeAudit::run);
        BraritecRpgMod.LOGGER.info("Diagnóstico y auditoría transversal registrados.");
    }

    /**
     * Locale.ROOT keeps the decimal separator a dot whatever the host locale, and %.3f rounds to
     * three places, so 1.23456 becomes "1.235" and 2 becomes "2.000".
     */
    private static String format(double value) {
        return String.format(Locale.ROOT, "%.3f", value);
    }
}
