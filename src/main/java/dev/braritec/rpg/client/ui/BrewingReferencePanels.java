/*
 * Adds read-only brewing reference panels beside a screen's container image, built from a JSON
 * resource and two guide sprites, and draws a short caption above the container. install validates
 * the data, places up to two panels only where they overlap no visible widget, and records their
 * regions and caption per screen. caption and contains read that record later, and remove drops
 * it. Invalid or missing data records no regions and the "unavailable" caption instead of
 * throwing.
 */
package dev.braritec.rpg.client.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

public final class BrewingReferencePanels {
    private static final String KEY="ui.braritec_rpg.brewing.";private static final Identifier DATA=id("gui/brewing_reference.json");
    /**
     * Weak keys let a screen's record go once the screen itself is no longer referenced, even if
     * remove is never called.
     */
    private static final Map<Screen,State> STATES=new WeakHashMap<>();
    private BrewingReferencePanels(){}
    private static Identifier id(String path){return Identifier.fromNamespaceAndPath("braritec_rpg",path);}
    private static Component text(String suffix,Object... arguments){return Component.translatable(KEY+suffix,arguments);}
    /**
     * Rects are half-open, so contains accepts x only up to x+w-1; overlaps ignores hidden widgets
     * and treats mere edge contact as no overlap.
     */
    private record Rect(int x,int y,int w,int h){boolean contains(double px,double py){return px>=x&&px<x+w&&py>=y&&py<y+h;}boolean overlaps(AbstractWidget widget){return widget.visible&&x<widget.getRight()&&x+w>widget.getX()&&y<widget.getBottom()&&y+h>widget.getY();}}
    private record State(List<Rect> regions,Component caption){}
    private record Data(Component tooltip,Component left,Component right){}
    /**
     * Reads one byte past the 32768 limit so an oversized file is detected without loading all of
     * it. schema must be a JSON number whose string form is exactly "1" (1.0 fails), and the
     * minecraft field is used as text only after the pattern check. Both guide sprites must exist,
     * and any exception from missing or mistyped fields lands in the catch and returns null.
     */
    private static Data load(Minecraft minecraft){try(var stream=minecraft.getResourceManager().open(DATA)){byte[]bytes=stream.readNBytes(32769);if(bytes.length>32768)return null;JsonObject root=JsonParser.parseString(new String(bytes,StandardCharsets.UTF_8)).getAsJsonObject();if(!root.get("schema").isJsonPrimitive()||!root.get("schema").getAsJsonPrimitive().isNumber()||!root.get("schema").getAsString().equals("1"))return null;String release=root.get("minecraft").getAsString();if(!release.matches("[A-Za-z0-9._-]{1,40}"))return null;for(String side:List.of("left","right"))if(minecraft.getResourceManager().getResource(id("textures/gui/sprites/container/brewing_stand/brewing_guide_"+side+".png")).isEmpty())return null;Component source=text("source",release),legend=text("legend",Component.translatable("item.minecraft.potion.effect.water"),Component.translatable("item.minecraft.potion.effect.awkward"));Component tooltip=text("readonly").copy().append("\n").append(source).append("\n").append(legend);JsonObject pages=root.getAsJsonObject("pages");return new Data(tooltip,description(pages,"left",source,legend),description(pages,"right",source,legend));}catch(Exception invalid){return null;}}
    /**
     * Only vanilla item or block translation keys are accepted; anything else throws, which load
     * turns into null.
     */
    private static Component name(JsonObject row,String field){String key=row.get(field).getAsString();if(!key.matches("(?:item|block)\\.minecraft\\.[a-z0-9_.]{1,100}"))throw new IllegalArgumentException("Invalid public reference name");return Component.translatable(key);}
    /**
     * Each side needs 1 to 32 rows, each rendered as "input + ingredient → output"; variant must
     * be empty, "long" or "strong". This text becomes the panel's narration, not what is drawn.
     */
    private static Component description(JsonObject pages,String side,Component source,Component legend){JsonArray rows=pages.getAsJsonArray(side);if(rows==null||rows.isEmpty()||rows.size()>32)throw new IllegalArgumentException("Bounded reference rows required");MutableComponent description=text("reference").copy().append(". ").append(source).append(". ").append(legend);for(JsonElement element:rows){JsonObject row=element.getAsJsonObject();description.append("\n").append(name(row,"input")).append(" + ").append(name(row,"ingredient")).append(" → ").append(name(row,"output"));String variant=row.get("variant").getAsString();if(!variant.isEmpty()){if(!variant.equals("long")&&!variant.equals("strong"))throw new IllegalArgumentException("Unknown reference variant");description.append(" (").append(text("variant_"+variant)).append(")");}}return description;}
    private static boolean free(Screen screen,Rect rect){return screen.children().stream().noneMatch(child->child instanceof AbstractWidget widget&&rect.overlaps(widget));}
    public static void install(Minecraft minecraft,Screen screen,int left,int top,int imageWidth,Consumer<AbstractWidget> add){
        // Clears any earlier record first, so a repeated install replaces it; on a failed load no
        // panels are added.
        STATES.remove(screen);Data data=load(minecraft);if(data==null){STATES.put(screen,new State(List.of(),text("unavailable")));return;}
        ArrayList<Rect> regions=new ArrayList<>();boolean explicitLeft=false,explicitRight=false;
        // The left panel is 64x100 and sits 8 px left of the container. Its top follows the
        // container but is clamped to [4, height-104], so it stays at least 4 px from both screen
        // edges.
        if(left>=72&&screen.height>=108){Rect rect=new Rect(left-72,Math.clamp(top,4,screen.height-104),64,100);if(free(screen,rect)){add.accept(new Panel(rect,true,data.tooltip.copy().append("\n").append(text("compact")),data.left.copy().append("\n").append(text("compact"))));regions.add(rect);explicitLeft=true;}}
        // The right panel is 128x206, placed 8 px right of the image, and needs 136 px of room.
        // Each panel is added only if free, so either, both or neither may appear.
        if(screen.width-left-imageWidth>=136&&screen.height>=214){Rect rect=new Rect(left+imageWidth+8,Math.clamp(top,4,screen.height-210),128,206);if(free(screen,rect)){add.accept(new Panel(rect,false,data.tooltip.copy().append("\n").append(text("compact")),data.right.copy().append("\n").append(text("compact"))));regions.add(rect);explicitRight=true;}}
        // The full "reference" caption is used only when both panels fit; otherwise, including
        // when neither fits, "compact" is used.
        STATES.put(screen,new State(List.copyOf(regions),text(explicitLeft&&explicitRight?"reference":"compact")));
    }
    /**
     * Fits up to three caption lines into the band just above top. For example, with a 9 px line
     * height and top 40, maxRows is min(3, 32/9) = 3 and the band runs from 9 to 36.
     */
    public static void caption(Screen screen,GuiGraphicsExtractor graphics,Font font,int top){State state=STATES.get(screen);if(state==null)return;int maxRows=Math.min(3,Math.max(0,(top-8)/font.lineHeight));if(maxRows==0)return;int bandTop=top-maxRows*font.lineHeight-4,bandBottom=top-4;ArrayList<int[]> gaps=new ArrayList<>();gaps.add(new int[]{8,graphics.guiWidth()-8});
        // Each visible widget crossing the band cuts its span, plus 4 px margins, out of every
        // free gap; a gap [8, 312] cut by a widget at x 100 to 150 becomes [8, 96] and [154, 312].
        for(var child:screen.children())if(child instanceof AbstractWidget widget&&widget.visible&&widget.getY()<bandBottom&&widget.getBottom()>bandTop){ArrayList<int[]> next=new ArrayList<>();int blockedLeft=widget.getX()-4,blockedRight=widget.getRight()+4;for(int[] gap:gaps)if(blockedRight<=gap[0]||blockedLeft>=gap[1])next.add(gap);else{if(blockedLeft>gap[0])next.add(new int[]{gap[0],blockedLeft});if(blockedRight<gap[1])next.add(new int[]{blockedRight,gap[1]});}gaps=next;}
        // Uses the widest remaining gap. If the caption needs more than maxRows lines it falls
        // back to the reference text, and nothing is drawn when even that does not fit; lines end
        // 4 px above top.
        int[] gap=gaps.stream().max(Comparator.comparingInt(value->value[1]-value[0])).orElse(new int[]{0,0});int available=gap[1]-gap[0];if(available<font.width(text("reference")))return;List<FormattedCharSequence> lines=font.split(state.caption,available);if(lines.size()>maxRows)lines=font.split(text("reference"),available);if(lines.size()>maxRows)return;int y=top-lines.size()*font.lineHeight-4;for(int row=0;row<lines.size();row++)graphics.text(font,lines.get(row),gap[0],y+row*font.lineHeight,0xFFE0D3AC,true);
    }
    /**
     * Lets the host screen test whether a point lies over a placed panel; returns false when no
     * record exists.
     */
    public static boolean contains(Screen screen,double x,double y){State state=STATES.get(screen);return state!=null&&state.regions.stream().anyMatch(rect->rect.contains(x,y));}
    public static void remove(Screen screen){STATES.remove(screen);}
    /**
     * display is true for the left panel and selects the left guide sprite.
     */
    private static final class Panel extends AbstractWidget{private final boolean display;private final Component description;private Panel(Rect rect,boolean display,Component tooltip,Component description){super(rect.x,rect.y,rect.w,rect.h,text("reference"));this.display=display;this.description=description;setTooltip(Tooltip.create(tooltip));}
        /**
         * The 128 px sprite is scissored to the widget; for the left panel it is shifted 64 px
         * left, so only its right half shows within the 64 px width.
         */
        protected void extractWidgetRenderState(GuiGraphicsExtractor graphics,int mouseX,int mouseY,float delta){graphics.enableScissor(getX(),getY(),getRight(),getBottom());graphics.blitSprite(RenderPipelines.GUI_TEXTURED,id("container/brewing_stand/brewing_guide_"+(display?"left":"right")),getX()-(display?64:0),getY(),128,getHeight());graphics.disableScissor();if(isHoveredOrFocused())graphics.outline(getX(),getY(),getWidth(),getHeight(),0xFFB6C5A2);}
        public void onClick(MouseButtonEvent event,boolean doubleClick){}
        /**
         * Accepting every mouse button makes any press on the panel count as a click, which
         * onClick ignores and playDownSound keeps silent.
         */
        protected boolean isValidClickButton(MouseButtonInfo button){return true;}
        public void playDownSound(SoundManager soundManager){}
        /**
         * Narration gets the full reference rows as the title, since the drawn sprite carries no
         * text.
         */
        protected void updateWidgetNarration(NarrationElementOutput output){output.add(NarratedElementType.TITLE,description);output.add(NarratedElementType.USAGE,text("readonly"));}
    }
}
