package jaltenix.css.migration.type;

/**
 * What a step type returns for a processed action detail. It carries nothing yet.
 */
public class ActionDetailResponse {

    /**
     * Creates an empty response.
     */
    public ActionDetailResponse() {
    }
}
