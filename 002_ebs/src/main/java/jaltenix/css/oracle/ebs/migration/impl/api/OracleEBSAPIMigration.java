/*
 * A migration step that turns each processed record into one call of an EBS stored procedure. For
 * each record, processRecordLevel stores the level's API name, clears the parameter map and lets
 * the superclass walk the action details, which arrive here through processActionDetail. Flexfield
 * details expand into descriptive-flexfield parameters through the DFF processor; other details
 * that have an in/out mode add one named parameter. Once the details are done and at least one
 * parameter was collected, executeAPIProcedure calls the environment with a session built from
 * Groovy variables. Outputs flagged with a parent field are then written back as Groovy variables.
 * The two mutable fields are shared across calls and reset at the start of each record.
 */
package jaltenix.css.oracle.ebs.migration.impl.api;

import jaltenix.css.core.environment.CSSEnvironment;
import jaltenix.css.core.environment.EnvironmentConnectionException;
import jaltenix.css.core.environment.EnvironmentFetchingException;
import jaltenix.css.core.metadata.migration.ActionDetail;
import jaltenix.css.core.metadata.migration.LevelAction;
import jaltenix.css.core.metadata.migration.MigrationLevel;
import jaltenix.css.core.metadata.migration.MigrationObject;
import jaltenix.css.migration.MigrationExecutionContext;
import jaltenix.css.migration.groovy.MigrationGroovyBinding;
import jaltenix.css.migration.instrumentation.IMigrationStepInstrumentation;
import jaltenix.css.migration.type.ActionDetailContext;
import jaltenix.css.migration.type.ActionDetailResponse;
import jaltenix.css.migration.type.MigrationStepType;
import jaltenix.css.oracle.ebs.environment.OracleApiSessionContext;
import jaltenix.css.oracle.ebs.environment.OracleEBSEnvironment;
import jaltenix.css.oracle.ebs.environment.ProcedureParameterValue;
import jaltenix.css.oracle.ebs.migration.impl.api.dff.EbsDffApiMetadataService;
import jaltenix.css.oracle.ebs.migration.impl.api.dff.EbsDffApiProcessor;
import jaltenix.css.oracle.ebs.migration.impl.api.flexfield.EbsFlexfieldDateConverter;
import jaltenix.css.oracle.ebs.migration.impl.api.flexfield.EbsFlexfieldScriptResultConverter;
import jaltenix.css.oracle.ebs.migration.impl.api.flexfield.EbsFlexfieldValueSetResolver;
import jaltenix.css.report.process.datafetching.DataRecord;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Processor for Oracle Migration Objects. Handles EBS API migrations.
 */
public class OracleEBSAPIMigration extends MigrationStepType {

  private static final FlexLogger LOG = FlexLogger.getLogger(
      OracleEBSAPIMigration.class.getName());
  /**
   * Insertion order is kept and becomes the order in which procedure parameters are passed;
   * re-putting an existing name replaces its value but keeps its first position.
   */
  private final LinkedHashMap<String, ProcedureParameterValue> mCurrentRecordParameterValues = new LinkedHashMap<>();
  /**
   * Set for each record from the level action; a null or empty name makes executeAPIProcedure skip
   * the call.
   */
  private String mCurrentLevelAPIName = null;
  private final EbsDffApiMetadataService mDffMetadataService;
  private final EbsDffApiProcessor mDffApiProcessor;
  private final EbsFlexfieldDateConverter mDateConverter;
  private final EbsFlexfieldValueSetResolver mValueSetResolver;

  /**
   * Constructs a new <code>OracleEBSAPIMigration</code>.
   *
   * @param pEnvironment        the environment to use for extract
   * @param pGroovyBinding      the groovy binding
   * @param pMigrationObject    the migration object
   * @param pExecutionContext   execution context
   * @param pInstrumentation    the configured instrumentation
   */
  public OracleEBSAPIMigration(CSSEnvironment pEnvironment, MigrationGroovyBinding pGroovyBinding,
                               MigrationObject pMigrationObject, MigrationExecutionContext pExecutionContext,
                               List<IMigrationStepInstrumentation> pInstrumentation) {
    super(pEnvironment, pGroovyBinding, pMigrationObject, pExecutionContext, pInstrumentation);
    // The cast assumes an EBS environment; any other CSSEnvironment throws ClassCastException.
    OracleEBSEnvironment ebsEnvironment = (OracleEBSEnvironment) pEnvironment;
    mDffMetadataService = new EbsDffApiMetadataService(ebsEnvironment);
    mDateConverter = new EbsFlexfieldDateConverter(ebsEnvironment);
    mValueSetResolver = new EbsFlexfieldValueSetResolver(ebsEnvironment, pExecutionContext.getReplacementTokens());
    // The processor shares the same metadata service, date converter and value-set resolver
    // instances created above.
    mDffApiProcessor = new EbsDffApiProcessor(mDffMetadataService, mDateConverter, mValueSetResolver);
  }

  protected ActionDetailResponse processActionDetail(ActionDetailContext pCtx,
                                                     @Nullable String pActionDetailValue) {
    ActionDetail actionDetail = pCtx.actionDetail();
    // A flexfield name takes precedence, so a detail that has both a flexfield name and an in/out
    // mode only goes the flexfield route; both routes return an empty response.
    if (FlexCommonUtils.isNotEmpty(actionDetail.getFlexfieldName())) {
      processFlexfieldActionDetail(pCtx, pActionDetailValue);
      return new ActionDetailResponse();
    }
    // Details with neither a flexfield name nor an in/out mode add no parameter.
    if (FlexCommonUtils.isNotEmpty(actionDetail.getApiInOut())) {
      addStandardApiParameter(actionDetail, pActionDetailValue);
    }
    return new ActionDetailResponse();
  }

  private void processFlexfieldActionDetail(ActionDetailContext pCtx,
                                            @Nullable String pActionDetailValue) {
    String methodName = "processFlexfieldActionDetail";
    ActionDetail actionDetail = pCtx.actionDetail();
    // The flexfield name may be a Groovy expression or a literal, and its result must be a String
    // to pass the cast.
    String flexFieldName = (String) runGroovyOrLiteral(actionDetail.getFlexfieldName());
    // A null value is turned into an empty string before the DFF processor sees it.
    String fieldValue = pActionDetailValue != null ? pActionDetailValue : "";

    try {
      // Only descriptive flexfields are expanded; a detail with a KFF behaviour logs a warning and
      // adds no parameters.
      if (FlexCommonUtils.isEmpty(actionDetail.getKffBehaviour())) {
        Map<String, ProcedureParameterValue> dffParameters = mDffApiProcessor.processDescriptiveFlexfield(
            pCtx, flexFieldName, fieldValue, this::resolveFlexfieldScript);
        // Names that repeat earlier standard parameters overwrite their values.
        mCurrentRecordParameterValues.putAll(dffParameters);
      } else {
        LOG.logWarning(methodName, "Flexfield contained KFF behaviour but is not currently supported");
      }
    } catch (EnvironmentConnectionException | EnvironmentFetchingException e) {
      // Checked environment failures are rewrapped unchecked, with the flexfield name and sequence
      // number added for context.
      throw new RuntimeException(String.format("Failed to resolve flexfield API parameters for [%s] sequence [%s]",
          flexFieldName, actionDetail.getSequenceNo()), e);
    }
  }

  private void addStandardApiParameter(ActionDetail pActionDetail, @Nullable String pActionDetailValue) {
    // Keyed by the API field name, so a later detail with the same name replaces the earlier value
    // and copy target.
    mCurrentRecordParameterValues.put(pActionDetail.getApiFieldName(),
        new ProcedureParameterValue(pActionDetailValue, pActionDetail.getApiFieldType(),
            pActionDetail.getApiInOut(), pActionDetail.getCopyToParentfield()));
  }

  private String resolveFlexfieldScript(String pScript) {
    // Passed to the DFF processor as a callback, so flexfield scripts are evaluated in this step's
    // Groovy binding and reduced to one string.
    return EbsFlexfieldScriptResultConverter.toScalarString(runGroovyOrLiteral(pScript));
  }

  @Override
  protected MigrationStepType.ActionDetailHandling processRecordLevel(DataRecord pRecord, List<DataRecord> pAllRecords, LevelAction pLevelAction,
                                                                      MigrationLevel pLevel, List<MigrationStepType.RecordTreeContext> pRecordPath,
                                                                      boolean pPostProcess) {
    mCurrentLevelAPIName = pLevelAction.getOracleApiName();
    // Clearing before the superclass runs keeps parameters from the previous record out of this
    // record's call.
    mCurrentRecordParameterValues.clear();
    MigrationStepType.ActionDetailHandling resultHandling =
        super.processRecordLevel(pRecord, pAllRecords, pLevelAction, pLevel, pRecordPath, pPostProcess);

    // The procedure runs only when at least one parameter was collected; a level with an API name
    // but no parameter details makes no call.
    if (FlexCommonUtils.isNotEmpty(mCurrentRecordParameterValues)) {
      // Runs after the superclass has processed every action detail, so the map is complete when
      // it is bound.
      copyOutputValuesToParentFields(executeAPIProcedure());
    }
    return resultHandling;
  }

  /**
   * Copies output values to parent fields for any output parameters marked in the metadata.
   *
   * @param pOutputParamValues the output parameter values
   */
  protected void copyOutputValuesToParentFields(Map<String, String> pOutputParamValues) {
    String methodName = "copyOutputValuesToParentFields";
    // A null or empty map, such as the one returned when no API name is set, copies nothing.
    if (FlexCommonUtils.isEmpty(pOutputParamValues)) {
      return;
    }

    for (Map.Entry<String, String> entry : pOutputParamValues.entrySet()) {
      String paramCode = entry.getKey();
      String paramValue = entry.getValue();

      // Look up the parameter in the current record parameter values to get the copyToParentfield
      ProcedureParameterValue procedureParameter = mCurrentRecordParameterValues.get(paramCode);
      // Empty outputs are skipped, so a null result never overwrites the parent field; for
      // example, output p_header_id "1001" with copy field HEADER_ID sets the Groovy variable
      // HEADER_ID to "1001".
      if (procedureParameter != null && FlexCommonUtils.isNotEmpty(procedureParameter.copyToParentField())
          && FlexCommonUtils.isNotEmpty(paramValue)) {
        LOG.logFine(methodName, "Setting parent field {0} to {1} from API parameter {2}",
            new Object[]{procedureParameter.copyToParentField(), paramValue, paramCode});
        setGroovyVariable(procedureParameter.copyToParentField(), paramValue);
      }
    }
  }

  private OracleApiSessionContext buildApiSessionContext() {
    String methodName = "buildApiSessionContext";
    // The user comes from the Groovy binding, and a missing or empty value aborts the call before
    // any database work.
    String ebsUserName = (String) runGroovy("EBS_USER");
    if (FlexCommonUtils.isEmpty(ebsUserName)) {
      throw new RuntimeException("EBS Application user is required for Oracle API Migrations. "
          + "EBS_USER missing from execution variables.");
    }

    // The responsibility is not checked and may be null.
    String responsibilityName = (String) runGroovy("RESPONSIBILITY_NAME");
    String coreModuleName = getMigrationObject().getCoreModuleName();
    LOG.logFiner(methodName, "Built API session context for user {0}, responsibility {1}, module {2}",
        new Object[]{ebsUserName, responsibilityName, coreModuleName});
    return new OracleApiSessionContext(ebsUserName, responsibilityName, coreModuleName);
  }

  /**
   * Executes the current level API procedure and returns its output values by parameter name.
   */
  protected Map<String, String> executeAPIProcedure() {
    String methodName = "executeAPIProcedure";
    LOG.logFinerEntering(methodName, new Object[]{mCurrentLevelAPIName});

    // Without an API name this returns an immutable empty map, and no session is built.
    if (FlexCommonUtils.isEmpty(mCurrentLevelAPIName)) {
      LOG.logFiner(methodName, "Skipping API execution; no oracleApiName configured for level action");
      LOG.logInfoExiting(methodName, 0);
      return Map.of();
    }

    OracleEBSEnvironment environment = (OracleEBSEnvironment) getEnvironment();
    try {
      OracleApiSessionContext sessionContext = buildApiSessionContext();
      LOG.logFiner(methodName, "Executing API procedure {0} with parameters {1}",
          new Object[]{mCurrentLevelAPIName, mCurrentRecordParameterValues});
      // The environment also receives the replacement tokens along with the parameter map and
      // session.
      Map<String, String> outputValues = environment.executeCallableStatement(mCurrentLevelAPIName, mCurrentRecordParameterValues, sessionContext, getExecutionContext().getReplacementTokens());
      LOG.logFinerExiting(methodName, outputValues.size());
      return outputValues;
    } catch (EnvironmentConnectionException | EnvironmentFetchingException e) {
      LOG.logSevere(methodName, e, "Failed to execute API procedure {0} with parameters {1}",
          new Object[]{mCurrentLevelAPIName, mCurrentRecordParameterValues});
      // Failures are logged with the parameters and rethrown unchecked, which ends processing of
      // the current record.
      throw new RuntimeException(e);
    }
  }

  /**
   * This step type always reports true here.
   */
  protected boolean shouldAssumeInsertWithParent() {
    return true;
  }

  //Not used for API migrations
  protected void cleanup() {}

}
