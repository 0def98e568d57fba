package stubs.server;

/**
 * Stand-in for the app's reachability probe (HttpUtil.isReachable): POST /reachable on
 * status.appservice.example answers "Reachable" while the stand-in runs.
 */
public class StatusServer extends Host {

	@Override
	public String[] names() {
		return new String[] { "status.appservice.example" };
	}

	@Override
	public void handle(Request request) throws Exception {
		if ("/reachable".equals(request.path())) {
			request.reply("Reachable");
		} else {
			request.reply(404, "no such page");
		}
	}
}
