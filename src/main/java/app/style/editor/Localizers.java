/*
 * Builds localizers from the text tables shipped beside a class: forClass reads the properties
 * resource named after the class, for example LocalizationDefaults.properties for
 * LocalizationDefaults. A key missing from the table is returned as it is.
 */
package app.style.editor;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Factory for localizers backed by properties resources.
 */
final class Localizers {
    private Localizers() {
    }

    /**
     * Returns a localizer over the properties resource named after the class, in its package.
     *
     * @param type the class whose texts are read.
     * @return the localizer for those texts.
     */
    static Localizer forClass(final Class type) {
        final Properties texts = new Properties();

        try (InputStream in = type.getResourceAsStream(type.getSimpleName() + ".properties")) {
            texts.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        return key -> texts.getProperty(key, key);
    }
}
