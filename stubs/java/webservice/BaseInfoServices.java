// Stand-in for the ASP.NET web service behind SearchHandler.ApiUrl, which can't be had here. Worked
// out from the app's own requests and checks: it loads the bills and stocktakes from a data file
// (a sample is stubs/sample-data.json), keeps what is posted in memory and answers JSON text in
// GB2312 bytes, with no charset in its Content-Type. Start it alone with:
//   mvn -q compile exec:java -Dexec.classpathScope=compile -Dexec.mainClass=webservice.BaseInfoServices -Dexec.args="stubs/sample-data.json 8080"
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BaseInfoServices implements HttpHandler {
    public static final String PATH = "/ajaxHandler/baseInfoServices.asmx";

    /** bill code -> {"code", "type", "lines": [{"recordNo", "pName", "unit", "qty1"}]} */
    private final Map<String, JSONObject> bills = new LinkedHashMap<>();
    private final List<String> inventories = new ArrayList<>();
    /** bill -> material -> location -> quantity */
    private final Map<String, Map<String, Map<String, BigDecimal>>> records = new LinkedHashMap<>();
    /** stocktake -> location -> material -> counted quantity */
    private final Map<String, Map<String, Map<String, BigDecimal>>> counts = new LinkedHashMap<>();
    private HttpServer server;

    public BaseInfoServices(String dataFile) throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        JSONArray billArray = data.getJSONArray("bills");
        for (int i = 0; i < billArray.length(); i++) {
            bills.put(billArray.getJSONObject(i).getString("code"), billArray.getJSONObject(i));
        }
        JSONArray inventoryArray = data.getJSONArray("inventory");
        for (int i = 0; i < inventoryArray.length(); i++) {
            inventories.add(inventoryArray.getString(i));
        }
    }

    public static void main(String[] args) throws Exception {
        BaseInfoServices services = new BaseInfoServices(args[0]);
        System.out.println("ApiUrl=" + services.start(args.length > 1 ? Integer.parseInt(args[1]) : 8080));
    }

    /**
     * Listens on the loopback address; port 0 takes a free one.
     * @return the address to give the app as ApiUrl
     */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this);
        server.start();
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestURI().getPath().substring(PATH.length()).replace("/", "");
        int status = 200;
        byte[] body = new byte[0];
        try {
            JSONObject reply = answer(method, readJson(exchange.getRequestBody()));
            if (reply == null) {
                status = 404;
            } else {
                body = reply.toString().getBytes("GB2312");
            }
        } catch (JSONException e) {
            status = 400;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** The form field json (see SearchHandler.formatParams), or {} when the form has none. */
    private static JSONObject readJson(InputStream in) throws IOException, JSONException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buffer.write(chunk, 0, n);
        }
        for (String field : buffer.toString("UTF-8").split("&")) {
            if (field.startsWith("json=")) {
                return new JSONObject(URLDecoder.decode(field.substring(5), "UTF-8"));
            }
        }
        return new JSONObject();
    }

    /**
     * @return the reply to a call of the web method, or null for a method it doesn't have
     */
    public synchronized JSONObject answer(String method, JSONObject json) throws JSONException {
        switch (method) {
            case "Get_NumStock":
                return numStock(json);
            case "Get_ReginOutNum":
                return reginOutNum(json);
            case "Get_StockInfo":
                return stockInfo(json);
            case "InsertStockInfo":
                return success(insertStockInfo(json));
            case "Load_Inventory":
                JSONArray data = new JSONArray();
                for (String code : inventories) {
                    data.put(new JSONObject().put("text", code));
                }
                return new JSONObject().put("data", data);
            case "Get_Inventory_new":
                return success(saveInventory(json));
            default:
                return null;
        }
    }

    /** The bill code, sent under the module's key. */
    private static String billCode(JSONObject json) {
        for (String key : new String[]{"storage", "library", "inventory"}) {
            if (!json.optString(key).isEmpty()) {
                return json.optString(key);
            }
        }
        return "";
    }

    private JSONArray lines(String bill) throws JSONException {
        return bills.containsKey(bill) ? bills.get(bill).getJSONArray("lines") : new JSONArray();
    }

    private Map<String, BigDecimal> locations(String bill, String material) {
        Map<String, Map<String, BigDecimal>> materials = records.get(bill);
        Map<String, BigDecimal> locations = materials == null ? null : materials.get(material);
        return locations == null ? new LinkedHashMap<String, BigDecimal>() : locations;
    }

    private JSONObject numStock(JSONObject json) throws JSONException {
        String bill = billCode(json);
        JSONArray data = new JSONArray();
        JSONArray lines = lines(bill);
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = new JSONObject(lines.getJSONObject(i).toString());
            BigDecimal sum = BigDecimal.ZERO;
            for (BigDecimal qty : locations(bill, line.getString("recordNo")).values()) {
                sum = sum.add(qty);
            }
            data.put(line.put("qty2", sum.toPlainString()));
        }
        String type = bills.containsKey(bill) ? bills.get(bill).getString("type") : "";
        return new JSONObject().put("type", type).put("data", data);
    }

    private JSONObject reginOutNum(JSONObject json) throws JSONException {
        String bill = billCode(json);
        String material = json.optString("recordNo");
        JSONArray data = new JSONArray();
        for (Map.Entry<String, BigDecimal> entry : locations(bill, material).entrySet()) {
            data.put(new JSONObject().put("stock", entry.getKey()).put("qty2", entry.getValue().toPlainString()));
        }
        return new JSONObject().put("storage", bill).put("recordNo", material).put("data", data);
    }

    private JSONObject stockInfo(JSONObject json) throws JSONException {
        String bill = billCode(json);
        String stock = json.optString("stock");
        JSONArray data = new JSONArray();
        JSONArray lines = lines(bill);
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            BigDecimal qty = locations(bill, line.getString("recordNo")).get(stock);
            if (qty != null) {
                data.put(new JSONObject().put("pName", line.getString("pName"))
                        .put("recordNo", line.getString("recordNo"))
                        .put("qty2", qty.toPlainString()).put("unit", line.getString("unit")));
            }
        }
        return new JSONObject().put("data", data);
    }

    /**
     * From the material screen: {bill, "recordNo", "data": [{"stock", "qty2"}]}; from the location
     * screen: {bill, "stock", "data": [{"recordNo", "qty2"}]}. All rows are recorded, or none.
     */
    private boolean insertStockInfo(JSONObject json) {
        String bill = billCode(json);
        if (!bills.containsKey(bill)) {
            return false;
        }
        List<String[]> rows = new ArrayList<>();
        try {
            JSONArray lines = lines(bill);
            List<String> materials = new ArrayList<>();
            for (int i = 0; i < lines.length(); i++) {
                materials.add(lines.getJSONObject(i).getString("recordNo"));
            }
            JSONArray data = json.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                JSONObject row = data.getJSONObject(i);
                String material = json.has("stock") ? row.getString("recordNo") : json.getString("recordNo");
                String stock = json.has("stock") ? json.getString("stock") : row.getString("stock");
                String qty = new BigDecimal(row.getString("qty2")).toPlainString();
                if (!materials.contains(material) || stock.isEmpty()) {
                    return false;
                }
                rows.add(new String[]{material, stock, qty});
            }
        } catch (JSONException | NumberFormatException e) {
            return false;
        }
        for (String[] row : rows) {
            put(records, bill, row[0], row[1], new BigDecimal(row[2]));
        }
        return true;
    }

    /** {"date": stocktake, "stock": location, "data": [{"recordNo", "qty2"}]} */
    private boolean saveInventory(JSONObject json) {
        String code = json.optString("date");
        String stock = json.optString("stock");
        if (!inventories.contains(code) || stock.isEmpty()) {
            return false;
        }
        Map<String, BigDecimal> counted = new LinkedHashMap<>();
        try {
            JSONArray data = json.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                JSONObject row = data.getJSONObject(i);
                counted.put(row.getString("recordNo"), new BigDecimal(row.getString("qty2")));
            }
        } catch (JSONException | NumberFormatException e) {
            return false;
        }
        for (Map.Entry<String, BigDecimal> entry : counted.entrySet()) {
            put(counts, code, stock, entry.getKey(), entry.getValue());
        }
        return true;
    }

    private static void put(Map<String, Map<String, Map<String, BigDecimal>>> map, String a, String b, String c,
                            BigDecimal value) {
        if (!map.containsKey(a)) {
            map.put(a, new LinkedHashMap<String, Map<String, BigDecimal>>());
        }
        if (!map.get(a).containsKey(b)) {
            map.get(a).put(b, new LinkedHashMap<String, BigDecimal>());
        }
        map.get(a).get(b).put(c, value);
    }

    private static JSONObject success(boolean success) throws JSONException {
        return new JSONObject().put("success", success ? "true" : "false");
    }
}
