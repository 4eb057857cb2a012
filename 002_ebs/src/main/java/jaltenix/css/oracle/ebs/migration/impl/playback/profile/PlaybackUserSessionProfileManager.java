package jaltenix.css.oracle.ebs.migration.impl.playback.profile;

import jaltenix.css.core.environment.EnvironmentConnectionException;
import jaltenix.css.core.environment.EnvironmentFetchingException;
import jaltenix.css.oracle.ebs.environment.OracleApiSessionContext;
import jaltenix.css.oracle.ebs.environment.OracleEBSEnvironment;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexCommonUtils;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Sets the user-level profiles the forms session of a playback needs (the session language,
 * {@code ICX_LANGUAGE}) for the time of the playback, and puts back the values the user had.
 */
public class PlaybackUserSessionProfileManager
{
    private static final FlexLogger LOG = FlexLogger.getLogger(PlaybackUserSessionProfileManager.class.getName());

    private static final String LANGUAGE_PROFILE = "ICX_LANGUAGE";
    // fnd_profile.save is a function returning BOOLEAN: FALSE when the value was not saved.
    private static final String SAVE_PROFILE_BLOCK = """
            BEGIN
              IF NOT fnd_profile.save(x_name => ?, x_value => ?, x_level_name => ?, x_level_value => ?) THEN
                raise_application_error(-20001, 'fnd_profile.save returned FALSE');
              END IF;
            END;""";
    private static final String USER_LEVEL_VALUE_SQL = """
            SELECT fpov.profile_option_value
            FROM   fnd_profile_options fpo
            ,      fnd_profile_option_values fpov
            WHERE  fpo.profile_option_name = ?
            AND    fpov.application_id = fpo.application_id
            AND    fpov.profile_option_id = fpo.profile_option_id
            AND    fpov.level_id = 10004
            AND    fpov.level_value = ?
            """;

    private final OracleEBSEnvironment      mEnvironment;
    private final long                      mUserId;
    private final String                    mLanguage;
    private final OracleApiSessionContext   mSessionContext;
    private final Map<String, Serializable> mTokens;
    private boolean                         mApplied;
    private String                          mPreviousLanguageValue;

    /**
     * @param pEnvironment    the EBS environment
     * @param pUserId         the {@code fnd_user.user_id} of the playback user
     * @param pLanguage       the language code of the playback (e.g. US)
     * @param pSessionContext the API session the profiles are saved in
     * @param pTokens         the replacement tokens of the run
     */
    public PlaybackUserSessionProfileManager(OracleEBSEnvironment pEnvironment, long pUserId, String pLanguage,
                                             OracleApiSessionContext pSessionContext, Map<String, Serializable> pTokens)
    {
        mEnvironment = pEnvironment;
        mUserId = pUserId;
        mLanguage = pLanguage;
        mSessionContext = pSessionContext;
        mTokens = pTokens;
    }

    /**
     * Saves the language's NLS language as the user's {@code ICX_LANGUAGE}, remembering the value
     * the user had at user level.
     */
    public void applyProfiles()
    {
        final String methodName = "applyProfiles";
        try
        {
            String nlsLanguage = mEnvironment.getLanguageDisplayName(mLanguage);
            if (FlexCommonUtils.isEmpty(nlsLanguage))
            {
                throw new RuntimeException(String.format("No EBS language found for code [%s]", mLanguage));
            }
            List<String> values = mEnvironment.fetchDataForSql(USER_LEVEL_VALUE_SQL,
                                                               pRow -> (String) pRow.get("PROFILE_OPTION_VALUE"),
                                                               LANGUAGE_PROFILE, mUserId);
            mPreviousLanguageValue = FlexCommonUtils.isEmpty(values) ? null : values.get(0);
            LOG.logInfo(methodName, "Setting {0} of user {1} to {2} (was {3})", LANGUAGE_PROFILE, mUserId, nlsLanguage,
                        mPreviousLanguageValue);
            saveUserProfile(LANGUAGE_PROFILE, nlsLanguage);
            mApplied = true;
        }
        catch (EnvironmentConnectionException | EnvironmentFetchingException e)
        {
            throw new RuntimeException(String.format("Failed to set profile %s for playback user %s", LANGUAGE_PROFILE, mUserId), e);
        }
    }

    /**
     * Saves back the user-level values remembered by {@link #applyProfiles()}; nothing when it did
     * not apply them.
     */
    public void restoreProfiles()
    {
        if (!mApplied)
        {
            return;
        }
        try
        {
            saveUserProfile(LANGUAGE_PROFILE, mPreviousLanguageValue);
            mApplied = false;
        }
        catch (EnvironmentConnectionException | EnvironmentFetchingException e)
        {
            throw new RuntimeException(String.format("Failed to restore profile %s for playback user %s", LANGUAGE_PROFILE, mUserId), e);
        }
    }

    private void saveUserProfile(String pProfileName, String pValue)
            throws EnvironmentConnectionException, EnvironmentFetchingException
    {
        mEnvironment.executePlsqlBlock(SAVE_PROFILE_BLOCK, mSessionContext, mTokens,
                                       pProfileName, pValue, "USER", String.valueOf(mUserId));
    }
}
