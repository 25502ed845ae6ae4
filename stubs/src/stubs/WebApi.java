/*
 * Stand-in for the app's web server (the TMJ website's phone interface), which can't be had here.
 * Served by Server: /store084.php is WebWorker's exchange, /store079.php the account login,
 * /connectiontest.php5 and /storetest.php5 the connection and post tests. It is a plain sign-in
 * service answering from the account file it ships, and the licence server too: it never
 * authorises the app (every exchange ends with U|0).
 * Shipped data, read only (stubs/web/): accounts.txt (user|password|device code|device
 * password|device name), places.txt (the place search), message.txt (the message sent with the
 * first exchange after a start), waypoints/<user>.txt (an account's waypoints at its first use) and
 * routes/<user>/<folder id> <name>/<route id> <name>.txt (lat,lng,alt[,label] per line).
 * What the phone sends is kept per account in <home>/web/<user>/: positions.txt (liveloc),
 * track.txt (loc[] points, "new" starts a track) and waypoints.txt (the account's waypoints with
 * the wpu[] uploads merged in). Other accounts' last positions are the live users (L lines).
 * Auto-routing is a plain stand-in: a straight line of points between the two points asked for.
 * Map details are fixed: route map "Street Map" (zoom 2-18), vector map "Alps" (kind 1).
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;

public final class WebApi {

  private static final String[] ROUTE_METHODS = {"Fastest", "Shortest", "Cycling", "Walking"};
  private static final Pattern ENTITY = Pattern.compile("&#(\\d+);");

  private final Path shipped;
  private final Path data;
  /** Per device code: the waypoint ids the phone has, and its sync levels and centre (wpt[], wptloc). */
  private final Map<String, Set<Integer>> known = new HashMap<String, Set<Integer>>();
  private final Map<String, Map<Integer, String>> levels = new HashMap<String, Map<Integer, String>>();
  private final Map<String, double[]> centres = new HashMap<String, double[]>();

  /** Reads its data from the shipped folder (stubs/web) and keeps what it is sent in home/web. */
  public WebApi(Path shipped, Path home) {
    this.shipped = shipped;
    this.data = home.resolve("web");
  }

  /** Adds the web server's paths to server. */
  public void register(Server server) {
    server.handle("/store084.php", this::exchange);
    server.handle("/store079.php", this::login);
    server.handle("/connectiontest.php5", this::connectionTest);
    server.handle("/storetest.php5", this::postTest);
  }

  // ---------------------------------------------------------------------------------------------
  // Login and tests (one reply line, no line end)

  private void login(HttpExchange ex) throws IOException {
    Map<String, List<String>> p = params(ex.getRequestURI().getRawQuery());
    String[] a = account(0, first(p, "username"));
    if (a == null || !a[1].equals(first(p, "password"))) {
      reply(ex, "M|Login Failed|Username or password not recognised.<br/>Please check them and try again.");
    } else {
      reply(ex, "C|5|" + a[0] + "|" + a[2] + "|" + a[3] + "|" + a[4]);
    }
  }

  private void connectionTest(HttpExchange ex) throws IOException {
    String q = ex.getRequestURI().getRawQuery();
    reply(ex, "M|Connection Test|Connection to the TMJ server is working.<br/>Request received with "
        + (q == null ? 0 : q.length()) + " characters of data.");
  }

  private void postTest(HttpExchange ex) throws IOException {
    String q = ex.getRequestURI().getRawQuery();
    reply(ex, "R|OK|Test received: " + (q == null ? 0 : q.length()) + " characters");
  }

  // ---------------------------------------------------------------------------------------------
  // The exchange

  /** WebWorker's exchange (store084.php). */
  public synchronized void exchange(HttpExchange ex) throws IOException {
    Map<String, List<String>> p = params(ex.getRequestURI().getRawQuery());
    byte[] body = read(ex.getRequestBody());
    if ("POST".equals(ex.getRequestMethod())) {
      p.putAll(params(new String(body, StandardCharsets.ISO_8859_1).trim()));
    } else if (!"GET".equals(ex.getRequestMethod())) {
      Server.send(ex, 501, "text/plain", new byte[0]);
      return;
    }
    String un = first(p, "un");
    if (un == null || first(p, "pwh") == null) {
      Server.send(ex, 400, "text/plain", "Bad request".getBytes(StandardCharsets.US_ASCII));
      return;
    }
    List<String> out = new ArrayList<String>();
    String[] a = account(2, un);
    if (a == null || !hash(a[3].toUpperCase(Locale.ROOT)).equals(first(p, "pwh"))) {
      out.add("R|ERROR - unknown device code or wrong password|Web login failed: check the device details");
      out.add("U|0");
      reply(ex, join(out));
      return;
    }
    if (first(p, "ps") != null && Integer.parseInt(first(p, "ps")) != body.length) {
      // the post arrived cut short: the phone is to try its next connection method
      out.add("R|ERROR - incomplete post (" + body.length + " of " + first(p, "ps") + " bytes)");
      out.add("C|1");
      reply(ex, join(out));
      return;
    }
    Path dir = data.resolve(a[0]);
    Files.createDirectories(dir);
    List<String> stored = new ArrayList<String>();
    List<String> lines = new ArrayList<String>();

    if (first(p, "version") != null && Files.exists(shipped.resolve("message.txt"))) {
      lines.add("M|" + new String(Files.readAllBytes(shipped.resolve("message.txt")), StandardCharsets.UTF_8).trim());
    }
    if (p.containsKey("posttest[]")) {
      int size = 0;
      for (String v : all(p, "posttest[]")) {
        size += ("&posttest[]=" + v).length();
      }
      if (String.valueOf(size).equals(first(p, "testsize"))) {
        lines.add("M|Post Test|Post test passed: " + p.get("posttest[]").size() + " values, " + size + " characters received.");
      } else {
        lines.add("M|Post Test|Post test failed: " + size + " of " + first(p, "testsize")
            + " characters received, switching to the next connection method.");
        lines.add("C|1");
      }
    }
    storeTrack(dir, p, stored);
    if (first(p, "liveloc") != null) {
      append(dir.resolve("positions.txt"), Arrays.asList(first(p, "liveloc")));
      stored.add("position");
    }
    syncWaypoints(un, a[0], dir, p, lines, stored);
    if (first(p, "rte") != null) {
      route(a[0], Integer.parseInt(first(p, "rte")), lines);
    }
    if (first(p, "autorte") != null) {
      autoRoute(first(p, "autorte"), lines);
    }
    if (first(p, "getfldrs") != null || first(p, "getrtes") != null) {
      routeLists(a[0], first(p, "getfldrs") != null, first(p, "getrtes") != null, lines);
    }
    if (first(p, "getgeo") != null) {
      search(first(p, "getgeo"), first(p, "geobbox"), lines);
    }
    if (first(p, "getrstmap") != null) {
      // the route map's name and zoom range (the tiles are the tile stand-in's)
      lines.add("A|" + first(p, "getrstmap") + "|Street Map|2|18");
    }
    if (first(p, "maps") != null) {
      lines.add("V|1|Alps");
    }
    if (first(p, "getrtemethods") != null) {
      lines.add("C|10|" + String.join("|", ROUTE_METHODS));
    }
    if (first(p, "users") != null) {
      liveUsers(a[0], first(p, "users"), lines);
    }
    out.add("R|OK" + (stored.isEmpty() ? "" : "|Server stored " + String.join(", ", stored)));
    out.addAll(lines);
    out.add("U|0");
    reply(ex, join(out));
    System.out.println("WebApi " + a[0] + ": " + ex.getRequestMethod() + " " + p.keySet() + " -> " + summary(out));
  }

  /** "R, 3 W, 12 P, U": the kinds of reply lines, for the log. */
  private static String summary(List<String> lines) {
    Map<String, Integer> kinds = new LinkedHashMap<String, Integer>();
    for (String line : lines) {
      String kind = line.substring(0, line.indexOf('|'));
      kinds.put(kind, kinds.containsKey(kind) ? kinds.get(kind) + 1 : 1);
    }
    StringBuilder s = new StringBuilder();
    for (Map.Entry<String, Integer> e : kinds.entrySet()) {
      s.append(s.length() > 0 ? ", " : "").append(e.getValue() > 1 ? e.getValue() + " " : "").append(e.getKey());
    }
    return s.toString();
  }

  /**
   * Appends the loc[] points that the account's track doesn't hold yet: a point sent again (after a
   * failed exchange, or the whole track again after the phone restarted) is kept once.
   */
  private void storeTrack(Path dir, Map<String, List<String>> p, List<String> stored) throws IOException {
    Path file = dir.resolve("track.txt");
    List<String> track = Files.exists(file) ? Files.readAllLines(file, StandardCharsets.UTF_8) : new ArrayList<String>();
    Set<String> times = new HashSet<String>();
    int current = 0;
    for (String line : track) {
      current = line.equals("new") ? 0 : current + 1;
      times.add(stamp(line));
    }
    List<String> locs = all(p, "loc[]");
    List<String> add = new ArrayList<String>();
    // "new" (the phone has no point confirmed) starts a track, unless it is the current one sent
    // again; the phone also sends it while only its first point is confirmed
    if (first(p, "new") != null && current > 1 && !locs.isEmpty() && !times.contains(stamp(locs.get(0)))) {
      add.add("new");
    }
    int count = 0;
    for (String loc : locs) {
      if (times.add(stamp(loc))) {
        add.add(loc);
        count++;
      }
    }
    if (p.containsKey("loc[]")) {
      stored.add(count + " track points");
    }
    append(file, add);
  }

  /** The date and time fields of a point "lat,lng,alt,DDMMYY,HHMMSS.mmm[,1]". */
  private static String stamp(String loc) {
    String[] f = loc.split(",");
    return f.length > 4 ? f[3] + "," + f[4] : loc;
  }

  /**
   * Stores the wpu[] waypoints (acknowledged with W|serverId|clientId) and sends, as W lines, the
   * account's waypoints of the synchronised groups that this phone doesn't have. A request with
   * wpt[] (the phone's "update waypoints") starts the sync afresh with its groups and centre.
   */
  private void syncWaypoints(String device, String user, Path dir, Map<String, List<String>> p, List<String> lines,
      List<String> stored) throws IOException {
    Path file = dir.resolve("waypoints.txt");
    Path seed = shipped.resolve("waypoints").resolve(user + ".txt");
    if (!Files.exists(file) && Files.exists(seed)) {
      Files.copy(seed, file);
    }
    Map<Integer, String[]> wpts = new LinkedHashMap<Integer, String[]>();
    int nextId = 1000;
    for (String line : Files.exists(file) ? Files.readAllLines(file, StandardCharsets.UTF_8) : new ArrayList<String>()) {
      String[] w = line.split("\\|", -1);
      if (w.length == 9) {
        wpts.put(Integer.valueOf(w[0]), w);
        nextId = Math.max(nextId, Integer.parseInt(w[0]) + 1);
      }
    }
    Set<Integer> has = known.get(device);
    Map<String, String> wpt = new HashMap<String, String>();
    for (Map.Entry<String, List<String>> e : p.entrySet()) {
      if (e.getKey().startsWith("wpt[")) {
        wpt.put(e.getKey().substring(4, e.getKey().length() - 1), decode(e.getValue().get(0)));
      }
    }
    if (has == null || !wpt.isEmpty()) {
      has = new HashSet<Integer>();
      known.put(device, has);
    }
    if (!wpt.isEmpty()) {
      Map<Integer, String> groups = new HashMap<Integer, String>();
      for (Map.Entry<String, String> e : wpt.entrySet()) {
        groups.put(Integer.valueOf(e.getKey()), e.getValue());
      }
      levels.put(device, groups);
    }
    if (first(p, "wptloc") != null) {
      String[] c = first(p, "wptloc").split(",");
      centres.put(device, new double[] {Double.parseDouble(c[0]), Double.parseDouble(c[1])});
    }
    int uploaded = 0;
    if (p.containsKey("wpu[]")) {
      for (String u : p.get("wpu[]")) {
        // W|id|kind|level|label|desc|lat|lng|alt|time: the phone writes the separators as "%7C" and
        // encodes a '|' in a text as "%7c", so the fields are split before they are decoded
        String[] f = u.split("%7C", -1);
        for (int i = 0; i < f.length; i++) {
          f[i] = decode(f[i]);
        }
        int id = Integer.parseInt(f[1]);
        String[] old = wpts.get(id);
        int serverId = old != null ? id : nextId++;
        String desc = f[5].equals("nc") ? (old != null ? old[4] : "") : f[5];
        wpts.put(serverId, new String[] {String.valueOf(serverId), f[2], f[3], clean(f[4]), clean(desc),
            number(f[6]), number(f[7]), number(f[8]), f[9]});
        lines.add("W|" + serverId + "|" + id);
        has.add(serverId);
        uploaded++;
      }
      List<String> all = new ArrayList<String>();
      for (String[] w : wpts.values()) {
        all.add(String.join("|", w));
      }
      Files.write(file, all, StandardCharsets.UTF_8);
      stored.add(uploaded + " waypoints");
    }
    Map<Integer, String> groups = levels.get(device);
    double[] centre = centres.get(device);
    for (String[] w : wpts.values()) {
      int id = Integer.parseInt(w[0]);
      String level = groups == null ? null : groups.get(Integer.valueOf(w[2]));
      if (has.contains(id) || level == null) {
        continue;
      }
      if (!level.equals("y") && (centre == null
          || distance(centre[0], centre[1], Double.parseDouble(w[5]), Double.parseDouble(w[6])) > 100 * Integer.parseInt(level))) {
        continue;
      }
      // W|serverId|oldClientId|kind|level|label|desc|lat|lng|alt|unixSec
      lines.add("W|" + id + "|0|" + w[1] + "|" + w[2] + "|" + w[3] + "|" + w[4] + "|" + w[5] + "|" + w[6] + "|" + w[7] + "|" + w[8]);
      has.add(id);
    }
  }

  /** A number as the phone sends it (Java's toString, maybe "1.0E-4") in plain decimals. */
  private static String number(String s) {
    return new java.math.BigDecimal(s).toPlainString();
  }

  /** P lines of the account's route with that id, or a message. */
  private void route(String user, int id, List<String> lines) throws IOException {
    for (File folder : list(shipped.resolve("routes").resolve(user).toFile())) {
      for (File route : list(folder)) {
        if (id(route) == id) {
          for (String line : Files.readAllLines(route.toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.split(",", 4);
            if (f.length >= 3) {
              lines.add("P|-|" + f[0].trim() + "|" + f[1].trim() + "|" + f[2].trim() + "|0|0" + (f.length > 3 ? "|" + clean(f[3].trim()) : ""));
            }
          }
          return;
        }
      }
    }
    lines.add("M|Download Route|Route " + id + " was not found in your account.");
  }

  /** D lines (folders) and F lines (routes) of the account's route folder. */
  private void routeLists(String user, boolean folders, boolean routes, List<String> lines) {
    for (File folder : list(shipped.resolve("routes").resolve(user).toFile())) {
      if (folders) {
        lines.add("D|" + id(folder) + "|" + name(folder));
      }
      for (File route : routes ? list(folder) : new File[0]) {
        lines.add("F|" + id(route) + "|" + id(folder) + "|" + name(route));
      }
    }
  }

  /** The stand-in route: start, points about every kilometre on the straight line, and the goal. */
  private static void autoRoute(String request, List<String> lines) {
    // slat|slng|flat|flng|routeType|sketched|seed|a|b
    String[] f = request.split("\\|");
    double slat = Double.parseDouble(f[0]), slng = Double.parseDouble(f[1]);
    double flat = Double.parseDouble(f[2]), flng = Double.parseDouble(f[3]);
    int steps = (int) Math.max(1, Math.min(20, distance(slat, slng, flat, flng) / 1000));
    for (int i = 0; i <= steps; i++) {
      lines.add("P|-|" + round(slat + (flat - slat) * i / steps) + "|" + round(slng + (flng - slng) * i / steps) + "|0|0|0"
          + (i == steps ? "|Destination" : ""));
    }
  }

  /** E lines of the shipped places whose name holds the text, within the radius (km, 0 = anywhere). */
  private void search(String text, String bbox, List<String> lines) throws IOException {
    String[] b = bbox == null ? new String[] {"0"} : bbox.split("\\|");
    double radius = Double.parseDouble(b[0]) * 1000;
    int found = 0;
    for (String line : Files.readAllLines(shipped.resolve("places.txt"), StandardCharsets.UTF_8)) {
      // name|description|lat|lng|alt|kind
      String[] f = line.split("\\|");
      if (f.length < 6 || line.startsWith("#") || !f[0].toLowerCase(Locale.ROOT).contains(text.trim().toLowerCase(Locale.ROOT))) {
        continue;
      }
      if (radius > 0 && b.length > 2
          && distance(Double.parseDouble(b[1]), Double.parseDouble(b[2]), Double.parseDouble(f[2]), Double.parseDouble(f[3])) > radius) {
        continue;
      }
      lines.add("E|-|" + f[5] + "|-|" + f[0] + "|" + f[1] + "|" + f[2] + "|" + f[3] + "|" + f[4]);
      found++;
    }
    if (found == 0) {
      lines.add("M|Find Place|No places found for \"" + clean(text) + "\".");
    }
  }

  /** L lines: the last position of each other account ("y" all, else those sent in the last n seconds). */
  private void liveUsers(String user, String users, List<String> lines) throws IOException {
    for (String[] a : accounts()) {
      Path file = data.resolve(a[0]).resolve("positions.txt");
      if (a[0].equals(user) || !Files.exists(file)) {
        continue;
      }
      List<String> positions = Files.readAllLines(file, StandardCharsets.UTF_8);
      long age = (System.currentTimeMillis() - Files.getLastModifiedTime(file).toMillis()) / 1000;
      if (positions.isEmpty() || !users.equals("y") && age > Long.parseLong(users)) {
        continue;
      }
      // lat,lng,alt,DDMMYY,HHMMSS.mmm,0,speed,heading
      String[] f = positions.get(positions.size() - 1).split(",");
      // field 7 is the waypoint type the phone shows the user with: 112 "Live User"
      lines.add("L|" + a[2] + "|" + a[0] + "|" + a[4] + "|" + f[0] + "|" + f[1] + "|" + f[2] + "|112|" + f[3] + "|" + f[4]);
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Helpers

  /** The account whose field (0 user name, 2 device code) is value, or null. */
  private String[] account(int field, String value) throws IOException {
    for (String[] a : accounts()) {
      if (a[field].equals(value)) {
        return a;
      }
    }
    return null;
  }

  private List<String[]> accounts() throws IOException {
    List<String[]> list = new ArrayList<String[]>();
    for (String line : Files.readAllLines(shipped.resolve("accounts.txt"), StandardCharsets.UTF_8)) {
      String[] a = line.split("\\|");
      if (a.length == 5 && !line.startsWith("#")) {
        list.add(a);
      }
    }
    return list;
  }

  /** The phone's password digest: 32-bit FNV-1a over the UTF-8 bytes, 8 lower-case hex digits. */
  static String hash(String text) {
    int h = 0x811C9DC5;
    for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
      h = (h ^ (b & 0xFF)) * 0x01000193;
    }
    return String.format("%08x", h);
  }

  /** Query or form parameters: decoded names, raw values (a name may repeat). */
  static Map<String, List<String>> params(String raw) throws IOException {
    Map<String, List<String>> p = new LinkedHashMap<String, List<String>>();
    for (String pair : raw == null ? new String[0] : raw.split("&")) {
      int eq = pair.indexOf('=');
      if (pair.isEmpty()) {
        continue;
      }
      String name = decode(eq < 0 ? pair : pair.substring(0, eq));
      String value = eq < 0 ? "" : pair.substring(eq + 1);
      if (!p.containsKey(name)) {
        p.put(name, new ArrayList<String>());
      }
      p.get(name).add(value);
    }
    return p;
  }

  /** URL-decodes a value, then decodes its HTML numeric entities ("&#233;"). */
  static String decode(String s) throws IOException {
    Matcher m = ENTITY.matcher(URLDecoder.decode(s.replace("+", "%2b"), "ISO-8859-1"));
    StringBuffer out = new StringBuffer();
    while (m.find()) {
      m.appendReplacement(out, Matcher.quoteReplacement(new String(Character.toChars(Integer.parseInt(m.group(1))))));
    }
    return m.appendTail(out).toString();
  }

  private static String first(Map<String, List<String>> p, String name) throws IOException {
    return p.containsKey(name) ? decode(p.get(name).get(0)) : null;
  }

  private static List<String> all(Map<String, List<String>> p, String name) throws IOException {
    List<String> values = new ArrayList<String>();
    for (String v : p.containsKey(name) ? p.get(name) : values) {
      values.add(decode(v));
    }
    return values;
  }

  /** A text for a reply field: no '|', line breaks as <br/>. */
  private static String clean(String s) {
    return s.replace("|", ":").replace("\r", "").replace("\n", "<br/>");
  }

  private static String round(double d) {
    return String.format(Locale.ROOT, "%.6f", d);
  }

  /** Metres between two points (spherical earth). */
  static double distance(double lat1, double lng1, double lat2, double lng2) {
    double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2)
        + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
    return 2 * 6371000 * Math.asin(Math.sqrt(a));
  }

  /** Sub-folders or files named "<id> <name>[.txt]", by id. */
  private static File[] list(File dir) {
    File[] files = dir.listFiles();
    if (files == null) {
      return new File[0];
    }
    Arrays.sort(files, (x, y) -> Integer.compare(id(x), id(y)));
    return files;
  }

  private static int id(File f) {
    return Integer.parseInt(f.getName().split(" ", 2)[0]);
  }

  private static String name(File f) {
    return f.getName().split(" ", 2)[1].replaceAll("\\.txt$", "");
  }

  private static void append(Path file, List<String> lines) throws IOException {
    if (!lines.isEmpty()) {
      Files.write(file, lines, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
  }

  private static byte[] read(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    for (int n; (n = in.read(buffer)) > 0; ) {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }

  private static String join(List<String> lines) {
    return String.join("\n", lines) + "\n";
  }

  private static void reply(HttpExchange ex, String text) throws IOException {
    Server.send(ex, 200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
  }
}
