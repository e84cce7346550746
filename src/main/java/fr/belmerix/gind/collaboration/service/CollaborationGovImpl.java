/*
 * Exposes a SOAP service that stores collaborations, their users and their knowledge spaces as
 * graph nodes through the shared core service. A user is linked to a collaboration by a
 * hasRightsOn edge that may carry a rights value, and a collaboration is linked to a knowledge
 * space by a contains edge. Write operations look each item up with a Cypher match and create it
 * if absent, then overwrite its properties, so create and update behave the same. Read operations
 * rebuild the collaboration message from these edges. Each web operation logs any exception and
 * rethrows it as that operation's fault type.
 */
package fr.belmerix.gind.collaboration.service;

import fr.belmerix.gind.gov.collaboration_gov.GJaxbCollaboration;
import fr.belmerix.gind.gov.collaboration_gov.GJaxbCreateCollaboration;
import fr.belmerix.gind.gov.collaboration_gov.GJaxbCreateCollaborationResponse;
import fr.belmerix.gind.gov.collaboration_gov.GJaxbFindCollaborationByName;
import fr.belmerix.gind.gov.collaboration_gov.GJaxbFindCollaborationByNameResponse;
import fr.belmerix.gind.gov.collaboration_gov.GJaxbFindCollaborationsByUserEmail;
import fr.belmerix.gind.gov.collaboration_gov.GJaxbFindCollaborationsByUserEmailResponse;
import fr.belmerix.gind.gov.collaboration_gov.GJaxbGetCollaboration;
import fr.belmerix.gind.gov.collaboration_gov.GJaxbGetCollaborationResponse;
import fr.belmerix.gind.gov.collaboration_gov.GJaxbGetCollaborations;
import fr.belmerix.gind.gov.collaboration_gov.GJaxbGetCollaborationsResponse;
import fr.belmerix.gind.gov.collaboration_gov.GJaxbRemoveCollaboration;
import fr.belmerix.gind.gov.collaboration_gov.GJaxbRemoveCollaborationResponse;
import fr.belmerix.gind.gov.collaboration_gov.GJaxbUpdateCollaboration;
import fr.belmerix.gind.gov.collaboration_gov.GJaxbUpdateCollaborationResponse;
import fr.belmerix.gind.gov.core.service.AbstractCoreGov;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.GenericModelHelper;
import fr.gind.emac.gov.collaboration_gov.CollaborationGov;
import fr.gind.emac.gov.collaboration_gov.CreateCollaborationFault;
import fr.gind.emac.gov.collaboration_gov.FindCollaborationByNameFault;
import fr.gind.emac.gov.collaboration_gov.FindCollaborationsByUserEmailFault;
import fr.gind.emac.gov.collaboration_gov.GetCollaborationFault;
import fr.gind.emac.gov.collaboration_gov.GetCollaborationsFault;
import fr.gind.emac.gov.collaboration_gov.RemoveCollaborationFault;
import fr.gind.emac.gov.collaboration_gov.UpdateCollaborationFault;

import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jws.WebService;
import javax.xml.namespace.QName;

@WebService(serviceName = "collaboration_gov", portName = "collaboration_govSOAP", targetNamespace = "http://www.emac.gind.fr/gov/collaboration_gov/", wsdlLocation = "classpath:wsdl/collaboration-gov.wsdl", endpointInterface = "fr.gind.emac.gov.collaboration_gov.CollaborationGov")
public class CollaborationGovImpl implements CollaborationGov {

    /**
     * These names serve both as relationship types in the Cypher text and as edge type QNames, so
     * a change has to keep both uses equal.
     */
    private final static String CONTAINS = "contains";
    private final static String HAS_RIGHTS_ON = "hasRightsOn";
    private static final Logger LOG = Logger.getLogger(CollaborationGovImpl.class.getName());
    /**
     * Supplied by the constructor. Every read and write in this class goes through it.
     */
    private AbstractCoreGov coreGov = null;

    public CollaborationGovImpl(AbstractCoreGov coreGov) {
        this.coreGov = coreGov;
    }

    // Escapes a value for use inside a single-quoted Cypher string literal
    private static String escape(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again. For example O'Neil becomes O\'Neil and a\b becomes a\\b. A null input
        // returns null, which string concatenation writes as the text null inside the quotes.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /***
     * Create collaborations with users and knowledges space in graph database
     * @param collaboration The collaboration object form WS in parameter
     * @return The ID of the collaboration node in database graph
     */
    public String createOrUpdateCollaboration(GJaxbCollaboration collaboration) throws Exception {
        // The name is the lookup key, so a second call with the same name reuses the node. Users
        // and spaces missing from the input are left in place.
        GJaxbNode node = getCollaborationByName(collaboration.getName());
        if (node == null) {
            GJaxbNode newNode = new GJaxbNode();
            newNode.setId("collaboration_" + UUID.randomUUID().toString());
            GenericModelHelper.findProperty("name", newNode.getProperty(), true).setValue(collaboration.getName());
            newNode.setType(QName.valueOf("{http://www.emac.gind.fr/commons}Collaboration"));
            // Both the name and id properties hold the collaboration name. The "collaboration" tag
            // passed next is the word every lookup query here matches as a node label.
            GenericModelHelper.findProperty("id", newNode.getProperty(), true).setValue(collaboration.getName());
            node = coreGov.createAndGet(newNode, null, null, new String[]{"collaboration"});
        } 
        for (GJaxbCollaboration.User user : collaboration.getUser()) {
            createOrUpdateUserToCollaboration(node, collaboration.getName(), user);
        }
        for (GJaxbCollaboration.KnowledgeSpace knowledgeSpace : collaboration.getKnowledgeSpace()) {
            createOrUpdateKnowledgeSpace(node,collaboration.getName(), knowledgeSpace.getName());
        }
        // The returned value is the generated node id, such as collaboration_ followed by a UUID,
        // not the name.
        node = coreGov.updateAndGet(node, null, null, new String[]{});
        return node.getId();
    }

    @Override
    public GJaxbCreateCollaborationResponse createCollaboration(GJaxbCreateCollaboration parameters)
            throws CreateCollaborationFault {
        GJaxbCreateCollaborationResponse res = new GJaxbCreateCollaborationResponse();
        try {
            // Shares the upsert with updateCollaboration, so an existing name is updated instead
            // of rejected.
            res.setId(createOrUpdateCollaboration(parameters.getCollaboration()));
        } catch (Exception e) {
            LOG.log(Level.SEVERE, e.getMessage(), e);
            throw new CreateCollaborationFault(e.getMessage(), e);
        }
        return res;
    }

    @Override
    public GJaxbUpdateCollaborationResponse updateCollaboration(GJaxbUpdateCollaboration parameters)
            throws UpdateCollaborationFault {
        GJaxbUpdateCollaborationResponse res = new GJaxbUpdateCollaborationResponse();
        try {
            // An unknown name creates a new collaboration instead of failing.
            res.setId(createOrUpdateCollaboration(parameters.getCollaboration()));
        } catch (Exception e) {
            LOG.log(Level.SEVERE, e.getMessage(), e);
            throw new UpdateCollaborationFault(e.getMessage(), e);
        }
        return res;
    }

    @Override
    public GJaxbRemoveCollaborationResponse removeCollaboration(GJaxbRemoveCollaboration parameters)
            throws RemoveCollaborationFault {
        GJaxbRemoveCollaborationResponse res = new GJaxbRemoveCollaborationResponse();
        try {
            // Removing an unknown name is a no-op and returns an empty response.
            GJaxbNode node = getCollaborationByName(parameters.getCollaborationName());
            if (node != null) {
                coreGov.remove(node, null, null);
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, e.getMessage(), e);
            throw new RemoveCollaborationFault(e.getMessage(), e);
        }
        return res;
    }

    private GJaxbNode getCollaborationByName(String name) throws Exception {
        // The name is escaped so that a quote inside it cannot end the literal. A null result here
        // means no match, which createOrUpdateCollaboration relies on.
        String request = "Match (n:collaboration { property_name : '" + escape(name) + "'}) return n;";

        return this.coreGov.findSingleNode(request, null, null);
    }

    private List<GJaxbNode> getCollaborations() throws Exception {
        String request = "match (n:collaboration) return n;";
        return this.coreGov.findMultipleNodes(request, null, null);
    }

    public GJaxbNode findUser(String collaborationName, String userEmail) throws Exception {
        // A user is found only through a hasRightsOn edge to the named collaboration. The same
        // email used in two collaborations therefore gives two separate user nodes.
        String request = "match (n1:user { property_email : '" + escape(userEmail) + "'})-[:" + HAS_RIGHTS_ON + "]->(n2:collaboration { property_name : '" + escape(collaborationName) + "' } ) return n1;";
        return coreGov.findSingleNode(request, null, null);
    }

    public GJaxbNode findKnowledgeSpace(String collaborationName, String knowledgeSpaceName) throws Exception {
        // Knowledge spaces are scoped the same way, through the contains edge from the named
        // collaboration.
        String request = "match (n1:collaboration { property_name : '" + escape(collaborationName) + "' } )-[:" + CONTAINS + "]->(n2:knowledgeSpace { property_name : '" + escape(knowledgeSpaceName) + "'}) return n2;";
        return coreGov.findSingleNode(request, null, null);
    }

    public void createOrUpdateUserToCollaboration(GJaxbNode collab, String collaborationName, GJaxbCollaboration.User user) throws Exception {
        GJaxbNode userNode = findUser(collaborationName, user.getEmail());
        if (userNode == null) {
            GJaxbNode newUser = new GJaxbNode();
            newUser.setId("user_" + UUID.randomUUID().toString());
            newUser.setType(QName.valueOf("{http://www.emac.gind.fr/commons}User"));
            newUser.getRole().add("user");
            // New user nodes are tagged with "user" and with the collaboration name.
            userNode = coreGov.createAndGet(newUser, null, null,new String[]{"user",collaborationName});
        } 
            // Email is written on every call. A null first or last name leaves any stored value
            // unchanged.
            GenericModelHelper.findProperty("email", userNode.getProperty(), true).setValue(user.getEmail());
            if (user.getFirstName() != null) {
                GenericModelHelper.findProperty("firstName", userNode.getProperty(), true).setValue(user.getFirstName());
            }
            if (user.getLastName() != null) {
                GenericModelHelper.findProperty("lastName", userNode.getProperty(), true).setValue(user.getLastName());
            }
            userNode = coreGov.updateAndGet(userNode, null, null, new String[]{});
            // This lookup is by node ids, unlike the name-based lookups, so it uses the ids of the
            // nodes just saved.
            GJaxbEdge edge = findRights(userNode.getId(), collab.getId());

            if (edge==null) {
                edge=new GJaxbEdge();
                edge.setId("hasRightsOn_" + UUID.randomUUID().toString());
                edge.setType(new QName(HAS_RIGHTS_ON));

                // A new edge with null rights is created without a value property.
                if (user.getRights() != null) {
                    GenericModelHelper.findProperty("value", edge.getProperty(), true).setValue(user.getRights());
                }
                // The edge runs from the user to the collaboration, matching the direction every
                // query expects.
                coreGov.createAndGet(edge, userNode.getId(), collab.getId(), null, null);
            } else if (user.getRights() != null) {
                GenericModelHelper.findProperty("value", edge.getProperty(), true).setValue(user.getRights());
                coreGov.updateAndGet(edge, null, null);
            }
    }

    private GJaxbEdge findRights(String userId, String collaborationId) throws Exception {
        return coreGov.findSingleEdge("match (n:user { modelNodeId: '" + escape(userId) + "' })-[r:"
                + HAS_RIGHTS_ON + "]->(c:collaboration {modelNodeId: '" + escape(collaborationId)
                + "' }) return r", null, null);
    }

    public void removeUserToCollaboration(String userId) throws Exception {
        // Takes a node id, not an email.
        coreGov.removeNode(userId, null, null);
    }

    public void createOrUpdateKnowledgeSpace(GJaxbNode collab, String collaborationName, String knowledgeSpaceName) throws Exception {
        GJaxbNode node = findKnowledgeSpace(collaborationName, knowledgeSpaceName);
        if (node == null) {
            GJaxbNode nodeToCreate = new GJaxbNode();

            nodeToCreate.setId("knowledgeSpace_" + UUID.randomUUID().toString());
            nodeToCreate.setType(QName.valueOf("{http://www.emac.gind.fr/commons}KnowledgeSpace"));
            // New spaces are tagged with "knowledgeSpace" and the collaboration name.
            node = coreGov.createAndGet(nodeToCreate, null, null,new String[]{"knowledgeSpace",collaborationName});
        } 
            // Name and id are both set to the space name on every call.
            GenericModelHelper.findProperty("name", node.getProperty(), true).setValue(knowledgeSpaceName);
            GenericModelHelper.findProperty("id", node.getProperty(), true).setValue(knowledgeSpaceName);
            node = coreGov.updateAndGet(node, null, null, new String[]{});

            // The edge lookup uses names, while the edge is created below from the two node ids.
            GJaxbEdge edge = coreGov.findSingleEdge("match (c:collaboration { property_name: '" + escape(collaborationName)
                    + "' })-[r:" + CONTAINS + "]->(k:knowledgeSpace { property_name: '"
                    + escape(knowledgeSpaceName) + "' }) return r", null, null);

            // The edge is created only when absent, so repeated calls add no duplicate contains
            // edges.
            if (edge==null) {
                edge=new GJaxbEdge();
                edge.setId("contains_" + UUID.randomUUID().toString());
                edge.setType(new QName(CONTAINS));
                coreGov.createAndGet(edge, collab.getId(), node.getId(), null, null);
            }
            
    }

    public void removeKnowledgeSpace(String knowledgeSpaceId) throws Exception {
        coreGov.removeNode(knowledgeSpaceId, null, null);
    }

    @Override
    public GJaxbGetCollaborationsResponse getCollaborations(GJaxbGetCollaborations parameters)
            throws GetCollaborationsFault {
        GJaxbGetCollaborationsResponse response = new GJaxbGetCollaborationsResponse();
        try {
            // Each node costs several further queries: one for its users, one per user for rights,
            // and one for its knowledge spaces.
            for (GJaxbNode collaboration : getCollaborations()) {
                response.getCollaboration().add(createCollaborationFromNode(collaboration));
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, e.getMessage(), e);
            throw new GetCollaborationsFault(e.getMessage(), e);
        }
        return response;
    }

    @Override
    public GJaxbGetCollaborationResponse getCollaboration(GJaxbGetCollaboration parameters)
            throws GetCollaborationFault {
        GJaxbGetCollaborationResponse response = new GJaxbGetCollaborationResponse();
        try {
            // If getNode returns null, the response holds an empty collaboration, because
            // createCollaborationFromNode skips all filling for null.
            GJaxbNode node = this.coreGov.getNode(parameters.getId(), null, null);
            GJaxbCollaboration collab = createCollaborationFromNode(node);

            response.setCollaboration(collab);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, e.getMessage(), e);
            throw new GetCollaborationFault(e.getMessage(), e);
        }
        return response;
    }

    private GJaxbCollaboration createCollaborationFromNode(GJaxbNode node) throws Exception {
        GJaxbCollaboration collab = new GJaxbCollaboration();
        if (node != null) {
            // The name and email properties are read without a null check, unlike firstName,
            // lastName and the rights value.
            collab.setName(GenericModelHelper.findProperty("name", node.getProperty()).getValue());
            // Users are collected from hasRightsOn edges into this collaboration node, matched by
            // modelNodeId.
            List<GJaxbNode> users = coreGov.findMultipleNodes("match (u:user)-[r:" + HAS_RIGHTS_ON
                    + "]->(c:collaboration {modelNodeId: '" + escape(node.getId()) + "' }) return u;", null, null);
            for (GJaxbNode userNode : users) {
                GJaxbCollaboration.User user = new GJaxbCollaboration.User();
                user.setId(userNode.getId());
                user.setEmail(GenericModelHelper.findProperty("email", userNode.getProperty()).getValue());
                if (GenericModelHelper.findProperty("firstName", userNode.getProperty()) != null) {
                    user.setFirstName(GenericModelHelper.findProperty("firstName", userNode.getProperty()).getValue());
                }
                if (GenericModelHelper.findProperty("lastName", userNode.getProperty()) != null) {
                    user.setLastName(GenericModelHelper.findProperty("lastName", userNode.getProperty()).getValue());
                }
                // Rights are copied only when the edge has a value property. A user added with
                // null rights therefore comes back with none.
                GJaxbEdge rights = findRights(userNode.getId(), node.getId());
                if (rights != null && GenericModelHelper.findProperty("value", rights.getProperty()) != null) {
                    user.setRights(GenericModelHelper.findProperty("value", rights.getProperty()).getValue());
                }
                collab.getUser().add(user);
            }
            List<GJaxbNode> knowledges = coreGov.findMultipleNodes("match (c:collaboration {modelNodeId: '" + escape(node.getId())
                    + "' })-[r:" + CONTAINS + "]->(k:knowledgeSpace) return k", null, null);
            // Only the knowledge space list is null-checked. The user list above is iterated
            // directly.
            if (knowledges != null) {
                for (GJaxbNode knowledgeSpaceNode : knowledges) {
                    GJaxbCollaboration.KnowledgeSpace knowledgeSpace = new GJaxbCollaboration.KnowledgeSpace();
                    knowledgeSpace.setName(GenericModelHelper.findProperty("name", knowledgeSpaceNode.getProperty()).getValue());
                    knowledgeSpace.setId(knowledgeSpaceNode.getId());
                    collab.getKnowledgeSpace().add(knowledgeSpace);
                }
            }
        }
        return collab;
    }


    @Override
    public GJaxbFindCollaborationsByUserEmailResponse findCollaborationsByUserEmail(GJaxbFindCollaborationsByUserEmail parameters) throws FindCollaborationsByUserEmailFault {
        GJaxbFindCollaborationsByUserEmailResponse res = new GJaxbFindCollaborationsByUserEmailResponse();
        try {
            // Returns every collaboration that the email has a hasRightsOn edge to. Each one is
            // expanded in full, in the same way as getCollaborations.
            List<GJaxbNode> collaborations = this.coreGov.findMultipleNodes("Match (n1:user { property_email : '" + escape(parameters.getEmail()) + "'})-[:" + HAS_RIGHTS_ON + "]->(n2:collaboration) return n2;", null, null);
            if (collaborations!=null) {
                for (GJaxbNode collaboration : collaborations) {
                    res.getCollaboration().add(createCollaborationFromNode(collaboration));
                }
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, e.getMessage(), e);
            throw new FindCollaborationsByUserEmailFault(e.getMessage(), e);
        }
        return res;
    }
    @Override
    public GJaxbFindCollaborationByNameResponse findCollaborationByName(GJaxbFindCollaborationByName parameters) throws FindCollaborationByNameFault {
        GJaxbFindCollaborationByNameResponse res = new GJaxbFindCollaborationByNameResponse();
        try {
            // An unknown name returns a response with no collaboration set.
            GJaxbNode n = this.getCollaborationByName(parameters.getName());
            if(n!=null){
                GJaxbGetCollaboration request=new GJaxbGetCollaboration();
                request.setId(n.getId());
                // Goes through getCollaboration by id, which fetches the node again. Its
                // GetCollaborationFault is caught below and rethrown as
                // FindCollaborationByNameFault, so the error is logged twice.
                GJaxbGetCollaborationResponse response = this.getCollaboration(request);
                res.setCollaboration(response.getCollaboration());
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, e.getMessage(), e);
            throw new FindCollaborationByNameFault(e.getMessage(), e);
        }
        return res;
    }

}
