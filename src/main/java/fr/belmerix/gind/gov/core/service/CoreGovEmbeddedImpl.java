/*
 * Runs the queries in an embedded Neo4j database opened in the constructor, with one transaction
 * per query, and reads each row's first column as a node or relationship. shutdown closes the
 * whole database manager.
 */
package fr.belmerix.gind.gov.core.service;

import org.neo4j.configuration.GraphDatabaseSettings;
import org.neo4j.dbms.api.DatabaseManagementService;
import org.neo4j.dbms.api.DatabaseManagementServiceBuilder;
import org.neo4j.graphdb.Entity;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Result;
import org.neo4j.graphdb.Transaction;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The graph in an embedded Neo4j, in the folder of setting neo4j-database-path (else a new temporary one). */
public class CoreGovEmbeddedImpl extends AbstractCoreGov {

    private final DatabaseManagementService management;
    private final GraphDatabaseService db;

    public CoreGovEmbeddedImpl(Map<String, Object> contextProperties) throws Exception {
        Object path = contextProperties.get("neo4j-database-path");
        // A relative path is resolved against the working directory. Without the setting, each
        // instance gets a new, empty temporary folder.
        management = new DatabaseManagementServiceBuilder(path == null ? Files.createTempDirectory("neo4j")
                : Path.of(path.toString()).toAbsolutePath()).build();
        db = management.database(GraphDatabaseSettings.DEFAULT_DATABASE_NAME);
    }

    @Override
    protected List<Map<String, Object>> run(String cypher, Map<String, Object> parameters) {
        // Resources close in reverse order, so the result is closed before the transaction.
        try (Transaction tx = db.beginTx(); Result result = tx.execute(cypher, parameters)) {
            List<Map<String, Object>> found = new ArrayList<>();
            while (result.hasNext()) {
                // The first column must be a node or relationship, or the cast fails.
                found.add(((Entity) result.next().get(result.columns().get(0))).getAllProperties());
            }
            // Without this commit, closing the transaction would roll back the writes.
            tx.commit();
            return found;
        }
    }

    @Override
    public void shutdown() {
        management.shutdown();
    }
}
