package jaltenix.css.oracle.ebs.migration.impl.api.flexfield;

import java.util.List;
import java.util.Map;

/**
 * Turns the result of a flexfield Groovy script into one value.
 */
public final class EbsFlexfieldScriptResultConverter {

  private EbsFlexfieldScriptResultConverter() {
  }

  /**
   * Null stays null; a query result (a list of row maps) gives the first value of its first row,
   * for example {@code [{CONTEXT=CM_PACKAGING}]} gives "CM_PACKAGING"; anything else its toString.
   */
  public static String toScalarString(Object pResult) {
    if (pResult == null) {
      return null;
    }
    if (pResult instanceof List<?> rows && !rows.isEmpty() && rows.get(0) instanceof Map<?, ?> row && !row.isEmpty()) {
      Object value = row.values().iterator().next();
      return value != null ? value.toString() : null;
    }
    return pResult.toString();
  }
}
