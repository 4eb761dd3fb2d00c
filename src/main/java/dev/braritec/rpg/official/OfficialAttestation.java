/*
 * Holds the eight attestation fields after normalising them. Protocol, nonce and version are
 * trimmed and must be 1 to 64 characters long. The loader is parsed through OfficialClientLoader
 * and stored as its wire name, the three hashes go through OfficialSecurityConfig.normalizeHash,
 * and the transfer ticket may be empty. The overloads taking a loader object all end in the
 * canonical constructor, so every instance has passed these checks.
 */
package dev.braritec.rpg.official;

/** Validated, length-bounded fields of a client attestation. */
public record OfficialAttestation(String protocol, String nonce, String loader, String version,
        String buildSha256, String modInventorySha256, String resourcePackInventorySha256,
        String transferTicket) {
    public OfficialAttestation(String protocol, String nonce, OfficialClientLoader loader,
            String version, String buildSha256, String modInventorySha256,
            String resourcePackInventorySha256) {
        this(protocol, nonce, loader.wireName(), version, buildSha256, modInventorySha256,
                resourcePackInventorySha256, "");
    }
    public OfficialAttestation(String protocol, String nonce, OfficialClientLoader loader,
            String version, String buildSha256, String modInventorySha256,
            String resourcePackInventorySha256, String transferTicket) {
        this(protocol, nonce, loader.wireName(), version, buildSha256, modInventorySha256,
                resourcePackInventorySha256, transferTicket);
    }

    /**
     * Fields are checked in declaration order, so the first invalid one decides which exception is
     * thrown.
     */
    public OfficialAttestation(String protocol, String nonce, String loader, String version,
            String buildSha256, String modInventorySha256,
            String resourcePackInventorySha256, String transferTicket) {
        this.protocol = bounded(protocol, 64, "protocol");
        this.nonce = bounded(nonce, 64, "nonce");
        this.loader = OfficialClientLoader.parse(loader).wireName();
        this.version = bounded(version, 64, "version");
        this.buildSha256 = OfficialSecurityConfig.normalizeHash(buildSha256);
        this.modInventorySha256 = OfficialSecurityConfig.normalizeHash(modInventorySha256);
        this.resourcePackInventorySha256 = OfficialSecurityConfig.normalizeHash(resourcePackInventorySha256);
        // A null ticket becomes empty, the same value the seven-argument constructor passes.
        this.transferTicket = transferTicket == null ? "" : transferTicket.trim();
        // A pipe would split this field in two when OfficialAttestationPayload joins and later
        // splits the fields, so it is rejected along with tickets over 1024 characters.
        if (this.transferTicket.length() > 1024 || this.transferTicket.indexOf('|') >= 0) {
            throw new IllegalArgumentException("transferTicket has an invalid value");
        }
    }

    private static String bounded(String value, int maximum, String name) {
        // Null counts as empty and is rejected. A 65-character nonce and one made only of spaces
        // both throw.
        String normalized = value == null ? "" : value.trim();
        if (normalized.isEmpty() || normalized.length() > maximum) {
            throw new IllegalArgumentException(name + " has an invalid length");
        }
        return normalized;
    }
}
