// Stand-in for a Neo4j server: Neo4j's own database (org.neo4j:neo4j) in a new temporary folder, serving Bolt on
// localhost at the port given as first argument, for CoreGovRemoteImpl to talk to. It holds no logic of the project's.
package neo4jserver;

import org.neo4j.configuration.connectors.BoltConnector;
import org.neo4j.configuration.helpers.SocketAddress;
import org.neo4j.dbms.api.DatabaseManagementService;
import org.neo4j.dbms.api.DatabaseManagementServiceBuilder;

import java.nio.file.Files;

public class Neo4jBoltServer {

    public static DatabaseManagementService start(int port) throws Exception {
        return new DatabaseManagementServiceBuilder(Files.createTempDirectory("neo4j-server"))
                .setConfig(BoltConnector.enabled, true)
                .setConfig(BoltConnector.listen_address, new SocketAddress("localhost", port)).build();
    }

    public static void main(String[] args) throws Exception {
        DatabaseManagementService server = start(Integer.parseInt(args[0]));
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown));
        System.out.println("Neo4j stand-in serving bolt://localhost:" + args[0]);
        Thread.currentThread().join();
    }
}
