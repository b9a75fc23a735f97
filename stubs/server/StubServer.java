// Stand-in for the registering authority's site and the app maker's server, which can't be had
// here: one small HTTP server on 127.0.0.1:8686 that the app's settings (test1..test8) point at.
// GET /rcdl hands out a session and a ViewState; POST /rcdl checks both and looks the number up in
// stubs/vehicles.csv. POST /heartbeat, /cache, /feedback and /install keep and print each form.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class StubServer {
    /** Forms posted to the maker's server, by path. */
    public static final Map<String, List<Map<String, String>>> RECEIVED = new ConcurrentHashMap<>();
    private static final Map<String, String> sessions = new ConcurrentHashMap<>();
    private static HttpServer server;

    public static synchronized void start() throws IOException {
        if (server != null)
            return;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8686), 0);
        server.createContext("/rcdl", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                if (ex.getRequestMethod().equals("GET"))
                    searchPage(ex);
                else
                    lookUp(ex);
            }
        });
        for (final String path : new String[]{"/heartbeat", "/cache", "/feedback", "/install"}) {
            RECEIVED.put(path, Collections.synchronizedList(new ArrayList<Map<String, String>>()));
            server.createContext(path, new HttpHandler() {
                @Override
                public void handle(HttpExchange ex) throws IOException {
                    Map<String, String> form = form(ex);
                    RECEIVED.get(path).add(form);
                    System.out.println("stub server: POST " + path + " " + form);
                    answer(ex, 200, "OK");
                }
            });
        }
        server.start();
    }

    private static void searchPage(HttpExchange ex) throws IOException {
        String session = UUID.randomUUID().toString();
        String viewState = UUID.randomUUID().toString();
        sessions.put(session, viewState);
        ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
        answer(ex, 200, "<html><body><form id=\"form_rcdl\" method=\"post\">"
                + "<input name=\"form_rcdl:tf_reg_no1\"/><input name=\"form_rcdl:tf_reg_no2\"/>"
                + "<button id=\"form_rcdl:j_idt42\" name=\"form_rcdl:j_idt42\" type=\"submit\">Rc Status</button>"
                + "<input type=\"hidden\" name=\"javax.faces.ViewState\" id=\"j_id1:javax.faces.ViewState:0\" value=\""
                + viewState + "\"/></form></body></html>");
    }

    private static void lookUp(HttpExchange ex) throws IOException {
        Map<String, String> form = form(ex);
        String cookie = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
        String session = cookie.replaceAll(".*JSESSIONID=([^;]*).*", "$1");
        String viewState = sessions.get(session);
        if (viewState == null || !viewState.equals(form.get("javax.faces.ViewState"))) {
            answer(ex, 403, "Session expired");
            return;
        }
        String number = form.get("form_rcdl:tf_reg_no1") + "," + form.get("form_rcdl:tf_reg_no2") + ",";
        String update = "<span>Registration No. does not exist!!! Please check the number.</span>";
        for (String line : Files.readAllLines(Paths.get("stubs", "vehicles.csv"), StandardCharsets.UTF_8)) {
            if (line.toUpperCase().startsWith(number.toUpperCase())) {
                String[] v = line.split(",");
                update = "<div class=\"font-bold top-space bottom-space text-capitalize\">Registering Authority: "
                        + v[11] + ", " + v[12] + "</div><table>"
                        + row("Registration No:", v[0] + v[1], "Registration Date:", v[2])
                        + row("Chassis No:", v[3], "Engine No:", v[4])
                        + row("Owner Name:", v[5], "", "")
                        + row("Vehicle Class:", v[6], "Fuel:", v[7])
                        + row("Maker / Model:", v[8], "", "")
                        + row("Fitness Upto:", v[9], "Insurance Upto:", v[10]) + "</table>";
                break;
            }
        }
        answer(ex, 200, "<?xml version='1.0' encoding='UTF-8'?><partial-response><changes>"
                + "<update id=\"form_rcdl:rcdl_pnl\"><![CDATA[" + update + "]]></update></changes></partial-response>");
    }

    private static String row(String... cells) {
        StringBuilder row = new StringBuilder("<tr>");
        for (String cell : cells)
            row.append("<td>").append(cell).append("</td>");
        return row.append("</tr>").toString();
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> form = new TreeMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (!kv[0].isEmpty())
                form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return form;
    }

    private static void answer(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
