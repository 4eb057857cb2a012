package jaltenix.css.oracle.ebs.environment;

/**
 * Who an EBS API call runs as: the application user, the responsibility (may be null) and the
 * application short name of the module, used to initialise the database session.
 *
 * @param userName           EBS application user name
 * @param responsibilityName responsibility name, or null for none
 * @param moduleName         application short name for the multi-org initialisation
 */
public record OracleApiSessionContext(String userName, String responsibilityName, String moduleName) {
}
