package stubs;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import org.bson.Document;

/**
 * Stand-ins for the servers the service talks to, for runs and tests on one machine:
 * MongoDB (mongo-java-server, in memory) and the platform's other services ({@link PlatformStub}).
 * Usage: StubServers [data.json] [mongo port, 27017] [http port, 8090]; the data file maps each
 * collection name to its documents (ObjectIds in MongoDB extended JSON).
 */
public class StubServers {
    public static final String DATABASE = "soltadex";

    /**
     * The memory backend keeps nothing once the process ends, unlike a MongoDB server, which
     * stores data on disk.
     */
    public final MongoServer mongo_server = new MongoServer(new MemoryBackend());
    public final MongoDatabase database;
    public final PlatformStub platform;

    /** Starts both on 127.0.0.1; a port 0 takes a free one. */
    public StubServers(int mongo_port, int http_port) throws Exception {
        mongo_server.bind("127.0.0.1", mongo_port);
        database = new MongoClient("127.0.0.1", getMongoPort()).getDatabase(DATABASE);
        platform = new PlatformStub(database, http_port);
    }

    public int getMongoPort() {
        return mongo_server.getLocalAddress().getPort();
    }

    /** Inserts the documents of a JSON file: collection name -> documents. */
    @SuppressWarnings("unchecked")
    public void load(String file) throws Exception {
        Document data = Document.parse(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        for (Map.Entry<String, Object> collection : data.entrySet()) {
            database.getCollection(collection.getKey()).insertMany((List<Document>) collection.getValue());
        }
    }

    public static void main(String[] args) throws Exception {
        StubServers servers = new StubServers(args.length > 1 ? Integer.parseInt(args[1]) : 27017,
                args.length > 2 ? Integer.parseInt(args[2]) : 8090);
        if (args.length > 0 && !args[0].isEmpty()) {
            servers.load(args[0]);
        }
        System.out.println("MongoDB stand-in on 127.0.0.1:" + servers.getMongoPort() + ", database " + DATABASE
                + "; platform stand-in on http://127.0.0.1:" + servers.platform.getPort());
        Thread.currentThread().join();
    }
}
