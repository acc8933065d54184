/*
 * Catalog server stand-in: a small HTTP server on 127.0.0.1 that stands in for the app's one
 * server, the one that publishes the contents list (contents.plist), the issue zips and the cover
 * images. It serves the files of a folder (stubs/catalog holds a sample) to clients that send the
 * right HTTP basic-auth credentials. A request for <name>.zip, where <name> is a folder and no such
 * file exists, gets that folder zipped on the fly. In contents.plist every {base} is replaced by
 * the server's base URL, so the contents list points at whatever port the server got.
 */
package catalogserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CatalogServer {

	private static final String CONTENTS_FILE_NAME = "contents.plist";
	private static final String BASE_PLACEHOLDER = "{base}";

	private final File root;
	private final String authorization;
	private HttpServer server;
	private String baseUrl;

	/**
	 * Serves the files under root to clients that log in with login and password.
	 */
	public CatalogServer(File root, String login, String password) {
		this.root = root;
		this.authorization = "Basic " + Base64.getEncoder()
				.encodeToString((login + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Starts serving on 127.0.0.1 at port (0 picks a free one).
	 *
	 * @return the base URL, "http://127.0.0.1:<port>"
	 */
	public String start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
		return baseUrl;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"catalog\"");
				exchange.sendResponseHeaders(401, -1);
				return;
			}
			byte[] body = read(exchange.getRequestURI().getPath());
			if (body == null) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			// A fixed length sends Content-Length, which the app's download progress needs.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream output = exchange.getResponseBody()) {
				output.write(body);
			}
		} finally {
			exchange.close();
		}
	}

	/**
	 * @return the answer for a request path, or null when there is none
	 */
	private byte[] read(String path) throws IOException {
		File file = new File(root, path);
		if (file.isFile()) {
			byte[] bytes = Files.readAllBytes(file.toPath());
			if (file.getName().equals(CONTENTS_FILE_NAME)) {
				String text = new String(bytes, StandardCharsets.UTF_8).replace(BASE_PLACEHOLDER, baseUrl);
				bytes = text.getBytes(StandardCharsets.UTF_8);
			}
			return bytes;
		}
		if (path.endsWith(".zip")) {
			File folder = new File(root, path.substring(0, path.length() - ".zip".length()));
			if (folder.isDirectory()) {
				return zip(folder.toPath());
			}
		}
		return null;
	}

	/**
	 * Zips the files below folder in memory, named relative to it ("thumbs/0001.png").
	 */
	private static byte[] zip(Path folder) throws IOException {
		List<Path> files;
		try (Stream<Path> walk = Files.walk(folder)) {
			files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (Path file : files) {
				zip.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace(File.separatorChar, '/')));
				Files.copy(file, zip);
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	/**
	 * For manual runs: serves stubs/catalog (or the folder given second) on the port given first,
	 * with the credentials the app sends.
	 */
	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		File root = new File(args.length > 1 ? args[1] : "stubs/catalog");
		CatalogServer catalogServer = new CatalogServer(root, "YOUR_HTTP_AUTH_LOGIN", "YOUR_HTTP_AUTH_PASSWORD");
		System.out.println("Serving " + root.getAbsolutePath() + " at " + catalogServer.start(port));
	}
}
