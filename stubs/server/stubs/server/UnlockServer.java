package stubs.server;

/**
 * Stand-in for the unlock and licence server content.walkapp.example (UnlockActivity). It knows no
 * activation code and issues no licence: POST /unlock.php (phone_id, unlock_code) is recorded
 * (StubServer.posted) and answered with an empty list of walk ids, the app's "rejected";
 * GET /get.php (a walk's licence) refuses with 404.
 */
public class UnlockServer extends Host {

	@Override
	public String[] names() {
		return new String[] { "content.walkapp.example" };
	}

	@Override
	public void handle(Request request) throws Exception {
		if ("/unlock.php".equals(request.path()) && "POST".equals(request.method())) {
			request.record();
			request.reply("");
		} else {
			request.reply(404, "no licence");
		}
	}
}
