/*
 * Supplies player models that draw a cat or fox body instead of the humanoid parts for players
 * carrying a morph form. form finds the entity behind an avatar render state, model returns one
 * cached model per form and builds it on first use, and texture picks the matching vanilla animal
 * texture. clear empties the cache so the next model call rebuilds.
 */
package dev.braritec.rpg.client.account;

import dev.braritec.rpg.industry.morph.MorphCarrier;
import dev.braritec.rpg.industry.morph.MorphForm;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.animal.feline.AdultCatModel;
import net.minecraft.client.model.animal.feline.AdultFelineModel;
import net.minecraft.client.model.animal.fox.AdultFoxModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.CatRenderState;
import net.minecraft.client.renderer.entity.state.FoxRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/** Caches per-form player models that render an animal body in place of the humanoid parts. */
public final class MorphModels {
  /**
   * Filled lazily by model and emptied only by clear.
   */
  private static final Map<MorphForm,Model> MODELS=new EnumMap<>(MorphForm.class);
  /**
   * Returns null, meaning the player is drawn as normal, when there is no level, while the
   * character screen is open, or when the entity isn't a player carrying a morph. Otherwise
   * MorphForm.code maps the carrier's value.
   */
  public static MorphForm form(AvatarRenderState avatar){Minecraft minecraft=Minecraft.getInstance();if(minecraft.level==null||minecraft.gui.screen() instanceof CharacterScreen)return null;Entity entity=minecraft.level.getEntity(avatar.id);return entity instanceof Player player&&player instanceof MorphCarrier carrier?MorphForm.code(carrier.forest$morphForm()):null;}
  public static PlayerModel model(MorphForm form){return MODELS.computeIfAbsent(form,Model::new);}
  /**
   * Every form other than CAT gets the fox texture.
   */
  public static Identifier texture(MorphForm form){return Identifier.parse(form==MorphForm.CAT?"minecraft:textures/entity/cat/ocelot.png":"minecraft:textures/entity/fox/fox.png");}
  public static void clear(){MODELS.clear();}
  /**
   * Bakes a fresh 64x64 player mesh and copies the named humanoid parts into a new root, so the
   * PlayerModel constructor still finds them. The baked animal is added under "morph_root". Names
   * the mesh lacks are skipped. The cat body comes from a 64x32 layer, and the fox uses its own
   * layer definition.
   */
  private record Built(ModelPart root,ModelPart animal){}private static Built build(MorphForm form){var player=LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE,false),64,64).bakeRoot();
    // Same baked definitions used by vanilla cat/fox entity models.
    var animal=form==MorphForm.CAT?LayerDefinition.create(AdultFelineModel.createBodyMesh(CubeDeformation.NONE),64,32).bakeRoot():AdultFoxModel.createBodyLayer().bakeRoot();var children=new LinkedHashMap<String,ModelPart>();for(String name:List.of("head","hat","body","right_arm","left_arm","right_leg","left_leg","left_sleeve","right_sleeve","left_pants","right_pants","jacket"))if(player.hasChild(name))children.put(name,player.getChild(name));children.put("morph_root",animal);return new Built(new ModelPart(List.of(),children),animal);}
  /**
   * cat is set only for CAT and fox only for FOX, matching the branch in setupAnim; both wrap the
   * same animal part that build placed in the root.
   */
  private static final class Model extends PlayerModel{private final MorphForm form;private final ModelPart animal;private final AdultCatModel cat;private final AdultFoxModel fox;Model(MorphForm form){this(form,build(form));}private Model(MorphForm form,Built built){super(built.root(),false);this.form=form;this.animal=built.animal();this.cat=form==MorphForm.CAT?new AdultCatModel(animal):null;this.fox=form==MorphForm.FOX?new AdultFoxModel(animal):null;}
    /**
     * Every part is reset to its rest pose before the humanoid parts are hidden, so animal poses
     * from the last frame don't carry over.
     */
    @Override public void setupAnim(AvatarRenderState avatar){root.getAllParts().forEach(ModelPart::resetPose);head.visible=hat.visible=body.visible=rightArm.visible=leftArm.visible=rightLeg.visible=leftLeg.visible=jacket.visible=leftSleeve.visible=rightSleeve.visible=leftPants.visible=rightPants.visible=false;animal.visible=true;
      // A new animal render state is made on each call, so only the fields copied below carry over
      // and the rest keep their defaults.
      if(form==MorphForm.CAT){CatRenderState state=new CatRenderState();copy(avatar,state);cat.setupAnim(state);}else{FoxRenderState state=new FoxRenderState();copy(avatar,state);fox.setupAnim(state);}}
    /**
     * Carries age, head rotation, walk animation, scale and death time from the avatar into the
     * animal state.
     */
    private static void copy(AvatarRenderState source,LivingEntityRenderState state){state.ageInTicks=source.ageInTicks;state.xRot=source.xRot;state.yRot=source.yRot;state.walkAnimationPos=source.walkAnimationPos;state.walkAnimationSpeed=source.walkAnimationSpeed;state.ageScale=source.ageScale;state.deathTime=source.deathTime;}}
  private MorphModels(){}
}
