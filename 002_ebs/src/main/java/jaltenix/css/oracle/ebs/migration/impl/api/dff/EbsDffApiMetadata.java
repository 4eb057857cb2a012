package jaltenix.css.oracle.ebs.migration.impl.api.dff;

/**
 * Metadata of a descriptive flexfield.
 *
 * @param contextVisible      whether the user enters the context
 * @param contextPrompt       prompt of the context field
 * @param globalSegmentCount  enabled and displayed segments of the global context
 * @param contextSegmentCount enabled and displayed segments of every other context
 */
public record EbsDffApiMetadata(boolean contextVisible, String contextPrompt, int globalSegmentCount,
                                int contextSegmentCount) {

  /**
   * @return true when the flexfield has segments outside the global context.
   */
  public boolean hasContextSegments() {
    return contextSegmentCount > 0;
  }
}
