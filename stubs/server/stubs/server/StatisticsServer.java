package stubs.server;

/**
 * Stand-in for the statistics hosts (DownloadActivity's first-run report to stats.example, the tour
 * page's to tours-portal.example): POST /statistics records the posted fields (StubServer.posted) and
 * answers with an empty 200.
 */
public class StatisticsServer extends Host {

	@Override
	public String[] names() {
		return new String[] { "stats.example", "tours-portal.example" };
	}

	@Override
	public void handle(Request request) throws Exception {
		if ("/statistics".equals(request.path()) && "POST".equals(request.method())) {
			request.record();
			request.reply("");
		} else {
			request.reply(404, "no such page");
		}
	}
}
