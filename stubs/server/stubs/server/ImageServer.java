package stubs.server;

import java.io.File;
import java.nio.file.Files;

/**
 * Stand-in for the full-size image host img.sightseeing.example: GET /giant/&lt;picture&gt;.jpg answers
 * the file of that path under data/img.sightseeing.example/, or 404.
 */
public class ImageServer extends Host {

	@Override
	public String[] names() {
		return new String[] { "img.sightseeing.example" };
	}

	@Override
	public void handle(Request request) throws Exception {
		File file = new File(request.data(), request.path());
		if (request.path().contains("..") || !file.isFile()) {
			request.reply(404, "no such image");
		} else {
			request.reply(200, "image/jpeg", Files.readAllBytes(file.toPath()));
		}
	}
}
