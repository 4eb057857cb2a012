/*
 * Declares the browser actions that migration code calls through one type: navigation and login,
 * clicking, typing and clearing, dropdown and checkbox handling, existence checks and waits, frame
 * lookup, tab switching, scrolling and key presses. Many operations come in pairs, one taking only
 * a selector string and an overload that also takes a Playwright Frame. The interface holds no
 * state and fixes no call order; such rules belong to whatever class implements it.
 */
package jaltenix.css.migration.playwright;

import com.microsoft.playwright.Frame;

public interface BrowserDriver {

    void navigate(String url);
	public void login(String url, String username, String password);
	public void clickElement(final String selector);
    /**
     * Same action as the selector-only form, but the caller passes the Playwright Frame that the
     * selector is meant for.
     */
    public void clickElement(final Frame frame, final String selector);
    public void clickRadioButtonByValue(final String groupName, final String value);
    /**
     * Returns nothing, unlike elementExists, so what happens on a missing element is up to the
     * implementation.
     */
    public void checkElementExists(final String selector);
    public void checkElementExists(final Frame frame, final String selector);
    public void checkElementValueEquals(String locator, String expectedValue);
    public void clearElement(final String selector);
    public void clearElement(final Frame frame, final String selector);
    void close();

	public void doubleClickElement(final String selector);
	/**
	 * Boolean counterpart of checkElementExists; its parameter is named ident rather than
	 * selector.
	 */
	public boolean elementExists(final String ident);
    public boolean elementExists(final Frame frame, final String selector);
    boolean isElementChecked(final String selector);
    boolean isElementChecked(final Frame frame, final String selector);
    public boolean isCheckboxReadOnly(final String selector);
    public boolean isCheckboxReadOnly(final Frame frame, final String selector);
    public boolean dropdownContainsText(final String selector, String expectedText);
    boolean isElementDisabled(String selector);
    void hoverElement(String selector);
    public void selectDropdownByText(final String selector, final String text);
    public void selectDropdownByTextWithOnchange(final String selector, final String text);
    void selectDropdownByPartialText(final String selector, final String partialText);
    void selectDropdownByValue(final String selector, final String value);
    public void selectDropdownByValueWithOnchange(final String selector, final String value);
    public void setElementValue(final String selector, final String value, final  boolean enterEvent);
    public void setElementValue(final Frame frame, final String selector, final String value, final boolean enterEvent);
    /**
     * The timeout is an int counted in milliseconds, as its name states, and a Frame is returned.
     */
    public Frame waitForFrameContaining(final String ident, final String searchText, final int timeoutMilliseconds);
    Frame waitForFrameBySelector(final String frameSelector);
    /**
     * Takes a parent Frame, so a frame can be looked up relative to another frame instead of the
     * page.
     */
    Frame waitForFrameBySelector(final Frame parentFrame, final String frameSelector);
    public void switchBackToPreviousPage();
    public void switchToLatestTab();
    public void waitForLoad();
    public void waitElementExists(final String selector);
    public void waitElementNotExists(final String selector);

    String getElementAttribute(final String selector, final String attributeName);
    String getElementTagName(String selector);
    String getElementValue(final String selector);
    public String getElementValue(final Frame frame, final String selector);

    public void scrollToTop(final String tableSelector);
    public void scrollToElement(final String selector);
    public void sendKeysToElement(final String selector, final String keys);
    void keyDown(String key);
    void keyUp(String key);
    /**
     * The timeout here has no unit in its name, unlike the milliseconds parameter of
     * waitForFrameContaining.
     */
    void waitForTimeout(int timeout);
    void openLovWindow(final String openPopupBtn);
    void openLovWindowFromSelect(String selectSelector, String triggerImgSelector);

    public void clickElementAndWaitForLoad(final String formLinkSelector);
    void clickElementAndWaitForLoad(Frame frame, final String formLinkSelector);
    void clickElementUsingJs(String selector);

    /**
     * Takes a checkbox id rather than a selector, together with the checked state the caller
     * wants.
     */
    public void setCheckboxWithOafAutoSubmit(final String checkboxId, final boolean shouldBeChecked);
}
