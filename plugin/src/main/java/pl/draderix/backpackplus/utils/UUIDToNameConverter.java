package pl.draderix.backpackplus.utils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * Looks up the current name of a UUID at the profile service. call() waits for the answer;
 * convert() runs it on another thread. The name is null when the service does not know the UUID.
 */
public class UUIDToNameConverter implements Callable<String> {

    private static final String PROFILE_URL = "https://sessionserver.mojang.com/session/minecraft/profile/";
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

    private final UUID uuid;

    public UUIDToNameConverter(UUID uuid) {
        this.uuid = uuid;
    }

    @Override
    public String call() throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(PROFILE_URL + uuid.toString().replace("-", "")))
                .timeout(Duration.ofSeconds(5))
                .GET()
                .build();
        HttpResponse<String> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString());

        // An unknown UUID answers 204 or 404 with no profile.
        if (response.statusCode() != 200 || response.body().isBlank()) return null;

        JsonObject profile = JsonParser.parseString(response.body()).getAsJsonObject();
        return profile.has("name") ? profile.get("name").getAsString() : null;
    }

    public CompletableFuture<String> convert() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return call();
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        });
    }
}
