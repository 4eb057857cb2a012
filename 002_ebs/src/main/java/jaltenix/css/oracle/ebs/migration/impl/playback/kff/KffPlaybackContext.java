package jaltenix.css.oracle.ebs.migration.impl.playback.kff;

/**
 * One key flexfield action detail to write into a playback script.
 *
 * @param flexfieldName the key flexfield code (e.g. MSTK)
 * @param kffBehaviour  L (low or single value), H (high value) or E (extra value)
 * @param kffStructure  the structure expression, resolved to a structure id by the processor
 * @param value         the concatenated segment values
 * @param highValue     for L, the value of the adjacent H detail
 * @param extraValue    for L, the value of the adjacent E detail
 * @param sequenceNo    sequence of the action detail
 * @param levelName     step name of the level
 */
public record KffPlaybackContext(String flexfieldName, String kffBehaviour, String kffStructure, String value,
                                 String highValue, String extraValue, String sequenceNo, String levelName)
{
}
