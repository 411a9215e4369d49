package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.bson.types.ObjectId;

/**
 * Stand-in for the platform's other services (team, user, product, data and message), which
 * cannot be had here. It answers only the paths the service calls, each posted a DataRequest,
 * computed from the MongoDB data: def_team, def_team_child, def_team_member, def_team_product, and
 * collections of its own, def_user and def_product. Sent messages are kept in stub_sent_message.
 * It also stands in for a corp's offline order system (def_corp.offline_url pointing at
 * /offline/createOrder): each pushed order is kept in stub_offline_order.
 */
public class PlatformStub {
    private static final JsonWriterSettings JSON_SETTINGS = JsonWriterSettings.builder().outputMode(JsonMode.RELAXED)
            .objectIdConverter((value, writer) -> writer.writeString(value.toHexString())).build();

    private final MongoDatabase database;
    private final HttpServer server;
    private final Map<String, Function<JSONObject, Object>> routes = new HashMap<>();

    public PlatformStub(MongoDatabase database, int port) throws IOException {
        this.database = database;
        routes.put("/team/queryTeamByIdWithNothing", this::queryTeam);
        routes.put("/team/getChildTeams", this::getChildTeams);
        routes.put("/team/queryAllTeamWithNothing", this::queryAllTeams);
        routes.put("/team/getTeamMemberGrade", this::getTeamMemberGrade);
        routes.put("/user/info", data -> reply("user", findById("def_user", data.getString("user_id"))));
        routes.put("/product/v2/queryProductSimpleInfo", data -> reply("message", findById("def_product", data.getString("product_id"))));
        routes.put("/sysMessage/sendMessage", this::sendMessage);
        routes.put("/offline/createOrder", this::createOfflineOrder);
        routes.put("/teamProduct/getTeamSkuPrice", this::getTeamSkuPrice);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject response = new JSONObject();
        Function<JSONObject, Object> route = routes.get(exchange.getRequestURI().getPath());
        try {
            if (route == null) {
                throw new IllegalArgumentException("no such path: " + exchange.getRequestURI().getPath());
            }
            JSONObject data = JSON.parseObject(read(exchange.getRequestBody())).getJSONObject("data");
            response.fluentPut("status", "SUCCESS").fluentPut("code", "0").fluentPut("msg", "success")
                    .put("data", route.apply(data == null ? new JSONObject() : data));
        } catch (RuntimeException e) {
            response.fluentPut("status", "FAILED").fluentPut("code", "-1").put("msg", String.valueOf(e.getMessage()));
        }
        byte[] body = response.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    /** A document as JSON, ObjectIds as their hex strings. */
    static JSONObject toJson(Document document) {
        return document == null ? null : JSON.parseObject(document.toJson(JSON_SETTINGS));
    }

    private JSONObject findById(String collection, String id) {
        return ObjectId.isValid(String.valueOf(id)) ? findOne(collection, Filters.eq("_id", new ObjectId(id))) : null;
    }

    private JSONObject findOne(String collection, Bson filter) {
        return toJson(database.getCollection(collection).find(filter).first());
    }

    private static JSONObject reply(String key, Object value) {
        JSONObject reply = new JSONObject();
        if (value != null) {
            reply.put(key, value);
        }
        return reply;
    }

    private Object queryTeam(JSONObject data) {
        return reply("message", findById("def_team", data.getString("team_id")));
    }

    /** The child teams (to_team_id is the parent), all below when is_all_child is Y, self first when asked. */
    private Object getChildTeams(JSONObject data) {
        String team_id = data.getString("team_id");
        List<String> list = new ArrayList<>();
        if ("Y".equals(data.getString("is_contains_self"))) {
            list.add(team_id);
        }
        List<String> parents = new ArrayList<>();
        parents.add(team_id);
        while (!parents.isEmpty()) {
            List<String> children = new ArrayList<>();
            for (Document child : database.getCollection("def_team_child").find(Filters.and(Filters.in("to_team_id", parents), Filters.eq("is_active", "Y")))) {
                String child_id = child.getString("from_team_id");
                if (!list.contains(child_id) && !child_id.equals(team_id)) {
                    list.add(child_id);
                    children.add(child_id);
                }
            }
            parents = "Y".equals(data.getString("is_all_child")) ? children : new ArrayList<>();
        }
        return reply("list", list);
    }

    private Object queryAllTeams(JSONObject data) {
        JSONArray list = new JSONArray();
        for (Document member : database.getCollection("def_team_member").find(Filters.and(Filters.eq("user_id", data.getString("user_id")), Filters.eq("is_active", "Y")))) {
            if (!list.contains(member.getString("team_id"))) {
                list.add(member.getString("team_id"));
            }
        }
        return reply("list", list);
    }

    private Object getTeamMemberGrade(JSONObject data) {
        JSONObject member = findOne("def_team_member", Filters.and(Filters.eq("team_id", data.getString("team_id")),
                Filters.eq("user_id", data.getString("user_id")), Filters.eq("is_active", "Y")));
        return reply("grade_id", member == null ? null : member.getString("grade_id"));
    }

    /** The team's price of the sku: its team product's team_sku_list entry, else its team_product_price. */
    private Object getTeamSkuPrice(JSONObject data) {
        JSONObject team_product = findOne("def_team_product", Filters.and(Filters.eq("team_id", data.getString("team_id")),
                Filters.eq("product_id", data.getString("product_id"))));
        if (team_product == null) {
            return new JSONObject();
        }
        Object price = team_product.get("team_product_price");
        JSONArray skus = team_product.getJSONArray("team_sku_list");
        for (int i = 0; skus != null && i < skus.size(); i++) {
            if (String.valueOf(data.getString("sku_id")).equals(skus.getJSONObject(i).getString("sku_id"))) {
                price = skus.getJSONObject(i).get("team_sku_price");
            }
        }
        return reply("team_sku_price", price);
    }

    private Object sendMessage(JSONObject data) {
        database.getCollection("stub_sent_message").insertOne(Document.parse(data.toJSONString()));
        return new JSONObject();
    }

    /** Keeps the pushed order; refuses one without its number or product lines. */
    private Object createOfflineOrder(JSONObject order) {
        database.getCollection("stub_offline_order").insertOne(Document.parse(order.toJSONString()));
        JSONArray products = order.getJSONArray("productList");
        if (order.getString("order_no") == null || products == null || products.isEmpty()) {
            throw new IllegalArgumentException("order without number or product lines");
        }
        return new JSONObject();
    }
}
