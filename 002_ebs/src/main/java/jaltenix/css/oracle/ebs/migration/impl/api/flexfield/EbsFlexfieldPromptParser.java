package jaltenix.css.oracle.ebs.migration.impl.api.flexfield;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Parses flexfield values written as lines of {@code <prompt>: <value>}.
 */
public final class EbsFlexfieldPromptParser {

  private EbsFlexfieldPromptParser() {
  }

  /**
   * A parsed line: the prompt (empty when the line has none) and its value.
   *
   * @param prompt the prompt, or empty
   * @param value  the value after the prompt, or the whole line when there is no prompt
   */
  public record PromptAndValue(String prompt, String value) {
  }

  /**
   * @return the non-blank lines of the text, trimmed; empty for null
   */
  public static List<String> splitLines(String pText) {
    List<String> lines = new ArrayList<>();
    if (pText != null) {
      for (String line : pText.split("\\R")) {
        if (!line.isBlank()) {
          lines.add(line.trim());
        }
      }
    }
    return lines;
  }

  /**
   * Splits a line at the first {@code :} whose left part (trimmed) is a prompt, so that a prompt
   * or a value may itself hold a colon. Without such a colon the prompt is empty.
   */
  public static PromptAndValue parsePromptAndValue(String pLine, Predicate<String> pIsPrompt) {
    for (int index = pLine.indexOf(':'); index >= 0; index = pLine.indexOf(':', index + 1)) {
      String prompt = pLine.substring(0, index).trim();
      if (!prompt.isEmpty() && pIsPrompt.test(prompt)) {
        return new PromptAndValue(prompt, pLine.substring(index + 1).trim());
      }
    }
    return new PromptAndValue("", pLine.trim());
  }

  /**
   * @return the value of the first line with the given prompt, or empty when none has it. The
   * given prompt counts as a prompt besides those of the predicate, since a context prompt is no
   * segment prompt.
   */
  public static String findValueForPrompt(List<String> pLines, String pPrompt, Predicate<String> pIsPrompt) {
    for (String line : pLines) {
      PromptAndValue parsed = parsePromptAndValue(line, pIsPrompt.or(pPrompt::equals));
      if (parsed.prompt().equals(pPrompt)) {
        return parsed.value();
      }
    }
    return "";
  }
}
