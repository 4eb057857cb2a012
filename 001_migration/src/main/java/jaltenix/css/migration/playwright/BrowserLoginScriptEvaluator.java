package jaltenix.css.migration.playwright;

import com.microsoft.playwright.Page;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import jaltenix.ff.common.core.logging.FlexLogger;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Runs the environment's {@code BROWSER_LOGIN_SCRIPT}, a Groovy script that logs in on the page
 * in place of the built-in login.
 */
public final class BrowserLoginScriptEvaluator {

    private static final FlexLogger LOG = FlexLogger.getLogger(BrowserLoginScriptEvaluator.class.getName());

    private BrowserLoginScriptEvaluator() {
    }

    /**
     * Runs the script with the variables {@code page}, {@code url}, {@code username},
     * {@code password}, {@code properties} and {@code secureValues}.
     *
     * @param pScript the Groovy script
     * @param pUrl the login URL
     * @param pUser the user name
     * @param pPassword the password
     * @param pPage the page to log in on
     * @param pProperties the environment properties
     * @param pSecureValues the secure values of the environment
     */
    public static void evaluate(String pScript, String pUrl, String pUser, String pPassword, Page pPage,
            Map<String, Serializable> pProperties, List<String> pSecureValues) {
        LOG.logFine("evaluate", "Running the browser login script for {0}", pUrl);
        Binding binding = new Binding();
        binding.setVariable("page", pPage);
        binding.setVariable("url", pUrl);
        binding.setVariable("username", pUser);
        binding.setVariable("password", pPassword);
        binding.setVariable("properties", pProperties);
        binding.setVariable("secureValues", pSecureValues);
        new GroovyShell(binding).evaluate(pScript);
    }
}
