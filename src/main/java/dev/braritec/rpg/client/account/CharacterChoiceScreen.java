/*
 * A paged picker for one character field. It builds the candidate values, filters them by the
 * search text, shows twelve per page as buttons, and hands the chosen value to the parent through
 * choose, or union for the union field. Colour, name and union fields also get an apply button
 * that takes the typed text. init builds the widgets and ends with refresh, and every change to
 * the search text resets to page 0 before refreshing.
 */
package dev.braritec.rpg.client.account;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import dev.braritec.rpg.account.AvatarCatalog;
import dev.braritec.rpg.client.ui.GuiScaleLease;
import dev.braritec.rpg.client.ui.VanillaPanels;
import dev.braritec.rpg.help.HelpIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * shown is the filtered list that the option buttons index into; refresh replaces it as a whole.
 */
final class CharacterChoiceScreen extends Screen { private final CharacterScreen parent; private final String field; private final GuiScaleLease scale=new GuiScaleLease(); private int page; private String query=""; private EditBox input; private final List<Button> options=new ArrayList<>(); private Button previous,next; private List<JsonElement> shown=List.of();
 /**
  * Catalog fields become string ids. Title and emblem put an empty string first, followed by the
  * badges allowed by rights. Brows give 0–5, eyes 0–11, marks 0–7, and markIntensity gives 0, 10 …
  * 100. Colour fields get the fixed 24-entry RGB palette, and any other field gets an empty list.
  * In label, colour numbers show a swatch and hex (0xE5C8A8 becomes "#E5C8A8"), markIntensity 30
  * becomes "30%", other numbers use a translated option key, and strings go to the catalog.
  */
 CharacterChoiceScreen(CharacterScreen parent,String field){super(CharacterScreen.text("field."+field)); this.parent=parent; this.field=field;} CharacterScreen owner(){return parent;} static CharacterChoiceScreen union(CharacterScreen parent){return new CharacterChoiceScreen(parent,"union");} static List<JsonElement> options(String field,Set<String> rights){var result=new ArrayList<JsonElement>(); if(Set.of("lineage","hair","hairPiece","beard","top","bottom","gloves","footwear","accessory").contains(field))AvatarCatalog.options(field).forEach(id->result.add(new JsonPrimitive(id))); else if(field.equals("title")||field.equals("emblem")){result.add(new JsonPrimitive("")); AvatarCatalog.badges(field,rights).forEach(id->result.add(new JsonPrimitive(id)));} else if(Set.of("brows","eyes","marks","markIntensity").contains(field)){int count=field.equals("brows")?6:field.equals("eyes")?12:field.equals("marks")?8:11; for(int i=0;i<count;i++)result.add(new JsonPrimitive(field.equals("markIntensity")?i*10:i));} else if(CharacterChoiceScreen.color(field)){for(int c:new int[]{0xE5C8A8,0xC49A79,0xA46E50,0x744A35,0x472E25,0xD3D0C5,0x8A9E83,0x687F96,0x957A99,0xBE8059,0xCFBD76,0xC4C7C9,0x292A30,0x78523B,0xD8C585,0x7A3944,0x3D6650,0x3F526F,0x715783,0xB6A086,0xE3E1D8,0x9D5E36,0x51A3A5,0xB789AA})result.add(new JsonPrimitive(c));} return List.copyOf(result);} private static boolean color(String field){return field.endsWith("Color")||field.equals("leftEye")||field.equals("rightEye");} private Component label(JsonElement value){if(value.getAsJsonPrimitive().isNumber())return color(field)?Component.empty().append(Component.literal("■ ").withColor(value.getAsInt())).append(Component.literal("#%06X".formatted(value.getAsInt()))):field.equals("markIntensity")?Component.literal(value.getAsInt()+"%"):CharacterScreen.text("option."+field+"."+value.getAsInt()); return AvatarCatalog.optionName(field,value.getAsString());}
 /**
  * Option i sits at column i%2 and row i/2, so option 5 is at column 1 and y+73+68. A click reads
  * page*12+at and ignores empty slots. Apply accepts six hex digits with an optional '#', so
  * "#7A3944" becomes 0x7A3944. Any IllegalArgumentException, including NumberFormatException from
  * parseInt, tints the input red and keeps the screen open. Names are capped at 24 characters and
  * everything else at 80.
  */
 @Override protected void init(){scale.fit((w,h)->w>=580&&h>=350);this.width=minecraft.getWindow().getGuiScaledWidth();this.height=minecraft.getWindow().getGuiScaledHeight();int x=(width-500)/2,y=(height-350)/2;options.clear(); input=addRenderableWidget(new EditBox(font,x+16,y+38,468,20,getTitle())); input.setMaxLength(field.equals("name")?24:80); input.setValue(query); input.setHint(CharacterScreen.text(color(field)?"hex_hint":field.equals("name")?"name_hint":field.equals("union")?"union_hint":"search")); input.setResponder(value->{query=value;page=0;refresh();}); for(int i=0;i<12;i++){int at=i;options.add(addRenderableWidget(Button.builder(Component.empty(),b->{int index=page*12+at;if(index<shown.size()){parent.choose(field,shown.get(index));onClose();}}).bounds(x+16+i%2*236,y+73+i/2*34,232,28).build()));} previous=addRenderableWidget(Button.builder(Component.literal("‹"),b->{page--;refresh();}).bounds(x+16,y+283,40,20).build()); next=addRenderableWidget(Button.builder(Component.literal("›"),b->{page++;refresh();}).bounds(x+444,y+283,40,20).build()); addRenderableWidget(Button.builder(CharacterScreen.text("cancel"),b->onClose()).bounds(x+16,y+318,130,22).build()); if(color(field)||field.equals("name")||field.equals("union"))addRenderableWidget(Button.builder(CharacterScreen.text("apply"),b->{try{if(field.equals("union")){parent.union(input.getValue().strip());}else{if(color(field)&&!input.getValue().strip().matches("#?[0-9a-fA-F]{6}"))throw new IllegalArgumentException("RGB");parent.choose(field,color(field)?new JsonPrimitive(Integer.parseInt(input.getValue().strip().replaceFirst("^#",""),16)):new JsonPrimitive(input.getValue()));}onClose();}catch(IllegalArgumentException invalid){input.setTextColor(0xD78A79);}}).bounds(x+354,y+318,130,22).build()); refresh();}
 /**
  * Colour fields skip the text filter, so the whole palette stays visible while typing hex. The
  * clamp keeps the page in range: 25 values give a last page of (25-1)/12 = 2, and none give 0. A
  * string whose product is missing from rights is marked with ◇ and a locked tooltip but can still
  * be clicked. The arrows' active state is set only once they exist.
  */
 private void refresh(){shown=options(field,parent.rights()).stream().filter(value->color(field)||HelpIndex.matches(query,label(value).getString()+" "+value.getAsString())).toList(); page=Math.clamp(page,0,Math.max(0,(shown.size()-1)/12)); for(int i=0;i<options.size();i++){int at=page*12+i;Button button=options.get(i);button.visible=at<shown.size(); if(button.visible){JsonElement value=shown.get(at);String product=value.getAsJsonPrimitive().isString()?AvatarCatalog.product(value.getAsString()):null;boolean locked=product!=null&&!parent.rights().contains(product);button.setMessage((locked?Component.literal("◇ "):Component.empty()).append(label(value)));button.setTooltip(Tooltip.create(locked?CharacterScreen.text("locked_preview"):label(value)));}} if(previous!=null){previous.active=page>0;next.active=(page+1)*12<shown.size();}}
 @Override public void onClose(){minecraft.setScreenAndShow(parent);} @Override public void removed(){scale.release();super.removed();} @Override public boolean isPauseScreen(){return false;}
 @Override public void extractBackground(GuiGraphicsExtractor graphics,int mouseX,int mouseY,float delta){extractTransparentBackground(graphics);VanillaPanels.panel(graphics,(width-500)/2,(height-350)/2,500,350);}
 /**
  * The page count rounds up, so (25+11)/12 = 3, and an empty list still shows one page.
  */
 @Override public void extractRenderState(GuiGraphicsExtractor graphics,int mouseX,int mouseY,float delta){super.extractRenderState(graphics,mouseX,mouseY,delta);VanillaPanels.centered(graphics,font,getTitle(),width/2,(height-350)/2+15,0xFF303030);VanillaPanels.centered(graphics,font,CharacterScreen.text("category_page",page+1,Math.max(1,(shown.size()+11)/12)),width/2,(height-350)/2+288,0xFF505050);}
}
