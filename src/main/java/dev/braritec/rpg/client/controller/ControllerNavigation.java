/*
 * Collects the screen points a controller cursor can jump to, and picks the next one in a stick
 * direction. targets gathers the centres of visible, active widgets, then any catalogue panel
 * targets, then slot centres. next scores that list against the cursor, and slotAt tells whether
 * the cursor is over a usable slot while nothing is carried.
 */
package dev.braritec.rpg.client.controller;

import dev.braritec.rpg.client.inventory.InventoryScreenAccess;
import dev.braritec.rpg.client.recipecatalog.CatalogPanel;
import dev.braritec.rpg.client.recipecatalog.CatalogScreenAccess;
import dev.braritec.rpg.client.storage.StorageChestScreen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;

public final class ControllerNavigation {
    public record Point(double x,double y) {}
    /**
     * A slot point is the slot origin plus half its size: 8 for a 16-pixel slot, or
     * (cellSize-2)/2, so a cell of 20 gives 9. Points that fall outside the screen are dropped.
     */
    public static List<Point> targets(Screen screen){var out=new ArrayList<Point>();widgets(screen,out,0,0,screen.width,screen.height,0);if(screen instanceof CatalogScreenAccess ca){CatalogPanel panel=ca.forest$visibleCatalogue();if(panel!=null)for(double[]p:panel.controllerTargets())out.add(new Point(p[0],p[1]));}if(screen instanceof AbstractContainerScreen<?> s&&screen instanceof InventoryScreenAccess a)for(Slot sl:s.getMenu().slots)if(sl.isActive()&&sl.x>=0&&sl.y>=0){double o=screen instanceof StorageChestScreen c?(c.cellSize()-2)/2.0:8.0;double x=a.braritecRpg$left()+sl.x+o,y=a.braritecRpg$top()+sl.y+o;if(x>=0&&x<screen.width&&y>=0&&y<screen.height)out.add(new Point(x,y));}return out;}
    /**
     * Walks nested containers and narrows the clip box to each container widget's bounds; a leaf
     * counts only if it lies wholly inside that box. It stops past depth 16 or at 1024 points, and
     * a hidden or inactive container widget hides its whole subtree.
     */
    private static void widgets(ContainerEventHandler h,List<Point>out,int l,int t,int r,int b,int d){if(d>16||out.size()>=1024)return;if(h instanceof AbstractWidget ww){if(!ww.visible||!ww.active)return;l=Math.max(l,ww.getX());t=Math.max(t,ww.getY());r=Math.min(r,ww.getRight());b=Math.min(b,ww.getBottom());}for(GuiEventListener child:h.children()){if(child instanceof AbstractWidget w&&!(child instanceof ContainerEventHandler)&&w.visible&&w.active&&w.getX()>=l&&w.getRight()<=r&&w.getY()>=t&&w.getBottom()<=b)out.add(new Point(w.getX()+w.getWidth()/2.0,w.getY()+w.getHeight()/2.0));if(child instanceof ContainerEventHandler c)widgets(c,out,l,t,r,b,d+1);if(out.size()>=1024)return;}}
    /**
     * Points within 2 along the direction are skipped, and sideways offset weighs four times as
     * much. From (100,50) moving right, (120,55) scores 20+20=40 and beats (110,70) at 10+80=90.
     * Returns null when no point lies ahead.
     */
    public static Point next(List<Point>points,double x,double y,int dx,int dy){Point best=null;double score=Double.MAX_VALUE;for(Point p:points){double along=(p.x-x)*dx+(p.y-y)*dy,cross=Math.abs((p.x-x)*dy-(p.y-y)*dx);if(along<=2)continue;double value=along+cross*4;if(value<score){best=p;score=value;}}return best;}
    /**
     * The hit box is half-open and is 16 pixels, or cellSize-2 for storage chests.
     */
    public static boolean slotAt(Screen screen,double x,double y){if(!(screen instanceof AbstractContainerScreen<?> s)||!(screen instanceof InventoryScreenAccess a)||!s.getMenu().getCarried().isEmpty())return false;int size=screen instanceof StorageChestScreen c?c.cellSize()-2:16;return s.getMenu().slots.stream().anyMatch(sl->sl.isActive()&&sl.x>=0&&sl.y>=0&&x>=a.braritecRpg$left()+sl.x&&x<a.braritecRpg$left()+sl.x+size&&y>=a.braritecRpg$top()+sl.y&&y<a.braritecRpg$top()+sl.y+size);}
    private ControllerNavigation(){}
}
