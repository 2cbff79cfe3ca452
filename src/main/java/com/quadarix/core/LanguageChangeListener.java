package com.quadarix.core;

/**
 * Told after the SDK language has changed.
 */
interface LanguageChangeListener {
    void onLanguageChanged(String newLanguage, String oldLanguage);
}
