package com.quadarix.core;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.List;

/**
 * Class representing the basic entities of a QuadaRix Solution.
 */
public class MPSolution {

    @SerializedName( "id" )
    private String id;

    @SerializedName( "customerId" )
    private String customerId;

    @SerializedName( "name" )
    private String name;

    @SerializedName( "defaultLanguage" )
    private String defaultLanguage;

    @SerializedName( "availableLanguages" )
    private List<String> availableLanguages;

    /**
     * Primitive fields such as this and minimumVersion stay false or 0 when the JSON omits them.
     */
    @SerializedName( "whitelabel" )
    private boolean whitelabel;


    @SerializedName( "types" )
    private List<MPPOIType> types;

    @SerializedName( "mapClientUrl" )
    private String mapClientUrl;

    @SerializedName( "locationTemplate" )
    private String locationTemplate;

    @SerializedName( "modules" )
    private List<String> modules;

    @SerializedName( "implementationType" )
    private String implementationType;

    @SerializedName( "minimumVersion" )
    private int minimumVersion;

    @SerializedName( "expirationDate" )
    private String expirationDate;

    @SerializedName( "solutionConfig" )
    private MPSolutionConfig config;

    @SerializedName( "positionProviderConfigs" )
    private PositioningConfig positionProviderConfigs;


    // Prevent instantiating instances from other packages
    MPSolution() {}


    /**
     * Overwrites the id read from the JSON "id" key.
     */
    final void setId( String id ){
        this.id = id;
    }

    final boolean isWhitelabel(){
        return this.whitelabel;
    }

    /**
     * Get a list of languages available for this solution.
     * @return A List of language codes
     */
    public List<String> getAvailableLanguages() {
        return availableLanguages;
    }

    /**
     * Gets the CiscoDNA configuration for the solution (may be null)
     *
     * @return the CiscoDNA configuration for the solution
     */
    public MPCiscoDNAConfig getCiscoDNAConfig() {

        // Returns null when no position provider configs were loaded. Otherwise returns whatever
        // those configs hold for Cisco DNA.
        return positionProviderConfigs != null ? positionProviderConfigs.getCiscoDnaConfig() : null;
    }

    /**
     * Gets the solution configuration object
     *
     * @return the solution configuration object
     */
    public MPSolutionConfig getConfig() {
        return config;
    }

    /**
     * Get the Id of the business owning this solution.
     * @return the solution's customer Id.
     */
    public String getCustomerId() {
        return this.customerId;
    }

    /**
     * Get the solutions language.
     * @return solution default language string.
     */
    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    /**
     * Get the Id of this solution.
     * @return solution Id string.
     */
    public String getId() {
        return id;
    }

    /**
     * Gets the IndoorAtlas solution configuration. May be null.
     *
     * @return the IndoorAtlas solution configuration. May be null.
     */
    public MPIndoorAtlasConfig getIndoorAtlasConfig() {
        // Returns null when no position provider configs were loaded. Otherwise returns whatever
        // those configs hold for IndoorAtlas.
        return positionProviderConfigs != null ? positionProviderConfigs.getIndoorAtlasConfig() : null;
    }


    /**
     * @return The Solutions specified location template.
     */
    public String getLocationTemplate() {
        return locationTemplate;
    }

    /**
     * @return The Solutions specified map client URL.
     */
    public String getMapClientUrl() {
        return this.mapClientUrl;
    }

    /**
     * @return The name of this solution
     */
    public String getName() {
       return name;
    }

    /**
     * @return The POI types of this solution
     */
    public List<MPPOIType> getTypes() {
        return types;
    }

    /**
     * Query if the given language is supported by this solution.
     * @param language the language code to look up, e.g. 'en' or 'da'.
     * @return true if the language exist in this solution, false otherwise.
     */
    public boolean hasLanguage(String language)
    {
        if ( language == null ) { return false; }
        // A null language returns false before the lookup. availableLanguages must be non-null
        // here because it is dereferenced directly.
        return availableLanguages.contains(language);
    }

    /**
     * @return True if the 3D extrusions module is enabled for this solution.
     */
    public boolean is3DExtrusionsEnabled() {

        // modules must be non-null. Module names are matched with equals, so the match is exact
        // and case-sensitive.
        return modules.contains("3dextrusions");
    }

    /**
     * @return True if the 3D walls module is enabled for this solution.
     */
    public boolean is3DWallsEnabled(){
        // Same exact, case-sensitive match against modules as for 3D extrusions.
        return modules.contains("3dwalls");
    }

    /**
     * @return True if 'z22' is amongst the enabled modules. Otherwise false.
     */
    public boolean isZoom22Enabled() {

        // Same exact, case-sensitive match against modules.
        return modules.contains("z22");
    }

    /**
     * Build the url of the Solutions mapClientUrl, built with the supplied venueId and locationId.
     * @param venueId The Id of the venue to build URI from.
     * @param locationId The Id of the location to build URI from.
     * @return A URL String, or null if there is no map client URL or either Id is empty
     */
    public String parseMapClientUrl(String venueId, String locationId) {

        // A missing template, or an empty or null venue or location id, returns null before any
        // template is built.
        if ( mapClientUrl == null || TextUtils.isEmpty( venueId ) || TextUtils.isEmpty( locationId ) ) {
            return null;
        }

        // The template is parsed again on every call.
        final MPUriTemplate uriTemplate = new MPUriTemplate( mapClientUrl );

        // Only two variables are supplied, "venueId" and "locationId". These are the placeholder
        // names the map client URL template has to use.
        HashMap<String, String> variables = new HashMap<>( 2 );
        variables.put( "venueId", venueId );
        variables.put( "locationId", locationId );

        return uriTemplate.generate( variables );
    }


    /**
     * Utility method to create a deprecated MPSolutionInfo from a MPSolution.
     *
     * @return a MPSolutionInfo with this solution's name and languages
     */
    @Deprecated(since = "4.1.0")
    final MPSolutionInfo toSolutionInfo() {
        // Only the name and the language fields carry over to the MPSolutionInfo.
        return new MPSolutionInfo( name, defaultLanguage, availableLanguages );
    }
}
