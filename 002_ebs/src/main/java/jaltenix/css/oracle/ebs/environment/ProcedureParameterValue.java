package jaltenix.css.oracle.ebs.environment;

/**
 * One named argument of an EBS API procedure call.
 *
 * @param value             the value as text (empty is bound as null)
 * @param dataType          "NUMBER" for numeric values, anything else is treated as VARCHAR2
 * @param parameterMode     "IN", "OUT" or "IN OUT"
 * @param copyToParentField Groovy variable that receives the output value, or null
 */
public record ProcedureParameterValue(String value, String dataType, String parameterMode, String copyToParentField) {
}
