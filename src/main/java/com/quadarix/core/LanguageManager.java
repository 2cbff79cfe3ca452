package com.quadarix.core;

import androidx.annotation.Nullable;

import com.quadarix.core.errors.MIError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * <p>LanguageManager keeps track of the language used for QuadaRix data and notifies
 * listeners when it changes.</p>
 *
 * To change the currently used language:
 * <pre>
 * {@code
 *     LanguageManager.getInstance().setLanguage("en");
 * }
 * </pre>
 *
 * The LanguageManager initializes itself to the system's default language, and falls back to the
 * solution's default language or "en" when that language is not available.
 */
final class LanguageManager {

    public static final int NO_LANGUAGE = 0;

    private String currentLanguage = null;
    private MPSolution solution = null;
    private String pendingLanguage = null;
    private boolean changePending = false;

    /**
     * Static, so listeners survive initialize() replacing the instance. Only reset() empties them.
     */
    private final static ArrayList<LanguageChangeListener> languageChangeListeners = new ArrayList<>();
    private final static ArrayList<LanguageLoadListener> languageLoadListeners = new ArrayList<>();

    private static LanguageManager instance;
    private static boolean initialized = false;

    /**
     * pendingLanguage is always null in a fresh instance, so the system locale's language becomes
     * both the pending and the requested language.
     */
    private LanguageManager() {
        String systemLang = null;

        if (hasPendingLanguage()) {
            systemLang = getSystemLanguage();
        } else {
            systemLang = Locale.getDefault().getLanguage();
            pendingLanguage = systemLang;
        }

        // Falls back to "en" when no system language is found.
        if (systemLang == null) {
            systemLang = "en";
            pendingLanguage = systemLang;
        }

        // With no solution set, this request is only queued as pending.
        setLanguage(systemLang);
    }

    static LanguageManager getInstance() {
        if (!initialized)
            initialize();

        return instance;
    }

    private boolean hasPendingLanguage() {
        return (pendingLanguage != null);
    }

    /**
     * Every call replaces the instance, and the previous instance's current and pending language
     * are lost.
     */
    static void initialize() {
        LanguageManager.instance = new LanguageManager();
        MPDebugLog.LogI("d2", "Initialized a new LanguageManager");

        initialized = true;
    }

    static boolean isInitialized() {
        return initialized;
    }

    /**
     * The fallback order is the pending language, then the solution's default, then "en". It does
     * nothing when the target equals the current language, ignoring case.
     */
    final void applyPendingLanguage() {
        if (pendingLanguage == null)
            return;

        boolean isAvailableForSolution = false;

        if (solution != null) {
            isAvailableForSolution = isLanguageAvailable(pendingLanguage);
        }

        if (isAvailableForSolution) {
            // Force change the language now
            changeLanguage(currentLanguage, pendingLanguage);
        } else {
            if (solution != null && solution.getDefaultLanguage() != null) {
                String defaultLang = solution.getDefaultLanguage();
                changeLanguage(currentLanguage, defaultLang);
            } else {
                changeLanguage(currentLanguage, "en");
            }
        }

    }

    /**
     * Get the list of available languages for the solution.
     *
     * @return the list of available languages for the solution, or null if no solution has been set
     * or the solution has no available languages
     */
    final @Nullable
    List<String> getAvailableLanguages() {
        if (solution == null) {
            MPDebugLog.LogW("d2", "Solution has not been set on the MPLanguageManager - No available languages");
            return null;
        }

        List<String> languages = null;
        if (solution.getAvailableLanguages() != null) {
            // The unmodifiable wrapper stops callers from changing the list, but it still reflects
            // the solution's own list.
            languages = Collections.unmodifiableList(solution.getAvailableLanguages());
        }
        return languages;
    }

    /**
     * Get the current language set for QuadaRix.
     *
     * @return The current language, else the pending language, else "en"
     */
    final String getLanguage() {
        if (currentLanguage != null)
            return currentLanguage;

        if (pendingLanguage != null)
            return pendingLanguage;

        return "en";
    }

    /**
     * Get the solutions default language
     *
     * @return the solutions default language. null if no solution has been set
     */
    final @Nullable
    String getDefaultLanguage() {
        if (solution == null) {
            MPDebugLog.LogW("d2", "Solution has not been set on the MPLanguageManager - No default language");
            return null;
        }
        return solution.getDefaultLanguage();
    }


    /**
     * Get the pending language
     *
     * @return the pending language, initially the system's default language
     */
    final String getSystemLanguage() {
        return pendingLanguage;
    }

    /**
     * Reset the LanguageManager
     */
    final void reset() {
        solution = null;
        pendingLanguage = null;
        currentLanguage = null;

        languageChangeListeners.clear();
        languageLoadListeners.clear();
    }

    /**
     * Codes shorter than 2 characters are rejected. Matching ignores case, so "EN" matches "en".
     * Without a solution or language list this returns false.
     */
    private boolean isLanguageAvailable(String language) {
        if (language.length() < 2) {
            MPDebugLog.LogW("d2", "Language format not valid");
            return false;
        }

        if (solution != null) {
            List<String> langs = solution.getAvailableLanguages();

            if (langs != null) {

                boolean isAvailable = false;
                for (String s : langs) {
                    if (language.equalsIgnoreCase(s)) {
                        isAvailable = true;
                        break;
                    }
                }
                if (isAvailable) {
                    return true;
                } else {
                    MPDebugLog.LogW("d2", "Language not available for solution");
                }
            }
        }
        return false;
    }

    /**
     * Set the solution on LanguageManager
     *
     * @param solution the solution to set
     */
    final void setSolution(MPSolution solution) {

        this.solution = solution;

        if (solution.getDefaultLanguage() != null && currentLanguage == null && pendingLanguage == null) {
            changeLanguage(null, this.solution.getDefaultLanguage());
        } else if (currentLanguage == null && pendingLanguage != null) {
            applyPendingLanguage();
        }
    }

    /**
     * Set the language to be used in QuadaRix
     *
     * @param language the language that should be used
     */
    final boolean setLanguage(String language) {

        return changeLanguage(currentLanguage, language);
    }

    /**
     * Returns true if the language was applied or matches the current one. Returns false if the
     * change was queued or the language is unavailable.
     */
    private boolean changeLanguage(String prevLanguage, String newLanguage) {

        if (prevLanguage != null && prevLanguage.equalsIgnoreCase(newLanguage)) {
            return true;
        }

        MPDebugLog.LogI("d2", "Is Synchronizing : " + QuadaRix.isSynchronizing() + " Has solution: " + (solution != null));
        boolean ready = !QuadaRix.isSynchronizing() && solution != null;

        // A change applies only when not synchronizing and a solution is set. Otherwise it is
        // stored as pending.
        if (ready) {

            // On the first applied change, listeners see the previously pending language as the
            // previous language.
            if (pendingLanguage != null && prevLanguage == null) {
                prevLanguage = pendingLanguage;
                pendingLanguage = newLanguage;
            }

            // Lowercased with Locale.ROOT so the result does not depend on the device locale's
            // casing rules.
            String language = newLanguage.toLowerCase(Locale.ROOT);
            if (isLanguageAvailable(language)) {

                // Load listeners run before currentLanguage changes. Change listeners run after
                // it.
                for (LanguageLoadListener item : languageLoadListeners) {
                    if (item != null) {
                        item.onLanguageLoad(prevLanguage, language);
                    }
                }

                currentLanguage = language;
                new Locale(language);
                pendingLanguage = null;
                for (LanguageChangeListener item : languageChangeListeners) {
                    if (item != null) {
                        item.onLanguageChanged(currentLanguage, prevLanguage);
                    }
                }
                return true;
            } else {
                MPDebugLog.LogW("d2", "Language wasn't changed due to invalid language");
            }

        } else {
            pendingLanguage = newLanguage;
            MPDebugLog.LogI("d2", "Queing a language change: " + newLanguage);
            // Only one ready listener is registered while a change is pending. Later requests only
            // overwrite pendingLanguage, which the listener applies.
            if (!changePending) {
                changePending = true;
                QuadaRix.addOnQuadaRixReadyListener(error -> {
                    onSynchronized(newLanguage, error);
                });
            }
            return false;
        }
        return false;
    }

    private void onSynchronized(String language, MIError error){

        // Clearing the flag lets the next queued change register a new ready listener.
        changePending = false;

        // The latest queued language wins; none is left when it was applied already.
        if(pendingLanguage != null){
            changeLanguage(currentLanguage, pendingLanguage);
        }
    }

    /**
     * A listener already in the list is not added twice.
     */
    final void addLanguageLoadListener(LanguageLoadListener listener) {
        if (!languageLoadListeners.contains(listener)) {
            languageLoadListeners.add(listener);
        }
    }

    final void addLanguageChangeListener(LanguageChangeListener listener) {
        if (!languageChangeListeners.contains(listener)) {
            languageChangeListeners.add(listener);
        }
    }
}
