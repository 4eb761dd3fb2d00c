/*
 * Drives a colony screen in which each widget mirrors one menu slot: the slot's item supplies the
 * button's label, tooltip and narration, and an empty slot hides the button. init lays out tabs
 * (slots 1–6), rows (9–16), context actions (18–35), footer actions (45–53) and a details button.
 * refresh, which containerTick repeats every tick, re-reads the slots, packs the visible context
 * actions into a three-column block that rises from the bottom, and corrects the selection. A
 * click calls send with its slot; a row click also changes the selected slot. extractRenderState
 * shows that slot's lore as paged cards above the context block, whose top edge contextStart
 * supplies to the background, the paging buttons and the cards.
 */
package dev.braritec.rpg.client.ui;

import dev.braritec.rpg.industry.ui.ActionStatus;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;

/**
 * Colony screen. Tabs and rows sit on the left, the paged details of the selected entry and the
 * context buttons on the right; refresh hides controls whose slot is empty.
 */
public final class ColonyScreen extends FittedFunctionScreen {
    /**
     * Buttons keyed by the menu slot they mirror, in creation order, so refresh visits context
     * slots 18–35 in ascending order and packs them in that order.
     */
    private final Map<Integer, Button> controls = new LinkedHashMap<>();
    /**
     * Slot whose item fills the details area; 0 until a row is clicked, taken by slot 52 whenever
     * that slot holds an item, and reset to 0 by refresh when the chosen slot empties.
     */
    private int selected = 0;
    /**
     * Zero-based page of lore cards; the next arrow increments it without limit, and
     * extractRenderState clamps it to the real page count on every frame.
     */
    private int detailPage;
    private Button up;
    private Button down;

    public ColonyScreen( final ChestMenu menu , final Inventory inventory , final Component title ) {
        super( menu , inventory , title );
    }

    private ItemStack value( final int slot ) { return this . menu . getSlot( slot ) . getItem(); }

    private Component text( final String key ) { return Component . translatable( "colony." +
        "braritec_rpg" + "." + key );
    }

    /**
     * Top edge of the context block, which grows upward in 21-pixel rows of three: seven filled
     * slots among 18–35 give (7 + 2) / 3 = 3 rows, so the block starts 63 pixels above topPos +
     * imageHeight - 65; with none filled it starts exactly there.
     */
    private int contextStart() {
        int count = 0;
        for( int n = 18 ; n <= 35 ; n++ ) if( ! value( n ) . isEmpty() ) count++;
        return this . topPos + this . imageHeight - 65 - ((count + 2) / 3) * 21;
    }

    @Override protected void init() {
        super.init();
        this . controls . clear();
        // The left column is two fifths of the panel, held between 176 and 224 pixels; refresh and
        // both render methods recompute the same clamp, so changing it here alone would misalign
        // the right side.
        final int leftWidth = Math . clamp( this . imageWidth * 2 / 5, 176, 224 );
        final int tabWidth = (this . imageWidth - 24) / 6;
        for( int n = 0 ; n < 6 ; n++ )
            this . button( 1 + n , this . leftPos + 12 + n * tabWidth ,
                this . topPos + 34 , tabWidth - 3 , 20 );
        // Eight rows share the height left after 134 pixels of chrome, capped at 27: an
        // imageHeight of 300 gives min(27, 166 / 8) = 20.
        final int rowHeight = Math . min( 27 , (this . imageHeight - 134) / 8 );
        for( int n = 0 ; n < 8 ; n++ )
            this . button( 9 + n , this . leftPos + 12 , this . topPos + 65 + n * rowHeight ,
                leftWidth - 24 , rowHeight - 3 );
        final int right = this . leftPos + leftWidth + 14;
        final int w = this . imageWidth - leftWidth - 28;
        // Initial two-column placement only; refresh at once moves the visible context buttons
        // into the three-column block.
        for( int n = 0 ; n < 18 ; n++ )
            this . button( 18 + n , right + (n % 2) * (w / 2) ,
                this . topPos + 232 + (n / 2) * 21 , w / 2 - 3 , 18 );
        // Five footer buttons split the inner width; slots 50 and 51 become small arrows, and 53
        // serves as Done while its slot is empty.
        for( int n = 0 ; n < 5 ; n++ )
            this . button( 45 + n , this . leftPos + 12 + n * (this . imageWidth - 24) / 5 ,
                this . topPos + this . imageHeight - 53 , (this . imageWidth - 24) / 5 - 3 , 20 );
        this . button( 50 , this . leftPos + 12 , this . topPos + this . imageHeight - 27 , 24 , 18 );
        this . button( 51 , this . leftPos + 40 , this . topPos + this . imageHeight - 27 , 24 , 18 );
        this . button( 52 , this . leftPos + this . imageWidth - 194 , this . topPos +
            this . imageHeight - 27 , 92 , 20 );
        this . button( 53 , this . leftPos + this . imageWidth - 96 , this . topPos +
                this . imageHeight - 27 , 84 , 20 );
        // The arrows only move detailPage; the lower bound is enforced here, the upper one by the
        // clamp in extractRenderState.
        this . up = this . addRenderableWidget( Button . builder( Component . literal( "‹" ) ,
            b -> this . detailPage = Math . max( 0 , this . detailPage - 1 ) )
            . tooltip( Tooltip . create( this . text( "previous" ) ) )
            . createNarration( ignored -> this . text( "previous" ) . copy() )
            . bounds( right , this . topPos + this . imageHeight - 205 , 20 , 16 ) . build() );
        this . down = this . addRenderableWidget( Button . builder( Component . literal( "›" ) ,
                b -> this . detailPage++ )
            . tooltip( Tooltip . create( this . text( "next" ) ) )
            . createNarration( ignored -> this . text( "next" ) . copy() )
            . bounds( right + 24 , this . topPos + this . imageHeight - 205 , 20 , 16 ) . build() );
        this . up . visible = this . down . visible = false;
        // Opens the selected slot's full description in a paged window that can return to this
        // screen.
        this . addRenderableWidget( Button . builder( Component . translatable(
                    "forging." + "braritec_rpg" + ".details" ) ,
                b -> this . minecraft . setScreenAndShow( new ContextDetailsScreen( this ,
                        this . title , this . details() , true ) ) )
            . bounds( this . leftPos + this . imageWidth - 88 , this . topPos + 6 , 76 , 20 ) . build() );
        // Runs after up and down exist, so the first layout already places them against the
        // context block.
        this . refresh();
    }

    private void button( final int index , final int x , final int y , final int w , final int h ) {
        // While slot 53 is empty, its click closes the screen instead of sending; row slots 9–16
        // become the selection and restart paging before the click is sent like any other.
        final Button b = this . addRenderableWidget( Button . builder( Component . empty() , click -> {
            if( index == 53 && this . value( index ) . isEmpty() ) { this . onClose(); return; }
            if( index >= 9 && index <= 16 ) { this . selected = index; this . detailPage = 0; }
            this . send( index , 0 );
        } ) . createNarration( ignored -> index == 53 && this . value( index ) . isEmpty() ?
            Component . translatable( "gui.done" ) : this . description( this . value( index ) ) . copy() )
            . bounds( x , y , w , h ) . build() );
        this . controls . put( index , b );
    }

    /**
     * Joins the item name and each lore line with newlines; an empty slot yields the unobserved
     * status text instead.
     */
    private Component description( final ItemStack item ) {
        if( item . isEmpty() ) return ActionStatus . text( "reason.unobserved" );
        final MutableComponent body = item . getHoverName() . copy();
        for( final Component line : item . getOrDefault( DataComponents . LORE , ItemLore . EMPTY ) . lines() )
            body . append( "\n" ) . append( line );
        return body;
    }

    /** Finds the first principal cause nested in a component, searching arguments and siblings. */
    private Component primaryCause( final Component d ) {
        // Depth first: a colony group translation returns its second argument directly; otherwise
        // component arguments are searched before siblings, and the first non-null result wins.
        if( d . getContents() instanceof TranslatableContents t ) {
            final Object[] args = t . getArgs();
            if( t . getKey() . equals( "paths." + "braritec_rpg" + ".colony.group" ) &&
                args . length > 1 && args[ 1 ] instanceof Component c ) return c;
            for( final Object arg : args ) if( arg instanceof Component c ) {
                final Component found = this . primaryCause( c );
                if( found != null ) return found;
            }
        }
        for( final Component child : d . getSiblings() ) {
            final Component found = this . primaryCause( child );
            if( found != null ) return found;
        }
        return null;
    }
    /**
     * Scans slot 9's lore line by line and returns the first principal cause, or null when no line
     * carries one.
     */
    private Component primaryCause() {
        for( final Component line : this . value( 9 ) . getOrDefault(
                                            DataComponents . LORE , ItemLore . EMPTY ) . lines() ) {
            final Component cause = this . primaryCause( line );
            if( cause != null ) return cause;
        }
        return null;
    }

    private Component details() { return this . description( this . value( this . selected ) ); }

    @Override public Component getNarrationMessage() {
        return this . title . copy() . append( ". " ) . append( this . details() );
    }

    private void refresh() {
        int context = 0;
        for( final var e : this . controls . entrySet() ) {
            final ItemStack s = this . value( e . getKey() );
            final Button b = e . getValue();
            // Slot 53 stays visible while empty because it then acts as Done; every other control
            // disappears with its slot's item.
            b . visible = e . getKey() == 53 || ! s . isEmpty();
            if( ! b . visible ) continue;
            // Labels: Done for an empty 53, arrows for 50 and 51, translated footer text for
            // 45–49, otherwise the item name.
            b . setMessage( e . getKey() == 53 && s . isEmpty() ?
                Component . translatable( "gui.done" ) : e . getKey() == 50 ?
                Component . literal( "‹" ) : e . getKey() == 51 ? Component . literal( "›" ) :
                e . getKey() >= 45 && e . getKey() <= 49 ?
                    this . text( "footer." + e . getKey() ) : s . getHoverName() );
            final MutableComponent tooltip = this . description( s ) . copy();
            b . setTooltip( Tooltip . create( tooltip ) );
            if( e . getKey() >= 9 && e . getKey() <= 16 && e . getKey() == this . selected )
                b . setMessage( Component . literal( "› " ) . append( s . getHoverName() ) );
            // Hidden buttons never reach here, so context counts only filled slots and packs them
            // without gaps: the fourth filled slot (context 3) goes to column 0 of the second row,
            // 21 pixels below contextStart.
            if( e . getKey() >= 18 && e . getKey() <= 35 ) {
                final int w = (this . imageWidth - Math . clamp(
                    this . imageWidth * 2 / 5 , 176 , 224 ) - 28) / 3;
                final int start = this . contextStart();
                b . setWidth( w - 3 );
                b . setPosition( this . leftPos + Math . clamp( this . imageWidth * 2 / 5 ,
                    176 , 224 ) + 14 + (context % 3) * w , start + (context / 3) * 21 );
                context++;
            }
        }
        // A filled slot 52 reclaims the selection on every refresh, so row clicks cannot move it
        // away while it holds an item; detailPage resets only on the switch.
        if( ! this . value( 52 ) . isEmpty() && this . selected != 52 ) { this . selected = 52; this . detailPage = 0; }
        if( this . value( this . selected ) . isEmpty() ) this . selected = 0;
        // Guards against a refresh before the paging buttons exist; both sit 22 pixels above the
        // context block and follow its height.
        if( this . up != null ) {
            this . up . setY( this . contextStart() - 22 );
            this . down . setY( this . contextStart() - 22 );
        }
    }

    @Override protected void containerTick() {
        // currentContext decides whether the screen stays open; the layout is recomputed every
        // tick because slot contents can change at any time.
        if( ! this . currentContext() ) { this . onClose(); return; }
        this . refresh();
    }

    @Override public void extractBackground( final GuiGraphicsExtractor g , final int mx , final int my , final float dt ) {
        super . extractBackground( g , mx , my , dt );
        VanillaPanels . panel( g , this . leftPos , this . topPos , this . imageWidth , this . imageHeight );
        final int divide = this . leftPos + Math . clamp( this . imageWidth * 2 / 5 , 176 , 224 );
        g . fill( this . leftPos + 8 , this . topPos + 28 , this . leftPos + this . imageWidth - 8 , this . topPos + 29 , 0xff98754e );
        g . fill( divide , this . topPos + 62 , divide + 1 , this . topPos + this . imageHeight - 63 , 0xff555555 );
        // The workspace panel ends 8 pixels above the context block, so it shrinks as more context
        // actions appear.
        VanillaPanels . workspacePanel( g , divide + 8 , this . topPos + 62 ,
            this . leftPos + this . imageWidth - 10 - (divide + 8) ,
            this . contextStart() - 8 - (this . topPos + 62) );
    }

    @Override protected void extractLabels( final GuiGraphicsExtractor g , final int mx , final int my ) {
        VanillaPanels . fitted( g , this . font , this . title , 12 , 10 ,
            this . imageWidth - 112 , 0xff303030 , mx - this . leftPos , my - this . topPos );
    }

    @Override public void extractRenderState( final GuiGraphicsExtractor g , final int mx ,
                                              final int my , final float dt ) {
        super . extractRenderState( g , mx , my , dt );
        // Draws the full name-plus-lore tooltip for a hovered control whose slot holds an item.
        for( final var e : this . controls . entrySet() ) {
            final Button control = e . getValue();
            if( control . visible && VanillaPanels . tooltipActive( control , mx , my ) &&
                ! this . value( e . getKey() ) . isEmpty() )
                VanillaPanels . tooltip( g , this . font , this . description( this . value( e . getKey() ) ) , mx , my );
        }
        final int x = this . leftPos + Math . clamp( this . imageWidth * 2 / 5 , 176 , 224 ) + 15;
        final int y = this . topPos + 70;
        final int w = this . imageWidth - (x - this . leftPos) - 25;
        final ItemStack s = this . value( this . selected );
        // With nothing selected, paging is hidden and a single question-mark card fills the
        // details area.
        if( s . isEmpty() ) {
            this . up . visible = this . down . visible = false;
            VanillaPanels . observationCard( g , this . font ,
                ActionStatus . text( "reason.unobserved" ) , "?" , x , y , w , 36 , mx , my );
            return;
        }
        g . fakeItem( s , x , y );
        VanillaPanels . fitted( g , this . font , s . getHoverName() , x + 24 , y + 4 , w - 24 , 0xff303030 , mx , my );
        final List< Component > lore = s . getOrDefault( DataComponents . LORE , ItemLore . EMPTY ) . lines();
        final int first = y + 26;
        final int bottom = this . contextStart() - 29;
        // Cards are 32 pixels tall on a 36-pixel stride, placed between the name and 29 pixels
        // above the context block: 150 free pixels give capacity 4, and 9 lore lines then give (9
        // + 3) / 4 = 3 pages, with at least one page even without lore.
        final int capacity = Math . max( 1 , ( bottom - first ) / 36 );
        final int pages = Math . max( 1 , ( lore . size() + capacity - 1 ) / capacity );
        // This clamp bounds the unchecked increments from the next arrow and handles lore that has
        // shrunk since the last frame.
        this . detailPage = Math . clamp( this . detailPage , 0 , pages - 1 );
        this . up . visible = this . down . visible = pages > 1;
        this . up . active = this . detailPage > 0;
        this . down . active = this . detailPage + 1 < pages;
        for( int n = 0; n < capacity && this . detailPage * capacity + n < lore.size(); n++ ) {
            final Component line = lore.get( this . detailPage * capacity + n );
            // The mark depends on the selected item's name key suffix, not on the line; a
            // non-translatable name gives an empty key and the plain dot.
            final String key = s.getHoverName() . getContents() instanceof TranslatableContents t ?
                t . getKey() : "";
            final String mark = key.endsWith( "council_intervention" ) ? "!" :
                key.endsWith( "council_progress" ) ? ">" : key.endsWith( "council_objectives" ) ? "=" : "·";
            // With slot 0 selected, the first card of the first page shows the principal cause
            // instead of the raw line; the raw line stays available as its tooltip.
            final Component principal = this . selected == 0 && this . detailPage == 0 && n == 0 ?
                this . primaryCause() : null;
            VanillaPanels . observationCard( g , this . font ,
                principal == null ? line : principal , principal == null ? mark : "!" , x, first + n * 36, w, 32, mx, my );
            if( principal != null && mx >= x && mx < x + w &&
                my >= first + n * 36 && my < first + n * 36 + 32 )
                VanillaPanels . tooltip( g , this . font , line , mx , my );
        }
        // One-based page counter beside the arrows.
        if( pages > 1 )
            g . text( this . font , Component . literal(
                String . valueOf( this . detailPage + 1 ) + " / " + pages ) ,
                x + 50 , this . contextStart() - 20 , 0xff505050 , false );
    }
}
