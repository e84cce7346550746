/*
 * Base for a service that publishes SOAP endpoints on one CXF bus. start reads host and port from
 * the settings and then calls onInit, where a subclass registers each implementation under its own
 * path. stop shuts the bus down.
 */
package fr.belmerix.gind.commons.utils.ws;

import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.jaxws.EndpointImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class SPIWebServicePrimitives {

    private final Bus bus = BusFactory.newInstance().createBus();
    private final List<String> addresses = new ArrayList<>();
    private String host;
    private String port;

    public abstract void onInit(Map<String, Object> contextProperties);

    public void start(Map<String, Object> contextProperties) throws Exception {
        host = String.valueOf(contextProperties.get("host"));
        port = String.valueOf(contextProperties.get("port"));
        onInit(contextProperties);
    }

    public void registerWSImplementation(String name, Object implementation) {
        String address = "http://" + host + ":" + port + "/" + name;
        new EndpointImpl(bus, implementation).publish(address);
        addresses.add(address);
    }

    public List<String> getAllAddresses() {
        return addresses;
    }

    // Closes every endpoint and its HTTP server, so that the port is free again
    public void stop() throws Exception {
        bus.shutdown(true);
        addresses.clear();
    }
}
