/*
 * Runs after Minecraft's HTTP download returns and passes the expected hash, the source URL and
 * the resulting file to the embedded catalog for checking. Downloads without an expected hash, or
 * that produced no file, are left unchecked.
 */
package dev.braritec.rpg.resourcepack.mixin;

import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;

import dev.braritec.rpg.resourcepack.ExternalPackCatalog;

import java.net.Proxy;
import java.net.URL;
import java.nio.file.Path;
import java.util.Map;

import net.minecraft.util.HttpUtil;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(HttpUtil.class)
abstract class VerifiedPackDownloadMixin {
    @Inject(method = "downloadFile", at = @At("RETURN"))
    private static void forest$verifyDownloadedBytes(Path cache, URL url, Map<String, String> headers,
            HashFunction function, HashCode expected, int maxBytes, Proxy proxy,
            HttpUtil.DownloadProgressListener progress, CallbackInfoReturnable<Path> callback) {
        if (expected == null || callback.getReturnValue() == null)
            return;
        // The check runs after the vanilla download has finished writing the file. Any exception
        // it throws propagates out of downloadFile to its caller.
        ExternalPackCatalog.embedded().verifyDownloaded(expected.toString(), url.toString(),
                callback.getReturnValue());
    }
}
