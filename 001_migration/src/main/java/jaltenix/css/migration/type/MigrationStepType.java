package jaltenix.css.migration.type;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import groovy.lang.GString;
import groovy.lang.GroovyShell;
import groovy.lang.Script;
import jaltenix.css.core.environment.CSSEnvironment;
import jaltenix.css.core.metadata.migration.ActionDetail;
import jaltenix.css.core.metadata.migration.LevelAction;
import jaltenix.css.core.metadata.migration.MigrationLevel;
import jaltenix.css.core.metadata.migration.MigrationObject;
import jaltenix.css.migration.MigrationExecutionContext;
import jaltenix.css.migration.MigrationStep;
import jaltenix.css.migration.groovy.MigrationGroovyBinding;
import jaltenix.css.migration.instrumentation.IMigrationStepInstrumentation;
import jaltenix.css.report.process.datafetching.DataRecord;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

/**
 * The migration engine. {@link #migrate} walks the levels of the migration object over the
 * records: for each record, each level action runs its action details in order (binding the
 * detail's fields as {@code FIELD}, {@code FIELD1}..{@code FIELD11}, resolving its value, applying
 * special handling) and hands each to {@link #processActionDetail}; then the child levels run on
 * the record's child records. Step types fill in the hooks.
 */
public abstract class MigrationStepType {

    private static final FlexLogger LOG = FlexLogger.getLogger(MigrationStepType.class.getName());

    private static final int MAX_FIELD_VARIABLES = 11;

    /**
     * How the engine goes on after an action detail.
     */
    public enum ActionDetailHandling {
        /** process the detail */
        PROCESS,
        /** go to the next detail */
        SKIP,
        /** end the action */
        NO_MORE_ACTION_DETAILS,
        /** end the record: its remaining actions and its child levels are skipped */
        GO_TO_NEXT_RECORD
    }

    /**
     * One step of the path from a top-level record down to the record being processed.
     *
     * @param level  the level
     * @param record the record of that level
     */
    public record RecordTreeContext(MigrationLevel level, DataRecord record) {
    }

    /** The Groovy binding the step's expressions are evaluated with. */
    protected final MigrationGroovyBinding mGroovyBinding;
    private final CSSEnvironment mEnvironment;
    private final MigrationObject mMigrationObject;
    private final MigrationExecutionContext mExecutionContext;
    private final GroovyShell mGroovyShell;
    private final Map<String, Script> mScripts = new HashMap<>();

    /**
     * @param pEnvironment      the environment the step works on
     * @param pGroovyBinding    the Groovy binding
     * @param pMigrationObject  the migration object
     * @param pExecutionContext the execution context
     * @param pInstrumentation  the configured instrumentation
     */
    protected MigrationStepType(CSSEnvironment pEnvironment, MigrationGroovyBinding pGroovyBinding,
                                MigrationObject pMigrationObject, MigrationExecutionContext pExecutionContext,
                                List<IMigrationStepInstrumentation> pInstrumentation) {
        mEnvironment = pEnvironment;
        mGroovyBinding = pGroovyBinding;
        mMigrationObject = pMigrationObject;
        mExecutionContext = pExecutionContext;
        mGroovyShell = new GroovyShell(pGroovyBinding);
    }

    /**
     * Migrates the records through the levels of the migration object. {@link #cleanup()} runs at
     * the end, also on failure.
     *
     * @param pStep    the step
     * @param pRecords the records of the top levels
     */
    public void migrate(MigrationStep pStep, List<DataRecord> pRecords) {
        String methodName = "migrate";
        LOG.logInfoEntering(methodName, pStep != null ? pStep.getName() : null, pRecords != null ? pRecords.size() : 0);
        try {
            beforeMetadataProcessing(pStep);
            for (MigrationLevel level : mMigrationObject.getLevels()) {
                migrateLevel(level, pRecords, List.of());
            }
            afterMetadataProcessing(pStep);
        } finally {
            cleanup();
        }
        LOG.logInfoExiting(methodName);
    }

    private void migrateLevel(MigrationLevel pLevel, List<DataRecord> pRecords, List<RecordTreeContext> pRecordPath) {
        beforeLevelMigrate(pLevel);
        runPreCommands(pLevel);
        List<DataRecord> records = pRecords != null ? pRecords : List.of();
        for (int i = 0; i < records.size(); i++) {
            DataRecord record = records.get(i);
            setGroovyVariable("CSSREC_NO", String.valueOf(i));
            ActionDetailHandling handling = ActionDetailHandling.PROCESS;
            for (LevelAction action : pLevel.getLevelActions()) {
                handling = processRecordLevel(record, records, action, pLevel, pRecordPath, false);
                if (handling == ActionDetailHandling.GO_TO_NEXT_RECORD) {
                    break;
                }
            }
            if (handling == ActionDetailHandling.GO_TO_NEXT_RECORD) {
                continue;
            }
            List<RecordTreeContext> childPath = new ArrayList<>(pRecordPath);
            childPath.add(new RecordTreeContext(pLevel, record));
            for (MigrationLevel child : pLevel.getChildLevels()) {
                migrateLevel(child, record.getChildRecords(child.getStepName()), childPath);
            }
        }
        runPostCommands(pLevel);
    }

    /**
     * Runs the action details of one level action on one record.
     *
     * @param pRecord      the record
     * @param pAllRecords  all records of the level
     * @param pLevelAction the action
     * @param pLevel       the level
     * @param pRecordPath  the path of parent levels and records, top first
     * @param pPostProcess unused by the engine; passed on to overriding step types
     * @return {@code NO_MORE_ACTION_DETAILS} or {@code GO_TO_NEXT_RECORD} when a detail ended the
     *         action, else {@code PROCESS}
     */
    protected ActionDetailHandling processRecordLevel(DataRecord pRecord, List<DataRecord> pAllRecords,
                                                      LevelAction pLevelAction, MigrationLevel pLevel,
                                                      List<RecordTreeContext> pRecordPath, boolean pPostProcess) {
        String methodName = "processRecordLevel";
        List<DataRecord> parents = pRecordPath.stream().map(RecordTreeContext::record).toList();
        Boolean matchCriteriaResult = null;
        for (ActionDetail detail : pLevelAction.getActionDetails()) {
            ActionDetailContext ctx = new ActionDetailContext(detail, pRecord, pAllRecords, matchCriteriaResult,
                    pLevelAction, pLevel, parents, this::runGroovy);
            if (!shouldProcessActionDetail(ctx)) {
                continue;
            }
            applyActionDetailGroovyBinding(detail, pRecord, parents, null);
            String value = resolveActionValue(ctx);
            ActionDetailHandling handling = getActionDetailSpecialHandling(value, ctx);
            if (handling == ActionDetailHandling.NO_MORE_ACTION_DETAILS
                    || handling == ActionDetailHandling.GO_TO_NEXT_RECORD) {
                LOG.logFiner(methodName, "{0} at sequence {1} of level {2}", handling, detail.getSequenceNo(),
                        pLevel.getStepName());
                return handling;
            }
            if (handling == ActionDetailHandling.SKIP) {
                matchCriteriaResult = Boolean.TRUE;
                continue;
            }
            if (!Boolean.TRUE.equals(getNoOutputFlag(detail))) {
                processActionDetail(ctx, value);
            }
        }
        return ActionDetailHandling.PROCESS;
    }

    /**
     * @return true when the detail names no field, or its first field is in the record or one of
     *         its parents
     */
    protected boolean shouldProcessActionDetail(ActionDetailContext pCtx) {
        List<String> fieldNames = pCtx.actionDetail().getFieldNames();
        if (FlexCommonUtils.isEmpty(fieldNames)) {
            return true;
        }
        String firstField = fieldNames.get(0);
        return (pCtx.dataRecord() != null && pCtx.dataRecord().hasField(firstField))
                || pCtx.parentRecords().stream().anyMatch(pParent -> pParent.hasField(firstField));
    }

    /**
     * Binds the detail's fields: {@code FIELD} is the given value when not null, else the first
     * field's value (null when the detail names no field); {@code FIELDn} is the n-th field's value,
     * for the fields the detail names (at most 11). A field is read from the record, else from the
     * nearest parent that has it.
     *
     * @param pActionDetail the detail
     * @param pRecord       the record
     * @param pParents      the parent records, top first
     * @param pFieldValue   a value for {@code FIELD}, or null
     */
    protected void applyActionDetailGroovyBinding(ActionDetail pActionDetail, DataRecord pRecord,
                                                  List<DataRecord> pParents, Object pFieldValue) {
        List<String> fieldNames = pActionDetail.getFieldNames() != null ? pActionDetail.getFieldNames() : List.of();
        Object firstValue = fieldNames.isEmpty() ? null : DataRecord.findValue(fieldNames.get(0), pRecord, pParents);
        setGroovyVariable("FIELD", pFieldValue != null ? pFieldValue : firstValue);
        for (int i = 0; i < fieldNames.size() && i < MAX_FIELD_VARIABLES; i++) {
            setGroovyVariable("FIELD" + (i + 1), DataRecord.findValue(fieldNames.get(i), pRecord, pParents));
        }
    }

    /**
     * @return the detail's value expression through {@link #runGroovyOrLiteral} when it is not
     *         empty, else {@code FIELD}; as a String, or null
     */
    protected String resolveActionValue(ActionDetailContext pCtx) {
        String valueExpression = pCtx.actionDetail().getValue();
        Object value = FlexCommonUtils.isNotEmpty(valueExpression)
                ? runGroovyOrLiteral(valueExpression) : getGroovyVariable("FIELD");
        return value != null ? value.toString() : null;
    }

    /**
     * @param pValue the value that decides the handling
     * @param pCtx   the detail's context
     * @return the handling named by the value; for a {@code CHECK_} criterion, {@code SKIP} when it
     *         holds, else {@code NO_MORE_ACTION_DETAILS}; else {@code PROCESS}
     */
    protected ActionDetailHandling getActionDetailSpecialHandling(String pValue, ActionDetailContext pCtx) {
        if ("NO_MORE_ACTION_DETAILS".equals(pValue)) {
            return ActionDetailHandling.NO_MORE_ACTION_DETAILS;
        }
        if ("GO_TO_NEXT_RECORD".equals(pValue)) {
            return ActionDetailHandling.GO_TO_NEXT_RECORD;
        }
        if (pValue != null && pValue.startsWith("CHECK_")) {
            return checkMatchCriteria(pValue, pCtx)
                    ? ActionDetailHandling.SKIP : ActionDetailHandling.NO_MORE_ACTION_DETAILS;
        }
        return ActionDetailHandling.PROCESS;
    }

    /**
     * Checks a {@code CHECK_} criterion. The base knows none: step types add theirs.
     *
     * @param pCriterion the criterion
     * @param pCtx       the detail's context
     * @return whether the criterion holds
     */
    protected boolean checkMatchCriteria(String pCriterion, ActionDetailContext pCtx) {
        throw new RuntimeException(String.format("Unknown match criterion [%s] at sequence [%s]", pCriterion,
                pCtx.actionDetail().getSequenceNo()));
    }

    /**
     * Evaluates a Groovy expression with the step's binding.
     *
     * @param pExpression the expression
     * @return the result; a GString is returned as its String
     */
    protected Object runGroovy(String pExpression) {
        Script script = mScripts.computeIfAbsent(pExpression, mGroovyShell::parse);
        Object result = script.run();
        return result instanceof GString ? result.toString() : result;
    }

    /**
     * @param pValue a metadata value
     * @return null for null; the trimmed value through Groovy when it starts with a double quote or
     *         {@code COMMON}; else the trimmed value itself
     */
    protected Object runGroovyOrLiteral(String pValue) {
        if (pValue == null) {
            return null;
        }
        String trimmed = pValue.trim();
        if (trimmed.startsWith("\"") || trimmed.startsWith("COMMON")) {
            return runGroovy(trimmed);
        }
        return trimmed;
    }

    /**
     * Sets a variable of the step's Groovy binding.
     *
     * @param pName  the name
     * @param pValue the value
     */
    public void setGroovyVariable(String pName, Object pValue) {
        mGroovyBinding.setVariable(pName, pValue);
    }

    /**
     * @param pName the name
     * @return the value of a variable of the step's Groovy binding, or null when it is not set
     */
    public Object getGroovyVariable(String pName) {
        return mGroovyBinding.getVariable(pName);
    }

    /** Runs before the levels are processed. */
    protected void beforeMetadataProcessing(MigrationStep pStep) {
    }

    /** Runs after all levels were processed. */
    protected void afterMetadataProcessing(MigrationStep pStep) {
    }

    /** Runs when a level starts, before {@link #runPreCommands}. */
    protected void beforeLevelMigrate(MigrationLevel pLevel) {
    }

    /** Runs when a level starts, before its first record. */
    protected void runPreCommands(MigrationLevel pLevel) {
    }

    /** Runs after the last record of a level. */
    protected void runPostCommands(MigrationLevel pLevel) {
    }

    /**
     * @return whether the detail's output is suppressed
     */
    protected Boolean getNoOutputFlag(ActionDetail pActionDetail) {
        return pActionDetail.getNoOutputFlag();
    }

    /**
     * Does the step type's work for one action detail.
     *
     * @param pCtx               the detail's context
     * @param pActionDetailValue the resolved value, or null
     * @return the response
     */
    protected abstract ActionDetailResponse processActionDetail(ActionDetailContext pCtx, String pActionDetailValue);

    /** Releases what the step type holds; runs at the end of {@link #migrate}, also on failure. */
    protected abstract void cleanup();

    /**
     * @return the environment the step works on
     */
    public CSSEnvironment getEnvironment() {
        return mEnvironment;
    }

    /**
     * @return the migration object
     */
    public MigrationObject getMigrationObject() {
        return mMigrationObject;
    }

    /**
     * @return the execution context
     */
    public MigrationExecutionContext getExecutionContext() {
        return mExecutionContext;
    }

    /**
     * @return the entity type of the execution context
     */
    public String getEntityType() {
        return mExecutionContext.getEntityType();
    }

    /**
     * @return the entity name of the execution context
     */
    public String getEntityName() {
        return mExecutionContext.getEntityName();
    }

    /**
     * @return the output directory of the execution context, created when missing
     */
    public Path getStepOutputDirectory() {
        Path directory = Path.of(mExecutionContext.getOutputDirectory());
        try {
            return Files.createDirectories(directory);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to create step output directory " + directory, e);
        }
    }
}
