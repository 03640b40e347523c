package tech.quadatec.travelmatechina.Models;

/**
 * A language in the pickers: the code the app stores and the label the spinner shows.
 */
public class LanguageEntry {
    private String code;
    private String label;

    public LanguageEntry(String code, String label) {
        this.code = code;
        this.label = label;
    }

    public String getCode() { return code; }

    @Override
    public String toString() { return label; }
}
