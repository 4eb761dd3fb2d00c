/*
 * Lists every creature type with its fixed stats: an id, a scope code, a neutral flag, hitbox
 * width and height, and base health and damage. The stats are public final fields read directly,
 * and habitat code branches on the constant itself to choose homes, menus and carried items.
 */
package dev.braritec.rpg.creature;

public enum CreatureKind {
    GOBLIN("goblin","HOSTILE-01",false, 0.55F,1.20F,20,3),
    TROLL("troll","HOSTILE-03",false, 1.30F,2.70F,40,8),
    MIMIC("mimic","HOSTILE-04",false, 0.90F,0.90F,24,4),
    WEREWOLF("werewolf","HOSTILE-05",true, 0.70F,1.90F,24,4),
    CRAB("crab","NEUTRAL-01",true, 0.80F,0.45F,8,2),
    PARROTFISH("parrotfish","NEUTRAL-02",true, 0.60F,0.45F,6,1),
    BEAVER("beaver","NEUTRAL-03",true, 0.80F,0.65F,12,2),
    WEAVER("weaver_spider","NEUTRAL-04",true, 0.80F,0.50F,12,2),
    COMPOST_BEETLE("compost_beetle","NEUTRAL-05",true, 0.55F,0.35F,8,1);

    public final String id,scopeId;
    public final boolean neutral;
    public final float width,height;
    public final double health,damage;

    CreatureKind(String id,String scope,boolean neutral,float width,float height,double health,double damage) {
        this.id=id;this.scopeId=scope;this.neutral=neutral;this.width=width;this.height=height;this.health=health;this.damage=damage;
    }
}
