/*
 * Looks up a property by name in a list, and can append a new, empty one when none matches.
 */
package fr.belmerix.gind.models.generic.modeler;

import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;

import java.util.List;

public class GenericModelHelper {

    public static GJaxbProperty findProperty(String name, List<GJaxbProperty> properties) {
        return findProperty(name, properties, false);
    }

    public static GJaxbProperty findProperty(String name, List<GJaxbProperty> properties, boolean create) {
        for (GJaxbProperty property : properties) {
            // Returns the first match. The name must not be null, since equals is called on it.
            if (name.equals(property.getName())) {
                return property;
            }
        }
        if (!create) {
            return null;
        }
        GJaxbProperty property = new GJaxbProperty();
        property.setName(name);
        properties.add(property);
        return property;
    }
}
