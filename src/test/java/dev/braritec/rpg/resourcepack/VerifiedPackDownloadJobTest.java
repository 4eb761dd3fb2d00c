/*
 * Checks the re-verification VerifiedPackDownloadMixin runs on downloaded packs
 * (ExternalPackCatalog.verifyDownloaded): an official part whose file has the wrong size or comes from
 * the wrong URL is rejected, and a hash that is no official part is left alone.
 * It goes through the callee, not HttpUtil.downloadFile: the stand-in's download only hands back a
 * cached file whose SHA-1 is the expected one, and no official part's bytes ship in this tree, so no
 * download of an official part reaches the mixin.
 */
package dev.braritec.rpg.resourcepack;

import dev.braritec.rpg.resourcepack.ExternalPackCatalog;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class VerifiedPackDownloadJobTest {

    @Test
    void officialPartWithWrongBytesOrUrlIsRejected() throws Exception {
        ExternalPackCatalog catalog = ExternalPackCatalog.embedded();
        var manifest = catalog.at(512);
        var part = manifest.parts().getFirst();
        Path file = Files.createTempFile("pack2400", ".zip");
        try {
            Files.write(file, new byte[] {1, 2, 3});
            assertEquals("External HD pack rejected before loading", assertThrows(IllegalStateException.class,
                    () -> catalog.verifyDownloaded(part.sha1(), manifest.url(part), file)).getMessage());
            assertEquals("Official HD request differs from the signed mod descriptor", assertThrows(IllegalStateException.class,
                    () -> catalog.verifyDownloaded(part.sha1(), "https://packs.example/otro/falso.zip", file)).getMessage());
            catalog.verifyDownloaded("0000000000000000000000000000000000000000", "https://packs.example/otro/falso.zip", file);
        } finally {
            Files.deleteIfExists(file);
        }
    }
}
