// Stand-in for Google's map web services (Places nearby search, details and photo, Distance Matrix,
// Directions), which these machines can't reach: a small HTTP server on 127.0.0.1 answering their
// paths in the XML shapes the app reads, computed from the places in stubs/places.tsv.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class MapsWebServices {
	private static final int REF = 0, NAME = 1, ADDRESS = 2, LAT = 3, LNG = 4, TYPES = 5, RATING = 6, PHOTOS = 7, REVIEWS = 8;
	/** How many nearby searches the services have answered. */
	public static final AtomicInteger SEARCHES = new AtomicInteger();
	private final List<String[]> m_places = new ArrayList<>();
	private String m_base = "";

	/** Starts the services on a free port of 127.0.0.1 and gives their base address. */
	public static String start(String dataFile) throws IOException {
		MapsWebServices services = new MapsWebServices();
		for (String line : Files.readAllLines(Paths.get(dataFile))) {
			if (!line.startsWith("#")) {
				services.m_places.add(line.split("\t", -1));
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/maps/api/", services::handle);
		server.start();
		services.m_base = "http://127.0.0.1:" + server.getAddress().getPort() + "/maps/api";
		return services.m_base;
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] keyValue = pair.split("=", 2);
			query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
		}
		String path = exchange.getRequestURI().getPath().substring("/maps/api".length());
		String xml = null;
		byte[] png = null;
		if (path.equals("/place/nearbysearch/xml")) {
			SEARCHES.incrementAndGet();
			double[] location = point(query.get("location"));
			String keyword = query.get("keyword").toLowerCase(Locale.ROOT);
			StringBuilder results = new StringBuilder();
			// Answers every place whose lowercased name contains the lowercased keyword, or one of
			// whose types contains it, in file order and all in one response; the service ranks by
			// prominence, gives at most 20 results a page with a next_page_token, and searches
			// more than names and types.
			for (String[] place : m_places) {
				boolean matches = place[NAME].toLowerCase(Locale.ROOT).contains(keyword)
						|| Arrays.stream(place[TYPES].split(",")).anyMatch(type -> type.contains(keyword));
				if (matches && metres(location, point(place[LAT] + "," + place[LNG])) <= Double.parseDouble(query.get("radius"))) {
					results.append(result(place, false));
				}
			}
			xml = "<PlaceSearchResponse>" + tag("status", results.length() > 0 ? "OK" : "ZERO_RESULTS") + results
					+ "</PlaceSearchResponse>";
		} else if (path.equals("/place/details/xml")) {
			String[] place = m_places.stream().filter(p -> p[REF].equals(query.get("reference"))).findFirst().orElse(null);
			xml = "<PlaceDetailsResponse>" + (place == null ? tag("status", "NOT_FOUND")
					: tag("status", "OK") + result(place, true)) + "</PlaceDetailsResponse>";
		} else if (path.equals("/place/photo")) {
			String reference = query.get("photoreference");
			if (m_places.stream().anyMatch(p -> Arrays.asList(p[PHOTOS].split(",")).contains(reference))) {
				// Sends a solid image maxwidth wide and two thirds as high in place of a photo;
				// the service also takes maxheight, which this one ignores.
				png = png(Integer.parseInt(query.get("maxwidth")), reference);
			}
		} else if (path.startsWith("/icon/") && path.endsWith("-71.png")) {
			String type = path.substring("/icon/".length(), path.length() - "-71.png".length());
			if (m_places.stream().anyMatch(p -> p[TYPES].split(",")[0].equals(type))) {
				png = png(71, type);
			}
		} else if (path.equals("/distancematrix/xml")) {
			// Great-circle distance for one origin and one destination, with no duration, so 850 m
			// shows "850 m" and 1234 m "1.2 km"; the service takes several of each, separated by
			// |, and measures along the travel route.
			long value = Math.round(metres(point(query.get("origins")), point(query.get("destinations"))));
			String text = value < 1000 ? value + " m" : String.format(Locale.US, "%.1f km", value / 1000.0);
			xml = "<DistanceMatrixResponse>" + tag("status", "OK") + "<row><element>" + tag("status", "OK")
					+ "<distance>" + tag("value", "" + value) + tag("text", text) + "</distance></element></row>"
					+ "</DistanceMatrixResponse>";
		} else if (path.equals("/directions/xml")) {
			xml = "<DirectionsResponse>" + tag("status", "OK") + "<route><leg>"
					+ directions(point(query.get("origin")), point(query.get("destination"))) + "</leg></route>"
					+ "</DirectionsResponse>";
		}
		byte[] body = xml != null ? ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8) : png;
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.getResponseHeaders().set("Content-Type", xml != null ? "application/xml; charset=UTF-8" : "image/png");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}

	/** A place as a search result, or with its reviews and all its photos as details. */
	private String result(String[] place, boolean details) {
		StringBuilder xml = new StringBuilder("<result>").append(tag("name", place[NAME]))
				.append(tag("vicinity", place[ADDRESS]));
		if (details) {
			xml.append(tag("formatted_address", place[ADDRESS]));
		}
		for (String type : place[TYPES].split(",")) {
			xml.append(tag("type", type));
		}
		xml.append("<geometry><location>").append(tag("lat", place[LAT])).append(tag("lng", place[LNG]))
				.append("</location></geometry>");
		if (!place[RATING].isEmpty()) {
			xml.append(tag("rating", place[RATING]));
		}
		xml.append(tag("icon", m_base + "/icon/" + place[TYPES].split(",")[0] + "-71.png"))
				.append(tag("reference", place[REF]));
		for (String photo : place[PHOTOS].isEmpty() ? new String[0] : place[PHOTOS].split(",")) {
			xml.append("<photo>").append(tag("photo_reference", photo)).append("</photo>");
			if (!details) {
				break;
			}
		}
		for (String review : details && !place[REVIEWS].isEmpty() ? place[REVIEWS].split(";") : new String[0]) {
			String[] fields = review.split("\\|");
			xml.append("<review>").append(tag("author_name", fields[0])).append(tag("rating", fields[1]))
					.append(tag("text", fields[2])).append("</review>");
		}
		return xml.append("</result>").toString();
	}

	/** Two steps, along the latitude and then along the longitude, each drawn through its middle. */
	private static String directions(double[] origin, double[] destination) {
		// The route is always two straight steps turning at this corner, with no duration,
		// instructions or overview polyline, while the service routes along roads.
		double[] corner = { destination[0], origin[1] };
		StringBuilder steps = new StringBuilder();
		for (double[][] step : new double[][][] { { origin, corner }, { corner, destination } }) {
			double[] from = step[0], to = step[1], middle = { (from[0] + to[0]) / 2, (from[1] + to[1]) / 2 };
			steps.append("<step>").append(location("start_location", from)).append(location("end_location", to))
					.append("<distance>").append(tag("value", "" + Math.round(metres(from, to)))).append("</distance>")
					.append("<polyline>").append(tag("points", polyline(from, middle, to))).append("</polyline></step>");
		}
		return steps.toString();
	}

	/** The encoded polyline format: deltas in 1e-5 degrees, zigzagged, in 5-bit chunks offset by 63. */
	private static String polyline(double[]... points) {
		StringBuilder encoded = new StringBuilder();
		long[] last = new long[2];
		for (double[] point : points) {
			for (int k = 0; k < 2; k++) {
				long value = Math.round(point[k] * 1e5);
				long delta = value - last[k];
				last[k] = value;
				for (delta = delta < 0 ? ~(delta << 1) : delta << 1; delta >= 0x20; delta >>= 5) {
					encoded.append((char) ((0x20 | (delta & 0x1f)) + 63));
				}
				encoded.append((char) (delta + 63));
			}
		}
		return encoded.toString();
	}

	/** A plain solid PNG, width wide, its colour taken from the name. */
	private static byte[] png(int width, String name) throws IOException {
		BufferedImage image = new BufferedImage(width, width * 2 / 3, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < width; x++) {
				image.setRGB(x, y, name.hashCode() & 0xffffff);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** The great-circle distance in metres. */
	private static double metres(double[] a, double[] b) {
		double dLat = Math.toRadians(b[0] - a[0]);
		double dLng = Math.toRadians(b[1] - a[1]);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	private static double[] point(String latLng) {
		String[] parts = latLng.split(",");
		return new double[] { Double.parseDouble(parts[0]), Double.parseDouble(parts[1]) };
	}

	private static String location(String name, double[] point) {
		return "<" + name + ">" + tag("lat", "" + point[0]) + tag("lng", "" + point[1]) + "</" + name + ">";
	}

	private static String tag(String name, String value) {
		return "<" + name + ">" + value + "</" + name + ">";
	}
}
