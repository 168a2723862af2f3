/*
 * Stand-in for the shop's web API, which can't be reached from here. It answers every path that the
 * app names, whatever the host, so the app reaches it through the JVM's HTTP proxy settings
 * (http.proxyHost=127.0.0.1, http.proxyPort=<its port>). It reads its catalogue from catalog.tsv
 * beside it and keeps submitted reviews in memory.
 *
 * Run it alone from the project folder: java stubs/shopapi/ShopApiServer.java [port]
 */
package shopapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

public class ShopApiServer {

	record Category(String department, String slug, String name) {}
	record Product(String category, String partNumber, String name, String options, String price, String description) {}
	record Review(String partNumber, String name, String title, String review, int rank, int good, int bad, String dateCreated) {}

	private static final String SEARCH = "/api/search/value/";
	private static final String THUMBS = "/product-review-thumbs/";

	private final Map<String, String> departments = new LinkedHashMap<>();
	private final List<Category> categories = new ArrayList<>();
	private final List<Product> products = new ArrayList<>();
	private final List<Review> reviews = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Shop API stand-in on 127.0.0.1:" + server.getAddress().getPort());
	}

	/** Starts the stand-in on 127.0.0.1; port 0 takes a free one. */
	public static HttpServer start(int port) throws IOException {
		ShopApiServer api = new ShopApiServer(Path.of("stubs/shopapi/catalog.tsv"));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", api::handle);
		server.start();
		return server;
	}

	ShopApiServer(Path catalog) throws IOException {
		for (String line : Files.readAllLines(catalog, StandardCharsets.UTF_8)) {
			String[] f = line.split("\t");
			switch (f[0]) {
				case "department" -> departments.put(f[1], f[2]);
				case "category" -> categories.add(new Category(f[1], f[2], f[3]));
				case "product" -> products.add(new Product(f[1], f[2], f[3], f[4], f[5], f[6]));
				case "review" -> reviews.add(new Review(f[1], f[2], f[3], f[4], Integer.parseInt(f[5]),
						Integer.parseInt(f[6]), Integer.parseInt(f[7]), f[8]));
				default -> { } // comments
			}
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getRawPath();
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				form.put(decode(kv[0]), decode(kv[1]));
			}
		}
		Product product = product(form.get("id"));
		Object answer = null;
		int failure = 404;
		switch (path) {
			case "/api/categories" -> {
				Map<String, Object> tree = new LinkedHashMap<>();
				departments.forEach((slug, name) -> {
					Map<String, Object> children = new LinkedHashMap<>();
					for (Category c : categories) {
						if (c.department.equals(slug)) {
							children.put(c.slug, Map.of("name", c.name));
						}
					}
					tree.put(slug, Map.of("name", name, "children", children));
				});
				answer = tree;
			}
			case "/api/products" -> answer = productsWhere(p -> {
				Category c = category(p);
				return c.slug.equals(form.get("category")) && c.department.equals(form.get("department"));
			});
			case "/api/most-reviewed", "/api/recent-reviews", "/api/most-helpful" ->
				answer = productsWhere(p -> !reviewsOf(p).isEmpty());
			case "/api/related-products" -> {
				if (product != null) {
					answer = productsWhere(p -> isRelated(product, p));
				}
			}
			case "/api/reviews" -> {
				if (product != null) {
					answer = Map.of("reviews", reviewsOf(product).stream().map(this::json).collect(Collectors.toList()),
							"related_reviews", products.stream().filter(p -> isRelated(product, p))
									.flatMap(p -> reviewsOf(p).stream()).map(this::json).collect(Collectors.toList()));
				}
			}
			case "/api/submit-review" -> {
				String rank = form.getOrDefault("rank", "");
				if (product != null && rank.matches("[0-9]+")
						&& Stream.of("name", "title", "review").noneMatch(k -> form.getOrDefault(k, "").isEmpty())) {
					reviews.add(new Review(product.partNumber, form.get("name"), form.get("title"), form.get("review"),
							Integer.parseInt(rank), 0, 0, LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))));
					answer = Map.of("status", "ok");
				} else {
					failure = 400;
				}
			}
			default -> {
				if (path.startsWith(SEARCH)) {
					String query = decode(path.substring(SEARCH.length())).toLowerCase();
					answer = productsWhere(p -> p.name.toLowerCase().contains(query));
				} else if (path.startsWith(THUMBS) && path.endsWith(".jpg")) {
					Product p = product(path.substring(THUMBS.length(), path.length() - 4));
					answer = p == null ? null : thumbnail(p);
				}
			}
		}
		if (answer instanceof byte[] jpeg) {
			send(exchange, 200, "image/jpeg", jpeg);
		} else if (answer != null) {
			send(exchange, 200, "application/json", toJson(answer).getBytes(StandardCharsets.UTF_8));
		} else {
			send(exchange, failure, "text/plain", (failure == 400 ? "Bad request" : "Not found").getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private Product product(String partNumber) {
		for (Product p : products) {
			if (p.partNumber.equals(partNumber)) {
				return p;
			}
		}
		return null;
	}

	private Category category(Product p) {
		for (Category c : categories) {
			if (c.slug.equals(p.category)) {
				return c;
			}
		}
		return null;
	}

	/** Related products are the other products of the same category. */
	private static boolean isRelated(Product product, Product other) {
		return other.category.equals(product.category) && other != product;
	}

	private List<Review> reviewsOf(Product p) {
		return reviews.stream().filter(r -> r.partNumber.equals(p.partNumber)).collect(Collectors.toList());
	}

	private List<Object> productsWhere(Predicate<Product> test) {
		return products.stream().filter(test).map(this::json).collect(Collectors.toList());
	}

	private static String formatted(String partNumber) {
		return partNumber.substring(0, 3) + "." + partNumber.substring(3, 6) + "." + partNumber.substring(6);
	}

	/** A product with the figures worked out from its reviews: the rounded mean rank, the vote sums and the last date. */
	private Map<String, Object> json(Product p) {
		List<Review> rs = reviewsOf(p);
		Category c = category(p);
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("name", p.name);
		m.put("options", p.options);
		m.put("price", p.price);
		m.put("part_number", p.partNumber);
		m.put("part_number_formatted", formatted(p.partNumber));
		m.put("description", p.description);
		m.put("category_local", departments.get(c.department));
		m.put("sub_category_local", c.name);
		m.put("avg_rank", rs.isEmpty() ? 0 : Math.round((float) rs.stream().mapToInt(Review::rank).sum() / rs.size()));
		m.put("num_reviews", rs.size());
		m.put("good", rs.stream().mapToInt(Review::good).sum());
		m.put("bad", rs.stream().mapToInt(Review::bad).sum());
		rs.stream().map(Review::dateCreated).max(String::compareTo).ifPresent(d -> m.put("date_created", d));
		return m;
	}

	private Map<String, Object> json(Review r) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("product_name", product(r.partNumber).name);
		m.put("part_number", r.partNumber);
		m.put("part_number_formatted", formatted(r.partNumber));
		m.put("name", r.name);
		m.put("title", r.title);
		m.put("review", r.review);
		m.put("rank", r.rank);
		m.put("good", r.good);
		m.put("bad", r.bad);
		m.put("date_created", r.dateCreated);
		return m;
	}

	private static String toJson(Object value) {
		StringBuilder b = new StringBuilder();
		if (value instanceof Map<?, ?> map) {
			b.append('{');
			map.forEach((k, v) -> b.append(b.length() > 1 ? "," : "").append(toJson(k)).append(':').append(toJson(v)));
			return b.append('}').toString();
		}
		if (value instanceof List<?> list) {
			b.append('[');
			list.forEach(v -> b.append(b.length() > 1 ? "," : "").append(toJson(v)));
			return b.append(']').toString();
		}
		if (value instanceof String s) {
			b.append('"');
			for (char ch : s.toCharArray()) {
				if (ch == '"' || ch == '\\') {
					b.append('\\').append(ch);
				} else if (ch < 0x20) {
					b.append(String.format("\\u%04x", (int) ch));
				} else {
					b.append(ch);
				}
			}
			return b.append('"').toString();
		}
		return String.valueOf(value);
	}

	/** A small JPEG of one solid colour, taken from the part number. */
	private static byte[] thumbnail(Product p) throws IOException {
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(p.partNumber.hashCode() & 0xFFFFFF));
		g.fillRect(0, 0, 64, 64);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}
}
