package jaltenix.css.oracle.ebs.migration.impl.playback.kff;

import jaltenix.css.core.metadata.migration.ActionDetail;
import jaltenix.css.oracle.ebs.migration.impl.playback.MigrationPlaybackFile;
import jaltenix.css.oracle.ebs.migration.impl.playback.kff.EbsKffPlaybackMetadataService.KffSegment;
import jaltenix.css.report.process.datafetching.DataRecord;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * Writes a key flexfield value as playback commands, one {@code FLEX "<code>" "<prompt>" '<value>'}
 * a segment. A low (L) detail also writes the high values of its H sibling
 * ({@code FLEX "<code>" "<prompt>" HIGH}) and the value of its E sibling ({@code FLEX "<code>" EXTRA});
 * the H and E details themselves write nothing.
 */
public class EbsKffPlaybackProcessor
{
    private final MigrationPlaybackFile         mPlaybackFile;
    private final EbsKffPlaybackMetadataService mMetadataService;

    /**
     * @param pPlaybackFile    the script written to
     * @param pMetadataService the key flexfield metadata
     */
    public EbsKffPlaybackProcessor(MigrationPlaybackFile pPlaybackFile, EbsKffPlaybackMetadataService pMetadataService)
    {
        mPlaybackFile = pPlaybackFile;
        mMetadataService = pMetadataService;
    }

    /**
     * @param pContext           the key flexfield detail
     * @param pLevelName         step name of the level
     * @param pRecord            the record; its segment columns give the values when the value is empty
     * @param pParentRecords     the parent records, top first
     * @param pStructureResolver resolves the structure expression to a structure id
     * @throws IOException when the script cannot be written
     */
    public void writeKeyFlexfield(KffPlaybackContext pContext, String pLevelName, DataRecord pRecord,
                                  List<DataRecord> pParentRecords, Function<String, String> pStructureResolver)
            throws IOException
    {
        String behaviour = pContext.kffBehaviour();
        if ("H".equals(behaviour) || "E".equals(behaviour))
        {
            return;
        }
        String code = pContext.flexfieldName();
        String structureId = pStructureResolver.apply(pContext.kffStructure());
        String delimiter = mMetadataService.getDelimiter(code, structureId);
        List<KffSegment> segments = mMetadataService.getSegments(code, structureId);

        String[] values = splitValue(pContext.value(), delimiter);
        for (int i = 0; i < segments.size(); i++)
        {
            KffSegment segment = segments.get(i);
            String value = values != null ? valueAt(values, i)
                                          : Objects.toString(DataRecord.findValue(segment.applicationColumnName(), pRecord,
                                                                             pParentRecords), null);
            writeSegment(pContext, pLevelName, segmentSyntax(code, segment), value);
        }
        if ("L".equals(behaviour))
        {
            String[] highValues = splitValue(pContext.highValue(), delimiter);
            if (highValues != null)
            {
                for (int i = 0; i < segments.size(); i++)
                {
                    writeSegment(pContext, pLevelName, segmentSyntax(code, segments.get(i)) + " HIGH", valueAt(highValues, i));
                }
            }
            if (FlexCommonUtils.isNotEmpty(pContext.extraValue()))
            {
                writeSegment(pContext, pLevelName, String.format("FLEX \"%s\" EXTRA", code), pContext.extraValue());
            }
        }
    }

    /**
     * Among the details right after the current one that are key flexfield details of the same
     * flexfield, the first with the behaviour.
     *
     * @param pActionDetails the details of the action, in order
     * @param pCurrent       the current detail
     * @param pBehaviour     the behaviour looked for (H or E)
     * @return the sibling, or null
     */
    @Nullable
    public static ActionDetail findAdjacentKffSibling(List<ActionDetail> pActionDetails, ActionDetail pCurrent, String pBehaviour)
    {
        int index = -1;
        for (int i = 0; i < pActionDetails.size(); i++)
        {
            if (pActionDetails.get(i) == pCurrent)
            {
                index = i;
                break;
            }
        }
        if (index < 0)
        {
            return null;
        }
        for (ActionDetail next : pActionDetails.subList(index + 1, pActionDetails.size()))
        {
            if (FlexCommonUtils.isEmpty(next.getKffBehaviour())
                || FlexCommonUtils.areNotEqual(next.getFlexfieldName(), pCurrent.getFlexfieldName()))
            {
                return null;
            }
            if (pBehaviour.equals(next.getKffBehaviour()))
            {
                return next;
            }
        }
        return null;
    }

    private void writeSegment(KffPlaybackContext pContext, String pLevelName, String pSyntax, String pValue) throws IOException
    {
        mPlaybackFile.writeFieldValueCommand(pContext.sequenceNo(), pLevelName, pSyntax, pValue);
    }

    private static String segmentSyntax(String pCode, KffSegment pSegment)
    {
        return String.format("FLEX \"%s\" \"%s\"", pCode, pSegment.prompt());
    }

    // Null for an empty value; a trailing empty segment is kept.
    @Nullable
    private static String[] splitValue(String pValue, String pDelimiter)
    {
        return FlexCommonUtils.isEmpty(pValue) ? null : pValue.split(Pattern.quote(pDelimiter), -1);
    }

    @Nullable
    private static String valueAt(String[] pValues, int pIndex)
    {
        return pIndex < pValues.length ? pValues[pIndex] : null;
    }
}
