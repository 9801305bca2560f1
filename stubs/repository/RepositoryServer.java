// Stand-in for the map repository server that the sketch talks to, written for this sketch:
// it answers the requests CMap3D sends, building each answer from repository.txt and the request.
package repository;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves /repositories.xml, each repository's /ID/data?action=... requests and its /ID/feature?acc=... pages
 * on a loopback port: by default the one that config.properties names.
 * Start: java -cp target/classes repository.RepositoryServer [port]
 */
public class RepositoryServer {

    record Feature(String acc, String name, String type, String start, String stop, String mapAcc) {
    }

    record GeneticMap(String acc, String name, String start, String stop, String units, List<Feature> features) {
    }

    record MapSet(String acc, List<GeneticMap> maps) {
    }

    record Species(String acc, String name, List<MapSet> mapSets) {
    }

    record Repository(String id, String[] fields, List<Species> species, Map<String, GeneticMap> maps,
            Map<String, Feature> features, List<String[]> correspondences) {
    }

    private final List<String> rangedTypes = new ArrayList<String>();
    private final Map<String, Repository> repositories = new LinkedHashMap<String, Repository>();
    private final HttpServer server;

    public RepositoryServer(int port) throws IOException {
        readData();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port;
        if (args.length > 0) {
            port = Integer.parseInt(args[0]);
        } else {
            Properties config = new Properties();
            try (InputStream in = RepositoryServer.class.getResourceAsStream("/data/config.properties")) {
                config.load(in);
            }
            port = new URL(config.getProperty("repos.master.url")).getPort();
        }
        RepositoryServer server = new RepositoryServer(port);
        System.out.println("Stand-in repository server: http://localhost:" + server.port() + "/repositories.xml");
    }

    private void readData() throws IOException {
        Repository repository = null;
        Species species = null;
        MapSet mapSet = null;
        GeneticMap map = null;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                RepositoryServer.class.getResourceAsStream("repository.txt"), StandardCharsets.UTF_8))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                String[] f = line.split("\\|");
                switch (f[0]) {
                    case "ranged" -> rangedTypes.add(f[1]);
                    case "repository" -> {
                        repository = new Repository(f[1], f, new ArrayList<>(), new HashMap<>(), new HashMap<>(), new ArrayList<>());
                        repositories.put(f[1], repository);
                    }
                    case "species" -> repository.species().add(species = new Species(f[1], f[2], new ArrayList<>()));
                    case "mapset" -> species.mapSets().add(mapSet = new MapSet(f[1], new ArrayList<>()));
                    case "map" -> {
                        map = new GeneticMap(f[1], f[2], f[3], f[4], f[5], new ArrayList<>());
                        mapSet.maps().add(map);
                        repository.maps().put(map.acc(), map);
                    }
                    case "feature" -> {
                        Feature feature = new Feature(f[1], f[2], f[3], f[4], f[5], map.acc());
                        map.features().add(feature);
                        repository.features().put(feature.acc(), feature);
                    }
                    case "correspondence" -> repository.correspondences().add(new String[] {f[1], f[2]});
                    default -> {
                    }
                }
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String query = exchange.getRequestURI().getQuery();
        Map<String, String> params = new LinkedHashMap<String, String>();
        for (String param : (query == null ? "" : query).split(";")) {
            int equals = param.indexOf('=');
            if (equals > 0) {
                params.put(param.substring(0, equals), param.substring(equals + 1));
            }
        }
        String answer;
        if (path.length == 2 && path[1].equals("repositories.xml")) {
            answer = repositoryListing();
        } else if (path.length == 3 && repositories.containsKey(path[1]) && path[2].equals("data")) {
            answer = data(repositories.get(path[1]), params);
        } else if (path.length == 3 && repositories.containsKey(path[1]) && path[2].equals("feature")) {
            Repository repository = repositories.get(path[1]);
            answer = featurePage(repository, repository.features().get(params.get("acc")));
        } else {
            answer = null;
        }
        byte[] body = (answer == null ? "Not found: " + exchange.getRequestURI() : answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer != null && answer.startsWith("<") ? "text/xml" : "text/plain");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String repositoryListing() {
        StringBuilder xml = new StringBuilder("<repository_listing>");
        for (Repository repository : repositories.values()) {
            String[] f = repository.fields();
            String base = "http://localhost:" + port() + "/" + repository.id();
            xml.append("<repository shortname=\"").append(escape(f[2].replace(' ', '~'))).append("\">")
                .append(element("name", f[3])).append(element("website", f[4]))
                .append(element("description", f[5])).append(element("url", base + "/data"))
                .append(element("feature_link", base + "/feature?acc="))
                .append("</repository>");
        }
        return xml.append("</repository_listing>").toString();
    }

    /** The answer to one ?action=... request, or null for an unknown action or accession. */
    private String data(Repository repository, Map<String, String> params) {
        StringBuilder xml = new StringBuilder();
        switch (String.valueOf(params.get("action"))) {
            case "get_species" -> {
                xml.append("<species_listing>");
                for (Species species : repository.species()) {
                    xml.append("<species acc=\"").append(escape(species.acc())).append("\">")
                        .append(element("species_name", species.name())).append("</species>");
                }
                xml.append("</species_listing>");
            }
            case "get_map_sets" -> {
                Species species = repository.species().stream()
                    .filter(s -> s.acc().equals(params.get("species_acc"))).findFirst().orElse(null);
                if (species == null) {
                    return null;
                }
                xml.append("<map_set_listing>");
                for (MapSet mapSet : species.mapSets()) {
                    xml.append(element("map_set", mapSet.acc()));
                }
                xml.append("</map_set_listing>");
            }
            case "get_maps" -> {
                MapSet mapSet = repository.species().stream().flatMap(s -> s.mapSets().stream())
                    .filter(s -> s.acc().equals(params.get("map_set_acc"))).findFirst().orElse(null);
                if (mapSet == null) {
                    return null;
                }
                xml.append("<map_listing>");
                for (GeneticMap map : mapSet.maps()) {
                    if (!params.entrySet().stream().anyMatch(p -> p.getKey().startsWith("ref") && p.getValue().equals(map.acc()))) {
                        xml.append("<map acc=\"").append(escape(map.acc())).append("\"/>");
                    }
                }
                xml.append("</map_listing>");
            }
            case "get_map_data" -> {
                List<GeneticMap> maps = new ArrayList<GeneticMap>();
                for (int i = 0; params.containsKey("map_acc" + i); i++) {
                    GeneticMap map = repository.maps().get(params.get("map_acc" + i));
                    if (map == null) {
                        return null;
                    }
                    maps.add(map);
                }
                return mapData(repository, maps);
            }
            default -> {
                return null;
            }
        }
        return xml.toString();
    }

    private String mapData(Repository repository, List<GeneticMap> maps) {
        LinkedHashSet<String> types = new LinkedHashSet<String>();
        StringBuilder mapsXml = new StringBuilder("<maps>");
        for (GeneticMap map : maps) {
            LinkedHashMap<String, List<Feature>> ranged = new LinkedHashMap<String, List<Feature>>();
            LinkedHashMap<String, List<Feature>> singular = new LinkedHashMap<String, List<Feature>>();
            for (Feature feature : map.features()) {
                types.add(feature.type());
                (rangedTypes.contains(feature.type()) ? ranged : singular)
                    .computeIfAbsent(feature.type(), t -> new ArrayList<Feature>()).add(feature);
            }
            mapsXml.append("<map map_acc=\"").append(escape(map.acc())).append("\" map_start=\"").append(map.start())
                .append("\" map_stop=\"").append(map.stop()).append("\" map_units=\"").append(escape(map.units())).append("\">")
                .append("<map_details>").append(element("map_name", map.name())).append("</map_details>")
                .append(featuresByType("ranged_features", ranged)).append(featuresByType("singular_features", singular))
                .append("</map>");
        }
        StringBuilder xml = new StringBuilder("<cmap3d><types>");
        for (String type : types) {
            xml.append("<type value=\"").append(escape(type)).append("\"/>");
        }
        xml.append("</types>").append(mapsXml).append("</maps><correspondences>");
        for (String[] pair : repository.correspondences()) {
            GeneticMap map1 = repository.maps().get(repository.features().get(pair[0]).mapAcc());
            GeneticMap map2 = repository.maps().get(repository.features().get(pair[1]).mapAcc());
            if (map1 != map2 && maps.contains(map1) && maps.contains(map2)) {
                xml.append("<correspondence map_acc1=\"").append(escape(map1.acc())).append("\" map_acc2=\"")
                    .append(escape(map2.acc())).append("\" feature_acc1=\"").append(escape(pair[0]))
                    .append("\" feature_acc2=\"").append(escape(pair[1])).append("\"/>");
            }
        }
        return xml.append("</correspondences></cmap3d>").toString();
    }

    /** One child per feature type, ranged features in order of start. */
    private String featuresByType(String name, Map<String, List<Feature>> byType) {
        StringBuilder xml = new StringBuilder("<" + name + ">");
        for (Map.Entry<String, List<Feature>> type : byType.entrySet()) {
            xml.append("<feature_type type=\"").append(escape(type.getKey())).append("\">");
            type.getValue().stream().sorted(Comparator.comparing(f -> Float.parseFloat(f.start()))).forEach(feature ->
                xml.append("<feature feature_acc=\"").append(escape(feature.acc()))
                    .append("\" feature_name=\"").append(escape(feature.name().replace(' ', '~')))
                    .append("\" feature_start=\"").append(feature.start())
                    .append("\" feature_stop=\"").append(feature.stop()).append("\"/>"));
            xml.append("</feature_type>");
        }
        return xml.append("</" + name + ">").toString();
    }

    private String featurePage(Repository repository, Feature feature) {
        if (feature == null) {
            return null;
        }
        GeneticMap map = repository.maps().get(feature.mapAcc());
        return "Feature " + feature.name() + " (" + feature.acc() + ")\nType: " + feature.type()
            + "\nMap: " + map.name() + " (" + map.acc() + ")\nPosition: "
            + (feature.start().equals(feature.stop()) ? feature.start() : feature.start() + " - " + feature.stop())
            + " " + map.units() + "\n";
    }

    private static String element(String name, String text) {
        return "<" + name + ">" + escape(text) + "</" + name + ">";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
