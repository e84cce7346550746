/*
 * Runs the queries on a Neo4j server through the Bolt driver, with one session and one write
 * transaction per query, and closes the driver on shutdown.
 */
package fr.belmerix.gind.gov.core.service;

import org.neo4j.driver.AuthTokens;
import org.neo4j.driver.Driver;
import org.neo4j.driver.GraphDatabase;
import org.neo4j.driver.Session;

import java.util.List;
import java.util.Map;

/** The graph in a Neo4j server reached over Bolt: settings neo4j-database-url, -login and -password. */
public class CoreGovRemoteImpl extends AbstractCoreGov {

    private final Driver driver;

    public CoreGovRemoteImpl(Map<String, Object> contextProperties) {
        // A missing setting becomes the text null, because String.valueOf is used.
        driver = GraphDatabase.driver(String.valueOf(contextProperties.get("neo4j-database-url")),
                AuthTokens.basic(String.valueOf(contextProperties.get("neo4j-database-login")),
                        String.valueOf(contextProperties.get("neo4j-database-password"))));
    }

    @Override
    protected List<Map<String, Object>> run(String cypher, Map<String, Object> parameters) {
        try (Session session = driver.session()) {
            // Rows are read into maps inside the transaction, since its result cannot be read
            // after it ends. A managed write transaction may be retried, which runs the query
            // again.
            return session.executeWrite(tx -> tx.run(cypher, parameters).list(row -> row.get(0).asEntity().asMap()));
        }
    }

    @Override
    public void shutdown() {
        driver.close();
    }
}
