package jaltenix.css.migration.type.impl.browser;

import com.microsoft.playwright.Frame;

/**
 * The step type that runs browser actions: it holds the Groovy variables and the frame the
 * actions work in.
 */
public interface BrowserActionRunner
{
    /**
     * @param pName a variable name
     * @return the variable's value, or null when it is not set
     */
    Object getGroovyVariable( String pName );

    /**
     * @param pName  a variable name
     * @param pValue its new value
     */
    void setGroovyVariable( String pName, Object pValue );

    /**
     * @return the frame the actions work in, or null for the page itself
     */
    Frame getCurrentFrame();

    /**
     * @param pFrame the frame the next actions work in, or null for the page itself
     */
    void setCurrentFrame( Frame pFrame );
}
