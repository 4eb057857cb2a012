package jaltenix.css.oracle.ebs.migration.impl.playback.dff;

import jaltenix.css.oracle.ebs.environment.OracleEBSEnvironment;
import jaltenix.css.oracle.ebs.migration.impl.api.dff.EbsDffApiMetadataService;

/**
 * Descriptive flexfield metadata for playback scripts: the same prompts, contexts and segments the
 * API migration reads.
 */
public class EbsDffPlaybackMetadataService extends EbsDffApiMetadataService
{
    /**
     * @param pEnvironment Oracle EBS environment
     */
    public EbsDffPlaybackMetadataService(OracleEBSEnvironment pEnvironment)
    {
        super(pEnvironment);
    }
}
