package standin.launcher;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in: the outside sites the game reaches by name, served over HTTPS on port 443 of a loopback
 * address of this launcher's own (127.x.y.z): Mojang's session service (the profile lookup, answered
 * from the launcher's accounts) and Modrinth's API and CDN ({@link PackSite}). The game is pointed here
 * by the JVM settings of {@link #jvmArgs}: a hosts file naming these hosts (and localhost, the online
 * stand-in's) and a trust store holding the certificate the JDK's keytool made for them.
 */
public final class Sites implements AutoCloseable {
    static final String SESSION = "sessionserver.mojang.com", API = "api.modrinth.com", CDN = "cdn.modrinth.com";
    private static final char[] PASSWORD = "stand-in".toCharArray();

    private final HttpsServer server;
    private final ExecutorService workers;
    private final List<String> jvmArgs;

    private Sites(HttpsServer server, ExecutorService workers, List<String> jvmArgs) {
        this.server = server;
        this.workers = workers;
        this.jvmArgs = jvmArgs;
    }

    /**
     * Serves the sites for this launcher: the hosts file and trust store go into dir, Modrinth's packs are
     * read from dir/modrinth, and the key pair is kept in keyStore (made with keytool when missing).
     */
    public static Sites start(LauncherState state, Path dir, Path keyStore) throws Exception {
        if (!Files.isRegularFile(keyStore)) makeKeyStore(keyStore);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            keys.load(in, PASSWORD);
        }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        Certificate certificate = keys.getCertificate("sites");
        trust.setCertificateEntry("sites", certificate);
        Path trustStore = dir.resolve("trust.p12");
        try (OutputStream out = Files.newOutputStream(trustStore)) {
            trust.store(out, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = bind();
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        PackSite packs = new PackSite(Files.createDirectories(dir.resolve("modrinth")));
        PrivateKey signer = (PrivateKey) keys.getKey("sites", PASSWORD);
        server.createContext("/", exchange -> {
            try (exchange) {
                String host = String.valueOf(exchange.getRequestHeaders().getFirst("host")).replaceFirst(":\\d+$", "");
                String path = exchange.getRequestURI().getPath();
                switch (host) {
                    case SESSION -> profile(exchange, state, signer, path);
                    case API -> send(exchange, packs.version(path));
                    case CDN -> send(exchange, packs.file(path));
                    default -> send(exchange, null);
                }
            } catch (RuntimeException e) {
                System.err.println("[launcher stand-in] " + e);
            }
        });
        ExecutorService workers = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "launcher stand-in sites");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(workers);
        server.start();

        String address = server.getAddress().getAddress().getHostAddress();
        Path hosts = Files.writeString(dir.resolve("hosts"), address + " " + SESSION + " " + API + " " + CDN + "\n127.0.0.1 localhost\n");
        return new Sites(server, workers, List.of("-Djdk.net.hosts.file=" + hosts, "-Djavax.net.ssl.trustStore=" + trustStore,
                "-Djavax.net.ssl.trustStorePassword=" + new String(PASSWORD)));
    }

    /** The settings that point the game's name lookup and trust at these sites. */
    public List<String> jvmArgs() {
        return jvmArgs;
    }

    /** Port 443 on a free loopback address of the form 127.x.y.z. */
    private static HttpsServer bind() throws IOException {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        for (int attempt = 0; ; attempt++) {
            byte[] address = {127, (byte) random.nextInt(1, 255), (byte) random.nextInt(0, 256), (byte) random.nextInt(1, 255)};
            try {
                return HttpsServer.create(new InetSocketAddress(InetAddress.getByAddress(address), 443), 0);
            } catch (BindException e) {
                if (attempt == 20) throw e;
            }
        }
    }

    /** A key pair and certificate for the three host names, made with the JDK's keytool. */
    private static void makeKeyStore(Path keyStore) throws IOException, InterruptedException {
        Files.createDirectories(keyStore.toAbsolutePath().getParent());
        Path keytool = Path.of(System.getProperty("java.home"), "bin", "keytool");
        Process process = new ProcessBuilder(keytool.toString(), "-genkeypair", "-alias", "sites", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=" + SESSION, "-ext", "SAN=dns:" + SESSION + ",dns:" + API + ",dns:" + CDN,
                "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", new String(PASSWORD))
                .redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IOException("keytool failed: " + output);
    }

    /**
     * The session service's profile of a launcher account: id, name and its textures property (signed
     * with this stand-in's key when asked with ?unsigned=false); an unknown id is a 204, as the service answers.
     */
    private static void profile(HttpExchange exchange, LauncherState state, PrivateKey signer, String path) throws IOException {
        String prefix = "/session/minecraft/profile/";
        LauncherState.Account account = path.startsWith(prefix) ? state.account(path.substring(prefix.length())) : null;
        if (account == null) {
            exchange.sendResponseHeaders(path.startsWith(prefix) ? 204 : 404, -1);
            return;
        }
        boolean signed = String.valueOf(exchange.getRequestURI().getQuery()).contains("unsigned=false");
        JsonObject textures = new JsonObject();
        textures.addProperty("timestamp", System.currentTimeMillis());
        textures.addProperty("profileId", account.uuid);
        textures.addProperty("profileName", account.name);
        if (signed) textures.addProperty("signatureRequired", true);
        textures.add("textures", new JsonObject());
        JsonObject property = new JsonObject();
        property.addProperty("name", "textures");
        String value = Base64.getEncoder().encodeToString(textures.toString().getBytes(StandardCharsets.UTF_8));
        property.addProperty("value", value);
        if (signed) {
            try {
                Signature signature = Signature.getInstance("SHA1withRSA");
                signature.initSign(signer);
                signature.update(value.getBytes(StandardCharsets.UTF_8));
                property.addProperty("signature", Base64.getEncoder().encodeToString(signature.sign()));
            } catch (java.security.GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        JsonArray properties = new JsonArray();
        properties.add(property);
        JsonObject profile = new JsonObject();
        profile.addProperty("id", account.uuid);
        profile.addProperty("name", account.name);
        profile.add("properties", properties);
        exchange.getResponseHeaders().set("content-type", "application/json");
        send(exchange, profile.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The bytes with a 200, or a 404 with no body for null. */
    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
        workers.shutdownNow();
    }
}
