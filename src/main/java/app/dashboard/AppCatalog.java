/*
 * Holds two fixed lists of catalog entries, one for games and one for non-game apps, plus a
 * placeholder entry whose package and icon are empty. Each entry pairs a display name, a short
 * label, an Android package name, an opaque ARGB color and an icon file name. The two lookups scan
 * their list and compare package names exactly, and AppState uses them to prune stored selections
 * that are no longer listed. The lists come from Arrays.asList, so they are fixed-size: add and
 * remove throw.
 */
package app.dashboard;

import java.util.Arrays;
import java.util.List;

/** Built-in catalog of supported games and apps. */
public abstract class AppCatalog {
    // Supported games.
    public static final List<CatalogEntry> games = Arrays.asList(
        new CatalogEntry("PUBG Mobile", "PUBG", "com.tencent.ig", 0xFFFFB020, "pubg.png"),
        new CatalogEntry("Call of Duty Mobile", "COD", "com.activision.callofduty.shooter", 0xFFF2F2F2, "cod.png"),
        new CatalogEntry("Mobile Legends", "ML", "com.mobile.legends", 0xFF58A6FF, "mobile_legends.webp"),
        new CatalogEntry("Free Fire", "FF", "com.dts.freefireth", 0xFFFFD43B, "free_fire.webp"),
        new CatalogEntry("eFootball", "eF", "jp.konami.pesam", 0xFF4F78FF, "efootball.webp"),
        new CatalogEntry("FC Mobile", "FC", "com.ea.gp.fifamobile", 0xFF73E047, "fc_mobile.png"),
        new CatalogEntry("Wild Rift", "WR", "com.riotgames.league.wildrift", 0xFFF3C36B, "wild_rift.jpg"),
        new CatalogEntry("Brawl Stars", "BS", "com.supercell.brawlstars", 0xFFFFC832, "brawl_stars.png"),
        new CatalogEntry("Clash Royale", "CR", "com.supercell.clashroyale", 0xFF61B9FF, "clash_royale.png"),
        new CatalogEntry("Fortnite", "FN", "com.epicgames.fortnite", 0xFFFFFFFF, "fortnite.png"),
        new CatalogEntry("Roblox", "R", "com.roblox.client", 0xFFFF5B68, "roblox.png"),
        new CatalogEntry("Minecraft", "MC", "com.mojang.minecraftpe", 0xFF78C850, "minecraft-v2.png"),
        new CatalogEntry("Arena Breakout", "AB", "com.proximabeta.mf.uamo", 0xFFDDC490, "arena_breakout.png"),
        new CatalogEntry("Genshin Impact", "GI", "com.miHoYo.GenshinImpact", 0xFF8DD7FF, "genshin.png")
    );

    // Supported non-game apps.
    public static final List<CatalogEntry> apps = Arrays.asList(
        new CatalogEntry("YouTube", "YT", "com.google.android.youtube", 0xFFFF0033, "youtube.png"),
        new CatalogEntry("Discord", "D", "com.discord", 0xFF5865F2, "discord.png"),
        new CatalogEntry("Spotify", "S", "com.spotify.music", 0xFF1ED760, "spotify.jpg"),
        new CatalogEntry("Steam", "ST", "com.valvesoftware.android.steam.community", 0xFF66C0F4, "steam.png"),
        new CatalogEntry("Twitch", "TW", "tv.twitch.android.app", 0xFF9146FF, "twitch.png"),
        new CatalogEntry("Kick", "K", "com.kick.mobile", 0xFF53FC18, "kick.webp"),
        new CatalogEntry("Xbox", "XB", "com.microsoft.xboxone.smartglass", 0xFF67C23A, "xbox.png"),
        new CatalogEntry("Riot Mobile", "RM", "com.riotgames.mobile.leagueconnect", 0xFFF04C59, "riot_mobile.png"),
        new CatalogEntry("Play Games", "PG", "com.google.android.play.games", 0xFF58C56F, "play_games.png")
    );

    /**
     * Reports whether a package appears in the games list only; a package taken from the apps list
     * returns false here.
     */
    public static boolean isGamePackage(String packageName) {
        // Null and empty names short-circuit to false, so callers can pass an unset selection, and
        // equals is always called on the entry's package, never on the argument.
        if (packageName == null || packageName.isEmpty()) return false;
        for (CatalogEntry entry : games) {
            if (entry.packageName.equals(packageName)) return true;
        }
        return false;
    }

    /**
     * Same exact-match lookup as isGamePackage but over the apps list; the two lists share no
     * package, so a name passes at most one of the two checks.
     */
    public static boolean isAppPackage(String packageName) {
        if (packageName == null || packageName.isEmpty()) return false;
        for (CatalogEntry entry : apps) if (entry.packageName.equals(packageName)) return true;
        return false;
    }

    /** Placeholder entry used when nothing is chosen yet. */
    public static final CatalogEntry placeholderEntry =
        new CatalogEntry("Choose a game or app", "NP", "", 0xFF8B5CF6, "");
}
