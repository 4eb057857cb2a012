/*
 * Builds an Oracle EBS playback script for one migration step and then runs it.
 * beforeMetadataProcessing creates the script file in the step output directory and may write an
 * inventory organization command. beforeLevelMigrate caches each level's pre-first-record and
 * post-last-record commands under the level's step name. runPreCommands, processActionDetail and
 * runPostCommands then append commands to that file, with processActionDetail handing key and
 * descriptive flexfields to their own processors. afterMetadataProcessing finalizes the file and
 * passes it to PlaybackExecutionProcessor. The write methods depend on mPlaybackFile, so
 * beforeMetadataProcessing has to run before any of them.
 */
package jaltenix.css.oracle.ebs.migration.impl.playback;

import jaltenix.css.core.environment.CSSEnvironment;
import jaltenix.css.core.metadata.migration.ActionDetail;
import jaltenix.css.core.metadata.migration.MigrationLevel;
import jaltenix.css.core.metadata.migration.MigrationObject;
import jaltenix.css.core.util.CoreUtils;
import jaltenix.css.migration.MigrationExecutionContext;
import jaltenix.css.migration.MigrationStep;
import jaltenix.css.migration.groovy.MigrationGroovyBinding;
import jaltenix.css.migration.instrumentation.IMigrationStepInstrumentation;
import jaltenix.css.migration.type.ActionDetailContext;
import jaltenix.css.migration.type.ActionDetailResponse;
import jaltenix.css.migration.type.MigrationStepType;
import jaltenix.css.oracle.ebs.environment.OracleEBSEnvironment;
import jaltenix.css.oracle.ebs.migration.EbsResponsibilityEntityService;
import jaltenix.css.oracle.ebs.migration.EbsResponsibilityEntityType;
import jaltenix.css.oracle.ebs.migration.impl.playback.dff.EbsDffPlaybackMetadataService;
import jaltenix.css.oracle.ebs.migration.impl.playback.dff.EbsDffPlaybackProcessor;
import jaltenix.css.oracle.ebs.migration.impl.playback.kff.EbsKffPlaybackMetadataService;
import jaltenix.css.oracle.ebs.migration.impl.playback.kff.EbsKffPlaybackProcessor;
import jaltenix.css.oracle.ebs.migration.impl.playback.kff.KffPlaybackContext;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class OracleEBSPlaybackMigration extends MigrationStepType
{
    private static final FlexLogger LOG = FlexLogger.getLogger(OracleEBSPlaybackMigration.class.getName());

    /**
     * Stays null until beforeMetadataProcessing creates it, and the same instance then collects
     * every command for the step.
     */
    private MigrationPlaybackFile               mPlaybackFile;
    private final EbsDffPlaybackMetadataService mDffMetadataService;
    private final EbsKffPlaybackMetadataService mKffMetadataService;
    private final EbsResponsibilityEntityService mResponsibilityEntityService;
    /**
     * Both maps are keyed by level step name. If a level has several actions carrying the command,
     * the last one put wins. The post command is stored unevaluated, while the pre command is
     * stored already evaluated.
     */
    private final Map<String, String>           mPostLastRecFldCommandByLevel = new HashMap<>();
    private final Map<String, String>           mPreFirstRecFldCommandByLevel = new HashMap<>();

    public OracleEBSPlaybackMigration(CSSEnvironment pEnvironment, MigrationGroovyBinding pGroovyBinding,
                                      MigrationObject pMigrationObject, MigrationExecutionContext pExecutionContext,
                                      List<IMigrationStepInstrumentation> pInstrumentation)
    {
        super(pEnvironment, pGroovyBinding, pMigrationObject, pExecutionContext, pInstrumentation);
        OracleEBSEnvironment ebsEnvironment = (OracleEBSEnvironment) pEnvironment;
        mDffMetadataService = new EbsDffPlaybackMetadataService(ebsEnvironment);
        mKffMetadataService = new EbsKffPlaybackMetadataService(ebsEnvironment);
        // Lets the service evaluate Groovy expressions through this step's own runGroovy and
        // binding.
        mResponsibilityEntityService = new EbsResponsibilityEntityService(pExpression -> runGroovy(pExpression));
    }

    protected void beforeMetadataProcessing(MigrationStep pStep)
    {
        try
        {
            // For core module INV and step Items, the script path is the step output directory
            // plus CM_PB_INV_Items_U.fld.
            Path outputPath = getStepOutputDirectory().resolve(getPlaybackScriptFileName());
            mPlaybackFile = new MigrationPlaybackFile(outputPath);

            //Add inventory organization command if needed
            Map<String, Serializable> additionalProperties = pStep.getModuleStep().getBaseTopLevelStepObject()
                                                                  .getAdditionalPropertyValuesMap();
            // All three must hold: playbackIgnoreOrg is not "true" in any letter case (a missing
            // value passes), the entity type is InventoryOrganization, and the service reports
            // that entity selection is needed for this responsibility.
            if (!"true".equalsIgnoreCase((String) additionalProperties.get("playbackIgnoreOrg")) &&
                FlexCommonUtils.areEqual("InventoryOrganization", getEntityType()) &&
                mResponsibilityEntityService.isEntitySelectionRequired(EbsResponsibilityEntityType.InventoryOrganization))
            {
                // With "true", the organization is the first row of the responsibility's
                // accessible organizations; otherwise it is looked up by the entity name.
                boolean useDefaultOrganization = "true".equalsIgnoreCase((String) additionalProperties.get("playbackUseDefaultOrg"));
                InventoryOrganizationInfo inventoryOrganization = getInventoryOrganization(useDefaultOrganization);
                // A null result means the query returned no rows, and then no organization command
                // is written.
                if (inventoryOrganization != null)
                {
                    mPlaybackFile.writeInventoryOrgCommand(inventoryOrganization.organizationCode(),
                                                           inventoryOrganization.organizationName());
                }
            }
        }
        catch (IOException e)
        {
            // Wrapped as unchecked so that a script that cannot be created stops the step instead
            // of letting it continue with no file.
            throw new RuntimeException("Failed to initialize playback script file", e);
        }
    }

    @Override
    protected void beforeLevelMigrate(MigrationLevel pLevel)
    {
        super.beforeLevelMigrate(pLevel);
        pLevel.getLevelActions().forEach(action -> {
            if (FlexCommonUtils.isNotEmpty(action.getPreFirstRecFldCommnd()))
            {
                // The pre command is evaluated here, once per level, so runPreCommands only writes
                // a ready string.
                mPreFirstRecFldCommandByLevel.put(pLevel.getStepName(),
                                                  (String) runGroovyOrLiteral(action.getPreFirstRecFldCommnd()));
            }
            if (FlexCommonUtils.isNotEmpty(action.getPostLastRecFldCommnd()))
            {
                // Kept raw here; runPostCommands evaluates it when the level's records are done.
                mPostLastRecFldCommandByLevel.put(pLevel.getStepName(), action.getPostLastRecFldCommnd());
            }
        });
    }

    protected void runPreCommands(MigrationLevel pLevel)
    {
        try
        {
            // The lookup gives null for a level whose actions define no pre-first-record command.
            mPlaybackFile.writePreFirstRecCommand(mPreFirstRecFldCommandByLevel.get(pLevel.getStepName()));
        }
        catch (IOException e)
        {
            throw new RuntimeException(String.format("Failed to write pre first record command [%s] - [%s]",
                                                     pLevel.getStepName(),
                                                     mPreFirstRecFldCommandByLevel.get(pLevel.getStepName())), e);
        }
    }

    protected boolean shouldAssumeInsertWithParent()
    {
        return true;
    }

    /**
     * Writes, in order, a field function command, a field value command and then any flexfield
     * commands for one action detail. Each part is written only when its source field is set. The
     * returned response is always a new, empty ActionDetailResponse.
     */
    protected ActionDetailResponse processActionDetail(ActionDetailContext pCtx, String pActionDetailValue)
    {
        ActionDetailResponse response = new ActionDetailResponse();
        try
        {
            ActionDetail actionDetail = pCtx.actionDetail();
            String sequenceNo = actionDetail.getSequenceNo().toString();
            String levelName = pCtx.level().getStepName();

            String fldFunction = actionDetail.getFldFunction();
            if (fldFunction != null)
            {
                String resolvedFldFunction = (String) runGroovyOrLiteral(fldFunction);

                // These two resolved functions end the detail early, so no value or flexfield
                // command is written for it either.
                if (FlexCommonUtils.areEqual("NO_MORE_ACTION_DETAILS", resolvedFldFunction) ||
                    FlexCommonUtils.areEqual("GO_TO_NEXT_RECORD", resolvedFldFunction))
                {
                    return response;
                }

                mPlaybackFile.writeFieldFunctionCommand(sequenceNo, levelName, resolvedFldFunction);
            }

            String fldValueSyntax = actionDetail.getFldValueSyntax();
            if (fldValueSyntax != null)
            {
                String resolvedFldValueSyntax = (String) runGroovyOrLiteral(fldValueSyntax);
                // The evaluated value syntax is written together with the raw action detail value
                // it applies to.
                mPlaybackFile.writeFieldValueCommand(sequenceNo, levelName, resolvedFldValueSyntax, pActionDetailValue);
            }

            String flexFieldName = actionDetail.getFlexfieldName();
            // A non-empty KFF behaviour selects the key flexfield path, which also needs a
            // non-empty structure; if the structure is empty, nothing is written. An empty
            // behaviour selects the descriptive flexfield path.
            if (FlexCommonUtils.isNotEmpty(flexFieldName))
            {
                String kffBehavior = actionDetail.getKffBehaviour();
                if (FlexCommonUtils.isNotEmpty(kffBehavior))
                {
                    String kffStructure = actionDetail.getKffStructure();
                    if (FlexCommonUtils.isNotEmpty(kffStructure))
                    {
                        String resolvedFlexfieldName = (String) runGroovyOrLiteral(flexFieldName);

                        //For L behaviour resolve the H and E siblings right here, before the field values change
                        String highValue = null;
                        String extraValue = null;
                        // For any behaviour other than "L", both sibling values stay null in the
                        // context.
                        if ("L".equals(kffBehavior))
                        {
                            highValue = resolveAdjacentKffSiblingValue(pCtx, "H");

                            extraValue = resolveAdjacentKffSiblingValue(pCtx, "E");
                        }

                        KffPlaybackContext kffContext = new KffPlaybackContext(resolvedFlexfieldName, kffBehavior,
                                                                               kffStructure, pActionDetailValue,
                                                                               highValue, extraValue, sequenceNo,
                                                                               levelName);
                        // The structure resolver is passed as a method reference, so structure
                        // expressions are evaluated against this step's Groovy binding.
                        new EbsKffPlaybackProcessor(mPlaybackFile, mKffMetadataService)
                                .writeKeyFlexfield(kffContext, levelName, pCtx.dataRecord(), pCtx.parentRecords(),
                                                   this::resolveKffStructureValue);
                    }
                }
                else
                {
                    // DFF processing
                    String resolvedFlexfieldName = (String) runGroovyOrLiteral(flexFieldName);
                    new EbsDffPlaybackProcessor(mPlaybackFile, mDffMetadataService)
                            .writeDescriptiveFlexfield(resolvedFlexfieldName, sequenceNo, levelName,
                                                       pActionDetailValue);
                }
            }
        }
        catch (IOException e)
        {
            // The message names the level and sequence number so the failing detail can be found
            // in the metadata.
            throw new RuntimeException(String.format("Failed to write action detail to playback script for [%s]-[Sequence %s]",
                                                     pCtx.level().getStepName(), pCtx.actionDetail().getSequenceNo()), e);
        }
        return response;
    }

    @Override
    protected MigrationStepType.ActionDetailHandling getActionDetailSpecialHandling(@Nullable String pActionDetailValue, ActionDetailContext pCtx)
    {
        // The field function is evaluated first and passed on in place of the action detail value,
        // so the base class decides special handling from the resolved function text.
        String fldFunction = (String) runGroovyOrLiteral(pCtx.actionDetail().getFldFunction());
        return super.getActionDetailSpecialHandling(fldFunction, pCtx);
    }

    @Override
    protected boolean checkMatchCriteria(@Nonnull String pFieldFunction, ActionDetailContext pCtx)
    {
        // A null result means the function is not CHECK_IF_ENTITY_NAME_TO_BE_ENTERED, and matching
        // falls through to the base class.
        Boolean checkEntityToBeEnteredResult = handleEntityToBeEntered(pFieldFunction);
        if (checkEntityToBeEnteredResult != null)
        {
            return checkEntityToBeEnteredResult;
        }

        return super.checkMatchCriteria(pFieldFunction, pCtx);
    }

    protected void runPostCommands(MigrationLevel pLevel)
    {
        // The post command is evaluated only now, after the level's records are processed, and may
        // be absent for a level that defined none.
        String postLastRecCommand = (String) runGroovyOrLiteral(mPostLastRecFldCommandByLevel.get(pLevel.getStepName()));
        try
        {
            mPlaybackFile.writePostLastRecCommand(postLastRecCommand);
        }
        catch (IOException e)
        {
            throw new RuntimeException(String.format("Failed to write post last record command [%s] - [%s]",
                                                     pLevel.getStepName(), postLastRecCommand), e);
        }
    }

    protected void cleanup()
    {
        //Nothing to cleanup here
    }

    protected Boolean getNoOutputFlag(ActionDetail pActionDetail)
    {
        // Setting either flag suppresses output for the detail.
        return pActionDetail.getNoFldOutputFlag() || pActionDetail.getNoOutputFlag();
    }

    @Override
    protected void afterMetadataProcessing(MigrationStep pStep)
    {
        // The base class finishes its processing before the script file is closed off.
        super.afterMetadataProcessing(pStep);

        // The file exists only if beforeMetadataProcessing ran; finalizing completes it before
        // execution reads it.
        if (mPlaybackFile != null)
        {
            mPlaybackFile.finalizeFile();
        }

        // The responsibility and function names come from Groovy evaluation of RESPONSIBILITY_NAME
        // and FUNCTION_NAME at this point.
        new PlaybackExecutionProcessor(mPlaybackFile, (OracleEBSEnvironment) getEnvironment(), getExecutionContext(),
                                       pStep, (String) runGroovy("RESPONSIBILITY_NAME"),
                                       (String) runGroovy("FUNCTION_NAME")).process();
    }

    /**
     * Turns a KFF structure expression into one string. An empty input gives "". A list whose
     * first element is a non-empty map, such as query rows [{ID_FLEX_NUM=101}], gives the first
     * value that map's iterator returns, here "101". Any other non-null result is converted with
     * toString, and a null result gives "".
     */
    private String resolveKffStructureValue(String pKffStructure)
    {
        if (FlexCommonUtils.isEmpty(pKffStructure))
        {
            return "";
        }

        Object result = runGroovyOrLiteral(pKffStructure);
        if (result instanceof List<?> listResult && !listResult.isEmpty())
        {
            Object firstRow = listResult.get(0);
            if (firstRow instanceof Map<?, ?> mapResult && !mapResult.isEmpty())
            {
                Object value = mapResult.values().iterator().next();
                return value != null ? value.toString() : "";
            }
        }
        return result != null ? result.toString() : "";
    }

    @Nullable
    private String resolveAdjacentKffSiblingValue(ActionDetailContext pCtx, String pBehaviour)
    {
        // Looks for an adjacent detail in the same action with the given behaviour, such as "H" or
        // "E" beside an "L" detail.
        ActionDetail siblingDetail = EbsKffPlaybackProcessor
                .findAdjacentKffSibling(pCtx.action().getActionDetails(), pCtx.actionDetail(), pBehaviour);
        if (siblingDetail == null)
        {
            return null;
        }

        // A copy of the current context with only the action detail swapped for the sibling, so
        // the sibling is judged against the same record, action and level.
        ActionDetailContext siblingCtx = new ActionDetailContext(siblingDetail, pCtx.dataRecord(),
                                                                 pCtx.allDataRecords(), pCtx.matchCriteriaResult(),
                                                                 pCtx.action(), pCtx.level(), pCtx.parentRecords(),
                                                                 pCtx.runGroovy());

        // A sibling that this step would not process contributes no value.
        if (!shouldProcessActionDetail(siblingCtx))
        {
            return null;
        }

        // Applying the sibling's binding overwrites the FIELD variables that the current detail
        // still needs. The finally block puts them back even when resolution throws.
        Map<String, Object> savedBindings = snapshotFieldBindings();
        try
        {
            applyActionDetailGroovyBinding(siblingDetail, pCtx.dataRecord(), pCtx.parentRecords(), null);
            return resolveActionValue(siblingCtx);
        }
        finally
        {
            restoreFieldBindings(savedBindings);
        }
    }

    /**
     * Saves FIELD1 through FIELD11 and FIELD, but only the names that are currently bound.
     */
    private Map<String, Object> snapshotFieldBindings()
    {
        Map<String, Object> bindings = new HashMap<>();
        for (int i = 1; i <= 11; i++)
        {
            String name = "FIELD" + i;
            if (mGroovyBinding.hasVariable(name))
            {
                bindings.put(name, mGroovyBinding.getVariable(name));
            }
        }
        if (mGroovyBinding.hasVariable("FIELD"))
        {
            bindings.put("FIELD", mGroovyBinding.getVariable("FIELD"));
        }
        return bindings;
    }

    /**
     * Restores only the names present in the snapshot, so a variable that was first bound by the
     * sibling stays bound afterwards.
     */
    private void restoreFieldBindings(Map<String, Object> pBindings)
    {
        for (int i = 1; i <= 11; i++)
        {
            String name = "FIELD" + i;
            if (pBindings.containsKey(name))
            {
                mGroovyBinding.setVariable(name, pBindings.get(name));
            }
        }
        if (pBindings.containsKey("FIELD"))
        {
            mGroovyBinding.setVariable("FIELD", pBindings.get("FIELD"));
        }
    }

    private String getPlaybackScriptFileName()
    {
        MigrationObject migObj = getMigrationObject();
        // Builds the name from the migration object's core module name and step name.
        return String.format("CM_PB_%s_%s_U.fld", migObj.getCoreModuleName(), migObj.getStepName());
    }

    @Nullable
    private InventoryOrganizationInfo getInventoryOrganization(boolean pUseDefaultOrganization)
    {
        InventoryOrganizationInfo result = null;
        if (pUseDefaultOrganization)
        {
            // Runs the default organization SQL through COMMON.cmExecuteSQL, with
            // RESPONSIBILITY_NAME supplied for the query's single placeholder, and takes
            // ORGANIZATION_CODE and NAME from the first row.
            List<LinkedHashMap<String, Object>> organizationRows = (List<LinkedHashMap<String, Object>>) runGroovy(String.format("COMMON.cmExecuteSQL(\"%s\", RESPONSIBILITY_NAME)", getDefaultOrganizationCodeSql()));
            if (FlexCommonUtils.isNotEmpty(organizationRows))
            {
                LinkedHashMap<String, Object> firstRow = organizationRows.get(0);
                result = new InventoryOrganizationInfo((String) firstRow.get("ORGANIZATION_CODE"),
                                                       (String) firstRow.get("NAME"));
            }
        }
        else
        {
            // The entity name is escaped as a SQL literal here, and the whole query is escaped
            // again below because it is placed inside a Groovy double-quoted string.
            String orgCodeQuery = String.format("SELECT mp.organization_code FROM mtl_parameters mp, hr_all_organization_units hou WHERE hou.name = '%s' and mp.organization_id = hou.organization_id",
                                                CoreUtils.escapeSqlParameter(getEntityName()));
            List<LinkedHashMap<String, Object>> organizationRows = (List<LinkedHashMap<String, Object>>) runGroovy(String.format("COMMON.cmExecuteSQL(\"%s\")",
                                                                                                                                  escapeForGroovyDoubleQuotedString(orgCodeQuery)));
            if (FlexCommonUtils.isNotEmpty(organizationRows))
            {
                // Only the code comes from the query; the entity name itself is used as the
                // organization name.
                result = new InventoryOrganizationInfo((String) organizationRows.get(0).get("ORGANIZATION_CODE"),
                                                       getEntityName());
            }
        }
        return result;
    }

    /**
     * Pairs an organization code with the name written beside it in the inventory organization
     * command.
     */
    private record InventoryOrganizationInfo(String organizationCode, String organizationName)
    {
    }

    private static String getDefaultOrganizationCodeSql()
    {
        // Returns a union of two sets. The first is organizations granted through ORG_ACCESS to
        // the named responsibility while that responsibility's end date has not passed. The second
        // is active inventory organizations that have no ORG_ACCESS rows at all. The whitespace is
        // collapsed to single spaces so the query fits on one line inside the Groovy string
        // literal.
        return """
                SELECT mp.organization_code
                ,      hou.name
                FROM  hr_all_organization_units hou
                ,     mtl_parameters       mp
                ,     ORG_ACCESS                oa
                ,     fnd_responsibility_vl     fr
                WHERE fr.responsibility_name = ?
                AND   nvl(fr.end_date,sysdate + 1) >= trunc(sysdate)
                AND   oa.resp_application_id = fr.application_id
                AND   oa.responsibility_id = fr.responsibility_id
                AND   mp.organization_id = oa.organization_id
                AND   hou.organization_id = mp.organization_id
                UNION\s
                SELECT mp.organization_code
                ,      hou.name
                FROM   mtl_parameters       mp
                ,      hr_organization_information  hoi
                ,      hr_all_organization_units hou
                WHERE  nvl(hou.date_to,sysdate + 1) > trunc(sysdate)
                AND    hoi.organization_id = hou.organization_id
                AND    hoi.org_information_context = 'CLASS'
                AND    hoi.org_information1 = 'INV'
                AND    hoi.org_information2 = 'Y'
                AND    mp.organization_id = hou.organization_id
                AND NOT EXISTS (SELECT 'y'
                                FROM   org_access
                                WHERE  organization_id = hou.organization_id)
                """.replaceAll("\\s+", " ").trim();
    }

    //Escapes backslashes, dollar signs and double quotes for use inside a Groovy double-quoted string
    private static String escapeForGroovyDoubleQuotedString(String pValue)
    {
        // Backslashes are doubled first; otherwise the backslashes added before $ and " would be
        // doubled too. For example, a"b becomes a\"b.
        return pValue.replace("\\", "\\\\").replace("$", "\\$").replace("\"", "\\\"");
    }

    private Boolean handleEntityToBeEntered(String pFieldFunction)
    {
        // Returning null, not false, tells checkMatchCriteria that this function is not handled
        // here.
        if (FlexCommonUtils.areNotEqual("CHECK_IF_ENTITY_NAME_TO_BE_ENTERED", pFieldFunction))
        {
            return null;
        }

        EbsResponsibilityEntityType entityType;
        try
        {
            // The entity type string must match an EbsResponsibilityEntityType constant name
            // exactly.
            entityType = EbsResponsibilityEntityType.valueOf(getEntityType());
        }
        catch (IllegalArgumentException e)
        {
            // An entity type with no matching constant is treated as needing entry.
            return true;
        }
        return mResponsibilityEntityService.isEntitySelectionRequired(entityType);
    }
}
