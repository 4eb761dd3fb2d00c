/*
 * Lists the five practice scenes of the training academy as tutorial lessons. Each scene pairs a
 * goal line with help text taken from MechanicalRules, so the scene explains the rule as the live
 * rules state it. valid checks an id against the scene targets.
 */
package dev.braritec.rpg.tutorial;

import dev.braritec.rpg.permissions.MechanicalRules;

import java.util.List;

/**
 * Cinco escenas breves en el mismo mundo de entrenamiento.
 */
public final class AcademyCatalog {
    public static final List<TutorialCatalog.Lesson> ALL = List.of(
        scene("cofres", "Cofres y permisos", "CLAIMS",
            "Abre tu cofre e intenta abrir el almacén ajeno.", MechanicalRules.CAPABILITY.message()),
        scene("faro", "Tu primera frontera", "CLAIMS",
            "Activa el faro con el hierro prestado y recorre sus cuatro esquinas.",
            "Territorio reducido de entrenamiento. " + MechanicalRules.PROTECTION.detail()),
        scene("rescate", "Herido y a salvo", "DEATH_REMAINS",
            "Pisa la baldosa roja y arrástrate hasta el sanador.",
            "El sanador de entrenamiento tarda lo mismo que un jugador: quédate a su lado."),
        scene("intercambio", "Un intercambio", "COMMISSIONS",
            "Revisa la oferta, confirma, ensaya un cambio y vuelve a confirmar.",
            MechanicalRules.TRADE_CHANGE.explanation()),
        scene("hardcore", "Tres formas de volver", "SURVIVAL",
            "Cruza las tres salidas de ensayo y observa qué inventario vuelve al lobby.",
            MechanicalRules.SEASON_DEATH.consequence() + " Ensayo: no consume tu vida real de temporada."));

    /**
     * The lesson id is the target with practice_ in front, the kind is practice, and the text is
     * the goal and the help on separate lines; the empty list and -1 are the same for every scene.
     */
    private static TutorialCatalog.Lesson scene(
            String id, String title, String topic, String goal, String help) {
        return new TutorialCatalog.Lesson("practice_" + id, title, topic, "practice", id, "",
            goal + "\n" + help, List.of(), -1);
    }

    /**
     * Matches the bare target such as faro, not the prefixed id practice_faro.
     */
    public static boolean valid(String id) {
        return ALL.stream().anyMatch(l -> l.target().equals(id));
    }

    private AcademyCatalog() {
    }
}
