/*
 * Stand-in for the old Google weather API server (gone): answers GET /ig/api on this machine
 * with the XML the app parses, from a plain data file of places and their forecasts. The app
 * reaches it through the JVM's http.proxyHost and http.proxyPort settings.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class WeatherApiServer {
	/** Each place: its own record (name, lat, lon, condition, icon), then four day records. */
	private final List<String[][]> places = new ArrayList<String[][]>();
	private final HttpServer server;

	public WeatherApiServer(Path dataFile) throws IOException {
		List<String[]> records = new ArrayList<String[]>();
		for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
			if (!line.isBlank() && !line.startsWith("#")) {
				records.add(line.trim().split("\\s*\\|\\s*"));
			}
		}
		for (int i = 0; i + 5 <= records.size(); i += 5) {
			places.add(records.subList(i, i + 5).toArray(new String[5][]));
		}
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/ig/api", this::answer);
		server.start();
	}

	/** Points the JVM's HTTP proxy settings, and so the app's requests, at this server. */
	public void pointHttpProxyHere() {
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String[][] place = find(parameter(exchange.getRequestURI().getRawQuery(), "weather"));
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><xml_api_reply version=\"1\"><weather>");
		if (place == null) {
			xml.append("<problem_cause data=\"\"/>");
		} else {
			xml.append("<forecast_information>").append(data("city", place[0][0])).append("</forecast_information>");
			xml.append("<current_conditions>").append(data("condition", place[0][3]))
					.append(data("icon", place[0][4])).append("</current_conditions>");
			for (int day = 1; day < 5; day++) {
				String[] d = place[day];
				xml.append("<forecast_conditions>").append(data("day_of_week", d[0])).append(data("low", d[1]))
						.append(data("high", d[2])).append(data("icon", d[4])).append(data("condition", d[3]))
						.append("</forecast_conditions>");
			}
		}
		byte[] body = xml.append("</weather></xml_api_reply>").toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** A place by name, or for ",,,lat,lon" in whole 1/100000 degrees the nearest place; else null. */
	private String[][] find(String weather) {
		if (weather == null) {
			return null;
		}
		if (!weather.startsWith(",,,")) {
			for (String[][] place : places) {
				if (place[0][0].equalsIgnoreCase(weather)) {
					return place;
				}
			}
			return null;
		}
		String[] coordinates = weather.substring(3).split(",");
		double lat, lon;
		try {
			lat = Integer.parseInt(coordinates[0]) / 100000.0;
			lon = Integer.parseInt(coordinates[1]) / 100000.0;
		} catch (RuntimeException e) {
			return null;
		}
		String[][] nearest = null;
		double best = Double.MAX_VALUE;
		for (String[][] place : places) {
			double dLat = Double.parseDouble(place[0][1]) - lat;
			double dLon = (Double.parseDouble(place[0][2]) - lon) * Math.cos(Math.toRadians(lat));
			double distance = dLat * dLat + dLon * dLon;
			if (distance < best) {
				best = distance;
				nearest = place;
			}
		}
		return nearest;
	}

	private static String parameter(String query, String name) {
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith(name + "=")) {
				return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	private static String data(String tag, String value) {
		return "<" + tag + " data=\"" + value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;") + "\"/>";
	}
}
