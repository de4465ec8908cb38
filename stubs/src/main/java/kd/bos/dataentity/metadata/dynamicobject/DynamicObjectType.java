package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * Stand-in for the platform's dynamic entity type: the entity (or entry, or base data) name and the
 * properties known for it. A property maps to its entry row type for entries, to "ref" for references
 * and to "" for plain fields. Properties are learnt from the data and from what is set on objects.
 */
public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final Map<String, Object> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    /** The entry row type of an entry property, made when the property is first met. */
    public DynamicObjectType entryType(String property) {
        Object kind = properties.get(property);
        if (kind instanceof DynamicObjectType) {
            return (DynamicObjectType) kind;
        }
        DynamicObjectType type = new DynamicObjectType(property);
        properties.put(property, type);
        return type;
    }

    public void learn(String property, Object value) {
        if (value instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
            DynamicObjectType rowType = ((kd.bos.dataentity.entity.DynamicObjectCollection) value).getDynamicObjectType();
            Object kind = properties.get(property);
            if (!(kind instanceof DynamicObjectType)) {
                properties.put(property, rowType);
            }
        } else if (value instanceof kd.bos.dataentity.entity.DynamicObject) {
            properties.put(property, "ref");
        } else if (!properties.containsKey(property)) {
            properties.put(property, "");
        }
    }
}
