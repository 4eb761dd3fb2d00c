// Stand-in for Minecraft's net.minecraft.util.HttpUtil: file downloads; the stand-in has no network and only finds files already in the cache.
package net.minecraft.util;

import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.OptionalLong;

public class HttpUtil {
    public static Path downloadFile(Path cacheDir, URL url, Map<String, String> headers, HashFunction hashFunction, HashCode expectedHash,
            int maxSize, Proxy proxy, DownloadProgressListener listener) {
        listener.requestStart();
        try {
            if (expectedHash != null) {
                Path cached = cacheDir.resolve(expectedHash.toString());
                if (Files.isRegularFile(cached) && hashFunction.hashBytes(Files.readAllBytes(cached)).equals(expectedHash)) {
                    listener.requestFinished(true);
                    return cached;
                }
            }
        } catch (IOException e) {
            listener.requestFinished(false);
            throw new IllegalStateException("Failed to read cached file for " + url, e);
        }
        listener.requestFinished(false);
        // Nothing is fetched, so headers, maxSize and proxy go unused and downloadStart and
        // downloadedBytes are never called, unlike the game's download path.
        throw new IllegalStateException("No network in the stand-in host; cannot download " + url);
    }

    public interface DownloadProgressListener {
        void requestStart();

        void downloadStart(OptionalLong size);

        void downloadedBytes(long bytes);

        void requestFinished(boolean success);
    }
}
