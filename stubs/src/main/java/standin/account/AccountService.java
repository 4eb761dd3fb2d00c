// Stand-in for the local account service (Discord sign-in and billing) that the mod's AccountBridge calls at AccountConfig.serviceUrl: a loopback HTTP server keeping links, unions, suspensions and link codes in memory; billing always answers unpaid.
package standin.account;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Answers POST /private/&lt;operation&gt; for the operations AccountBridge.call allows, after checking
 * the request as the bridge signs it: HMAC-SHA256, keyed with the key file's hex text, over time,
 * nonce, method, path and the body's SHA-256, one per line. A time more than WINDOW seconds off, a
 * nonce already seen, or a wrong signature gets 401 and status UNAUTHORIZED.
 * The Discord side of a link is played by the operator on standard input: {@code claim CODE NAME}.
 */
public final class AccountService {
    static final Set<String> OPERATIONS = Set.of("create", "poll", "confirm", "status", "recovery", "roles", "receipts",
            "ack", "union", "metric");
    static final long WINDOW = 300, CHALLENGE_SECONDS = 600;
    private static final String CODE_LETTERS = "ABCDEFGHJKMNPQRSTUVWXYZ23456789";

    record Link(String subject, String display, long since) {}

    static final class Challenge {
        final String id = UUID.randomUUID().toString(), code, forest, subject, session;
        final long expires;
        String display, claim;

        Challenge(String code, String forest, String subject, String session, long expires) {
            this.code = code;
            this.forest = forest;
            this.subject = subject;
            this.session = session;
            this.expires = expires;
        }
    }

    private final byte[] key;
    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    /** Nonces seen, with the time they were signed at; dropped once that time leaves the window. */
    private final Map<String, Long> nonces = new HashMap<>();
    /** Forest identity to its Discord link. */
    private final Map<String, Link> links = new HashMap<>();
    /** Pending link challenges by id. */
    private final Map<String, Challenge> challenges = new HashMap<>();
    /** Unions: source forest identity to the target it was folded into. */
    private final Map<String, String> redirects = new HashMap<>();
    private final Set<String> suspended = new HashSet<>();
    private final Map<String, Integer> metrics = new TreeMap<>();
    /** The last status answered for each forest identity asked about, for the state command. */
    private final Map<String, String> seen = new TreeMap<>();

    public AccountService(Path keyFile, InetSocketAddress address) throws IOException {
        // The same rule as AccountBridge: at most 256 bytes, 64 to 128 hex characters once trimmed.
        String secret = Files.size(keyFile) <= 256 ? Files.readString(keyFile).trim() : "";
        if (!secret.matches("[a-fA-F0-9]{64,128}"))
            throw new IllegalArgumentException("Key file must hold 64 to 128 hexadecimal characters: " + keyFile);
        if (!address.getAddress().isLoopbackAddress())
            throw new IllegalArgumentException("The account service listens on loopback only");
        key = secret.getBytes(StandardCharsets.UTF_8);
        http = HttpServer.create(address, 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    static long now() {
        return Instant.now().getEpochSecond();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        JsonObject answer;
        try (exchange) {
            String path = exchange.getRequestURI().getRawPath();
            String operation = path.startsWith("/private/") ? path.substring(9) : "";
            byte[] body = exchange.getRequestBody().readNBytes(32_769);
            if (!exchange.getRequestMethod().equals("POST") || !OPERATIONS.contains(operation)) {
                code = 404;
                answer = status("UNKNOWN_OPERATION");
            } else if (body.length > 32_768) {
                code = 413;
                answer = status("PAYLOAD_TOO_LARGE");
            } else {
                String refused = refused(exchange, path, body);
                if (refused != null) {
                    System.out.println("account: refused /private/" + operation + ": " + refused);
                    code = 401;
                    answer = status("UNAUTHORIZED");
                } else {
                    try {
                        answer = answer(operation,
                                JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
                    } catch (RuntimeException invalid) {
                        code = 400;
                        answer = status("INVALID_REQUEST");
                    }
                }
            }
            byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(code, out.length);
            exchange.getResponseBody().write(out);
        }
    }

    /** Why a request is refused, or null when its signature, time and nonce hold. */
    private synchronized String refused(HttpExchange exchange, String path, byte[] body) {
        String stamp = exchange.getRequestHeaders().getFirst("X-Forest-Time");
        String nonce = exchange.getRequestHeaders().getFirst("X-Forest-Nonce");
        String signature = exchange.getRequestHeaders().getFirst("X-Forest-Signature");
        if (stamp == null || nonce == null || signature == null || !stamp.matches("\\d{1,12}") || nonce.length() > 64)
            return "missing or malformed signature headers";
        try {
            String fingerprint = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body));
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            byte[] expected = HexFormat.of().formatHex(mac.doFinal(String.join("\n", stamp, nonce, "POST", path, fingerprint)
                    .getBytes(StandardCharsets.UTF_8))).getBytes(StandardCharsets.UTF_8);
            if (!MessageDigest.isEqual(expected, signature.toLowerCase().getBytes(StandardCharsets.UTF_8)))
                return "wrong signature";
        } catch (Exception e) {
            return "signature check failed";
        }
        long time = Long.parseLong(stamp), now = now();
        if (Math.abs(now - time) > WINDOW)
            return "time outside " + WINDOW + " seconds";
        nonces.values().removeIf(seen -> now - seen > WINDOW);
        if (nonces.putIfAbsent(nonce, time) != null)
            return "nonce already used";
        return null;
    }

    private static JsonObject status(String status) {
        var json = new JsonObject();
        json.addProperty("status", status);
        return json;
    }

    private static String text(JsonObject data, String name) {
        if (!data.has(name) || !data.get(name).isJsonPrimitive())
            throw new IllegalArgumentException(name);
        return data.get(name).getAsString();
    }

    /** The identity a forest now stands for, following unions. */
    private String resolve(String forest) {
        while (redirects.containsKey(forest))
            forest = redirects.get(forest);
        return forest;
    }

    private synchronized JsonObject answer(String operation, JsonObject data) {
        return switch (operation) {
            case "status" -> {
                String forest = text(data, "forest"), target = resolve(forest);
                var answer = status(!target.equals(forest) ? "IDENTITY_REDIRECT" : suspended.contains(forest)
                        ? "SUSPENDED" : links.containsKey(forest) ? "LINKED" : "UNLINKED");
                if (!target.equals(forest))
                    answer.addProperty("forest", target);
                else if (answer.get("status").getAsString().equals("LINKED"))
                    answer.addProperty("verified", now());
                seen.put(forest, answer.get("status").getAsString());
                yield answer;
            }
            case "create" -> create(text(data, "forest"), text(data, "subject"), text(data, "session"));
            case "poll", "confirm" -> {
                var c = challenges.get(text(data, "id"));
                if (c == null || !c.forest.equals(text(data, "forest")) || !c.subject.equals(text(data, "subject"))
                        || !c.session.equals(text(data, "session")))
                    yield status("UNKNOWN_CHALLENGE");
                if (c.expires < now()) {
                    challenges.remove(c.id);
                    yield status("EXPIRED");
                }
                if (operation.equals("poll")) {
                    if (c.claim == null)
                        yield status("PENDING");
                    var proposal = status("PROPOSED");
                    proposal.addProperty("claim_token", c.claim);
                    proposal.addProperty("display", c.display);
                    yield proposal;
                }
                if (c.claim == null || !c.claim.equals(text(data, "claim")))
                    yield status("INVALID_CLAIM");
                challenges.remove(c.id);
                links.put(c.forest, new Link(c.subject, c.display, now()));
                System.out.println("account: " + c.forest + " linked to Discord " + c.display);
                yield status("LINKED");
            }
            case "union" -> {
                String source = text(data, "source"), target = text(data, "target");
                if (target.equals(redirects.get(source)))
                    yield status("IDENTITIES_UNIFIED");
                if (source.equals(target) || redirects.containsKey(source) || redirects.containsKey(target)
                        || suspended.contains(source) || suspended.contains(target))
                    yield status("UNION_REFUSED");
                redirects.put(source, target);
                // The link follows the union when the target has none.
                if (links.containsKey(source))
                    links.putIfAbsent(target, links.get(source));
                System.out.println("account: " + source + " (" + text(data, "sourceSubject") + ") unified into " + target
                        + " (" + text(data, "targetSubject") + ")");
                yield status("IDENTITIES_UNIFIED");
            }
            // Billing is unpaid: nothing was bought, so there is no receipt to send, acknowledge or
            // turn into a supporter role.
            case "receipts" -> {
                text(data, "forest");
                var none = status("OK");
                none.add("receipts", new JsonArray());
                yield none;
            }
            case "ack" -> status("UNKNOWN_RECEIPT");
            case "roles" -> {
                System.out.println("account: roles for " + text(data, "forest") + " (tier " + text(data, "tier")
                        + "): none, unpaid");
                var none = status("OK");
                none.add("roles", new JsonArray());
                yield none;
            }
            case "metric" -> {
                metrics.merge(text(data, "event") + "/" + text(data, "code"), 1, Integer::sum);
                yield status("RECORDED");
            }
            // No caller of the mod sends it.
            default -> status("UNSUPPORTED");
        };
    }

    /** A live challenge of the same editor session is handed back, so a reopened editor resumes it. */
    private JsonObject create(String forest, String subject, String session) {
        if (suspended.contains(resolve(forest)))
            return status("SUSPENDED");
        if (links.containsKey(forest))
            return status("ALREADY_LINKED");
        challenges.values().removeIf(c -> c.expires < now());
        var c = challenges.values().stream()
                .filter(x -> x.forest.equals(forest) && x.subject.equals(subject) && x.session.equals(session))
                .findFirst().orElse(null);
        if (c == null) {
            var code = new StringBuilder();
            for (int i = 0; i < 8; i++)
                code.append(CODE_LETTERS.charAt(random.nextInt(CODE_LETTERS.length())));
            c = new Challenge(code.toString(), forest, subject, session, now() + CHALLENGE_SECONDS);
            challenges.put(c.id, c);
            System.out.println("account: link code " + c.code + " for " + forest + " (" + subject + "); type `claim "
                    + c.code + " NAME` to claim it as Discord user NAME");
        }
        var answer = status(c.claim == null ? "PENDING" : "PROPOSED");
        answer.addProperty("id", c.id);
        answer.addProperty("code", c.code);
        answer.addProperty("expires", c.expires);
        return answer;
    }

    /** The Discord side of a link: user display claims the code; the mod's poll then proposes it. */
    public synchronized boolean claim(String code, String display) {
        for (var c : challenges.values())
            if (c.code.equalsIgnoreCase(code) && c.expires >= now() && c.claim == null) {
                c.display = display;
                c.claim = UUID.randomUUID().toString();
                return true;
            }
        return false;
    }

    public synchronized void suspend(String forest, boolean value) {
        if (value)
            suspended.add(forest);
        else
            suspended.remove(forest);
    }

    private synchronized void print() {
        seen.forEach((f, s) -> System.out.println("status " + f + " " + s));
        links.forEach((f, l) -> System.out.println("link " + f + " " + l.subject() + " discord " + l.display()));
        challenges.values().forEach(c -> System.out.println("code " + c.code + " " + c.forest
                + (c.claim == null ? " unclaimed" : " claimed by " + c.display)));
        redirects.forEach((s, t) -> System.out.println("union " + s + " -> " + t));
        suspended.forEach(f -> System.out.println("suspended " + f));
        metrics.forEach((m, n) -> System.out.println("metric " + m + " " + n));
    }

    /**
     * Reads the mod's config file (default config/forest-accounts.json, as the mod reads it from its
     * game folder): listens on serviceUrl's loopback host and port, with the key in keyFile. Then
     * reads commands: claim CODE NAME, suspend FOREST, restore FOREST, state.
     */
    public static void main(String[] args) throws Exception {
        Path config = Path.of(args.length > 0 ? args[0] : "config/forest-accounts.json");
        var json = JsonParser.parseString(Files.readString(config)).getAsJsonObject();
        URI url = URI.create(json.get("serviceUrl").getAsString());
        String keyFile = json.get("keyFile").getAsString();
        if (keyFile.isBlank())
            throw new IllegalArgumentException("Set keyFile in " + config);
        var service = new AccountService(Path.of(keyFile),
                new InetSocketAddress(InetAddress.getByName(url.getHost()), url.getPort()));
        System.out.println("account: stand-in account service on " + url + ", key " + keyFile);
        var in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null;) {
            String[] w = line.trim().split("\\s+", 3);
            switch (w[0]) {
                case "claim" -> System.out.println(w.length == 3 && service.claim(w[1], w[2]) ? "claimed " + w[1]
                        : "no open code " + (w.length > 1 ? w[1] : ""));
                case "suspend", "restore" -> {
                    if (w.length > 1)
                        service.suspend(w[1], w[0].equals("suspend"));
                    System.out.println(w[0] + (w.length > 1 ? " " + w[1] : ": name a forest identity"));
                }
                case "state" -> service.print();
                case "" -> {}
                default -> System.out.println("commands: claim CODE NAME, suspend FOREST, restore FOREST, state");
            }
        }
        // At end of input the service keeps answering until the process is stopped.
    }
}
