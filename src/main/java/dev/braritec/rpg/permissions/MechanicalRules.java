/*
 * Holds the game's rule texts and the checks that decide when each rule applies, for use in
 * messages, menus and destination panels. Each Rule pairs fixed Spanish texts with a predicate
 * over a small context record. It offers both formatted strings and components whose translation
 * keys are built from the rule id. ALL collects the rules so find can look one up by id.
 * destination maps a mode id to a title, summary lines and an explanation drawn largely from the
 * rules' texts, and entrance turns that into at most four lines, adding season timing for hardcore
 * and uhc.
 */
package dev.braritec.rpg.permissions;

import dev.braritec.rpg.industry.season.SeasonEntryText;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.network.chat.Component;

/** Constant normative explanations. */
public final class MechanicalRules {
  public static final String COMBAT_EXIT =
      "Desconectarte causa muerte";
  public static final String WOUNDED_HELP =
      "Un compañero puede ayudarte";

  /**
   * Maximum trade distance in blocks; TRADE_RANGE compares squared distances, so the limit it
   * checks is 36.
   */
  public static final int EXCHANGE_DISTANCE = 6;
  public static final int EXCHANGE_OFFER_SLOTS = 9;
  /**
   * Ticks an offer must have been reviewed before TRADE_COMMIT matches; at the usual 20 ticks per
   * second this is the one second its condition text states.
   */
  public static final int EXCHANGE_REVIEW_TICKS = 20;
  /**
   * At 20 ticks per second this is two minutes, and the 600 invitation ticks below are thirty
   * seconds.
   */
  public static final int EXCHANGE_DURATION_TICKS = 2_400;
  public static final int EXCHANGE_INVITATION_TICKS = 600;

  /**
   * The predicate answers whether the condition text holds for a context. For most rules that
   * means an action is blocked or cancelled, but for TRADE_COMMIT it means the trade may go ahead,
   * so callers must read each predicate rather than assume one direction. The plain-string
   * accessors use the Spanish fields, while the component accessors ignore them and build keys of
   * the form rules.braritec_rpg.<id>.<part>, so a translation must exist for every id and part
   * used.
   */
  public record Rule<C>(String id, String title, String condition, String consequence, String brief,
      String detail, Predicate<C> applies) {
    public boolean matches(C context) { return this.applies.test(context); }
    /**
     * Fills the brief's %s placeholders with String.formatted; a brief without placeholders, such
     * as CAPABILITY's, comes back unchanged when called with no values.
     */
    public String message(Object... values) { return this.brief.formatted(values); }
    /**
     * Joins condition, consequence and detail with newlines, the same order explanationComponent
     * uses.
     */
    public String explanation() { return this.condition + "\n" + this.consequence + "\n" + this.detail; }
    public Component titleComponent() { return part("title"); }
    /**
     * The values become translation arguments for the brief key, e.g. the seconds left for COMBAT,
     * instead of being formatted into the Spanish brief.
     */
    public Component messageComponent(Object... values) {
      return Component.translatable("rules.braritec_rpg." + this.id + ".brief", values);
    }
    public Component detailComponent() { return part("detail"); }
    public Component explanationComponent() {
      // copy() gives a mutable component to append to, since part is declared to return the
      // read-only Component type.
      return part("condition").copy().append("\n").append(part("consequence")).append("\n").append(detailComponent());
    }
    private Component part(final String suffix) {
      return Component.translatable("rules.braritec_rpg." + this.id + "." + suffix);
    }
  }

  /**
   * ENTRY matches when any of these six flags is false, so only an all-true Entry lets entry go
   * ahead.
   */
  public record Entry(boolean ready, boolean lobby, boolean free, boolean authorized, boolean alive,
      boolean capture) {}
  public record Season(boolean dead, boolean accepted) {}
  /**
   * Bit masks: mask holds the bits granted, required the bits an action needs.
   */
  public record Role(int mask, int required) {}
  public record Raid(boolean resident, boolean survival, boolean foreign) {}
  /**
   * A squared distance avoids a square root; TRADE_RANGE treats non-finite values as out of range.
   */
  public record Exchange(boolean participants, boolean sameWorld, double distanceSquared, boolean inTime) {}
  /**
   * age is in ticks and is compared against EXCHANGE_REVIEW_TICKS.
   */
  public record Confirmation(boolean unchanged, boolean first, boolean second, boolean nonempty, long age) {}
  public record Movement(boolean combat, boolean wounded, boolean hurt) {}

  /**
   * Example: Entry(true, true, true, true, false, true), with alive false, makes matches return
   * true and the entry is stopped.
   */
  public static final Rule<Entry> ENTRY = new Rule<>("entrada", "Entrar en una temporada",
      "Estar en el lobby, vivo, autorizado y fuera de otra actividad; sin montura ni objetos en fabricación.",
      "Si falta una condición, la entrada se detiene sin consumir objetos.",
      "Entra desde el lobby, fuera de otra actividad, con manos de fabricación vacías y sin montura.",
      "La primera entrada de cada temporada pide confirmar sus consecuencias. Las posteriores son directas.",
      entry -> !entry.ready || !entry.lobby || !entry.free || !entry.authorized || !entry.alive
          || !entry.capture);

  /**
   * The brief has one %s placeholder, so message needs a value here. Return.DEATH reuses the
   * consequence, and the hardcore and uhc destinations reuse the explanation.
   */
  public static final Rule<Season> SEASON_DEATH = new Rule<>("una_vida", "Una vida por temporada",
      "Morir de verdad en Hardcore o UHC.",
      "Pierdes el equipo de temporada y vuelves al lobby; acceso bloqueado hasta el reinicio.",
      "Eliminado hasta %s · Tu personaje habitual se conserva",
      "Cada modo tiene su propia vida. La herida permite un rescate antes de la muerte definitiva. "
          + "No se exportan experiencia ni cofre de Ender.",
      Season::dead);
  /**
   * Matches until the season has been accepted; its brief also serves as the hardcore and uhc
   * summary line.
   */
  public static final Rule<Season> FIRST_ENTRY = new Rule<>("primera_entrada", "Primera entrada informada",
      "Entrar por primera vez en este modo durante la temporada.",
      "Debes confirmar antes de trasladarte; cancelar no consume la vida.",
      "Una vida · PvP",
      "El inventario habitual se guarda. La partida estacional comienza con el equipo de ese mundo; "
          + "la fecha de reinicio procede del servidor.",
      season -> !season.accepted);

  /**
   * Matches if any one of the three flags is true.
   */
  public static final Rule<Movement> MOVEMENT = new Rule<>("traslado", "Traslados durante peligro",
      "Estar en combate, herido o recibir daño reciente.",
      "La salida voluntaria o el traslado a prisión espera; no concede inmunidad.",
      "No puedes salir herido ni durante combate.",
      "Una expulsión durante combate conserva la consecuencia de desconexión. "
          + "Recupera primero el perfil prestado de otras actividades.",
      movement -> movement.combat || movement.wounded || movement.hurt);
  /**
   * The context is the remaining combat seconds; zero or a negative count does not match.
   */
  public static final Rule<Integer> COMBAT = new Rule<>("combate", "Desconexión en combate",
      "Tener un contador de combate PvP activo.",
      "Desconectarte causa muerte y deja el botín en el mundo.",
      "Combate: %s s",
      "El contador procede del servidor; beber leche no lo elimina. "
          + "Espera a que termine para salir sin esta consecuencia.",
      seconds -> seconds > 0);
  public static final Rule<Integer> WOUNDED = new Rule<>("herido", "Herida y rescate",
      "Estar herido antes de la muerte definitiva.",
      "Puedes arrastrarte y un compañero puede ayudarte mientras quede tiempo.",
      "Herido: %s s",
      "Un enemigo puede rematarte. Si vence el tiempo o mueres definitivamente, se aplican las "
          + "consecuencias de esta modalidad.",
      seconds -> seconds > 0);
  /**
   * Example: mask 0b011 and required 0b101 give 0b001, which differs from required, so the action
   * is refused. A required of 0 never matches.
   */
  public static final Rule<Role> CAPABILITY = new Rule<>("permisos", "Permisos separados",
      "Intentar una acción sin todos los permisos que requiere.",
      "La acción se rechaza sin consumir objetos ni generar una sanción.",
      "Permiso de construcción. Sin acceso al almacén",
      "Construcción, almacén y administración son independientes. Romper contenedores, "
          + "automatizar y mover líquidos también respeta los permisos correspondientes; "
          + "consulta el faro antes de invitar.",
      role -> (role.mask & role.required) != role.required);
  /**
   * Matches only when all three flags are true; open PvP is not part of this check.
   */
  public static final Rule<Raid> PVE_RAID = new Rule<>("residencia", "Residencia PvE y asedios",
      "Tener parcela PvE e intentar actuar contra una base ajena del Survival.",
      "Se bloquean las acciones de raideo; el PvP abierto sigue permitido.",
      "Tu residencia permite PvP abierto, pero no asedios",
      "Mascotas, explosiones, máquinas y transferencias conservan la atribución y las fronteras "
          + "de permisos. El rechazo no impone una sanción.",
      raid -> raid.resident && raid.survival && raid.foreign);

  /**
   * The Boolean context is the answer itself, as it is for TRADE_CHANGE and PROTECTION.
   */
  public static final Rule<Boolean> TEMPORARY = new Rule<>("equipo", "Equipo prestado",
      "Intentar transferir equipo temporal fuera de una actividad.",
      "El servidor mantiene los inventarios separados.",
      "El equipo de la modalidad permanece separado. Tu inventario habitual está guardado",
      "Cerrar o terminar una actividad recupera el perfil guardado. Los contenedores y sus "
          + "contenidos también se comprueban.",
      value -> value);
  /**
   * Matches when the trade must be cancelled. Example: a distanceSquared of 40 exceeds 36 and
   * cancels, while exactly 36 (six blocks) is allowed. A NaN or infinite distance also cancels.
   */
  public static final Rule<Exchange> TRADE_RANGE = new Rule<>("intercambio", "Intercambio seguro",
      "Ambos participantes disponibles, en el mismo mundo y a un máximo de 6 bloques.",
      "Fuera de esas condiciones o al vencer la sesión, se cancela sin mover objetos.",
      "Intercambio: acércate a 6 bloques, fuera de combate y con el cursor vacío",
      "Usa /intercambiar proponer <jugador>. Ambos ven los objetos reales, su desgaste y "
          + "encantamientos; clic derecho inspecciona el contenido de contenedores.",
      exchange -> !exchange.participants || !exchange.sameWorld
          || !Double.isFinite(exchange.distanceSquared)
          || exchange.distanceSquared > EXCHANGE_DISTANCE * EXCHANGE_DISTANCE || !exchange.inTime);
  public static final Rule<Boolean> TRADE_CHANGE = new Rule<>("oferta", "Cambios de oferta",
      "Cambiar cualquier objeto ofrecido o recibir un clic de una revisión anterior.",
      "Se invalidan las dos confirmaciones y se vuelve a revisar.",
      "La oferta cambió: ambos debéis confirmar de nuevo",
      "Ofrecer o retirar una pila no la saca de su inventario. Cerrar antes del acuerdo cancela "
          + "sin entregar objetos.",
      changed -> changed);
  /**
   * Unlike TRADE_RANGE, this matches when the trade may commit, and only when all five conditions
   * hold; an age of 19 ticks fails and 20 passes.
   */
  public static final Rule<Confirmation> TRADE_COMMIT = new Rule<>("confirmacion", "Confirmación de intercambio",
      "Oferta sin cambios, no vacía, revisada durante al menos un segundo y aceptada por ambos.",
      "Sólo entonces se comprueba el espacio y se registra la entrega conjunta.",
      "Ambos deben revisar y confirmar",
      "Si falta espacio no se mueve nada ni se tira el excedente al suelo. Las operaciones "
          + "confirmadas se recuperan sin volver a sumar objetos.",
      confirmation -> confirmation.unchanged && confirmation.first && confirmation.second
          && confirmation.nonempty && confirmation.age >= EXCHANGE_REVIEW_TICKS);

  public static final Rule<Boolean> PROTECTION = new Rule<>("proteccion", "Protección del faro",
      "El faro tiene mantenimiento vigente y cumple sus requisitos.",
      "Su territorio aplica los permisos y reglas de asedio que muestra el panel.",
      "Protección de base: quedan %s",
      "Usa el faro para ver la frontera, mantenimiento, asedio y tropas. Sin mantenimiento deja de "
          + "estar protegido; los permisos no sustituyen la protección. La duración y el alcance "
          + "se consultan al servidor.",
      active -> active);

  /**
   * The list is immutable; find scans it in this order.
   */
  public static final List<Rule<?>> ALL = List.of(ENTRY, FIRST_ENTRY, SEASON_DEATH, MOVEMENT, COMBAT,
      WOUNDED, CAPABILITY, PVE_RAID, TEMPORARY, TRADE_RANGE, TRADE_CHANGE, TRADE_COMMIT, PROTECTION);

  /**
   * Linear search returning the first rule with an equal id, or null when none matches; a null id
   * also gives null, because equals is called on the rule's id.
   */
  public static Rule<?> find(final String id) {
    return ALL.stream().filter(rule -> rule.id.equals(id)).findFirst().orElse(null);
  }

  /**
   * Only VICTORY exports; DEATH takes SEASON_DEATH's consequence so both always show the same
   * text.
   */
  public enum Return {
    PAUSE("Salida voluntaria: equipo guardado en la temporada; puedes volver.", false),
    DEATH(SEASON_DEATH.consequence, false),
    VICTORY("Victoria del End: el inventario llevado se entrega en el lobby y el acceso a este modo "
        + "se cierra hasta el reinicio.", true);

    public final String explanation;
    public final boolean exports;
    Return(final String explanation, final boolean exports) {
      this.explanation = explanation;
      this.exports = exports;
    }
  }

  public record Destination(String title, List<String> summary, String explanation) {
    /**
     * List.copyOf rejects null elements and stores an unmodifiable copy, so later changes to the
     * caller's list do not reach the destination.
     */
    public Destination { summary = List.copyOf(summary); }
  }

  /**
   * Unknown ids fall through to the lobby entry, while a null id throws NullPointerException in
   * the string switch. Many explanations are assembled from rule texts, so editing a rule changes
   * these panels too.
   */
  public static Destination destination(final String id) {
    return switch (id) {
      case "survival" -> new Destination("SURVIVAL", List.of("PvP y asedios", "Protege tu base con un faro"),
          PROTECTION.explanation());
      case "city" -> new Destination("CIUDAD PvE", List.of("Construcción protegida", "Sin PvP · Permisos limitados"),
          PVE_RAID.explanation() + "\n" + CAPABILITY.detail);
      // hardcore and uhc share a case; only uhc gets the second summary line, which matters for
      // the line count in entrance.
      case "hardcore", "uhc" -> new Destination(id.equals("uhc") ? "UHC" : "HARDCORE",
          id.equals("uhc") ? List.of(FIRST_ENTRY.brief, "Sin regeneración natural") : List.of(FIRST_ENTRY.brief),
          SEASON_DEATH.explanation() + "\n" + Return.PAUSE.explanation + "\n" + Return.VICTORY.explanation);
      case "classes" -> new Destination("ARENA DE CLASES", List.of("Equipo temporal", "Tu inventario habitual",
          "se guarda al entrar"), TEMPORARY.explanation());
      case "tntrun" -> new Destination("TNTRUN", List.of("Equipo habitual guardado", "Caer te elimina de la ronda",
          "Usa el pedestal TNT"), TEMPORARY.explanation());
      // This explanation is fixed text with its own numbers and is not derived from any constant
      // here.
      case "intriga" -> new Destination("CONSPIRACIÓN DEL SANTUARIO", List.of("Roles secretos · 4–10 jugadores",
          "Tareas, sabotajes y votaciones", "Cruza para elegir sala"),
          "4–10 jugadores. 1 infiltrado hasta 6; 2 desde 7. Los guardianes completan cuatro tareas "
              + "cada uno o expulsan a todos los infiltrados. Los infiltrados ganan al igualar en número "
              + "a los guardianes, mantener una fractura 60 s o agotar los 15 min.\n"
              + "Clic en estaciones: tarea (4 s cerca). Golpea a alguien para eliminarlo si eres infiltrado: "
              + "alcance 3 bloques y espera 25 s. /intriga denunciar junto a un cuerpo. Campana central: una "
              + "reunión por jugador. Consejo de 45 s: 15 s de conversación y 30 s para votar; empate o "
              + "abstención no expulsa. Los muertos sólo hablan entre sí y los guardianes pueden acabar sus "
              + "tareas.\n"
              + "/intriga sabotear niebla|fractura · /intriga runa junto a una runa. Una fractura se repara "
              + "con dos personas en sellos distintos durante 5 s. Sin objetos, recompensas ni estadísticas "
              + "exportables; /sala para jugar con amigos.");
      case "duels" -> new Destination("DUELOS 1 VS 1", List.of("PvP con equipo propio",
          "Cruza para entrar en cola"),
          "Combate con equipo propio; consulta la cola antes de entrar.");
      case "games" -> new Destination("EXPEDICIONES Y JUEGOS", List.of("Equipo habitual guardado",
          "Objetivos por modalidad", "Consulta el pedestal"), TEMPORARY.explanation());
      case "waves" -> new Destination("OLEADAS", List.of("PvE con equipo propio", "Entrada diaria por dificultad",
          "Consulta la diana"),
          "Consulta dificultad, cuota y recompensa en la diana antes de entrar.");
      case "market" -> new Destination("MERCADO", List.of("Compras con esmeraldas", "Zona protegida · Sin PvP"),
          "Revisa ingredientes y resultado antes de comprar; el servidor aplica el cobro.");
      default -> new Destination("LOBBY", List.of("Zona protegida", "Elige una modalidad"),
          "Puedes saltarte el tutorial. /tutorial practicas ofrece escenas opcionales con material prestado.");
    };
  }

  /** Short entrance text, limited to four lines. */
  public static List<String> entrance(final String id, final long deadline,
      final long now) {
    Destination destination = destination(id);
    ArrayList<String> lines = new ArrayList<>();
    lines.add(destination.title);
    lines.addAll(destination.summary);
    // The deadline and now values are used only for these two modes. Trace: hardcore has a title
    // and one summary line, reaches three lines with the remaining time, then gets the date as a
    // fourth. uhc has two summary lines, so it reaches four with the remaining time and gets no
    // date.
    if (id.equals("hardcore") || id.equals("uhc")) {
      lines.add(SeasonEntryText.remaining(deadline, now));
      if (lines.size() < 4) lines.add(SeasonEntryText.date(deadline));
    }
    // Every destination shown yields at most four lines, so this only fires if a summary grows.
    if (lines.size() > 4) throw new IllegalStateException("Entrance exceeds four lines");
    return List.copyOf(lines);
  }

  private MechanicalRules() {}
}
