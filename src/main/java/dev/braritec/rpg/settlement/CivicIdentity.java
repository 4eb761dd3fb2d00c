/*
 * Keeps a resident's civic passport as an immutable record, with validated construction and a
 * codec that gives defaults for optional fields. Names are generated from a UUID so that they
 * repeat, and the copy methods return changed instances. Breeding checks and child creation
 * combine the identities of two parents.
 */
package dev.braritec.rpg.settlement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Collections;
import java.util.List;
import java.util.SplittableRandom;
import java.util.UUID;

public record CivicIdentity(String given,String family,List<String>parents,int talent,String origin,CivicRole role,long serviceTicks,int victories){
    public static final Codec<CivicIdentity>CODEC=RecordCodecBuilder.create(i->i.group(
        Codec.STRING.fieldOf("given").forGetter(CivicIdentity::given),Codec.STRING.fieldOf("family").forGetter(CivicIdentity::family),
        Codec.STRING.listOf().optionalFieldOf("parents",List.of()).forGetter(CivicIdentity::parents),Codec.intRange(0,100).fieldOf("talent").forGetter(CivicIdentity::talent),
        Codec.STRING.optionalFieldOf("origin","").forGetter(CivicIdentity::origin),Codec.STRING.xmap(CivicRole::valueOf,Enum::name).optionalFieldOf("role",CivicRole.CITIZEN).forGetter(CivicIdentity::role),
        Codec.LONG.optionalFieldOf("service_ticks",0L).forGetter(CivicIdentity::serviceTicks),Codec.INT.optionalFieldOf("victories",0).forGetter(CivicIdentity::victories)
    ).apply(i,CivicIdentity::new));
    /**
     * The parents list is copied before validation, so later changes to the caller's list don't
     * reach the record; invalid values, decoded ones included, throw IllegalArgumentException.
     */
    public CivicIdentity{parents=List.copyOf(parents);if(given.isBlank()||family.isBlank()||parents.size()>2||talent<0||talent>100||serviceTicks<0||victories<0)throw new IllegalArgumentException("Invalid civic passport");}
    private static final String[]GIVEN={"Aldo","Alba","Bruno","Clara","Dario","Elena","Fabian","Flora","Galan","Hilda","Ivo","Iria","Joran","Lidia","Marin","Nora","Oren","Petra","Ramon","Sira","Teo","Vera","Ulric","Yara","Belen","Elian","Luna","Nilo","Runa","Saul","Violeta","Zaira"};
    private static final String[]FAMILY={"Robles","Valverde","Delrio","Montes","Herrero","Piedralba","Sauces","Olmeda","Alcazar","Serrano","Prado","Arenas","Castano","Fresneda","Montalvo","Lago","Rocafria","Buenavista","Valleclaro","Cedros","Villaluz","Ribera","Cornejo","Pinar","Rosas","Avellano","Arroyo","Solar","Espino","Campoverde","Llanos","Castares","Dehesa","Escobar","Fuenteclara","Puenteviejo","Valdeluna","Penablanca","Alameda","Marisma","Hojaverde","Cumbres","Campanero","Molinero","Tejedor","Alfarero","Carvajal","Portillo","Encinas","Aguilar","Alderete","Villar","Caminos","Zarzal","Brezo","Retama","Cardenal","Hayal","Lindero","Perales","Romero","Rosales","Olivares","Naranjo"};
    /**
     * The seed mixes both halves of the UUID with a fixed constant, so one UUID always gives the
     * same given and family name; talent is clamped, so 150 becomes 100.
     */
    public static CivicIdentity create(UUID id,int talent){var r=new SplittableRandom(id.getMostSignificantBits()^id.getLeastSignificantBits()^0x43495649434CL);return new CivicIdentity(GIVEN[r.nextInt(GIVEN.length)],FAMILY[r.nextInt(FAMILY.length)],List.of(),Math.clamp(talent,0,100),"",CivicRole.CITIZEN,0,0);}
    public String fullName(){return given+" "+family;}
    public CivicIdentity settled(String town){return new CivicIdentity(given,family,parents,talent,town,role,serviceTicks,victories);}
    public CivicIdentity role(CivicRole value){return new CivicIdentity(given,family,parents,talent,origin,value,serviceTicks,victories);}
    /**
     * The totals saturate: 1,999,000 service ticks plus 5,000 gives 2,000,000, and victories stop
     * at 100,000.
     */
    public CivicIdentity served(long ticks,int kills){return new CivicIdentity(given,family,parents,talent,origin,role,Math.min(2_000_000,serviceTicks+ticks),Math.min(100_000,victories+kills));}
    /**
     * Refuses the same entity twice, a parent and child in either direction, and two identities
     * that share any listed parent; two identities with no parents always pass.
     */
    public static boolean mayBreed(UUID a,CivicIdentity first,UUID b,CivicIdentity second){return!a.equals(b)&&!first.parents.contains(b.toString())&&!second.parents.contains(a.toString())&&Collections.disjoint(first.parents,second.parents);}
    /**
     * The child's UUID picks the family name: an even low bit takes the first parent's, an odd one
     * the second's. The given name and talent come from the generated identity, and the origin
     * from the first parent.
     */
    public static CivicIdentity child(UUID id,CivicIdentity generated,UUID a,CivicIdentity first,UUID b,CivicIdentity second){String family=(id.getLeastSignificantBits()&1)==0?first.family:second.family;return new CivicIdentity(generated.given,family,List.of(a.toString(),b.toString()),generated.talent,first.origin,CivicRole.CITIZEN,0,0);}
    /**
     * Getter and setter pairs let the implementing object carry lineage text, a catalog flag, the
     * identity and a last-processed tick.
     */
    public interface Holder{String forest$civicLineage();void forest$civicLineage(String value);boolean forest$civicCatalog();void forest$civicCatalog(boolean value);CivicIdentity forest$civic();void forest$civic(CivicIdentity value);long forest$lastCivicTick();void forest$lastCivicTick(long value);}
}
