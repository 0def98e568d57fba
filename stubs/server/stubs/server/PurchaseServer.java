package stubs.server;

import java.util.Map;

/**
 * Stand-in for the purchase site by.cityapp.example (BuyActivity). It takes no payments, so every
 * order stays unpaid: GET /gen.php (phone_id, walk_id, lang, set…) answers the order page, which says
 * so and has no way on to the app's "myapp://" return address (where a paid order would end);
 * GET /get.php (the licence of a paid order) refuses with 402.
 */
public class PurchaseServer extends Host {

	@Override
	public String[] names() {
		return new String[] { "by.cityapp.example" };
	}

	@Override
	public void handle(Request request) throws Exception {
		Map<String, String> order = request.query();
		if ("/gen.php".equals(request.path()) && order.containsKey("walk_id") && order.containsKey("phone_id")) {
			request.reply(200, "text/html; charset=UTF-8", ("<!DOCTYPE html><html><body><h1>Walk " + order.get("walk_id").replaceAll("\\W", "")
					+ "</h1><p>Not paid: this shop takes no payments.</p></body></html>").getBytes("UTF-8"));
		} else if ("/get.php".equals(request.path())) {
			request.reply(402, "not paid");
		} else {
			request.reply(404, "no such page");
		}
	}
}
