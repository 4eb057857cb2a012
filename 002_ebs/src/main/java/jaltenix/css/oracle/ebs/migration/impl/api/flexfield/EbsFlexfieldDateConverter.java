package jaltenix.css.oracle.ebs.migration.impl.api.flexfield;

import jaltenix.css.core.environment.EnvironmentConnectionException;
import jaltenix.css.core.environment.EnvironmentFetchingException;
import jaltenix.css.oracle.ebs.environment.OracleEBSEnvironment;
import jaltenix.ff.common.core.logging.FlexLogger;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.util.List;
import java.util.Locale;

/**
 * Converts dates entered in the site's date format (profile ICX_DATE_FORMAT_MASK, such as
 * DD-MON-RRRR) into the canonical form flexfield APIs take, {@code yyyy/MM/dd HH:mm:ss}.
 */
public class EbsFlexfieldDateConverter {

  private static final FlexLogger LOG = FlexLogger.getLogger(EbsFlexfieldDateConverter.class.getName());
  private static final String DEFAULT_MASK = "DD-MON-RRRR";
  private static final DateTimeFormatter CANONICAL = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
  /** Oracle mask elements and their java.time patterns, longest first. */
  private static final String[][] MASK_ELEMENTS = {{"RRRR", "yyyy"}, {"YYYY", "yyyy"}, {"HH24", "HH"},
      {"MON", "MMM"}, {"RR", "yy"}, {"YY", "yy"}, {"MM", "MM"}, {"DD", "dd"}, {"MI", "mm"}, {"SS", "ss"}};

  private final OracleEBSEnvironment mEnvironment;
  private DateTimeFormatter mFormatter;

  /**
   * @param pEnvironment the EBS environment whose site profile gives the date format
   */
  public EbsFlexfieldDateConverter(OracleEBSEnvironment pEnvironment) {
    mEnvironment = pEnvironment;
  }

  /**
   * @return the date in canonical form with the time 00:00:00, for example 15-JAN-2024 gives
   * 2024/01/15 00:00:00
   */
  public String convertStandardDate(String pValue) throws EnvironmentConnectionException, EnvironmentFetchingException {
    return parse(pValue).toLocalDate().atStartOfDay().format(CANONICAL);
  }

  /**
   * @return the date and time (the mask followed by HH24:MI[:SS]; a missing time is 00:00:00) in
   * canonical form
   */
  public String convertStandardDateTime(String pValue)
      throws EnvironmentConnectionException, EnvironmentFetchingException {
    return parse(pValue).format(CANONICAL);
  }

  private LocalDateTime parse(String pValue) throws EnvironmentConnectionException, EnvironmentFetchingException {
    DateTimeFormatter formatter = getFormatter();
    try {
      return LocalDateTime.parse(pValue.trim(), formatter);
    } catch (DateTimeParseException e) {
      throw new RuntimeException(String.format("Date [%s] does not match the date format [%s]", pValue, formatter), e);
    }
  }

  private DateTimeFormatter getFormatter() throws EnvironmentConnectionException, EnvironmentFetchingException {
    if (mFormatter == null) {
      List<String> masks = mEnvironment.fetchDataForSql("""
          SELECT fpov.profile_option_value
          FROM   fnd_profile_options fpo
          ,      fnd_profile_option_values fpov
          WHERE  fpo.profile_option_name = ?
          AND    fpov.application_id = fpo.application_id
          AND    fpov.profile_option_id = fpo.profile_option_id
          AND    fpov.level_id = 10001
          """, pRow -> (String) pRow.get("PROFILE_OPTION_VALUE"), "ICX_DATE_FORMAT_MASK");
      String mask = masks.isEmpty() || masks.get(0) == null ? DEFAULT_MASK : masks.get(0);
      LOG.logFine("getFormatter", "Date format mask {0}", mask);
      mFormatter = new DateTimeFormatterBuilder().parseCaseInsensitive()
          .appendPattern(toJavaPattern(mask))
          .optionalStart().appendPattern(" HH:mm").optionalStart().appendPattern(":ss").optionalEnd().optionalEnd()
          .parseDefaulting(ChronoField.HOUR_OF_DAY, 0)
          .parseDefaulting(ChronoField.MINUTE_OF_HOUR, 0)
          .parseDefaulting(ChronoField.SECOND_OF_MINUTE, 0)
          .toFormatter(Locale.ENGLISH);
    }
    return mFormatter;
  }

  /** Maps an Oracle date mask, such as DD-MON-RRRR, to a java.time pattern, such as dd-MMM-yyyy. */
  private static String toJavaPattern(String pMask) {
    StringBuilder pattern = new StringBuilder();
    String mask = pMask.toUpperCase(Locale.ROOT);
    int index = 0;
    next:
    while (index < mask.length()) {
      for (String[] element : MASK_ELEMENTS) {
        if (mask.startsWith(element[0], index)) {
          pattern.append(element[1]);
          index += element[0].length();
          continue next;
        }
      }
      char character = mask.charAt(index++);
      pattern.append(Character.isLetter(character) ? "'" + character + "'" : String.valueOf(character));
    }
    return pattern.toString();
  }
}
