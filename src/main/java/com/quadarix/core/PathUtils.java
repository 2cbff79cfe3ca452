package com.quadarix.core;

import java.util.List;

/**
 * Where each loader's data comes from. A loader's cacheDir is the solution id (API key) and its
 * keySuffix the language; the returned sync URL is also the loader's file name, from which the
 * cache file name is derived (FileCache.toCacheName).
 */
final class PathUtils {

    private PathUtils() {
    }

    static String buildFileName(String solutionId) {
        return SyncUrls.getSolutionUrl(solutionId);
    }

    static String buildFileName(String solutionId, String language, List<MPUserRole> userRoles) {
        return SyncUrls.getLocationsUrl(solutionId, language, userRoles);
    }

    /**
     * The locations URL for the applied user roles; it names the locations cache of one session.
     */
    static String buildCacheKey(String solutionId, String language, List<MPUserRole> userRoles) {
        return SyncUrls.getLocationsUrl(solutionId, language, userRoles);
    }

    static String buildAppConfigPath(String solutionId, String language) {
        return SyncUrls.getAppConfigUrl(solutionId, language);
    }

    static String buildKeyedFileName(String solutionId, String language) {
        return SyncUrls.getCategoriesUrl(solutionId, language);
    }

    static String getDataSetFileName(String cacheDir, String solutionId) {
        return SyncUrls.getDatasetUrl(solutionId, null);
    }

    static String buildDerivedGeometryPath(String solutionId) {
        return SyncUrls.getDerivedGeometryUrl(solutionId);
    }

    static String buildGraphPath(String solutionId, String language) {
        return SyncUrls.getGraphUrl(solutionId, language);
    }

    static String buildCacheFileName(String solutionId, String language) {
        return SyncUrls.getRouteLayersUrl(solutionId, language);
    }

    static String buildPath(String solutionId, String language) {
        return SyncUrls.getUserRolesUrl(solutionId, language);
    }

    static String getVenueFilePath(String solutionId, String language) {
        return SyncUrls.getVenuesUrl(solutionId, language);
    }

    static String getDataSetUrl(String solutionId, String language) {
        return SyncUrls.getDatasetUrl(solutionId, language);
    }

    static String getVenuesUrl(String solutionId, String language) {
        return SyncUrls.getVenuesUrl(solutionId, language);
    }

    static String getBuildingsUrl(String solutionId, String language) {
        return SyncUrls.getBuildingsUrl(solutionId, language);
    }

    static String getLocationsUrl(String solutionId, String language) {
        return SyncUrls.getLocationsUrl(solutionId, language, null);
    }

    static String getCategoriesUrl(String solutionId, String language) {
        return SyncUrls.getCategoriesUrl(solutionId, language);
    }

    /**
     * Location types carry their derived (3D) geometries, which take no language.
     */
    static String getLocationTypesUrl(String solutionId, String language) {
        return SyncUrls.getDerivedGeometryUrl(solutionId);
    }

    static String getRouteNetworkUrl(String solutionId, String language, List<MPUserRole> userRoles) {
        return SyncUrls.getGraphUrl(solutionId, language);
    }

    static String getAppConfigUrl(String solutionId, String language) {
        return SyncUrls.getAppConfigUrl(solutionId, language);
    }

    static String getSolutionUrl(String solutionId) {
        return SyncUrls.getSolutionUrl(solutionId);
    }

    /**
     * The solution configuration is part of the solution.
     */
    static String getSolutionConfigUrl(String solutionId) {
        return SyncUrls.getSolutionUrl(solutionId);
    }

    /**
     * The display rules come with the solution (its main rule and location types).
     */
    static String getDisplayRulesUrl(String solutionId, String language) {
        return SyncUrls.getSolutionUrl(solutionId);
    }
}
