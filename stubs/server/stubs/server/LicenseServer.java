package stubs.server;

/**
 * Stand-in for the licence server license-server.example (LicenseManager.restorePurchases): it
 * always refuses. Every request is recorded (StubServer.posted) and answered 403.
 */
public class LicenseServer extends Host {

	@Override
	public String[] names() {
		return new String[] { "license-server.example" };
	}

	@Override
	public void handle(Request request) throws Exception {
		request.record();
		request.reply(403, "refused");
	}
}
