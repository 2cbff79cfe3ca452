package com.quadarix.core;

/**
 * The properties of a display rule: visibility, zoom ranges, icon, label, polygon, walls,
 * extrusion and 2D model. A null value means the rule does not set the property.
 */
interface IDisplayRule {

    String getExtrusionColor();

    Float getExtrusionHeight();

    Float getExtrusionZoomFrom();

    Float getExtrusionZoomTo();

    MPIconSize getIconSize();

    String getIconUrl();

    String getLabel();

    Double getModel2DBearing();

    Integer getLabelMaxWidth();

    Float getLabelZoomFrom();

    Float getLabelZoomTo();

    Double getModel2DHeightMeters();

    String getModel2DModel();

    Double getModel2DWidthMeters();

    Float getModel2DZoomFrom();

    Float getModel2DZoomTo();

    String getPolygonFillColor();

    Float getPolygonFillOpacity();

    String getPolygonStrokeColor();

    Float getPolygonStrokeOpacity();

    Float getPolygonStrokeWidth();

    Float getPolygonZoomFrom();

    Float getPolygonZoomTo();

    String getWallColor();

    Float getWallHeight();

    Float getWallZoomFrom();

    Float getWallZoomTo();

    Float getZoomFrom();

    Float getZoomTo();

    Boolean isExtrusionVisible();

    Boolean isIconVisible();

    Boolean isLabelVisible();

    Boolean isModel2DVisible();

    Boolean isPolygonVisible();

    Boolean isVisible();

    Boolean isWallVisible();

    boolean isValid();
}
