/*
 * Abstract base for domain entities; each subclass must render itself as a raw Map.
 */
package jalvotor.sateiapp.domain.entity;

import java.util.Map;

abstract public class Entity {
    abstract public Map toMap();
}
