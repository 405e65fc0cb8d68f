/*
 * Stand-in for the picture site that Pull reads, for machines that cannot reach it. It builds the
 * site from the data under stubs/site/<category>/<album title>/<image file>.
 * Start it from the project root: java stubs/SiteStub.java <port>
 */
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SiteStub {
	private static final int PER_PAGE=3;
	private static final File ROOT=new File("stubs/site");

	public static void main(String[] args) throws IOException {
		HttpServer server=HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
		server.createContext("/", SiteStub::serve);
		server.start();
	}

	/**
	 * /<category>/page/<n> is a listing, /<category>/<title> an album and /<category>/<title>/<file> an image.
	 * */
	private static void serve(HttpExchange ex) throws IOException {
		String base="http://"+ex.getRequestHeaders().getFirst("Host");
		String[] parts=ex.getRequestURI().getPath().substring(1).split("/");
		File f=new File(ROOT, String.join("/", parts));
		String type="text/html; charset=UTF-8";
		String html=null;
		byte[] body=null;
		if(parts.length==3&&parts[1].equals("page")) html=listing(base, parts[0], Integer.parseInt(parts[2]));
		else if(parts.length==2&&f.isDirectory()) html=album(base, parts[0], f);
		else if(parts.length==3&&f.isFile()){
			body=Files.readAllBytes(f.toPath());
			type=URLConnection.guessContentTypeFromName(f.getName());
		}
		if(html!=null) body=html.getBytes(StandardCharsets.UTF_8);
		if(body==null){
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try(OutputStream out=ex.getResponseBody()){
			out.write(body);
		}
	}

	private static String listing(String base, String category, int n){
		String[] titles=new File(ROOT, category).list();
		if(titles==null) return null;
		Arrays.sort(titles);
		int pages=Math.max(1, (titles.length+PER_PAGE-1)/PER_PAGE);
		if(n<1||n>pages) return null;
		StringBuilder html=new StringBuilder("<html><head><meta charset=\"UTF-8\"></head><body>");
		for(int i=(n-1)*PER_PAGE; i<Math.min(n*PER_PAGE, titles.length); i++){
			html.append("<h2><a href=\"").append(base).append("/").append(category).append("/").append(encode(titles[i]))
				.append("\" title=\"").append(titles[i]).append("\">").append(titles[i]).append("</a></h2>");
		}
		// First page, this page, and the last page, whose number is the page count.
		html.append("<div class=\"numeric-pagination\">");
		for(int p : new int[]{1, n, pages}){
			html.append("<a href=\"").append(base).append("/").append(category).append("/page/").append(p).append("\">")
				.append(p).append("</a>");
		}
		return html.append("</div></body></html>").toString();
	}

	private static String album(String base, String category, File dir){
		String[] images=dir.list();
		Arrays.sort(images);
		StringBuilder html=new StringBuilder("<html><head><meta charset=\"UTF-8\"></head><body>");
		html.append("<div class=\"entry-content u-text-format u-clearfix\">");
		for(String image : images){
			html.append("<p><img src=\"").append(base).append("/").append(category).append("/").append(encode(dir.getName()))
				.append("/").append(encode(image)).append("\"></p>");
		}
		return html.append("</div></body></html>").toString();
	}

	private static String encode(String name){
		return URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
	}
}
