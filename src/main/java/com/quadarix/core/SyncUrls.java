/*
 * Builds the sync endpoint addresses for one solution by filling placeholders in fixed templates
 * through MPUriTemplate. Each getter puts solutionId, and lang where the template has it, into a
 * map, and the template replaces {solutionId} and {lang}. The locations address can add a
 * comma-joined list of role keys. The dataset address drops the language when none is given, and
 * the log-package address is built by plain concatenation with the API key.
 */
package com.quadarix.core;

import java.util.HashMap;
import java.util.List;

final class SyncUrls {
    /**
     * Templates containing {lang} expect a language code. The solution, derived-geometry and plain
     * dataset templates have no language placeholder.
     */
    private static final String LOCATIONS_URL = "https://api.venue-sync.example/sync/locations?solutionId={solutionId}&lr={lang}&v=5";
    private static final String LOCATIONS_URL_WITH_Roles = "https://api.venue-sync.example/sync/locations?solutionId={solutionId}&lr={lang}&appUserRoleIds={appUserRoleIds}&v=5";
    private static final String DATASET_URL = "https://api.venue-sync.example/sync/dataset?solutionId={solutionId}";
    private static final String DATASET_URL_WITH_LANG = "https://api.venue-sync.example/sync/dataset?solutionId={solutionId}&lr={lang}";
    private static final String BUILDINGS_URL = "https://api.venue-sync.example/sync/buildings?solutionId={solutionId}&lr={lang}&v=5";
    private static final String CATEGORIES_URL = "https://api.venue-sync.example/sync/categories?solutionId={solutionId}&lr={lang}&v=5";
    private static final String GRAPH_URL = "https://api.venue-sync.example/sync/graph?solutionId={solutionId}&lr={lang}&v=5";
    private static final String SOLUTION_URL = "https://api.venue-sync.example/sync/solutions?solutionId={solutionId}&v=5";
    private static final String ROUTE_LAYERS = "https://api.venue-sync.example/sync/routelayer?solutionId={solutionId}&lr={lang}&v=5";
    private static final String DERIVED_GEOMETRY_URL = "https://api.venue-sync.example/sync/derivedgeometry?solutionId={solutionId}&v=5";
    private static final String USER_ROLES_URL = "https://api.venue-sync.example/sync/appuserroles?solutionId={solutionId}&lr={lang}&v=5";
    private static final String VENUES_URL = "https://api.venue-sync.example/sync/venues?solutionId={solutionId}&lr={lang}&v=5";
    private static final String LOG_PACKAGE_URL = "https://api.venue-sync.example/";
    private static final String APPCONFIG_URL = "https://api.venue-sync.example/sync/appconfig?solutionId={solutionId}&lr={lang}&v=5";

    /**
     * Chooses the role-aware template only for a non-empty role list. Example: roles with keys r1
     * and r2 give appUserRoleIds "r1,r2". A null or empty list selects the template without that
     * placeholder.
     */
    static String getLocationsUrl(String solutionId, String lang, List<MPUserRole> roles) {
        String uri = roles == null || roles.isEmpty() ? LOCATIONS_URL : LOCATIONS_URL_WITH_Roles;
        final HashMap<String, String> uriParameters = new HashMap<>(2);
        MPUriTemplate mpUriTemplate = new MPUriTemplate(uri);
        if (roles != null) {
            final StringBuilder appUserRoleIds = new StringBuilder();
            for (MPUserRole role : roles) {
                // The first key is appended bare and each later key gets a leading comma, so the
                // list has no leading or trailing separator.
                if (appUserRoleIds.length() == 0) {
                    appUserRoleIds.append(role.getKey());
                } else {
                    appUserRoleIds.append(new StringBuilder(",").append(role.getKey()).toString());
                }
            }
            uriParameters.put("appUserRoleIds", appUserRoleIds.toString());
        }
        uriParameters.put("solutionId", solutionId);
        uriParameters.put("lang", lang);
        return mpUriTemplate.generate(uriParameters);
    }

    /**
     * Follows the same pattern as the other language-aware getters: a fresh template per call,
     * with solutionId and lang as the only values.
     */
    static String getBuildingsUrl(String solutionId, String lang) {
        final HashMap<String, String> uriParameters = new HashMap<>(2);
        MPUriTemplate mpUriTemplate = new MPUriTemplate(BUILDINGS_URL);
        uriParameters.put("solutionId", solutionId);
        uriParameters.put("lang", lang);
        return mpUriTemplate.generate(uriParameters);
    }

    /**
     * Solution details are requested by id only, with no language.
     */
    static String getSolutionUrl(String solutionId) {
        final HashMap<String, String> uriParameters = new HashMap<>(1);
        MPUriTemplate mpUriTemplate = new MPUriTemplate(SOLUTION_URL);
        uriParameters.put("solutionId", solutionId);
        return mpUriTemplate.generate(uriParameters);
    }

    static String getGraphUrl(String solutionId, String lang) {
        final HashMap<String, String> uriParameters = new HashMap<>(2);
        MPUriTemplate mpUriTemplate = new MPUriTemplate(GRAPH_URL);
        uriParameters.put("solutionId", solutionId);
        uriParameters.put("lang", lang);
        return mpUriTemplate.generate(uriParameters);
    }

    static String getRouteLayersUrl(String solutionId, String lang) {
        final HashMap<String, String> uriParameters = new HashMap<>(2);
        MPUriTemplate mpUriTemplate = new MPUriTemplate(ROUTE_LAYERS);
        uriParameters.put("solutionId", solutionId);
        uriParameters.put("lang", lang);
        return mpUriTemplate.generate(uriParameters);
    }

    static String getUserRolesUrl(String solutionId, String lang) {
        final HashMap<String, String> uriParameters = new HashMap<>(2);
        MPUriTemplate mpUriTemplate = new MPUriTemplate(USER_ROLES_URL);
        uriParameters.put("solutionId", solutionId);
        uriParameters.put("lang", lang);
        return mpUriTemplate.generate(uriParameters);
    }

    static String getVenuesUrl(String solutionId, String lang) {
        final HashMap<String, String> uriParameters = new HashMap<>(2);
        MPUriTemplate mpUriTemplate = new MPUriTemplate(VENUES_URL);
        uriParameters.put("solutionId", solutionId);
        uriParameters.put("lang", lang);
        return mpUriTemplate.generate(uriParameters);
    }

    /**
     * A null lang selects the template without the language parameter and leaves lang out of the
     * map. Both variants get "&v=5" appended here rather than in the constant.
     */
    static String getDatasetUrl(String solutionId, String lang) {
        String uri;
        final HashMap<String, String> uriParameters = new HashMap<>(2);
        uriParameters.put("solutionId", solutionId);
        if (lang != null) {
            uriParameters.put("lang", lang);
            uri = DATASET_URL_WITH_LANG + "&v=5";
        } else {
            uri = DATASET_URL + "&v=5";
        }
        MPUriTemplate mpUriTemplate = new MPUriTemplate(uri);
        return mpUriTemplate.generate(uriParameters);
    }

    static String getCategoriesUrl(String solutionId, String lang) {
        final HashMap<String, String> uriParameters = new HashMap<>(1);
        MPUriTemplate mpUriTemplate = new MPUriTemplate(CATEGORIES_URL);
        uriParameters.put("solutionId", solutionId);
        uriParameters.put("lang", lang);
        return mpUriTemplate.generate(uriParameters);
    }

    /**
     * An empty key is returned unchanged instead of an address. Otherwise the key becomes a path
     * segment placed before /api/logPackage. A null key throws NullPointerException at isEmpty.
     */
    static String getLogPackageUrl(String quadaRixApiKey) {
        return quadaRixApiKey.isEmpty() ? quadaRixApiKey : LOG_PACKAGE_URL + quadaRixApiKey + "/api/logPackage";
    }

    /**
     * Derived geometry, like the solution, is requested without a language.
     */
    static String getDerivedGeometryUrl(String solutionId) {
        final HashMap<String, String> uriParameters = new HashMap<>(1);
        MPUriTemplate mpUriTemplate = new MPUriTemplate(DERIVED_GEOMETRY_URL);
        uriParameters.put("solutionId", solutionId);
        return mpUriTemplate.generate(uriParameters);
    }

    /**
     * App configuration is language-specific, so the template is filled with both solutionId and
     * lang.
     */
    static String getAppConfigUrl(String solutionId, String lang) {
        final HashMap<String, String> uriParameters = new HashMap<>(2);
        MPUriTemplate mpUriTemplate = new MPUriTemplate(APPCONFIG_URL);
        uriParameters.put("solutionId", solutionId);
        uriParameters.put("lang", lang);
        return mpUriTemplate.generate(uriParameters);
    }
}
