package standin.launcher;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Stream;

/**
 * Stand-in: Modrinth's version API and CDN for the packs in a folder of its own: each folder in it is
 * a version, named by its id, and its files are that version's files (the first by name is the
 * primary one). Served by {@link Sites} as https://api.modrinth.com/v2/version/ID and
 * https://cdn.modrinth.com/data/ID/FILE.
 */
final class PackSite {
    private final Path dir;

    PackSite(Path dir) {
        this.dir = dir;
    }

    /** The version entry for /v2/version/ID, with each file's real size and hashes; null for an unknown id. */
    byte[] version(String path) throws IOException {
        String id = path.startsWith("/v2/version/") ? path.substring("/v2/version/".length()) : "";
        if (!id.matches("[A-Za-z0-9]+") || !Files.isDirectory(dir.resolve(id))) return null;
        List<Path> files;
        try (Stream<Path> list = Files.list(dir.resolve(id))) {
            files = list.filter(Files::isRegularFile).sorted().toList();
        }
        JsonArray entries = new JsonArray();
        for (Path file : files) {
            byte[] bytes = Files.readAllBytes(file);
            JsonObject hashes = new JsonObject();
            hashes.addProperty("sha1", hash("SHA-1", bytes));
            hashes.addProperty("sha512", hash("SHA-512", bytes));
            JsonObject entry = new JsonObject();
            entry.add("hashes", hashes);
            entry.addProperty("url", url(id, file.getFileName().toString()));
            entry.addProperty("filename", file.getFileName().toString());
            entry.addProperty("primary", entries.isEmpty());
            entry.addProperty("size", bytes.length);
            entries.add(entry);
        }
        JsonObject version = new JsonObject();
        version.addProperty("id", id);
        version.add("files", entries);
        return version.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** A version's file for /data/ID/FILE; null when there is none. */
    byte[] file(String path) throws IOException {
        String[] parts = path.split("/");
        if (parts.length != 4 || !parts[1].equals("data") || !parts[2].matches("[A-Za-z0-9]+") || parts[3].startsWith(".")) return null;
        Path file = dir.resolve(parts[2]).resolve(parts[3]);
        return Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
    }

    /** The file's CDN address, its name percent-encoded as a URL path. */
    private static String url(String id, String name) {
        try {
            return new URI("https", Sites.CDN, "/data/" + id + "/" + name, null).toASCIIString();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String hash(String algorithm, byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
