package jaltenix.css.oracle.ebs.migration;

/**
 * Kinds of entity that an EBS responsibility may ask the user to choose on entry.
 */
public enum EbsResponsibilityEntityType {
  /** An inventory organization. */
  InventoryOrganization
}
