/*
 * Adds a row of quick order buttons to the fieldwork screen, each bound to a descriptor code
 * chosen by the menu family. configure creates the buttons once, and a click sends the button's
 * code. Every containerTick re-reads each code's descriptor to enable the button, relabel it and
 * replace its tooltip. The header descriptor's name is drawn in green near the bottom of the body.
 */
package dev.braritec.rpg.client.ui;

import dev.braritec.rpg.industry.ui.FunctionMenus;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;

/** Shared order screen for companions, caravans and commands, with a row of quick order buttons. */
public final class CompanionOrdersScreen extends FieldworkScreen {
    /**
     * Quick buttons keyed by descriptor code; they are refreshed together on every tick.
     */
    private final Map<Integer, Button> quick = new LinkedHashMap<>();

    public CompanionOrdersScreen( final ChestMenu menu , final Inventory inventory ,
                                  final Component title , final FunctionMenus.Definition d ) {
        super( menu , inventory , title , d );
    }

    @Override protected int extraTop() { return 30; }

    /**
     * Name plus lore lines of a code's descriptor, or the unavailable text when it is empty;
     * serves as both tooltip and narration.
     */
    private Component explanation( final int code ) {
        final ItemStack s = this . descriptor( code );
        final MutableComponent out = s . isEmpty() ? text( "unavailable" ) . copy() :
            s . getHoverName() . copy();
        for( final Component line : s . getOrDefault( DataComponents . LORE ,
                                                ItemLore . EMPTY ) . lines() )
            out . append( "\n" ) . append( line );
        return out;
    }

    @Override protected void configure() {
        // The quick order slots depend on the menu family.
        final int[] codes = switch( this . definition . family() ) {
            case COMMAND -> new int[]{ 27 , 28 , 29 , 30 , 31 };
            case CARAVAN -> new int[]{ 28 , 29 , 30 , 33 , 34 };
            default -> this . definition . id() . equals( "pet" ) ?
                new int[]{ 28 , 29 , 30 , 31 } : new int[]{ 28 , 29 , 30 , 31 };
        };
        // Buttons split the width minus margins equally: an imageWidth of 280 leaves 256 pixels,
        // which five codes divide into 51 each, drawn 48 wide.
        final int w = (this . imageWidth - 24) / codes.length;
        for( int n = 0 ; n < codes . length ; n++ ) {
            final int code = codes[ n ];
            final Button b = this . addRenderableWidget( Button . builder( Component . empty() ,
                    ignored -> this . send( code , 0 ) ) . createNarration( ignored ->
                    this . explanation( code ) . copy() ) .
                bounds( this . leftPos + 12 + n * w , this . topPos + 63 , w - 3 , 22 ) . build() );
            this . quick . put( code , b );
        }
    }

    @Override protected void containerTick() {
        super . containerTick();
        for( final var e : this . quick . entrySet() ) {
            final ItemStack s = this . descriptor( e . getKey() );
            final Button b = e . getValue();
            // An empty descriptor disables the button but leaves it shown, labelled unavailable,
            // with the label trimmed to the width less 8 pixels.
            b . active = ! s . isEmpty();
            b . setMessage( VanillaPanels . fitted( this . font , s . isEmpty() ?
                this . text( "unavailable" ) : s . getHoverName() , b . getWidth() - 8 ) );
            b . setTooltip( Tooltip . create( this . explanation( e . getKey() ) ) );
        }
    }

    @Override protected void drawAnnotations( final GuiGraphicsExtractor g , final int mx , final int my ) {
        // Draws nothing without a header descriptor; otherwise its name sits 34 pixels above the
        // body bottom in the right column.
        final ItemStack card = this . descriptor( this . header() );
        if( card . isEmpty() ) return;
        final int x = this . leftPos + this . leftWidth + 15;
        this . fitted( g , card . getHoverName() , x , this . bodyBottom - 34 , this . imageWidth - this . leftWidth - 32 , 0xff205522 , mx , my );
    }
}
