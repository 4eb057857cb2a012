package jaltenix.css.oracle.ebs.migration.impl.api.dff;

/**
 * One segment of a descriptive flexfield.
 *
 * @param prompt                form prompt of the segment
 * @param applicationColumnName column the segment is stored in, such as ATTRIBUTE1
 * @param flexValueSetId        id of its value set, or null
 * @param validationType        validation type of the value set, "NONE" without one
 * @param flexValueSetName      name of its value set, or null
 * @param formatType            format type of the value set (X standard date, Y standard date time)
 */
public record EbsDffApiSegment(String prompt, String applicationColumnName, String flexValueSetId,
                               String validationType, String flexValueSetName, String formatType) {
}
