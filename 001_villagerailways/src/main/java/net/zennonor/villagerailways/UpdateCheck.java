/*
 * Looks up the GitHub releases list once per start and, when players who may edit the settings
 * join, tells them about a newer release and the Discord link. start resets the shared fields
 * newer and supportMessage, then fires an asynchronous request. Its callback sets newer when the
 * highest usable tag ranks above the running release. joined only reads those fields. latest,
 * compare and number parse tags: a leading v is dropped, anything after + is cut from the running
 * version, and a suffix after - ranks below its plain release.
 */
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
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;

final class UpdateCheck {

    private static final URI RELEASES =
        URI.create("https://api.github.com/repos/example-owner/village-railways/releases?per_page=20");

    private static final String DISCORD = "https://discord.com/invite/EXAMPLE";

    private static final String CURSEFORGE =
        "https://www.curseforge.com/minecraft/mc-mods/village-railways/files";

    private static final String HANGAR =
        "https://hangar.papermc.io/ExampleAuthor/VillageRailways/versions";

    /**
     * Volatile because the HTTP callback thread writes newer while joined reads it on another
     * thread; null means no newer release is known, including after a failed check.
     */
    private static volatile String newer;
    private static volatile boolean supportMessage;

    private UpdateCheck() {}

    static void start(RailwayConfig config) {
        // Cleared on each start so a result from an earlier start does not carry over.
        newer = null;
        supportMessage = config.supportMessage();

        if (supportMessage) {
            VillageRailways.LOGGER.info("For questions and bug reports come to Discord: {}", DISCORD);
        }

        if (!config.updateCheck()) {
            return;
        }

        // Build metadata is cut first, so a running 1.0.14+ROADS is compared as 1.0.14.
        String current = release(Platform.get().version());
        HttpRequest request = HttpRequest.newBuilder(RELEASES)
            .timeout(Duration.ofSeconds(10))
            .header("Accept", "application/vnd.github+json")
            .header("User-Agent", "village-railways/" + current)
            .build();

        // sendAsync keeps startup from waiting; the whenComplete callback runs later on a client
        // thread.
        HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
            .sendAsync(request, HttpResponse.BodyHandlers.ofString())
            .whenComplete((response, error) -> {
                // error is checked first because response is null when the request failed; a
                // failure is logged only at debug level and newer stays null.
                if (error != null || response.statusCode() != 200) {
                    VillageRailways.LOGGER.debug("Update check failed: {}",
                        error != null ? error.toString() : "HTTP " + response.statusCode());
                    return;
                }
                String latest = latest(response.body());
                // Only a strictly higher tag is kept; an equal or older one leaves newer null.
                if (latest != null && compare(latest, current) > 0) {
                    newer = latest;
                    VillageRailways.LOGGER.info("Village Railways {} is out, this server has {}: {}",
                        latest, current, downloadPage());
                }
            });
    }

    /** Tells a player who may edit the settings about a newer version, and points questions to Discord. */
    static void joined(ServerPlayer player) {
        // Players who may not edit get neither message.
        if (!ConfigSync.canEdit(player.level().getServer(), player)) {
            return;
        }

        // The volatile field is read once so the null check and the message use the same value.
        String version = newer;
        if (version != null) {
            player.sendSystemMessage(
                Component.literal("[Village Railways] Version " + version
                        + " is out, this world has " + release(Platform.get().version()) + ". ")
                    .append(link("Download", downloadPage()))
                    .withStyle(ChatFormatting.GOLD));
        }

        if (supportMessage) {
            player.sendSystemMessage(
                Component.literal("[Village Railways] For questions and bug reports come to ")
                    .append(link("Discord", DISCORD))
                    .append(" (Click to Join)")
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    private static String downloadPage() {
        return Platform.get().paper() ? HANGAR : CURSEFORGE;
    }

    private static Component link(String text, String url) {
        return Component.literal(text).withStyle((UnaryOperator<Style>) style -> style
            .withColor(ChatFormatting.AQUA)
            .withUnderlined(true)
            .withClickEvent(new ClickEvent.OpenUrl(URI.create(url)))
            .withHoverEvent(new HoverEvent.ShowText(Component.literal(url))));
    }

    /** 1.0.14+ROADS maps to 1.0.14: everything after '+' is dropped. */
    static String release(String version) {
        // Without '+' the string is returned unchanged.
        int plus = version.indexOf('+');
        return plus < 0 ? version : version.substring(0, plus);
    }

    /** The highest release tag in the releases list, ignoring drafts and marked test builds. */
    static String latest(String json) {
        String best = null;
        for (JsonElement element : JsonParser.parseString(json).getAsJsonArray()) {
            JsonObject release = element.getAsJsonObject();
            // A release without a draft field is treated as published.
            if (release.has("draft") && release.get("draft").getAsBoolean()) {
                continue;
            }
            String tag = release.get("tag_name").getAsString();
            // v1.2.0 becomes 1.2.0; a tag such as 1.2.0-TEST1 is skipped whatever its case.
            String version = tag.startsWith("v") ? tag.substring(1) : tag;
            if (version.toLowerCase(Locale.ROOT).contains("test")) {
                continue;
            }
            // The first usable tag becomes best and ties keep the earlier one; with no usable tag
            // the result is null and start sets nothing.
            if (best == null || compare(version, best) > 0) {
                best = version;
            }
        }
        return best;
    }

    /** Compares two versions: the dotted number first, a pre-release below its release. */
    static int compare(String first, String second) {
        // Splits at the first '-' only, so 1.2.0-beta.3 gives 1.2.0 and beta.3.
        String[] partsFirst = first.split("-", 2);
        String[] partsSecond = second.split("-", 2);

        String[] numbersFirst = partsFirst[0].split("\\.");
        String[] numbersSecond = partsSecond[0].split("\\.");
        // Runs to the longer list, with missing parts counting as 0, so 1.2 equals 1.2.0.
        for (int i = 0; i < Math.max(numbersFirst.length, numbersSecond.length); i++) {
            int result = Integer.compare(number(numbersFirst, i), number(numbersSecond, i));
            if (result != 0) {
                return result;
            }
        }

        // Exactly one side has a suffix here, and that side is older: 1.2.0 against 1.2.0-beta1
        // gives 1.
        if (partsFirst.length != partsSecond.length) {
            return partsFirst.length < partsSecond.length ? 1 : -1;
        }
        // The same tag ending in numbers of other lengths, such as beta9 and beta10: the longer number is newer
        boolean sameTag = partsFirst.length == 2
                && partsFirst[1].replaceFirst("\\d+$", "").equals(partsSecond[1].replaceFirst("\\d+$", ""));
        // Neither side having a suffix means equal. Suffixes with different stems fall back to
        // string order, so rc1 against beta2 is positive because r sorts after b. Same stem and
        // same length also use string order, so beta2 sorts below beta3.
        return partsFirst.length == 1 ? 0 : sameTag && partsFirst[1].length() != partsSecond[1].length()
                ? Integer.compare(partsFirst[1].length(), partsSecond[1].length()) : partsFirst[1].compareTo(partsSecond[1]);
    }

    /**
     * A missing or non-numeric part counts as 0, so 1.x compares like 1.0.
     */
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
