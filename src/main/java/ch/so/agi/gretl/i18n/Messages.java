/*
 * Looks up a message pattern by key in the resource bundle for the given locale and fills its
 * placeholders with MessageFormat.
 */
package ch.so.agi.gretl.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/** Task messages from the bundle ch/so/agi/gretl/i18n/messages, formatted with MessageFormat. */
public final class Messages {
    private static final String BUNDLE = "ch.so.agi.gretl.i18n.messages";

    private Messages() {
    }

    public static String format(Locale locale, String key, Object... arguments) {
        // The formatter uses the same locale as the bundle, so numbers and dates in the arguments
        // follow it too.
        return new MessageFormat(ResourceBundle.getBundle(BUNDLE, locale).getString(key), locale)
                .format(arguments);
    }
}
