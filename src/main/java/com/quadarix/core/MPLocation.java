/*
 * Models one map location, built either by Gson from the serialized fields or by the nested
 * Builder, around an id, a geometry and a LocationDto property bag. Public getters read that bag
 * and return null when a value is missing. Runtime state sits beside the bag: floor index, display
 * and sort order, a stack of marker icons layered over the display-rule icon, and the latest live
 * update for each domain type. toMILocation turns all of this into an MILocation, with parent
 * order, category and POI indices coming from a LocationService. initialize() re-creates the icon
 * stack and live-update map and re-derives floor index and display-rule id, so it must run before
 * these are used.
 */
package com.quadarix.core;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.annotations.SerializedName;
import com.quadarix.core.models.MPLatLngBounds;
import com.quadarix.livedata.LiveUpdate;
import com.mapspeople.micommon.MIBaseType;
import com.mapspeople.micommon.MICoordinate;
import com.mapspeople.micommon.MICoordinateBounds;
import com.mapspeople.micommon.MIGeometry;
import com.mapspeople.micommon.MILocation;
import com.mapspeople.micommon.MILocationStatus;
import com.mapspeople.micommon.MITextProperty;

import java.util.Objects;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@SuppressWarnings({"WeakerAccess", "unused"})
public class MPLocation implements MPEntity
{
	// Current time in epoch seconds, shared by all instances; isWithinActivePeriod recomputes it
	// only when the millisecond clock has moved.
	private static long cachedEpochSeconds;
	private static long cachedTimeMillis;
	// Fixed order in which toMILocation emits text properties: name, then externalId, then each
	// field.
	private static final String[] propertyKeys = { "name", "externalId", "fields" };

	// Point last resolved by getPoint; copyFrom and releaseGeometry clear it so the next call
	// resolves it again.
	private MPPoint              cachedPoint;
	@SerializedName( "id" )
	private final String         locationId;
	boolean                      needsRefresh = false;
	boolean                      selected     = false;
	boolean                      notSelectable = false;
	boolean                      typeOverruled = false;
	@SerializedName( "geometry" )
	private       MPGeometry     geometry;
	@SerializedName( "properties" )
	private       LocationDto    properties   = new LocationDto();
	// Stack of marker icons with the newest at the head; the pushes and copies below lock on this
	// deque.
	private       ArrayDeque     iconHistory  = new ArrayDeque();
	@SerializedName( "restrictions" )
	private       String[]       restrictions;
	private       boolean        infoWindowShown = false;
	// Integer.MAX_VALUE means the properties carry no floor; getPoint turns that into floor 0 for
	// its fallback point.
	private       int            floorIndex      = Integer.MAX_VALUE;
	// -1 means unset; toMILocation treats a -1 from a building or venue location as "no parent
	// order".
	private       int            displayOrder    = -1;
	// Holds at most one LiveUpdate per domain type, keyed by that type.
	private       HashMap<String, LiveUpdate> liveUpdates = new HashMap<>();
	String       displayRuleId;
	private int  sortOrder;

	// setProperties runs first and may set displayRuleId from the display rule; for a copy the
	// builder's displayRuleId then overwrites it, and display and sort order are carried over
	// instead of staying at -1 and 0.
	private MPLocation( Builder builder, boolean isCopy )
	{
		locationId = builder.locationId;
		geometry = builder.geometry;
		setProperties( builder.properties );
		restrictions = builder.restrictions;
		if ( isCopy ) {
			this.displayRuleId = builder.displayRuleId;
			this.displayOrder = builder.displayOrder;
			this.sortOrder = builder.sortOrder;
		}
	}

	// Returns a new instance on each call, so centre and both bound corners never share one
	// coordinate object.
	private static MICoordinate zeroCoordinate()
	{
		return new MICoordinate( 0.0, 0.0 );
	}

	// Scans a snapshot of the stack and tracks two things: whether any entry has the same bitmap
	// hash, and which entry (the last one popped, so nearest the tail) has the same align. A
	// matching align replaces that entry and moves the new icon to the top. With no match of
	// either kind the icon is pushed. A matching bitmap with a different align leaves the stack
	// unchanged. Example: stack [A(p1), B(p2)] plus C with align p2 becomes [C, A].
	final void addIconEntry( MarkerIcon icon )
	{
		boolean             match_path_found   = false;
		boolean             same_bitmap_check  = false;
		ArrayDeque          tmpCopy;
		MarkerIcon          checkedIcon        = null;

		// Check if icon already "exists" in icon stack. Create a copy to work on while
		//   looping through.
		synchronized ( iconHistory ) {
			// Copying under the lock lets the hashing loop run without holding it.
			tmpCopy = new ArrayDeque( iconHistory );
		}

		while ( !tmpCopy.isEmpty() ) {
			MarkerIcon currentIcon = (MarkerIcon) tmpCopy.pop();

			BitmapCache cache = BitmapCache.getInstance();
			String currentIconHash = cache.computeHash( currentIcon.getBitmap() );
			String iconHash = cache.computeHash( icon.getBitmap() );

			if ( currentIconHash.equals( iconHash ) ) {
				same_bitmap_check = true;
			}
			if ( currentIcon.getAlign().equals( icon.getAlign() ) ) {
				checkedIcon = currentIcon;
				match_path_found = true;
			}
		}
		if ( !same_bitmap_check && !match_path_found ) {
			synchronized ( iconHistory ) {
				iconHistory.push( icon );
			}
		} else if ( match_path_found && iconHistory.contains( checkedIcon ) ) {
			synchronized ( iconHistory ) {
				iconHistory.removeFirstOccurrence( checkedIcon );
				iconHistory.push( icon );
			}
		}
	}

	// With no stacked icons, returns the cached pair for the display rule's icon path, or for an
	// empty path when no rule is available. Otherwise the base icon is laid under a snapshot of
	// the stack and the result of mergeBitmaps is returned.
	final Pair<Bitmap, String> buildMarkerIcon()
	{
		ArrayDeque                 tmpCopy;
		Pair<Bitmap, String>       bmpPair;

		if ( iconHistory.isEmpty() ) {
			BitmapCache cache = BitmapCache.getInstance();
			MPDisplayRule displayRule;
			String        baseIconPath = "";
			if ( QuadaRix.getInstance().getDisplayRuleRef().get() != null && ( displayRule = QuadaRix.getDisplayRule( this ) ) != null ) {
				baseIconPath = displayRule.getIconPath();
			}

			bmpPair = cache.getBitmapPair( baseIconPath );

			return bmpPair;
		}
		synchronized ( iconHistory ) {
			tmpCopy = new ArrayDeque( iconHistory );
		}
		MPDisplayRule displayRule;
		String        baseIconPath = "";
		if ( QuadaRix.getInstance().getDisplayRuleRef().get() != null && ( displayRule = QuadaRix.getDisplayRule( this ) ) != null ) {
			baseIconPath = displayRule.getIconPath();
		}

		MarkerIcon icon = new MarkerIcon( baseIconPath, new PointF( 0.0f, 0.0f ) );
		// addFirst puts the base icon at offset (0,0) ahead of every stacked icon, newest stacked
		// icon next.
		tmpCopy.addFirst( icon );
		bmpPair = BitmapCache.getInstance().mergeBitmaps( tmpCopy );
		return bmpPair;
	}

	final Deque<MarkerIcon> getIconHistory()
	{
		return iconHistory;
	}

	final int getDisplayOrder()
	{
		return displayOrder;
	}

	final LocationDto getProperties()
	{
		return properties;
	}

	// Identity is the location id alone, matching hashCode below; geometry and properties are
	// ignored.
	@Override
	public boolean equals( Object o )
	{
		if ( this == o ) {
			return true;
		}
		if ( o == null || getClass() != o.getClass() ) {
			return false;
		}
		MPLocation that = (MPLocation) o;
		return locationId.equals( that.locationId );
	}

	// A status whose lowest bit is clear makes the location inactive (e.g. status 2); a set bit
	// (status 3) or a null status defers to the active period.
	final boolean isActive()
	{
		// first check the normal active property (bit 1 of status; a missing status counts as active)
		if ( properties != null ) {
			if ( properties.status != null && ( properties.status & 1 ) == 0 ) {
				return false;
			}
		}
		// and if that is on, check for the valid time interval
		return isWithinActivePeriod( this );
	}

	public String[] getAliases()
	{
		return properties != null ? properties.aliases : null;
	}

	// A missing or unrecognised locationType falls back to POI, the same as "poi" itself.
	public MPLocationBaseType getBaseType() {
		if ( properties != null && properties.locationType != null ) {
			switch ( properties.locationType ) {
				case "area":
					return MPLocationBaseType.AREA;
				case "asset":
					return MPLocationBaseType.ASSET;
				case "building":
					return MPLocationBaseType.BUILDING;
				case "floor":
					return MPLocationBaseType.FLOOR;
				case "poi":
					return MPLocationBaseType.POI;
				case "room":
					return MPLocationBaseType.ROOM;
				case "venue":
					return MPLocationBaseType.VENUE;
			}
		}
		return MPLocationBaseType.POI;
	}

	@Override
	public MPLatLngBounds getBounds()
	{
		// Polygon kinds report their own bounds; anything else gets zero-size bounds at
		// getPosition, which is the anchor or (0,0), not the point geometry.
		if ( geometry instanceof MPPolygonGeometry ) {
			return ( (MPPolygonGeometry) geometry ).getLatLngBounds();
		} else if ( geometry instanceof MPMultiPolygonGeometry ) {
			return ( (MPMultiPolygonGeometry) geometry ).getLatLngBounds();
		} else {
			return new MPLatLngBounds( getPosition().getLatLng(), getPosition().getLatLng() );
		}
	}

	public String getBuildingName()
	{
		return properties != null ? properties.building : null;
	}

	// Only the map keys are category ids; an empty map yields null rather than an empty array.
	public String[] getCategories()
	{
		if ( properties != null && properties.categories != null && !properties.categories.isEmpty() ) {
			return properties.categories.keySet().toArray( new String[0] );
		}
		return null;
	}

	public String getDescription()
	{
		return properties != null ? properties.description : null;
	}

	public String getExternalId()
	{
		return properties != null ? properties.externalId : null;
	}

	public int getFloorIndex()
	{
		return floorIndex;
	}

	public String getFloorName()
	{
		return properties != null ? properties.floorName : null;
	}

	public MPGeometry getGeometry()
	{
		return geometry;
	}

	public String getImageURL()
	{
		return properties != null ? properties.imageURL : null;
	}

	public LiveUpdate getLiveUpdate( String domainType ) {
		if (liveUpdates.containsKey(domainType))
			return liveUpdates.get(domainType);
		return null;
	}

	// Returns the live map itself, so changes made by the caller show up in this location.
	public HashMap<String, LiveUpdate> getLiveUpdates() {
		return liveUpdates;
	}

	public Object getLiveValueForKey ( String domainType, String key ) {
		LiveUpdate liveUpdate = getLiveUpdate(domainType);
		return liveUpdate != null ? liveUpdate.getLiveValueForKey(key) : null;
	}

	public String getLocationId()
	{
		return locationId;
	}

	// Rebuilds, and for stacked icons re-merges, the bitmap on every call.
	public Bitmap getMarkerBitmap()
	{
		final Pair<Bitmap, String> iconPair = buildMarkerIcon();
		return iconPair.first;
	}

	// Turns the two-character sequence backslash-n into a real newline. A null name stays null;
	// missing properties give "".
	public String getName()
	{
		String name;
		if ( this.properties != null ) {
			name = this.properties.name != null ? this.properties.name.replace( "\\n", "\n" ) : null;
		} else {
			name = "";
		}
		return name;
	}

	// A point geometry is used directly; a polygon or multipolygon uses the anchor if set,
	// otherwise the shape's own position. The floor index is stamped onto that shared object. In
	// developer mode an unresolved point throws; otherwise the cache is cleared. With a null
	// geometry the previous cached point is kept.
	public MPPoint getPoint()
	{
		// geometry types: 0 = point, 4 = polygon, 5 = multipolygon
		if ( geometry != null ) {
			boolean updatePointData = false;
			switch ( this.geometry.geometryType ) {
				case MPGeometry.TYPE_POINT:
					cachedPoint = (MPPoint) geometry;
					cachedPoint.setFloorIndex( getFloorIndex() );
					break;
				case MPGeometry.TYPE_POLYGON:
					if ( this.properties != null ) {
						if ( this.properties.anchor == null ) {
							MPPoint pos = ( (MPPolygonGeometry) this.geometry ).getPosition();
							if ( pos != null ) {
								cachedPoint = pos;
								cachedPoint.setFloorIndex( getFloorIndex() );
							} else {
								updatePointData = true;
							}
						} else {
							cachedPoint = this.properties.anchor;
							cachedPoint.setFloorIndex( getFloorIndex() );
						}
					} else {
						updatePointData = true;
					}
					if ( updatePointData && MPDebugLog.isDeveloperMode() ) {
						throw new IllegalArgumentException( MPDebugLog.sGeneralTag + "updateCachedGeometry() ERROR - MPLocation w/id " + getLocationId() );
					}
					break;
				case MPGeometry.TYPE_MULTIPOLYGON:
					if ( this.properties != null ) {
						if ( this.properties.anchor == null ) {
							MPPoint pos = ( (MPMultiPolygonGeometry) this.geometry ).getPosition();
							if ( pos != null ) {
								cachedPoint = pos;
								cachedPoint.setFloorIndex( getFloorIndex() );
							} else {
								updatePointData = true;
							}
						} else {
							cachedPoint = this.properties.anchor;
							cachedPoint.setFloorIndex( getFloorIndex() );
						}
					} else {
						updatePointData = true;
					}
					if ( updatePointData && MPDebugLog.isDeveloperMode() ) {
						throw new IllegalArgumentException( MPDebugLog.sGeneralTag + "updateCachedGeometry() ERROR - MPLocation w/id " + getLocationId() );
					}
					break;
				default:
					if ( MPDebugLog.isDeveloperMode() ) {
						throw new IllegalArgumentException( MPDebugLog.sGeneralTag + "updateCachedGeometry() ERROR: Unknown geometry type " + this.geometry.geometryType );
					}
					updatePointData = true;
			}
			if ( updatePointData ) {
				cachedPoint = null;
			}
		}
		// Callers always receive a new point. Without a cached point they get (0,0) on the
		// location's floor, or floor 0 when that is MAX_VALUE.
		return this.cachedPoint != null ? new MPPoint( cachedPoint ) : new MPPoint( 0.0, 0.0, this.getFloorIndex() == Integer.MAX_VALUE ? 0.0 : this.getFloorIndex() );
	}

	@Override
	public MPPoint getPosition()
	{
		// Unlike getPoint this returns the anchor object itself and has no polygon-centre
		// fallback.
		return this.properties != null && this.properties.anchor != null ? this.properties.anchor : new MPPoint( 0.0, 0.0 );
	}

	// "roomId" is a second key for externalId. Any other unknown key is looked up in the custom
	// fields and returns that field's value; a key found nowhere logs a warning and returns null.
	public Object getProperty( String key )
	{
		if ( this.properties != null ) {
			switch ( key ) {
				case "activeFrom":
					return properties.activeFrom;
				case "activeTo":
					return properties.activeTo;
				case "aliases":
					return properties.aliases;
				case "bookable":
					return properties.bookable;
				case "building":
					return properties.building;
				case "displayRule":
					return properties.displayRule;
				case "externalId":
				case "roomId":
					return properties.externalId;
				case "floor":
					return properties.floor;
				case "floorName":
					return properties.floorName;
				case "imageURL":
					return properties.imageURL;
				case "locationType":
					return properties.locationType;
				case "name":
					return properties.name;
				case "description":
					return properties.description;
				case "venue":
					return properties.venue;
				case "anchor":
					return properties.anchor;
				case "type":
					return properties.type;
				case "status":
					return properties.status;
				case "fields":
					return properties.fields;
				case "contact":
					return properties.contact;
				case "categories":
					return properties.categories;
				default:
					if ( properties.fields != null && properties.fields.containsKey( key ) ) {
						// requireNonNull throws if the key is present but mapped to null.
						return Objects.requireNonNull( properties.fields.get( key ) ).getValue();
					} else {
						MPDebugLog.LogW( "MPLocation", "getProperty( " + key + " ) -> Unknown property key" );
					}
			}
		}
		return null;
	}

	public String getType()
	{
		return properties != null ? this.properties.type : null;
	}

	public String getVenue()
	{
		return properties != null ? this.properties.venue : null;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash( this.locationId );
	}

	// Discards existing icons and live updates. Requires non-null properties, since setProperties
	// dereferences them. Empty collections and strings are turned into null, so later getters and
	// toMILocation only have to test for null.
	public void initialize()
	{
		iconHistory = new ArrayDeque();
		liveUpdates = new HashMap<>();
		setProperties( properties );
		if ( properties.aliases != null && properties.aliases.length <= 0 ) {
			properties.aliases = null;
		}
		if ( properties.categories != null && properties.categories.isEmpty() ) {
			properties.categories = null;
		}
		if ( properties.description != null && properties.description.isEmpty() ) {
			properties.description = null;
		}
		if ( properties.imageURL != null && properties.imageURL.isEmpty() ) {
			properties.imageURL = null;
		}
		if ( properties.contact != null && properties.contact.isEmpty() ) {
			properties.contact = null;
		}
		if ( properties.fields != null && properties.fields.isEmpty() ) {
			properties.fields = null;
		}
	}

	public boolean isBookable() {
		// A null bookable flag counts as false.
		return this.properties != null && this.properties.bookable != null && this.properties.bookable;
	}

	public boolean isInfoWindowShown()
	{
		return infoWindowShown;
	}

	@Override
	public boolean isPoint()
	{
		// Tests the geometry's type only; an anchor point on a polygon location does not make it a
		// point.
		return geometry instanceof MPPoint;
	}

	/**
	 * Updates the location with the live update value, but only if the existing one does not have a last modified
	 * time stamp newer than it (or none was set).
	 * @param update the live update to store in the location
	 */
	public void setLiveUpdate( LiveUpdate update ) {
		if (update == null)
			return;

		final String domainType = update.getDomainType();
		if (domainType == null)
			return;

		LiveUpdate existingUpdate;
		// On equal timestamps the new update replaces the old one.
		if ((existingUpdate = liveUpdates.get(domainType)) != null &&
				existingUpdate.getLastModifiedTimestamp() > update.getLastModifiedTimestamp()) {
			// existing one is newer than the new one, we don't override
			return;
		}

		liveUpdates.put(domainType, update);

		// special case for position, we need to update anchor
		if (domainType.equals("position")) {
			MPPoint point = update.getPositionProperty().getPoint();
			if (getFloorIndex() != update.getPositionProperty().getFloorIndex()) {
				this.floorIndex = update.getPositionProperty().getFloorIndex();
			}
			if (this.properties != null) {
				this.properties.anchor = point;
			}
		}
	}

	public void setPosition( MPPoint position )
	{
		// Creates the property bag on demand, so the anchor is never lost.
		if ( properties == null ) {
			properties = new LocationDto();
		}
		this.properties.anchor = position;
	}

	public void showInfoWindow( boolean infoWindowShown )
	{
		this.infoWindowShown = infoWindowShown;
	}

	@Override
	public String toString()
	{
		// The detailed string is built only in developer mode and only when both properties and
		// geometry exist.
		if ( MPDebugLog.isDeveloperMode() ) {
			if ( properties != null && geometry != null ) {
				return locationId + ", " + properties.name + ", " + geometry + ", " + properties.floor;
			}
		}
		return super.toString();
	}

	final void setDisplayOrder( int order )
	{
		displayOrder = order;
	}

	// Stores the given object, not a copy. floor "3" gives 3, null or "" gives MAX_VALUE, and
	// non-numeric text makes parseInt throw NumberFormatException. displayRuleId is overwritten
	// only when a rule is present.
	private void setProperties( LocationDto locationDto )
	{
		properties = locationDto;
		floorIndex = ( properties.floor == null || TextUtils.isEmpty( properties.floor ) ) ? Integer.MAX_VALUE : Integer.parseInt( properties.floor );
		MPImmutableDisplayRule displayRule = properties.displayRule;
		if ( displayRule != null ) {
			displayRuleId = displayRule.getUuid();
		}
	}

	final void setSortOrder( int sortOrder )
	{
		this.sortOrder = sortOrder;
	}

	// Takes the other location's properties, restrictions and geometry by reference. Icons, live
	// updates and display and sort order stay as they were; the cached point is dropped because
	// the geometry may have changed.
	final void copyFrom( MPLocation location )
	{
		cachedPoint = null;
		setProperties( location.properties );
		restrictions = location.restrictions;
		geometry = location.geometry;
	}

	// activeFrom and activeTo are epoch seconds and both bounds are inclusive; a null bound is
	// open. Example: from 1000 and to 2000 give true at 1500 and at 2000, and false at 2001. A
	// null location gives false.
	private static boolean isWithinActivePeriod( MPLocation location )
	{
		if ( location != null ) {
			Long activeFrom = null, activeTo = null;
			if ( location.properties != null ) {
				activeFrom = location.properties.activeFrom;
				activeTo = location.properties.activeTo;
			}
			long current = System.currentTimeMillis();
			if(cachedTimeMillis != current ){
				cachedTimeMillis = current;
				cachedEpochSeconds = cachedTimeMillis / 1000;
			}
			long sinceEpoch = cachedEpochSeconds;
			boolean afterActiveFrom = ( activeFrom == null || ( sinceEpoch >= activeFrom ) );
			boolean beforeActiveTo = ( activeTo == null || ( sinceEpoch <= activeTo ) );
			if ( afterActiveFrom && beforeActiveTo ) {
				return true;
			}
		}
		return false;
	}

	final void setInfoWindowShown( boolean infoWindowShown )
	{
		this.infoWindowShown = infoWindowShown;
	}

	final MILocation toMILocation( LocationService svc )
	{
		String languageCode = QuadaRix.getLanguage();
		int displayOrder = this.displayOrder;

		// Build property list
		ArrayList<MITextProperty> propertyList = new ArrayList<>( MPLocation.propertyKeys.length );
		String[] _propertyKeys = MPLocation.propertyKeys;
		int _propertyKeysLength = _propertyKeys.length;
		for ( int i = 0; i < _propertyKeysLength; i++ ) {
			String key = _propertyKeys[ i ];
			switch ( key ) {
				case "name": {
					String name = this.getName();
					propertyList.add( new MITextProperty( languageCode, "name", name ) );
				}
				break;
				case "externalId": {
					String externalId = this.getExternalId();
					if ( externalId != null && !TextUtils.isEmpty( externalId ) ) {
						propertyList.add( new MITextProperty( languageCode, "externalId", externalId ) );
					}
				}
				break;
				case "fields": {
					LocationDto dto = this.properties;
					if ( dto != null && dto.fields != null && !dto.fields.isEmpty() ) {
						HashMap<String, MPDataField> dtoFields = dto.fields;
						for ( Map.Entry<String, MPDataField> fieldEntry : dtoFields.entrySet() ) {
							MPDataField field = fieldEntry.getValue();
							String value = field.getValue();
							if ( !value.isEmpty() ) {
								String keyLower = fieldEntry.getKey().toLowerCase( Locale.ROOT );
								MITextProperty property = new MITextProperty( languageCode, keyLower, value );
								propertyList.add( property );
							}
						}
					}
				}
				break;
			}
		}

		// Building sort order
		MPBuildingCollection buildingCollection = QuadaRix.getInstance().getBuildingCollection();
		String buildingName = this.getBuildingName();
		MPLocation buildingLocation = null;
		if ( buildingCollection != null ) {
			if ( buildingName != null ) {
				MPBuilding building = buildingCollection.getBuildingByAdminId( buildingName );
				if ( building != null ) {
					buildingLocation = svc.getLocationById( building.getId() );
				}
			}
		}
		int parentDisplayOrder = buildingLocation != null ? buildingLocation.displayOrder : -1;

		// Venue sort order
		MPVenueCollection venueCollection = QuadaRix.getInstance().getVenueCollection();
		String venueName = this.getVenue();
		int venueDisplayOrder = -1;
		if ( venueCollection != null ) {
			if ( venueName != null ) {
				MPLocation venueLocation = null;
				MPVenue venue = venueCollection.getVenueByName( venueName );
				if ( venue != null ) {
					venueLocation = svc.getLocationById( venue.getId() );
				}
				if ( venueLocation != null ) {
					venueDisplayOrder = venueLocation.displayOrder;
				}
			}
		}
		// Example: no building location and a venue order of 4 gives 4; neither found gives this
		// location's own display order.
		if ( parentDisplayOrder == -1 ) {
			// Fall back to the venue, then to the location's own index.
			parentDisplayOrder = venueDisplayOrder != -1 ? venueDisplayOrder : this.displayOrder;
		}

		// Aliases
		final String[] aliases = this.getAliases();
		final ArrayList<String> aliasList;
		if ( aliases == null ) {
			aliasList = new ArrayList<>( 0 );
		} else {
			aliasList = new ArrayList<>( aliases.length );
			Collections.addAll( aliasList, aliases );
		}

		// Category Ids
		final ArrayList<Integer> categoryList;
		if ( properties != null && properties.categories != null && !properties.categories.isEmpty() ) {
			categoryList = new ArrayList<>( properties.categories.size() );
			for ( HashMap.Entry<String, String> categoryEntry : properties.categories.entrySet() ) {
				String categoryId = categoryEntry.getKey();
				if ( !TextUtils.isEmpty( categoryId ) ) {
					int index = svc.indexOfGroupKey( categoryId );
					if ( index != -1 ) {
						categoryList.add( index );
					}
				}
			}
		} else {
			categoryList = new ArrayList<>( 0 );
		}

		// Location status
		final EnumSet<MILocationStatus> statuses = EnumSet.noneOf( MILocationStatus.class );
		boolean location_status_active = this.isActive();
		if ( location_status_active ) {
			statuses.add( MILocationStatus.ACTIVE );
		}
		boolean location_status_force_inactive = !isWithinActivePeriod( this );

		if ( !location_status_force_inactive ) {
		} else {
			statuses.add( MILocationStatus.FORCEINACTIVE );
		}
		boolean location_status_searchable;
		if ( properties != null ) {
			// bit 2 of status; a missing status counts as searchable
			location_status_searchable = properties.status == null || ( properties.status & 2 ) != 0;
		} else {
			location_status_searchable = false;
		}
		if ( !location_status_searchable ) {
		} else {
			statuses.add( MILocationStatus.SEARCHABLE );
		}

		// Same mapping as getBaseType, expressed in the common-layer enum.
		final MIBaseType baseType;
		if ( properties != null && properties.locationType != null ) {
			// determine base type by locationType
			switch ( this.properties.locationType ) {
				case "building":
					baseType = MIBaseType.BUILDING;
					break;
				case "area":
					baseType = MIBaseType.AREA;
					break;
				case "room":
					baseType = MIBaseType.ROOM;
					break;
				case "asset":
					baseType = MIBaseType.ASSET;
					break;
				case "floor":
					baseType = MIBaseType.FLOOR;
					break;
				case "venue":
					baseType = MIBaseType.VENUE;
					break;
				default:
					baseType = MIBaseType.POI;
					break;
			}
		} else {
			// No locationType found in data, default to POI
			baseType = MIBaseType.POI;
		}

		// getPoint is called first, so the centre is the anchor or shape position and the
		// geometry's floor index has been stamped. Bounds come from the geometry itself; a null or
		// unknown geometry gives an all-zero centre and bounds.
		final MIGeometry geometry;
		MPPoint point = getPoint();
		final MICoordinateBounds bounds;
		final MICoordinate center;
		switch ( this.geometry != null ? this.geometry.getIType() : -1 ) {
			default: {
				center = zeroCoordinate();
				MICoordinate southWest = zeroCoordinate();
				MICoordinate northEast = zeroCoordinate();
				bounds = new MICoordinateBounds( southWest, northEast );
				geometry = new MIGeometry( center, bounds );
				break;
			}
			case MPGeometry.TYPE_POINT: {
				MPPoint position = (MPPoint) this.geometry;
				center = point.toCoordinate();
				bounds = position.getCoordinateBounds();
				geometry = new MIGeometry( center, bounds );
				break;
			}
			case MPGeometry.TYPE_POLYGON: {
				center = point.toCoordinate();
				MPPolygonGeometry polygon = (MPPolygonGeometry) this.geometry;
				bounds = polygon.getBounds();
				geometry = new MIGeometry( center, bounds );
				break;
			}
			case MPGeometry.TYPE_MULTIPOLYGON: {
				MPMultiPolygonGeometry multiPolygon = (MPMultiPolygonGeometry) this.geometry;
				center = point.toCoordinate();
				bounds = multiPolygon.getBounds();
				geometry = new MIGeometry( center, bounds );
				break;
			}
		}

		// The floor index is passed only when a building is set; otherwise floor 0 is used.
		final float floorIndex;
		if ( properties != null && !TextUtils.isEmpty( properties.building ) ) {
			floorIndex = this.floorIndex;
		} else {
			floorIndex = 0;
		}
		// The POI type is sent as the service's index for the type string.
		int poiType = svc.indexOfPoiType( this.getType() );
		int sort_order = sortOrder;
		boolean has_building = this.getBuildingName() != null && this.getBuildingName() != null && !this.getBuildingName().isEmpty();
		return new MILocation( displayOrder, parentDisplayOrder, aliasList, categoryList, statuses, baseType, propertyList, geometry, floorIndex, poiType, sort_order, has_building );
	}

	// Releases the geometry's resources but keeps the reference; only the cached point is dropped.
	final void releaseGeometry()
	{
		if ( this.geometry != null ) {
			this.geometry.release();
		}
		this.cachedPoint = null;
	}

	// Gathers values into a LocationDto through putProperty; build() hands that same object to the
	// new location.
	public final static class Builder
	{
		String            locationId  = null;
		boolean isCopy;
		MPGeometry        geometry    = null;
		/**
		 * The built location keeps this object, so setters called after build() change the built
		 * location's properties too.
		 */
		LocationDto       properties  = new LocationDto();
		String[]          restrictions = new String[0];
		String            displayRuleId = null;
		int               displayOrder;
		int               sortOrder;

		Builder()
		{
		}

		/**
		 * A null or empty id is replaced by a generated one, and the type starts as "poi" until
		 * setLocationType changes it.
		 */
		public Builder(String locationId) {
			this();
			this.locationId = locationId == null || TextUtils.isEmpty( locationId ) ? FormatUtils.generateId() : locationId;

			// default to POI
			putProperty( "locationType", "poi" );
		}

		/**
		 * The copy holds the source's own properties object, so setters on this builder write into
		 * that object.
		 */
		public Builder( MPLocation location ) {
			this.isCopy = true;
			copyFrom( location );
		}

		final Builder setStatus(Integer status) {
			putProperty("status", status);
			return this;
		}

		public Builder setActiveFrom( long activeFrom )
		{
			putProperty( "activeFrom", activeFrom );
			return this;
		}

		public Builder setActiveTo( long activeTo )
		{
			putProperty( "activeTo", activeTo );
			return this;
		}

		public Builder setAliases( String[] aliases )
		{
			putProperty( "aliases", aliases );
			return this;
		}

		public Builder setBuilding( String building )
		{
			putProperty( "building", building );
			return this;
		}

		/**
		 * Each category id maps to an empty value. An empty list ends up as null categories.
		 */
		public Builder setCategories( List<String> categories )
		{
			HashMap<String, String> categoriesMap = new HashMap<>(4);
			for ( String category_id: categories) {
				categoriesMap.put(category_id, "");
			}
			putProperty( "categories", categoriesMap );
			return this;
		}

		public Builder setDescription( String description )
		{
			putProperty( "description", description );
			return this;
		}

		public Builder setExternalId( String externalId )
		{
			putProperty( "externalId", externalId );
			return this;
		}

		public Builder setFields( HashMap<String, MPDataField> fields ) {
			putProperty( "fields", fields );
			return this;
		}

		/**
		 * Stored as a decimal string; setProperties parses it back into floorIndex.
		 */
		public Builder setFloorIndex( int floorIndex )
		{
			putProperty( "floor", floorIndex + "" );
			return this;
		}

		public Builder setFloorName( String floorName )
		{
			putProperty( "floorName", floorName );
			return this;
		}

		/**
		 * Builds a new point from latitude and longitude only.
		 */
		public Builder setGeometry( MPPoint geometry ) {
			this.geometry = new MPPoint( geometry.getLat(), geometry.getLng() );
			return this;
		}

		/**
		 * The anchor keeps the given object, while the geometry is a separate new point at the
		 * same coordinates.
		 */
		public Builder setPosition( MPPoint position )
		{
			putProperty( "anchor", position );
			this.geometry = new MPPoint( position.getLat(), position.getLng() );
			return this;
		}

		public Builder setPosition( double lat, double lng )
		{
			putProperty( "anchor", new MPPoint( lat, lng ) );
			this.geometry = new MPPoint( lat, lng );
			return this;
		}

		public Builder setGeometry( MPPolygonGeometry geometry )
		{
			this.geometry = geometry;
			return this;
		}

		public Builder setLocationType( String locationType )
		{
			// Unknown names go to Preconditions.checkArgument; if that returns, the type is set to
			// "poi".
			switch (locationType) {
				case "building":
				case "poi":
				case "area":
				case "room":
				case "asset":
				case "floor":
				case "venue":
					putProperty("locationType", locationType);
					break;
				default:
					Preconditions.checkArgument(false, "Unknown locationType: " + locationType);
					putProperty("locationType", "poi");
					break;
			}
			return this;
		}

		public Builder setName( String name )
		{
			putProperty( "name", name );
			return this;
		}

		public Builder setType( String type )
		{
			putProperty( "type", type );
			return this;
		}

		public Builder setVenue( String venue )
		{
			putProperty( "venue", venue );
			return this;
		}

		/**
		 * isCopy decides whether displayRuleId and display and sort order carry over from the
		 * source.
		 */
		public MPLocation build()
		{
			return new MPLocation( this, isCopy );
		}

		private void copyFrom( MPLocation location )
		{
			locationId = location.locationId;
			geometry = location.geometry;
			properties = location.properties;
			restrictions = location.restrictions;
			displayRuleId = location.displayRuleId;
			displayOrder = location.displayOrder;
			sortOrder = location.sortOrder;
		}

		/**
		 * Values are cast to the field type, so a wrong type throws ClassCastException. A null
		 * name becomes "". Empty aliases, categories or fields become null. An unknown key throws
		 * IllegalStateException.
		 */
		private void putProperty( String key, Object value )
		{
			switch ( key ) {
				case "activeFrom":
					properties.activeFrom = (Long) value;
					break;
				case "activeTo":
					properties.activeTo = (Long) value;
					break;
				case "aliases":
					if ( value != null ) {
						properties.aliases = (String[]) value;
						if ( properties.aliases.length <= 0 ) {
							properties.aliases = null;
						}
					} else {
						properties.aliases = null;
					}
					break;
				case "categories":
					if ( value instanceof HashMap ) {
						HashMap<String, String> categoriesHashMap = (HashMap) value;
						if ( categoriesHashMap.size() > 0 ) {
							properties.categories = categoriesHashMap;
						} else {
							properties.categories = null;
						}
					} else {
						properties.categories = null;
					}
					break;
				case "building":
					properties.building = (String) value;
					break;
				case "description":
					properties.description = (String) value;
					break;
				case "displayRule":
					properties.displayRule = (MPImmutableDisplayRule) value;
					break;
				case "externalId":
					properties.externalId = (String) value;
					break;
				case "floor":
					properties.floor = (String) value;
					break;
				case "floorName":
					properties.floorName = (String) value;
					break;
				case "anchor":
					properties.anchor = (MPPoint) value;
					break;
				case "name":
					properties.name = value != null ? value.toString() : "";
					break;
				case "locationType":
					properties.locationType = (String) value;
					break;
				case "type":
					properties.type = (String) value;
					break;
				case "venue":
					properties.venue = (String) value;
					break;
				case "status":
					properties.status = (Integer) value;
					break;
				case "fields":
					if ( value instanceof HashMap ) {
						HashMap<String, MPDataField> fields = (HashMap) value;
						if ( fields.size() > 0 ) {
							properties.fields = fields;
						} else {
							properties.fields = null;
						}
					} else {
						properties.fields = null;
					}
					break;
				case "imageURL":
					properties.imageURL = (String) value;
					break;
				default:
					throw new IllegalStateException( "Unexpected value: " + key );
			}
		}
	}
}
