/*
 * Holds the shop checkout configuration and turns minor-unit prices into display text. The compact
 * constructor rejects any invalid combination, so every instance, whether built by disabled or
 * read by load, has a known currency with minor units, HTTPS or empty URLs, and in-range prices
 * for catalog products. load creates a disabled default file on first run and turns any parse or
 * validation failure into an IOException.
 */
package dev.braritec.rpg.classarena;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Currency;
import java.util.Map;
import java.util.Objects;

/** Public shop URLs and display prices. */
public record CosmeticShopSettings(boolean enabled, String currency, String shopUrl,
                                   String donationUrl, Map<String, Long> prices) {
    public CosmeticShopSettings {
        Objects.requireNonNull(currency);
        Objects.requireNonNull(shopUrl);
        Objects.requireNonNull(donationUrl);
        // Takes an immutable copy, so later changes to the caller's map do not leak in; Map.copyOf
        // rejects null keys or values.
        prices = Map.copyOf(prices);
        // Currency.getInstance throws on an unknown code, and codes without minor units are
        // refused because prices are stored in minor units.
        if (!currency.isEmpty() && Currency.getInstance(currency).getDefaultFractionDigits() < 0)
            throw new IllegalArgumentException("Currency has no minor units");
        validateUrl(shopUrl);
        validateUrl(donationUrl);
        // Prices are minor units from 1 to 100,000,000 and may only name catalog products.
        for (var e : prices.entrySet())
            if (!CosmeticCatalog.product(e.getKey()) || e.getValue() < 1 || e.getValue() > 100_000_000L)
                throw new IllegalArgumentException("Invalid price");
        // An empty currency and empty URLs are allowed only while checkout is disabled; the
        // donation URL may stay empty either way.
        if (enabled && (currency.isBlank() || shopUrl.isBlank()))
            throw new IllegalArgumentException("Checkout requires a currency and HTTPS shop URL");
    }

    private static void validateUrl(String text) {
        // An empty URL means not configured. Otherwise it needs https, a host, no user info and no
        // fragment, and at most 1024 characters, while malformed text makes URI.create throw.
        if (text.isEmpty()) return;
        URI u = URI.create(text);
        if (!"https".equalsIgnoreCase(u.getScheme()) || u.getHost() == null
                || u.getUserInfo() != null || u.getFragment() != null || text.length() > 1024)
            throw new IllegalArgumentException("Only HTTPS public checkout URLs are allowed");
    }

    public static CosmeticShopSettings disabled() { return new CosmeticShopSettings(false, "", "", "", Map.of()); }

    public static CosmeticShopSettings load(Path file) throws IOException {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        if (!Files.exists(file)) {
            var defaults = disabled();
            // Writes the disabled defaults so an operator has a file to edit; checkout stays off
            // until then.
            ArenaFiles.atomic(file, (gson.toJson(defaults) + "\n").getBytes(StandardCharsets.UTF_8));
            return defaults;
        }
        // The 64 KiB cap is checked before the file is read into memory.
        if (Files.size(file) > 65_536) throw new IOException("Shop config too large");
        try {
            // An empty file parses to null and fails here; this and any other runtime error from
            // parsing or from the record's checks surface as an IOException.
            return Objects.requireNonNull(gson.fromJson(Files.readString(file), CosmeticShopSettings.class));
        } catch (RuntimeException e) {
            throw new IOException("Invalid shop configuration; checkout disabled", e);
        }
    }

    public String price(String product) {
        Long value = prices.get(product);
        // A missing price or a blank currency shows a pending-price placeholder instead of
        // failing.
        return value == null || currency.isBlank() ? "Precio pendiente" : money(currency, value);
    }
    public static String money(String currency, long minor) {
        Currency c = Currency.getInstance(currency);
        int digits = c.getDefaultFractionDigits();
        if (digits < 0) throw new IllegalArgumentException("Currency has no minor units");
        // The minor amount is scaled by the currency's digits, e.g. 1999 in USD gives 19.99 USD
        // and 1999 in JPY gives 1999 JPY.
        return BigDecimal.valueOf(minor, digits).toPlainString() + " " + currency;
    }

    /**
     * The constructor already guarantees that an enabled shop has a currency and a shop URL, so
     * only the price needs checking.
     */
    public boolean ready(String product) { return enabled && prices.containsKey(product); }
}
