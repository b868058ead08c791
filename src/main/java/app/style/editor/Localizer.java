/*
 * Source of the texts shown by the style editor. The panel asks for each label, action and
 * section title by key; Localizers builds localizers from the texts shipped with the program.
 */
package app.style.editor;

/**
 * Looks up the text for a key.
 */
interface Localizer {
    /**
     * Returns the text for the key.
     *
     * @param key the key of the text, for example "StyleEditor.label.none".
     * @return the text for the key.
     */
    String getString(String key);
}
