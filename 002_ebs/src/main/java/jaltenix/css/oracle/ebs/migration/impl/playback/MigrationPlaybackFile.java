package jaltenix.css.oracle.ebs.migration.impl.playback;

import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * An Oracle EBS forms playback script being written: one command a line, a comment
 * {@code # <level> <sequence>} before each field command, {@code END} as the last line. Lines
 * starting with {@code #} are comments.
 */
public class MigrationPlaybackFile
{
    private final Path           mFilePath;
    private final BufferedWriter mWriter;

    /**
     * Creates (or empties) the script file.
     *
     * @param pFilePath path of the script
     * @throws IOException when the file cannot be created
     */
    public MigrationPlaybackFile(Path pFilePath) throws IOException
    {
        mFilePath = pFilePath;
        mWriter = Files.newBufferedWriter(pFilePath, StandardCharsets.UTF_8);
    }

    /**
     * Writes the command choosing the inventory organization: {@code ORGANIZATION '<code>' '<name>'}.
     */
    public void writeInventoryOrgCommand(String pOrganizationCode, String pOrganizationName) throws IOException
    {
        writeLine(String.format("ORGANIZATION %s %s", quote(pOrganizationCode), quote(pOrganizationName)));
    }

    /**
     * Writes the command run before the first record of a level; null or empty writes nothing.
     */
    public void writePreFirstRecCommand(String pCommand) throws IOException
    {
        writeCommandIfGiven(pCommand);
    }

    /**
     * Writes the command run after the last record of a level; null or empty writes nothing.
     */
    public void writePostLastRecCommand(String pCommand) throws IOException
    {
        writeCommandIfGiven(pCommand);
    }

    /**
     * Writes a field function command (a forms key or action such as {@code NEXT_FIELD}) after
     * its comment.
     */
    public void writeFieldFunctionCommand(String pSequenceNo, String pLevelName, String pFieldFunction) throws IOException
    {
        writeComment(pSequenceNo, pLevelName);
        writeLine(pFieldFunction);
    }

    /**
     * Writes a field value command {@code <syntax> '<value>'} after its comment; a null value is
     * written as {@code ''}.
     */
    public void writeFieldValueCommand(String pSequenceNo, String pLevelName, String pFieldValueSyntax, String pValue)
            throws IOException
    {
        writeComment(pSequenceNo, pLevelName);
        writeLine(String.format("%s %s", pFieldValueSyntax, quote(pValue)));
    }

    /**
     * Writes {@code END} and closes the file.
     */
    public void finalizeFile()
    {
        try (mWriter)
        {
            writeLine("END");
        }
        catch (IOException e)
        {
            throw new UncheckedIOException("Failed to finalize playback file " + mFilePath, e);
        }
    }

    /**
     * @return the file name of the script
     */
    public String getFileName()
    {
        return mFilePath.getFileName().toString();
    }

    /**
     * @return the path of the script
     */
    public Path getFilePath()
    {
        return mFilePath;
    }

    private void writeCommandIfGiven(String pCommand) throws IOException
    {
        if (FlexCommonUtils.isNotEmpty(pCommand))
        {
            writeLine(pCommand);
        }
    }

    private void writeComment(String pSequenceNo, String pLevelName) throws IOException
    {
        writeLine(String.format("# %s %s", pLevelName, pSequenceNo));
    }

    private void writeLine(String pLine) throws IOException
    {
        mWriter.write(pLine);
        mWriter.newLine();
    }

    // 'it''s' for it's; null as ''.
    private static String quote(String pValue)
    {
        return "'" + (pValue == null ? "" : pValue.replace("'", "''")) + "'";
    }
}
