/*
 * Turns generic graph elements into Cypher and back. Each public method builds a query, passes the
 * element's id and flattened properties as parameters to the abstract run, and rebuilds a node or
 * edge from the first row returned, or gives null when no row comes back. Subclasses supply only
 * run and shutdown, so the same queries serve whichever Neo4j they reach. As a SOAP service, the
 * overloaded create and update methods are published under distinct operation names, and shutdown
 * is left out.
 */
package fr.belmerix.gind.gov.core.service;

import fr.belmerix.gind.models.generic.modeler.GenericModelHelper;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGraphElement;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.xml.namespace.QName;

/**
 * Keeps generic nodes and edges in a Neo4j graph: an element is stored with its id as modelNodeId, its type, its roles
 * and each property as property_<name>. The two String arguments that follow an element are kept for the callers.
 */
@WebService(serviceName = "gov_core", targetNamespace = "http://www.emac.gind.fr/gov/core/")
public abstract class AbstractCoreGov {

    // Runs the Cypher and gives the properties of each node or relationship in its first column
    protected abstract List<Map<String, Object>> run(String cypher, Map<String, Object> parameters);

    @WebMethod(exclude = true)
    public abstract void shutdown();

    @WebMethod(operationName = "createNodeAndGet")
    public GJaxbNode createAndGet(GJaxbNode node, String first, String second, String[] labels) {
        return node(run("CREATE (n" + labels(labels) + ") SET n = $props RETURN n", Map.of("props", props(node))));
    }

    public GJaxbNode updateAndGet(GJaxbNode node, String first, String second, String[] labels) {
        String quoted = labels(labels);
        // An empty label array leaves the SET clause out. Setting labels only adds them, so labels
        // the node already has stay.
        String setLabels = quoted.isEmpty() ? "" : " SET n" + quoted;
        // SET n = $props replaces every property, so a property left out of the element is dropped
        // from the node. If no node has the id, no row comes back and null is returned.
        return node(run("MATCH (n {modelNodeId: $id}) SET n = $props" + setLabels + " RETURN n",
                Map.of("id", node.getId(), "props", props(node))));
    }

    @WebMethod(operationName = "createEdgeAndGet")
    public GJaxbEdge createAndGet(GJaxbEdge edge, String sourceId, String targetId, String first, String second) {
        // The local part of the edge type becomes the relationship type. If either endpoint id
        // matches no node, MATCH yields no row, nothing is created and null is returned; one
        // relationship is created for each matched pair.
        return edge(run("MATCH (s {modelNodeId: $source}), (t {modelNodeId: $target}) CREATE (s)-[r"
                + labels(new String[]{edge.getType().getLocalPart()}) + "]->(t) SET r = $props RETURN r",
                Map.of("source", sourceId, "target", targetId, "props", props(edge))));
    }

    @WebMethod(operationName = "updateEdgeAndGet")
    public GJaxbEdge updateAndGet(GJaxbEdge edge, String first, String second) {
        // Like the node update, this replaces every property of the relationship with that id.
        return edge(run("MATCH ()-[r {modelNodeId: $id}]->() SET r = $props RETURN r",
                Map.of("id", edge.getId(), "props", props(edge))));
    }

    public void remove(GJaxbNode node, String first, String second) {
        removeNode(node.getId(), first, second);
    }

    public void removeNode(String id, String first, String second) {
        // DETACH DELETE also removes the node's relationships. An unknown id deletes nothing and
        // raises no error.
        run("MATCH (n {modelNodeId: $id}) DETACH DELETE n", Map.of("id", id));
    }

    public GJaxbNode getNode(String id, String first, String second) {
        return node(run("MATCH (n {modelNodeId: $id}) RETURN n", Map.of("id", id)));
    }

    public GJaxbNode findSingleNode(String cypher, String first, String second) {
        // The query runs as given, with no parameters. Only its first row is read, and its first
        // column must hold a node.
        return node(run(cypher, Map.of()));
    }

    public List<GJaxbNode> findMultipleNodes(String cypher, String first, String second) {
        List<GJaxbNode> nodes = new ArrayList<>();
        // Each row's first column must hold a node, and the nodes keep the order the query returns
        // them in.
        for (Map<String, Object> props : run(cypher, Map.of())) {
            nodes.add(node(props));
        }
        return nodes;
    }

    public GJaxbEdge findSingleEdge(String cypher, String first, String second) {
        return edge(run(cypher, Map.of()));
    }

    // Labels and relationship types cannot be parameters: each is quoted with backticks
    private static String labels(String[] labels) {
        StringBuilder res = new StringBuilder();
        for (String label : labels) {
            // Each backtick is doubled so it stays inside the quotes: the label Team `A` gives
            // :`Team ``A```.
            res.append(":`").append(label.replace("`", "``")).append('`');
        }
        return res.toString();
    }

    private static Map<String, Object> props(GJaxbGraphElement element) {
        Map<String, Object> props = new HashMap<>();
        props.put("modelNodeId", element.getId());
        if (element.getType() != null) {
            // The type is stored as QName.toString(), such as {ns}Local, which QName.valueOf in
            // read parses back.
            props.put("type", element.getType().toString());
        }
        if (element instanceof GJaxbNode) {
            // Only nodes carry roles, and the whole list is stored as one property.
            props.put("role", ((GJaxbNode) element).getRole());
        }
        for (GJaxbProperty property : element.getProperty()) {
            // Null values are skipped, since Neo4j stores no null properties. A property named x
            // is kept under property_x.
            if (property.getValue() != null) {
                props.put("property_" + property.getName(), property.getValue());
            }
        }
        return props;
    }

    private static <T extends GJaxbGraphElement> T read(Map<String, Object> props, T element) {
        // Fills a fresh element from one row of stored properties. Keys other than modelNodeId,
        // type and the property_ ones are ignored here.
        element.setId((String) props.get("modelNodeId"));
        if (props.get("type") != null) {
            element.setType(QName.valueOf((String) props.get("type")));
        }
        props.forEach((key, value) -> {
            if (key.startsWith("property_")) {
                // substring(9) strips the nine letters of property_, so property_color gives
                // color. The property is created when the element lacks it.
                GenericModelHelper.findProperty(key.substring(9), element.getProperty(), true).setValue((String) value);
            }
        });
        return element;
    }

    private static GJaxbNode node(List<Map<String, Object>> found) {
        // Only the first row is used, and an empty result gives null.
        return found.isEmpty() ? null : node(found.get(0));
    }

    private static GJaxbNode node(Map<String, Object> props) {
        GJaxbNode node = read(props, new GJaxbNode());
        Object roles = props.get("role");
        // The role list may come back as an array or as a List, depending on how run reads rows,
        // so both forms are accepted.
        for (Object role : roles instanceof Object[] ? Arrays.asList((Object[]) roles) : (List<?>) roles) {
            node.getRole().add((String) role);
        }
        return node;
    }

    private static GJaxbEdge edge(List<Map<String, Object>> found) {
        // Edges have no roles, so read alone rebuilds them.
        return found.isEmpty() ? null : read(found.get(0), new GJaxbEdge());
    }
}
