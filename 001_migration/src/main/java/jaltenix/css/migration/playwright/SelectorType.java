package jaltenix.css.migration.playwright;

/**
 * How a browser action turns an element reference into a selector: by id, by name attribute, as
 * given, or by the text of a button.
 */
public enum SelectorType {
    ID,
    NAME,
    RAW,
    BUTTON_TEXT
}
