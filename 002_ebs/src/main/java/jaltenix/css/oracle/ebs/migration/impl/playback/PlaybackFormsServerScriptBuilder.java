package jaltenix.css.oracle.ebs.migration.impl.playback;

import jaltenix.css.oracle.ebs.environment.OracleEBSEnvironment;
import jaltenix.css.remote.endpoint.EndPoint;

import java.util.List;

import static jaltenix.css.core.util.CoreUtils.shellQuote;

/**
 * Builds the shell commands run on a forms server: they source the environment script, which sets
 * {@code APPLTMP}, the folder where the forms server reads the user's playback file and writes its
 * log.
 */
public class PlaybackFormsServerScriptBuilder
{
    private final OracleEBSEnvironment mEnvironment;

    /**
     * @param pEnvironment the environment naming the application user and the environment script
     */
    public PlaybackFormsServerScriptBuilder(OracleEBSEnvironment pEnvironment)
    {
        mEnvironment = pEnvironment;
    }

    /**
     * @return {@code <APPUSER>_playback.fld}, the file the forms server plays for the user
     */
    public String getUserPlaybackFileName()
    {
        return getUserFilePrefix() + "_playback.fld";
    }

    /**
     * @return {@code <APPUSER>_playback.log}, the log the forms server writes for the user
     */
    public String getUserPlaybackLogFileName()
    {
        return getUserFilePrefix() + "_playback.log";
    }

    /**
     * Commands copying the staged playback file to the user's playback file in {@code APPLTMP} and
     * an existing user log into the remote output folder (so its size before the run is known).
     */
    public List<String> buildDeployCommands(EndPoint pEndpoint, String pRemoteInputDir, String pRemoteOutputDir,
                                            String pPlaybackFileName, String pLogFileName)
    {
        return List.of(sourceEnvironmentScript(),
                       String.format("cp %s \"$APPLTMP\"/%s || exit 1",
                                     shellQuote(pRemoteInputDir + "/" + pPlaybackFileName),
                                     shellQuote(getUserPlaybackFileName())),
                       copyLogCommand(pRemoteOutputDir, pLogFileName));
    }

    /**
     * Commands removing the user's playback file and log from {@code APPLTMP}.
     */
    public List<String> buildCleanupCommands(EndPoint pEndpoint, String pUserPlaybackFileName, String pLogFileName)
    {
        return List.of(sourceEnvironmentScript(),
                       String.format("rm -f \"$APPLTMP\"/%s \"$APPLTMP\"/%s",
                                     shellQuote(pUserPlaybackFileName), shellQuote(pLogFileName)));
    }

    /**
     * Commands copying the user's log, when there is one, into the remote output folder.
     */
    public List<String> buildFetchLogCommands(EndPoint pEndpoint, String pRemoteOutputDir, String pLogFileName)
    {
        return List.of(sourceEnvironmentScript(), copyLogCommand(pRemoteOutputDir, pLogFileName));
    }

    private String getUserFilePrefix()
    {
        return mEnvironment.getAppUsername().toUpperCase();
    }

    private String sourceEnvironmentScript()
    {
        return String.format(". %s || exit 1", shellQuote(mEnvironment.getEnvironmentScript()));
    }

    private static String copyLogCommand(String pRemoteOutputDir, String pLogFileName)
    {
        return String.format("mkdir -p %1$s && if [ -f \"$APPLTMP\"/%2$s ]; then cp \"$APPLTMP\"/%2$s %1$s/; fi",
                             shellQuote(pRemoteOutputDir), shellQuote(pLogFileName));
    }
}
