package com.quadarix.core;

/**
 * Told before the SDK switches to a new language.
 */
interface LanguageLoadListener {
    void onLanguageLoad(String oldLanguage, String newLanguage);
}
