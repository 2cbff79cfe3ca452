/*
 * Holds a solution's name, default language and list of languages, set once through the
 * package-private constructor and returned as given.
 */
package com.quadarix.core;

import java.util.List;

/**
 * The name and languages of a solution.
 *
 * @deprecated use MPSolution.
 */
@Deprecated
public class MPSolutionInfo {

    private final String name;
    private final String defaultLanguage;
    private final List<String> availableLanguages;

    MPSolutionInfo(String name, String defaultLanguage, List<String> availableLanguages) {
        this.name = name;
        this.defaultLanguage = defaultLanguage;
        // The list is kept as passed, so its owner's later changes show through the getter.
        this.availableLanguages = availableLanguages;
    }

    public String getName() {
        return name;
    }

    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    public List<String> getAvailableLanguages() {
        return availableLanguages;
    }
}
