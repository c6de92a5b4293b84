// Stand-in for a MongoDB server, for runs by hand (see README.md).
package standin;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.MongoClient;
import com.mongodb.util.JSON;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for a MongoDB server, for runs by hand: starts mongo-java-server in memory on
 * localhost and loads documents into it, then serves until it is stopped.
 * Arguments: PORT [DATABASE COLLECTION FILE]..., FILE holding one JSON document per line
 * (extended JSON such as {"$date": "2024-01-15T09:30:00Z"} is understood).
 */
public class MongoServerLauncher {

    public static void main(String[] args) throws Exception {
        MongoServer server = new MongoServer(new MemoryBackend());
        int port = Integer.parseInt(args[0]);
        server.bind("localhost", port);
        try (MongoClient client = new MongoClient("localhost", port)) {
            for (int i = 1; i + 2 < args.length; i += 3) {
                DBCollection collection = client.getDB(args[i]).getCollection(args[i + 1]);
                for (String line : Files.readAllLines(Paths.get(args[i + 2]), StandardCharsets.UTF_8)) {
                    if (!line.trim().isEmpty()) {
                        collection.insert((BasicDBObject) JSON.parse(line));
                    }
                }
                System.out.println(collection.count() + " documents in " + args[i] + "." + args[i + 1]);
            }
        }
        System.out.println("MongoDB stand-in listening on localhost:" + port);
        Thread.currentThread().join();
    }
}
