package jaltenix.css.oracle.ebs.migration.impl.playback.dff;

import jaltenix.css.core.environment.EnvironmentConnectionException;
import jaltenix.css.core.environment.EnvironmentFetchingException;
import jaltenix.css.oracle.ebs.migration.impl.api.dff.EbsDffApiSegment;
import jaltenix.css.oracle.ebs.migration.impl.api.flexfield.EbsFlexfieldPromptParser;
import jaltenix.css.oracle.ebs.migration.impl.playback.MigrationPlaybackFile;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Writes a descriptive flexfield value ({@code <prompt>: <value>} lines) as playback commands: the
 * context first, when the flexfield shows it and the value names it, then each segment of that
 * context that has a value, in segment order, as {@code FLEX "<flexfield>" "<prompt>" '<value>'}.
 */
public class EbsDffPlaybackProcessor
{
    private final MigrationPlaybackFile         mPlaybackFile;
    private final EbsDffPlaybackMetadataService mMetadataService;

    /**
     * @param pPlaybackFile    the script written to
     * @param pMetadataService the flexfield metadata
     */
    public EbsDffPlaybackProcessor(MigrationPlaybackFile pPlaybackFile, EbsDffPlaybackMetadataService pMetadataService)
    {
        mPlaybackFile = pPlaybackFile;
        mMetadataService = pMetadataService;
    }

    /**
     * @param pFlexfieldName descriptive flexfield name
     * @param pSequenceNo    sequence of the action detail
     * @param pLevelName     step name of the level
     * @param pValue         the flexfield value, one {@code <prompt>: <value>} a line
     * @throws IOException when the script cannot be written
     */
    public void writeDescriptiveFlexfield(String pFlexfieldName, String pSequenceNo, String pLevelName, String pValue)
            throws IOException
    {
        var metadata = mMetadataService.getMetadata(pFlexfieldName);
        List<String> lines = EbsFlexfieldPromptParser.splitLines(pValue);
        Predicate<String> isPrompt = pPrompt -> mMetadataService.isPromptMatch(pFlexfieldName, pPrompt);
        Map<String, String> promptValues = new HashMap<>();
        for (String line : lines)
        {
            var parsed = EbsFlexfieldPromptParser.parsePromptAndValue(line, isPrompt);
            if (FlexCommonUtils.isNotEmpty(parsed.prompt()))
            {
                promptValues.put(parsed.prompt(), parsed.value());
            }
        }
        try
        {
            String contextCode = "";
            if (metadata.hasContextSegments() && metadata.contextVisible())
            {
                String contextName = EbsFlexfieldPromptParser.findValueForPrompt(lines, metadata.contextPrompt(), isPrompt);
                if (FlexCommonUtils.isNotEmpty(contextName))
                {
                    mPlaybackFile.writeFieldValueCommand(pSequenceNo, pLevelName,
                                                         flexSyntax(pFlexfieldName, metadata.contextPrompt()), contextName);
                    contextCode = mMetadataService.getContextCode(pFlexfieldName, contextName);
                }
            }
            for (EbsDffApiSegment segment : mMetadataService.getSegments(pFlexfieldName, contextCode))
            {
                String value = promptValues.get(segment.prompt());
                if (FlexCommonUtils.isNotEmpty(value))
                {
                    mPlaybackFile.writeFieldValueCommand(pSequenceNo, pLevelName, flexSyntax(pFlexfieldName, segment.prompt()), value);
                }
            }
        }
        catch (EnvironmentConnectionException | EnvironmentFetchingException e)
        {
            throw new RuntimeException(String.format("Failed to read descriptive flexfield [%s]", pFlexfieldName), e);
        }
    }

    private static String flexSyntax(String pFlexfieldName, String pPrompt)
    {
        return String.format("FLEX \"%s\" \"%s\"", pFlexfieldName, pPrompt);
    }
}
