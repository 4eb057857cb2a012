/*
 * Runs a stored procedure over a caller-supplied JDBC connection and returns its OUT values as
 * strings keyed by parameter name. It wraps the call in an anonymous PL/SQL block with named
 * placeholders, then walks the same ordered parameter list to register outputs and bind inputs at
 * matching 1-based positions. It then executes the block and reads back each registered output.
 * Only two SQL types are told apart: NUMBER maps to NUMERIC and BigDecimal, and every other data
 * type maps to VARCHAR and String. Only the statement is closed here; the connection stays open.
 */
package jaltenix.css.oracle.ebs.environment;

import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Executes EBS API procedures via JDBC callable statements.
 */
public class OracleApiProcedureExecutor {

  private static final FlexLogger LOG = FlexLogger.getLogger(OracleApiProcedureExecutor.class.getName());

  private final Connection mConnection;

  public OracleApiProcedureExecutor(Connection pConnection) {
    // A null connection fails here at construction instead of at the first execute call.
    mConnection = Objects.requireNonNull(pConnection, "connection");
  }

  /**
   * Executes the given procedure and returns output values by parameter name.
   *
   * @param pProcedureName target procedure name
   * @param pParameters    parameter values by parameter name
   * @return output values by parameter name
   * @throws SQLException if statement preparation/execution fails
   */
  public Map<String, String> execute(String pProcedureName, Map<String, ProcedureParameterValue> pParameters)
      throws SQLException {
    String methodName = "execute";
    // An empty or null procedure name returns an immutable empty map without reading pParameters
    // or touching the connection.
    if (FlexCommonUtils.isEmpty(pProcedureName)) {
      return Map.of();
    }

    // Copying the entries into one list makes the SQL builder and the binding loop see the same
    // order, so placeholder n belongs to list element n-1.
    List<Map.Entry<String, ProcedureParameterValue>> parameterEntries = new ArrayList<>(pParameters.entrySet());
    String callSql = buildProcedureCallSql(pProcedureName, parameterEntries);
    LOG.logFiner(methodName, "Execute {0}", new Object[] { callSql });

    Map<String, String> outputValues = new LinkedHashMap<>();
    try (CallableStatement stmt = mConnection.prepareCall(callSql)) {
      List<OutParameterBinding> outParameterBindings = new ArrayList<>();
      int parameterIndex = 1;

      for (Map.Entry<String, ProcedureParameterValue> entry : parameterEntries) {
        ProcedureParameterValue parameter = entry.getValue();
        // A mode such as "IN OUT" passes both this check and the input check below, so the same
        // index is both registered as an output and bound as an input.
        if (isOutParameter(parameter.parameterMode())) {
          int sqlType = resolveSqlType(parameter.dataType());
          stmt.registerOutParameter(parameterIndex, sqlType);
          outParameterBindings.add(new OutParameterBinding(entry.getKey(), parameterIndex, parameter.dataType()));
        }

        if (isInParameter(parameter.parameterMode())) {
          bindInParameter(stmt, parameterIndex, parameter.value(), parameter.dataType());
        }
        parameterIndex++;
      }

      // Output values can only be read after the statement has run.
      stmt.execute();

      for (OutParameterBinding outParameterBinding : outParameterBindings) {
        // The LinkedHashMap keeps outputs in the same order as the parameters.
        outputValues.put(outParameterBinding.parameterName(),
            readOutParameterValue(stmt, outParameterBinding.parameterIndex(), outParameterBinding.dataType()));
      }
    }
    return outputValues;
  }

  /**
   * Builds a callable procedure statement using named parameter placeholders.
   *
   * @param pProcedure       fully qualified procedure name
   * @param pParameterEntries ordered parameter entries
   * @return procedure call SQL
   */
  protected static String buildProcedureCallSql(String pProcedure,
      List<Map.Entry<String, ProcedureParameterValue>> pParameterEntries) {
    if (pParameterEntries.isEmpty()) {
      // With no parameters the call has no parentheses, for example "BEGIN pkg.proc; END;".
      return "BEGIN " + pProcedure + "; END;";
    }

    List<String> namedPlaceholders = new ArrayList<>(pParameterEntries.size());
    for (Map.Entry<String, ProcedureParameterValue> entry : pParameterEntries) {
      // Names are inserted verbatim; entries p_id and p_name give "BEGIN pkg.proc(p_id => ?,
      // p_name => ?); END;".
      namedPlaceholders.add(entry.getKey() + " => ?");
    }
    return "BEGIN " + pProcedure + "(" + String.join(", ", namedPlaceholders) + "); END;";
  }

  private boolean isInParameter(String pParameterMode) {
    // This is a substring test after upper-casing, so "in", "IN OUT" and "INOUT" all count as
    // input; a null or empty mode matches neither check.
    return FlexCommonUtils.isNotEmpty(pParameterMode)
        && pParameterMode.toUpperCase().contains("IN");
  }

  private boolean isOutParameter(String pParameterMode) {
    return FlexCommonUtils.isNotEmpty(pParameterMode)
        && pParameterMode.toUpperCase().contains("OUT");
  }

  private void bindInParameter(CallableStatement pStatement, int pParameterIndex, String pValue, String pDataType)
      throws SQLException {
    // Null and empty values are both sent as a typed SQL NULL, never as an empty string.
    if (FlexCommonUtils.isEmpty(pValue)) {
      pStatement.setNull(pParameterIndex, resolveSqlType(pDataType));
      return;
    }

    if (isNumberType(pDataType)) {
      // Text that is not a number, such as "12a", makes the BigDecimal constructor throw
      // NumberFormatException before execution.
      pStatement.setBigDecimal(pParameterIndex, new BigDecimal(pValue));
    } else {
      pStatement.setString(pParameterIndex, pValue);
    }
  }

  private String readOutParameterValue(CallableStatement pStatement, int pParameterIndex, String pDataType)
      throws SQLException {
    if (isNumberType(pDataType)) {
      BigDecimal value = pStatement.getBigDecimal(pParameterIndex);
      // toPlainString avoids exponent notation, so 1E+3 comes back as "1000"; an SQL NULL comes
      // back as Java null.
      return value != null ? value.toPlainString() : null;
    }
    return pStatement.getString(pParameterIndex);
  }

  private int resolveSqlType(String pDataType) {
    return isNumberType(pDataType) ? Types.NUMERIC : Types.VARCHAR;
  }

  private boolean isNumberType(String pDataType) {
    // The test ignores case and surrounding whitespace, so " number " matches, but "NUMBER(10)"
    // falls through to VARCHAR.
    return FlexCommonUtils.isNotEmpty(pDataType) && "NUMBER".equalsIgnoreCase(pDataType.trim());
  }

  /**
   * Holds the name, 1-based index and data type of each registered output so that its value can be
   * read after execute.
   */
  private record OutParameterBinding(String parameterName, int parameterIndex, String dataType) {
  }
}
