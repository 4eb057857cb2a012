/*
 * Exercises PlaywrightDriver through the calls the migration steps make: filling and reading
 * fields, clicks and keys, dropdowns, frames, windows, scrolling, login and downloads. The static
 * setup builds one driver, rooted at the JUnit temp directory, and one HTTP server on a free
 * loopback port; every test shares both, and both are closed after all tests. Each test first
 * navigates to its own page, so tests do not depend on what an earlier one left shown. The login
 * test resets the engine's environment properties in a finally block so later tests run without
 * them.
 */
package jaltenix.css.migration.playwright;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.microsoft.playwright.Frame;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jaltenix.css.migration.exception.MigrationBrowserException;
import jaltenix.css.plugin.ExecutionContext;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * PlaywrightDriver as the migration steps use it, on small local pages (file URLs) and, for page
 * loads and downloads, a tiny HTTP server on the loopback address. One browser serves all tests;
 * each test opens the page it needs first.
 */
class PlaywrightDriverTest {

    /**
     * Static so one temp directory serves the whole class: it is the shared driver's application
     * root and the folder downloads are saved to.
     */
    @TempDir
    static Path sRoot;

    private static PlaywrightDriver sDriver;
    private static HttpServer sServer;

    @BeforeAll
    static void start() throws IOException {
        // The driver takes its application root from the execution context, here the temp
        // directory.
        ExecutionContext context = new ExecutionContext();
        context.setApplicationRootDirectory(sRoot.toString());
        sDriver = new PlaywrightDriver(context);

        // Port 0 lets the system choose a free port, which server() reads back; a backlog of 0
        // means the system default.
        sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root page has two links: #go leads to the slow page and #dl to a file served as an
        // attachment.
        sServer.createContext("/", ex -> send(ex, "text/html",
                "<a id=go href=/slow>go</a> <a id=dl href=/f.txt>dl</a>"));
        // The image answers late, so the page is still loading for a while after the click.
        sServer.createContext("/slow", ex -> send(ex, "text/html",
                "<b id=out></b><img src=/delay onerror=\"out.textContent='loaded'\">"));
        // Answers after 600 ms with 404 and no body (length -1), so the image fails to load and
        // its onerror handler writes loaded into #out.
        sServer.createContext("/delay", ex -> {
            sleep(600);
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        // The attachment Content-Disposition header makes the browser treat the response as a
        // download instead of showing it.
        sServer.createContext("/f.txt", ex -> {
            ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=f.txt");
            send(ex, "text/plain", "payload");
        });
        sServer.start();
    }

    @AfterAll
    static void stop() {
        sDriver.close();
        // stop(0) shuts the server down without waiting for open exchanges.
        sServer.stop(0);
    }

    /**
     * Sends 200 with the exact byte length of the UTF-8 body; closing the exchange ends the
     * response.
     */
    private static void send(HttpExchange pExchange, String pType, String pBody) throws IOException {
        byte[] body = pBody.getBytes(StandardCharsets.UTF_8);
        pExchange.getResponseHeaders().add("Content-Type", pType);
        pExchange.sendResponseHeaders(200, body.length);
        pExchange.getResponseBody().write(body);
        pExchange.close();
    }

    /**
     * Called inside a handler, whose handle method may throw only IOException, so an interrupt
     * restores the flag instead of being thrown.
     */
    private static void sleep(long pMillis) {
        try {
            Thread.sleep(pMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Turns a classpath resource under /pages into a file: URL; a missing resource makes
     * getResource return null, and the resulting failure is rethrown as IllegalStateException.
     */
    private static String page(String pName) {
        try {
            return Paths.get(PlaywrightDriverTest.class.getResource("/pages/" + pName).toURI()).toUri().toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds a loopback URL with the port the server was given at start.
     */
    private static String server(String pPath) {
        return "http://127.0.0.1:" + sServer.getAddress().getPort() + pPath;
    }

    /**
     * The test pages report what happened in #out, read here as that element's value.
     */
    private static String out() {
        return sDriver.getElementValue("#out");
    }

    @Test
    void valuesAreSetClearedAndRead() {
        sDriver.navigate(page("form.html"));
        // Selectors work with the css= and id: prefixes as well as plain CSS; with false the field
        // is filled at once, so its key listener does not fire and #out keeps its initial -.
        sDriver.setElementValue("css=#name", "abc", false);
        assertEquals("abc", sDriver.getElementValue("id:name"));
        assertEquals("-", out(), "fill sends no key events");

        // With true the text is typed one key at a time, so #out ends with the last key, y.
        sDriver.setElementValue("#name", "xy", true);
        assertEquals("xy", sDriver.getElementValue("#name"));
        assertEquals("y", out(), "keystrokes send one key event per character");
        sDriver.checkElementValueEquals("#name", "xy");

        sDriver.clearElement("#name");
        assertEquals("", sDriver.getElementValue("#name"));
        // A select gives its chosen option's text, other elements their text.
        assertEquals("One", sDriver.getElementValue("#sel"));
        // The text keeps its leading and trailing spaces.
        assertEquals(" Some text ", sDriver.getElementValue("#txt"));
    }

    @Test
    void clicksHoverRadioAndKeys() {
        sDriver.navigate(page("form.html"));
        sDriver.clickElement("xpath://button[@id='btn']");
        assertEquals("click", out());
        sDriver.doubleClickElement("#dbl");
        assertEquals("dbl", out());
        sDriver.clickElementUsingJs("#js");
        assertEquals("js", out());
        sDriver.hoverElement("#hov");
        assertEquals("hover", out());

        sDriver.clickRadioButtonByValue("input[name=r]", "A");
        assertTrue(sDriver.isElementChecked("input[value=A]"));
        // The DOM value carries an 8-character suffix after the required value.
        sDriver.clickRadioButtonByValue("input[name=r]", "B");
        assertTrue(sDriver.isElementChecked("input[value=B12345678]"));
        // B1 would need a DOM value of ten characters; B12345678 has nine, so no radio matches and
        // the driver throws.
        assertThrows(MigrationBrowserException.class, () -> sDriver.clickRadioButtonByValue("input[name=r]", "B1"));

        sDriver.sendKeysToElement("#name", "Enter");
        assertEquals("Enter", out());
        sDriver.keyDown("Shift");
        sDriver.keyUp("Shift");
        // #out is read only after the release, so the press and release together leave Shift
        // there.
        assertEquals("Shift", out());
    }

    @Test
    void elementChecks() {
        sDriver.navigate(page("form.html"));
        assertTrue(sDriver.elementExists("#name"));
        assertFalse(sDriver.elementExists("#missing"));

        // Both elements change after 300 ms; the waits wait for visibility, not presence.
        sDriver.waitElementExists("#late");
        // Once #late is shown it no longer has the hidden attribute, which therefore reads back as
        // null.
        assertNull(sDriver.getElementAttribute("#late", "hidden"));
        sDriver.waitElementNotExists("#gone");
        sDriver.checkElementExists("#late");

        assertTrue(sDriver.isElementChecked("#chk"));
        assertFalse(sDriver.isElementChecked("#unchk"));
        assertTrue(sDriver.isCheckboxReadOnly("#roImg"));
        // An img checkbox labelled by the field's id stands for the read-only field.
        assertTrue(sDriver.isCheckboxReadOnly("id=roField"));
        assertFalse(sDriver.isCheckboxReadOnly("#chk"));
        assertTrue(sDriver.isElementDisabled("#dis"));
        assertFalse(sDriver.isElementDisabled("#name"));

        sDriver.setElementValue("#name", "live", false);
        // value reads what setElementValue put into the field, while text reads the element's text
        // with its spaces kept.
        assertEquals("live", sDriver.getElementAttribute("#name", "value"));
        assertEquals("attr", sDriver.getElementAttribute("#name", "data-x"));
        assertEquals(" Some text ", sDriver.getElementAttribute("#txt", "text"));
        // Tag names come back in lower case.
        assertEquals("select", sDriver.getElementTagName("#sel"));
    }

    @Test
    void dropdowns() {
        sDriver.navigate(page("form.html"));
        sDriver.selectDropdownByText("#sel", "Two");
        assertEquals("Two", sDriver.getElementValue("#sel"));
        sDriver.selectDropdownByValue("#sel", "3");
        assertEquals("Three", sDriver.getElementValue("#sel"));
        // Only One contains ne, so the partial match has a single option to choose.
        sDriver.selectDropdownByPartialText("#sel", "ne");
        assertEquals("One", sDriver.getElementValue("#sel"));
        // #n reads 3 after the three selections above; below it stays 3 when One is already shown
        // and becomes 4 after the change to 2.
        assertEquals("3", sDriver.getElementValue("#n"));
        // Options without a value attribute are chosen by their text.
        sDriver.selectDropdownByPartialText("#plain", "et");
        assertEquals("Beta", sDriver.getElementValue("#plain"));

        // The onchange forms leave a select that already shows the option alone.
        sDriver.selectDropdownByTextWithOnchange("#sel", "One");
        assertEquals("3", sDriver.getElementValue("#n"));
        sDriver.selectDropdownByValueWithOnchange("#sel", "2");
        assertEquals("4", sDriver.getElementValue("#n"));

        // A text with spaces around it still matches the option Two.
        assertTrue(sDriver.dropdownContainsText("#sel", " Two "));
        assertFalse(sDriver.dropdownContainsText("#sel", "Four"));

        // A read-only element that already shows the value is skipped; another value fails.
        sDriver.selectDropdownByText("#roSel", "Fixed");
        MigrationBrowserException error = assertThrows(MigrationBrowserException.class,
                () -> sDriver.selectDropdownByValue("#roSel", "Other"));
        // The driver wraps the failure, so its reason is in the cause's message.
        assertTrue(error.getCause().getMessage().contains("not updatable"), error.getCause().getMessage());
    }

    @Test
    void oafCheckboxRunsItsOnclickOnce() {
        sDriver.navigate(page("form.html"));
        sDriver.setCheckboxWithOafAutoSubmit("#oaf", true);
        assertTrue(sDriver.isElementChecked("#oaf"));
        // #m reads 1, so the onclick ran exactly once even though the box ended up checked.
        assertEquals("1", sDriver.getElementValue("#m"));
    }

    @Test
    void frames() {
        sDriver.navigate(page("form.html"));
        // Waits up to 5000 ms for a frame whose URL contains frame.html and that holds #inFrame;
        // the 300 ms wait below finds none with other.html and throws.
        Frame frame = sDriver.waitForFrameContaining("#inFrame", "frame.html", 5000);
        sDriver.setElementValue(frame, "#inFrame", "in", false);
        assertEquals("in", sDriver.getElementValue(frame, "#inFrame"));
        assertThrows(MigrationBrowserException.class,
                () -> sDriver.waitForFrameContaining("#inFrame", "other.html", 300));

        Frame outer = sDriver.waitForFrameBySelector("#outer");
        // The frame found by its selector is the same one the URL-based wait found.
        assertEquals(frame, outer);
        Frame inner = sDriver.waitForFrameBySelector(outer, "#inner");
        sDriver.checkElementExists(inner, "#deep");
        // Searched from the page, the selector also reaches the nested frame, while elementExists
        // on the outer frame does not look into its child frame.
        assertEquals(inner, sDriver.waitForFrameBySelector("#inner"));
        assertFalse(sDriver.elementExists(outer, "#deep"));
    }

    @Test
    void windows() {
        sDriver.navigate(page("form.html"));
        sDriver.openLovWindow("#lov");
        // The LOV window becomes the current page, so the calls after this act on it until
        // switchBackToPreviousPage.
        assertEquals("LOV", sDriver.getElementValue("#lovTitle"));
        sDriver.switchBackToPreviousPage();
        assertTrue(sDriver.elementExists("#lov"));

        sDriver.openLovWindowFromSelect("#lovSel", "Open");
        assertTrue(sDriver.elementExists("#lovTitle"));
        sDriver.switchBackToPreviousPage();
        assertFalse(sDriver.elementExists("#lovTitle"));
        // The LOV window stays open after switching back, so switchToLatestTab returns to it.
        sDriver.switchToLatestTab();
        assertTrue(sDriver.elementExists("#lovTitle"));

        // The wait covers the whole load, up to the late image.
        sDriver.navigate(server("/"));
        sDriver.clickElementAndWaitForLoad("#go");
        assertEquals("loaded", sDriver.getElementAttribute("#out", "text"));
    }

    @Test
    void scroll() {
        sDriver.navigate(page("form.html"));
        sDriver.scrollToElement("#box | #far");
        sDriver.checkElementValueEquals("#out", "down");
        sDriver.scrollToTop("#box");
        sDriver.checkElementValueEquals("#out", "top");
    }

    @Test
    void loginThroughHelperAndScript() {
        // With no environment properties the driver's own login is used, with the password passed
        // in.
        sDriver.getEngine().setEnvironmentProperties(null);
        sDriver.login(page("login.html"), "me", "pw");
        assertTrue(sDriver.elementExists("#name"));

        MigrationBrowserException error = assertThrows(MigrationBrowserException.class,
                () -> sDriver.login(page("login.html"), "me", "wrong"));
        // The reason is in the cause's message, which starts with Login failed.
        assertTrue(error.getCause().getMessage().startsWith("Login failed"), error.getCause().getMessage());

        Map<String, Serializable> properties = new HashMap<>();
        // The script refers to url, username, secureValues and properties; the password comes from
        // secureValues[0], so null is passed as the password below.
        properties.put("BROWSER_LOGIN_SCRIPT", "page.navigate(url); page.fill('[name=u]', username);"
                + " page.fill('[name=p]', secureValues[0]); page.click(properties.SUBMIT); page.waitForLoadState()");
        properties.put("SUBMIT", "button");
        sDriver.getEngine().setEnvironmentProperties(properties);
        sDriver.getEngine().setSecureValues(List.of("pw"));
        try {
            sDriver.login(page("login.html"), "me", null);
            assertTrue(sDriver.elementExists("#name"));
        } finally {
            // Reset even when the login fails, so later tests log in without the script.
            sDriver.getEngine().setEnvironmentProperties(null);
        }
    }

    @Test
    void downloadReachesTheConsumer() throws IOException {
        // Holds the saved path set inside the consumer lambda, where a local variable could not be
        // assigned.
        AtomicReference<Path> saved = new AtomicReference<>();
        sDriver.getEngine().onDownload(download -> {
            Path target = sRoot.resolve(download.suggestedFilename());
            download.saveAs(target);
            saved.set(target);
        });
        sDriver.navigate(server("/"));
        sDriver.clickElement("#dl");
        // Playwright hands events over only while the driver is called.
        for (int i = 0; i < 50 && saved.get() == null; i++) {
            // Up to 50 waits of 100 ms, about five seconds in all, ending early once the file is
            // saved.
            sDriver.waitForTimeout(100);
        }
        // If no download arrived, saved.get() is null and reading it fails the test.
        assertEquals("payload", Files.readString(saved.get()));
    }

    @Test
    void blankSelectorIsRejected() {
        MigrationBrowserException error = assertThrows(MigrationBrowserException.class,
                () -> sDriver.clickElement(" "));
        // A selector of spaces only counts as blank, and the message says so.
        assertTrue(error.getMessage().contains("null/blank selector"));
        // A null selector is rejected the same way.
        assertThrows(MigrationBrowserException.class, () -> sDriver.setElementValue(null, "v", false));
    }
}
