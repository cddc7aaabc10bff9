// 통일 앱 서버의 대역(stand-in): 테스트와 실행 명령용이며 실제 서버가 아니다.
// 실행: java [-D키=값] stubs/Server.java [설정 파일, 기본 stubs/server.properties]
// 로그인은 토큰 발급뿐(OAuth 아님, 받은 state 는 딥링크로 그대로 돌려줌), 일정은 메모리에만 둔다. 사진 글은 tesseract 로 읽는다(--psm 4: 한 단의 글로 보고 줄마다 읽음).
// 음성 인식기가 없어 analyzeAudio 는 올린 바이트가 UTF-8 글이면 그것을 받아쓰기로 본다(흉내).
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.KeyStore;
import java.time.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import javax.net.ssl.*;

public class Server {
  static final class Obj extends LinkedHashMap<String, Object> {}

  static final Properties CFG = new Properties();
  static final Set<String> KEYS = ConcurrentHashMap.newKeySet();
  static final List<Obj> STORE = new ArrayList<>();
  static final Set<List<String>> SEEN = new HashSet<>(); // 캘린더+날짜+시각+제목

  static String cfg(String k, String d) { return System.getProperty(k, CFG.getProperty(k, d)).trim(); }

  public static void main(String[] a) throws Exception {
    var pf = Path.of(a.length > 0 ? a[0] : System.getProperty("stub.props", "stubs/server.properties"));
    if (Files.exists(pf)) try (var r = Files.newBufferedReader(pf, UTF_8)) { CFG.load(r); }
    char[] pw = "changeit".toCharArray();
    var kmf = KeyManagerFactory.getInstance("SunX509");
    kmf.init(KeyStore.getInstance(new File("stubs/stub.p12"), pw), pw);
    var ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    String port = cfg("port", "443");
    var s = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(port)), 64);
    s.setHttpsConfigurator(new HttpsConfigurator(ssl));
    s.setExecutor(Executors.newCachedThreadPool());
    s.createContext("/", Server::handle);
    s.start();
    System.out.println("stub listening on https://127.0.0.1:" + port);
  }

  static void handle(HttpExchange x) throws IOException {
    String p = x.getRequestURI().getPath(), m = x.getRequestMethod();
    Object r = null;
    int code = 200;
    try { // 처리 중 오류는 실제 서버처럼 200 + ok:false
      switch (p) {
        case "/auth/start" -> {
          String t = UUID.randomUUID().toString().replace("-", ""), q = x.getRequestURI().getQuery(), st = "";
          KEYS.add(t);
          for (String kv : q == null ? new String[0] : q.split("&")) if (kv.startsWith("state=")) st = kv.substring(6);
          x.getResponseHeaders().set("Location", "tongil://login?token=" + t + "&state=" + enc(st)
              + "&name=" + enc(cfg("userName", "")) + "&email=" + enc(cfg("userEmail", "")));
          code = 302;
        }
        case "/app-version.json" -> r = obj("versionCode", Long.parseLong(cfg("versionCode", "1")),
            "versionName", cfg("versionName", "1.0"), "url", cfg("apkUrl", "https://app.example/apk/tongil.apk"));
        case "/store" -> { synchronized (STORE) { r = obj("ok", true, "events", new ArrayList<>(STORE)); } } // 테스트용
        case "/api" -> {
          Object q;
          try { q = new J(new String(x.getRequestBody().readAllBytes(), UTF_8)).all(); }
          catch (RuntimeException e) { q = null; }
          if (q instanceof Obj o) r = api(o);
          else { code = 400; r = err("요청 본문이 올바른 JSON 객체가 아닙니다."); }
        }
        default -> { code = 404; r = err("없는 주소입니다: " + p); }
      }
    } catch (Exception e) { r = err(e.getMessage() == null ? "서버 오류: " + e : e.getMessage()); }
    byte[] b = r == null ? new byte[0] : json(r).getBytes(UTF_8);
    x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
    x.getResponseBody().write(b);
    x.close();
  }

  static String enc(String s) { return URLEncoder.encode(s, UTF_8).replace("+", "%20"); }

  static Obj api(Obj q) throws Exception {
    if (!KEYS.contains(str(q.get("key")))) return err("로그인이 만료되었습니다. 통일 앱에서 다시 로그인해 주세요.");
    String act = str(q.get("action"));
    long now = System.currentTimeMillis();
    switch (act) {
      case "calendars": {
        var l = new ArrayList<>();
        for (String c : cals()) l.add(obj("id", "cal-" + (l.size() + 1), "name", c));
        return obj("ok", true, "org", cfg("org", ""), "user", cfg("userName", ""), "role", cfg("role", "member"),
            "super", false, "calendars", l);
      }
      case "analyze":
        return analyze(str(q.get("rawText")), str(q.get("contact")), q.get("time") instanceof Number n ? n.longValue() : now);
      case "analyzeImage": return analyze(String.join("\n", ocr(q.get("images"))), "", now);
      case "analyzeAudio": {
        String t = new String(Base64.getMimeDecoder().decode(str(q.get("base64"))), UTF_8);
        if (t.indexOf('\uFFFD') >= 0 || t.indexOf(0) >= 0) t = ""; // UTF-8 글이 아니면 빈 받아쓰기
        var r = analyze(t, str(q.get("fileName")).replaceAll(".*[/\\\\]|\\.[^.]*$", ""), now); // 상대 = 파일 이름
        r.put("transcript", t);
        return r;
      }
      case "extractContact":
        return extractContact(str(q.get("text")), q.get("images") instanceof List<?> l && !l.isEmpty() ? ocr(l) : List.of());
      case "create": return create(q);
      default: return err("알 수 없는 요청입니다: " + act);
    }
  }

  static List<String> cals() { return List.of(cfg("calendars", "업무").split("\\s*,\\s*")); }

  static Obj create(Obj q) {
    if (!(q.get("events") instanceof List<?> evs)) return err("등록할 일정이 없습니다.");
    var res = new ArrayList<>();
    for (Object o : evs) {
      var e = map(o);
      String kind = str(e.get("kind")), title = str(e.get("title")), date = str(e.get("date")),
          st = str(e.get("start_time")), cn = str(e.get("calendar_name")),
          cal = kind.equals("할일") ? "할 일" : cn.isEmpty() ? cals().get(0) : cn;
      var n = obj("contact", q.get("contact"), "source", q.get("source"), "requestId", q.get("requestId"));
      n.putAll(e);
      n.put("calendar_name", cal);
      boolean dup;
      synchronized (STORE) {
        dup = !SEEN.add(List.of(cal, date, st, title));
        if (!dup) STORE.add(n);
      }
      res.add(obj("status", dup ? "이미 같은 일정 있음" : "등록", "title", title,
          "startText", date.isEmpty() ? "날짜 미정" : date + " " + (st.isEmpty() ? "종일" : st), "calendarName", cal));
    }
    return obj("ok", true, "results", res);
  }

  // 사진마다 tesseract 로 읽은 글
  static List<String> ocr(Object imgs) throws Exception {
    if (!(imgs instanceof List<?> l) || l.isEmpty()) throw new IllegalArgumentException("사진이 없습니다.");
    var out = new ArrayList<String>();
    for (Object o : l) {
      var m = map(o);
      var f = Files.createTempFile("stub-ocr", ".img");
      try {
        Files.write(f, Base64.getMimeDecoder().decode(str(m.get("base64"))));
        var p = new ProcessBuilder("tesseract", f.toString(), "stdout", "-l", "kor+eng", "--psm", "4")
            .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        out.add(new String(p.getInputStream().readAllBytes(), UTF_8));
        if (p.waitFor() != 0) throw new IOException();
      } catch (IOException e) {
        throw new IllegalStateException("사진 글자 읽기(tesseract)에 실패했습니다.");
      } finally { Files.deleteIfExists(f); }
    }
    return out;
  }

  // --- 일정 찾기 ---
  record Hit(Object v, int s, int e) {}

  static Pattern re(String r) { return Pattern.compile(r); }

  static final Pattern
      PREFIX = re("^\\d{4}[년.]\\s*\\d{1,2}[월.]\\s*\\d{1,2}[일.]?\\s*(?:오전|오후)\\s*\\d{1,2}:\\d{2},\\s*(.+?)\\s*:\\s"),
      HEAD = re("님과 카카오톡 대화|^저장한 날짜|^-*\\s*\\d{4}년 \\d{1,2}월 \\d{1,2}일 [월화수목금토일]요일\\s*-*$"),
      WHO = re("(?m)^\\s*(.+?) 님과 카카오톡 대화"),
      D1 = re("(?<!\\d)(\\d{4})[-./](\\d{1,2})[-./](\\d{1,2})(?!\\d)"),
      D2 = re("(?:(\\d{4})년\\s*)?(\\d{1,2})월\\s*(\\d{1,2})일"),
      D3 = re("(?<![\\d/.:])(\\d{1,2})/(\\d{1,2})(?![\\d/])"),
      D4 = re("오늘|내일\\s*모레|내일|모레"),
      D5 = re("(이번\\s*주|다음\\s*주|담주)?\\s*([월화수목금토일])요일"),
      TIME = re("(오전|오후|아침|저녁|밤)?\\s*(?<![\\d:])(\\d{1,2})"
          + "(?::(\\d{2})(?![\\d:])|\\s*시(?!간)(?:\\s*(\\d{1,2})\\s*분|\\s*(반))?)"),
      PART = re("\\s*(?:에는|에|까지|부터|쯤|경에?|께|~|-)"),
      LOC = re("([가-힣A-Za-z0-9]{2,})에서");
  static final String[][] CATS = {{"납품", "납품|배송|출고|입고|발송"}, {"A/S", "(?i)A/S|\\bAS\\b|수리|고장|점검|교체"},
      {"미팅", "미팅|회의|만나|만날|뵙|뵐|방문|상담|약속|식사"}};

  static int n(Matcher m, int g) { return Integer.parseInt(m.group(g)); }

  // 연도 없는 날짜가 1주 넘게 지났으면 내년으로 본다
  static LocalDate ymd(int y, int mo, int d, LocalDate b) {
    try {
      var r = LocalDate.of(y == 0 ? b.getYear() : y, mo, d);
      return y == 0 && r.isBefore(b.minusDays(7)) ? r.plusYears(1) : r;
    } catch (DateTimeException e) { return null; }
  }

  static Hit date(String t, LocalDate b) {
    Matcher m; LocalDate d;
    if ((m = D1.matcher(t)).find()) d = ymd(n(m, 1), n(m, 2), n(m, 3), b);
    else if ((m = D2.matcher(t)).find()) d = ymd(m.group(1) == null ? 0 : n(m, 1), n(m, 2), n(m, 3), b);
    else if ((m = D3.matcher(t)).find()) d = ymd(0, n(m, 1), n(m, 2), b);
    else if ((m = D4.matcher(t)).find())
      d = b.plusDays(List.of("오늘", "내일", "모레").indexOf(m.group().replaceAll("내일\\s*모레", "모레")));
    else if ((m = D5.matcher(t)).find()) { // 그냥 "금요일"은 오늘 뒤의 첫 금요일
      String p = m.group(1) == null ? "" : m.group(1);
      d = b.with(DayOfWeek.MONDAY).plusWeeks(p.startsWith("다음") || p.equals("담주") ? 1 : 0)
          .with(DayOfWeek.of("월화수목금토일".indexOf(m.group(2)) + 1));
      if (p.isEmpty() && !d.isAfter(b)) d = d.plusWeeks(1);
    } else return null;
    return d == null ? null : new Hit(d, m.start(), m.end());
  }

  // 첫 시각. 오전/오후 없는 1~7시는 오후로 본다
  static Hit time(String t) {
    for (var m = TIME.matcher(t); m.find(); ) {
      int h = n(m, 2), mi = m.group(3) != null ? n(m, 3) : m.group(4) != null ? n(m, 4) : m.group(5) != null ? 30 : 0;
      String ap = m.group(1) == null ? "" : m.group(1);
      if (ap.matches("오후|저녁|밤") && h < 12 || ap.isEmpty() && h >= 1 && h <= 7 && !m.group(2).startsWith("0")) h += 12;
      if (ap.matches("오전|아침") && h == 12) h = 0;
      if (h < 24 && mi < 60) return new Hit(LocalTime.of(h, mi), m.start(), m.end());
    }
    return null;
  }

  static Obj analyze(String text, String contact, long time) {
    var base = Instant.ofEpochMilli(time).atZone(ZoneId.of("Asia/Seoul")).toLocalDate();
    var wm = WHO.matcher(text);
    String cp = !contact.isBlank() ? contact.trim() : wm.find() ? wm.group(1).trim() : "";
    var evs = new ArrayList<Obj>();
    var sum = new StringBuilder();
    for (String raw : text.split("\\r?\\n")) {
      String line = raw.trim(), who = "";
      if (line.isEmpty() || HEAD.matcher(line).find()) continue;
      var pm = PREFIX.matcher(line); // 카카오톡 내보내기의 "날짜 시각, 이름 : " 떼기
      if (pm.find()) { who = pm.group(1); line = line.substring(pm.end()).trim(); }
      sum.append(line).append(' ');
      Hit d = date(line, base), t = time(line);
      if (d == null && t == null) continue;
      boolean task = d != null && line.substring(d.e).matches("\\s*까지.*")
          || t != null && line.substring(t.e).matches("\\s*까지.*");
      String st = t == null || task ? "" : t.v.toString(), et = st.isEmpty() ? "" : LocalTime.parse(st).plusHours(1) + "",
          date = d == null ? "" : d.v.toString(), k = task ? "할일" : "일정";
      Obj same = null;
      for (var e : evs) // 같은 날짜·시각은 한 건으로
        if (e.get("kind").equals(k) && e.get("date").equals(date) && e.get("start_time").equals(st)) same = e;
      if (same != null) same.put("details", same.get("details") + "\n" + line);
      else evs.add(obj("kind", k, "title", strip(line, d, t), "date", date, "start_time", st, "end_time", et,
          "contact", cp.isEmpty() ? who : cp, "details", line));
    }
    var cals = cals();
    for (var e : evs) { // 분류·캘린더·장소는 그 일정의 줄들에서
      String ds = (String) e.get("details"), c = "기타", cal = cals.get(0);
      for (var kv : CATS) if (re(kv[1]).matcher(ds).find()) { c = kv[0]; break; }
      for (String k : cals) if (ds.contains(k) || k.equalsIgnoreCase(c)) { cal = k; break; }
      e.putAll(obj("calendar_name", cal, "category", c));
      if ("".equals(e.get("title"))) e.put("title", "할일".equals(e.get("kind")) ? "할 일" : c.equals("기타") ? "일정" : c);
      var lm = LOC.matcher(ds);
      if (lm.find()) e.put("location", lm.group(1));
    }
    String s = sum.toString().replaceAll("\\s+", " ").trim();
    return obj("ok", true, "events", evs, "summary", s.length() > 80 ? s.substring(0, 80) + "…" : s, "counterpart", cp);
  }

  // 제목 = 날짜·시각(과 뒤 조사)을 뺀 나머지 말
  static String strip(String t, Hit d, Hit h) {
    if (d != null && h != null && h.s < d.s) { var x = d; d = h; h = x; }
    var b = new StringBuilder();
    int p = 0;
    for (var x : new Hit[] {d, h}) {
      if (x == null) continue;
      if (x.s >= p) b.append(t, p, x.s).append(' ');
      var m = PART.matcher(t).region(x.e, t.length());
      p = Math.max(p, m.lookingAt() ? m.end() : x.e);
    }
    String s = b.append(t.substring(p)).toString().replaceAll("\\s+", " ").trim()
        .replaceAll("^(네|그럼|그리고)\\s+|^[,.:~-]+\\s*", "")
        .replaceAll("[\\s.!?~,;^ㅎㅋ]+$", "").replaceAll("\\s*(해요|합니다|입니다)$", "");
    return s.length() > 30 ? s.substring(0, 30).trim() : s;
  }

  // --- 연락처 찾기 ---
  static final Pattern
      PHONE = re("(?<![\\d-])(?:\\+82[-.\\s]?|0)(\\d{1,2})[-.)\\s]{0,2}(\\d{3,4})[-.\\s]?(\\d{4})(?!\\d)"),
      ADDR = re("주소\\s*[:：]?\\s*(.+)|[가-힣]+(?:시|도|구|군)\\s.*?[가-힣0-9]+(?:로|길)\\s*\\d+.*"),
      NAME = re("(?<![가-힣])([가-힣]{2,4}?)(?:님|씨)?(?![가-힣])"),
      STOP = re("주소|전화|팩스|휴대폰|메일|홈페이지|회사|명함|연락처|번호|영업|담당"),
      SLASH = re("\\s*(?<!:)(?<!:/)(?<![Aa])/(?![/Ss])\\s*");
  static final String[] KEY = {"email", "website", "company", "title", "department"};
  static final Pattern[] FIELD = {re("[\\w.+-]+@[\\w-]+(?:\\.[\\w-]+)+"), re("(?i)(?:https?://|www\\.)[\\w./?=&%#~-]+"),
      re("(?:주식회사|\\(주\\)|㈜)\\s*[가-힣\\w&]+|[가-힣\\w&]+(?:\\(주\\)|㈜)"
          + "|[가-힣\\w&]+(?:상사|회사|산업|전자|건설)|[\\w&]+,?\\s(?:Inc|Co|Corp|Ltd)\\b\\.?"),
      re("(?<![가-힣])(대표이사|대표|회장|사장|이사|본부장|부장|차장|과장|대리|주임|사원|실장|팀장|소장|매니저|연구원)(?![가-힣])"),
      re("(?<![가-힣])[가-힣A-Za-z]{1,10}(?:팀|부|실|본부|센터)(?![가-힣])")};

  // 한 사람 = 빈 줄로 나뉜 덩어리, 이름이 둘 이상인 "/" 사슬의 조각, 사진 한 장
  static Obj extractContact(String text, List<String> ocr) {
    var blocks = new ArrayList<>(ocr);
    for (String b : text.split("\\n\\s*\\n")) {
      String[] ch = SLASH.split(b);
      if (Arrays.stream(ch).filter(c -> contact(c).containsKey("name")).count() > 1) blocks.addAll(List.of(ch));
      else blocks.add(String.join("\n", ch));
    }
    var out = new ArrayList<>();
    for (String b : blocks) {
      var c = contact(b);
      if (c.size() > (c.containsKey("name") ? 1 : 0)) out.add(c); // 이름 하나뿐이면 버린다
    }
    return obj("ok", true, "contacts", out);
  }

  static Obj contact(String block) {
    var c = new Obj();
    var rest = new ArrayList<String>();
    for (String line : block.split("\\n")) {
      var m = ADDR.matcher(line);
      if (!c.containsKey("address") && m.find()) {
        c.put("address", m.group(m.group(1) != null ? 1 : 0).trim());
        continue;
      }
      for (var p = PHONE.matcher(line); p.find(); ) { // 앞에 팩스/Fax/F 가 있으면 팩스, 01x 는 휴대폰
        String pre = line.substring(Math.max(0, p.start() - 8), p.start()),
            num = "0" + p.group(1) + "-" + p.group(2) + "-" + p.group(3);
        c.putIfAbsent(pre.matches("(?is).*(팩스|fax|f)[\\s.:)]*") ? "fax" : num.matches("01[016789]-.*") ? "mobile" : "phone", num);
      }
      line = PHONE.matcher(line).replaceAll(" ");
      for (int i = 0; i < KEY.length; i++) {
        m = FIELD[i].matcher(line);
        if (m.find()) c.putIfAbsent(KEY[i], m.group().trim());
        line = m.replaceAll(" ");
      }
      rest.add(line);
    }
    for (String line : rest)
      for (var m = NAME.matcher(line); m.find() && !c.containsKey("name"); )
        if (!STOP.matcher(m.group(1)).find()) c.put("name", m.group(1));
    return c;
  }

  // --- 작은 JSON ---
  static Obj obj(Object... kv) {
    var m = new Obj();
    for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
    return m;
  }

  static Obj err(String msg) { return obj("ok", false, "error", msg); }

  static String str(Object o) { return o == null ? "" : o.toString(); }

  static Obj map(Object o) {
    if (o instanceof Obj m) return m;
    throw new IllegalArgumentException("요청 형식이 올바르지 않습니다.");
  }

  static String json(Object o) {
    if (o instanceof String s) {
      var b = new StringBuilder("\"");
      for (char c : s.toCharArray())
        if (c == '"' || c == '\\') b.append('\\').append(c);
        else if (c < 0x20) b.append(c == '\n' ? "\\n" : String.format("\\u%04x", (int) c));
        else b.append(c);
      return b.append('"').toString();
    }
    var j = new StringJoiner(",", o instanceof Map ? "{" : "[", o instanceof Map ? "}" : "]");
    if (o instanceof Map<?, ?> m) m.forEach((k, v) -> j.add(json(k.toString()) + ":" + json(v)));
    else if (o instanceof Collection<?> l) l.forEach(v -> j.add(json(v)));
    else return String.valueOf(o);
    return j.toString();
  }

  // 객체→Obj, 배열→ArrayList, 정수→Long, 다른 수→Double
  static final class J {
    final String s;
    int i;

    J(String s) { this.s = s; }

    Object all() { var v = val(); if (!s.substring(i).isBlank()) throw new IllegalArgumentException(); return v; }
    char peek() { while (Character.isWhitespace(s.charAt(i))) i++; return s.charAt(i); }
    boolean eat(char c) { if (peek() != c) return false; i++; return true; }
    void need(char c) { if (!eat(c)) throw new IllegalArgumentException("JSON @" + i); }

    Object val() {
      if (eat('{')) {
        var m = new Obj();
        if (!eat('}')) { do { String k = text(); need(':'); m.put(k, val()); } while (eat(',')); need('}'); }
        return m;
      }
      if (eat('[')) {
        var l = new ArrayList<>();
        if (!eat(']')) { do l.add(val()); while (eat(',')); need(']'); }
        return l;
      }
      if (peek() == '"') return text();
      for (String w : new String[] {"true", "false", "null"})
        if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : w.equals("true"); }
      int st = i;
      while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) i++;
      String g = s.substring(st, i);
      return g.matches("-?\\d{1,18}") ? (Object) Long.valueOf(g) : Double.valueOf(g);
    }

    String text() {
      need('"');
      var b = new StringBuilder();
      for (char c; (c = s.charAt(i++)) != '"'; b.append(c)) {
        if (c < 0x20) throw new IllegalArgumentException();
        if (c != '\\') continue;
        c = s.charAt(i++);
        if (c == 'u') { c = (char) Integer.parseInt(s.substring(i, i + 4), 16); i += 4; }
        else c = "\"\\/\b\f\n\r\t".charAt("\"\\/bfnrt".indexOf(c));
      }
      return b.toString();
    }
  }
}
