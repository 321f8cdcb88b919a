// Stand-in for Minecraft's language: English text read from every assets/*/lang/en_us.json on the
// classpath; a key the language lacks shows bare, as in the game.
package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;

public final class Language {
    private static final Pattern ARGUMENT = Pattern.compile("%(?:(\\d+)\\$)?s|%%");
    private static Map<String, String> english;

    private Language() {
    }

    public static String format(String key, Object[] args) {
        String template = english().get(key);
        if (template == null) return key;
        Matcher matcher = ARGUMENT.matcher(template);
        StringBuilder result = new StringBuilder();
        int next = 0;
        while (matcher.find()) {
            String replacement = "%";
            if (!matcher.group().equals("%%")) {
                int index = matcher.group(1) == null ? next++ : Integer.parseInt(matcher.group(1)) - 1;
                Object arg = index < args.length ? args[index] : "";
                replacement = arg instanceof Component component ? component.getString() : String.valueOf(arg);
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        return matcher.appendTail(result).toString();
    }

    /**
     * Read once and kept for the rest of the run, unlike Minecraft, which rebuilds its language
     * when resources reload or the player picks another language.
     */
    private static synchronized Map<String, String> english() {
        if (english != null) return english;
        Map<String, String> entries = new HashMap<>();
        try {
            for (URL root : Collections.list(Language.class.getClassLoader().getResources("assets"))) {
                if (root.getProtocol().equals("jar")) {
                    JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
                    jar.stream().filter(entry -> entry.getName().matches("assets/[^/]+/lang/en_us\\.json")).forEach(entry -> {
                        try (var reader = new InputStreamReader(jar.getInputStream(entry), StandardCharsets.UTF_8)) {
                            read(JsonParser.parseReader(reader).getAsJsonObject(), entries);
                        } catch (IOException failure) {
                            throw new UncheckedIOException(failure);
                        }
                    });
                } else {
                    try (DirectoryStream<Path> namespaces = Files.newDirectoryStream(Path.of(root.toURI()))) {
                        for (Path namespace : namespaces) {
                            Path file = namespace.resolve("lang/en_us.json");
                            if (Files.isRegularFile(file)) read(JsonParser.parseString(Files.readString(file)).getAsJsonObject(), entries);
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException failure) {
            throw new IllegalStateException("Cannot read the language files", failure);
        }
        return english = entries;
    }

    private static void read(JsonObject json, Map<String, String> entries) {
        json.entrySet().forEach(entry -> entries.put(entry.getKey(), entry.getValue().getAsString()));
    }
}
