package jaltenix.css.oracle.ebs.migration.impl.playback.kff;

import jaltenix.css.core.environment.EnvironmentConnectionException;
import jaltenix.css.core.environment.EnvironmentFetchingException;
import jaltenix.css.core.util.CoreUtils;
import jaltenix.css.oracle.ebs.environment.OracleEBSEnvironment;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Reads the segment delimiter and the enabled segments of a key flexfield structure.
 */
public class EbsKffPlaybackMetadataService
{
    private static final String DELIMITER_SQL = """
            SELECT fifs.concatenated_segment_delimiter
            FROM   fnd_id_flex_structures fifs
            WHERE  fifs.id_flex_code = ?
            AND    fifs.id_flex_num = ?
            """;
    private static final String SEGMENTS_SQL = """
            SELECT fifs.form_left_prompt
            ,      fifs.application_column_name
            FROM   fnd_id_flex_segments_vl fifs
            WHERE  fifs.id_flex_code = ?
            AND    fifs.id_flex_num = ?
            AND    fifs.enabled_flag = 'Y'
            ORDER BY fifs.segment_num
            """;

    private final OracleEBSEnvironment mEnvironment;

    /**
     * A segment of a structure.
     *
     * @param prompt                its prompt in the form
     * @param applicationColumnName its column (e.g. SEGMENT1)
     */
    public record KffSegment(String prompt, String applicationColumnName)
    {
    }

    /**
     * @param pEnvironment Oracle EBS environment
     */
    public EbsKffPlaybackMetadataService(OracleEBSEnvironment pEnvironment)
    {
        mEnvironment = pEnvironment;
    }

    /**
     * @param pFlexCode   key flexfield code
     * @param pStructureId structure id ({@code id_flex_num})
     * @return the concatenated segment delimiter
     * @throws RuntimeException when the structure is not found
     */
    public String getDelimiter(String pFlexCode, String pStructureId)
    {
        List<String> delimiters = fetch(DELIMITER_SQL, pFlexCode, pStructureId,
                                        pRow -> (String) pRow.get("CONCATENATED_SEGMENT_DELIMITER"));
        if (FlexCommonUtils.isEmpty(delimiters) || FlexCommonUtils.isEmpty(delimiters.get(0)))
        {
            throw new RuntimeException(String.format("No key flexfield structure [%s] of [%s] found", pStructureId, pFlexCode));
        }
        return delimiters.get(0);
    }

    /**
     * @param pFlexCode   key flexfield code
     * @param pStructureId structure id ({@code id_flex_num})
     * @return the enabled segments in segment order
     */
    public List<KffSegment> getSegments(String pFlexCode, String pStructureId)
    {
        return fetch(SEGMENTS_SQL, pFlexCode, pStructureId,
                     pRow -> new KffSegment((String) pRow.get("FORM_LEFT_PROMPT"), (String) pRow.get("APPLICATION_COLUMN_NAME")));
    }

    private <T> List<T> fetch(String pSql, String pFlexCode, String pStructureId,
                              Function<Map<String, Object>, T> pMapper)
    {
        Long structureId;
        try
        {
            structureId = CoreUtils.toLong(pStructureId);
        }
        catch (NumberFormatException e)
        {
            throw new RuntimeException(String.format("Key flexfield structure [%s] of [%s] is not a structure id", pStructureId, pFlexCode), e);
        }
        try
        {
            return mEnvironment.fetchDataForSql(pSql, pMapper, pFlexCode, structureId);
        }
        catch (EnvironmentConnectionException | EnvironmentFetchingException e)
        {
            throw new RuntimeException(String.format("Failed to read key flexfield structure [%s] of [%s]", pStructureId, pFlexCode), e);
        }
    }
}
