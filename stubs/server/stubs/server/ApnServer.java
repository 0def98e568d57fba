package stubs.server;

import java.util.Map;

/**
 * Stand-in for the push registration host (PushRegistration.sendRegistrationId):
 * POST /register_for_apn.php on apn.example with the fields set, deviceId, deviceToken, language,
 * developer and deviceType. A registration that names its set, device and token is recorded
 * (StubServer.posted) and answered "OK"; one that lacks any of them is refused with 400.
 */
public class ApnServer extends Host {

	@Override
	public String[] names() {
		return new String[] { "apn.example" };
	}

	@Override
	public void handle(Request request) throws Exception {
		if (!"/register_for_apn.php".equals(request.path()) || !"POST".equals(request.method())) {
			request.reply(404, "no such page");
			return;
		}
		Map<String, String> form = request.form();
		for (String field : new String[] { "set", "deviceId", "deviceToken" }) {
			if (form.get(field) == null || form.get(field).isEmpty()) {
				request.reply(400, "missing " + field);
				return;
			}
		}
		request.record();
		request.reply("OK");
	}
}
