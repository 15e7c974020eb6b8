package translator;

import java.util.Locale;

/**
 * Names of the language codes used in XLIFF files.
 */
public class LanguageCodes {

    /**
     * The English name of a code such as "fr-FR" ("French (France)"), or null for a code whose
     * language Java does not know.
     */
    public static String getName(String code) {
        Locale locale = Locale.forLanguageTag(code.replace('_', '-'));
        String language = locale.getLanguage();
        if (language.isEmpty() || locale.getDisplayLanguage(Locale.ENGLISH).equals(language))
            return null;
        return locale.getDisplayName(Locale.ENGLISH);
    }
}
