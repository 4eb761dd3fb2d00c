/*
 * Customises the tab player list only while the mod's client support is available. For the length
 * of one extractRenderState call, it swaps the header and footer, decorates player names and
 * recolours the backgrounds. The HEAD hook saves the server's header and footer, installs composed
 * ones and sets the customizing flag; the RETURN hook restores the originals and clears the flag.
 * The name hook and both constant overrides read that flag, so they change output only when called
 * inside that window.
 */
package dev.braritec.rpg.mixin.client;

import dev.braritec.rpg.client.playerlist.RpgPlayerListClient;
import dev.braritec.rpg.playerlist.PlayerListPresentation;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Scoreboard;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerTabOverlay.class)
abstract class PlayerTabOverlayPresentationMixin {

    @Shadow @Final private Minecraft minecraft;
    @Shadow private Component footer;
    @Shadow private Component header;

    /**
     * Server header and footer, held only between the HEAD and RETURN hooks, so the composed text
     * never stays in the shadowed fields.
     */
    @Unique private Component braritecRpg$originalHeader;
    @Unique private Component braritecRpg$originalFooter;
    /**
     * customizing gates every other hook. compact is computed once per render call and reused by
     * the name decoration.
     */
    @Unique private boolean braritecRpg$customizing;
    @Unique private boolean braritecRpg$compact;

    @Inject(method = "extractRenderState",
            at = @At("HEAD"),
            require = 1)
    private void braritecRpg$preparePlayerList(GuiGraphicsExtractor graphics, int guiWidth,
            Scoreboard scoreboard, Objective objective, CallbackInfo callback) {
        // The flag is recomputed on every call, so a change in availability takes effect on the
        // next frame. When it is false, nothing is saved and the RETURN hook does nothing.
        braritecRpg$customizing = RpgPlayerListClient.isAvailable(minecraft);
        if (!braritecRpg$customizing) {
            return;
        }

        braritecRpg$originalHeader = header;
        braritecRpg$originalFooter = footer;
        PlayerListPresentation.Snapshot snapshot = RpgPlayerListClient.snapshot(minecraft);
        // Compact mode depends on both the GUI width and the number of listed players, and the
        // header, footer and names all use the same value.
        braritecRpg$compact = PlayerListPresentation.compactFor(guiWidth, snapshot.listedPlayers());
        header = PlayerListPresentation.composeHeader(header, snapshot, braritecRpg$compact);
        footer = PlayerListPresentation.composeFooter(footer, snapshot, braritecRpg$compact);
    }

    @Inject(method = "extractRenderState",
            at = @At("RETURN"),
            require = 1)
    private void braritecRpg$restoreServerContent(GuiGraphicsExtractor graphics, int guiWidth,
            Scoreboard scoreboard, Objective objective, CallbackInfo callback) {
        if (!braritecRpg$customizing) {
            return;
        }

        header = braritecRpg$originalHeader;
        footer = braritecRpg$originalFooter;
        // Clearing the saved references drops the components. Resetting the flag keeps name
        // decoration and the colour overrides inactive outside extractRenderState.
        braritecRpg$originalHeader = null;
        braritecRpg$originalFooter = null;
        braritecRpg$customizing = false;
    }

    @Inject(method = "getNameForDisplay",
            at = @At("RETURN"),
            cancellable = true,
            require = 1)
    private void braritecRpg$decoratePlayerName(PlayerInfo playerInfo,
            CallbackInfoReturnable<Component> callback) {
        // A null display name is passed through unchanged rather than decorated.
        if (!braritecRpg$customizing || callback.getReturnValue() == null) {
            return;
        }

        callback.setReturnValue(RpgPlayerListClient.decorateName(minecraft, playerInfo,
                callback.getReturnValue(), braritecRpg$compact));
    }

    /**
     * require = 3 makes the mixin fail at load unless at least three Integer.MIN_VALUE constants
     * match in the method. While customizing, every match gets the mod's panel colour.
     */
    @ModifyConstant(method = "extractRenderState",
            constant = @Constant(intValue = Integer.MIN_VALUE),
            require = 3)
    private int braritecRpg$panelBackground(int vanilla) {
        return braritecRpg$customizing ? 0xD0161C17 : vanilla;
    }

    /**
     * The single row-background constant, replaced by the mod's row colour only while customizing.
     */
    @ModifyConstant(method = "extractRenderState",
            constant = @Constant(intValue = 0x20FFFFFF),
            require = 1)
    private int braritecRpg$rowBackground(int vanilla) {
        return braritecRpg$customizing ? 0x342B3A2D : vanilla;
    }
}
