/*
 * Turns a multi-line descriptive flexfield value into an ordered map of IN parameters for an
 * Oracle EBS API call. The text is split into lines, and each line is parsed into a prompt and a
 * value, with the metadata service checking candidate prompts. The context is read from the
 * context prompt's line or, when hidden, from a KFF structure script. The resulting context code
 * selects the segments, and each segment that has a value becomes a parameter named by prefix plus
 * its application column, with the value converted by a value-set lookup or a date conversion.
 */
package jaltenix.css.oracle.ebs.migration.impl.api.dff;

import jaltenix.css.core.environment.EnvironmentConnectionException;
import jaltenix.css.core.environment.EnvironmentFetchingException;
import jaltenix.css.core.metadata.migration.ActionDetail;
import jaltenix.css.migration.type.ActionDetailContext;
import jaltenix.css.oracle.ebs.environment.ProcedureParameterValue;
import jaltenix.css.oracle.ebs.migration.impl.api.flexfield.EbsFlexfieldDateConverter;
import jaltenix.css.oracle.ebs.migration.impl.api.flexfield.EbsFlexfieldPromptParser;
import jaltenix.css.oracle.ebs.migration.impl.api.flexfield.EbsFlexfieldValueSetResolver;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Builds Oracle EBS descriptive flexfield API parameters.
 *
 */
public class EbsDffApiProcessor {

  private static final FlexLogger LOG = FlexLogger.getLogger(EbsDffApiProcessor.class.getName());

  private final EbsDffApiMetadataService mMetadataService;
  private final EbsFlexfieldDateConverter mDateConverter;
  private final EbsFlexfieldValueSetResolver mValueSetResolver;

  /**
   * @param pMetadataService DFF metadata service.
   * @param pDateConverter Date converter.
   * @param pValueSetResolver Value set resolver.
   */
  public EbsDffApiProcessor(final EbsDffApiMetadataService pMetadataService, final EbsFlexfieldDateConverter pDateConverter,
      final EbsFlexfieldValueSetResolver pValueSetResolver) {
    mMetadataService = pMetadataService;
    mDateConverter = pDateConverter;
    mValueSetResolver = pValueSetResolver;
  }

  /**
   * @return Descriptive flexfield API parameters.
   */
  public Map<String, ProcedureParameterValue> processDescriptiveFlexfield(final ActionDetailContext pCtx, final String pFlexfieldName,
      final String pFieldValue, final Function<String, String> pScriptResolver) throws EnvironmentConnectionException,
      EnvironmentFetchingException {
    final var methodName = "processDescriptiveFlexfield";

    LOG.logFinerEntering(methodName, new Object[]{pFlexfieldName, pFieldValue});

    final ActionDetail actionDetail = pCtx.actionDetail();
    final var metadata = mMetadataService.getMetadata(pFlexfieldName);
    final var lines = EbsFlexfieldPromptParser.splitLines(pFieldValue);
    final var promptValues = buildPromptValueMap(pFlexfieldName, lines);
    final var contextName = resolveContextName(pCtx, pFlexfieldName, metadata, lines, actionDetail.getKffStructure(), pScriptResolver);
    String contextCode = "";

    // With no context name, contextCode stays empty and getSegments returns global segments only.
    if (FlexCommonUtils.isNotEmpty(contextName)) {
      contextCode = mMetadataService.getContextCode(pFlexfieldName, contextName);
    }

    // The prefix defaults to P_ and the context parameter's data type to VARCHAR2 when the action
    // detail leaves them empty.
    var parameterPrefix = actionDetail.getDffParameterPrefix();

    if (FlexCommonUtils.isEmpty(parameterPrefix)) {
      parameterPrefix = "P_";
    }

    var parameterDataType = actionDetail.getApiFieldType();

    if (FlexCommonUtils.isEmpty(parameterDataType)) {
      parameterDataType = "VARCHAR2";
    }

    final var parameters = new LinkedHashMap<String, ProcedureParameterValue>();

    // The context parameter is added only when an API field name is configured, and the insertion
    // order of the LinkedHashMap keeps it ahead of the segment parameters.
    if (FlexCommonUtils.isNotEmpty(actionDetail.getApiFieldName())) {
      parameters.put(actionDetail.getApiFieldName(), new ProcedureParameterValue(contextCode, parameterDataType, "IN", null));
    }

    final var segments = mMetadataService.getSegments(pFlexfieldName, contextCode);

    for (var segment : segments) {
      // Segments are matched to parsed lines by exact prompt text; a segment with a missing or
      // empty value produces no parameter at all.
      final var displayValue = promptValues.get(segment.prompt());

      if (FlexCommonUtils.isEmpty(displayValue)) {
        continue;
      }

      final var derivedValue = deriveSegmentValue(segment, displayValue);
      // For example, prefix P_ and column ATTRIBUTE3 give P_ATTRIBUTE3; segment parameters are
      // always VARCHAR2, whatever data type the context parameter uses.
      final var parameterCode = parameterPrefix + segment.applicationColumnName();

      parameters.put(parameterCode, new ProcedureParameterValue(derivedValue, "VARCHAR2", "IN", null));
    }

    LOG.logFinerExiting(methodName, parameters.size());

    return parameters;
  }

  private Map<String, String> buildPromptValueMap(final String pFlexfieldName, final List<String> pLines) {
    final var promptValues = new LinkedHashMap<String, String>();

    for (var line : pLines) {
      // Lines with an empty parsed prompt are dropped, and a later line with the same prompt
      // overwrites the earlier value.
      var parsed = EbsFlexfieldPromptParser.parsePromptAndValue(line, pPrompt -> mMetadataService.isPromptMatch(pFlexfieldName, pPrompt));

      if (FlexCommonUtils.isNotEmpty(parsed.prompt())) {
        promptValues.put(parsed.prompt(), parsed.value());
      }
    }

    return promptValues;
  }

  private String resolveContextName(final ActionDetailContext pCtx, final String pFlexfieldName, final EbsDffApiMetadata pMetadata,
      final List<String> pLines, final String pKffStructure, final Function<String, String> pScriptResolver) {
    // When the metadata reports no context segments, no context is resolved and only global
    // segments follow.
    if (!pMetadata.hasContextSegments()) {
      return "";
    }

    // A hidden context cannot be read from the lines, so the KFF structure text goes to the
    // caller's script resolver and its result becomes the context name; missing structure text
    // fails with the flexfield name and sequence number.
    if (!pMetadata.contextVisible()) {
      if (FlexCommonUtils.isEmpty(pKffStructure)) {
        throw new RuntimeException(String.format(
            "KFF structure SQL is required to resolve hidden DFF context for flexfield [%s] at sequence [%s]", pFlexfieldName, pCtx.actionDetail().getSequenceNo()));
      }

      return pScriptResolver.apply(pKffStructure);
    }

    // A visible context is read from the line whose prompt matches the flexfield's context prompt.
    return EbsFlexfieldPromptParser.findValueForPrompt(pLines, pMetadata.contextPrompt(),
        pPrompt -> mMetadataService.isPromptMatch(pFlexfieldName, pPrompt));
  }

  private String deriveSegmentValue(final EbsDffApiSegment pSegment, final String pDisplayValue) throws EnvironmentConnectionException, EnvironmentFetchingException {
    // Validation type F and then the translatable types are resolved through the value set before
    // format type is checked, so such a segment is never date-converted; format X converts a date,
    // Y a date-time, and anything else passes through unchanged.
    if ("F".equalsIgnoreCase(pSegment.validationType())) {
      return mValueSetResolver.resolveStoredValue(pDisplayValue, pSegment.flexValueSetId());
    }

    if (EbsFlexfieldValueSetResolver.requiresTranslatableValueLookup(pSegment.validationType())) {
      return mValueSetResolver.resolveTranslatableStoredValue(pDisplayValue, pSegment.flexValueSetId());
    }

    if ("X".equalsIgnoreCase(pSegment.formatType())) {
      return mDateConverter.convertStandardDate(pDisplayValue);
    }

    if ("Y".equalsIgnoreCase(pSegment.formatType())) {
      return mDateConverter.convertStandardDateTime(pDisplayValue);
    }

    return pDisplayValue;
  }
}
