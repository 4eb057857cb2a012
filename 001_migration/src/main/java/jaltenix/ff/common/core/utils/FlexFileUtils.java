package jaltenix.ff.common.core.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import jaltenix.ff.common.core.exceptions.FlexRuntimeException;

/**
 * File helpers. Failures are unchecked ({@link FlexRuntimeException}) except for
 * {@link #copyFile(File, File)}.
 */
public final class FlexFileUtils {

    private FlexFileUtils() {
    }

    /**
     * Creates the directory and its missing parents.
     *
     * @param pDirectory the directory
     */
    public static void ensureDirectory(File pDirectory) {
        try {
            Files.createDirectories(pDirectory.toPath());
        } catch (IOException e) {
            throw new FlexRuntimeException("Failed to create directory " + pDirectory, e);
        }
    }

    /**
     * Writes the lines (UTF-8, one a line) to the file, replacing its content.
     *
     * @param pFile  the file
     * @param pLines the lines
     */
    public static void write(File pFile, List<String> pLines) {
        try {
            Files.write(pFile.toPath(), pLines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new FlexRuntimeException("Failed to write file " + pFile, e);
        }
    }

    /**
     * Copies a file, replacing the target; the target's directory is created when missing.
     *
     * @param pSource the file to copy
     * @param pTarget the copy
     * @throws IOException when the copy fails
     */
    public static void copyFile(File pSource, File pTarget) throws IOException {
        File parent = pTarget.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.copy(pSource.toPath(), pTarget.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Returns the files of a directory whose whole name matches the regular expression, sorted by
     * name; an empty list when the directory does not exist.
     *
     * @param pDirectory the directory
     * @param pRegex     the regular expression for the file names
     * @return the matching files
     */
    public static List<File> getListOfFilesMatchingRegex(File pDirectory, String pRegex) {
        Pattern pattern = Pattern.compile(pRegex);
        File[] files = pDirectory.listFiles(pFile -> pFile.isFile() && pattern.matcher(pFile.getName()).matches());
        if (files == null) {
            return List.of();
        }
        return Arrays.stream(files).sorted(Comparator.comparing(File::getName)).toList();
    }
}
