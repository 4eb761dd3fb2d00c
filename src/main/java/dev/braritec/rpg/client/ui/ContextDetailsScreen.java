/*
 * Shows a title, an optional observation caption and a long body wrapped into lines, one page of
 * rows at a time, over the screen it was opened from. init fits the GUI scale, sizes a centred
 * window, works out how many rows fit and rewraps the body; the page buttons, drawing and
 * narration all index that line list by page times rows. Each tick checks that the connection, the
 * level and, for container screens, the open menu still match. When they do not, the window closes
 * instead of returning to a stale parent. The scale lease taken in init is released when the
 * screen is removed.
 */
package dev.braritec.rpg.client.ui;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Paged vanilla window for secondary explanations of any length. */
public final class ContextDetailsScreen extends Screen {
    private final Screen parent;
    private final Component body;
    /**
     * Adds the observed caption under the title and pushes the body down by the caption's height.
     */
    private final boolean observed;
    /**
     * Body wrapped to the window width; it is rebuilt on each init, so a resize can change the
     * line count.
     */
    private List< FormattedCharSequence > lines = List . of();
    private int page;
    private int x;
    private int y;
    private int w;
    private int h;
    private int rows;
    private int bodyY;
    private int captionY;
    private Button before;
    private Button after;
    private final GuiScaleLease canvas = new GuiScaleLease();
    // Connection and level captured on the first init, to detect a disconnect or a world change.
    private boolean bound;
    private Object connection;
    private Object level;

    public ContextDetailsScreen( final Screen parent , final Component title , final Component body ) {
        this( parent , title , body , false );
    }

    /** The screen this window returns to. */
    public Screen parent() { return this . parent; }

    public ContextDetailsScreen( final Screen parent , final Component title , final Component body , final boolean observed ) {
        super( title );
        this . parent = parent;
        this . body = body;
        this . observed = observed;
    }

    private Component observationCaption() {
        return Component . translatable( "progress.braritec_rpg.details.observed" );
    }

    @Override protected void init() {
        // Only the first init records these values, so a resize, which reruns init, still compares
        // against the ones seen on opening.
        if( ! this . bound ) {
            this . connection = this . minecraft . getConnection();
            this . level = this . minecraft . level;
            this . bound = true;
        }
        // Asks the lease for a scale whose scaled size is at least 480 by 300; the scaled size is
        // read only afterwards, so the layout uses the fitted values.
        this . canvas . fit( ( cw , ch ) -> cw . intValue() >= 480 && ch . intValue() >= 300 );
        this . width = this . minecraft . getWindow() . getGuiScaledWidth();
        this . height = this . minecraft . getWindow() . getGuiScaledHeight();
        // The window is at most 560 by 370, keeps 12 pixels clear on each side and is centred.
        this . w = Math . min( 560 , this . width - 24 );
        this . h = Math . min( 370 , this . height - 24 );
        this . x = (this . width - this . w) / 2;
        this . y = (this . height - this . h) / 2;
        this . bodyY = 24 + this . font . split( this . title , Math . max( 40 , this . w - 28 ) ) . size() * this . font . lineHeight;
        this . captionY = this . bodyY;
        if( this . observed ) this . bodyY += this . font . split( this . observationCaption() , Math . max( 40 , this . w - 32 ) ) . size() * this . font . lineHeight + 8;
        // Rows fill the height below bodyY, less 42 pixels for the page label and buttons: h 370,
        // bodyY 33 and a line height of 9 give 295 / 9 = 32 rows, and never fewer than one.
        this . rows = Math . max( 1 , (this . h - this . bodyY - 42) / this . font . lineHeight );
        this . lines = VanillaPanels . workspaceLines( this . font , this . body , Math . max( 40 , this . w - 32 ) );
        // The kept page is clamped to the last page index because a resize can rewrap the body
        // into fewer pages; with no lines it becomes 0.
        this . page = Math . clamp( this . page , 0 , Math . max( 0 ,
            (this . lines . size() - 1) / this . rows ) );
        // Three equal buttons share the width less the margins and 4-pixel gaps.
        final int buttonWidth = (this . w - 32) / 3;
        this . before = this . addRenderableWidget( Button . builder(
                Component . translatable( "progress." + "braritec_rpg" + ".details.previous" ) ,
                b -> this . changePage( - 1 ) ) .
            bounds( this . x + 12 , this . y + this . h - 30 , buttonWidth , 20 ).build() );
        this . after = this . addRenderableWidget( Button . builder(
                Component . translatable( "progress." + "braritec_rpg" + ".details.next" ) ,
                b -> this . changePage( 1 ) ) .
            bounds( this . x + 16 + buttonWidth , this . y + this . h - 30 ,
                buttonWidth , 20 ) . build() );
        this . addRenderableWidget( Button . builder( Component . translatable( "gui.done" ) ,
                b -> this . onClose() ) . bounds( this . x + 20 + buttonWidth * 2 ,
                this . y + this . h - 30 , buttonWidth , 20 ) . build() );
        this . buttons();
    }

    /**
     * Uses the same clamp as init, so clicks past either end leave the page unchanged.
     */
    private void changePage( final int direction ) {
        this . page = Math . clamp( this . page + direction , 0 ,
                Math . max( 0 , (this . lines . size() - 1) / this . rows ) );
        this . buttons();
        // Announce the newly shown page.
        this . triggerImmediateNarration( true );
    }

    @Override public Component getNarrationMessage() {
        // Narrates the page that is currently painted.
        final StringBuilder text = new StringBuilder();
        // Joins the code points of the current page's lines with spaces; styles are dropped
        // because only text is narrated.
        for( int i = 0 ; i < this . rows && this . page * this . rows + i < this . lines . size() ; i++ ) {
            this . lines . get( this . page * this . rows + i ) . accept( ( index, style,
                                                                           codePoint ) -> {
                text . appendCodePoint( codePoint );
                return true;
            } );
            text . append( " " );
        }
        return this . title . copy() . append( ". " ) . append( this . observed ?
            this . observationCaption() : Component . empty() ) . append( ". " ) . append(
            Component . translatable( "function." + "braritec_rpg" + ".page" , this . page + 1 ,
                Math . max( 1 , (this . lines . size() + Math . max( 1 , this . rows ) - 1 ) /
                Math . max( 1 , this . rows ) ) ) ) . append( ". " ) . append( Component . literal( text . toString() ) );
    }

    private void buttons() {
        this . before . active = this . page > 0;
        // Next stays active while lines remain past this page: with 70 lines and 32 rows it works
        // on pages 0 and 1, but not on page 2, since 3 × 32 = 96 is not below 70.
        this . after . active = (this . page + 1) * this . rows < this . lines . size();
    }

    @Override public void extractRenderState( final GuiGraphicsExtractor g , final int mx ,
                                              final int my , final float dt ) {
        this . extractTransparentBackground( g );
        VanillaPanels . panel( g , this . x , this . y , this . w , this . h );
        g . textWithWordWrap( this . font , this . title , this . x + 14 , this . y + 12 ,
                this . w - 28 , 0xff303030 , false );
        if( this . observed ) g . textWithWordWrap( this . font , this . observationCaption() ,
                this . x + 16 , this . y + this . captionY , this . w - 32 , 0xff505050 , false );
        for( int i = 0 ; i < this . rows && this . page * this . rows + i < this . lines . size() ; i++ )
            g . text( this . font , this . lines . get( this . page * this . rows + i ) ,
                this . x + 16 , this . y + this . bodyY + i * this . font . lineHeight ,
                0xff303030 , false );
        // The page label appears only when the body needs more than one page.
        if( this . lines . size() > this . rows )
            g . text( this . font , Component . translatable( "function." + "braritec_rpg" + ".page" , this . page + 1 , (this . lines . size() + this . rows - 1) / this . rows ) , this . x + 16 , this . y + this . h - 41 , 0xff505050 , false );
        // Widgets are drawn last, over the panel and the text.
        super . extractRenderState( g , mx , my , dt );
    }

    private boolean parentAvailable() {
        // A changed connection or level, or a container menu that is no longer open, makes the parent stale.
        if( this . bound && (this . minecraft . getConnection() != this . connection ||
            this . minecraft . level != this . level) ) return false;
        if( this . parent instanceof MenuAccess<?> container )
            return this . minecraft . player != null && this . minecraft . player . isAlive() &&
                this . minecraft . player . containerMenu == container . getMenu();
        return true;
    }

    /**
     * A stale parent closes the window outright.
     */
    @Override public void tick() { if( ! this . parentAvailable() ) this . minecraft . setScreenAndShow( null ); }

    @Override public boolean isPauseScreen() { return false; }

    /**
     * Releases the scale lease taken in init before the base cleanup runs.
     */
    @Override public void removed() { this . canvas . release(); super . removed(); }

    @Override public void onClose() {
        // Done and escape return to the parent only while it is still valid; otherwise no screen
        // is shown.
        this . minecraft . setScreenAndShow( this . parentAvailable() ? this . parent : null );
    }
}
