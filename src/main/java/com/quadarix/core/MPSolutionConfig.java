package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped solution settings. The boxed fields keep "not set" (null) apart from a real value,
 * and the *OrDefault accessors supply the fallbacks.
 */
public class MPSolutionConfig {

    @SerializedName( "collisionHandling" )
    private MPCollisionHandling collisionHandling;

    @SerializedName( "enableClustering" )
    private Boolean enableClustering;

    @SerializedName( "id" )
    private String id;

    @SerializedName( "mainDisplayRule" )
    private MPImmutableDisplayRule mainDisplayRule;

    @SerializedName( "settings3D" )
    private MPSettings3D settings3D;

    @SerializedName( "solutionId" )
    private String solutionId;


    final MPImmutableDisplayRule getMainDisplayRule(){
        return mainDisplayRule;
    }

    final MPCollisionHandling getCollisionHandlingOrDefault() {
        // A missing value falls back to CollisionDefaults.collisionHandling. The public getter
        // still returns null in that case.
        return this.collisionHandling == null ? CollisionDefaults.collisionHandling : this.collisionHandling;
    }

    final Boolean getEnableClusteringOrDefault() {
        // Clustering is off unless it was explicitly enabled.
        return this.enableClustering == null ? Boolean.FALSE : this.enableClustering;
    }


    /**
     * Get current collision handling type.
     * @return MPCollisionHandling enum.
     */
    public MPCollisionHandling getCollisionHandling() {
        return collisionHandling;
    }

    /**
     * Returns true if QuadaRix is setup to enable clustering of POIs. Otherwise false.
     * @return True if QuadaRix is setup to enable clustering of POIs. Otherwise false.
     */
    public Boolean getEnableClustering() {
        return enableClustering;
    }

    /**
     * Returns the 3D settings.
     * @return A MPSettings3D object containing the 3D settings
     */
    public MPSettings3D getSettings3D() {
        return settings3D;
    }

    /**
     * Sets the collision handling rules to be used in the QuadaRix apps.
     *
     * @param collisionHandling the new collision handling mode
     */
    public void setCollisionHandling( MPCollisionHandling collisionHandling ) {
        this.collisionHandling = collisionHandling;
    }


    /**
     * Sets whether clustering of POIs should be enabled.
     * @param enableClustering Whether clustering of POIs should be enabled.
     */
    public void setEnableClustering( boolean enableClustering ) {
        // Takes a primitive, so after this call the field can no longer be null and the OrDefault
        // fallback stops applying.
        this.enableClustering = enableClustering;
    }
}
