/*
 * Names the default English texts of the style editor. The texts themselves are plain data in
 * LocalizationDefaults.properties beside this class, which Localizers.forClass reads; the panel
 * uses them when it is given no localizer.
 */
package app.style.editor;

/**
 * Marker class whose properties resource holds the default texts.
 */
final class LocalizationDefaults {
    private LocalizationDefaults() {
    }
}
