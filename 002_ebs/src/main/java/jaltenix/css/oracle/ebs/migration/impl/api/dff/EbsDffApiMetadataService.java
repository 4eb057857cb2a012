/*
 * Queries the Oracle EBS flexfield dictionary views through the environment's SQL fetch to answer
 * questions about one descriptive flexfield: whether a text is one of its segment prompts, which
 * context code a name or code maps to, which enabled segments apply to a context, and its summary
 * metadata. Each query is built by formatting escaped strings into an SQL text block, and each
 * returned row is mapped by a lambda. Summary metadata is memoized per flexfield name in a map
 * owned by the instance, while every other lookup queries the database on each call. The segment
 * query and its context filter both depend on the shared global context code constant.
 */
package jaltenix.css.oracle.ebs.migration.impl.api.dff;

import jaltenix.css.core.environment.EnvironmentConnectionException;
import jaltenix.css.core.environment.EnvironmentFetchingException;
import jaltenix.css.core.util.CoreUtils;
import jaltenix.css.oracle.ebs.environment.OracleEBSEnvironment;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads descriptive flexfield prompts, contexts and segment metadata from Oracle EBS.
 *
 */
public class EbsDffApiMetadataService {

  private static final FlexLogger LOG = FlexLogger.getLogger(EbsDffApiMetadataService.class.getName());

  /**
   * Every query in this class runs through this environment's fetchDataForSql.
   */
  private final OracleEBSEnvironment mEnvironment;
  /**
   * Cached per flexfield name for the life of this service. A failed load throws and caches
   * nothing, so a later lookup tries again.
   */
  private final Map<String, EbsDffApiMetadata> mMetadataCache = new HashMap<>();

  /**
   * @param pEnvironment Oracle EBS environment.
   */
  public EbsDffApiMetadataService(final OracleEBSEnvironment pEnvironment) {
    mEnvironment = pEnvironment;
  }

  /**
   * @param pFlexfieldName Descriptive flexfield name.
   *
   * @return Descriptive flexfield metadata.
   */
  public EbsDffApiMetadata getMetadata(final String pFlexfieldName) {
    // The first request for a name runs loadMetadata; if that throws, put is never reached and the
    // exception reaches the caller unchanged.
    if (!mMetadataCache.containsKey(pFlexfieldName)) {
      mMetadataCache.put(pFlexfieldName, loadMetadata(pFlexfieldName));
    }
    return mMetadataCache.get(pFlexfieldName);
  }

  /**
   * @param pFlexfieldName Descriptive flexfield name.
   * @param pPrompt Prompt to check.
   *
   * @return True when the prompt matches a segment for the flexfield.
   */
  public boolean isPromptMatch(final String pFlexfieldName, final String pPrompt) {
    // Counts column usages whose left prompt equals the given text for this flexfield in any
    // context, so a prompt from any context counts as a match.
    final var sql = """
        SELECT count(*) count_match_prompt
        FROM   fnd_descr_flex_col_usage_vl fdfcu
        WHERE  fdfcu.descriptive_flexfield_name = '%s'
        AND    fdfcu.form_left_prompt = '%s'
        """.formatted(CoreUtils.escapeSqlParameter(pFlexfieldName), CoreUtils.escapeSqlParameter(pPrompt));

    try {
      // The count arrives as a BigDecimal under the upper-case column alias, and the mapper casts
      // it directly.
      final var results = mEnvironment.fetchDataForSql(sql, pRow -> (BigDecimal) pRow.get("COUNT_MATCH_PROMPT"));

      // An empty result and a zero count both give false; for example, a count of 2 gives true.
      return (FlexCommonUtils.isNotEmpty(results) && (results.get(0).intValue() > 0));
    }
    catch (EnvironmentConnectionException | EnvironmentFetchingException e) {
      // Checked environment failures are rethrown unchecked, which lets callers pass this method
      // as a plain predicate lambda, as the processor does.
      throw new RuntimeException(e);
    }
  }

  /**
   * @param pFlexfieldName Descriptive flexfield name.
   * @param pContextNameOrCode Context name or code.
   *
   * @return Context code, or empty when none is given or found.
   */
  public String getContextCode( final String pFlexfieldName, final String pContextNameOrCode) throws EnvironmentConnectionException, EnvironmentFetchingException {
    // Null or empty input returns an empty string without querying.
    if (FlexCommonUtils.isEmpty(pContextNameOrCode)) {
      return "";
    }

    // The text is tried as a context name first and only then as a code; for example, "US" that is
    // no context's name but is a context code comes back as "US" from the second query.
    final var contextCode = lookupContextCodeByName(pFlexfieldName, pContextNameOrCode);

    if (FlexCommonUtils.isNotEmpty(contextCode)) {
      return contextCode;
    }

    // Both lookups return an empty string when nothing matches, so that is the result when neither
    // finds a row.
    return lookupContextCodeByCode(pFlexfieldName, pContextNameOrCode);
  }

  private String lookupContextCodeByName(final String pFlexfieldName, final String pContextName)
      throws EnvironmentConnectionException, EnvironmentFetchingException {
    final var sql = """
        SELECT fdfc.descriptive_flex_context_code context_code
        FROM   fnd_descr_flex_contexts_vl fdfc
        WHERE  fdfc.descriptive_flexfield_name = '%s'
        AND    fdfc.descriptive_flex_context_name = '%s'
        """.formatted(CoreUtils.escapeSqlParameter(pFlexfieldName), CoreUtils.escapeSqlParameter(pContextName));

    return fetchSingleContextCode(sql);
  }

  private String lookupContextCodeByCode(final String pFlexfieldName, final String pContextCode)
      throws EnvironmentConnectionException, EnvironmentFetchingException {
    final var sql = """
        SELECT fdfc.descriptive_flex_context_code context_code
        FROM   fnd_descr_flex_contexts_vl fdfc
        WHERE  fdfc.descriptive_flexfield_name = '%s'
        AND    fdfc.descriptive_flex_context_code = '%s'
        """.formatted(CoreUtils.escapeSqlParameter(pFlexfieldName), CoreUtils.escapeSqlParameter(pContextCode));

    return fetchSingleContextCode(sql);
  }

  /**
   * Only the first row is used and any further matches are ignored; no rows or a null code both
   * give an empty string.
   */
  private String fetchSingleContextCode(final String pSql) throws EnvironmentConnectionException, EnvironmentFetchingException {
    final var values = mEnvironment.fetchDataForSql(pSql, pRow -> ((pRow.get("CONTEXT_CODE") != null) ? pRow.get("CONTEXT_CODE").toString() : null));

    return ((FlexCommonUtils.isNotEmpty(values) && (values.get(0) != null)) ? values.get(0) : "");
  }

  /**
   * @param pFlexfieldName Descriptive flexfield name.
   * @param pContextCode Context code, or empty when segments should be filtered by the global context only.
   *
   * @return Descriptive flexfield segments for the requested context.
   */
  public List<EbsDffApiSegment> getSegments(final String pFlexfieldName, final String pContextCode)
      throws EnvironmentConnectionException, EnvironmentFetchingException {
    final var escapedFlexfield = CoreUtils.escapeSqlParameter(pFlexfieldName);
    // The filter is spliced into the WHERE clause as raw SQL, so it must already carry its own
    // escaping.
    final var contextFilterSql = buildSegmentContextFilterSql(pContextCode);

    // Value sets are outer-joined with the (+) marker, so a segment with no value set still
    // appears with validation type NONE; global segments sort first, then all rows by column
    // sequence.
    final var sql = """
        SELECT fdfcu.form_left_prompt
        ,      fdfcu.application_column_name
        ,      fdfcu.flex_value_set_id
        ,      nvl(ffvs.validation_type,'NONE') validation_type
        ,      ffvs.flex_value_set_name
        ,      ffvs.format_type
        FROM   fnd_flex_value_sets ffvs
        ,      fnd_descr_flex_contexts_vl fdfc
        ,      fnd_descr_flex_col_usage_vl fdfcu
        WHERE  fdfcu.descriptive_flexfield_name = '%s'
        AND    %s
        AND    fdfcu.enabled_flag = 'Y'
        AND    ffvs.flex_value_set_id(+) = fdfcu.flex_value_set_id
        AND    fdfc.descriptive_flexfield_name = fdfcu.descriptive_flexfield_name
        AND    fdfc.descriptive_flex_context_code = fdfcu.descriptive_flex_context_code
        ORDER BY decode(fdfcu.descriptive_flex_context_code, '%s', 1, 2)
        ,        fdfcu.column_seq_num
        """.formatted(escapedFlexfield, contextFilterSql, CoreUtils.escapeSqlParameter(GLOBAL_CONTEXT_CODE));

    // A null prompt or column name becomes an empty string and a null validation type becomes
    // NONE, while the value-set id, name and format type stay null when absent.
    return mEnvironment.fetchDataForSql(sql,
        pRow -> new EbsDffApiSegment(((pRow.get("FORM_LEFT_PROMPT") != null) ? pRow.get("FORM_LEFT_PROMPT").toString() : ""),
                                     ((pRow.get("APPLICATION_COLUMN_NAME") != null) ? pRow.get("APPLICATION_COLUMN_NAME").toString() : ""),
                                     ((pRow.get("FLEX_VALUE_SET_ID") != null) ? pRow.get("FLEX_VALUE_SET_ID").toString() : null),
                                     ((pRow.get("VALIDATION_TYPE") != null) ? pRow.get("VALIDATION_TYPE").toString() : "NONE"),
                                     ((pRow.get("FLEX_VALUE_SET_NAME") != null) ? pRow.get("FLEX_VALUE_SET_NAME").toString() : null),
                                     ((pRow.get("FORMAT_TYPE") != null) ? pRow.get("FORMAT_TYPE").toString() : null)));
  }

  /**
   * An empty code or the global code itself filters to the global context alone; any other code is
   * listed beside the global one, so for example "US" yields an IN list of the global code and
   * "US".
   */
  static String buildSegmentContextFilterSql(final String pContextCode) {
    final var escapedGlobalContext = CoreUtils.escapeSqlParameter(GLOBAL_CONTEXT_CODE);

    if (FlexCommonUtils.isEmpty(pContextCode) || GLOBAL_CONTEXT_CODE.equals(pContextCode)) {
      return "fdfcu.descriptive_flex_context_code = '%s'".formatted(escapedGlobalContext);
    }

    return "fdfcu.descriptive_flex_context_code IN ('%s', '%s')"
        .formatted(escapedGlobalContext, CoreUtils.escapeSqlParameter(pContextCode));
  }

  private EbsDffApiMetadata loadMetadata(final String pFlexfieldName) {
    // Returns one row per flexfield with the context override flag, the context prompt and two
    // counts of enabled, displayed segments: one for the global context and one for all other
    // contexts together.
    final var sql = """
        SELECT fdf.context_user_override_flag context_visible
        ,      fdf.form_context_prompt context_prompt
        ,      (SELECT count(*)
                FROM   fnd_descr_flex_column_usages fdfcu
                WHERE  fdfcu.application_id = fdf.application_id
                AND    fdfcu.descriptive_flexfield_name = fdf.descriptive_flexfield_name
                AND    fdfcu.descriptive_flex_context_code = '%s'
                AND    fdfcu.enabled_flag = 'Y'
                AND    fdfcu.display_flag = 'Y') global_segment_count
        ,      (SELECT count(*)
                FROM   fnd_descr_flex_column_usages fdfcu
                WHERE  fdfcu.application_id = fdf.application_id
                AND    fdfcu.descriptive_flexfield_name = fdf.descriptive_flexfield_name
                AND    fdfcu.descriptive_flex_context_code != '%s'
                AND    fdfcu.enabled_flag = 'Y'
                AND    fdfcu.display_flag = 'Y') context_segment_count
        FROM   fnd_descriptive_flexs_vl fdf
        WHERE  fdf.descriptive_flexfield_name = '%s'
        """.formatted(GLOBAL_CONTEXT_CODE, GLOBAL_CONTEXT_CODE, CoreUtils.escapeSqlParameter(pFlexfieldName));

    try {
      // The identity mapper keeps each row as its raw column map.
      final var rows = mEnvironment.fetchDataForSql(sql, pRow -> pRow);

      // An unknown flexfield yields a hidden context, an empty prompt and zero counts, and
      // getMetadata caches this default like any real result.
      if (FlexCommonUtils.isEmpty(rows)) {
        LOG.logFine("loadMetadata", "No DFF metadata found for [{0}]", new Object[]{pFlexfieldName});

        return new EbsDffApiMetadata(false, "", 0, 0);
      }

      // Only the first row is read.
      final var row = rows.get(0);

      return new EbsDffApiMetadata(yesFlag(row.get("CONTEXT_VISIBLE")),
                                   ((row.get("CONTEXT_PROMPT") != null) ? row.get("CONTEXT_PROMPT").toString() : ""),
                                   parseInt(row.get("GLOBAL_SEGMENT_COUNT")),
                                   parseInt(row.get("CONTEXT_SEGMENT_COUNT")));
    }
    catch (EnvironmentConnectionException | EnvironmentFetchingException e) {
      // A failed load is logged and thrown unchecked, so getMetadata caches nothing for it.
      LOG.logSevere("loadMetadata", e, "Failed loading DFF metadata for [{0}]", new Object[]{pFlexfieldName});

      throw new RuntimeException(e);
    }
  }

  /**
   * Null gives false; "Y" or "Yes" in any letter case gives true, and any other text gives false.
   */
  private static boolean yesFlag(final Object pValue) {
    if (pValue == null) {
      return false;
    }

    final var value = pValue.toString();

    return "Y".equalsIgnoreCase(value) || "Yes".equalsIgnoreCase(value);
  }

  /**
   * Null counts as 0; text that is not a plain integer throws NumberFormatException, which
   * loadMetadata does not catch, so getMetadata caches nothing for that name.
   */
  private static int parseInt(final Object pValue) {
    if (pValue == null) {
      return 0;
    }

    return Integer.parseInt(pValue.toString());
  }

  /**
   * The global context code is used by the segment filter, the segment ordering and both count
   * subqueries.
   */
  private static final String GLOBAL_CONTEXT_CODE = "Global Data Elements";

}
