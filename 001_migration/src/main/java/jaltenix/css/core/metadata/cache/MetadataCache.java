package jaltenix.css.core.metadata.cache;

/**
 * Cache of the metadata of a run. It is handed to the Groovy binding factories; no lookups are
 * made through it yet.
 */
public class MetadataCache {

    /**
     * Creates an empty cache.
     */
    public MetadataCache() {
    }
}
