// Stand-in for the CoWIN public API's calendarByDistrict call, which cannot be reached from here.
// Start: java stubs/CowinStub.java <port> <data file>
// Data file: one session a line, district_id,centre name,days from today,available_capacity,min_age_limit
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpServer;

public class CowinStub {

	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd-MM-uuuu").withResolverStyle(ResolverStyle.STRICT);

	public static void main(String[] args) throws Exception {
		LocalDate today = LocalDate.now();
		List<String[]> sessions = new ArrayList<>();
		// The centres keep the numbers of their first line in the data file.
		Map<String, Integer> ids = new LinkedHashMap<>();
		for (String line : Files.readAllLines(Path.of(args[1]))) {
			if (!line.isBlank()) {
				String[] s = line.split(",");
				sessions.add(s);
				ids.putIfAbsent(s[0] + "," + s[1], ids.size() + 1);
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/api/v2/appointment/sessions/calendarByDistrict", exchange -> {
			String query = Objects.toString(exchange.getRequestURI().getRawQuery(), "");
			Matcher district = Pattern.compile("(?:^|&)district_id=(\\d+)(?:&|$)").matcher(query);
			Matcher date = Pattern.compile("(?:^|&)date=([\\d-]+)(?:&|$)").matcher(query);
			LocalDate from;
			try {
				from = district.find() && date.find() ? LocalDate.parse(date.group(1), DATE) : null;
			} catch (Exception e) {
				from = null;
			}
			byte[] body;
			if (from == null) {
				body = "{\"error\":\"Invalid district_id or date\"}".getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(400, body.length);
			} else {
				Map<String, StringBuilder> centres = new LinkedHashMap<>();
				for (int i = 0; i < sessions.size(); i++) {
					String[] s = sessions.get(i);
					LocalDate day = today.plusDays(Long.parseLong(s[2].trim()));
					if (s[0].trim().equals(district.group(1)) && !day.isBefore(from) && day.isBefore(from.plusDays(7))) {
						StringBuilder centre = centres.computeIfAbsent(s[0] + "," + s[1], k -> new StringBuilder());
						centre.append(centre.length() == 0 ? "" : ",").append("{\"session_id\":\"").append(i + 1)
								.append("\",\"date\":\"").append(DATE.format(day)).append("\",\"available_capacity\":")
								.append(s[3].trim()).append(",\"min_age_limit\":").append(s[4].trim()).append('}');
					}
				}
				StringBuilder json = new StringBuilder("{\"centers\":[");
				centres.forEach((key, centre) -> json.append(json.charAt(json.length() - 1) == '[' ? "" : ",")
						.append("{\"center_id\":").append(ids.get(key)).append(",\"name\":\"")
						.append(key.substring(key.indexOf(',') + 1).replace("\\", "\\\\").replace("\"", "\\\""))
						.append("\",\"sessions\":[").append(centre).append("]}"));
				body = json.append("]}").toString().getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "application/json");
				exchange.sendResponseHeaders(200, body.length);
			}
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.out.println("CoWIN stand-in on http://127.0.0.1:" + args[0]);
	}
}
