package stubs.server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the tour price list (TourLoader.loadPrices): POST /get_prices.php on tours.example with
 * the form field "set" answers the set's list from data/tours.example/prices_&lt;set&gt;.txt (one
 * "tour id,price" a line) as "id,price&lt;br/&gt;\n" lines; a set with no list gets 404.
 */
public class PriceServer extends Host {

	@Override
	public String[] names() {
		return new String[] { "tours.example" };
	}

	@Override
	public void handle(Request request) throws Exception {
		String set = String.valueOf(request.form().get("set"));
		File list = new File(request.data(), "prices_" + set + ".txt");
		if (!"/get_prices.php".equals(request.path()) || !set.matches("\\w+") || !list.isFile()) {
			request.reply(404, "no prices");
			return;
		}
		StringBuilder answer = new StringBuilder();
		for (String line : Files.readAllLines(list.toPath(), StandardCharsets.UTF_8)) {
			if (line.contains(",")) {
				answer.append(line.trim()).append("<br/>\n");
			}
		}
		request.reply(answer.toString());
	}
}
