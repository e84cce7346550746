/*
 * Tests the collaboration service end to end over SOAP. One service, started on a free port before
 * all tests, is shared by the tests that use the gov client, so data from one test stays for the
 * others and assertions filter or use unique names. Two collaborations sharing one email are
 * seeded first. Other tests build their own setups: the console launcher, a service on a Bolt
 * server, and the implementation called directly over an embedded core.
 */
package fr.belmerix.gind.collaboration;

import fr.belmerix.gind.collaboration.launcher.CollaborationLauncher;
import fr.belmerix.gind.collaboration.service.CollaborationGovImpl;
import fr.belmerix.gind.gov.collaboration_gov.*;
import fr.belmerix.gind.gov.core.service.CoreGovEmbeddedImpl;
import fr.gind.emac.gov.collaboration_gov.CollaborationGov;
import neo4jserver.Neo4jBoltServer;
import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.junit.*;
import org.neo4j.dbms.api.DatabaseManagementService;

import java.io.*;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.Assert.*;

public class CollaborationGovWebServiceTest {

    private static int port;
    private static CollaborationGovWebService service;
    private static CollaborationGov gov;

    @BeforeClass
    public static void start() throws Exception {
        port = freePort();
        service = CollaborationGovWebService.create(port);
        gov = client(port);
        create(gov, "Mail one", "mail@example.org");
        create(gov, "Mail two", "mail@example.org");
    }

    // Jobs 2 and 14: create(port) serves every test below, stop() frees its port
    @AfterClass
    public static void stop() throws Exception {
        service.stop();
        // Binding the port again throws if stop left it open.
        new ServerSocket(port).close();
    }

    static int freePort() throws IOException {
        // Port 0 lets the system pick a free port. The socket is closed so that the service can
        // bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static CollaborationGov client(int port) {
        JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
        factory.setServiceClass(CollaborationGov.class);
        factory.setAddress("http://localhost:" + port + "/gov_collaborations");
        return (CollaborationGov) factory.create();
    }

    static GJaxbCollaboration collaboration(String name, String email, String space) {
        GJaxbCollaboration collaboration = new GJaxbCollaboration();
        collaboration.setName(name);
        GJaxbCollaboration.User user = new GJaxbCollaboration.User();
        user.setEmail(email);
        // Every user gets the last name O'Brien and admin rights, and createThenGet checks that
        // the apostrophe comes back unchanged.
        user.setLastName("O'Brien");
        user.setRights("admin");
        collaboration.getUser().add(user);
        GJaxbCollaboration.KnowledgeSpace knowledgeSpace = new GJaxbCollaboration.KnowledgeSpace();
        knowledgeSpace.setName(space);
        collaboration.getKnowledgeSpace().add(knowledgeSpace);
        return collaboration;
    }

    static String create(CollaborationGov gov, String name, String email) throws Exception {
        GJaxbCreateCollaboration request = new GJaxbCreateCollaboration();
        request.setCollaboration(collaboration(name, email, "Notes"));
        return gov.createCollaboration(request).getId();
    }

    static GJaxbCollaboration get(CollaborationGov gov, String id) throws Exception {
        GJaxbGetCollaboration request = new GJaxbGetCollaboration();
        request.setId(id);
        return gov.getCollaboration(request).getCollaboration();
    }

    static GJaxbCollaboration findByName(String name) throws Exception {
        GJaxbFindCollaborationByName request = new GJaxbFindCollaborationByName();
        request.setName(name);
        return gov.findCollaborationByName(request).getCollaboration();
    }

    @Test
    public void launcherServesPromptUntilQuit() throws Exception {
        int launcherPort = freePort();
        // The settings choose the embedded database, so the launcher needs no server.
        Path settings = Files.writeString(Files.createTempFile("collab-gov", ".properties"), "host=localhost\nport=" + launcherPort + "\nneo4j-database-embedded=true\n");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // info prints the info text after a prompt, help is an unknown command that prints the
        // command list, and quit ends the loop.
        System.setIn(new ByteArrayInputStream("info\nhelp\nquit\n".getBytes()));
        System.setOut(new PrintStream(printed, true));
        try {
            CollaborationLauncher.main(new String[]{settings.toString()});
        } finally {
            // Standard output is restored even if the launcher throws.
            System.setOut(out);
        }
        String text = printed.toString();
        // The prompt is printed without a newline, so each answer follows it on the same line:
        // collab-gov> Collaboration Gov comes from info, and collab-gov> Commands: info comes from
        // help.
        assertTrue(text, text.contains(launcherPort + "/gov_core\n") && text.contains("services exposed: 2")
                && text.contains("collab-gov> Collaboration Gov") && text.contains("collab-gov> Commands: info"));
        // Binding the launcher's port again fails if it was not freed on quit.
        new ServerSocket(launcherPort).close();
    }

    @Test
    public void remoteNeo4jKeepsTheCollaboration() throws Exception {
        int boltPort = freePort();
        int otherPort = freePort();
        DatabaseManagementService server = Neo4jBoltServer.start(boltPort);
        CollaborationGovWebService remote = new CollaborationGovWebService();
        try {
            // With embedded set to false, the service is pointed at the Bolt server just started.
            remote.start(Map.of("host", "localhost", "port", otherPort, "neo4j-database-embedded", "false",
                    "neo4j-database-url", "bolt://localhost:" + boltPort, "neo4j-database-login", "neo4j",
                    "neo4j-database-password", "secret"));
            CollaborationGov remoteGov = client(otherPort);
            String id = create(remoteGov, "Remote lab", "rem@example.org");
            // Creating the same collaboration twice gives back the same id.
            assertEquals(id, create(remoteGov, "Remote lab", "rem@example.org"));
            GJaxbCollaboration read = get(remoteGov, id);
            // A single knowledge space shows that the second create did not add Notes again.
            assertEquals("Remote lab admin 1", read.getName() + " " + read.getUser().get(0).getRights() + " "
                    + read.getKnowledgeSpace().size());
        } finally {
            // The service is stopped before the database server it uses.
            remote.stop();
            server.shutdown();
        }
    }

    @Test
    public void settingsWithoutEmbeddedAreRefused() {
        Exception e = assertThrows(Exception.class,
                () -> new CollaborationGovWebService().start(Map.of("host", "localhost", "port", 1)));
        // The expected message is read from the exception's cause, not from the exception itself.
        assertEquals("neo4j-database-embedded properties cannot be null!!!", e.getCause().getMessage());
    }

    @Test
    public void createThenGetGivesEverythingBack() throws Exception {
        String id = create(gov, "O'Brien lab", "ann@example.org");
        GJaxbCollaboration read = get(gov, id);
        GJaxbCollaboration.User user = read.getUser().get(0);
        assertEquals("O'Brien lab ann@example.org O'Brien admin Notes", read.getName() + " " + user.getEmail() + " "
                + user.getLastName() + " " + user.getRights() + " " + read.getKnowledgeSpace().get(0).getName());
        // User ids carry the user_ prefix; knowledge space ids are only checked to be set.
        assertTrue(user.getId().startsWith("user_") && read.getKnowledgeSpace().get(0).getId() != null);
        // An unknown id still gives a collaboration, only with no name.
        assertNull(get(gov, "no such id").getName());
    }

    @Test
    public void updateAddsToTheSameCollaboration() throws Exception {
        String id = create(gov, "Team `A`", "first@example.org");
        GJaxbUpdateCollaboration request = new GJaxbUpdateCollaboration();
        // The update names the same collaboration, adds a second user and a Plans space, and
        // repeats the first user with reader rights.
        request.setCollaboration(collaboration("Team `A`", "second@example.org", "Plans"));
        request.getCollaboration().getUser().addAll(collaboration("", "first@example.org", "").getUser());
        request.getCollaboration().getUser().get(1).setRights("reader");
        // The update returns the id of the existing collaboration.
        assertEquals(id, gov.updateCollaboration(request).getId());
        GJaxbCollaboration read = get(gov, id);
        // The first user is not duplicated, so there are two users, one of them now a reader, and
        // two spaces, Notes and Plans.
        assertEquals(2, read.getUser().size());
        assertTrue(read.getUser().stream().anyMatch(user -> "reader".equals(user.getRights())));
        assertEquals(2, read.getKnowledgeSpace().size());
    }

    @Test
    public void getCollaborationsGivesAll() throws Exception {
        // Other tests add collaborations to the shared service, so only the two seeded Mail names
        // are counted.
        assertEquals(2, gov.getCollaborations(new GJaxbGetCollaborations()).getCollaboration().stream()
                .filter(collaboration -> collaboration.getName().startsWith("Mail ")).count());
    }

    @Test
    public void findByNameGivesThatCollaborationOrNothing() throws Exception {
        create(gov, "Find me", "find@example.org");
        assertEquals("find@example.org", findByName("Find me").getUser().get(0).getEmail());
        // A name that matches nothing gives null.
        assertNull(findByName("Nobody's"));
    }

    @Test
    public void findByUserEmailGivesTheUsersCollaborations() throws Exception {
        GJaxbFindCollaborationsByUserEmail request = new GJaxbFindCollaborationsByUserEmail();
        request.setEmail("mail@example.org");
        assertEquals(2, gov.findCollaborationsByUserEmail(request).getCollaboration().size());
    }

    @Test
    public void removeCollaborationByName() throws Exception {
        create(gov, "Gone lab", "gone@example.org");
        GJaxbRemoveCollaboration request = new GJaxbRemoveCollaboration();
        request.setCollaborationName("Gone lab");
        gov.removeCollaboration(request);
        assertNull(findByName("Gone lab"));
        // Removing a name that is already gone must not throw.
        gov.removeCollaboration(request);
    }

    @Test
    public void coreIsPublishedAsSoap() throws Exception {
        // The core service is published on the same port, and its WSDL lists the operation names.
        String wsdl = new String(new URL("http://localhost:" + port + "/gov_core?wsdl").openStream().readAllBytes());
        for (String operation : ("createNodeAndGet updateAndGet createEdgeAndGet remove removeNode getNode findSingleNode"
                + " findMultipleNodes findSingleEdge").split(" ")) {
            // The overloaded methods appear under their own names, createNodeAndGet and
            // createEdgeAndGet.
            assertTrue(operation, wsdl.contains("operation name=\"" + operation + "\""));
        }
        // shutdown is excluded from the published operations.
        assertFalse(wsdl.contains("shutdown"));
    }

    @Test
    public void removeUserAndKnowledgeSpaceDeleteTheirNodes() throws Exception {
        // An empty settings map gives the core a new temporary database, separate from the shared
        // service.
        CoreGovEmbeddedImpl core = new CoreGovEmbeddedImpl(Map.of());
        try {
            CollaborationGovImpl impl = new CollaborationGovImpl(core);
            GJaxbGetCollaboration request = new GJaxbGetCollaboration();
            request.setId(impl.createOrUpdateCollaboration(collaboration("Java lab", "java@example.org", "Notes")));
            GJaxbCollaboration read = impl.getCollaboration(request).getCollaboration();
            // The implementation is called directly, with no SOAP in between.
            impl.removeUserToCollaboration(read.getUser().get(0).getId());
            impl.removeKnowledgeSpace(read.getKnowledgeSpace().get(0).getId());
            read = impl.getCollaboration(request).getCollaboration();
            assertTrue(read.getUser().isEmpty() && read.getKnowledgeSpace().isEmpty());
        } finally {
            // Closing the core in finally shuts its database down even when an assertion fails.
            core.shutdown();
        }
    }
}
