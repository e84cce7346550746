/*
 * Starts the governance web service that publishes the core graph service and the collaboration
 * service built on top of it. onInit reads the context properties to choose an embedded or remote
 * core, then wraps that core in the collaboration service. stop closes the core before the base
 * server stops. create builds a local instance on a given port that always uses the embedded
 * database.
 */
package fr.belmerix.gind.collaboration;

import fr.belmerix.gind.collaboration.service.CollaborationGovImpl;
import fr.belmerix.gind.commons.utils.lang.UncheckedException;
import fr.belmerix.gind.commons.utils.ws.SPIWebServicePrimitives;
import fr.belmerix.gind.gov.core.service.AbstractCoreGov;
import fr.belmerix.gind.gov.core.service.CoreGovEmbeddedImpl;
import fr.belmerix.gind.gov.core.service.CoreGovRemoteImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class CollaborationGovWebService extends SPIWebServicePrimitives {
    private static final Logger LOG = Logger.getLogger(CollaborationGovWebService.class.getName());

    /**
     * Set in onInit and shared with collaborationGov, so both registered endpoints use the same
     * graph store.
     */
    private AbstractCoreGov coreGov = null;
    private CollaborationGovImpl collaborationGov = null;

    public void onInit(Map<String, Object> contextProperties) {
        try {
            // The key must be present. Its value is turned into text and passed to
            // Boolean.valueOf, so only "true" in any letter case selects the embedded core and
            // every other value selects the remote one.
            if (contextProperties.get("neo4j-database-embedded") == null) {
                throw new RuntimeException("neo4j-database-embedded properties cannot be null!!!");
            }
            if (Boolean.valueOf(contextProperties.get("neo4j-database-embedded") + "")) {
                coreGov = new CoreGovEmbeddedImpl(contextProperties);
            } else {
                coreGov = new CoreGovRemoteImpl(contextProperties);
            }
            collaborationGov = new CollaborationGovImpl(coreGov);
            // First the core services
            registerWSImplementation("gov_core", coreGov);
            registerWSImplementation("gov_collaborations", collaborationGov);
        } catch (Exception e) {
            // Any failure during setup, including the missing-key check above, is wrapped and
            // rethrown unchecked.
            throw new UncheckedException(e);
        }
    }

    @Override
    public void stop() throws Exception {
        // Shuts down the core graph store first. onInit must have run, because coreGov is only
        // assigned there.
        coreGov.shutdown();
        super.stop();
    }

    public static CollaborationGovWebService create(int port) throws Exception {
        CollaborationGovWebService collabGovServer = new CollaborationGovWebService();
        collabGovServer.start(new HashMap<String, Object>() {{
            put("host", "localhost");
            put("port", port);
            put("neo4j-database-embedded", true);
        }});
        return collabGovServer;
    }
}
