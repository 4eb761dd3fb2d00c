/*
 * Holds the fixed, ordered catalogue of tutorial lessons and the lookups over it. Basic lessons
 * come from two factories: hands-on steps carry an action, a target item and the supplies to hand
 * out, while rule lessons keep only their prose as a reference text. ALL joins the basic list with
 * the farm and academy lessons into one list, and a lesson's position in that list serves as its
 * index. index and nextCore translate between those positions and lesson ids. Because ALL is built
 * from BASIC during class initialisation, the declaration order of these static fields matters.
 */
package dev.braritec.rpg.tutorial;

import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

/**
 * Static-only holder: every member is static and the private constructor blocks instances.
 */
public final class TutorialCatalog {
    /**
     * One tutorial step. action names what the player does (craft, drink, mine, eat, sprint,
     * deposit, dye, plant, sneak, or reference for rule lessons). target is a namespaced item id,
     * or empty for actions without one such as eat, sprint and sneak. supplies lists
     * comma-separated id=count pairs, for example
     * "minecraft:copper_ingot=3,braritec_rpg:tin_ingot=1", and is empty when nothing is listed.
     * Both factories below store an empty choices list and answer -1.
     */
    public record Lesson(String id, String title, String topic, String action, String target, String supplies, String explanation, List<String> choices, int answer) {
        /**
         * True exactly when choices holds at least one entry; a null choices list makes this throw
         * NullPointerException.
         */
        public boolean decision() { return !choices.isEmpty(); }
    }

    /**
     * Builds a hands-on lesson whose explanation is the given text unchanged, with no choices and
     * answer -1.
     */
    private static Lesson practice(String id, String title, String topic, String action, String target, String supplies, String text) {
        return new Lesson(id, title, topic, action, target, supplies, text, List.of(), -1);
    }

    /**
     * Builds a rule lesson with action "reference" and empty target and supplies; its explanation
     * is derived from text as described below.
     */
    private static Lesson decision(String id, String title, String topic, String text, int answer, String... choices) {
        // Only the rule text is kept: the question is stripped and the choices are not stored.
        String explanation = text.replaceFirst("¿[^?]*\\?", "").replaceAll(" {2,}", " ").strip();
        return new Lesson(id, title, topic, "reference", "", "", explanation, List.of(), -1);
    }

    /**
     * The 39 basic lessons in play order, each title carrying its position number: practice steps
     * 1 to 15, then rule lessons 16 to 39. List.of makes the list immutable and rejects null
     * entries. Ids must stay unique across ALL, because index returns the first match. Titles,
     * texts and choice strings are Spanish player-facing content.
     */
    public static final List<Lesson> BASIC = List.of(
            practice("bottles", "1 · Saciar la sed: preparar botellas", "SURVIVAL", "craft", "minecraft:glass_bottle", "minecraft:glass=3",
                    "El agua tiene su propia barra azul. Fabrica botellas con los 3 cristales en V en la mesa del taller. En Survival, funde arena para obtener cristal. La comida no sustituye al agua."),
            practice("water", "2 · Llenar y beber", "SURVIVAL", "drink", "minecraft:potion", "minecraft:glass_bottle=3",
                    "Usa una botella mirando al agua señalada; después apunta al aire y mantén Usar para beber. Bebe hasta recuperar sed. Llenar la botella por sí solo no hidrata."),
            practice("tin", "3 · Rama opcional: estaño", "AUTOMATION", "mine", "braritec_rpg:raw_tin", "minecraft:copper_pickaxe=1",
                    "Pica la mena de estaño señalada con el pico de cobre y recoge el mineral. En Survival busca estaño entre Y 16 y 80, especialmente cerca de Y 48. El pico de piedra o cobre ya recoge hierro; el estaño abre una rama opcional de aleaciones."),
            practice("smelt", "4 · Fundir el estaño", "AUTOMATION", "craft", "braritec_rpg:tin_ingot", "braritec_rpg:raw_tin=1,minecraft:coal=1",
                    "Abre el horno del taller: estaño en bruto arriba y carbón abajo. Espera a que termine y recoge el lingote. Una mena, un mineral en bruto y un lingote son pasos distintos."),
            practice("bronze", "5 · Una aleación opcional", "AUTOMATION", "craft", "braritec_rpg:bronze_ingot",
                    "minecraft:copper_ingot=3,braritec_rpg:tin_ingot=1",
                    "Coloca 3 lingotes de cobre y 1 de estaño en casillas separadas de la mesa: obtendrás 4 de bronce. No importa su posición. El libro de recetas también muestra esta aleación."),
            practice("pick", "6 · Fabricar desde el cofre", "AUTOMATION", "craft", "braritec_rpg:bronze_pickaxe", "",
                    "Abre la mesa de bronce y elige el pico en el libro de recetas. El cofre pegado aporta los 3 lingotes y 2 palos: no necesitas retirarlos. Esta fabricación respeta permisos y casillas bloqueadas. El bronce es una rama opcional."),
            practice("iron", "7 · Comprobar el nuevo tier", "AUTOMATION", "mine", "minecraft:raw_iron", "braritec_rpg:bronze_pickaxe=1",
                    "Pica y recoge el hierro señalado. Al apuntar a una mena, la ayuda indica la herramienta mínima para obtener su mineral. Piedra y cobre recogen hierro; hierro recoge diamantes."),
            practice("diet", "8 · Comer variado", "NUTRITION", "eat", "", "minecraft:cooked_beef=1,minecraft:carrot=1,minecraft:bread=1",
                    "Come los tres alimentos de práctica. Sus descripciones indican la familia alimenticia: combinar familias mejora la dieta. No necesitas alternar comida en cada bocado."),
            practice("energy", "9 · Energía y descanso", "SURVIVAL", "sprint", "", "",
                    "Esprinta hasta la baldosa dorada del fondo y vuelve al inicio. La energía alimenta acciones de combate y movimiento; para recuperarla, deja de esprintar y espera. No confundas agotamiento con un fallo del arma."),
            practice("backpack", "10 · Del saco a la mochila", "AUTOMATION", "craft", "braritec_rpg:backpack",
                    "minecraft:leather=6,minecraft:bundle=1,minecraft:string=1",
                    "Fabrica la mochila: cuero a ambos lados de las 3 filas, saco en el centro e hilo abajo en el centro. Abre su receta en el libro. La mochila amplía el transporte; vacíala antes de operaciones que requieran inventario libre."),
            practice("storage", "11 · Almacenar sin perderse", "AUTOMATION", "deposit", "minecraft:emerald", "minecraft:emerald=8",
                    "Guarda las 8 esmeraldas en el cofre del taller. Todas las casillas se muestran a la vez, adaptando su tamaño a la pantalla. El buscador resalta coincidencias sin mover objetos; ordenar y depositar respetan casillas bloqueadas."),
            practice("bench", "12 · Mesas por materiales", "AUTOMATION", "craft", "braritec_rpg:copper_crafting_table",
                    "minecraft:crafting_table=1,minecraft:copper_ingot=4,minecraft:lever=1",
                    "Consulta la receta de mesa de cobre: mesa de madera + 4 lingotes de cobre + palanca. Es una rama de mecanismos; la ruta principal es madera, hierro, diamante y netherita, seguida de resonancia del End. La mesa anterior se consume como ingrediente; no necesitas dos copias. Los objetos indican su mesa mínima y una superior también sirve."),
            practice("dye", "13 · Personalizar armaduras", "ENCHANTING", "dye", "minecraft:iron_helmet",
                    "minecraft:iron_helmet=1,minecraft:red_dye=1",
                    "Combina el casco de hierro y el tinte rojo en la cuadrícula de fabricación. Las armaduras también admiten tintes. La apariencia no cambia el tier ni sus estadísticas."),
            practice("crop", "14 · Sembrar y cuidar", "AGRICULTURE", "plant", "minecraft:wheat", "minecraft:wheat_seeds=1",
                    "Planta la semilla en la tierra labrada del taller. En Survival puedes cultivar como en vanilla; compost, rotación y estación añaden mejoras. Mantén agua y luz, y revisa la estación si cambia el rendimiento."),
            practice("stealth", "15 · Moverse con sigilo", "STEALTH", "sneak", "", "",
                    "Llega agachado a la baldosa dorada. En Survival también influyen luz, ruido, superficie y armadura. Los enemigos pasan por sospecha y búsqueda antes de la persecución. Agacharte no te vuelve invisible."),
            decision("attributes", "16 · Atributos y ayuda", "ATTRIBUTES",
                    "Has conseguido puntos por progresar. ¿Dónde los asignas y dónde consultas ayuda? Abre inventario con E para atributos y oficios; la guía J conserva los temas descubiertos. La mesa de flechas permite reasignar con coste.", 1,
                    "Se asignan al romper cualquier bloque", "Inventario E; ayuda en J", "Hay que escribir un comando de administrador"),
            decision("professions", "17 · Elegir tus oficios", "PROFESSIONS",
                    "Puedes aprender las 32 profesiones hasta nivel 50. Sólo cinco conceden ventajas a la vez: primero las fijadas y después las mejor clasificadas. Una inactiva sigue aprendiendo; reservar excluye de la selección y pausar detiene la XP. Consulta coste y espera en la mesa antes de fijar. ¿Qué conserva el aprendizaje?", 2,
                    "Sólo progresan las cinco activas", "Reservar borra los niveles", "La inactiva conserva su XP y puede aprender"),
            decision("climate", "18 · Clima y refugio", "CLIMATE",
                    "Notas un consumo mayor durante un viaje. Bioma, estación y exposición influyen. ¿Qué preparas antes de continuar? Un refugio y provisiones reducen el riesgo; el clima no se arregla cambiando de arma.", 0,
                    "Agua, comida y un refugio", "Solo más armas", "Ignorar las barras nuevas"),
            decision("combat", "19 · Leer el combate", "ENCOUNTERS",
                    "Un enemigo protege su frente con escudo. Elige una respuesta: rodearlo o usar un hacha para presionar su defensa. Mantén energía para atacar y defender; golpear sin pausa no sustituye una apertura.", 1,
                    "Golpear siempre el mismo frontal", "Flanquear y usar el hacha", "Desconectarse para curarse"),
            decision("mmr", "20 · Riesgo y progresión", "MMR",
                    "El MMR del mundo refleja combates válidos y variados, y ajusta encuentros. ¿Qué demuestra progresión? Repetir una granja segura no sustituye superar encuentros y objetivos de mayor riesgo.", 2,
                    "Matar siempre la misma granja", "Permanecer conectado sin jugar", "Superar combates y objetivos variados"),
            decision("death", "21 · Muerte y recuperación", "DEATH_REMAINS",
                    "En PvE, vuelve a tus restos y usa una brújula de recuperación si la tienes. En PvP hay botín en el lugar: desconectarte con Modo PvP activo se penaliza con muerte y caída de objetos. ¿Cómo proteges tu equipo?", 0,
                    "Salir del combate antes de desconectar", "Cerrar el juego al recibir daño", "El lobby devuelve todo el botín perdido"),
            decision("claim", "22 · El faro protege tu base", "CLAIMS",
                    "Construir un faro no sustituye gestionar la reclamación. Revisa Protección, su mantenimiento y los jugadores autorizados. ¿A quién dejas usar tus sistemas? Los permisos y mantenimiento forman parte de la defensa.", 1,
                    "A cualquiera que conozca las coordenadas", "A jugadores autorizados en la base", "Solo al que lleve el mismo color de armadura"),
            decision("locks", "23 · Cerraduras y accesos", "CODE_LOCK",
                    "Un código de acceso no transfiere la propiedad. Autorizar miembros y compartir un PIN son acciones distintas. ¿Qué haces al dejar de confiar en alguien? Revisa autorizaciones y cambia el código que conocía.", 2,
                    "Cambiar el nombre del cofre", "Romper un cartel decorativo", "Revocar permisos y renovar el PIN"),
            decision("siege", "24 · Construcción para asedios", "SIEGE",
                    "Los materiales tienen resistencia a herramientas y explosivos por tier. Puertas y portones también progresan; los portones ocupan 3 de ancho por 4 de alto. El daño válido se acumula. La TNT básica se fabrica desde la mesa de hierro. Cada carga conserva sus componentes materiales y exige su mesa. El coste equivalente en TNT básicas es: madera, piedra, cobre y oro 1; bronce 2; hierro 3; acero 4; diamante 5; obsidiana 6; netherita 8; resonante 10. Sus diámetros estructurales nominales aumentan de 6 a 16 bloques, sujetos a exposición, resistencia y permisos. En raideo, un solo objetivo principal por explosión recibe la potencia material y sus bonificaciones; cada secundario expuesto recibe exactamente una TNT básica de daño. La explosión no atraviesa una pared recién rota en ese mismo evento. El daño a criaturas sigue sus reglas separadas. ¿Cómo preparas una defensa?", 0,
                    "Capas, cierres por tier y mantenimiento", "Solo un bloque caro sin cierres", "Confiar en que desconectar vuelve todo indestructible"),
            decision("teams", "25 · Equipos", "TEAMS",
                    "La mesa de clan gestiona miembros y color. El equipo reconocido por el servidor decide aliados y fuego amigo; una apariencia igual no crea un equipo. ¿Cómo incorporas a un amigo?", 1,
                    "Le das una túnica del mismo color", "Lo incorporas mediante la mesa de clan", "Le cambias el nombre a su espada"),
            decision("companion", "26 · Compañero de combate", "COMPANIONS",
                    "Debes vincular un compañero que ya era tuyo pagando su proceso de vínculo. Te sigue y respeta el equipo; si muere, revive tras 120 segundos. Las órdenes permiten retirarlo o devolverlo a casa. ¿Cuál es la condición previa?", 2,
                    "Elegir cualquier criatura ajena", "Entrar una vez al lobby", "Tenerlo previamente y completar el vínculo"),
            decision("travel", "27 · Volver a casa", "NAVIGATION",
                    "El atlas reúne mapas explorados, no descubre todo. La piedra de hogar se consume y vuelve a una cama o nexo válido; no al spawn del servidor. ¿Qué preparas antes de una expedición?", 0,
                    "Un punto de reaparición válido y una salida", "Solo confiar en el spawn general", "Un mapa vacío que revele todo"),
            decision("runes", "28 · Losas rúnicas", "CLAIMS",
                    "Cada color requiere exactamente dos losas dentro de la misma base con faro activo. Solo los autorizados pueden viajar y el destino necesita espacio seguro. Hay 4 colores. ¿Por qué falla una pareja con una tercera losa del mismo color?", 1,
                    "Necesita una cuarta del mismo color", "Ya no hay exactamente dos", "Debe usarse fuera de la base"),
            decision("enchants", "29 · Encantar sin atajos", "ENCHANTING",
                    "Los libros encantados de estanterías cinceladas cercanas sirven de referencia. Reparación y todas las variantes de Irrompibilidad están prohibidas. ¿Qué plan es válido? Mantén equipo de repuesto y revisa costes de reparación.", 2,
                    "Buscar Reparación para no gastar recursos", "Poner Irrompibilidad III a las élitras", "Usar encantamientos permitidos y mantener equipo"),
            decision("alchemy", "30 · Alquimia", "ALCHEMY",
                    "Los ingredientes descubren recetas de apoyo. Consulta las pistas y el soporte de pociones antes de gastar materiales raros. ¿Qué desbloquea nuevas combinaciones? La alquimia tiene su propia progresión.", 0,
                    "Descubrir ingredientes y consultar recetas", "Comprar cualquier bloque al azar", "Esperar sin investigar"),
            decision("machines", "31 · Automatización y Archivo", "AUTOMATION",
                    "Cofres pegados a mesas permiten fabricar con el libro vanilla desde el comienzo. Las máquinas respetan permisos y necesitan zonas cargadas para trabajar. ¿Por qué puede pararse una máquina lejana?", 1,
                    "Porque todo requiere un faro máximo", "Porque su zona no está cargada", "Porque solo funciona en el lobby"),
            decision("archive", "32 · Archivo de Resonancia", "ARCHIVE",
                    "Para una gran base: faro de nivel 4, anillo de obsidiana de 9×9 a 21×21 y mesa sobre el faro. Sintoniza hasta 8 gólems con el diapasón. El Índice sirve para consultas y retiradas pequeñas. ¿Qué revisas si no opera?", 2,
                    "Solo la cantidad de antorchas", "Solo el nombre del cofre", "Estructura, sintonía, acceso y zona cargada"),
            decision("village", "33 · Una aldea viva", "COMMISSIONS",
                    "Consulta a un residente con un libro. En un poblado existente, autoriza un almacén comunitario y las actividades: nunca se adoptan tus bienes privados automáticamente. La colonia prepara suministros, fabrica y construye con existencias reales; su panel explica trabajos y bloqueos. ¿Qué decisión conserva el propietario?", 0,
                    "Terreno, patrimonio y prioridades autorizados", "Dar una orden por cada bloque", "Reponer personalmente cada herramienta"),
            decision("nether", "34 · Ruta del Nether", "NETHER",
                    "La campaña del Nether registra biomas y conquistas: fortaleza, bastión y fósil; después, Wither en el Nether. Revisa /rpgnether. ¿Cómo verificas qué falta antes de gastar una invocación?", 1,
                    "Invocarlo en cualquier dimensión", "Consultar el progreso de campaña", "Contar solo los lingotes de oro"),
            decision("ocean", "35 · Ruta del océano", "OCEAN",
                    "Explora climas oceánicos y aguas profundas, naufragios, ruinas y monumento; derrota al guardián anciano y progresa por las mejoras de embarcación. /rpgocean muestra la ruta. ¿Qué haces si falta un paso?", 2,
                    "Repetir siempre el mismo naufragio", "Ignorar los requisitos de mejoras", "Consultar la ruta y completar el objetivo pendiente"),
            decision("end", "36 · Ruta del End", "ENDGAME",
                    "La campaña continúa tras el dragón por regiones, santuarios y peligros del End. Lleva provisiones y un plan de vuelta. No todo mineral se pica con el mismo tier. ¿Qué haces ante una mena nueva que no puedes recoger?", 0,
                    "Leer el requisito y mejorar la herramienta", "Seguir rompiéndola con cobre", "Suponer que todo admite cualquier pico"),
            decision("spawners", "37 · Industria avanzada", "AUTOMATION",
                    "Los generadores progresan desde bronce hasta netherita; consulta la mesa en cada objeto. Los seis extraordinarios necesitan fragmentos de eco de expediciones: clic derecho para cargar uno, mano vacía para ver las apariciones restantes. Esqueleto del Wither y shulker: cuatro apariciones por fragmento; evocador y artesanos del vacío: una. Sólo se consume energía al aparecer una criatura. El herrero da un fragmento de netherita, no un lingote. ¿Qué verifica una receta avanzada?", 1,
                    "Solo tener una mesa de madera", "Mesa mínima y materiales exactos", "Únicamente estar en el End"),
            decision("mobility", "38 · Movilidad y desgaste", "SIEGE",
                    "Perlas, Propulsión acuática y cohetes con élitras tienen esperas de reutilización. Los cohetes desgastan las élitras, sin Reparación ni Irrompibilidad. ¿Qué preparas para un viaje largo?", 2,
                    "Cohetes ilimitados sin revisar nada", "Irrompibilidad para eliminar el desgaste", "Repuestos, durabilidad y aterrizajes seguros"),
            decision("modes", "39 · Elegir un modo", "SURVIVAL",
                    "La arena de clases presta equipo y guarda el habitual. Los duelos y Oleadas utilizan sus reglas propias: consulta antes de entrar. Oleadas muestra nivel desbloqueado, pago, riesgos y premio; permite un intento remunerado y tres prácticas diarias sin moneda ni sellos. ¿Qué arena presta equipo?", 0,
                    "Arena por clases", "Duelo con inventario propio", "Oleadas con el equipo de Survival"));

    /**
     * Ids of the core path, in an order of their own that differs from BASIC: energy (position 9)
     * follows water (2), and bench (12) comes before storage (11) and iron (7). Every id here must
     * exist in ALL; otherwise index throws when nextCore reaches it.
     */
    public static final List<String> CORE = List.of("bottles", "water", "energy", "bench", "storage", "iron", "diet", "crop");

    /**
     * current is a position in ALL; a value outside 0 to ALL.size()-1 makes ALL.get throw.
     * Example: current 1 is "water", which sits at CORE position 1, so the result is
     * index("energy"), which is 8 because energy is the ninth basic lesson. For "crop", the last
     * core id, and for any non-core lesson such as "tin", the result is -1.
     */
    public static int nextCore(int current) {
        // Index of the core lesson after the current one, or -1 if there is none.
        int at = CORE.indexOf(ALL.get(current).id());
        // at is -1 for a non-core lesson, and the at + 1 bound keeps the last core entry from
        // reading past the end of CORE; only then is the id turned back into a position in ALL.
        return at >= 0 && at + 1 < CORE.size() ? index(CORE.get(at + 1)) : -1;
    }

    /**
     * Count of basic lessons. Since BASIC opens ALL, positions 0 to BASIC_COUNT-1 are exactly the
     * basic lessons, and any farm lessons start at BASIC_COUNT.
     */
    public static final int BASIC_COUNT = BASIC.size();
    /**
     * Concatenates basic, farm and academy lessons in that order into an unmodifiable list.
     * Reordering the sources would shift every position returned by index and nextCore and would
     * stop BASIC_COUNT from marking the end of the basic lessons. This initialiser reads BASIC, so
     * it must stay below BASIC in the source: placed above it, BASIC would still be null and
     * flatMap would throw during class initialisation.
     */
    public static final List<Lesson> ALL = Stream.of(BASIC, FarmCatalog.lessons(), AcademyCatalog.ALL).flatMap(Collection::stream).toList();

    /**
     * Linear scan of ALL, so the cost grows with the catalogue size. If ids repeat, the earliest
     * lesson wins, which means basic ids shadow any farm or academy lesson with the same id. An
     * unknown id, including null, ends in IllegalArgumentException rather than a sentinel, so
     * callers must pass only ids known to exist.
     */
    public static int index(String id) {
        for (int i = 0; i < ALL.size(); i++) if (ALL.get(i).id().equals(id)) return i;
        throw new IllegalArgumentException("Unknown tutorial lesson: " + id);
    }

    private TutorialCatalog() {}
}
