/*
 * Stand-in for the comic site that the app reads (MainActivity.main), which can't be reached from
 * here. A small JDK-only HTTP server on 127.0.0.1, reached as the JVM's HTTP proxy
 * (http.proxyHost=127.0.0.1, http.proxyPort=PORT), so the app's fixed address stays as it is.
 * It reads requests off plain sockets: a proxied request for the bare site address has an empty
 * path, which com.sun.net.httpserver can't route.
 * Every answer is computed from comics.txt and the request, in GB2312, in the shapes that the
 * app's parsers read. Start: java stubs/site/comicsite/ComicSite.java PORT [DATA_FILE]
 */
package comicsite;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

public class ComicSite {
	static final String SITE = "http://m.chuixue.com";
	static final String DATA = "stubs/site/comicsite/comics.txt";

	static class Comic {
		int id, reads;
		String title, author, intro;
		boolean finished, colour;
		List<String> chapters = new ArrayList<>();
		List<Integer> pages = new ArrayList<>();
	}

	final List<Comic> comics = new ArrayList<>();

	ComicSite(String data) throws IOException {
		for (String line : Files.readAllLines(Paths.get(data), StandardCharsets.UTF_8)) {
			if (line.startsWith("#") || line.isBlank())
				continue;
			String[] f = line.split("\t");
			Comic c = new Comic();
			c.id = Integer.parseInt(f[0]);
			c.title = f[1];
			c.author = f[2];
			c.finished = f[3].equals("1");
			c.colour = f[4].equals("1");
			c.reads = Integer.parseInt(f[5]);
			c.intro = f[6];
			for (String ch : f[7].split(",")) {
				String[] p = ch.split("\\*");
				c.chapters.add(p[0]);
				c.pages.add(Integer.parseInt(p[1]));
			}
			comics.add(c);
		}
	}

	/** Serves the data file on 127.0.0.1:port (0 picks a free port) until the socket is closed. */
	public static ServerSocket start(int port, String data) throws IOException {
		ComicSite site = new ComicSite(data);
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					new Thread(() -> site.serve(s)).start();
				} catch (IOException e) {
					// closed
				}
			}
		});
		t.setDaemon(true);
		t.start();
		return server;
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		ServerSocket server = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : DATA);
		System.out.println("serving on 127.0.0.1:" + server.getLocalPort());
		Thread.currentThread().join();
	}

	/** One request a connection: a proxy's request line holds the whole address. */
	void serve(Socket s) {
		try (s) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			String[] request = line(in).split(" ");
			int length = 0;
			for (String h = line(in); !h.isEmpty(); h = line(in))
				if (h.toLowerCase().startsWith("content-length:"))
					length = Integer.parseInt(h.substring(15).trim());
			URI uri = new URI(request[1]);
			String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
			byte[] body = answer(request[0], path, uri.getRawQuery(), in.readNBytes(length));
			String type = path.endsWith(".png") ? "image/png"
					: path.equals("/search.asp") ? "application/json; charset=gb2312" : "text/html; charset=gb2312";
			String head = body == null ? "404 Not Found" : "200 OK";
			if (body == null)
				body = gb("not found");
			OutputStream out = s.getOutputStream();
			out.write(("HTTP/1.1 " + head + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
					+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.write(body);
		} catch (IOException | URISyntaxException | RuntimeException e) {
			// a broken request gets no answer
		}
	}

	static String line(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int c = in.read(); c != -1 && c != '\n'; c = in.read())
			if (c != '\r')
				sb.append((char) c);
		return sb.toString();
	}

	/** The page for a request, null when there is none. */
	byte[] answer(String method, String path, String query, byte[] form) throws IOException {
		Matcher m;
		if (path.equals("/"))
			return gb(home());
		if ((m = Pattern.compile("/manhua/(\\d+)/").matcher(path)).matches()) {
			Comic c = find(m.group(1));
			return c == null ? null : gb(comicPage(c));
		}
		if ((m = Pattern.compile("/manhua/(\\d+)/(\\d+)\\.html").matcher(path)).matches()) {
			Comic c = find(m.group(1));
			int n = Integer.parseInt(m.group(2));
			return c == null || n < 1 || n > c.chapters.size() ? null : gb(chapterPage(c, n));
		}
		if ((m = Pattern.compile("/pic/(\\d+)/(\\d+)/(\\d+)\\.png").matcher(path)).matches())
			return picture(find(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
		if (path.equals("/getact.asp") && query != null)
			return gb(searchPage(matches(URLDecoder.decode(param(query, "key"), "GB2312")),
					Integer.parseInt(param(query, "page"))));
		if (path.equals("/search.asp") && method.equals("POST"))
			return gb(searchJson(matches(URLDecoder.decode(param(new String(form, StandardCharsets.ISO_8859_1), "key"), "UTF-8"))));
		return null;
	}

	/** Hot: the 12 most read; end: the first 12 finished; color: all the colour ones. */
	String home() {
		List<Comic> hot = comics.stream().sorted(Comparator.comparingInt((Comic c) -> -c.reads))
				.limit(12).collect(Collectors.toList());
		List<Comic> end = comics.stream().filter(c -> c.finished).limit(12).collect(Collectors.toList());
		List<Comic> colour = comics.stream().filter(c -> c.colour).collect(Collectors.toList());
		return "<html><head><title>首页</title></head><body>\n<h2>热门</h2>\n" + items(hot)
				+ "<h2>完结</h2>\n" + items(end) + "<h2>彩色</h2>\n" + items(colour) + "</body></html>\n";
	}

	String items(List<Comic> list) {
		StringBuilder sb = new StringBuilder();
		for (Comic c : list)
			sb.append("<a href=\"/manhua/").append(c.id).append("/\"><h3>").append(c.title)
					.append("</h3><p>").append(state(c)).append("</p></a>\n");
		return sb.toString();
	}

	String state(Comic c) {
		return c.finished ? "已完结 共" + c.chapters.size() + "话" : "连载至" + c.chapters.get(c.chapters.size() - 1);
	}

	/** Info blocks hold no letter l before their end: the app reads each up to the first one. */
	String comicPage(Comic c) {
		StringBuilder sb = new StringBuilder("<html><head><title>").append(c.title).append("</title></head><body>\n");
		sb.append("<h1>").append(c.title).append("</h1>\n<img src=\"").append(SITE).append("/pic/")
				.append(c.id).append("/0/0.png\">\n<p>").append(c.intro).append("</p>\n");
		sb.append("<dl>作者：").append(c.author).append("</dl>\n<dl>状态：").append(state(c))
				.append("</dl>\n<dl>人气：").append(c.reads).append("</dl>\n<ul>");
		for (int i = 0; i < c.chapters.size(); i++)
			sb.append("<li><a href=\"/manhua/").append(c.id).append("/").append(i + 1).append(".html\">")
					.append(c.chapters.get(i)).append("</a></li>");
		return sb.append("</ul>\n</body></html>\n").toString();
	}

	String chapterPage(Comic c, int n) {
		StringBuilder sb = new StringBuilder("<html><head><title>").append(c.title).append("</title>\n<script>\n")
				.append("var chapter = { chapterTitle: '").append(c.chapters.get(n - 1)).append("', pages: [");
		for (int i = 0; i < c.pages.get(n - 1); i++)
			sb.append(i > 0 ? "," : "").append("'").append(SITE).append("/pic/").append(c.id).append("/")
					.append(n).append("/").append(i).append(".png'");
		return sb.append("] };\n</script></head><body></body></html>\n").toString();
	}

	/** Chapter 0 page 0 is the cover. The comic gives the colour, the chapter a bar's width and the page the number of bars. */
	byte[] picture(Comic c, int chapter, int page) throws IOException {
		if (c == null || chapter > c.chapters.size() || (chapter == 0 ? page != 0 : page >= c.pages.get(chapter - 1)))
			return null;
		BufferedImage img = new BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor((c.id % 16) / 16f, 0.5f, 0.95f));
		g.fillRect(0, 0, 120, 160);
		g.setColor(Color.DARK_GRAY);
		if (chapter == 0)
			g.fillOval(20, 40, 80, 80);
		for (int i = 0; chapter > 0 && i <= page; i++)
			g.fillRect(10, 10 + i * 20, 20 + chapter * 20, 12);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	List<Comic> matches(String key) {
		return comics.stream().filter(c -> !key.isEmpty() && c.title.contains(key)).collect(Collectors.toList());
	}

	/** Page n of the matches, 10 a page. */
	String searchPage(List<Comic> found, int n) {
		StringBuilder sb = new StringBuilder("<ul>\n");
		for (int i = (n - 1) * 10; i >= 0 && i < Math.min(found.size(), n * 10); i++)
			sb.append("<li><a href=\"/manhua/").append(found.get(i).id).append("/\"><h3>")
					.append(found.get(i).title).append("</h3></a></li>\n");
		return sb.append("</ul>\n").toString();
	}

	String searchJson(List<Comic> found) {
		return found.stream().map(c -> "{\"link\":\"/manhua/" + c.id + "/\",\"title\":\""
				+ c.title.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}")
				.collect(Collectors.joining(",", "[", "]"));
	}

	Comic find(String id) {
		for (Comic c : comics)
			if (String.valueOf(c.id).equals(id))
				return c;
		return null;
	}

	static String param(String query, String name) {
		for (String kv : query.split("&"))
			if (kv.startsWith(name + "="))
				return kv.substring(name.length() + 1);
		return "";
	}

	static byte[] gb(String s) {
		return s.getBytes(java.nio.charset.Charset.forName("GB2312"));
	}
}
