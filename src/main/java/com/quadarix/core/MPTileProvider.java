/*
 * Serves map tile images for one data set, map style and floor, reading them from an on-disk cache
 * first and downloading them through a URI template when they are missing and the app is online.
 * The tile set version is parsed once from the URL template in the constructor. It is built into
 * every cached file name, and it is used to delete cached tiles of other versions for this floor.
 * getTile falls back to fetchRemoteTile, which fills in the template, downloads the tile and
 * queues a write of the bytes into the same folder that getTile reads from.
 */
package com.quadarix.core;

import com.quadarix.core.models.MPTile;

import java.io.File;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MPTileProvider {

    /**
     * Marker that getTile uses to tell whether a local tile was loaded; getTile itself never
     * returns it and returns null when nothing is found.
     */
    public final static MPTile NO_TILE = new MPTile();

    private String tilesUrlTemplate;
    private String dataSetId;
    private String mapStyle;
    private int floorIndex;
    private int scale;
    private boolean omitStyleFolder;
    private MPUriTemplate uriTemplate;
    private int tileSetVersion;


    public MPTileProvider(){
        super();
    }

    // - private methods -------------------------------------------------------------------------

    private void deleteStaleTiles( final String dataSetId, final int tileSetVersion ){

        // Deletes PNGs in this floor's cache folder whose "v" version differs from tileSetVersion,
        // and keeps names with no version (parse result -1). If the template version is -1, every
        // file that carries a version differs from it and is removed.
        final String tilesSubdirPath =  getTilesFolderPath();
        final File tilesSubdir = FileUtils.getDataSubdir( tilesSubdirPath );

        if( !tilesSubdir.isDirectory() ){
            MPDebugLog.LogE( "MPTileProvider", "Tiles folder not found!" );
            return;
        }

        // Only names that contain "l" plus the floor index and end in ".png" are considered, which
        // includes the names that tileFileName produces for this floor.
        final File[] files = tilesSubdir.listFiles( file -> file.getName().contains( new StringBuilder( "l" ).append(floorIndex).toString() ) && file.getName().endsWith( ".png" ) );
        if (files == null) return;

        for( final File fileToDelete : files ){

            final int fileVersion = parseTileVersion( fileToDelete.getName() );
            if( fileVersion == -1 || fileVersion == tileSetVersion ) continue;

            final String deletedFileName = fileToDelete.getName();
            if( fileToDelete.delete() ){
                MPDebugLog.LogI( "MPTileProvider", "Cached tile was deleted: " + deletedFileName );
            }
        }
    }

    private int parseTileSetVersion( String tileUrl ) {

        // Takes the first path segment made only of digits, e.g. ".../12/{z}/..." gives "/12/",
        // then 12, or -1 when there is none.
        final Matcher matcher = Pattern.compile( "/([0-9])+/" ).matcher( tileUrl );
        if( matcher.find() ){
            return Integer.parseInt( matcher.group().replace( "/", "" ) );
        }
        MPDebugLog.LogE( "MPTileProvider", "No tile set version found! Tiles may not load correctly." );

        return -1;
    }

    /**
     * For x=3, y=5, z=18, version 12 on floor 1 this gives "v12_l1_z18_x3_y5.png", and
     * parseTileVersion reads 12 back from it.
     */
    final String tileFileName( int x, int y, int z, int tileSetVersion ) {
        return "v"+ tileSetVersion +"_l" + floorIndex + "_z" + z + "_x" + x + "_y" + y + ".png";
    }

    final String getTilesFolderPath(){

        // The path is "<dataSetId>/tiles", plus the map style as a subfolder unless
        // omitStyleFolder is set, with '/' turned into '_' (style "a/b" becomes folder "a_b").
        final String subDir = PathJoiner.join( new StringBuilder().append( dataSetId ), File.separator, "tiles" );

        if( omitStyleFolder ) return subDir;

        return subDir + File.separator + mapStyle.replace( '/', '_' );
    }

    private int parseTileVersion( String tileFileName ){

        // Reads the digits after the first "v" that is followed by digits, e.g. "v12_l1_..." gives
        // 12, or -1 when there are none.
        final Matcher matcher = Pattern.compile( "v([0-9])+" ).matcher( tileFileName );
        if( matcher.find() ){
            return Integer.parseInt( matcher.group().replace( "v", "" ) );
        }

        return -1;
    }

    private MPTile fetchRemoteTile( int x, int y, int z, int tileSetVersion ){

        // x, y, and z determine the position of a given tile, z being the zoom level

        HashMap<String, String> variables = new HashMap<>( 5 );
        // The style is mapStyle with "_X2" appended when IndexUtils.decrement(scale) returns 1,
        // and mapStyle unchanged otherwise.
        variables.put( "style", IndexUtils.decrement( scale ) != 1 ? mapStyle : PathJoiner.join( new StringBuilder(), mapStyle, "_X2" ) );
        variables.put( "x", Integer.toString( x ) );
        variables.put( "y", Integer.toString( y ) );
        variables.put( "z", Integer.toString( z ) );
        variables.put( "floor", Integer.toString( floorIndex  ) );

        final String url = uriTemplate.generate( variables );

        final String fileName   = tileFileName( x,y,z, tileSetVersion );
        final String folderPath = getTilesFolderPath();

        byte[] tileBytes = NetworkManager.download( new ApiRequest.ApiRequestBuilder( url ).build() );

        MPTile tile = null;

        // Tiles of 334 bytes or less are treated as empty
        if (tileBytes != null && tileBytes.length > 334) {
            tile = new MPTile(TileSizes.tileSizeFor(scale), TileSizes.tileSizeFor(scale), tileBytes);

            final byte[] finalTileBytes = tileBytes;

            // The write is queued through MainThread.postIo, so the tile is returned before it is
            // on disk, and a repeat request in between downloads it again.
            MainThread.postIo( () -> FileUtils.writeBytes( fileName, folderPath, finalTileBytes ) );
        } else {
            MPDebugLog.LogI( "MPTileProvider", "Returning remote empty tile: x:" + x + "y: " + y + " z:" + z + "Tile data: " + (tileBytes != null ? tileBytes.length : 0));
        }

        return tile;
    }


    // -------------------------------------------------------------------------------------------



    // - Package methods -------------------------------------------------------------------------

    MPTileProvider( final String dataSetId, final String tileUrlTemplate, final String mapStyle, final int floorIndex, final int scale, final boolean omitStyleFolder ) {

        this.tilesUrlTemplate = tileUrlTemplate;
        this.dataSetId        = dataSetId;
        this.mapStyle         = mapStyle;
        this.floorIndex       = floorIndex;
        this.scale            = scale;
        this.omitStyleFolder  = omitStyleFolder;

        this.uriTemplate      = new MPUriTemplate( tileUrlTemplate );
        // The version is parsed before the stale-tile pass is scheduled, so that pass compares
        // against this template's version.
        this.tileSetVersion   = parseTileSetVersion( tileUrlTemplate );

        MainThread.execute( () -> deleteStaleTiles( dataSetId, tileSetVersion ) );
    }

    // -------------------------------------------------------------------------------------------


    // - Public methods --------------------------------------------------------------------------

    public int getFloorIndex() {
        return floorIndex;
    }


    public String getLocalTilesPath(){
        // Unlike getTilesFolderPath, this path never includes the style folder.
        return FileUtils.getDataSubdir(PathJoiner.join(new StringBuilder().append(dataSetId), File.separator, "tiles")).getPath();
    }

    public String getMapStyle() {
        return mapStyle;
    }

    /**
     * Retrieves a tile based on x, y and z coords, from the local cache if present,
     * otherwise from the network when online.
     * @param x The tile x coordinate.
     * @param y The tile y coordinate.
     * @param z The zoom level.
     * @return The tile in question or null, if not found.
     */
    public MPTile getTile( int x, int y, int z ) {

        final String fileName = tileFileName( x, y, z, tileSetVersion );
        final String folderName = getTilesFolderPath();

        byte[] tileData;

        MPTile tile = NO_TILE;

        if( FileUtils.fileExists(fileName, folderName) ) {

            tileData = FileUtils.readFileBytes(fileName, folderName);

            // An existing but empty file is ignored, so the request goes on to the network path.
            if (tileData != null && tileData.length > 0) {

                tile = new MPTile(TileSizes.tileSizeFor(scale), TileSizes.tileSizeFor(scale), tileData);
            }
        }

        if( tile != NO_TILE ) {
            MPDebugLog.LogI( "MPTileProvider", "Returning local tile: x:" + x + "y: " + y + " z:" + z );
            return tile;
        }

        // When offline with no usable local tile, the result is null.
        return QuadaRix.iIsOnline() ? fetchRemoteTile( x, y, z, tileSetVersion ) : null;
    }

    public int getTileSetVersion(){
        return this.tileSetVersion;
    }


    public String getTilesUrlTemplate() {
        return tilesUrlTemplate;
    }

    public boolean hasOfflineTiles() {
        final MPDataSetCache cachedDataSet = MPDataSetCacheManager.getInstance().getDataSetByID(dataSetId);

        // Tiles count as offline only if the data set cache holds this data set with tiles, the
        // "<dataSetId>/tiles" folder without a style subfolder exists and is non-empty, and the
        // first name from list() carries the current version; only that one entry is checked.
        if( cachedDataSet != null && MPDataSetCacheManager.getInstance().getDataSetByID(dataSetId).hasTiles() ){

            final String tilesFolderPath = PathJoiner.join( new StringBuilder().append( dataSetId ), File.separator, "tiles" );
            File folder = FileUtils.getDataSubdir( tilesFolderPath );

            if( folder.isDirectory() ){

                // Check if tiles are present on disk and check their used version
                return folder.list() != null && folder.list().length > 0 && parseTileVersion( folder.list()[0] ) == tileSetVersion;
            }
        }

        return false;
    }

    // -------------------------------------------------------------------------------------------
}
