/*
 * Adds a row of four descriptor panels to the fieldwork screen for pottery menus and leaves every
 * other family unchanged. extraTop gives pottery 42 extra pixels, and drawWorkspace fills them
 * with descriptors 2 to 5, each showing its item, its fitted name and an item tooltip on hover.
 */
package dev.braritec.rpg.client.ui;

import dev.braritec.rpg.industry.ui.FunctionMenus;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;

/**
 * Fieldwork screen for cultural workbenches. For pottery it draws four descriptor panels above
 * the work area.
 */
public final class CulturalWorkbenchScreen extends FieldworkScreen {
    public CulturalWorkbenchScreen( final ChestMenu menu , final Inventory inventory ,
                                    final Component title , final FunctionMenus.Definition d ) {
        super( menu , inventory , title , d );
    }

    @Override protected int extraTop() { return this . definition . family() == FunctionMenus .
        Family . POTTERY ? 42 : 0; }

    @Override protected void drawWorkspace( final GuiGraphicsExtractor g , final int mx , final int my ) {
        if( this . definition . family() != FunctionMenus . Family . POTTERY ) return;
        // Four 61-pixel panels on a 65-pixel stride span 256 pixels, centred within a 260-pixel
        // band.
        final int start = this . leftPos + (this . imageWidth - 260) / 2;
        for( int n = 0 ; n < 4 ; n++ ) {
            final int x = start + n * 65;
            VanillaPanels . panel( g , x , this . topPos + 64 , 61 , 32 );
            final ItemStack face = this . descriptor( 2 + n );
            g . fakeItem( face , x + 5 , this . topPos + 72 );
            this . fitted( g , face . getHoverName() , x + 25 , this . topPos + 76 , 32 , 0xff303030 , mx , my );
            // Hovering anywhere in the 61 by 32 panel shows the item's tooltip.
            if( mx >= x && mx < x + 61 && my >= this . topPos + 64 &&
                my < this . topPos + 96 ) g . setTooltipForNextFrame( this . font , face , mx , my );
        }
    }
}
