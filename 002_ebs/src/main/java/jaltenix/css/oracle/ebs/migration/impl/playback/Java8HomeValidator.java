package jaltenix.css.oracle.ebs.migration.impl.playback;

import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Checks the Java 8 home directory that launches the forms JNLP with Java Web Start.
 */
public final class Java8HomeValidator
{
    private Java8HomeValidator()
    {
    }

    /**
     * @param pJava8HomeDirectory the configured Java 8 home directory
     * @return its absolute path
     * @throws RuntimeException when it is not configured, does not exist, lacks {@code bin/javaws},
     *                          or its {@code release} file does not say {@code JAVA_VERSION="1.8}
     */
    public static String validateJava8HomeDirectory(String pJava8HomeDirectory)
    {
        if (FlexCommonUtils.isEmpty(pJava8HomeDirectory))
        {
            throw new RuntimeException("Java 8 home directory must be configured for playback migration.");
        }
        Path home = Paths.get(pJava8HomeDirectory).toAbsolutePath().normalize();
        if (!Files.isDirectory(home))
        {
            throw new RuntimeException(String.format("Java 8 home directory [%s] does not exist.", home));
        }
        if (!Files.isRegularFile(home.resolve("bin").resolve(FlexCommonUtils.isWindows() ? "javaws.exe" : "javaws")))
        {
            throw new RuntimeException(String.format("Java 8 home directory [%s] holds no bin/javaws.", home));
        }
        Path release = home.resolve("release");
        String releaseText;
        try
        {
            releaseText = Files.isRegularFile(release) ? Files.readString(release, StandardCharsets.UTF_8) : "";
        }
        catch (IOException e)
        {
            throw new RuntimeException(String.format("Cannot read the release file of Java 8 home directory [%s].", home), e);
        }
        if (!releaseText.contains("JAVA_VERSION=\"1.8"))
        {
            throw new RuntimeException(String.format("Java 8 home directory [%s] is not a Java 8: its release file does not say JAVA_VERSION=\"1.8.",
                                                     home));
        }
        return home.toString();
    }
}
