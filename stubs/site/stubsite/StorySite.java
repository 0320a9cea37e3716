/*
 * StorySite: a stand-in for the story web site that the app reads, used by the tests and by the
 * start command. It is a small HTTP server on the JDK's com.sun.net.httpserver that answers GET and
 * POST alike (parameters are read from the URL query string) and builds every page from the data
 * folder and the request. The data folder is read again on each request, so a chapter file added
 * while the server runs is served on the next request.
 *
 * Data folder (stubs/site-data):
 *   site.txt                 sections, categories, characters, authors and the filter option lists,
 *                            one "kind|id|fields" record a line (the file's header lists the kinds)
 *   stories/<id>/story.txt   "key: value" lines: title, author (author id), category (a category
 *                            id, or "a+b" for a crossover), rating, language, genre (labels joined
 *                            by "/"), characters (ids joined by ","), world, status, favs, follows,
 *                            summary. A story without chapter files is not shown.
 *   stories/<id>/<n>.html    chapter n (1, 2, 3 ... without gaps): the HTML of the chapter body. An
 *                            optional first line "<!-- date: YYYY-MM-DD -->" dates the chapter;
 *                            without it the file's modification date is used. Chapter 1's date is
 *                            the story's published date and the last chapter's the updated date.
 *                            Word counts are counted from the chapter text.
 *
 * Paths (list pages hold PAGE_SIZE stories a page, /j/ holds LATEST_SIZE):
 *   /search.php?type=story&keywords=..  story search; filters and ppage (page) from the query
 *   /search.php?type=author&keywords=.. author search, one <a href="/u/{aid}/{name}"> per author
 *   /j/                                 latest updated stories, newest first
 *   /u/{aid}[/name]?p=N                 an author's stories
 *   /s/{id}/{n}/[slug]                  story header (div id=content) and chapter n (div id=storycontent)
 *   /{section}/[?l=x]                   a section's categories, with the l_sel list select
 *   /{section}/{Category-Name}/?p=N     a category's stories, with the browse filters
 *   /crossovers/{section}/[?l=x]        categories of the section that have crossovers
 *   /crossovers/{Category-Name}/{cid}/  the crossover pairs of one category
 *   /{A}_and_{B}_Crossovers/{a}/{b}/    the stories of one crossover pair, with the browse filters
 *   /                                   an index of the sections
 * Filters take the value of an option of their select; 0 (the first option) does not filter.
 */
package stubsite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StorySite {
	/** Stories on one page of a search, author, category or crossover pair listing. */
	public static final int PAGE_SIZE = 5;
	/** Stories on the latest-updated page /j/. */
	public static final int LATEST_SIZE = 10;
	/** sortid option labels; the value is the index. */
	private static final String[] SORTS = {"Update Date", "Publish Date", "Title", "Words", "Favorites"};
	private static final Pattern DATE_MARK = Pattern.compile("\\A\\s*<!--\\s*date:\\s*(\\d{4}-\\d{2}-\\d{2})\\s*-->\\s*");

	private final File dataDir;
	private HttpServer server;

	public StorySite(File dataDir) {
		this.dataDir = dataDir;
	}

	/** Binds 127.0.0.1 on a free port and returns the base URL, e.g. "http://127.0.0.1:40123". */
	public String start() throws IOException {
		stop();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/", this::handle);
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** Runs the site until the process is stopped: StorySite [dataDir]. Prints the base URL. */
	public static void main(String[] args) throws IOException {
		System.out.println(new StorySite(new File(args.length > 0 ? args[0] : "stubs/site-data")).start());
	}

	// ---------------------------------------------------------------- data

	record Section(int id, String path, String label) {}

	record Category(int id, int section, String name, String slug) {}

	static final class Story {
		int id, author, favs, follows, words;
		int[] cats = {0};
		String title = "", rating = "", language = "", world = "", status = "", summary = "";
		List<String> genres = new ArrayList<String>();
		Set<Integer> chars = new LinkedHashSet<Integer>();
		List<File> chapters = new ArrayList<File>();
		LocalDate published, updated;

		boolean crossover() {
			return cats.length > 1;
		}

		boolean has(int cat) {
			return cats[0] == cat || (cats.length > 1 && cats[1] == cat);
		}

		/** In category a alone (b == 0), or in the crossover pair a+b. */
		boolean inCategories(int a, int b) {
			return b == 0 ? cats.length == 1 && cats[0] == a : cats.length == 2 && has(a) && has(b);
		}
	}

	static final class Data {
		Map<Integer, Section> sections = new LinkedHashMap<Integer, Section>();
		Map<Integer, Category> categories = new LinkedHashMap<Integer, Category>();
		Map<Integer, String> characters = new LinkedHashMap<Integer, String>();
		Map<Integer, Integer> characterCategory = new HashMap<Integer, Integer>();
		Map<Integer, String> authors = new LinkedHashMap<Integer, String>();
		/** status, rating, language, genre, world, words: option value to label. */
		Map<String, Map<Integer, String>> lists = new HashMap<String, Map<Integer, String>>();
		Map<Integer, int[]> wordRanges = new HashMap<Integer, int[]>();
		List<Story> stories = new ArrayList<Story>();

		Map<Integer, String> list(String kind) {
			return lists.computeIfAbsent(kind, k -> new LinkedHashMap<Integer, String>());
		}
	}

	private Data load() throws IOException {
		Data d = new Data();
		for (String line : Files.readAllLines(new File(dataDir, "site.txt").toPath(), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			String[] f = line.split("\\|");
			int id = toInt(f[1]);
			switch (f[0]) {
			case "section" -> d.sections.put(id, new Section(id, f[2], f[3]));
			case "category" -> d.categories.put(id, new Category(id, toInt(f[2]), f[3], slug(f[3])));
			case "character" -> {
				d.characterCategory.put(id, toInt(f[2]));
				d.characters.put(id, f[3]);
			}
			case "author" -> d.authors.put(id, f[2]);
			case "words" -> {
				d.wordRanges.put(id, new int[] {toInt(f[3]), toInt(f[4])});
				d.list("words").put(id, f[2]);
			}
			default -> d.list(f[0]).put(id, f[2]);
			}
		}
		File[] dirs = new File(dataDir, "stories").listFiles();
		for (File dir : dirs == null ? new File[0] : dirs) {
			File meta = new File(dir, "story.txt");
			if (dir.getName().matches("\\d+") && meta.isFile()) {
				Story s = readStory(dir, meta);
				if (!s.chapters.isEmpty())
					d.stories.add(s);
			}
		}
		d.stories.sort(Comparator.comparingInt(s -> s.id));
		return d;
	}

	private static Story readStory(File dir, File meta) throws IOException {
		Story s = new Story();
		s.id = toInt(dir.getName());
		for (String line : Files.readAllLines(meta.toPath(), StandardCharsets.UTF_8)) {
			int colon = line.indexOf(':');
			if (colon < 0)
				continue;
			String val = line.substring(colon + 1).trim();
			switch (line.substring(0, colon).trim()) {
			case "title" -> s.title = val;
			case "author" -> s.author = toInt(val);
			case "rating" -> s.rating = val;
			case "language" -> s.language = val;
			case "world" -> s.world = val;
			case "status" -> s.status = val;
			case "summary" -> s.summary = val;
			case "favs" -> s.favs = toInt(val);
			case "follows" -> s.follows = toInt(val);
			case "genre" -> s.genres.addAll(Arrays.asList(val.split("/")));
			case "category" -> s.cats = Arrays.stream(val.split("\\+")).mapToInt(StorySite::toInt).toArray();
			case "characters" -> Arrays.stream(val.split(",")).filter(c -> !c.isBlank()).forEach(c -> s.chars.add(toInt(c)));
			}
		}
		for (int n = 1; new File(dir, n + ".html").isFile(); n++) {
			File f = new File(dir, n + ".html");
			s.chapters.add(f);
			String text = chapterText(f).replaceAll("<[^>]*>", " ").trim();
			s.words += text.isEmpty() ? 0 : text.split("\\s+").length;
			Matcher m = DATE_MARK.matcher(readFile(f));
			LocalDate date = m.find() ? LocalDate.parse(m.group(1))
					: Instant.ofEpochMilli(f.lastModified()).atZone(ZoneId.systemDefault()).toLocalDate();
			if (n == 1)
				s.published = date;
			s.updated = date;
		}
		return s;
	}

	private static String readFile(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/** The chapter HTML without its date line. */
	private static String chapterText(File f) throws IOException {
		return DATE_MARK.matcher(readFile(f)).replaceFirst("").trim();
	}

	// ---------------------------------------------------------------- requests

	private void handle(HttpExchange ex) throws IOException {
		int status = 200;
		String body;
		try (InputStream in = ex.getRequestBody()) {
			in.readAllBytes();
			String path = ex.getRequestURI().getPath();
			String rawQuery = ex.getRequestURI().getRawQuery();
			// A '?' that reached the path quoted as %3F still starts the query.
			int qm = path == null ? -1 : path.indexOf('?');
			if (qm >= 0) {
				rawQuery = path.substring(qm + 1) + (rawQuery == null ? "" : "&" + rawQuery);
				path = path.substring(0, qm);
			}
			body = route(path == null ? "/" : path, parseQuery(rawQuery));
			if (body == null) {
				status = 404;
				body = page("Page Not Found", "<p>Page not found.</p>\n");
			}
		} catch (Exception e) {
			status = 500;
			body = page("Error", "<p>" + esc(String.valueOf(e)) + "</p>\n");
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Query parameters, form-decoded; the first of repeated keys wins. */
	static Map<String, String> parseQuery(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		for (String part : raw == null ? new String[0] : raw.split("&")) {
			int eq = part.indexOf('=');
			if (!part.isEmpty())
				q.putIfAbsent(decode(eq < 0 ? part : part.substring(0, eq)), decode(eq < 0 ? "" : part.substring(eq + 1)));
		}
		return q;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private String route(String path, Map<String, String> q) throws IOException {
		Data d = load();
		List<String> seg = new ArrayList<String>();
		for (String s : path.split("/"))
			if (!s.isEmpty())
				seg.add(s);
		if (seg.isEmpty())
			return indexPage(d);
		String first = seg.get(0);
		int n = seg.size();
		if (first.equals("search.php"))
			return "author".equals(q.get("type")) ? authorSearchPage(d, q) : storySearchPage(d, q);
		if (first.equals("j") && n == 1)
			return latestPage(d, q);
		if (first.equals("s") && n >= 2)
			return storyPage(d, toInt(seg.get(1)), n >= 3 ? toInt(seg.get(2)) : 1);
		if (first.equals("u") && n >= 2)
			return authorPage(d, toInt(seg.get(1)), q);
		if (first.equals("crossovers")) {
			Section sec = n == 2 ? sectionByPath(d, seg.get(1)) : null;
			if (sec != null)
				return crossoverSectionPage(d, sec, q);
			Category c = n == 3 ? d.categories.get(toInt(seg.get(2))) : null;
			return c == null ? null : crossoverCategoryPage(d, c);
		}
		if (first.endsWith("_Crossovers") && n == 3) {
			Category a = d.categories.get(toInt(seg.get(1))), b = d.categories.get(toInt(seg.get(2)));
			return a == null || b == null ? null : listingPage(d, a.name() + " + " + b.name(), a.id(), b.id(), q);
		}
		Section sec = sectionByPath(d, first);
		if (sec != null && n == 1)
			return sectionPage(d, sec, q);
		for (Category c : d.categories.values())
			if (sec != null && n == 2 && c.section() == sec.id() && c.slug().equalsIgnoreCase(seg.get(1)))
				return listingPage(d, c.name(), c.id(), 0, q);
		return null;
	}

	private static Section sectionByPath(Data d, String path) {
		return d.sections.values().stream().filter(s -> s.path().equals(path)).findFirst().orElse(null);
	}

	// ---------------------------------------------------------------- pages

	private static String indexPage(Data d) {
		StringBuilder b = new StringBuilder("<h1>Story Site</h1>\n");
		for (Section s : d.sections.values())
			b.append("<a href=\"/").append(s.path()).append("/\">").append(esc(s.label())).append("</a> <a href=\"/crossovers/")
					.append(s.path()).append("/\">").append(esc(s.label())).append(" Crossovers</a><br>\n");
		return page("Story Site", b.append("<a href=\"/j/\">Just In</a>\n").toString());
	}

	/** Stories whose title or summary holds every keyword, with the seven search filters. */
	private static String storySearchPage(Data d, Map<String, String> q) {
		String[] terms = q.getOrDefault("keywords", "").toLowerCase().trim().split("\\s+");
		List<Story> hits = new ArrayList<Story>();
		for (Story s : d.stories) {
			String text = (s.title + " " + s.summary).toLowerCase();
			if (Arrays.stream(terms).allMatch(text::contains) && passes(d, s, q))
				hits.add(s);
		}
		hits.sort(sorter(num(q, "sortid")));
		StringBuilder b = new StringBuilder("<h1>Story Search</h1>\n<form action=\"/search.php\">\n");
		select(b, "statusid", "Status: All", d.list("status"));
		select(b, "pcategoryid", "Section: All", sectionOptions(d));
		select(b, "categoryid", "Category: All", categoryOptions(d));
		select(b, "words", "Words: All", d.list("words"));
		select(b, "languageid", "Language: All", d.list("language"));
		select(b, "censorid", "Rating: All", d.list("rating"));
		select(b, "genreid", "Genre: All", d.list("genre"));
		entries(b.append("</form>\n"), d, hits, q.containsKey("ppage") ? num(q, "ppage") : num(q, "p"), PAGE_SIZE);
		return page("Story Search", b.toString());
	}

	/**
	 * Authors whose name holds the keyword; with a section, category or language filter only those
	 * with a story that passes it. Each is a link /u/{aid}/{name}; no other /u/ link is on the page.
	 */
	private static String authorSearchPage(Data d, Map<String, String> q) {
		String key = q.getOrDefault("keywords", "").toLowerCase().trim();
		boolean filtered = num(q, "pcategoryid") != 0 || num(q, "categoryid") != 0 || num(q, "languageid") != 0;
		StringBuilder b = new StringBuilder("<h1>Author Search</h1>\n<form action=\"/search.php\">\n");
		select(b, "pcategoryid", "Section: All", sectionOptions(d));
		select(b, "languageid", "Language: All", d.list("language"));
		select(b, "categoryid", "Category: All", categoryOptions(d));
		b.append("</form>\n<div id=\"authors\">\n");
		int found = 0;
		for (Map.Entry<Integer, String> a : d.authors.entrySet()) {
			long count = d.stories.stream().filter(s -> s.author == a.getKey() && (!filtered || passes(d, s, q))).count();
			if (a.getValue().toLowerCase().contains(key) && (count > 0 || !filtered)) {
				found++;
				b.append(authorLink(d, a.getKey())).append(" ").append(count).append(" stories<br>\n");
			}
		}
		return page("Author Search", b.append("</div>\n<p>").append(found).append(" authors found.</p>\n").toString());
	}

	private static String latestPage(Data d, Map<String, String> q) {
		List<Story> all = new ArrayList<Story>(d.stories);
		all.sort(sorter(0));
		StringBuilder b = new StringBuilder("<h1>Just In</h1>\n");
		entries(b, d, all, num(q, "p"), LATEST_SIZE);
		return page("Just In", b.toString());
	}

	private static String authorPage(Data d, int aid, Map<String, String> q) {
		String name = d.authors.get(aid);
		if (name == null)
			return page("Author Not Found", "<p>Author not found.</p>\n");
		List<Story> mine = new ArrayList<Story>();
		for (Story s : d.stories)
			if (s.author == aid)
				mine.add(s);
		mine.sort(sorter(0));
		StringBuilder b = new StringBuilder("<h1>").append(esc(name)).append("</h1>\n");
		entries(b, d, mine, num(q, "p"), PAGE_SIZE);
		return page(name, b.toString());
	}

	/**
	 * div id=content: the title in b, then the author, section and category links, then the line
	 * "Rated: ..., Chapters: N, Words: N, Published: M/D/YY Updated: M/D/YY, Status". Then chapter n
	 * in div id=storycontent. An unknown story or chapter gives a page with neither div.
	 */
	private static String storyPage(Data d, int id, int n) throws IOException {
		Story s = d.stories.stream().filter(x -> x.id == id).findFirst().orElse(null);
		if (s == null)
			return page("Story Not Found", "<p>Story not found.</p>\n");
		if (n < 1 || n > s.chapters.size())
			return page("Chapter Not Found", "<p>Chapter not found.</p>\n");
		Category c = d.categories.get(s.cats[0]);
		Section sec = c == null ? null : d.sections.get(c.section());
		StringBuilder b = new StringBuilder("<div id=\"content\"><b>").append(esc(s.title)).append("</b> by ");
		b.append(authorLink(d, s.author)).append(" <a href=\"/");
		if (sec == null)
			b.append("\">Unknown</a> ");
		else if (s.crossover())
			b.append("crossovers/").append(sec.path()).append("/\">").append(esc(sec.label())).append(" Crossovers</a> ");
		else
			b.append(sec.path()).append("/\">").append(esc(sec.label())).append("</a> ");
		b.append("<a href=\"").append(categoryHref(d, s)).append("\">").append(esc(categoryLabel(d, s))).append("</a>");
		b.append("<br>Rated: ").append(esc(s.rating)).append(", ").append(esc(s.language)).append(", ")
				.append(esc(String.join("/", s.genres))).append(", Chapters: ").append(s.chapters.size())
				.append(", Words: ").append(s.words).append(", Published: ").append(date(s.published))
				.append(" Updated: ").append(date(s.updated)).append(", ").append(esc(s.status)).append("</div>\n");
		b.append("<div id=\"summary\">").append(esc(s.summary)).append("</div>\n");
		b.append("<div id=\"storycontent\">").append(chapterText(s.chapters.get(n - 1))).append("</div>\n");
		b.append("<div id=\"chapters\">Chapter ").append(n).append(" of ").append(s.chapters.size());
		if (n > 1)
			b.append(" <a href=\"/s/").append(id).append('/').append(n - 1).append("/\">Prev</a>");
		if (n < s.chapters.size())
			b.append(" <a href=\"/s/").append(id).append('/').append(n + 1).append("/\">Next</a>");
		return page(s.title + " Chapter " + n, b.append("</div>\n").toString());
	}

	/** A section's categories, each a link under /{section}/, with the l_sel first-letter select. */
	private static String sectionPage(Data d, Section sec, Map<String, String> q) {
		Map<Category, Long> counts = new LinkedHashMap<Category, Long>();
		for (Category c : d.categories.values())
			if (c.section() == sec.id())
				counts.put(c, d.stories.stream().filter(s -> s.inCategories(c.id(), 0)).count());
		StringBuilder b = new StringBuilder("<h1>").append(esc(sec.label())).append("</h1>\n");
		categoryLinks(b, counts, q, c -> "/" + sec.path() + "/" + c.slug() + "/");
		return page(sec.label(), b.toString());
	}

	/** The section's categories that have crossover stories, linking to /crossovers/{name}/{cid}/. */
	private static String crossoverSectionPage(Data d, Section sec, Map<String, String> q) {
		Map<Category, Long> counts = new LinkedHashMap<Category, Long>();
		for (Category c : d.categories.values()) {
			long n = d.stories.stream().filter(s -> s.crossover() && s.has(c.id())).count();
			if (c.section() == sec.id() && n > 0)
				counts.put(c, n);
		}
		StringBuilder b = new StringBuilder("<h1>").append(esc(sec.label())).append(" Crossovers</h1>\n");
		categoryLinks(b, counts, q, c -> "/crossovers/" + c.slug() + "/" + c.id() + "/");
		return page(sec.label() + " Crossovers", b.toString());
	}

	/** The l_sel select (0 = all, else a first letter) and the links of the categories it keeps. */
	private static void categoryLinks(StringBuilder b, Map<Category, Long> counts, Map<String, String> q,
			Function<Category, String> href) {
		TreeMap<String, String> letters = new TreeMap<String, String>();
		for (Category c : counts.keySet())
			letters.put(c.name().substring(0, 1).toLowerCase(), c.name().substring(0, 1).toUpperCase());
		b.append("<form><select id=\"l_sel\" name=\"l\"><option value=\"0\">All</option>");
		for (Map.Entry<String, String> e : letters.entrySet())
			b.append("<option value=\"").append(e.getKey()).append("\">").append(e.getValue()).append("</option>");
		b.append("</select></form>\n<div id=\"list\">\n");
		String l = q.getOrDefault("l", "0").toLowerCase();
		List<Category> sorted = new ArrayList<Category>(counts.keySet());
		sorted.sort(Comparator.comparing(c -> c.name().toLowerCase()));
		for (Category c : sorted)
			if (l.isEmpty() || l.equals("0") || c.name().toLowerCase().startsWith(l))
				b.append("<a href=\"").append(href.apply(c)).append("\">").append(esc(c.name())).append("</a> (")
						.append(counts.get(c)).append(")<br>\n");
		b.append("</div>\n");
	}

	/** The crossover pairs of one category; each pair href holds both category names and ids. */
	private static String crossoverCategoryPage(Data d, Category c) {
		Map<Integer, Integer> partners = new TreeMap<Integer, Integer>();
		for (Story s : d.stories)
			if (s.crossover() && s.has(c.id()))
				partners.merge(s.cats[0] == c.id() ? s.cats[1] : s.cats[0], 1, Integer::sum);
		StringBuilder b = new StringBuilder("<h1>").append(esc(c.name())).append(" Crossovers</h1>\n<div id=\"list\">\n");
		for (Map.Entry<Integer, Integer> e : partners.entrySet()) {
			Category o = d.categories.get(e.getKey());
			if (o != null)
				b.append("<a href=\"").append(pairHref(c, o)).append("\">").append(esc(c.name())).append(" + ")
						.append(esc(o.name())).append("</a> (").append(e.getValue()).append(")<br>\n");
		}
		return page(c.name() + " Crossovers", b.append("</div>\n").toString());
	}

	/**
	 * The stories of a category (b == 0) or of the crossover pair a+b, filtered and sorted by the
	 * browse filters and paged by p. No link on it starts with the page's own path, so a page past
	 * the last (no stories) parses as an empty link list.
	 */
	private static String listingPage(Data d, String title, int a, int b, Map<String, String> q) {
		List<Story> list = new ArrayList<Story>();
		for (Story s : d.stories)
			if (s.inCategories(a, b) && passes(d, s, q))
				list.add(s);
		list.sort(sorter(num(q, "sortid")));
		Map<Integer, String> chars = new LinkedHashMap<Integer, String>(), sorts = new LinkedHashMap<Integer, String>();
		for (Map.Entry<Integer, String> e : d.characters.entrySet()) {
			int cat = d.characterCategory.get(e.getKey());
			if (cat == a || (b != 0 && cat == b))
				chars.put(e.getKey(), e.getValue());
		}
		for (int i = 1; i < SORTS.length; i++)
			sorts.put(i, SORTS[i]);
		StringBuilder sb = new StringBuilder("<h1>").append(esc(title)).append("</h1>\n<form>\n");
		select(sb, "sortid", "Sort: " + SORTS[0], sorts);
		select(sb, "genreid", "Genre: All", d.list("genre"));
		select(sb, "censorid", "Rating: All", d.list("rating"));
		select(sb, "languageid", "Language: All", d.list("language"));
		select(sb, "len", "Length: All", d.list("words"));
		select(sb, "characterid1", "Character A: All", chars);
		select(sb, "characterid2", "Character B: All", chars);
		select(sb, "statusid", "Status: All", d.list("status"));
		select(sb, "verseid", "World: All", d.list("world"));
		entries(sb.append("</form>\n"), d, list, num(q, "p"), PAGE_SIZE);
		return page(title, sb.toString());
	}

	// ---------------------------------------------------------------- filters and parts

	/**
	 * Applies every filter whose value is not 0; an unknown value matches nothing. The world filter
	 * is read from "versid" (the name the app sends) or "verseid" (the select's name).
	 */
	private static boolean passes(Data d, Story s, Map<String, String> q) {
		int v;
		if ((v = num(q, "statusid")) != 0 && !s.status.equals(d.list("status").get(v)))
			return false;
		if ((v = num(q, "censorid")) != 0 && !s.rating.equals(d.list("rating").get(v)))
			return false;
		if ((v = num(q, "languageid")) != 0 && !s.language.equals(d.list("language").get(v)))
			return false;
		if ((v = num(q, "genreid")) != 0 && !s.genres.contains(d.list("genre").get(v)))
			return false;
		v = q.containsKey("versid") ? num(q, "versid") : num(q, "verseid");
		if (v != 0 && !s.world.equals(d.list("world").get(v)))
			return false;
		for (String key : new String[] {"words", "len"}) {
			int[] r = d.wordRanges.get(v = num(q, key));
			if (v != 0 && (r == null || s.words < r[0] || s.words > r[1]))
				return false;
		}
		for (String key : new String[] {"characterid1", "characterid2"})
			if ((v = num(q, key)) != 0 && !s.chars.contains(v))
				return false;
		if ((v = num(q, "categoryid")) != 0 && !s.has(v))
			return false;
		final int sec = num(q, "pcategoryid");
		return sec == 0 || Arrays.stream(s.cats).anyMatch(c -> d.categories.containsKey(c) && d.categories.get(c).section() == sec);
	}

	/** 0 update date, 1 publish date (newest first), 2 title, 3 words, 4 favorites (most first). */
	private static Comparator<Story> sorter(int sortid) {
		Comparator<Story> c = switch (sortid) {
		case 1 -> Comparator.comparing((Story s) -> s.published).reversed();
		case 2 -> Comparator.comparing((Story s) -> s.title.toLowerCase());
		case 3 -> Comparator.comparingInt((Story s) -> s.words).reversed();
		case 4 -> Comparator.comparingInt((Story s) -> s.favs).reversed();
		default -> Comparator.comparing((Story s) -> s.updated).reversed();
		};
		return c.thenComparingInt(s -> s.id);
	}

	/**
	 * Page p (from 1) of the stories, each a div alternating class "bs brb" and "bs alto brb"
	 * whose direct children are: a class "fr" link to the last chapter, the story link, the text
	 * " by ", the author link, a br, the summary text, and the div of class "cg" with the info line
	 * "Category, Rating, Language, Genre, chapters: N, words: N, favs: N, follows: N, M/D/YY, Status".
	 */
	private static void entries(StringBuilder b, Data d, List<Story> all, int p, int size) {
		p = Math.max(p, 1);
		b.append("<div id=\"stories\">\n");
		int i = 0;
		for (Story s : all.subList(Math.min(all.size(), (p - 1) * size), Math.min(all.size(), p * size))) {
			b.append("<div class=\"").append(i++ % 2 == 0 ? "bs brb" : "bs alto brb").append("\">");
			b.append("<a class=\"fr\" href=\"/s/").append(s.id).append('/').append(s.chapters.size()).append("/\">&#187;</a>");
			b.append("<a href=\"/s/").append(s.id).append("/1/").append(slug(s.title)).append("\">").append(esc(s.title)).append("</a>");
			b.append(" by ").append(authorLink(d, s.author)).append("<br>").append(esc(s.summary));
			b.append("<div class=\"cg\">").append(esc(categoryLabel(d, s))).append(", ").append(esc(s.rating))
					.append(", ").append(esc(s.language)).append(", ").append(esc(String.join("/", s.genres)))
					.append(", chapters: ").append(s.chapters.size()).append(", words: ").append(s.words)
					.append(", favs: ").append(s.favs).append(", follows: ").append(s.follows).append(", ")
					.append(date(s.updated)).append(", ").append(esc(s.status)).append("</div></div>\n");
		}
		b.append("</div>\n<p>").append(all.size()).append(" stories. Page ").append(p).append(" of ")
				.append(Math.max(1, (all.size() + size - 1) / size)).append(".</p>\n");
	}

	/** A select whose options have no whitespace between them; the first option has value 0. */
	private static void select(StringBuilder b, String name, String allLabel, Map<Integer, String> options) {
		b.append("<select name=\"").append(name).append("\"><option value=\"0\">").append(esc(allLabel)).append("</option>");
		for (Map.Entry<Integer, String> e : options.entrySet())
			b.append("<option value=\"").append(e.getKey()).append("\">").append(esc(e.getValue())).append("</option>");
		b.append("</select>\n");
	}

	private static Map<Integer, String> sectionOptions(Data d) {
		Map<Integer, String> m = new LinkedHashMap<Integer, String>();
		d.sections.values().forEach(s -> m.put(s.id(), s.label()));
		return m;
	}

	private static Map<Integer, String> categoryOptions(Data d) {
		Map<Integer, String> m = new LinkedHashMap<Integer, String>();
		d.categories.values().forEach(c -> m.put(c.id(), c.name()));
		return m;
	}

	private static String authorLink(Data d, int aid) {
		String name = d.authors.getOrDefault(aid, "Unknown");
		return "<a href=\"/u/" + aid + "/" + slug(name) + "\">" + esc(name) + "</a>";
	}

	/** "Name", or "A + B" for a crossover. */
	private static String categoryLabel(Data d, Story s) {
		List<String> names = new ArrayList<String>();
		for (int c : s.cats)
			names.add(d.categories.containsKey(c) ? d.categories.get(c).name() : "Unknown");
		return String.join(" + ", names);
	}

	private static String categoryHref(Data d, Story s) {
		Category a = d.categories.get(s.cats[0]), o = s.crossover() ? d.categories.get(s.cats[1]) : null;
		if (a == null || (s.crossover() && o == null))
			return "/";
		return o != null ? pairHref(a, o) : "/" + d.sections.get(a.section()).path() + "/" + a.slug() + "/";
	}

	private static String pairHref(Category a, Category o) {
		return "/" + a.slug() + "_and_" + o.slug() + "_Crossovers/" + a.id() + "/" + o.id() + "/";
	}

	private static String page(String title, String body) {
		return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + esc(title)
				+ "</title></head><body>\n" + body + "</body></html>\n";
	}

	/** M/D/YY */
	private static String date(LocalDate d) {
		return d.getMonthValue() + "/" + d.getDayOfMonth() + "/" + String.format("%02d", d.getYear() % 100);
	}

	static String slug(String s) {
		String r = s.replaceAll("[^A-Za-z0-9]+", "-").replaceAll("^-|-$", "");
		return r.isEmpty() ? "x" : r;
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static int num(Map<String, String> q, String key) {
		return toInt(q.get(key));
	}

	private static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}
}
