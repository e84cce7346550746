/*
 * Command-line launcher that runs the collaboration governance service under the shared launcher
 * framework. startRunner builds a fresh service from the launcher Configuration and keeps a copy
 * of its properties. getInfo reports the exposed addresses and that copied configuration, and
 * stopRunner stops the running service.
 */
package fr.belmerix.gind.collaboration.launcher;

import fr.belmerix.gind.collaboration.CollaborationGovWebService;
import fr.belmerix.gind.launcher.AbstractLauncher;
import fr.belmerix.gind.launcher.Configuration;

import java.util.HashMap;
import java.util.Map;

public class CollaborationLauncher extends AbstractLauncher {

    /**
     * Assigned only in startRunner, so getInfo and stopRunner need startRunner to have run first.
     */
    private CollaborationGovWebService collabGov = null;
    /**
     * Holds the properties of the latest start. getInfo prints it, and the same map is handed to
     * the service's start call.
     */
    private Map<String, Object> map = new HashMap<>();

    public static void main(String[] args) throws Exception {
        new CollaborationLauncher().run(args);
    }

    @Override
    public String getInfo() {
        StringBuffer res = new StringBuffer();
        res.append("Collaboration Gov Service.\n");
        // Reads the address list twice, once for the count and again for the loop below.
        res.append("Number of services exposed: " + collabGov.getAllAddresses().size() + "\n");
        res.append("\nList of services:\n");
        for (String address : collabGov.getAllAddresses()) {
            res.append("\t- " + address + "\n");
        }
        // The configuration section is left out when the last start had no properties.
        if (!map.isEmpty()) {
            res.append("\nConfiguration:\n");
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                res.append("\t" + entry.getKey() + " = " + entry.getValue() + "\n");
            }
        }
        return res.toString();
    }

    @Override
    public String getName() {
        return "Collaboration Gov Service";
    }

    @Override
    public String getPromptName() {
        return "collab-gov";
    }

    @Override
    public void startRunner(Configuration conf) throws Exception {
        collabGov = new CollaborationGovWebService();
        // Clearing first keeps keys from an earlier start out of a restart.
        map.clear();
        map.putAll(conf.getProperties());
        collabGov.start(map);
    }

    @Override
    public void stopRunner() throws Exception {
        collabGov.stop();
    }
}
