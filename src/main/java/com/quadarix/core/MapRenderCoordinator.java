/*
 * Decides when the map's location layer is rendered, driven by an integer state, source events,
 * camera events and filters. Events call renderOrDefer or renderIfReady, and these call
 * requestRender. requestRender starts one background render loop and posts a main-thread job that
 * builds a MapRenderTask and hands it to the loop through pendingRenderer. The loop and each
 * task's completion callback share renderLock and the rendering flag, so the loop posts no new
 * task while one is marked as rendering. Filtering fetches locations asynchronously, moves the
 * camera on the main thread and applies the results on a worker thread.
 */
package com.quadarix.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quadarix.core.errors.MIError;
import com.quadarix.core.models.MPCameraEvent;
import com.quadarix.core.models.MPCameraPosition;
import com.quadarix.core.models.MPICameraOperator;
import com.quadarix.core.models.MPIMapProvider;
import com.quadarix.core.models.MPLatLng;
import com.quadarix.core.models.MPLatLngBounds;
import com.quadarix.core.models.MPOnMarkerClickListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

final class MapRenderCoordinator
{
  /**
   * Static, so every coordinator instance reads and writes its state under the same monitor.
   */
  private static final Object stateLock = new Object();
  /**
   * Static and shared by all instances. The render loop waits on it, and task completion,
   * notifyRenderDone and createRendererTask notify it to wake the loop early.
   */
  private static final Object renderLock = new Object();
  @NonNull
  final Sentinel host;
  @NonNull
  private final MapCallback panelHost;
  @NonNull
  private final LocationUpdateInterface controlHost;
  private final FloorChangeBridge floorListener;
  /**
   * Forwards each position result to the map state. Start and failure events are ignored.
   */
  private final OnPositionUpdateListener positionListener = new OnPositionUpdateListener()
  {
    @Override
    public void onPositionUpdate(MPPositionResultInterface positionResultState)
    {
      ((ControlBridge) MapRenderCoordinator.this.host).getMapState().setPositionResult(positionResultState);
    }

    @Override
    public void onPositioningStarted(MPPositionProvider provider)
    {
    }

    @Override
    public void onPositionFailed(MPPositionProvider provider)
    {
    }
  };
  /**
   * getMarkerClickListeners returns this map itself, so callers share and change the same map.
   * onDestroy empties it.
   */
  private final HashMap<String, MPOnMarkerClickListener> markerClickListeners;
  MPClusterIconAdapter clusterAdapter;
  ArrayList<MPLocation> locations;
  /**
   * Base margins read once from the inflated watermark layout. updateWatermark adds the current
   * padding to these saved values, so repeated calls don't pile padding on top of padding.
   */
  private int watermarkMarginEnd;
  private int watermarkMarginStart;
  private int watermarkMarginBottom;
  private int watermarkMarginTop;
  private View watermarkContainer;
  private ImageView watermarkImage;
  /**
   * Time of the last ON_MOVE event that triggered a sync. It limits ON_MOVE syncs to at most one
   * every 250 ms.
   */
  private long lastMoveTimeMs;
  /**
   * Set when a render request arrives in a state that defers it. setState(4) then renders and
   * clears the flag.
   */
  private boolean pendingRefresh;
  /**
   * When true, applyLocationsToMap keeps the current selection if the filter yields only that
   * location.
   */
  private boolean fitToSingleResult;
  /**
   * Worker thread that runs applyLocationsToMap for the latest filter. A new filter or onDestroy
   * interrupts it.
   */
  private Thread filterThread;
  /**
   * How long the render loop waits, in ms. It resets to 1000 after posting a pending task, and
   * doubles up to 4000 when the loop wakes early with nothing to post.
   */
  long renderDelayMs = 1000L;
  boolean renderScheduled = false;
  /**
   * Volatile so the loop thread sees changes made on other threads. renderStopped ends the loop,
   * and renderPaused holds it in an untimed wait until notifyRenderDone clears it.
   */
  volatile boolean renderStopped = false;
  volatile boolean renderPaused = false;
  /**
   * Set just before a task is posted and cleared by that task's completion callback. The loop
   * skips every pass while it is set.
   */
  AtomicBoolean rendering = new AtomicBoolean(false);
  /**
   * Task built on the main thread by createRendererTask and taken by the loop under renderLock.
   * The loop clears this field when it posts the task.
   */
  private MapRenderTask pendingRenderer;
  @Nullable
  private WeakReference<View> containerRef = new WeakReference<>(null);
  /**
   * Numeric state, read and written under stateLock. canRender rejects 0 to 3, and renderIfReady
   * requires at least 4.
   */
  private volatile int state = 0;
  /**
   * Every source event goes through renderOrDefer, which either renders now or sets
   * pendingRefresh so the next setState(4) renders.
   */
  final SourceListener mapEventListener = new SourceListener()
  {
    @Override
    public void onItemsLoaded(List<MPLocation> locations)
    {
      // Queued in the shared pending store before the render check, so the render that follows can
      // see them; the will-update listener (live badges) hears of them first.
      PendingLocationUpdates.getInstance().addPendingLocations(locations);
      PendingLocationUpdates.getInstance().notifyPendingLocations(locations);
      renderOrDefer();
    }

    @Override
    public void onUpdate()
    {
      renderOrDefer();
    }

    @Override
    public void onStatusChanged(MPLocationSourceStatus status)
    {
      if (status == MPLocationSourceStatus.AVAILABLE)
      {
        renderOrDefer();
      }
    }
  };

  MapRenderCoordinator(@NonNull Sentinel syncTarget, @NonNull LocationUpdateInterface controller, @NonNull MapCallback panel)
  {
    this.host = syncTarget;
    this.controlHost = controller;
    this.panelHost = panel;
    this.floorListener = new FloorChangeBridge(controller);
    // State 1 is set first, so canRender rejects rendering until later lifecycle calls raise the
    // state.
    setState(1);
    this.markerClickListeners = new HashMap<>();
    this.pendingRefresh = false;
    controller.clearState();
    verifyMapProvider();
  }

  /**
   * Adds the default floor selector only when none exists and it isn't hidden. Creating the view
   * is posted to the main looper.
   */
  private void addFloorSelectorIfNeeded()
  {
    if (((ControlBridge) this.host).getFloorSelector() == null && !((ControlBridge) this.host).mapControl.isFloorSelectorHidden())
    {
      MainThread.postMainLooper(this::showFloorSelector);
    }
  }

  /**
   * Builds a render task from the current camera projection and solution settings. With no
   * solution loaded it uses defaults: default collision handling, clustering off, and wall and
   * extrusion opacity of 1.0. Does nothing if there is no map provider, display rule store or
   * camera operator.
   */
  private void createRendererTask()
  {
    DisplayRuleStore displayRuleManager = QuadaRix.getInstance().getDisplayRuleRef().get();
    if (((ControlBridge) this.host).mapControl.getMapProvider() != null && displayRuleManager != null)
    {
      MPICameraOperator cameraOperator = ((ControlBridge) this.host).mapControl.getMapProvider().getCameraOperator();
      if (cameraOperator != null)
      {
        MPMapRendererConfig.MPMapRendererConfigBuilder configBuilder = new MPMapRendererConfig.MPMapRendererConfigBuilder().setProjection(cameraOperator.getProjection()).setSelectionDisplayRule(displayRuleManager.getSolutionRule(MPSolutionDisplayRule.SELECTION_HIGHLIGHT));
        MPSolution currentSolution = QuadaRix.getSolution();
        configBuilder = configBuilder.setCollisionHandling(currentSolution == null ? CollisionDefaults.collisionHandling : currentSolution.getConfig().getCollisionHandling());
        MPSolution currentSolutionNullable = QuadaRix.getSolution();
        configBuilder = configBuilder.setClusteringEnabled(currentSolutionNullable == null ? false : currentSolutionNullable.getConfig().getEnableClusteringOrDefault());
        MPSolution currentSolutionNullableCheck = QuadaRix.getSolution();
        configBuilder = configBuilder.setWallOpacity(currentSolutionNullableCheck == null ? 1.0 : currentSolutionNullableCheck.getConfig().getSettings3D().getWallOpacity());
        MPSolution currentSolutionNullableFinal = QuadaRix.getSolution();
        configBuilder = configBuilder.setExtrusionOpacity(currentSolutionNullableFinal != null ? currentSolutionNullableFinal.getConfig().getSettings3D().getExtrusionOpacity() : 1.0);
        MPMapRendererConfig rendererConfig = configBuilder.build();
        // The completion callback clears rendering and wakes the loop, so the loop can post the
        // next task.
        MapRenderTask rendererTask = new MapRenderTask(rendererConfig, this, () -> {
          synchronized (renderLock)
          {
            rendering.set(false);
            renderLock.notifyAll();
          }
        }, (ControlBridge) this.host, QuadaRix.getInstance().getDisplayRuleRef());
        // Published under renderLock and notified, so a waiting loop wakes at once and posts this
        // task instead of waiting out its delay.
        synchronized (renderLock)
        {
          this.pendingRenderer = rendererTask;
          renderLock.notifyAll();
        }
      }
    }
  }

  /**
   * Building the selector needs an app context. renderBuildings runs either way, so the venue is
   * still looked up when there is no selector.
   */
  private void showFloorSelector()
  {
    Context context = ((ControlBridge) this.host).mapControl.getAppContext();
    if (context != null)
    {
      MPDefaultFloorSelector floorSelectorView = new MPDefaultFloorSelector(context);
      VenueBuildingSelector floorState = this.panelHost.getFloorState();
      floorState.attach(floorSelectorView, (ViewGroup) this.containerRef.get());
      floorState.setFloorListener(this.floorListener);
    }
    this.renderBuildings();
  }

  /**
   * On success, registers the position listener, sets up the watermark, the floor selector and an
   * empty location list, and points the venue observer at the default venue if there is one. On
   * error, sets state 3, which canRender rejects.
   */
  final void onInitialized(MIError error)
  {
    if (error == null)
    {
      QuadaRix.getInstance().addPositionListener(this.positionListener);
      MPSolution solution = QuadaRix.getInstance().getCurrentSolution();
      boolean isWhiteLabelled = solution == null || !solution.isWhitelabel();
      ((ControlBridge) this.host).getPaddingHolder().setWhiteLabelled(isWhiteLabelled);
      this.updateWatermark();
      this.addFloorSelectorIfNeeded();
      this.resetLocations();
      MPVenueCollection venues = QuadaRix.getVenues();
      if (venues != null && venues.getDefaultVenue() != null)
      {
        TileOverlayController recipe = ((ControlBridge) this.host).getMapState().getVenueObserver();
        if (recipe != null)
        {
          recipe.setVenue(venues.getDefaultVenue());
        }
      }
    } else
    {
      this.setState(3);
    }
  }

  /**
   * Must run on the main thread, and acts only when a context exists and the SDK is ready. It
   * clears the shown locations and the selection, then moves to state 4, which also flushes a
   * deferred refresh, and then asks for a render.
   */
  final void onMapReady()
  {
    Preconditions.checkMainThread();
    if (((ControlBridge) this.host).mapControl.getAppContext() != null && QuadaRix.isReady())
    {
      ((ControlBridge) this.host).getMapState().setLocations(new ArrayList<>());
      this.panelHost.deselectLocation();
      this.setState(4);
      this.renderIfReady();
    }
  }

  /**
   * Unregisters the listeners, drops the cluster adapter and marker listeners, and interrupts the
   * filter thread. Removing the views is posted to the main looper because views may only be
   * changed on the UI thread.
   */
  final void onDestroy()
  {
    QuadaRix quadaRix = QuadaRix.getInstance();
    if (quadaRix != null)
    {
      quadaRix.removePositionListener(this.positionListener);
      quadaRix.removeStatusListener(this.mapEventListener);
      quadaRix.clearStateListeners();
    }
    this.clusterAdapter = null;
    if (this.markerClickListeners != null)
    {
      this.markerClickListeners.clear();
    }
    if (this.filterThread != null)
    {
      this.filterThread.interrupt();
    }
    MainThread.postMainLooper(() -> {
      if (this.containerRef != null)
      {
        if (this.watermarkContainer != null)
        {
          ((ViewGroup) this.containerRef.get()).removeView(this.watermarkContainer);
          this.watermarkImage = null;
          this.watermarkContainer = null;
        }
        this.containerRef.clear();
      }
    });
  }

  /**
   * Empties the location list, moves to state 4 and reports a null error to the controller. If the
   * map state's selection is locked, the existing list object is kept and emptied in place.
   * Otherwise a pending update is marked and a new list replaces the old one.
   */
  final void resetLocations()
  {
    QuadaRix mapsInstance = QuadaRix.getInstance();
    MPSolution solution = mapsInstance.getCurrentSolution();
    com.quadarix.core.MapState recipe = ((ControlBridge) this.host).getMapState();
    boolean isWhiteLabelled = solution != null && !solution.isWhitelabel();
    ((ControlBridge) this.host).getPaddingHolder().setWhiteLabelled(isWhiteLabelled);
    if (!recipe.isSelectionLocked())
    {
      recipe.markPendingUpdate();
      this.locations = new ArrayList<>(128);
    }
    this.locations.clear();
    this.setState(4);
    this.controlHost.onError((MIError) null);
  }

  final HashMap<String, MPOnMarkerClickListener> getMarkerClickListeners()
  {
    return this.markerClickListeners;
  }

  final View getContainer()
  {
    return this.containerRef.get();
  }

  final void verifyMapProvider()
  {
    com.quadarix.core.MapState recipe = ((ControlBridge) this.host).getMapState();
    // getClass is called only for its side effect: it throws NullPointerException when the host
    // has no map state.
    recipe.getClass();
  }

  final int getState()
  {
    synchronized (stateLock)
    {
      return this.state;
    }
  }

  /**
   * Returns true only when a render was requested right away, and nothing happens while the map
   * state is dirty. States 2, 5 and 7 only set pendingRefresh. State 6 renders now and also sets
   * pendingRefresh, so the next change into state 4 renders again. Any other state drops the
   * request.
   */
  final boolean renderOrDefer()
  {
    if (((ControlBridge) this.host).getMapState().isDirty())
    {
      return false;
    }
    int state = this.getState();
    switch (state)
    {
      case 2:
        this.pendingRefresh = true;
        return false;
      case 5:
      case 7:
        this.pendingRefresh = true;
        return false;
      case 4:
        this.renderIfReady();
        return true;
      case 6:
        this.renderIfReady();
        this.pendingRefresh = true;
        return false;
      default:
        return false;
    }
  }

  /**
   * Clears renderPaused and wakes the loop, which otherwise stays blocked in its untimed wait.
   */
  final void notifyRenderDone()
  {
    this.renderPaused = false;
    synchronized (renderLock)
    {
      renderLock.notifyAll();
    }
  }

  /**
   * Posts the render loop only once. The loop holds renderLock except while waiting, because wait
   * releases it. Each pass first waits for any pause to end, then waits up to renderDelayMs. It
   * skips the pass if it is paused, stopped or rendering, or if there is no display rule store.
   */
  final void startRenderLoop()
  {
    if (this.renderScheduled)
    {
      return;
    }
    this.renderScheduled = true;
    MainThread.postRenderLoop(() -> {
      synchronized (renderLock)
      {
        while (!this.renderStopped)
        {
          long startTime = System.currentTimeMillis();
          while (this.renderPaused)
          {
            try
            {
              renderLock.wait();
            } catch (InterruptedException ignored)
            {
            }
          }
          try
          {
            renderLock.wait(this.renderDelayMs);
          } catch (InterruptedException ignored)
          {
          }
          if (this.renderPaused || this.renderStopped || this.rendering.get())
          {
            continue;
          }
          WeakReference<DisplayRuleStore> displayRuleRef = QuadaRix.getInstance().getDisplayRuleRef();
          if (displayRuleRef.get() == null)
          {
            continue;
          }
          // Set before posting, so no second task is posted until the completion callback clears
          // the flag.
          this.rendering.set(true);
          MapRenderTask pending = this.pendingRenderer;
          this.pendingRenderer = null;
          if (pending != null)
          {
            MainThread.postRender(pending);
            this.renderDelayMs = 1000L;
          } else if (startTime + this.renderDelayMs <= System.currentTimeMillis())
          {
            MainThread.postMainLooper(() -> this.createRenderer(displayRuleRef));
          } else
          {
            this.rendering.set(false);
            this.renderDelayMs = Math.min(this.renderDelayMs * 2L, 4000L);
          }
        }
      }
    });
  }

  /**
   * Starts the loop if needed and queues createRendererTask on the main looper. The loop posts the
   * resulting task the next time it wakes.
   */
  final void requestRender()
  {
    if (!this.renderScheduled)
    {
      this.startRenderLoop();
    }
    MainThread.postMainLooper(this::createRendererTask);
  }

  /**
   * Looks up the venue at the camera target only when the SDK is ready, rendering is allowed, a
   * building collection exists and there is a map provider.
   */
  final void renderBuildings()
  {
    if (!QuadaRix.isReady())
    {
      return;
    }
    MPBuildingCollection mpBuildingCollection = QuadaRix.getInstance().getBuildingCollection();
    if (this.canRender() && mpBuildingCollection != null && ((ControlBridge) this.host).getMapState().getCameraState().getMapProvider() != null)
    {
      this.findVenueAtCameraTarget(this.panelHost.getVenueListener());
    }
  }

  /**
   * Asks for a render only if a container reference exists and the state is at least 4. Unless the
   * SDK state is 7, the location service must also be absent or AVAILABLE.
   */
  final void renderIfReady()
  {
    if (this.containerRef == null)
    {
      return;
    }
    if (this.getState() < 4)
    {
      return;
    }
    QuadaRix quadaRix = QuadaRix.getInstance();
    if (quadaRix.getState() != 7 && quadaRix.getLocationService() != null && quadaRix.getLocationService().getStatus() != MPLocationSourceStatus.AVAILABLE)
    {
      return;
    }
    this.requestRender();
  }

  /**
   * Passes showInfoWindow whether the selected location's floor index equals the selected floor. A
   * selected floor of Integer.MAX_VALUE is compared as floor 0, so a location on floor 0 passes
   * true in that case.
   */
  final void showLocationInfo()
  {
    MPLocation location = ((ControlBridge) this.host).getMapState().getLocation();
    if (location != null)
    {
      VenueBuildingSelector floorState = this.panelHost.getFloorState();
      int locationFloorIndex = location.getFloorIndex();
      int floorName = floorState.selectedFloorIndex;
      if (floorName == 0x7FFFFFFF) {
        floorName = 0;
      }
      location.showInfoWindow(locationFloorIndex == floorName);
    }
  }

  /**
   * Runs only when the padding holder reports white-labelled and a context exists. On the main
   * looper it inflates and adds the watermark once and saves the layout's base margins. Each call
   * then sets every margin to its base plus the current map padding. For example, a base start of
   * 16 with a padding start of 40 gives 56, and a later padding of 10 gives 26, not 66.
   */
  final void updateWatermark()
  {
    if (!((ControlBridge) this.host).getPaddingHolder().isWhiteLabelled())
    {
      return;
    }
    Context context = ((ControlBridge) this.host).mapControl.getAppContext();
    if (context == null)
    {
      return;
    }
    MainThread.postMainLooper(() -> {
      ViewGroup.MarginLayoutParams params;
      if (this.watermarkContainer == null)
      {
        this.watermarkContainer = LayoutInflater.from(context).inflate(R.layout.misdk_control_watermark, null, false);
        this.watermarkImage = this.watermarkContainer.findViewById(R.id.mp_watermark);
        int layoutDirection = context.getResources().getConfiguration().getLayoutDirection();
        switch (layoutDirection)
        {
          case 0: // Left-to-right
            this.watermarkImage.setScaleType(ImageView.ScaleType.FIT_END);
            break;
          case 1: // Right-to-left
            this.watermarkImage.setScaleType(ImageView.ScaleType.FIT_START);
            break;
        }
        params = (ViewGroup.MarginLayoutParams) this.watermarkImage.getLayoutParams();
        this.watermarkMarginStart = params.getMarginStart();
        this.watermarkMarginTop = params.topMargin;
        this.watermarkMarginEnd = params.getMarginEnd();
        this.watermarkMarginBottom = params.bottomMargin;
        if (this.containerRef != null)
        {
          ((ViewGroup) this.containerRef.get()).addView(this.watermarkContainer);
        }
      } else
      {
        params = (ViewGroup.MarginLayoutParams) this.watermarkImage.getLayoutParams();
      }
      MapPadding padding = ((ControlBridge) this.host).getPaddingHolder().getPadding();
      params.setMarginStart(this.watermarkMarginStart + padding.getStart());
      params.topMargin = this.watermarkMarginTop + padding.getTop();
      params.setMarginEnd(this.watermarkMarginEnd + padding.getEnd());
      params.bottomMargin = this.watermarkMarginBottom + padding.getBottom();
      this.watermarkImage.setLayoutParams(params);
    });
  }

  /**
   * Runs on the filter thread. It stores the results in the map state, then, on the main looper,
   * deselects unless fitToSingleResult is set, there is exactly one result and that result has the
   * selected location's display order. It finally sets state 6 and asks for a render.
   */
  private void applyLocationsToMap(List<MPLocation> locations)
  {
    Context context = ((ControlBridge) this.host).mapControl.getAppContext();
    com.quadarix.core.MapState state = ((ControlBridge) this.host).getMapState();
    if (context == null || state.getCameraState().getMapProvider() == null)
    {
      return;
    }
    state.setLocations(locations);
    MainThread.postMainLooper(() -> {
      int locationsSize = locations.size();
      boolean deselectLocation = true;
      MPLocation selectedLocation = state.getLocation();
      if (selectedLocation != null && this.fitToSingleResult && locationsSize == 1 && state.getLocation().getDisplayOrder() == locations.get(0).getDisplayOrder())
      {
        deselectLocation = false;
      }
      if (deselectLocation)
      {
        this.panelHost.deselectLocation();
      }
      this.setState(6);
      this.renderIfReady();
    });
  }

  /**
   * Refreshes the camera position and projection first, so the zoom read below reflects this event
   * even when rendering is not yet allowed.
   */
  final void onCameraEvent(MPCameraEvent cameraEvent)
  {
    com.quadarix.core.MapState state = ((ControlBridge) this.host).getMapState();
    if (state.getCameraState().getMapProvider() == null)
    {
      return;
    }
    state.getCameraState().refreshCameraPosition();
    state.getCameraState().refreshProjection();
    float zoom = state.getCameraState().getCameraPosition().getZoom();
    if (!this.canRender())
    {
      return;
    }
    boolean shouldSync = false;
    boolean shouldRender = false;
    // Developer and API animation starts sync, and a gesture start does nothing. ON_MOVE syncs at
    // most every 250 ms: moves at 1000, 1100 and 1260 ms sync at 1000 and 1260. Any other event
    // syncs and also looks up the venue.
    switch (cameraEvent)
    {
      case MOVE_STARTED_DEVELOPER_ANIMATION:
      case MOVE_STARTED_API_ANIMATION:
        shouldSync = true;
        break;
      case MOVE_STARTED_GESTURE:
        break;
      case ON_MOVE:
        long now = System.currentTimeMillis();
        if (now - this.lastMoveTimeMs > 250L)
        {
          shouldSync = true;
          this.lastMoveTimeMs = now;
        }
        break;
      default:
        shouldSync = true;
        shouldRender = true;
        break;
    }
    if (shouldSync)
    {
      state.getCameraState().getClass();
      // A zoom of 0 is not passed to the floor selector.
      if (zoom != 0.0F)
      {
        this.panelHost.getFloorState().onZoomLevelChanged(zoom);
      }
    }
    if (shouldRender)
    {
      if (QuadaRix.getInstance().getVenueCollection() != null)
      {
        this.findVenueAtCameraTarget(this.panelHost.getVenueListener());
      }
      this.panelHost.getClass();
    }
    if (shouldSync)
    {
      this.renderIfReady();
    }
  }

  /**
   * Reports to the listener the venue in the visible region closest to the camera target, or null
   * if there is none. If the target is exactly 0,0 the listener is not called. If reading the
   * visible region throws IllegalStateException, the error is logged and null is reported.
   */
  final void findVenueAtCameraTarget(OnVenueFoundAtCameraTargetListener listener)
  {
    MPIMapProvider mapProvider = ((ControlBridge) this.host).getMapState().getCameraState().getMapProvider();
    MPLatLngBounds latLngBounds = null;
    try
    {
      latLngBounds = mapProvider.getCameraOperator().getProjection().getVisibleRegion().latLngBounds;
    } catch (IllegalStateException e)
    {
      MPDebugLog.LogE("d4", "IllegalStateException caught: " + e.getMessage());
    }
    MPLatLng pos = mapProvider.getCameraOperator().getCameraPosition().getTarget();
    if (pos.getLat() == 0.0 && pos.getLng() == 0.0)
    {
      return;
    }
    MPVenueCollection col = QuadaRix.getInstance().getVenueCollection();
    MPVenue venue = null;
    if (col != null && latLngBounds != null)
    {
      List<MPVenue> listx = col.getVenuesInBounds(latLngBounds);
      if (!(listx == null || listx.isEmpty()))
      {
        venue = MPVenueCollection.getVenueClosestToCameraTarget(pos, listx);
      }
    }
    listener.onVenueFoundAtCameraTargetListener(venue);
  }

  /**
   * Changes the state only when the value differs. Entering state 4 with a pending refresh asks
   * for a render and clears the flag. renderIfReady re-enters stateLock through getState, which
   * Java monitors allow on the same thread.
   */
  final void setState(int state)
  {
    synchronized (stateLock)
    {
      if (state != this.state)
      {
        this.state = state;
        if (state == 4 && this.pendingRefresh)
        {
          this.renderIfReady();
          this.pendingRefresh = false;
        }
      }
    }
  }

  /**
   * Runs on the main looper when the loop has waited its full delay with no pending task. Without
   * a map provider it clears rendering so the loop can go on. Otherwise it builds a task with the
   * same settings as createRendererTask and posts it directly.
   */
  private void createRenderer(WeakReference<DisplayRuleStore> displayRuleRef)
  {
    if (((ControlBridge) this.host).mapControl.getMapProvider() == null)
    {
      this.rendering.set(false);
      return;
    }
    MPMapRendererConfig.MPMapRendererConfigBuilder rendererConfigBuilder = new MPMapRendererConfig.MPMapRendererConfigBuilder().setProjection(((ControlBridge) this.host).mapControl.getMapProvider().getCameraOperator().getProjection()).setSelectionDisplayRule(displayRuleRef.get().getSolutionRule(MPSolutionDisplayRule.SELECTION_HIGHLIGHT));
    MPSolution solution = QuadaRix.getSolution();
    rendererConfigBuilder = rendererConfigBuilder.setCollisionHandling(solution == null ? CollisionDefaults.collisionHandling : solution.getConfig().getCollisionHandling());
    MPSolution safeSolution = QuadaRix.getSolution();
    rendererConfigBuilder = rendererConfigBuilder.setClusteringEnabled(safeSolution == null ? false : safeSolution.getConfig().getEnableClusteringOrDefault());
    MPSolution optionalSolution = QuadaRix.getSolution();
    rendererConfigBuilder = rendererConfigBuilder.setWallOpacity(optionalSolution == null ? 1.0 : optionalSolution.getConfig().getSettings3D().getWallOpacity());
    MPSolution maybeSolution = QuadaRix.getSolution();
    rendererConfigBuilder = rendererConfigBuilder.setExtrusionOpacity(maybeSolution != null ? maybeSolution.getConfig().getSettings3D().getExtrusionOpacity() : 1.0);
    MPMapRendererConfig rendererConfig = rendererConfigBuilder.build();
    MapRenderTask rendererTask = new MapRenderTask(rendererConfig, this, () -> {
      synchronized (renderLock)
      {
        rendering.set(false);
        renderLock.notifyAll();
      }
    }, (ControlBridge) this.host, QuadaRix.getInstance().getDisplayRuleRef());
    MainThread.postRender(rendererTask);
  }

  final void setContainer(View view)
  {
    this.containerRef = new WeakReference<>(view);
  }

  /**
   * Returns false only for states 0, 1, 2 and 3.
   */
  final boolean canRender()
  {
    int state = this.getState();
    return state != 3 && state != 0 && state != 1 && state != 2;
  }

  /**
   * Fetches the filter's locations asynchronously. Results go to applyFilter, and null results
   * call the failure callback if one is given.
   */
  @SuppressWarnings({"WeakerAccess", "SameParameterValue", "unused"})
  final void setFilter(final MPFilter filter, final boolean fitToResults, final boolean fitToSingleResult, final int duration, final boolean cancelCurrentTransformation, final MPSuccessListener fallback, final boolean isAnimated)
  {
    QuadaRix.getLocationsAsync(null, filter, (locations, error) -> {
      if (locations != null)
      {
        MapRenderCoordinator.this.applyFilter(locations, fitToResults, fitToSingleResult, duration, fallback, isAnimated);
      } else if (fallback != null)
      {
        fallback.onFailure();
      }
    });
  }

  /**
   * Fails with the callback and returns false when there is no context, no map provider or a
   * negative duration, checked in that order. Otherwise it removes null entries from results in
   * place, walking backwards so removals don't shift the indices still to visit; this changes the
   * caller's list.
   */
  final boolean applyFilter(@NonNull final List<MPLocation> results, final boolean fitToResults, final boolean fitToSingleResult, final int duration, final MPSuccessListener fallback, final boolean isAnimated)
  {
    Context context = ((ControlBridge) this.host).mapControl.getAppContext();
    com.quadarix.core.MapState state = ((ControlBridge) this.host).getMapState();
    if (context == null)
    {
      MPDebugLog.LogE("d4", "setFilter() - Context is null");
      if (fallback != null)
      {
        fallback.onFailure();
      }
      return false;
    }
    if (state.getCameraState().getMapProvider() == null)
    {
      MPDebugLog.LogE("d4", "setFilter() - Map is null");
      if (fallback != null)
      {
        fallback.onFailure();
      }
      return false;
    }
    if (!Preconditions.checkArgument(duration >= 0, "durationMs can't be negative"))
    {
      if (fallback != null)
      {
        fallback.onFailure();
      }
      return false;
    }
    for (int i = results.size() - 1; i >= 0; --i)
    {
      if (results.get(i) == null)
      {
        results.remove(i);
      }
    }
    // Setting state 4 may flush a deferred refresh. A previous filter thread that is still running
    // is interrupted. The camera move is then posted to the main looper and a new thread applies
    // the results, so true means the work has started, not that it has finished.
    this.fitToSingleResult = fitToSingleResult;
    this.setState(4);
    if (this.filterThread != null && this.filterThread.isAlive())
    {
      this.filterThread.interrupt();
      MPDebugLog.LogW("d4", "setFilter() - Interrupted");
    }
    MainThread.postMainLooper(() -> moveCameraToLocations(state, results, fitToResults, duration, isAnimated, fallback));
    Runnable runnable = () -> this.applyLocationsToMap(results);
    this.filterThread = new Thread(runnable);
    this.filterThread.start();
    return true;
  }

  /**
   * Leaves the camera alone when there is no provider, the results are empty or isAnimated is
   * false. Otherwise it builds bounds over every result point. With fitToResults it fits those
   * bounds; without it, it moves only the target to their centre. A duration of 0 picks the
   * overloads that take no duration. The success callback runs whether or not the camera moved.
   */
  private static void moveCameraToLocations(com.quadarix.core.MapState state, List<MPLocation> results, boolean isAnimated, int duration, boolean fitToResults, MPSuccessListener fallback)
  {
    if (state.getCameraState().getMapProvider() != null && !results.isEmpty() && isAnimated)
    {
      MPLatLngBounds.Builder boundsBuilder = new MPLatLngBounds.Builder();
      for (MPLocation l : results)
      {
        boundsBuilder.include(l.getPoint().getLatLng());
      }
      MPIMapProvider mapProvider = state.getCameraState().getMapProvider();
      MPLatLngBounds bounds = boundsBuilder.build();
      if (fitToResults)
      {
        if (isAnimated)
        {
          if (duration == 0)
          {
            mapProvider.getCameraOperator().animateCamera(bounds, 0);
          } else
          {
            mapProvider.getCameraOperator().animateCamera(bounds, duration, 0, null);
          }
        } else
        {
          mapProvider.getCameraOperator().moveCamera(bounds, 0);
        }
      } else
      {
        MPLatLng position = bounds.getCenter();
        if (isAnimated)
        {
          if (duration == 0)
          {
            mapProvider.getCameraOperator().animateCamera(new MPCameraPosition.Builder(mapProvider.getCameraOperator().getCameraPosition()).setTarget(position).build(), null);
          } else
          {
            mapProvider.getCameraOperator().animateCamera(new MPCameraPosition.Builder(mapProvider.getCameraOperator().getCameraPosition()).setTarget(position).build(), duration, null);
          }
        } else
        {
          mapProvider.getCameraOperator().moveCamera(bounds, 0);
        }
      }
    }
    if (fallback != null)
    {
      fallback.onSuccess();
    }
  }

  /**
   * Forwards floor selections to the controller's floor listener as a floor index, and skips them
   * when no listener is set. The listener is fetched on every call, so a later change of listener
   * takes effect.
   */
  private static final class FloorChangeBridge implements FloorSelectionEvent
  {
    private final LocationUpdateInterface controller;

    FloorChangeBridge(LocationUpdateInterface control)
    {
      this.controller = control;
    }

    @Override
    public void onFloorSelected(final MPFloor floor)
    {
      if (this.controller.getFloorListener() != null)
      {
        this.controller.getFloorListener().onFloorSelected(floor.getFloorIndex());
      }
    }
  }
}
