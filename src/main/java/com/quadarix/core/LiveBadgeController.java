/*
 * Keeps live-data topic subscriptions in step with the map camera, and draws small badges on
 * location markers from the latest live values. Callers turn a domain type on with subscribeDomain
 * or off with unsubscribeDomain. Each of these calls, like every idle camera event, schedules
 * updateSubscriptions. That method works out the wanted topics for the buildings and locations in
 * view and passes them to updateTopics, which diffs them against the stored per-domain or wildcard
 * lists. Nothing is subscribed until the active live data has been fetched, either at construction
 * when online or later through a network callback. Incoming updates go to the listener registered
 * for their domain type, and applyBadge draws only domains that have no listener.
 */
package com.quadarix.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;

import com.quadarix.core.models.MPCameraEvent;
import com.quadarix.core.models.MPCameraEventListener;
import com.quadarix.core.models.MPLatLng;
import com.quadarix.core.models.MPLatLngBounds;
import com.quadarix.core.models.MPVisibleRegion;
import com.quadarix.livedata.ActiveLiveDataModel;
import com.quadarix.livedata.AvailabilityProperty;
import com.quadarix.livedata.LiveDataManager;
import com.quadarix.livedata.LiveTopicCriteria;
import com.quadarix.livedata.LiveUpdate;
import com.quadarix.livedata.MPLiveTopic;
import com.quadarix.livedata.OccupancyProperty;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class LiveBadgeController {

    private final MapControlHost mapView;
    private final MarkerCallbackInterface locationSource;
    private final LocationUpdateInterface cameraEvents;
    /**
     * Tint passed to numeric badges only when both occupancy and availability updates decide the
     * badge; every other badge call passes null instead.
     */
    private static final int accentColor = Color.parseColor("#ad5f00");
    /**
     * Floor index read from the map state in updateSubscriptions and used by updateTopics to pick
     * each building's floor. It is refreshed only when updateSubscriptions passes its readiness
     * checks, so updateTopics sees the value from the latest successful run.
     */
    private int floorIndex;
    /**
     * Per-domain topic lists. Null means the domain is not subscribed, while a non-null list
     * counts as subscribed in updateSubscriptions even when it is empty. subscribeDomain creates
     * them empty and updateTopics fills them with the topics currently held.
     */
    private ArrayList availabilityTopics = null;
    private ArrayList occupancyTopics = null;
    private ArrayList positionTopics = null;
    private ArrayList temperatureTopics = null;
    private ArrayList countTopics = null;
    private ArrayList co2Topics = null;
    private ArrayList humidityTopics = null;
    /**
     * Domain-less topics used while every active domain type is subscribed. The field is null
     * until updateSubscriptions first merges the domains, and clearDomain sets it back to null.
     */
    private ArrayList allTopics = null;
    /**
     * Per-domain receivers for incoming updates. A non-null listener also stops applyBadge from
     * drawing that domain's value, through hasListener.
     */
    private OnLiveLocationUpdateListener availabilityListener = null;
    private OnLiveLocationUpdateListener occupancyListener = null;
    private OnLiveLocationUpdateListener positionListener = null;
    private OnLiveLocationUpdateListener temperatureListener = null;
    private OnLiveLocationUpdateListener countListener = null;
    private OnLiveLocationUpdateListener co2Listener = null;
    private OnLiveLocationUpdateListener humidityListener = null;

    /**
     * Buildings inside the visible bounds, replaced in updateSubscriptions and copied before
     * iteration in updateTopics.
     */
    private List<MPBuilding> buildings = new ArrayList<>();
    /**
     * Set by the getActiveLiveData callback. liveDataReady turns true at the same moment and gates
     * all subscription work in updateSubscriptions.
     */
    private ActiveLiveDataModel activeLiveData = null;
    private boolean liveDataReady = false;
    private static String datasetId;
    private final ArrayList pendingBadgeLocations = new ArrayList();

    private final LiveDataManager liveDataManager = LiveDataManager.getInstance();

    /**
     * Stores the collaborators, starts the fetch of the active live data and installs the camera,
     * live-update and location-update callbacks. When offline, the fetch waits for a network
     * callback limited to Wi-Fi or cellular transports, so until then updateSubscriptions returns
     * without doing anything.
     */
    LiveBadgeController(MapControlHost me, MarkerCallbackInterface locationSource, LocationUpdateInterface cameraEvents) {

        // datasetId is static, so all instances share it. It is read again when QuadaRix
        // becomes ready, because the dataset can be null at construction, and topic criteria are
        // built with it.
        if (QuadaRix.getDataSet() != null) {
            datasetId = QuadaRix.getDataSet().getId();
        }

        QuadaRix.addOnQuadaRixReadyListener(myQuadaRix -> {
            if (QuadaRix.getDataSet() != null) {
                datasetId = QuadaRix.getDataSet().getId();
            }
        });

        this.mapView = me;
        this.cameraEvents = cameraEvents;

        this.locationSource = locationSource;

        if (QuadaRix.iIsOnline()) {
            liveDataManager.getActiveLiveData(retObj -> {
                        activeLiveData = retObj;
                        liveDataReady = true;
                    }
            );
        } else {
            // Without an app context no network callback is registered, so liveDataReady stays
            // false and this instance subscribes no topics.
            if (QuadaRix.getAppContext() != null) {
                ConnectivityManager cm = (ConnectivityManager) QuadaRix.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkRequest request = new NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                        .build();

                cm.registerNetworkCallback(request, networkCallback);
            }
        }

        registerCallbacks();
    }

    // Fetches the active live data once a network becomes available, then stops listening
    ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            // onAvailable can fire more than once, so several fetches may run. Each result tries
            // to unregister the callback and overwrites activeLiveData, and the try block absorbs
            // the repeated unregister.
            liveDataManager.getActiveLiveData(retObj -> {
                if (QuadaRix.getAppContext() != null) {
                    ConnectivityManager cm = (ConnectivityManager) QuadaRix.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    try {
                        cm.unregisterNetworkCallback(networkCallback);
                    } catch (IllegalArgumentException e) {
                        // Already unregistered by an earlier result.
                    }
                }
                activeLiveData = retObj;
                liveDataReady = true;
            });
        }
    };

    /**
     * Refreshes badges and topic subscriptions for the current camera view. It does nothing until
     * the building list, the visible bounds and the live data are all available. It then badges
     * every listed location that has a marker bitmap, and chooses between one set of wildcard
     * topics and separate topics per domain.
     */
    private void updateSubscriptions() {

        ControlBridge controlAccess = (ControlBridge) mapView;
        MapState mapState = controlAccess.getMapState();
        MPLatLngBounds bounds = mapState.getCameraState().getVisibleBounds();

        if (QuadaRix.getBuildings() != null && bounds != null && liveDataReady) {
            this.buildings = QuadaRix.getBuildings().getBuildingsInBounds(bounds);
            this.floorIndex = mapState.getFloorIndex();

            // The location list is copied so that the loop and updateTopics work on a snapshot;
            // the same copy supplies the location-level topics.
            ArrayList locations = new ArrayList(locationSource.getLocationsList());
            Iterator iterLocations = locations.iterator();

            while (iterLocations.hasNext()) {
                MPLocation mpLocation = (MPLocation) iterLocations.next();

                // Locations whose marker bitmap is still null are skipped here; the
                // location-update callback badges locations with live updates when the map is
                // about to draw them.
                if (mpLocation != null && mpLocation.getMarkerBitmap() != null) {
                    applyBadge(mpLocation);
                    pendingBadgeLocations.remove(mpLocation);
                }
            }

            // Count the domain types that currently have a subscription
            int domainTypeCount = 0;

            if (this.availabilityTopics != null) {
                domainTypeCount++;
            }

            if (this.positionTopics != null) {
                domainTypeCount++;
            }

            if (this.occupancyTopics != null) {
                domainTypeCount++;
            }

            if (this.temperatureTopics != null) {
                domainTypeCount++;
            }

            if (this.countTopics != null) {
                domainTypeCount++;
            }

            if (this.co2Topics != null) {
                domainTypeCount++;
            }

            if (this.humidityTopics != null) {
                domainTypeCount++;
            }

            // When every active domain type is subscribed, merge them into a single wildcard subscription
            if ((activeLiveData != null && (activeLiveData != null && activeLiveData.getDomainTypes().size() == domainTypeCount))) {
                // allTopics is built once and kept until a domain is unsubscribed. The per-domain lists are cleared but left
                // non-null, so they still count as subscribed and later calls take this branch
                // again.
                if (allTopics == null) {
                    // The per-domain topics copied in are still subscribed. updateTopics("any")
                    // then treats any of them that does not equal a wanted domain-less topic as
                    // stale, and unsubscribes it while subscribing the new wildcard topics.
                    allTopics = new ArrayList<>();

                    if (this.availabilityTopics != null) {
                        allTopics.addAll(this.availabilityTopics);
                        this.availabilityTopics.clear();
                    }

                    if (this.occupancyTopics != null) {
                        allTopics.addAll(this.occupancyTopics);
                        this.occupancyTopics.clear();
                    }

                    if (this.positionTopics != null) {
                        allTopics.addAll(this.positionTopics);
                        this.positionTopics.clear();
                    }

                    if (this.temperatureTopics != null) {
                        allTopics.addAll(this.temperatureTopics);
                        this.temperatureTopics.clear();
                    }

                    if (this.countTopics != null) {
                        allTopics.addAll(this.countTopics);
                        this.countTopics.clear();
                    }

                    if (this.co2Topics != null) {
                        allTopics.addAll(this.co2Topics);
                        this.co2Topics.clear();
                    }

                    if (this.humidityTopics != null) {
                        allTopics.addAll(this.humidityTopics);
                        this.humidityTopics.clear();
                    }


                }
                // allTopics may be empty here, for example when no domain had gained topics before
                // the merge; updateTopics then fills it from the visible floors and locations.
                updateTopics("any", allTopics, locations);
            } else {
                // In this branch, a subscribed domain that the active live data does not list gets
                // no update, so its list keeps whatever it already held.
                if (liveDataReady && this.activeLiveData != null && this.activeLiveData.getDomainTypes() != null) {

                    if (this.availabilityTopics != null && this.activeLiveData.getDomainTypes().contains("availability")) {
                        updateTopics("availability", this.availabilityTopics, locations);
                    }

                    if (this.occupancyTopics != null && this.activeLiveData.getDomainTypes().contains("occupancy")) {
                        updateTopics("occupancy", this.occupancyTopics, locations);
                    }

                    if (this.positionTopics != null && this.activeLiveData.getDomainTypes().contains("position")) {
                        updateTopics("position", this.positionTopics, locations);
                    }

                    if (this.temperatureTopics != null && this.activeLiveData.getDomainTypes().contains("temperature")) {
                        updateTopics("temperature", this.temperatureTopics, locations);
                    }

                    if (this.countTopics != null && this.activeLiveData.getDomainTypes().contains("count")) {
                        updateTopics("count", this.countTopics, locations);
                    }

                    if (this.co2Topics != null && this.activeLiveData.getDomainTypes().contains("co2")) {
                        updateTopics("co2", this.co2Topics, locations);
                    }

                    if (this.humidityTopics != null && this.activeLiveData.getDomainTypes().contains("humidity")) {
                        updateTopics("humidity", this.humidityTopics, locations);
                    }

                }
            }
        }
    }

    /**
     * Installs three callbacks on the host and the manager. Camera events go to onCameraEvent,
     * incoming live updates are routed by domain type, and locations about to be drawn get badges.
     */
    private void registerCallbacks() {

        LocationUpdateInterface listeners = this.cameraEvents;

        listeners.addCameraListener((MPCameraEventListener) (new MPCameraEventListener() {
            public final void onCameraEvent(MPCameraEvent event) {
                LiveBadgeController.this.onCameraEvent(event);
            }
        }));

        // Updates for ids that QuadaRix cannot resolve to a location are dropped. Otherwise
        // only the listener for the topic's domain type is called.
        liveDataManager.setOnReceivedLiveUpdateListener((topic, update) -> {
            MPLocation location = QuadaRix.getLocationById(update.getId());

            if (location == null) {
                return;
            }

            if (topic.getDomainType().equals("occupancy") && occupancyListener != null) {
                occupancyListener.onLocationReceivedLiveUpdate(location);
            }

            if (topic.getDomainType().equals("availability") && availabilityListener != null) {
                availabilityListener.onLocationReceivedLiveUpdate(location);
            }

            if (topic.getDomainType().equals("position") && positionListener != null) {
                positionListener.onLocationReceivedLiveUpdate(location);
            }

            if (topic.getDomainType().equals("temperature") && temperatureListener != null) {
                temperatureListener.onLocationReceivedLiveUpdate(location);
            }

            if (topic.getDomainType().equals("count") && countListener != null) {
                countListener.onLocationReceivedLiveUpdate(location);
            }

            if (topic.getDomainType().equals("co2") && co2Listener != null) {
                co2Listener.onLocationReceivedLiveUpdate(location);
            }

            if (topic.getDomainType().equals("humidity") && humidityListener != null) {
                humidityListener.onLocationReceivedLiveUpdate(location);
            }


        });

        listeners = this.cameraEvents;

        // Before the map draws a batch of locations, each location carrying live updates is
        // badged. A re-render through renderOrDefer is posted to the main looper 50 ms later, and
        // only when at least one badged location is also in locationSource.getLocations(). A batch
        // without live updates schedules nothing.
        listeners.setLocationsUpdateListener(new OnWillUpdateLocationsOnMap() {
            public void onWillUpdateLocationsOnMap(List locations) {
                boolean somethingWasSet = false;
                Iterator i = locations.iterator();
                while (i.hasNext()) {
                    MPLocation location = (MPLocation) i.next();
                    if (!location.getLiveUpdates().isEmpty()) {
                        applyBadge(location);
                        if (locationSource.getLocations().contains(location)) {
                            somethingWasSet = true;
                        }
                    }
                }

                if (somethingWasSet) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(() -> locationSource.renderOrDefer(), 50);
                }
            }
        });
    }

    /**
     * Lets callers report an idle camera directly; the effect matches an IDLE camera event.
     */
    final void onCameraIdle() {
        onCameraEvent(MPCameraEvent.IDLE);
    }

    /**
     * Unsubscribes every wildcard topic before handling the named domain, even when the name is
     * unknown. The domain's own topics are unsubscribed and its list is set back to null, so the
     * domain no longer counts in updateSubscriptions. Its listener is dropped, so applyBadge draws
     * that domain again.
     */
    private void clearDomain(String domain) {

        if (this.allTopics != null) {
            Iterator iterAllTopics = this.allTopics.iterator();
            while (iterAllTopics.hasNext()) {
                liveDataManager.unsubscribeTopic((MPLiveTopic) iterAllTopics.next());
            }
            this.allTopics = null;
        }

        // After a merge, the other domains keep empty non-null lists. Example: with all seven
        // merged, clearing "co2" leaves six counted against seven active types, so the next run
        // takes the per-domain branch and refills the six empty lists from scratch.
        switch (domain) {
            case "availability":
                if (this.availabilityTopics != null) {
                    Iterator iterAvailTopics = this.availabilityTopics.iterator();
                    while (iterAvailTopics.hasNext()) {
                        liveDataManager.unsubscribeTopic((MPLiveTopic) iterAvailTopics.next());
                    }
                    this.availabilityTopics = null;
                }
                this.availabilityListener = null;
                break;
            case "position":
                if (this.positionTopics != null) {
                    Iterator iterPosTopics = this.positionTopics.iterator();
                    while (iterPosTopics.hasNext()) {
                        liveDataManager.unsubscribeTopic((MPLiveTopic) iterPosTopics.next());
                    }
                    this.positionTopics = null;
                }
                this.positionListener = null;
                break;
            case "occupancy":
                if (this.occupancyTopics != null) {
                    Iterator iterOccTopics = this.occupancyTopics.iterator();
                    while (iterOccTopics.hasNext()) {
                        liveDataManager.unsubscribeTopic((MPLiveTopic) iterOccTopics.next());
                    }
                    this.occupancyTopics = null;
                }
                this.occupancyListener = null;
                break;
            case "temperature":
                if (this.temperatureTopics != null) {
                    Iterator iterTempTopics = this.temperatureTopics.iterator();
                    while (iterTempTopics.hasNext()) {
                        liveDataManager.unsubscribeTopic((MPLiveTopic) iterTempTopics.next());
                    }
                    this.temperatureTopics = null;
                }
                this.temperatureListener = null;
                break;
            case "count":
                if (this.countTopics != null) {
                    Iterator iterCountTopics = this.countTopics.iterator();
                    while (iterCountTopics.hasNext()) {
                        liveDataManager.unsubscribeTopic((MPLiveTopic) iterCountTopics.next());
                    }
                    this.countTopics = null;
                }
                this.countListener = null;
                break;
            case "co2":
                if (this.co2Topics != null) {
                    Iterator iterCountTopics = this.co2Topics.iterator();
                    while (iterCountTopics.hasNext()) {
                        liveDataManager.unsubscribeTopic((MPLiveTopic) iterCountTopics.next());
                    }
                    this.co2Topics = null;
                }
                this.co2Listener = null;
                break;
            case "humidity":
                if (this.humidityTopics != null) {
                    Iterator iterHumidityTopics = this.humidityTopics.iterator();
                    while (iterHumidityTopics.hasNext()) {
                        liveDataManager.unsubscribeTopic((MPLiveTopic) iterHumidityTopics.next());
                    }
                    this.humidityTopics = null;
                }
                this.humidityListener = null;
                break;

            default:
                break;
        }
    }

    /**
     * Only IDLE events lead to work; all other camera events are ignored. The refresh is handed to
     * MainThread.execute rather than run inline. subscribeDomain and unsubscribeDomain reuse this
     * path by passing IDLE themselves.
     */
    private void onCameraEvent(MPCameraEvent event) {
        if (event == MPCameraEvent.IDLE) {

            MainThread.execute(new Runnable() {
                public final void run() {
                    updateSubscriptions();
                }
            });
        }
    }

    /**
     * Installs an empty topic list and the listener for the domain. Topics for the list are added
     * by the subscription update this starts.
     */
    final void subscribeDomain(String domain, OnLiveLocationUpdateListener listener) {

        // Subscribing a domain again replaces its list with a new empty one and replaces its
        // listener.
        switch (domain) {
            case "availability":
                this.availabilityTopics = new ArrayList<MPLiveTopic>();
                this.availabilityListener = listener;
                break;
            case "position":
                this.positionTopics = new ArrayList<MPLiveTopic>();
                this.positionListener = listener;
                break;
            case "occupancy":
                this.occupancyTopics = new ArrayList<MPLiveTopic>();
                this.occupancyListener = listener;
                break;
            case "temperature":
                this.temperatureTopics = new ArrayList<MPLiveTopic>();
                this.temperatureListener = listener;
                break;
            case "count":
                this.countTopics = new ArrayList<MPLiveTopic>();
                this.countListener = listener;
                break;
            case "co2":
                this.co2Topics = new ArrayList<MPLiveTopic>();
                this.co2Listener = listener;
                break;
            case "humidity":
                this.humidityTopics = new ArrayList<MPLiveTopic>();
                this.humidityListener = listener;
                break;
            // Each of the seven names from getDomainTypes is subscribed in turn with the same
            // listener. Each recursive call logs its own start event and schedules a refresh, so
            // one "any" call produces eight log events and eight scheduled refreshes, the last
            // logged as "any".
            case "any":
                Iterator domainTypeIter = this.getDomainTypes().iterator();
                while (domainTypeIter.hasNext()) {
                    String domainType = (String) domainTypeIter.next();
                    subscribeDomain(domainType, listener);
                }
                break;

            // An unknown name changes no state, but it is still logged as started and still
            // schedules a refresh.
            default:
                break;
        }

        LogEntry event = LogEntry.create(LogDomain.LIVE_DATA, Event.SUBSCRIPTION_STARTED).addParameter("domain_type", domain);
        LogManager.getInstance().addEvent(event);
        this.onCameraEvent(MPCameraEvent.IDLE);
    }

    /**
     * Known names go to clearDomain. "any" clears all seven in order, and only the first of those
     * calls finds wildcard topics to drop. Unknown names change nothing but still schedule a
     * refresh.
     */
    final void unsubscribeDomain(String domain) {

        switch (domain) {
            case "availability":
            case "position":
            case "occupancy":
            case "temperature":
            case "count":
            case "co2":
            case "humidity":
                this.clearDomain(domain);
                break;
            case "any":
                Iterator domainTypeIter = this.getDomainTypes().iterator();
                while (domainTypeIter.hasNext()) {
                    String domainType = (String) domainTypeIter.next();
                    this.clearDomain(domainType);
                }
                break;
            default:
                break;
        }
        // The wildcard topics dropped in clearDomain also served the domains still subscribed.
        this.onCameraEvent(MPCameraEvent.IDLE);
    }

    /**
     * Builds a new list on every call, in a fixed order; "any" in subscribeDomain and
     * unsubscribeDomain walks this order. These are the same strings that the switch statements
     * and the live-update router compare against.
     */
    final List<String> getDomainTypes() {
        List<String> domainTypes = new ArrayList<String>();
        domainTypes.add("availability");
        domainTypes.add("occupancy");
        domainTypes.add("humidity");
        domainTypes.add("temperature");
        domainTypes.add("co2");
        domainTypes.add("count");
        domainTypes.add("position");

        return domainTypes;
    }

    /**
     * Unknown names, including "any", report no listener, so applyBadge would treat such a domain
     * as drawable.
     */
    private boolean hasListener(String domain) {

        switch (domain) {
            case "availability":
                return !(this.availabilityListener == null);
            case "position":
                return !(this.positionListener == null);
            case "occupancy":
                return !(this.occupancyListener == null);
            case "temperature":
                return !(this.temperatureListener == null);
            case "count":
                return !(this.countListener == null);
            case "co2":
                return !(this.co2Listener == null);
            case "humidity":
                return !(this.humidityListener == null);
            default:
                return false;
        }
    }

    /**
     * Builds at most one badge bitmap from a location's latest live values and adds it as a
     * left-bottom icon entry. Occupancy and availability are tried first; the other values are
     * tried only when neither of those gives an update. Without a display rule manager, or without
     * a rule for the location, nothing is added.
     */
    private void applyBadge(MPLocation location) {

        DisplayRuleStore displayRuleManager = QuadaRix.getInstance().getDisplayRuleRef().get();
        if (displayRuleManager == null) {
            return;
        }

        MPDisplayRule rule = displayRuleManager.getLocationRule(location);
        if (rule == null) {
            return;
        }

        // The badge is half the rule's icon size but never under 30 px, and the 30 by 30 default
        // applies when either icon dimension is missing. Example: an 80 by 50 icon gives 40 by 30,
        // and a width of 61 gives 30, because 61 / 2 is 30 in integer division.
        int badgeWidth = 30;
        int badgeHeight = 30;
        if (rule.getIconWidthPx() != null && rule.getIconHeightPx() != null) {
            badgeWidth = Math.max(rule.getIconWidthPx() / 2, 30);
            badgeHeight = Math.max(rule.getIconHeightPx() / 2, 30);
        }


        TextPaint paint = new TextPaint();
        paint.setAntiAlias(true);
        paint.setTextSize(28.0F);
        paint.setTypeface(Typeface.createFromFile("/system/fonts/DroidSans.ttf"));
        // -1 is opaque white as an ARGB int.
        paint.setColor(-1);
        LiveUpdate occupancyUpdate = null;
        if (!hasListener("occupancy")) {
            occupancyUpdate = location.getLiveUpdate("occupancy");
        }

        LiveUpdate availabilityUpdate = null;
        if (!hasListener("availability")) {
            availabilityUpdate = location.getLiveUpdate("availability");
        }

        Bitmap badge = null;
        // With both values present, an available location with fewer than one person gets the
        // available badge, and one with people gets a numeric badge in accentColor. An unavailable
        // location gets a numeric badge when the count is below 1, and the unavailable badge
        // otherwise. Example: available with 3 people shows 3.
        if (occupancyUpdate != null && availabilityUpdate != null) {
            AvailabilityProperty availability = availabilityUpdate.getAvailabilityProperty();
            OccupancyProperty occupancy = occupancyUpdate.getOccupancyProperties();
            if (availability.isAvailable()) {
                if (occupancy.getNoOfPeople() < 1) {
                    badge = MPLiveBadge.getAvailabilityBadge(badgeWidth, badgeHeight, true);
                } else {
                    badge = MPLiveBadge.getNaturalNumericBadge(occupancy.getNoOfPeople(), paint, accentColor);
                }
            } else {
                if (occupancy.getNoOfPeople() < 1) {
                    badge = MPLiveBadge.getNaturalNumericBadge(occupancy.getNoOfPeople(), paint, accentColor);
                } else {
                    badge = MPLiveBadge.getAvailabilityBadge(badgeWidth, badgeHeight, false);
                }
            }

        } else if (occupancyUpdate != null) {
            badge = MPLiveBadge.getNaturalNumericBadge(occupancyUpdate.getOccupancyProperties().getNoOfPeople(), paint, null);
        } else if (availabilityUpdate != null) {
            badge = MPLiveBadge.getAvailabilityBadge(badgeWidth, badgeHeight, availabilityUpdate.getAvailabilityProperty().isAvailable());
        } else {
            // The remaining values are tried in a fixed order: temperature text, then CO2 parts
            // per million as a decimal string, then relative humidity text, then a numeric count.
            // The first one present wins. Example: a location with both CO2 and count updates
            // shows only the CO2 value, such as 412.0.
            LiveUpdate temperatureUpdate = null;
            if (!this.hasListener("temperature")) {
                temperatureUpdate = location.getLiveUpdate("temperature");
            }

            LiveUpdate countUpdate = null;
            if (!this.hasListener("count")) {
                countUpdate = location.getLiveUpdate("count");
            }

            LiveUpdate co2Update = null;
            if (!this.hasListener("co2")) {
                co2Update = location.getLiveUpdate("co2");
            }

            LiveUpdate humidityUpdate = null;
            if (!this.hasListener("humidity")) {
                humidityUpdate = location.getLiveUpdate("humidity");
            }

            if (temperatureUpdate != null) {
                badge = MPLiveBadge.getTextBadge(temperatureUpdate.getTemperatureProperty().getLocalizedString(), paint, null);
            } else if (co2Update != null) {
                badge = MPLiveBadge.getTextBadge(Double.toString(co2Update.getCO2Property().getPPM()), paint, null);
            } else if (humidityUpdate != null) {
                badge = MPLiveBadge.getTextBadge(humidityUpdate.getHumidityProperty().getRelativeHumidityString(), paint, null);
            } else if (countUpdate != null) {
                badge = MPLiveBadge.getNaturalNumericBadge(countUpdate.getCountProperty().getCount(), paint, null);
            }
        }

        // No badge is added when none of the considered domains has an update.
        if (badge != null) {
            MarkerIcon icon = new MarkerIcon(badge, MPAlign.LEFT_BOTTOM);
            location.addIconEntry(icon);
        }

    }


    /**
     * Turns the current view into the wanted topics for one domain type, or domain-less topics for
     * "any", and reconciles sourceTopics with them in place. Held topics that are no longer wanted
     * are unsubscribed and removed, wanted topics already held are left alone, and only new ones
     * are subscribed and appended. The method is synchronized, so two reconciliations on the same
     * instance do not interleave.
     */
    private synchronized void updateTopics(String domainType, List<MPLiveTopic> sourceTopics, List<MPLocation> locations) {
        List<MPLiveTopic> topics = new ArrayList<MPLiveTopic>();
        MPVisibleRegion region = null;

        // If the projection cannot be read, the exception is logged and only location-level topics
        // are built.
        try {
            region = ((ControlBridge) mapView).getMapState().getCameraState().getProjection().getVisibleRegion();
        } catch (IllegalStateException e) {
            MPDebugLog.LogE("e1", "IllegalStateException caught: " + e.getMessage());
        }

        if (region != null) {
            double area = 0.0;
            List<MPLatLng> points = new ArrayList<MPLatLng>();
            points.add(region.farLeft);
            points.add(region.farRight);
            points.add(region.nearRight);
            points.add(region.nearLeft);

            // Spherical polygon area of the visible region
            if (points.size() >= 3) {
                MPLatLng prev = points.get(points.size() - 1);
                double prevTan = Math.tan(0.5 * (1.5707963267948966 - Math.toRadians(prev.getLat())));
                double prevLng = Math.toRadians(prev.getLng());
                Iterator pointIter = points.iterator();

                while (pointIter.hasNext()) {
                    MPLatLng point = (MPLatLng) pointIter.next();
                    double tan = Math.tan(0.5 * (1.5707963267948966 - Math.toRadians(point.getLat())));
                    double lng = Math.toRadians(point.getLng());
                    area += 2.0 * Math.atan2(Math.sin(lng - prevLng) * (prevTan * tan), 1.0 + prevTan * tan * Math.cos(lng - prevLng));
                    prevTan = tan;
                    prevLng = lng;
                }

                area *= 40589755678081.0;
            }

            area = Math.abs(area);

            Iterator buildingIter = (new ArrayList<MPBuilding>(this.buildings)).iterator();

            // Subscribe per building floor only where the floor covers a noticeable part of the view
            while (buildingIter.hasNext()) {
                MPBuilding building = (MPBuilding) buildingIter.next();
                MPFloor floorByIndex = building.getFloorByIndex(this.floorIndex);
                // A floor is used only when its geometry area is at least 5% of the visible area.
                // Example: with a visible area of 20,000, a floor area of 1,000 qualifies and 999
                // does not. The floor found by index decides this, while the floor id for the
                // topic comes from linkFloors(), and a building with no entry there adds no topic.
                if (floorByIndex != null && !(floorByIndex.getGeometry().getArea() < 0.05 * area)) {
                    MPFloor floor = building.linkFloors().get(this.floorIndex);
                    LiveTopicCriteria criteria = null;
                    if (floor != null) {
                        if (domainType.equals("any")) {
                            criteria = LiveTopicCriteria.getBuilder(datasetId)
                                    .setBuildingId(building.getId())
                                    .setFloorId(floor.getFloorId())
                                    .build();
                        } else {
                            criteria = LiveTopicCriteria.getBuilder(datasetId)
                                    .setBuildingId(building.getId())
                                    .setFloorId(floor.getFloorId())
                                    .setDomainType(domainType)
                                    .build();
                        }
                    }

                    if (criteria != null) {
                        topics.add(criteria);
                    }
                }
            }
        }

        // Every non-null location in the snapshot gets its own topic, whatever its floor, so the
        // size of the location list sets how many location topics are wanted.
        Iterator locationIter = locations.iterator();
        while (locationIter.hasNext()) {
            MPLocation location = (MPLocation) locationIter.next();
            if (location == null) {
                continue;
            }

            LiveTopicCriteria criteria = null;
            if (domainType.equals("any")) {
                criteria = LiveTopicCriteria.getBuilder(datasetId)
                        .setLocationId(location.getLocationId())
                        .build();
            } else {
                criteria = LiveTopicCriteria.getBuilder(datasetId)
                        .setLocationId(location.getLocationId())
                        .setDomainType(domainType)
                        .build();
            }
            topics.add(criteria);
        }

        // Topics are compared with equals. Example: held {A, B} and wanted {B, C} make A stale and
        // unsubscribed, drop B from the wanted list, and subscribe only C, which leaves the held
        // list as {B, C}.
        ArrayList<MPLiveTopic> staleTopics = new ArrayList<MPLiveTopic>();
        for (MPLiveTopic topic: sourceTopics) {
            if (!topics.contains(topic)) {
                staleTopics.add(topic);
            } else {
                topics.remove(topic);
            }
        }


        // The stop event is logged once per call, however many topics are stale.
        if (staleTopics.size() > 0) {
            LogEntry event = LogEntry.create(LogDomain.LIVE_DATA, Event.SUBSCRIPTION_STOPPED).addParameter("domain_type", domainType);
            LogManager.getInstance().addEvent(event);
        }

        Iterator staleIter = staleTopics.iterator();
        while (staleIter.hasNext()) {
            liveDataManager.unsubscribeTopic((MPLiveTopic) staleIter.next());
        }

        // sourceTopics is the caller's field list itself, so these changes update
        // availabilityTopics, allTopics or whichever list was passed in.
        sourceTopics.removeAll(staleTopics);

        if (topics.size() > 0) {
            liveDataManager.subscribeTopics(topics);
            LogEntry event = LogEntry.create(LogDomain.LIVE_DATA, Event.SUBSCRIPTION_STARTED).addParameter("domain_type", domainType);
            LogManager.getInstance().addEvent(event);
            sourceTopics.addAll(topics);
        }
    }

}
