// Stand-in for the product-data web service (covers, detail pages, item lookup and search) that
// bibliophilia.BookInfo asks; the real one can't be had here. It answers from a catalogue file,
// one book a line: ISBN <tab> title <tab> publisher <tab> yes|no (has a cover).
// Run: java stubs/ProductService.java stubs/catalogue.tsv 8081
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public class ProductService {
    static List<String[]> catalogue;
    static String base;

    public static void main(String[] args) throws Exception {
        catalogue = Files.readAllLines(Paths.get(args[0])).stream()
                .filter(l -> !l.isBlank()).map(l -> l.split("\t")).toList();
        int port = Integer.parseInt(args[1]);
        base = "http://localhost:" + port;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/onca/xml", ProductService::items);
        // Every cover here is a blank, all-black picture that varies only in size, 75×100 for
        // .S.png and 120×160 otherwise, whereas the public service returns actual cover pictures.
        server.createContext("/images/", ex -> {  // /images/ISBN.S.png or .M.png: a blank cover
            boolean small = ex.getRequestURI().getPath().endsWith(".S.png");
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            BufferedImage img = new BufferedImage(small ? 75 : 120, small ? 100 : 160, BufferedImage.TYPE_INT_RGB);
            ImageIO.write(img, "png", png);
            send(ex, "image/png", png.toByteArray());
        });
        server.createContext("/dp/", ex -> {
            String isbn = ex.getRequestURI().getPath().substring(4);
            StringBuilder page = new StringBuilder("<html><body>");
            for (String[] book : catalogue)
                if (book[0].equals(isbn)) page.append("<h1>").append(xml(book[1])).append("</h1>").append(xml(book[2]));
            send(ex, "text/html; charset=UTF-8", page.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
        });
        server.start();
        System.out.println("product-data stand-in at " + base + "/onca/xml");
    }

    static void items(HttpExchange ex) throws java.io.IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String op = q.getOrDefault("Operation", "");
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + op + "Response><Items>\n");
        for (String[] book : catalogue) {
            boolean match;
            if (op.equals("ItemLookup")) {
                match = book[0].equals(q.getOrDefault("ItemId", "").replace("-", ""));
            } else {
                match = op.equals("ItemSearch");
                for (String word : q.getOrDefault("Keywords", "").trim().split("[\\s\u3000]+"))
                    match &= book[1].toLowerCase().contains(word.toLowerCase());
            }
            if (!match) continue;
            out.append("<Item><DetailPageURL>").append(base).append("/dp/").append(book[0]).append("</DetailPageURL>");
            if (book[3].equals("yes")) {
                out.append("<SmallImage><URL>").append(base).append("/images/").append(book[0]).append(".S.png</URL></SmallImage>");
                out.append("<MediumImage><URL>").append(base).append("/images/").append(book[0]).append(".M.png</URL></MediumImage>");
            }
            out.append("<ItemAttributes><ISBN>").append(book[0]).append("</ISBN><Title>").append(xml(book[1]))
               .append("</Title><Manufacturer>").append(xml(book[2])).append("</Manufacturer></ItemAttributes></Item>\n");
        }
        send(ex, "text/xml; charset=UTF-8", out.append("</Items></").append(op).append("Response>\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static void send(HttpExchange ex, String type, byte[] body) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }
}
