/*
 * Stand-in for the scores web service (stubs/server): it replaces the real server behind
 * R.string.baseUrl for tests and local runs, on 127.0.0.1. It answers from the data file
 * stubs/server/scores-data.txt (read from the project root on every request) with the pages
 * games, teams, sports, logo/{csnid}, license (always refuses), error (keeps crash reports) and
 * game/{id}.
 */
package scoresserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class ScoresServer {

    /** Emitted as WebServiceVersion; R.integer.minWebServiceVersion must not exceed it. */
    public static final int WEB_SERVICE_VERSION = 5;
    private static final Path DATA_FILE = Path.of("stubs", "server", "scores-data.txt");
    /**
     * Formats an Instant in UTC to whole seconds with a literal Z, for example
     * 2024-01-02T03:04:05Z; the zone must be set because an Instant has no fields of its own for
     * the pattern to read.
     */
    private static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);

    private final HttpServer server;
    /**
     * Handed out as is by errorReports, so callers see reports as they arrive; copy-on-write lets
     * them iterate while a request adds another.
     */
    private final List<Map<String, String>> errorReports = new CopyOnWriteArrayList<>();

    /**
     * Sport.sources keeps each source line's raw trimmed fields, with the source id at index 1 and
     * its name at index 2, as supportedTeams reads them.
     */
    record Sport(String id, String name, boolean visible, boolean college, List<String[]> sources, List<Team> teams) {}
    record Team(String id, Sport sport, String location, String name, String shortName, String record, Integer rank, boolean visible) {}
    /**
     * start is an absolute Instant, already shifted from now by the minute offset in the data
     * file; possession "-" means none.
     */
    record Game(String id, String source, Team away, Team home, String state, Instant start, int awayScore, int homeScore, String possession, String status) {}
    /**
     * version holds the raw fields of the last version line: code at 1, name at 2, force flag at
     * 3, APK URL at 4; null when the file has none.
     */
    record Data(String[] version, List<Sport> sports, Map<String, Team> teams, List<Game> games) {}

    private ScoresServer(int port) throws IOException {
        // Port 0 lets the system pick a free port, and backlog 0 asks for the system default; the
        // server starts at once and serves until stop.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // Every path is routed to handle, which dispatches on the path itself.
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on an ephemeral port of 127.0.0.1. */
    public static ScoresServer start() {
        return start(0);
    }

    private static ScoresServer start(int port) {
        try {
            return new ScoresServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The posted crash report forms (DeviceID, ErrorMessage, InstallID), oldest first. */
    public List<Map<String, String>> errorReports() {
        return errorReports;
    }

    public static void main(String[] args) {
        // Without an argument the server listens on port 8080; a non-numeric argument throws
        // NumberFormatException before anything starts.
        ScoresServer scoresServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Scores server stand-in running at " + scoresServer.baseUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            // getPath excludes the query string, so parameters are read only from the request
            // body; a GET has an empty body and therefore an empty form.
            String path = exchange.getRequestURI().getPath().substring(1);
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String host = exchange.getRequestHeaders().getFirst("Host");
            String base = host != null ? "http://" + host + "/" : baseUrl();
            Instant now = Instant.now();
            // The data file is read again on every request, so edits show up without a restart;
            // start times are offsets from this same now, so a game listed 30 minutes ahead stays
            // 30 minutes ahead.
            Data data = readData(now);
            if (path.equals("games")) {
                send(exchange, 200, "text/xml", games(data, form, base, now));
            } else if (path.equals("teams") || path.equals("sports")) {
                send(exchange, 200, "text/xml", supportedTeams(data, path.equals("teams")));
            } else if (path.equals("license")) {
                send(exchange, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<VerifyLicenseResponse><Error>"
                        + "Licences are not verified by the scores server stand-in</Error></VerifyLicenseResponse>");
            } else if (path.equals("error")) {
                // Only ErrorMessage is required; any other posted fields are kept in the report as
                // they came.
                required(form, "ErrorMessage");
                errorReports.add(form);
                System.out.println("Crash report received: " + form);
                send(exchange, 200, "text/plain", "OK");
            } else if (path.startsWith("logo/") && data.teams.containsKey(path.substring(5))) {
                send(exchange, 200, "image/png", logo(path.substring(5)));
            } else if (path.startsWith("game/") && data.games.stream().anyMatch(g -> g.id.equals(path.substring(5)))) {
                Game game = data.games.stream().filter(g -> g.id.equals(path.substring(5))).findFirst().get();
                send(exchange, 200, "text/html", "<html><body><h1>" + xml(speechCaption(game)) + "</h1></body></html>");
            } else {
                send(exchange, 404, "text/plain", "Not found: " + path);
            }
        } catch (IllegalArgumentException e) {
            send(exchange, 400, "text/plain", "Bad request: " + e.getMessage());
        } catch (Exception e) {
            send(exchange, 500, "text/plain", "Server error: " + e);
        } finally {
            // Closing in finally ends the exchange on every path, including after an error
            // response.
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, Object body) throws IOException {
        // A byte array is sent unchanged, as the logo is; anything else is sent as its toString in
        // UTF-8, and only then is a charset added to the type.
        byte[] bytes = body instanceof byte[] b ? b : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + (body instanceof byte[] ? "" : "; charset=utf-8"));
        // For sendResponseHeaders, -1 means no body, whereas 0 would select chunked encoding, so
        // an empty body must be given as -1.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        // Empty pairs, as in "a=1&&b=2", are skipped; a repeated key keeps its last value, and the
        // LinkedHashMap keeps the posted order.
        for (String pair : body.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            // A pair without "=" becomes a key with an empty value, so "a=1&b" gives {a=1, b=};
            // URLDecoder also turns "+" into a space.
            form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    private static String required(Map<String, String> form, String name) {
        String value = form.get(name);
        // A blank value counts as missing; the IllegalArgumentException becomes a 400 in handle.
        if (value == null || value.isBlank())
            throw new IllegalArgumentException("missing form field " + name);
        return value;
    }

    private static Data readData(Instant now) throws IOException {
        Data data = new Data(null, new ArrayList<>(), new HashMap<>(), new ArrayList<>());
        String[] version = null;
        Sport sport = null;
        for (String line : Files.readAllLines(DATA_FILE, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#"))
                continue;
            // Fields are split on "|" with limit -1 so that trailing empty fields remain and
            // indexes stay fixed; each field is trimmed.
            String[] f = Arrays.stream(line.split("\\|", -1)).map(String::trim).toArray(String[]::new);
            switch (f[0]) {
                case "version" -> version = f;
                case "sport" -> data.sports.add(sport = new Sport(f[1], f[2], Boolean.parseBoolean(f[3]), f[4].equals("college"), new ArrayList<>(), new ArrayList<>()));
                // Source and team lines belong to the sport line most recently above them; one
                // that comes before any sport line fails with a NullPointerException, which is
                // answered with 500.
                case "source" -> sport.sources.add(f);
                case "team" -> {
                    // A rank of "-" means unranked and is stored as null, which leaves out the
                    // rank elements and the "#" prefix.
                    Team team = new Team(f[1], sport, f[2], f[3], f[4], f[5], f[6].equals("-") ? null : Integer.valueOf(f[6]), Boolean.parseBoolean(f[7]));
                    sport.teams.add(team);
                    data.teams.put(team.id, team);
                }
                // The home and away teams are looked up among team lines already read, so a game
                // must come after both of its teams; an unknown id leaves that team null. Field 6
                // is minutes from now, so -90 means the game started 90 minutes ago.
                case "game" -> data.games.add(new Game(f[1], f[2], data.teams.get(f[3]), data.teams.get(f[4]), f[5],
                        now.plusSeconds(60L * Integer.parseInt(f[6])), Integer.parseInt(f[7]), Integer.parseInt(f[8]), f[9], f[10]));
                default -> throw new IOException("Unknown data line: " + line);
            }
        }
        // A new Data is built because the records are immutable and version is gathered apart from
        // the lists.
        return new Data(version, data.sports, data.teams, data.games);
    }

    private static String supportedTeams(Data data, boolean withTeams) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<SupportedTeams>\n");
        xml.append("<WebServiceVersion>").append(WEB_SERVICE_VERSION).append("</WebServiceVersion>\n");
        for (Sport sport : data.sports) {
            xml.append(String.format("<SupportedSport SportID=\"%s\" Name=\"%s\" Visible=\"%s\" HasAPTop25=\"%s\">\n",
                    xml(sport.id), xml(sport.name), sport.visible, sport.college));
            for (String[] source : sport.sources)
                xml.append(String.format("  <SourceSport SourceSportID=\"%s\" Name=\"%s\"/>\n", xml(source[1]), xml(source[2])));
            // The sports page gives the same sports and sources with no team elements; HasAPTop25
            // carries the sport's college flag.
            for (Team team : withTeams ? sport.teams : List.<Team>of())
                xml.append(String.format("  <SupportedTeam TeamID=\"%s\" LocationName=\"%s\" Visible=\"%s\"/>\n",
                        xml(team.id), xml(team.location), team.visible));
            xml.append("</SupportedSport>\n");
        }
        return xml.append("</SupportedTeams>\n").toString();
    }

    /**
     * For each widget, at most gamesperteam games per posted team (in progress first, then the
     * nearest in time), kept to the posted source sports of a sport when any are posted, listed by
     * start time.
     */
    private static String games(Data data, Map<String, String> form, String base, Instant now) {
        int gamesPerTeam = Integer.parseInt(required(form, "gamesperteam"));
        boolean showRankings = "1".equals(form.get("showrankings"));
        StringBuilder widgets = new StringBuilder();
        Instant nextScheduled = null;
        for (String widgetIdText : required(form, "appWidgetIds").split(",")) {
            int widgetId = Integer.parseInt(widgetIdText.trim());
            Map<Game, Boolean> picked = new IdentityHashMap<>();
            Map<String, List<String>> filter = new HashMap<>();
            // sourcesportsfilter entries have the form sportId.sourceId, split at the first dot,
            // so "nfl.a,nfl.b" gives nfl → [a, b]; entries without a dot are ignored.
            for (String pair : form.getOrDefault("sourcesportsfilter" + widgetId, "").split(",")) {
                if (pair.contains("."))
                    filter.computeIfAbsent(pair.substring(0, pair.indexOf('.')), k -> new ArrayList<>()).add(pair.substring(pair.indexOf('.') + 1));
            }
            for (String teamId : form.getOrDefault("appWidgetId" + widgetId, "").split(",")) {
                // "26amp26" in a posted id stands for "&", so ids that contain an ampersand still
                // match.
                Team team = data.teams.get(teamId.trim().replace("26amp26", "&"));
                if (team == null)
                    continue;
                // With no filter entry for this team's sport, games from every source are kept.
                List<String> sources = filter.get(team.sport.id);
                data.games.stream()
                        .filter(g -> (g.home == team || g.away == team) && (sources == null || sources.contains(g.source)))
                        .sorted(Comparator.comparing((Game g) -> !g.state.equals("InProgress"))
                                .thenComparing(g -> Math.abs(g.start.getEpochSecond() - now.getEpochSecond())))
                        .limit(gamesPerTeam)
                        .forEach(g -> picked.putIfAbsent(g, g.home == team));
            }
            widgets.append("<Widget>\n<AppWidgetId>").append(widgetId).append("</AppWidgetId>\n");
            for (Game game : picked.keySet().stream().sorted(Comparator.comparing(Game::start)).toList()) {
                // College sports read their own name type field; the default 0 selects the
                // location name.
                String nameType = form.getOrDefault((game.home.sport.college ? "collegeteamnametype" : "teamnametype") + widgetId, "0");
                widgets.append(game(game, picked.get(game), Integer.parseInt(nameType), showRankings, base));
                // nextScheduled spans all widgets: it is the earliest Scheduled game still in the
                // future among the games listed, and it stays empty when there is none.
                if (game.state.equals("Scheduled") && game.start.isAfter(now) && (nextScheduled == null || game.start.isBefore(nextScheduled)))
                    nextScheduled = game.start;
            }
            widgets.append("</Widget>\n");
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<GamesResponse>\n");
        element(xml, "WebServiceVersion", WEB_SERVICE_VERSION);
        element(xml, "NextScheduledGameUtc", nextScheduled == null ? "" : UTC.format(nextScheduled));
        xml.append(widgets);
        String versionCode = form.get("versioncode");
        // An update is offered only when the client sends versioncode and it is below the data
        // file's version code.
        if (versionCode != null && data.version != null && Integer.parseInt(versionCode) < Integer.parseInt(data.version[1])) {
            xml.append("<UpdateAvailable>\n");
            element(xml, "VersionCode", data.version[1]);
            element(xml, "VersionName", data.version[2]);
            element(xml, "ForceUpdate", data.version[3]);
            element(xml, "ApkUrl", data.version[4]);
            xml.append("</UpdateAvailable>\n");
        }
        return xml.append("</GamesResponse>\n").toString();
    }

    private static String game(Game game, boolean home, int nameType, boolean showRankings, String base) {
        StringBuilder xml = new StringBuilder("<Game>\n");
        element(xml, "HomeTeamID", game.home.id);
        element(xml, "AwayTeamID", game.away.id);
        // Home is true when the widget's followed team plays at home in this game.
        element(xml, "Home", home);
        element(xml, "DateAndTimeUtc", UTC.format(game.start));
        element(xml, "SportID", game.home.sport.id);
        element(xml, "GameState", game.state);
        // The caption's HTML is escaped once more by element, so an XML reader gets the HTML text
        // back exactly.
        element(xml, "CaptionFormat", caption(game, nameType, showRankings));
        element(xml, "HomeScore", game.homeScore);
        element(xml, "AwayScore", game.awayScore);
        element(xml, "HomeLogo", base + "logo/" + game.home.id);
        element(xml, "AwayLogo", base + "logo/" + game.away.id);
        element(xml, "HomeSpeechName", fullName(game.home));
        element(xml, "AwaySpeechName", fullName(game.away));
        element(xml, "SpeechCaption", speechCaption(game));
        element(xml, "GameUrl", base + "game/" + game.id);
        // Possession, and the rank elements below, appear only when the data gives a value.
        if (!game.possession.equals("-"))
            element(xml, "Possession", game.possession);
        if (game.home.rank != null)
            element(xml, "HomeTeamRank", game.home.rank);
        if (game.away.rank != null)
            element(xml, "AwayTeamRank", game.away.rank);
        element(xml, "HomeRecord", game.home.record);
        element(xml, "AwayRecord", game.away.record);
        return xml.append("</Game>\n").toString();
    }

    /**
     * HTML caption: 0 location, 1 name, 2 short name, with the rank before a ranked team's name when
     * showrankings=1; the winner of a finished game in bold.
     */
    private static String caption(Game game, int nameType, boolean showRankings) {
        String away = captionName(game.away, nameType, showRankings);
        String home = captionName(game.home, nameType, showRankings);
        // A scheduled game shows no scores, only "Away @ Home  {GDT}".
        if (game.state.equals("Scheduled"))
            return away + " @ " + home + "  {GDT}";
        String awayText = away + " " + game.awayScore;
        String homeText = home + " " + game.homeScore;
        // With away 3 and home 1 finished, this gives "<b>Away 3</b>  Home 1 - Final"; a tie or an
        // unfinished game bolds neither side.
        if (game.state.equals("Finished") && game.awayScore > game.homeScore)
            awayText = "<b>" + awayText + "</b>";
        if (game.state.equals("Finished") && game.homeScore > game.awayScore)
            homeText = "<b>" + homeText + "</b>";
        return awayText + "  " + homeText + " - " + html(game.status);
    }

    private static String captionName(Team team, int nameType, boolean showRankings) {
        // Any name type other than 1 or 2, including unknown numbers, falls back to the location.
        String name = html(nameType == 1 ? team.name : nameType == 2 ? team.shortName : team.location);
        return showRankings && team.rank != null ? "#" + team.rank + " " + name : name;
    }

    private static String speechCaption(Game game) {
        if (game.state.equals("Scheduled"))
            return fullName(game.away) + " at " + fullName(game.home);
        // Plain text, unescaped here; element or handle escapes it where it is written out.
        return fullName(game.away) + " " + game.awayScore + ", " + fullName(game.home) + " " + game.homeScore + ", " + game.status;
    }

    private static String fullName(Team team) {
        return team.location + " " + team.name;
    }

    /** A 50x50 PNG in one colour derived from the team id. */
    /** A PNG of one colour derived from the team id, encoded here so that no image library loads in the test JVM. */
    private static byte[] logo(String teamId) throws IOException {
        // The colour is the low 24 bits of the id's hashCode, so the same id always gets the same
        // colour.
        int size = 50, rgb = teamId.hashCode() & 0xFFFFFF;
        // Each PNG scanline starts with a filter-type byte, left 0 (no filter), followed by 50 RGB
        // triples.
        byte[] row = new byte[1 + size * 3];
        for (int x = 0; x < size; x++) {
            row[1 + 3 * x] = (byte) (rgb >> 16);
            row[2 + 3 * x] = (byte) (rgb >> 8);
            row[3 + 3 * x] = (byte) rgb;
        }
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        // DeflaterOutputStream writes the zlib format that IDAT data requires; closing it in
        // try-with-resources writes the final block before pixels is read.
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < size; y++) deflater.write(row);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        // IHDR holds width, height, bit depth 8 and colour type 2 (RGB); the last three bytes of
        // the zeroed buffer give default compression, filter and no interlace.
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2).array());
        chunk(png, "IDAT", pixels.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        // The PNG chunk CRC covers the type name and the data, but not the length.
        crc.update(data);
        // DataOutputStream writes ints big-endian, as PNG needs; the cast keeps the CRC's low 32
        // bits.
        DataOutputStream out = new DataOutputStream(png);
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    private static void element(StringBuilder xml, String name, Object value) {
        // String.valueOf writes numbers and booleans as text, and a null value would appear as
        // "null".
        xml.append('<').append(name).append('>').append(xml(String.valueOf(value))).append("</").append(name).append(">\n");
    }

    private static String html(String text) {
        // "&" is replaced first so that the ampersands of the entities added after it are not
        // escaped again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String xml(String text) {
        // Quotes are escaped as well so that the text can go inside a double-quoted attribute
        // value.
        return html(text).replace("\"", "&quot;");
    }
}
