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
 * Checks the public release list for a newer version, logs it, and tells operators about it as they join, with a
 * link to the download page. When config allows, also points to Discord for questions and bugs. The check runs off
 * the server thread and can be switched off in config; a failure is only logged at debug level.
 */
final class UpdateCheck
{
    /**
     * The request asks for at most 20 releases, so only those are ever compared.
     */
    private static final URI RELEASES = URI.create
            ("https://api.example/repos/example-owner/village-railways/releases?per_page=20");

    private static final String DISCORD = "https://chat.example/invite/village-railways";

    private static final String CURSEFORGE = "https://mods.example/village-railways/files";

    private static final String HANGAR = "https://plugins.example/village-railways/versions";

    private static volatile String newer; // the version to report, null while current

    // When config allows, the log gets one line and operators get the Discord link on join.
    private static volatile boolean supportMessage;

    private UpdateCheck()
    {
    }

    /** Starts the background check when config allows it */
    static void start(RailwayConfig config)
    {
        // Reset first, so that the result of an earlier start does not carry over, even when the
        // check is now switched off.
        newer = null;
        supportMessage = config.supportMessage();
        if(supportMessage)
            VillageRailways.LOGGER.info("Questions or bugs? Come to Discord: {}", DISCORD);

        if(!config.updateCheck())
            return;

        // Build metadata is dropped so the running version compares like a release tag, for
        // example 1.4.0+build becomes 1.4.0.
        String current = release(Platform.get().version());
        HttpRequest request = HttpRequest.newBuilder(RELEASES)
                .timeout(Duration.ofSeconds(10))
                .header("Accept", "application/vnd.github+json")
                .header("User-Agent", "village-railways/" + current)
                .build();

        // The request is sent asynchronously so the server thread never waits on the network. The
        // callback runs on another thread, which is why newer and supportMessage are volatile.
        HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
                .sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .whenComplete((response, error) ->
                {
                    // When error is set, response is null, so error has to be tested before the
                    // status code.
                    if(error != null || response.statusCode() != 200)
                    {
                        VillageRailways.LOGGER.debug("Update check failed: {}",
                                error != null? error.toString() : "HTTP " + response.statusCode());
                        return;
                    }
                    String latest = latest(response.body());
                    // Only a strictly newer release is reported. An equal or older release leaves
                    // newer null.
                    if(latest != null && compare(latest, current) > 0)
                    {
                        newer = latest;
                        VillageRailways.LOGGER.info
                                ("Village Railways {} is out, this server has {}: {}", latest, current, downloadPage());
                    }
                });
    }

    /** Tells an operator who is joining that an update is out, and shows the support message when enabled */
    static void joined(ServerPlayer player)
    {
        // Only players who may edit the config get either message.
        if(!ConfigSync.canEdit(player.level().getServer(), player))
            return;

        // The volatile field is read once, so the null check and the message use the same value.
        String version = newer;
        if(version != null)
            player.sendSystemMessage(Component.literal("[Village Railways] Version " + version
                    + " is out, this world has " + release(Platform.get().version()) + ". ")
                    .append(link("Download", downloadPage()))
                    .withStyle(ChatFormatting.GOLD));

        if(supportMessage)
            player.sendSystemMessage(Component.literal("[Village Railways] Questions or bugs? Come to Discord: ")
                    .append(link("click here", DISCORD))
                    .withStyle(ChatFormatting.GRAY));
    }

    /** The download page for this server's platform */
    private static String downloadPage()
    {
        return Platform.get().paper()? HANGAR : CURSEFORGE;
    }

    /** An underlined link that opens its address in the player's browser */
    private static Component link(String text, String url)
    {
        return Component.literal(text).withStyle(s -> s.withColor(ChatFormatting.AQUA)
                .withUnderlined(true)
                .withClickEvent(new ClickEvent.OpenUrl(URI.create(url)))
                .withHoverEvent(new HoverEvent.ShowText(Component.literal(url))));
    }

    /** The version without its build metadata (everything from {@code +} on) */
    static String release(String version)
    {
        int plus = version.indexOf('+');
        return plus < 0? version : version.substring(0, plus);
    }

    /** The highest published (non draft, non test) release tag in a GitHub releases response, leading v dropped */
    static String latest(String json)
    {
        String best = null;
        for(JsonElement element : JsonParser.parseString(json).getAsJsonArray())
        {
            JsonObject release = element.getAsJsonObject();
            if(release.has("draft") && release.get("draft").getAsBoolean())
                continue; // a draft release is not published

            String tag = release.get("tag_name").getAsString();
            // Only a lowercase leading v is dropped.
            String version = tag.startsWith("v")? tag.substring(1) : tag;
            // The match ignores case and can fall anywhere in the tag.
            if(version.toLowerCase(Locale.ROOT).contains("test"))
                continue; // test releases are not reported

            if(best == null || compare(version, best) > 0)
                best = version;
        }
        return best;
    }

    /** {@code <0}, {@code 0} or {@code >0} as version {@code a} is older than, equal to or newer than {@code b} */
    static int compare(String a, String b)
    {
        // Only the first dash splits, for example 1.2.0-beta.1 becomes 1.2.0 and beta.1. Any later
        // dashes stay in the tag.
        String[] pa = a.split("-", 2), pb = b.split("-", 2);
        String[] na = pa[0].split("\\.");
        String[] nb = pb[0].split("\\.");
        // A missing part counts as 0, so 1.2 and 1.2.0 compare equal.
        for(int i = 0; i < Math.max(na.length, nb.length); i++)
        {
            int c = Integer.compare(number(na, i), number(nb, i));
            if(c != 0)
                return c;
        }

        // same number, a version without a pre-release tag is the proper (newer) release
        if(pa.length != pb.length)
            return pa.length < pb.length? 1 : -1;

        // the same tag ending in numbers of other lengths, such as beta9 and beta10: the longer number is newer
        boolean sameTag = pa.length == 2 && pa[1].replaceFirst("\\d+$", "").equals(pb[1].replaceFirst("\\d+$", ""));
        // With no tag on either side the versions are equal. Otherwise a plain string comparison
        // decides, for example beta1 against rc1.
        return pa.length == 1? 0 : sameTag && pa[1].length() != pb[1].length()
                ? Integer.compare(pa[1].length(), pb[1].length()) : pa[1].compareTo(pb[1]);
    }

    private static int number(String[] parts, int i)
    {
        if(i >= parts.length)
            return 0;

        try
        {
            return Integer.parseInt(parts[i]);
        }
        catch(NumberFormatException e)
        {
            // A part such as 2a also counts as 0.
            return 0; // a part that isn't a number counts as 0
        }
    }
}
