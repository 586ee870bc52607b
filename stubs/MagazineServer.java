/*
 * Stand-in for the magazine server, which can't be had here. A small working replacement, JDK only:
 *   java stubs/MagazineServer.java <catalog folder>
 * listens on localhost:18080 (R.string.server_service_path). The catalog folder holds one
 * sub-folder per issue, named as the issue's Name, with its pages 101.pbz, 102.pbz, ... and an
 * issue.properties file giving id, title and date.
 *   POST /service  function=GetIssuesList  -> JSON array of the issues
 *   GET  /cover/<Name>                      -> the issue's first page
 *   GET  /content/<Name>.zip                -> zip of <Name>/ and its pages
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MagazineServer {

	static final int PORT = 18080;
	static final String BASE = "http://localhost:" + PORT;
	static File CATALOG;

	public static void main(String[] args) throws IOException {
		CATALOG = new File(args[0]);
		HttpServer _server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		_server.createContext("/service", MagazineServer::service);
		_server.createContext("/cover/", exchange -> {
			File _page = page(issue(exchange, "/cover/"), 1);
			send(exchange, _page.isFile() ? 200 : 404, _page.isFile() ? Files.readAllBytes(_page.toPath()) : new byte[0], "image/png");
		});
		_server.createContext("/content/", MagazineServer::content);
		_server.start();
		System.out.println("Magazine server on " + BASE + " serving " + CATALOG.getAbsolutePath());
	}

	static void service(HttpExchange exchange) throws IOException {
		String _body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String _function = null;
		for (String _pair : _body.split("&")) {
			String[] _kv = _pair.split("=", 2);
			if (_kv.length == 2 && URLDecoder.decode(_kv[0], StandardCharsets.UTF_8).equals("function"))
				_function = URLDecoder.decode(_kv[1], StandardCharsets.UTF_8);
		}
		if (!"GetIssuesList".equals(_function)) {
			send(exchange, 400, ("{\"error\":\"unknown function " + quote(String.valueOf(_function)) + "\"}").getBytes(StandardCharsets.UTF_8), "application/json");
			return;
		}
		StringBuilder _json = new StringBuilder("[");
		for (File _issue : issues()) {
			Properties _info = new Properties();
			try (FileReader _reader = new FileReader(new File(_issue, "issue.properties"), StandardCharsets.UTF_8)) {
				_info.load(_reader);
			}
			String _name = _issue.getName();
			if (_json.length() > 1)
				_json.append(',');
			_json.append("{\"Id\":").append(Integer.parseInt(_info.getProperty("id").trim()))
				.append(",\"Name\":\"").append(quote(_name))
				.append("\",\"Title\":\"").append(quote(_info.getProperty("title", "")))
				.append("\",\"Date\":\"").append(quote(_info.getProperty("date", "")))
				.append("\",\"Cover\":\"").append(BASE).append("/cover/").append(quote(_name))
				.append("\",\"ContentAndroid\":\"").append(BASE).append("/content/").append(quote(_name)).append(".zip")
				.append("\",\"TotalPages\":").append(pageCount(_issue)).append('}');
		}
		send(exchange, 200, _json.append(']').toString().getBytes(StandardCharsets.UTF_8), "application/json");
	}

	static void content(HttpExchange exchange) throws IOException {
		File _issue = new File(CATALOG, issue(exchange, "/content/").getName().replaceAll("\\.zip$", ""));
		String _name = _issue.getName();
		if (!_issue.isDirectory()) {
			send(exchange, 404, new byte[0], "text/plain");
			return;
		}
		ByteArrayOutputStream _bytes = new ByteArrayOutputStream();
		try (ZipOutputStream _zip = new ZipOutputStream(_bytes)) {
			_zip.putNextEntry(new ZipEntry(_name + "/"));
			_zip.closeEntry();
			for (int _p = 1; page(_issue, _p).isFile(); _p++) {
				File _page = page(_issue, _p);
				_zip.putNextEntry(new ZipEntry(_name + "/" + _page.getName()));
				_zip.write(Files.readAllBytes(_page.toPath()));
				_zip.closeEntry();
			}
		}
		send(exchange, 200, _bytes.toByteArray(), "application/zip");
	}

	static List<File> issues() {
		File[] _folders = CATALOG.listFiles(File::isDirectory);
		List<File> _issues = new ArrayList<>(Arrays.asList(_folders == null ? new File[0] : _folders));
		_issues.sort(null);
		return _issues;
	}

	static File issue(HttpExchange exchange, String prefix) {
		return new File(CATALOG, new File(exchange.getRequestURI().getPath().substring(prefix.length())).getName());
	}

	static File page(File issue, int number) {
		return new File(issue, (100 + number) + ".pbz");
	}

	static int pageCount(File issue) {
		int _count = 0;
		while (page(issue, _count + 1).isFile())
			_count++;
		return _count;
	}

	static String quote(String text) {
		return text.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream _os = exchange.getResponseBody()) {
			_os.write(body);
		}
	}
}
