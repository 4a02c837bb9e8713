/*
 * Stand-in for the app's two servers: the traffic API (https://www.traffic-api.example/api/v2/: auth/,
 * interest/, interest/<id>, interests/, check-apk) and the event feed (https://www.dd.cz/api/data/: all/,
 * road/<apiId>/). Plain HTTP on 127.0.0.1 (JDK HttpServer, free port), in the same JVM as its caller.
 * Events, highways and the newest app version come from /trafficserver/traffic-data.json, towns and
 * addresses from /trafficdata/places.json; tokens and routes of interest are kept in memory.
 */
package trafficserver;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TrafficServer {

    public static final String API_URL_PROPERTY = "dopravnisituace.api.url";
    public static final String DATA_URL_PROPERTY = "dopravnisituace.data.url";

    private static final String API_PATH = "/api/v2/";
    private static final String DATA_PATH = "/api/data/";
    private static final long TOKEN_EXPIRES_IN_SECONDS = 3600;
    // events at most this far from a route's polyline belong to the route
    private static final double NEAR_ROUTE_METERS = 2000;
    // rough bounding box of the Czech Republic
    private static final double CZ_MIN_LAT = 48.55, CZ_MAX_LAT = 51.06, CZ_MIN_LNG = 12.09, CZ_MAX_LNG = 18.86;
    private static final Pattern LAT_LNG = Pattern.compile("\\s*(-?\\d+(?:\\.\\d+)?)\\s*,\\s*(-?\\d+(?:\\.\\d+)?)\\s*");

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final JsonObject data;
    private final List<Place> places = new ArrayList<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<Long, Route> routes = new LinkedHashMap<>();
    private long nextRouteId = 1;

    private TrafficServer() throws IOException {
        data = readResource("/trafficserver/traffic-data.json").getAsJsonObject();
        JsonElement placesJson = readResource("/trafficdata/places.json");
        if (placesJson != null) {
            for (JsonElement element : placesJson.getAsJsonArray()) {
                places.add(gson.fromJson(element, Place.class));
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/", this::handle);
    }

    public static TrafficServer start() {
        try {
            TrafficServer trafficServer = new TrafficServer();
            trafficServer.server.start();
            return trafficServer;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Starts a server and points the app at it through the two system properties.
     */
    public static TrafficServer startForApp() {
        TrafficServer trafficServer = start();
        System.setProperty(API_URL_PROPERTY, trafficServer.apiUrl());
        System.setProperty(DATA_URL_PROPERTY, trafficServer.dataUrl());
        return trafficServer;
    }

    public void stop() {
        server.stop(0);
    }

    public String apiUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + API_PATH;
    }

    public String dataUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + DATA_PATH;
    }

    /**
     * Forgets every token handed out, as when they expire: the next call with one answers 401.
     */
    public synchronized void clearTokens() {
        tokens.clear();
    }

    /**
     * Forgets every route of interest, as when the server loses them: their urls answer 404.
     */
    public synchronized void clearRoutes() {
        routes.clear();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith(API_PATH)) {
                answer = handleApi(exchange, trimSlash(path.substring(API_PATH.length())));
            } else if (path.startsWith(DATA_PATH)) {
                answer = handleData(exchange.getRequestMethod(), trimSlash(path.substring(DATA_PATH.length())));
            } else {
                answer = error(404, "NOT_FOUND", null);
            }
        } catch (RuntimeException e) {
            answer = error(500, "SERVER_ERROR", e.toString());
        }
        byte[] body = gson.toJson(answer.body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer.code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private Answer handleData(String method, String path) {
        if (!method.equals("GET") && !method.equals("POST")) { // the app asks the feed with an empty POST
            return error(405, "METHOD_NOT_ALLOWED", null);
        }
        if (path.equals("all")) {
            JsonObject answer = new JsonObject();
            answer.add("events", events(null));
            return new Answer(200, answer);
        }
        if (path.startsWith("road/")) {
            for (JsonElement highway : data.getAsJsonArray("highways")) {
                if (path.equals("road/" + highway.getAsJsonObject().get("apiId").getAsInt())) {
                    JsonObject answer = highway.getAsJsonObject().deepCopy();
                    answer.remove("apiId");
                    answer.add("events", events(highway.getAsJsonObject().get("apiId").getAsInt()));
                    return new Answer(200, answer);
                }
            }
        }
        return error(404, "NOT_FOUND", null);
    }

    private Answer handleApi(HttpExchange exchange, String path) throws IOException {
        String method = exchange.getRequestMethod();
        if (path.equals("auth") && method.equals("POST")) {
            if (parseObject(exchange) == null) {
                return error(400, "BAD_REQUEST", "Chybný požadavek.");
            }
            byte[] bytes = new byte[24];
            random.nextBytes(bytes);
            StringBuilder token = new StringBuilder();
            for (byte b : bytes) {
                token.append(String.format("%02x", b));
            }
            tokens.put(token.toString(), System.currentTimeMillis() + TOKEN_EXPIRES_IN_SECONDS * 1000);
            JsonObject answer = new JsonObject();
            answer.addProperty("access_token", token.toString());
            answer.addProperty("token_type", "Bearer");
            answer.addProperty("expires_in", TOKEN_EXPIRES_IN_SECONDS);
            return new Answer(200, answer);
        }
        if (path.equals("check-apk") && method.equals("POST")) {
            JsonObject request = parseObject(exchange);
            if (request == null || !request.has("version")) {
                return error(400, "BAD_REQUEST", "Chybný požadavek.");
            }
            return new Answer(200, checkVersion(request.get("version").getAsInt()));
        }
        if (!isAuthorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
            return error(401, "INVALID_TOKEN", null);
        }
        if (path.equals("interest") && method.equals("POST")) {
            JsonObject request = parseObject(exchange);
            if (request == null) {
                return error(400, "BAD_REQUEST", "Chybný požadavek.");
            }
            return addRoute(request);
        }
        if (path.equals("interests") && method.equals("GET")) {
            JsonArray interests = new JsonArray();
            for (Route route : routes.values()) {
                JsonObject interest = new JsonObject();
                interest.addProperty("id", route.id);
                interest.addProperty("url", apiUrl() + "interest/" + route.id);
                interests.add(interest);
            }
            JsonObject answer = new JsonObject();
            answer.add("interests", interests);
            return new Answer(200, answer);
        }
        if (path.startsWith("interest/") && (method.equals("GET") || method.equals("DELETE"))) {
            Route route = null;
            try {
                route = routes.get(Long.parseLong(path.substring("interest/".length())));
            } catch (NumberFormatException e) {
                // not a route id
            }
            if (route == null) {
                return error(404, "NOT_FOUND", null);
            }
            if (method.equals("DELETE")) {
                routes.remove(route.id);
                JsonObject answer = new JsonObject();
                answer.addProperty("status", "OK");
                return new Answer(200, answer);
            }
            JsonArray events = eventsNear(route.points);
            if (exchange.getRequestURI().getRawQuery() != null) {
                // with the route's query only the events not yet reported for it
                JsonArray newEvents = new JsonArray();
                for (JsonElement event : events) {
                    if (route.reported.add(event.getAsJsonObject().get("id").getAsString())) {
                        newEvents.add(event);
                    }
                }
                events = newEvents;
            }
            return new Answer(200, routeAnswer(route, events));
        }
        return error(404, "NOT_FOUND", null);
    }

    private boolean isAuthorized(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return false;
        }
        Long expires = tokens.get(authorization.substring("Bearer ".length()));
        return expires != null && expires > System.currentTimeMillis();
    }

    private JsonObject checkVersion(int version) {
        JsonObject newest = data.getAsJsonObject("newestVersion");
        JsonObject answer = new JsonObject();
        answer.addProperty("newVersion", version < newest.get("version").getAsInt());
        if (version < newest.get("version").getAsInt()) {
            answer.addProperty("message", newest.get("message").getAsString());
            answer.addProperty("repeat", (long) (newest.get("repeatHours").getAsDouble() * 3600_000));
            // versions older than the oldest supported one are past their deadline already
            double deadlineHours = version < newest.get("oldestSupported").getAsInt() ? -1 : newest.get("deadlineHours").getAsDouble();
            answer.addProperty("deadline", timeFromNow(deadlineHours));
        }
        return answer;
    }

    private Answer addRoute(JsonObject request) {
        List<String> points = new ArrayList<>();
        points.add(getString(request, "origin"));
        if (request.has("waypoints") && request.get("waypoints").isJsonArray()) {
            for (JsonElement waypoint : request.getAsJsonArray("waypoints")) {
                points.add(waypoint.isJsonNull() ? null : waypoint.getAsString());
            }
        }
        points.add(getString(request, "destination"));
        Route route = new Route();
        for (String point : points) {
            if (point == null || point.trim().isEmpty()) {
                return error(400, "BAD_REQUEST", "Trasa musí mít počátek i cíl.");
            }
            Matcher matcher = LAT_LNG.matcher(point);
            Place place;
            LatLng position;
            if (matcher.matches()) {
                position = new LatLng(Double.parseDouble(matcher.group(1)), Double.parseDouble(matcher.group(2)));
                place = nearestPlace(position);
                if (position.latitude < CZ_MIN_LAT || position.latitude > CZ_MAX_LAT
                        || position.longitude < CZ_MIN_LNG || position.longitude > CZ_MAX_LNG) {
                    return foreignRoute();
                }
            } else {
                place = findPlace(point.trim());
                if (place == null) {
                    return error(400, "ADDRESS_NOT_FOUND", "Adresu \"" + point + "\" se nepodařilo najít.");
                }
                if (!"CZ".equals(place.country)) {
                    return foreignRoute();
                }
                position = new LatLng(place.latitude, place.longitude);
            }
            route.points.add(position);
            route.names.add(place != null ? place.address : position.latitude + "," + position.longitude);
            route.placeNames.add(place != null ? place.name : position.latitude + "," + position.longitude);
        }
        route.id = nextRouteId++;
        byte[] key = new byte[6];
        random.nextBytes(key);
        StringBuilder query = new StringBuilder("key=");
        for (byte b : key) {
            query.append(String.format("%02x", b));
        }
        route.query = query.toString();
        route.polyline = PolyUtil.encode(route.points);
        route.request = new JsonObject();
        for (String field : new String[]{"title", "origin", "destination", "waypoints"}) {
            if (request.has(field)) {
                route.request.add(field, request.get(field));
            }
        }
        routes.put(route.id, route);
        return new Answer(200, routeAnswer(route, eventsNear(route.points)));
    }

    private Answer foreignRoute() {
        return error(400, "FOREIGN_ROUTE", "Trasa vede mimo Českou republiku.");
    }

    private JsonObject routeAnswer(Route route, JsonArray events) {
        double north = -90, south = 90, east = -180, west = 180;
        for (LatLng point : route.points) {
            north = Math.max(north, point.latitude);
            south = Math.min(south, point.latitude);
            east = Math.max(east, point.longitude);
            west = Math.min(west, point.longitude);
        }
        JsonObject bounds = new JsonObject();
        bounds.add("northeast", latLng(north, east));
        bounds.add("southwest", latLng(south, west));
        JsonObject interest = new JsonObject();
        interest.addProperty("id", route.id);
        interest.addProperty("url", apiUrl() + "interest/" + route.id + "?" + route.query);
        interest.addProperty("polyline", route.polyline);
        interest.addProperty("origin", route.placeNames.get(0));
        interest.addProperty("destination", route.placeNames.get(route.placeNames.size() - 1));
        interest.add("bounds", bounds);
        JsonObject answer = route.request.deepCopy();
        answer.add("interest", interest);
        answer.add("google", gson.toJsonTree(route.names));
        answer.add("events", events);
        return answer;
    }

    private JsonObject latLng(double lat, double lng) {
        JsonObject result = new JsonObject();
        result.addProperty("lat", lat);
        result.addProperty("lng", lng);
        return result;
    }

    /**
     * The events of the data file in the feed's form, all of them or those of one road.
     */
    private JsonArray events(Integer road) {
        JsonArray result = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("events")) {
            JsonObject event = element.getAsJsonObject().deepCopy();
            JsonElement eventRoad = event.remove("road");
            if (road != null && (eventRoad == null || eventRoad.isJsonNull() || eventRoad.getAsInt() != road)) {
                continue;
            }
            event.addProperty("timeBegin", timeFromNow(event.remove("beginHours").getAsDouble()));
            event.addProperty("timeEnd", timeFromNow(event.remove("endHours").getAsDouble()));
            result.add(event);
        }
        return result;
    }

    private JsonArray eventsNear(List<LatLng> path) {
        JsonArray result = new JsonArray();
        for (JsonElement event : events(null)) {
            JsonObject position = event.getAsJsonObject().getAsJsonObject("position");
            LatLng latLng = new LatLng(position.get("latitude").getAsDouble(), position.get("longitude").getAsDouble());
            if (PolyUtil.isLocationOnPath(latLng, path, true, NEAR_ROUTE_METERS)) {
                result.add(event);
            }
        }
        return result;
    }

    private Place findPlace(String address) {
        for (Place place : places) {
            if (address.equalsIgnoreCase(place.address) || address.equalsIgnoreCase(place.name)) {
                return place;
            }
        }
        return null;
    }

    private Place nearestPlace(LatLng position) {
        Place nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (Place place : places) {
            double distance = SphericalUtil.computeDistanceBetween(position, new LatLng(place.latitude, place.longitude));
            if (distance < nearestDistance) {
                nearest = place;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    private static String timeFromNow(double hours) {
        Date time = new Date(System.currentTimeMillis() + (long) (hours * 3600_000));
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT).format(time);
    }

    private static String getString(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static String trimSlash(String path) {
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    private JsonObject parseObject(HttpExchange exchange) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonElement element = JsonParser.parseReader(reader);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static JsonElement readResource(String name) throws IOException {
        InputStream stream = TrafficServer.class.getResourceAsStream(name);
        if (stream == null) {
            return null;
        }
        try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        }
    }

    private static Answer error(int code, String status, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("status", status);
        if (message != null) {
            body.addProperty("message", message);
        }
        return new Answer(code, body);
    }

    private static class Answer {
        final int code;
        final JsonObject body;

        Answer(int code, JsonObject body) {
            this.code = code;
            this.body = body;
        }
    }

    private static class Place {
        String name;
        String address;
        String country;
        double latitude;
        double longitude;
    }

    private static class Route {
        long id;
        String query;
        String polyline;
        JsonObject request;
        final List<LatLng> points = new ArrayList<>();
        // for each point: the address of its place, and the place's name
        final List<String> names = new ArrayList<>();
        final List<String> placeNames = new ArrayList<>();
        final Set<String> reported = new HashSet<>();
    }
}
