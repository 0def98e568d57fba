package stubs.server;

/**
 * Stand-in for the game portal that the ketosz pages upload to (WebViewUrlHandler's upload_data):
 * POST /upload records the posted fields, files included (StubServer.posted), and answers OK.
 */
public class GamePortalServer extends Host {

	@Override
	public String[] names() {
		return new String[] { "gameportal.example" };
	}

	@Override
	public void handle(Request request) throws Exception {
		if ("/upload".equals(request.path()) && "POST".equals(request.method())) {
			request.record();
			request.reply("OK");
		} else {
			request.reply(404, "no such page");
		}
	}
}
