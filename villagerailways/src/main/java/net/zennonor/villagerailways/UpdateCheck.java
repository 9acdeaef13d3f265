package net.zennonor.villagerailways;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.level.ServerPlayer;

/**
 * Checks once at start-up whether a newer release is out, and tells admins
 * who join.
 */
final class UpdateCheck {

    /**
     * Only the first 20 releases are fetched, so latest never looks past them.
     */
    private static final URI RELEASES = URI.create(
            "https://api.github.com/repos/example-dev/village-railways/releases?per_page=20");

    /** Where questions and bug reports belong. */
    private static final String DISCORD = "https://discord.com/invite/example";
    private static final String CURSEFORGE =
            "https://www.curseforge.com/minecraft/mc-mods/village-railways/files";
    /** Download page of the Paper release. */
    private static final String HANGAR =
            "https://hangar.papermc.io/ExampleAuthor/VillageRailways/versions";

    /** The newer release found, or null. */
    private static volatile String newer;
    private static volatile boolean supportMessage;

    private UpdateCheck() {}

    /** Once at start-up: logs the support message and, if enabled, asks for the latest release. */
    static void start(RailwayConfig config) {
        // Cleared so that a repeated start does not keep a release found earlier.
        newer = null;
        supportMessage = config.supportMessage();
        if (supportMessage) {
            VillageRailways.LOGGER.info("For questions and bug reports come to Discord: {}", DISCORD);
        }
        if (!config.updateCheck()) {
            return;
        }

        // The running version without build metadata; GitHub's API refuses requests without a
        // User-Agent.
        String current = release(Platform.get().version());
        HttpRequest request = HttpRequest.newBuilder(RELEASES)
                .timeout(Duration.ofSeconds(10))
                .header("Accept", "application/vnd.github+json")
                .header("User-Agent", "village-railways/" + current)
                .build();
        // Asynchronous, so start-up never waits; the callback may run on another thread, which is
        // why newer and supportMessage are volatile.
        HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
                .sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .whenComplete((response, error) -> {
                    // A failed check is only logged at debug level
                    if (error != null || response.statusCode() != 200) {
                        VillageRailways.LOGGER.debug("Update check failed: {}",
                                error != null ? error.toString() : "HTTP " + response.statusCode());
                        return;
                    }
                    String latest = latest(response.body());
                    // A null latest means no release passed the filters; an equal or older release
                    // is not announced.
                    if (latest != null && compare(latest, current) > 0) {
                        newer = latest;
                        VillageRailways.LOGGER.info(
                                "Village Railways {} is out, this server has {}: {}", latest, current, downloadPage());
                    }
                });
    }

    /** Where the release for this platform is downloaded. */
    private static String downloadPage() {
        return Platform.get().paper() ? HANGAR : CURSEFORGE;
    }

    /** Tells a joining admin about a newer release and where to ask for help. */
    static void joined(ServerPlayer player) {
        // Only players who may edit the settings get either message.
        if (!ConfigSync.canEdit(player.level().getServer(), player)) {
            return;
        }
        // Read once, so the check and the message use the same value while the callback may still
        // write it.
        String version = newer;
        if (version != null) {
            player.sendSystemMessage(Component.literal("[Village Railways] Version " + version
                    + " is out, this world has " + release(Platform.get().version()) + ". ")
                    .append(link("Download", downloadPage()))
                    .withStyle(ChatFormatting.GOLD));
        }
        if (supportMessage) {
            player.sendSystemMessage(Component.literal("[Village Railways] For questions and bug reports come to ")
                    .append(link("Discord", DISCORD)).append(" (Click to Join)")
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    /** A clickable, underlined link that shows its address on hover. */
    private static Component link(String text, String url) {
        return Component.literal(text).withStyle(style -> style.withColor(ChatFormatting.AQUA)
                .withUnderlined(true)
                .withClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, url))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal(url))));
    }

    /** The version without its build metadata after '+'. */
    static String release(String version) {
        // For example "1.10.0+abc" gives "1.10.0"; a version without '+' comes back unchanged.
        int plus = version.indexOf('+');
        return plus < 0 ? version : version.substring(0, plus);
    }

    /**
     * The newest release on the page, skipping drafts and tags that contain "test".
     */
    static String latest(String json) {
        String best = null;
        // The body must be a JSON array; anything else throws from getAsJsonArray.
        for (JsonElement element : JsonParser.parseString(json).getAsJsonArray()) {
            JsonObject release = element.getAsJsonObject();
            // A release without a draft field counts as not a draft.
            if (release.has("draft") && release.get("draft").getAsBoolean()) {
                continue;
            }
            String tag = release.get("tag_name").getAsString();
            // A leading "v" is dropped, so "v1.9.0" and "1.9.0" compare alike.
            String version = tag.startsWith("v") ? tag.substring(1) : tag;
            // The "test" filter ignores case; of equal versions the first one seen is kept.
            if (version.toLowerCase(Locale.ROOT).contains("test")
                    || (best != null && compare(version, best) <= 0)) {
                continue;
            }
            best = version;
        }
        return best;
    }

    /**
     * Compares two versions by their dot-separated numbers rather than
     * alphabetically, so "1.10.0" is newer than "1.9.0".
     */
    static int compare(String a, String b) {
        // Splits at the first '-' only: "1.2.0-beta.1" gives core "1.2.0" and pre-release
        // "beta.1".
        String[] pa = a.split("-", 2);
        String[] pb = b.split("-", 2);
        String[] na = pa[0].split("\\.");
        String[] nb = pb[0].split("\\.");
        // Missing or non-numeric parts count as 0, so "1.2" equals "1.2.0".
        for (int i = 0; i < Math.max(na.length, nb.length); i++) {
            int c = Integer.compare(number(na, i), number(nb, i));
            if (c != 0) {
                return c;
            }
        }
        // Under a core that is the same: the one with a pre-release is older
        if (pa.length != pb.length) {
            // So "1.2.0" is newer than "1.2.0-rc1".
            return pa.length < pb.length ? 1 : -1;
        }
        // The same tag ending in numbers of other lengths, such as beta9 and beta10: the longer number is newer
        boolean sameTag = pa.length == 2 && pa[1].replaceFirst("\\d+$", "").equals(pb[1].replaceFirst("\\d+$", ""));
        // beta9 and beta10 both strip to "beta", so the longer beta10 wins; different tags compare
        // as strings, so alpha is older than beta.
        return pa.length == 1 ? 0 : sameTag && pa[1].length() != pb[1].length()
                ? Integer.compare(pa[1].length(), pb[1].length()) : pa[1].compareTo(pb[1]);
    }

    private static int number(String[] parts, int i) {
        if (i >= parts.length) {
            return 0;
        }
        try {
            return Integer.parseInt(parts[i]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
