package stubs.server;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the POI review service. The rating hosts (poi-reviews.example for the POI page,
 * sightseeing.example for its HTML pages) answer POST /get_poi_review (id, lang, stat: the app's visit
 * statistics, recorded) with "rating,count": the rounded mean score and the number of reviews of the
 * POI, from data/&lt;host&gt;/reviews.csv ("poi id,score" lines) and the reviews written since start.
 * The review form host (tourist-app.example) serves the form (GET /write_review.html?id=&amp;lang=&amp;rowid=&amp;scheme=);
 * its POST /write_review stores the review (a rowid above 0 replaces that review) and refreshes the
 * browser to &lt;scheme&gt;://close_review?rowid=N, or to &lt;scheme&gt;://empty_review?message=… without a score.
 */
public class ReviewServer extends Host {

	/** Reviews written through the form: { poi id, score }, the rowid is the index + 1. */
	private final List<int[]> written = new ArrayList<int[]>();

	@Override
	public String[] names() {
		return new String[] { "poi-reviews.example", "sightseeing.example", "tourist-app.example" };
	}

	@Override
	public void handle(Request request) throws Exception {
		if ("/get_poi_review".equals(request.path()) && "POST".equals(request.method()) && !request.host.startsWith("tourist-app")) {
			request.record();
			int poi = Integer.parseInt(request.form().get("id"));
			int sum = 0, count = 0;
			File seeds = new File(request.data(), "reviews.csv");
			List<String> lines = seeds.exists() ? Files.readAllLines(seeds.toPath()) : new ArrayList<String>();
			synchronized (written) {
				for (int[] review : written) {
					lines.add(review[0] + "," + review[1]);
				}
			}
			for (String line : lines) {
				String[] fields = line.split(",");
				if (fields.length == 2 && Integer.parseInt(fields[0].trim()) == poi) {
					sum += Integer.parseInt(fields[1].trim());
					count++;
				}
			}
			request.reply((count == 0 ? 0 : Math.round((float) sum / count)) + "," + count);
		} else if ("/write_review.html".equals(request.path()) && request.host.startsWith("tourist-app")) {
			Map<String, String> q = request.query();
			StringBuilder page = new StringBuilder("<!DOCTYPE html><html><body><form method=\"post\" action=\"/write_review\">");
			for (String field : new String[] { "id", "lang", "rowid", "scheme" }) {
				page.append("<input type=\"hidden\" name=\"").append(field).append("\" value=\"").append(q.get(field)).append("\">");
			}
			page.append("<select name=\"score\"><option value=\"\">-</option>");
			for (int score = 1; score <= 5; score++) {
				page.append("<option>").append(score).append("</option>");
			}
			request.reply(200, "text/html; charset=UTF-8", page.append("</select><textarea name=\"text\"></textarea><input type=\"submit\"></form></body></html>")
					.toString().getBytes(StandardCharsets.UTF_8));
		} else if ("/write_review".equals(request.path()) && "POST".equals(request.method()) && request.host.startsWith("tourist-app")) {
			request.record();
			Map<String, String> form = request.form();
			String next;
			if (form.get("score") == null || form.get("score").isEmpty()) {
				next = "empty_review?message=" + URLEncoder.encode("Choose a score.", StandardCharsets.UTF_8);
			} else {
				int[] review = { Integer.parseInt(form.get("id")), Integer.parseInt(form.get("score")) };
				int rowid = form.get("rowid") == null ? 0 : Integer.parseInt(form.get("rowid"));
				synchronized (written) {
					if (rowid > 0 && rowid <= written.size() && written.get(rowid - 1)[0] == review[0]) {
						written.set(rowid - 1, review);
					} else {
						written.add(review);
						rowid = written.size();
					}
				}
				next = "close_review?rowid=" + rowid;
			}
			request.reply(200, "text/html; charset=UTF-8", ("<!DOCTYPE html><html><head><meta http-equiv=\"refresh\" content=\"0; url="
					+ form.get("scheme") + "://" + next + "\"></head></html>").getBytes(StandardCharsets.UTF_8));
		} else {
			request.reply(404, "no such page");
		}
	}
}
