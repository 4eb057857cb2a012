package jaltenix.css.oracle.ebs.migration.impl.api.flexfield;

import jaltenix.css.core.environment.EnvironmentConnectionException;
import jaltenix.css.core.environment.EnvironmentFetchingException;
import jaltenix.css.core.util.CoreUtils;
import jaltenix.css.oracle.ebs.environment.OracleEBSEnvironment;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the display value of a flexfield segment into the value stored for it, through the
 * segment's value set.
 */
public class EbsFlexfieldValueSetResolver {

  private static final FlexLogger LOG = FlexLogger.getLogger(EbsFlexfieldValueSetResolver.class.getName());
  private static final Pattern PROFILE_REFERENCE = Pattern.compile("(?i):\\$PROFILES\\$\\.(\\w+)");
  private static final Pattern LEADING_WHERE = Pattern.compile("(?is)^\\s*WHERE\\s+");
  private static final Pattern LEADING_ORDER_BY = Pattern.compile("(?is)^\\s*ORDER\\s+BY\\b");

  private final OracleEBSEnvironment mEnvironment;
  private final Map<String, Serializable> mTokens;

  /**
   * @param pEnvironment the EBS environment
   * @param pTokens      replacement tokens; {@code :$PROFILES$.NAME} in a where clause takes token NAME
   */
  public EbsFlexfieldValueSetResolver(OracleEBSEnvironment pEnvironment, Map<String, Serializable> pTokens) {
    mEnvironment = pEnvironment;
    mTokens = pTokens;
  }

  /**
   * @return true for the translatable validation types X (independent) and Y (dependent)
   */
  public static boolean requiresTranslatableValueLookup(String pValidationType) {
    return "X".equalsIgnoreCase(pValidationType) || "Y".equalsIgnoreCase(pValidationType);
  }

  /**
   * Resolves a display value through a table-validated value set: the id column (else the value
   * column) of the row whose value column equals the display value.
   *
   * @throws RuntimeException when the value set has no table or no row matches
   */
  public String resolveStoredValue(String pDisplayValue, String pValueSetId)
      throws EnvironmentConnectionException, EnvironmentFetchingException {
    String methodName = "resolveStoredValue";
    List<Map<String, Object>> tables = mEnvironment.fetchDataForSql("""
        SELECT application_table_name, value_column_name, id_column_name, additional_where_clause
        FROM   fnd_flex_validation_tables
        WHERE  flex_value_set_id = ?
        """, pRow -> pRow, CoreUtils.toLong(pValueSetId));
    if (tables.isEmpty()) {
      throw new RuntimeException(String.format("No validation table found for value set [%s]", pValueSetId));
    }
    Map<String, Object> table = tables.get(0);
    String valueColumn = (String) table.get("VALUE_COLUMN_NAME");
    String idColumn = (String) table.get("ID_COLUMN_NAME");
    String storedColumn = FlexCommonUtils.isNotEmpty(idColumn) ? idColumn : valueColumn;

    // The value set's own query runs as an inline view, so its where clause may hold ORDER BY.
    List<Object> params = new ArrayList<>();
    String whereClause = (String) table.get("ADDITIONAL_WHERE_CLAUSE");
    StringBuilder innerSql = new StringBuilder("SELECT ").append(valueColumn).append(" display_value, ")
        .append(storedColumn).append(" stored_value FROM ").append(table.get("APPLICATION_TABLE_NAME"));
    if (FlexCommonUtils.isNotEmpty(whereClause)) {
      Matcher profile = PROFILE_REFERENCE.matcher(LEADING_WHERE.matcher(whereClause).replaceFirst(""));
      StringBuilder condition = new StringBuilder();
      while (profile.find()) {
        params.add(mTokens != null ? mTokens.get(profile.group(1)) : null);
        profile.appendReplacement(condition, "?");
      }
      profile.appendTail(condition);
      // A clause with no condition, such as ORDER BY name, takes no WHERE.
      innerSql.append(LEADING_ORDER_BY.matcher(condition).find() ? " " : " WHERE ").append(condition);
    }
    params.add(pDisplayValue);
    String sql = "SELECT vs.stored_value FROM (" + innerSql + ") vs WHERE vs.display_value = ?";
    LOG.logFiner(methodName, "Value set {0}: {1} {2}", pValueSetId, sql, params);

    List<Object> values = mEnvironment.fetchDataForSql(sql, pRow -> pRow.get("STORED_VALUE"), params.toArray());
    return requireValue(values, pDisplayValue, pValueSetId);
  }

  /**
   * Resolves a display value through a translatable value set: the flex value whose meaning is
   * the display value.
   *
   * @throws RuntimeException when no value matches
   */
  public String resolveTranslatableStoredValue(String pDisplayValue, String pValueSetId)
      throws EnvironmentConnectionException, EnvironmentFetchingException {
    List<Object> values = mEnvironment.fetchDataForSql("""
        SELECT flex_value
        FROM   fnd_flex_values_vl
        WHERE  flex_value_set_id = ?
        AND    flex_value_meaning = ?
        """, pRow -> pRow.get("FLEX_VALUE"), CoreUtils.toLong(pValueSetId), pDisplayValue);
    return requireValue(values, pDisplayValue, pValueSetId);
  }

  private static String requireValue(List<Object> pValues, String pDisplayValue, String pValueSetId) {
    if (pValues.isEmpty() || pValues.get(0) == null) {
      throw new RuntimeException(String.format("Value [%s] not found in value set [%s]", pDisplayValue, pValueSetId));
    }
    Object value = pValues.get(0);
    return value instanceof BigDecimal number ? number.toPlainString() : value.toString();
  }
}
