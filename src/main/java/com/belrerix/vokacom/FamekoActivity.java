/*
 * Runs turn-by-turn car navigation from a start point to a destination given in the launching
 * intent, using an offline vector map and offline GraphHopper routing. onCreate wires the
 * on-screen controls and calls loadMap, which builds the map layers and, when both endpoints
 * exist, loads the routing graph in the background. When the graph is ready, the first route is
 * calculated, the speech timer starts and an ongoing notification is posted. calcPath draws each
 * route, stores its instruction list and starts GPS updates. Each accurate fix is then matched to
 * an instruction, updates labels, speaks distance-banded prompts and triggers rerouting when off
 * route.
 */
package com.belrerix.vokacom;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Path;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.belrerix.vokacom.util.GHAsyncTask;
import com.belrerix.vokacom.util.UnitCalculator;
import com.belrerix.vokacom.util.Utils;
import com.graphhopper.GHRequest;
import com.graphhopper.GHResponse;
import com.graphhopper.GraphHopper;
import com.graphhopper.PathWrapper;
import com.graphhopper.routing.util.EdgeFilter;
import com.graphhopper.storage.NodeAccess;
import com.graphhopper.storage.index.QueryResult;
import com.graphhopper.util.Constants;
import com.graphhopper.util.DistanceCalc;
import com.graphhopper.util.Helper;
import com.graphhopper.util.Instruction;
import com.graphhopper.util.InstructionList;
import com.graphhopper.util.PointList;
import com.graphhopper.util.shapes.GHPoint;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.oscim.android.MapView;
import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.android.theme.AssetsRenderTheme;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.backend.canvas.Paint;
import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.event.Gesture;
import org.oscim.event.GestureListener;
import org.oscim.event.MotionEvent;
import org.oscim.layers.Layer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.layers.tile.buildings.BuildingLayer;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.layers.tile.vector.labeling.LabelLayer;
import org.oscim.layers.vector.PathLayer;
import org.oscim.layers.vector.geometries.Style;
import org.oscim.theme.XmlRenderThemeMenuCallback;
import org.oscim.theme.XmlRenderThemeStyleLayer;
import org.oscim.theme.XmlRenderThemeStyleMenu;
import org.oscim.tiling.source.mapfile.MapFileTileSource;

/**
 * Mutable fields such as instructions, LastInstruction, ShouldSpeak and ShouldCalcReroute carry
 * navigation state. The location listener, the speech timer, the delayed reroute runnable and the
 * AsyncTask callbacks all read and write them.
 */
public class FamekoActivity extends Activity implements TextToSpeech.OnInitListener {

    /**
     * Minimum movement in meters between GPS updates. Together with LOCATION_UPDATE_MIN_TIME it is
     * passed to requestLocationUpdates in StartLocationRequest.
     */
    public static final int LOCATION_UPDATE_MIN_DISTANCE = 1;
    /**
     * Minimum interval in milliseconds between GPS updates requested from the GPS provider.
     */
    public static final int LOCATION_UPDATE_MIN_TIME = 2000;
    private MapView mapView;
    /**
     * Folder under the app's files directory. loadMap reads the tile file "map/map.map" from it,
     * and loadGraphStorage loads the routing graph from its "route" subfolder.
     */
    private File mapsFolder;
    /**
     * Assigned from the background thread in loadGraphStorage only after the graph loads. It stays
     * null before that and is set back to null in onDestroy; isReady and the location listener
     * both test it.
     */
    private GraphHopper hopper;
    /**
     * StartGeopoint and EndGeopoint come from the intent extras. CurrentLocationGeopoint only
     * changes on fixes with accuracy of 30 m or better, so it can lag behind CurrentGPSLocation.
     */
    private GeoPoint StartGeopoint, EndGeopoint, CurrentLocationGeopoint = null;
    /**
     * Only cleared, by finishPrepare, once graph loading ends; isReady consults it but returns
     * false either way when no graph is loaded.
     */
    private volatile boolean prepareInProgress = false;
    private volatile boolean shortestPathRunning = false;
    /**
     * Wider outline polyline built by createPathLayer. It is inserted at layer index 2 after
     * pathLayer2, so it ends up drawn beneath the narrower line.
     */
    private PathLayer pathLayer;
    /**
     * Narrower polyline of the same route points, built by createPathLayer2. Both layers are
     * removed and rebuilt together on every successful route.
     */
    private PathLayer pathLayer2;
    /**
     * Latest successful route. The location listener ignores fixes while it is null, so navigation
     * only starts after the first route arrives.
     */
    private PathWrapper CurrentNavigationPath;
    private ItemizedLayer<MarkerItem> InstructionPointLayer;
    private ItemizedLayer<MarkerItem> NavigationLayer;
    /**
     * Holds the intent's start and end markers, placed once after the graph loads.
     */
    private ItemizedLayer<MarkerItem> StartEndLayer;
    /**
     * Holds the route's own start and stop markers, drawn by createPathLayer.
     * moveToInstructionPoint replaces them with a single marker when the user picks an instruction
     * from the list.
     */
    private ItemizedLayer<MarkerItem> StartEndPointLayer;
    /**
     * Rebuilt on every matched fix and re-added to NavigationLayer after the old one is cleared,
     * so only one position marker is ever shown.
     */
    private MarkerItem MovingMarker;
    private TextToSpeech tts;
    private TextView labelNextInstruction;
    private TextView labelCurrentStreet;
    private TextView labelTotalDistant;
    private TextView labelTotalTime;
    private ImageView imgNextInstruction;
    private ImageView imgCurrentInstruction;
    /**
     * Toggled by the mute button. speakInstruction skips speaking while it is true but still
     * schedules the arrival exit.
     */
    private boolean IsVoiceMute = false;
    private LinearLayout MapContainer;
    private View allNavigationInstruction;
    private ListView listAllNavigationInstruction;
    private TextView CurrentSpeed;
    private final static int NEW_MENU_ID = Menu.FIRST + 1;
    protected LocationManager mLocationManager;
    /**
     * Point lists captured from instructions right after each route, in the same order. List row
     * positions index into it, so later removals from instructions leave it unchanged.
     */
    private List<PointList> CurrentinstructionsPoints;
    /**
     * A fix whose nearest route segment is farther than this many meters makes
     * getCurrentInstruction return null, which the listener treats as being off route.
     */
    private static final double MIN_WAY_TOLERANCE_METER = 40.0;
    /**
     * Replaced on every successful route. The listener removes an instruction from this list once
     * the matched instruction changes, so searches over it shrink as the drive progresses.
     */
    private InstructionList instructions;
    /**
     * Period in milliseconds of the timer that re-arms ShouldSpeak. Prompts other than the final
     * band are therefore spoken at most about once every 15 s.
     */
    private int SHOULD_SPEAK_INTERVAL = 15000;
    /**
     * Set once the graph has loaded and the first route was requested. Most buttons refuse to act
     * and show a toast while it is false.
     */
    boolean NavigationReady = false;
    /**
     * Meters left to the end of the current instruction, rounded up by
     * roundUpNumberByUsingMultipleValue. It selects which spoken distance band fires.
     */
    private double RemainingTravelDistant = 10;
    /**
     * Scales the distance passed to destinationPoint (0.5 × 0.5 = 0.25), placing the position
     * marker slightly ahead of the fix along its bearing.
     */
    private float tiltMultPos = 0.5f;
    private int CurrentInstructionIndex = 0;
    /**
     * ShouldSpeak is re-armed by the timer, by a reroute and by the final under-70 m band, and is
     * cleared after each spoken prompt. ShouldCalcReroute is set when an off-route fix is moving,
     * cleared on any matched fix, and checked by the delayed runnable in reCalcPath.
     */
    private boolean ShouldSpeak = true, ShouldCalcReroute = true;
    private Timer timer;
    /**
     * LastInstruction is compared by reference with the newly matched instruction to detect that
     * the driver moved to another instruction.
     */
    Instruction LastInstruction = null,
            CurrentInstruction = null, NextInstruction;


    /**
     * Latest raw fix, stored before any accuracy filtering. calcPath reads its bearing as the
     * heading hint for rerouting.
     */
    Location CurrentGPSLocation = null;


    /**
     * Sentinel that getDirectionDescription returns for a FINISH instruction. The listener
     * compares prompt text against it to detect arrival, and the instruction list swaps it for a
     * localized string.
     */
    String NavigationEndStatement = "Navigation End";
    /**
     * MapPositionIsDirty stops the camera following the driver after a list item is chosen, until
     * the recenter button clears it. HasLeftStartPoint becomes true once an instruction past index
     * 0 is matched and picks which off-route labels are shown.
     */
    boolean MapPositionIsDirty = false, HasLeftStartPoint = false;
    /**
     * Tags of the distance bands already announced for the current instruction, such as
     * "onfirststreetenter", "5000" or "70". A fresh list is created whenever the matched
     * instruction changes, so each band fires at most once per instruction.
     */
    private List<String> InstructionSpokenDistant;
    /**
     * Rounded speed in m/s. It is forced to 1 when speed is missing or at most 2.5, which falls
     * under the "> 2" checks that gate the ETA, map rotation and rerouting.
     */
    int CurrentLocationSpeed = 0;
    /**
     * Straight-line meters from the marker position to the first point of the current instruction,
     * meaning how far into the instruction the driver has gone.
     */
    double CurrentTravelDist = 0.0;
    /**
     * Destination details taken from the intent and forwarded unchanged to the navigation-end
     * screen.
     */
    String DestArea = "", DestRegion = "", DestStreet = "", DestDistrict = "";

    /**
     * Static notification state created in RunNotification and reused by updateNotification.
     * updateNotification therefore depends on RunNotification having run first, which happens when
     * the graph finishes loading.
     */
    private static RemoteViews contentView;
    private static final int NotificationID = 1005;
    private static NotificationCompat.Builder mBuilder;
    private static NotificationManager notificationManager;
    private static Notification notification;
    /**
     * TotalDistant is set once from the first route. TotalTime starts as that route's estimate and
     * is then overwritten by the live ETA while moving.
     */
    String TotalDistant, TotalTime;
    /**
     * Ensures the distance and time summary is computed only from the first route and is not
     * replaced by later reroutes.
     */
    boolean isFirstRouteCalculated = false;

    /**
     * Runs on every GPS update and drives the whole navigation loop. It updates the speed readout,
     * filters out inaccurate fixes, matches the position to an instruction, refreshes labels and
     * ETA, picks a spoken prompt, and either follows the route or schedules a reroute.
     */
    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            try {
                // Stored before the accuracy checks, so calcPath can use the latest bearing even
                // from a fix that is rejected below.
                CurrentGPSLocation = location;
                if (!location.hasAccuracy()) {
                    return;
                }
                // Accuracy radius in meters, rounded. Fixes worse than 30 m still update the speed
                // readout but never move the position or the navigation state.
                int accuracy = Math.round(location.getAccuracy());
                // Speed above 2.5 m/s counts as moving and is shown in km/h with integer math. For
                // example, 13.6 m/s rounds to 14, and 14 × 3600 / 1000 = 50.
                if (location.hasSpeed() && location.getSpeed() > 2.5) {
                    CurrentLocationSpeed = Math.round(location.getSpeed());
                    String speed = CurrentLocationSpeed * 3600 / 1000 + "";
                    CurrentSpeed.setText(speed);

                } else {
                    // A value of 1 marks the driver as effectively stopped, since every later
                    // check needs a speed greater than 2.
                    CurrentLocationSpeed = 1;
                    CurrentSpeed.setText("0");
                }
                if (accuracy > 30) {
                    return;
                }
                CurrentLocationGeopoint = new GeoPoint(location.getLatitude(), location.getLongitude());
                // Until the graph has loaded, fixes only update the speed and the stored location.
                if (hopper == null) {
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            // Failures in the navigation part below are shown to the user as a toast, not just
            // printed.
            try {
                if (CurrentNavigationPath == null) {
                    return;
                } else if (instructions.size() <= 0) {
                    return;
                }

                float bearing = Math.round(location.getBearing());
                // The marker is drawn a short distance ahead of the fix along the reported
                // bearing, and the camera later centers on that point rather than on the raw fix.
                GeoPoint LatLon = CurrentLocationGeopoint.destinationPoint(tiltMultPos * 0.5, location.getBearing());

                NavigationLayer.removeAllItems();
                MovingMarker = createMarkerItem(LatLon, R.drawable.ic_navigation2);

                MapPosition mapPosition = mapView.map().getMapPosition();
                // Both branches give a value congruent to minus the bearing modulo 360. For
                // example, a bearing of 90 gives 270 and a bearing of 200 gives -560, both equal
                // to -bearing when wrapped.
                float currAzim = bearing < 180 ? 360 - bearing : -360 - bearing;
                String CurrentNotificationText = "";
                // Returns null when the fix is more than MIN_WAY_TOLERANCE_METER from every route
                // segment, which sends control to the off-route branch below.
                CurrentInstruction = getCurrentInstruction(location.getLatitude(), location.getLongitude());
                if (CurrentInstruction != null) {
                    NextInstruction = getNextInstruction(CurrentInstruction);
                    CurrentInstructionIndex = getInstructionIndex(CurrentInstruction);
                    // On a change of instruction, the previous one is dropped from instructions so
                    // later searches and distance sums skip it, and the spoken-band tags are
                    // reset.
                    if (LastInstruction != CurrentInstruction) {
                        if (LastInstruction != null) {
                            instructions.remove(LastInstruction);
                        }
                        LastInstruction = CurrentInstruction;
                        InstructionSpokenDistant = new ArrayList<>();
                    }
                    // Any match past index 0 proves the driver has joined the route, which changes
                    // the off-route label from "head towards road" to "recalculating".
                    if (CurrentInstructionIndex > 0) {
                        HasLeftStartPoint = true;
                    }
                    mapPosition.setBearing(currAzim);
                    // The banner shows the next instruction's maneuver, because the current
                    // instruction's distance runs up to the point where that next maneuver
                    // happens.
                    String direction = getDirectionDescription(NextInstruction, true);
                    int DirectionImgId = getDirectionSign(NextInstruction);
                    double InstructionDistant = CurrentInstruction.getDistance();
                    labelCurrentStreet.setText(direction);
                    imgCurrentInstruction.setImageResource(DirectionImgId);
                    PointList CurrentLineStringPoints = CurrentInstruction.getPoints();
                    GeoPoint CurrentGeoPoint = new GeoPoint(CurrentLineStringPoints.getLat(0), CurrentLineStringPoints.getLon(0));
                    // Arguments follow getPointsDistance's order: both latitudes first, then both
                    // longitudes. Zero heights make it a plain surface distance.
                    CurrentTravelDist = getPointsDistance(LatLon.getLatitude(), CurrentGeoPoint.getLatitude(), LatLon.getLongitude(), CurrentGeoPoint.getLongitude(), 0, 0);
                    // Example: an instruction of 620 m with 130 m already travelled leaves 490,
                    // which rounds up to 500.
                    RemainingTravelDistant = roundUpNumberByUsingMultipleValue(InstructionDistant - CurrentTravelDist);
                    String RemainingDis = UnitCalculator.getString(RemainingTravelDistant),
                            instructionValue = direction;
                    // At 20 m or less the banner switches from "in <distance>" to the "now"
                    // string.
                    if (RemainingTravelDistant > 20) {
                        direction = getString(R.string.in_str) + " " + RemainingDis;
                        labelNextInstruction.setText(direction);
                    } else {
                        labelNextInstruction.setText(getString(R.string.now_str));
                    }
                    // This is the straight-line distance to the first point of the last remaining
                    // instruction, not the distance along the route.
                    double RemainingRouteDistance = getRemainingDistance();
                    String RemainingRouteDis = UnitCalculator.getString(RemainingRouteDistance);
                    labelTotalDistant.setText(RemainingRouteDis);
                    if (CurrentLocationSpeed > 2) {
                        // Seconds equal integer meters divided by integer m/s. For example, 3000 m
                        // at 12 m/s gives 250 s; that is added to the current clock and formatted
                        // as 12-hour "hh:mm" after getTimeString's text, such as "4 min . 03:25".
                        int BestRouteRemainingTime = (int) RemainingRouteDistance / CurrentLocationSpeed;
                        Date currentTime = new Date();
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(currentTime);
                        calendar.add(Calendar.SECOND, BestRouteRemainingTime);
                        currentTime = calendar.getTime();
                        String CurrentTime = new SimpleDateFormat("hh:mm").format(currentTime),
                                BestRouteRemainingTimeString = getTimeString(BestRouteRemainingTime) + " . " + CurrentTime;
                        labelTotalTime.setText(BestRouteRemainingTimeString);
                        TotalTime = BestRouteRemainingTimeString;
                    } else {
                        // While stopped or slow, the last known TotalTime stays on screen instead
                        // of an ETA that would divide by a tiny speed.
                        labelTotalTime.setText(TotalTime);
                    }

                    // Long-range bands are only announced after the driver is at least 70 m into
                    // the instruction. The 500–1000, 100–500 and under-70 bands do not need this.
                    boolean ShouldSpeakOnFirstInstruction = CurrentTravelDist >= 70;
                    // The first announcement on a new street fires when more than 700 m remain. It
                    // also tags the band matching the current distance so that band is not
                    // repeated on the next fix. For example, 2700 m remaining adds
                    // "onfirststreetenter" and "2500".
                    if (InstructionSpokenDistant.contains("onfirststreetenter") == false && RemainingTravelDistant > 700 && ShouldSpeakOnFirstInstruction) {
                        String FirstInstruction;
                        if (CurrentInstruction.getName().isEmpty() == false) {
                            FirstInstruction = getString(R.string.continue_on_str) + CurrentInstruction.getName() + " " + getString(R.string.for_str) + " " + RemainingDis;

                        } else if (instructionValue.toLowerCase().contains("continue") == false) {
                            FirstInstruction = getString(R.string.continue_for_str) + " " + RemainingDis + " " + getString(R.string.then_str) + " " + instructionValue;

                        } else {
                            FirstInstruction = getString(R.string.continue_for_str) + " " + RemainingDis + " " + getString(R.string.then_str) + " " + instructionValue;

                        }
                        CurrentNotificationText = FirstInstruction;
                        InstructionSpokenDistant.add("onfirststreetenter");
                        if (RemainingTravelDistant >= 5000) {
                            InstructionSpokenDistant.add("5000");
                        } else if (RemainingTravelDistant >= 3500) {
                            InstructionSpokenDistant.add("3500");
                        } else if (RemainingTravelDistant >= 2500) {
                            InstructionSpokenDistant.add("2500");
                        } else if (RemainingTravelDistant >= 1500) {
                            InstructionSpokenDistant.add("1500");
                        } else if (RemainingTravelDistant <= 1000 && RemainingTravelDistant > 500) {
                            InstructionSpokenDistant.add("500-1000");
                        } else if (RemainingTravelDistant <= 500 && RemainingTravelDistant > 100) {
                            InstructionSpokenDistant.add("100-500");
                        } else if (RemainingTravelDistant >= 100) {
                            InstructionSpokenDistant.add("100");
                        }

                    } else if (RemainingTravelDistant >= 5000 && InstructionSpokenDistant.contains("5000") == false && ShouldSpeakOnFirstInstruction) {
                        String FirstInstruction;
                        if (CurrentInstruction.getName().isEmpty() == false) {
                            FirstInstruction = getString(R.string.continue_on_str) + CurrentInstruction.getName() + getString(R.string.for_str) + " " + RemainingDis;
                        } else if (instructionValue.toLowerCase().contains("continue") == false) {
                            FirstInstruction = getString(R.string.continue_for_str) + " " + RemainingDis;
                        } else {
                            FirstInstruction = getString(R.string.continue_for_str) + " " + RemainingDis;
                        }
                        CurrentNotificationText = FirstInstruction;
                        InstructionSpokenDistant.add("5000");
                    } else if (RemainingTravelDistant >= 3500 && InstructionSpokenDistant.contains("3500") == false && ShouldSpeakOnFirstInstruction) {
                        String FirstInstruction = getString(R.string.in_str) + " " + RemainingDis + " " + instructionValue;
                        CurrentNotificationText = FirstInstruction;
                        InstructionSpokenDistant.add("3500");
                    } else if (RemainingTravelDistant >= 2500 && InstructionSpokenDistant.contains("2500") == false && ShouldSpeakOnFirstInstruction) {
                        String FirstInstruction = getString(R.string.in_str) + " " + RemainingDis + " " + instructionValue;
                        CurrentNotificationText = FirstInstruction;
                        InstructionSpokenDistant.add("2500");
                    } else if (RemainingTravelDistant >= 1500 && InstructionSpokenDistant.contains("1500") == false && ShouldSpeakOnFirstInstruction) {
                        String FirstInstruction = getString(R.string.in_str) + " " + RemainingDis + " " + instructionValue;
                        CurrentNotificationText = FirstInstruction;
                        InstructionSpokenDistant.add("1500");

                    } else if (RemainingTravelDistant <= 1000 && RemainingTravelDistant > 500 && InstructionSpokenDistant.contains("500-1000") == false) {
                        RemainingDis = RemainingDis.replace("1.0", "1");
                        String FirstInstruction = getString(R.string.in_str) + " " + RemainingDis + " " + instructionValue;
                        CurrentNotificationText = FirstInstruction;
                        InstructionSpokenDistant.add("500-1000");

                    } else if (RemainingTravelDistant <= 500 && RemainingTravelDistant > 100 && InstructionSpokenDistant.contains("100-500") == false) {
                        String FirstInstruction = getString(R.string.in_str) + " " + RemainingDis + " " + instructionValue;
                        CurrentNotificationText = FirstInstruction;
                        InstructionSpokenDistant.add("100-500");

                    } else if (RemainingTravelDistant >= 100 && InstructionSpokenDistant.contains("100") == false) {
                        String FirstInstruction = getString(R.string.in_str) + " " + RemainingDis + " " + instructionValue;
                        CurrentNotificationText = FirstInstruction;
                        InstructionSpokenDistant.add("100");
                    } else if (RemainingTravelDistant < 70 && InstructionSpokenDistant.contains("70") == false) {
                        ShouldSpeak = true;
                        CurrentNotificationText = instructionValue.replace(getString(R.string.at_roundabout_comma), "")
                                .replace(getString(R.string.first_exit), getString(R.string.first_exit_of_roundabout))
                                .replace(getString(R.string.second_exit), getString(R.string.second_exit_of_roundabout))
                                .replace(getString(R.string.third_exit), getString(R.string.third_exit_of_roundabout))
                                .replace(getString(R.string.fourth_exit), getString(R.string.fourth_exit_of_roundabout));
                        InstructionSpokenDistant.add("70");
                    }
                    // Prompt text equals the sentinel only when the under-70 m band produced the
                    // bare instruction text and the next instruction is FINISH. The arrival
                    // message is then spoken, and speakInstruction leaves the screen 5 s later.
                    if (CurrentNotificationText.equals(NavigationEndStatement)) {
                        String DestinationDirection = GetDestinationDirection();
                        CurrentNotificationText = getString(R.string.arrive_congratulations) + DestinationDirection;
                        if (CurrentNotificationText.isEmpty() == false && ShouldSpeak) {
                            speakInstruction(CurrentNotificationText, true);
                            ShouldSpeak = false;
                        }

                    } else {
                        // The notification shows the prompt with the stored distance and time.
                        // updateNotification itself ignores empty text, which is the common case
                        // when no band fired on this fix.
                        String CurrentNotificationRouteStatus = TotalDistant + "." + TotalTime;
                        updateNotification(CurrentNotificationText, CurrentNotificationRouteStatus, DirectionImgId);
                        if (CurrentNotificationText.isEmpty() == false && ShouldSpeak) {
                            speakInstruction(CurrentNotificationText, false);
                            ShouldSpeak = false;
                        }
                    }
                    // Any matched fix cancels a reroute scheduled by an earlier off-route fix,
                    // because the delayed runnable in reCalcPath checks this flag.
                    ShouldCalcReroute = false;
                } else {
                    // Off-route branch: the map is only rotated while moving, because the bearing
                    // of a nearly stationary fix is unreliable.
                    if (CurrentLocationSpeed > 2) {
                        mapPosition.setBearing(currAzim);
                    }
                    // With more than one instruction left, the driver has either not reached the
                    // route yet or has strayed from it. A reroute is only scheduled while moving
                    // faster than 2 m/s.
                    if (instructions.size() > 1) {
                        if (!HasLeftStartPoint) {
                            labelCurrentStreet.setText(getString(R.string.head_towards_road));
                            labelNextInstruction.setText(getString(R.string.continue_str));
                        } else {
                            // Silences prompts until reCalcPath re-arms speaking after a new route
                            // is requested.
                            ShouldSpeak = false;
                            labelCurrentStreet.setText(getString(R.string.recalculating));
                            labelNextInstruction.setText("...");
                        }
                        if (CurrentLocationSpeed > 2) {
                            ShouldCalcReroute = true;
                            reCalcPath();
                        }
                    } else if (instructions.size() > 0) {

                        // With exactly one instruction left, the driver is near the end, so a
                        // continue or head-to-destination message is shown instead of rerouting.
                        Instruction currentIns = instructions.get(0);
                        if (currentIns != null) {
                            String StreetName = currentIns.getName().isEmpty() == false ? getString(R.string.continue_on_str) + currentIns.getName() : getString(R.string.head_towards_destination);

                            labelCurrentStreet.setText(StreetName);
                            labelNextInstruction.setText(getString(R.string.you_will_arrive_destniation));
                        }
                    }
                }
                NavigationLayer.addItem(MovingMarker);
                // The camera stays on the driver unless the user jumped to a list item; in that
                // case only the bearing change is animated.
                if (!MapPositionIsDirty) {
                    mapPosition.setPosition(LatLon);
                }
                // Animates the camera over 3000 ms to the updated position and bearing.
                mapView.map().animator().animateTo(3000, mapPosition);
            } catch (Exception e) {

                try {
                    Toast.makeText(FamekoActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                } catch (Exception x) {
                    x.printStackTrace();
                }
            }

        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        // Chooses the left or right arrival phrase. SecondLastInstruction holds the last remaining
        // instruction, and its final point is compared with the destination through
        // angleFromCoordinate. A result below 180 selects right, otherwise left. It requires
        // instructions to be non-empty.
        public String GetDestinationDirection() {
            String Direction = getString(R.string.your_destination_on_left);
            int LastInstructionIndex = instructions.size();

            Instruction SecondLastInstruction = instructions.get(LastInstructionIndex - 1);
            int PointListIndex = SecondLastInstruction.getPoints().size() - 1;
            double LastPointSecondLastInstructionLat = SecondLastInstruction.getPoints().getLat(PointListIndex),
                    LastPointSecondLastInstructionLon = SecondLastInstruction.getPoints().getLon(PointListIndex);

            double angle = angleFromCoordinate(EndGeopoint.getLatitude(), EndGeopoint.getLongitude(), LastPointSecondLastInstructionLat, LastPointSecondLastInstructionLon);
            if (angle < 180) {
                Direction = getString(R.string.your_destination_on_right);
            }
            return Direction;
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Resets the flags that gate the controls and the first-route summary.
        NavigationReady = false;
        isFirstRouteCalculated = false;
        // requestWindowFeature must be called before setContentView, so this order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fameko_layout);
        // Keeps the screen on for as long as the navigation window is visible.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Speech starts initialising immediately; onInit is called back later with the result.
        initTextToSpeech();

        MapContainer = findViewById(R.id.map_container);

        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);


        // Missing doubles read as 0.0. Without extras at all, the geopoints stay null and loadMap
        // neither attaches the map nor loads the graph.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            double StartLat = extras.getDouble("StartLat"),
                    StartLon = extras.getDouble("StartLon"),
                    DestLat = extras.getDouble("DestLat"),
                    DestLon = extras.getDouble("DestLon");
            DestArea = extras.getString("DestArea", "");
            DestRegion = extras.getString("DestRegion", "");
            DestStreet = extras.getString("DestStreet", "");
            DestDistrict = extras.getString("DestDistrict", "");

            StartGeopoint = new GeoPoint(StartLat, StartLon);
            EndGeopoint = new GeoPoint(DestLat, DestLon);

        }
        // The map view is created in code and attached to MapContainer only in loadMap, and only
        // when both endpoints are known.
        mapView = new MapView(this);
        mapsFolder = new File(getBaseContext().getFilesDir().getAbsolutePath() + "/fameko/");
        allNavigationInstruction = findViewById(R.id.all_navigation_instruction);
        listAllNavigationInstruction = findViewById(R.id.navigation_instruction_list);

        final Button tiltBtn = findViewById(R.id.btntoggletilt);


        // The button's own text holds the tilt state. "/-" means flat, so a tap tilts to 90 and
        // shows "|-"; any other text resets the tilt to 0 and shows "/-".
        tiltBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Tilt Button Clicked, Extend or Reduce Tilt Size

                if (NavigationReady) {
                    if (tiltBtn.getText().toString().equals("/-")) {

                        MapPosition mapPosition = mapView.map().getMapPosition();
                        mapPosition.setTilt(90);
                        mapView.map().setMapPosition(mapPosition);
                        mapView.map().updateMap(true);
                        tiltBtn.setText("|-");
                    } else {
                        MapPosition mapPosition = mapView.map().getMapPosition();
                        mapPosition.setTilt(0);
                        mapView.map().setMapPosition(mapPosition);
                        mapView.map().updateMap(true);
                        tiltBtn.setText("/-");
                    }
                } else {
                    Toast.makeText(FamekoActivity.this, "Map Tilt not ready", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Confirms before leaving. finish leads to onDestroy, which stops GPS, speech and the
        // notification.
        final ImageButton CloseNavigationBtn = findViewById(R.id.close_navigation_btn);
        CloseNavigationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(FamekoActivity.this);
                builder.setMessage(getString(R.string.exit_navigiation))
                        .setTitle("Fameko")
                        .setPositiveButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                // Create the AlertDialog object
                builder.show();
            }
        });


        final ImageButton muteBtn = findViewById(R.id.btntogglemute);


        // Flips IsVoiceMute and shows the icon for the new state, so sound-off is shown while
        // muted.
        muteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NavigationReady) {
                    if (IsVoiceMute) {
                        muteBtn.setImageResource(R.drawable.ic_sound_on);

                    } else {
                        muteBtn.setImageResource(R.drawable.ic_sound_off);

                    }
                    IsVoiceMute = !IsVoiceMute;
                } else {
                    Toast.makeText(FamekoActivity.this, "Map Tilt not ready", Toast.LENGTH_SHORT).show();
                }

            }
        });

        // The zoom level is truncated to an integer and raised by one, up to a maximum of 22.
        final Button ZoomInBtn = findViewById(R.id.btnzoomin);
        ZoomInBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NavigationReady) {

                    int Currentzoom = mapView.map().getMapPosition().getZoomLevel();
                    if (Currentzoom < 22) {
                        logUser("CurrentzoomIn" + Currentzoom);
                        Currentzoom++;
                        logUser("CurrentzoomIn: " + Currentzoom);
                        MapPosition mapPosition = mapView.map().getMapPosition();
                        mapPosition.setZoomLevel(Currentzoom);
                        mapView.map().setMapPosition(mapPosition);
                        mapView.map().updateMap(true);

                    }
                } else {
                    Toast.makeText(FamekoActivity.this, "zoom in", Toast.LENGTH_SHORT).show();
                }

            }
        });


        // Lowers the truncated zoom by one, but only from 10 upward, so it never goes below 9
        // through this button.
        final Button ZoomOutBtn = findViewById(R.id.btnzoomout);
        ZoomOutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NavigationReady) {
                    int Currentzoom = mapView.map().getMapPosition().getZoomLevel();
                    if (Currentzoom >= 10) {
                        Currentzoom--;
                        MapPosition mapPosition = mapView.map().getMapPosition();
                        mapPosition.setZoomLevel(Currentzoom);
                        mapView.map().setMapPosition(mapPosition);
                        mapView.map().updateMap(true);
                    }
                } else {
                    Toast.makeText(FamekoActivity.this, "zoom out", Toast.LENGTH_SHORT).show();
                }
            }
        });


        // Shows or hides the instruction list built by buildInstructionsListBanner.
        ImageView openNavigationList = findViewById(R.id.btn_open_bottomshet);
        openNavigationList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NavigationReady) {
                    if (allNavigationInstruction.getVisibility() == View.GONE) {
                        allNavigationInstruction.setVisibility(View.VISIBLE);
                    } else {
                        allNavigationInstruction.setVisibility(View.GONE);

                    }
                } else {
                    Toast.makeText(FamekoActivity.this, "zoom in", Toast.LENGTH_SHORT).show();
                }
            }
        });


        // Builds a box from the first point of the first remaining instruction and the last point
        // of the last one. The fixed 400×500 pixel size, not the real view size, is used to fit
        // it.
        ImageView ViewAllRoute = findViewById(R.id.view_all_route);
        ViewAllRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NavigationReady) {
                    int lastInstructionIndex = instructions.size() - 1;
                    double FirstInstructionPointFirstLat = instructions.get(0).getPoints().getLat(0),
                            FirstInstructionPointFirstLon = instructions.get(0).getPoints().getLon(0);
                    int PointListIndex = instructions.get(lastInstructionIndex).getPoints().size() - 1;
                    double LastInstructionLastPointLat = instructions.get(lastInstructionIndex).getPoints().getLat(PointListIndex),
                            LastInstructionLastPointLon = instructions.get(lastInstructionIndex).getPoints().getLon(PointListIndex);
                    BoundingBox bb = new BoundingBox(
                            FirstInstructionPointFirstLat, FirstInstructionPointFirstLon, LastInstructionLastPointLat, LastInstructionLastPointLon);
                    int width = 400;  //Map view width in pixels
                    int height = 500; //Map view height in pixels
                    MapPosition pos = mapView.map().getMapPosition();
                    pos.setByBoundingBox(bb, width, height);
                    mapView.map().setMapPosition(pos);
                    mapView.map().updateMap(true);
                } else {
                    Toast.makeText(FamekoActivity.this, "zoom in", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Clears MapPositionIsDirty so the listener resumes following, and centers on the last
        // accurate fix at scale 131072, which equals the 1 << 17 used in loadMap.
        final Button rePostionBtn = findViewById(R.id.btn_recenter);
        rePostionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (NavigationReady && CurrentLocationGeopoint != null) {
                    try {
                        MapPositionIsDirty = false;
                        MapPosition mapPosition = mapView.map().getMapPosition();
                        mapPosition.setPosition(CurrentLocationGeopoint);
                        mapPosition.setScale(131072);
                        mapView.map().setMapPosition(mapPosition);
                    } catch (Exception ex) {

                    }
                } else {
                    Toast.makeText(FamekoActivity.this, "Current GPS accuracy is very low", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Tapping the status area toggles the list without the NavigationReady check used by the
        // other controls.
        findViewById(R.id.layer_navigation_status).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (allNavigationInstruction.getVisibility() == View.GONE) {
                    allNavigationInstruction.setVisibility(View.VISIBLE);
                } else {
                    allNavigationInstruction.setVisibility(View.GONE);

                }
            }
        });


        // The label views are looked up before loadMap; the listener that writes to them only runs
        // after a route exists.
        CurrentSpeed = findViewById(R.id.current_speed);
        labelTotalDistant = findViewById(R.id.current_travel_distant);
        labelTotalTime = findViewById(R.id.current_travel_time_text);

        labelCurrentStreet = findViewById(R.id.current_direction_text);
        labelNextInstruction = findViewById(R.id.next_direction_text);
        imgCurrentInstruction = findViewById(R.id.current_direction_img);
        imgNextInstruction = findViewById(R.id.next_direction_img);

        loadMap();
    }


    @Override
    public void onBackPressed() {
        // Back first closes an open instruction list, and only then asks whether to leave
        // navigation.
        if (allNavigationInstruction.getVisibility() == View.VISIBLE) {
            allNavigationInstruction.setVisibility(View.GONE);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(FamekoActivity.this);
            builder.setMessage(getString(R.string.exit_navigiation))
                    .setTitle("Fameko")
                    .setPositiveButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            FamekoActivity.super.onBackPressed();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            // Create the AlertDialog object
            builder.show();

        }
    }

    /**
     * Picks the speech language from the user's language code: "es" uses a Spanish locale, "fr"
     * French, and anything else US English. A toast is shown when that language's data is missing
     * or unsupported.
     */
    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            String languageCode = Utils.getUserLanguageCode(FamekoActivity.this);
            int result;
            if ((languageCode).equals("es")) {
                Locale loc = new Locale("spa", "ESP");
                result = tts.setLanguage(loc);
            } else if ((languageCode).equals("fr")) {
                result = tts.setLanguage(Locale.FRENCH);
            } else {
                result = tts.setLanguage(Locale.US);
            }
            if (result == TextToSpeech.LANG_MISSING_DATA
                    || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                String lang_not_supported = getString(R.string.language_not_supported);
                Toast.makeText(getApplicationContext(), lang_not_supported, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.tts_init_failed), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();


        // The notification's exit button relaunches this activity with "stop_navigation", or hands
        // it to the running one through onNewIntent. This tears down GPS, speech and the
        // notification, then opens MainActivity.
        if (getIntent().getBooleanExtra("stop_navigation", false) == true) {
            stopNavigation();
            startActivity(new Intent(FamekoActivity.this, MainActivity.class));

        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onDestroy() {
        // Closes the routing graph and destroys the map before stopping navigation, which removes
        // GPS updates, shuts down speech and cancels notifications.
        super.onDestroy();
        if (hopper != null) {
            hopper.close();
        }
        hopper = null;
        System.gc();
        mapView.map().destroy();
        stopNavigation();
    }

    /**
     * Returns true only when a graph is loaded; every other path returns false, so calcPath does
     * nothing until then.
     */
    boolean isReady() {
        if (hopper != null) {
            return true;
        } else if (prepareInProgress)
            return false;
        return false;
    }


    /**
     * An empty gesture layer placed first in the map's layer list. Returning false from onGesture
     * leaves every gesture to the other layers.
     */
    class MapEventsReceiver extends Layer implements GestureListener {

        MapEventsReceiver(org.oscim.map.Map map) {
            super(map);
        }

        @Override
        public boolean onGesture(Gesture g, MotionEvent e) {
            return false;
        }
    }


    /**
     * Returns silently when neither location permission is granted. When GPS is off it only shows
     * a message, so no fixes arrive until a later call. It is called after every successful route.
     */
    private void StartLocationRequest() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        boolean enabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!enabled) {
            Utils.ShowMsgBox(FamekoActivity.this, "", getString(R.string.gps_not_enabled));
        } else {
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_UPDATE_MIN_TIME, LOCATION_UPDATE_MIN_DISTANCE, mLocationListener);
        }
    }

    void loadMap() {
        // Layer order matters: the events receiver comes first, then the base tiles. calcPath
        // later inserts the route lines at index 2, which places them under the buildings, labels
        // and marker layers added here.
        MapEventsReceiver mapEventsReceiver = new MapEventsReceiver(mapView.map());
        mapView.map().layers().add(mapEventsReceiver);

        MapFileTileSource tileSource = new MapFileTileSource();
        tileSource.setMapFile(new File(mapsFolder, "map/map.map").getAbsolutePath());

        // setBaseMap returns the vector tile layer, which the building and label layers need as
        // their data source.
        VectorTileLayer baseLayer = mapView.map().setBaseMap(tileSource);

        loadTheme(null);

        mapView.map().layers().add(new BuildingLayer(mapView.map(), baseLayer));
        mapView.map().layers().add(new LabelLayer(mapView.map(), baseLayer));

        // ItemizedLayers created with a null default symbol; every item gets its own symbol from
        // createMarkerItem.
        InstructionPointLayer = new ItemizedLayer<>(mapView.map(), (MarkerSymbol) null);
        StartEndPointLayer = new ItemizedLayer<>(mapView.map(), (MarkerSymbol) null);
        StartEndLayer = new ItemizedLayer<>(mapView.map(), (MarkerSymbol) null);

        NavigationLayer = new ItemizedLayer<>(mapView.map(), (MarkerSymbol) null);

        mapView.map().layers().add(InstructionPointLayer);
        mapView.map().layers().add(StartEndPointLayer);
        mapView.map().layers().add(StartEndLayer);
        mapView.map().layers().add(NavigationLayer);


        // Only with both endpoints is the camera centered on the start at scale 1 << 17, the map
        // view attached, and graph loading started.
        if (StartGeopoint != null && EndGeopoint != null) {
            MapPosition mapPosition = new MapPosition();
            mapPosition.setPosition(StartGeopoint);
            mapPosition.setScale(1 << 17);
            mapView.map().setMapPosition(mapPosition);

            MapContainer.addView(mapView);

            loadGraphStorage();
        }

    }


    /**
     * With a null styleId, the theme's default style layer is used. Its categories are merged with
     * those of every enabled overlay. An unknown id prints an error and returns null.
     */
    protected void loadTheme(final String styleId) {
        mapView.map().setTheme(new AssetsRenderTheme(getAssets(), "",
                "famekoosmarender.xml", new XmlRenderThemeMenuCallback() {
            @Override
            public Set<String> getCategories(XmlRenderThemeStyleMenu renderThemeStyleMenu) {
                String id;
                if (styleId != null) {
                    id = styleId;
                } else {
                    id = renderThemeStyleMenu.getDefaultValue();
                }
                XmlRenderThemeStyleLayer style = renderThemeStyleMenu.getLayer(id);
                if (style == null) {
                    System.err.println("Invalid style " + id);
                    return null;
                }
                Set<String> result = style.getCategories();

                for (XmlRenderThemeStyleLayer overlay : style.getOverlays()) {
                    if (overlay.isEnabled()) {
                        result.addAll(overlay.getCategories());
                    }
                }
                return result;
            }
        }));
    }

    /**
     * Loads the graph off the UI thread and assigns hopper there. onPostExecute then runs on the
     * UI thread: it requests the first route, places the intent's markers, starts the speech timer
     * and posts the first notification.
     */
    @SuppressLint("StaticFieldLeak")
    void loadGraphStorage() {
        logUser("loading graph (" + Constants.VERSION + ") ... ");
        new GHAsyncTask<Void, Void, Path>() {
            protected Path saveDoInBackground(Void... v) throws Exception {
                GraphHopper tmpHopp = new GraphHopper().forMobile();
                // Allowing contraction hierarchies to be disabled lets calcPath's "ch.disable"
                // hint route each request with the flexible algorithm.
                tmpHopp.getCHFactoryDecorator().setDisablingAllowed(true);

                tmpHopp.load(new File(mapsFolder, "route").getAbsolutePath());
                log("found graph " + tmpHopp.getGraphHopperStorage().toString() + ", nodes:" + tmpHopp.getGraphHopperStorage().getNodes());
                hopper = tmpHopp;
                return null;
            }

            protected void onPostExecute(Path o) {
                // A screen left while the graph loaded closes the graph that onDestroy missed.
                if (isDestroyed()) {
                    if (hopper != null) {
                        hopper.close();
                    }
                    hopper = null;
                    return;
                }
                // On a load error the message is only logged; NavigationReady stays false and the
                // controls keep showing their not-ready toasts.
                if (hasError()) {
                    logUser("An error happened while creating graph:"
                            + getErrorMessage());
                } else {
                    NavigationReady = true;
                    calcPath(StartGeopoint.getLatitude(), StartGeopoint.getLongitude(),
                            EndGeopoint.getLatitude(), EndGeopoint.getLongitude());

                    StartEndLayer.removeAllItems();
                    StartEndLayer.addItem(createMarkerItem(EndGeopoint, R.drawable.ic_mapmarker));
                    StartEndLayer.addItem(createMarkerItem(StartGeopoint, R.drawable.ic_marker_green));
                    startVoiceNavigation();
                    RunNotification(getString(R.string.head_towards_road), "", R.drawable.direction_continue_straight);

                }
                finishPrepare();
            }
        }.execute();
    }

    /**
     * A Timer thread sets ShouldSpeak every SHOULD_SPEAK_INTERVAL ms, starting immediately. This
     * throttles how often the location listener may speak.
     */
    private void startVoiceNavigation() {
        timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                ShouldSpeak = true;
            }
        };
        timer.scheduleAtFixedRate(timerTask, 0, SHOULD_SPEAK_INTERVAL);
    }

    private void finishPrepare() {
        prepareInProgress = false;
    }

    /**
     * Wider route line with width scaled by screen density. It also resets StartEndPointLayer to
     * markers at the route's first and last points, which removes any list-selected marker.
     */
    private PathLayer createPathLayer(PathWrapper nav) {
        Style style = Style.builder()
                .fixed(true)
                .generalization(1)
                .strokeColor(0xFF0066AA)
                .cap(Paint.Cap.ROUND)
                .strokeWidth(8 * getResources().getDisplayMetrics().density)
                .build();
        PathLayer pathLayer = new PathLayer(mapView.map(), style);
        List<GeoPoint> geoPoints = new ArrayList<>();
        PointList tmpPoints = nav.getPoints();
        for (int i = 0; i < tmpPoints.getSize(); i++) {
            geoPoints.add(new GeoPoint(tmpPoints.getLatitude(i), tmpPoints.getLongitude(i)));
        }
        pathLayer.setPoints(geoPoints);
        int PointListSize = tmpPoints.size() - 1;
        double EndLat = tmpPoints.getLat(PointListSize),
                EndLon = tmpPoints.getLon(PointListSize),
                StartLat = tmpPoints.getLat(0),
                StartLon = tmpPoints.getLon(0);
        GeoPoint StartPoint = new GeoPoint(StartLat, StartLon),
                StopPoint = new GeoPoint(EndLat, EndLon);
        StartEndPointLayer.removeAllItems();
        StartEndPointLayer.addItem(createMarkerItem(StopPoint, R.drawable.ic_stop1));
        StartEndPointLayer.addItem(createMarkerItem(StartPoint, R.drawable.ic_start4));


        return pathLayer;
    }

    /**
     * Narrower line over the same points, drawn above the wider one to form an outline.
     */
    private PathLayer createPathLayer2(PathWrapper nav) {
        Style style = Style.builder()
                .fixed(true)
                .generalization(1)
                .strokeColor(0xFF2979FF)
                .cap(Paint.Cap.ROUND)
                .strokeWidth(6 * getResources().getDisplayMetrics().density)
                .build();
        PathLayer pathLayer = new PathLayer(mapView.map(), style);
        List<GeoPoint> geoPoints = new ArrayList<>();
        PointList tmpPoints = nav.getPoints();
        for (int i = 0; i < tmpPoints.getSize(); i++) {
            geoPoints.add(new GeoPoint(tmpPoints.getLatitude(i), tmpPoints.getLongitude(i)));
        }
        pathLayer.setPoints(geoPoints);


        return pathLayer;
    }

    /**
     * The drawable is converted to a bitmap and anchored at its center (0.5, 0.5), so the marker
     * is centered on its point.
     */
    private MarkerItem createMarkerItem(GeoPoint p, int resource) {
        android.graphics.drawable.Drawable drawable = getResources().getDrawable(resource);
        Bitmap bitmap = AndroidGraphics.drawableToBitmap(drawable);
        MarkerSymbol markerSymbol = new MarkerSymbol(bitmap, 0.5f, 0.5f);
        MarkerItem markerItem = new MarkerItem("", "", p);
        markerItem.setMarker(markerSymbol);
        return markerItem;
    }

    /**
     * Waits 5 s on the UI thread, then routes from the last accurate fix only if no fix has
     * matched the route since. Each moving off-route fix posts another runnable. LastInstruction
     * is cleared so the new route's instructions start fresh band tracking.
     */
    private void reCalcPath() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (ShouldCalcReroute) {
                    calcPath(CurrentLocationGeopoint.getLatitude(), CurrentLocationGeopoint.getLongitude(),
                            EndGeopoint.getLatitude(), EndGeopoint.getLongitude());
                    LastInstruction = null;
                    ShouldSpeak = true;

                }
            }
        }, 5000);
    }

    /**
     * Does nothing until the graph is loaded. Routing runs in the background and the result is
     * applied on the UI thread. Every successful route replaces the drawn lines, the instruction
     * list, the list banner and the point lists, and then starts GPS updates.
     */
    @SuppressLint("StaticFieldLeak")
    public void calcPath(final double fromLat, final double fromLon,
                         final double toLat, final double toLon) {

        try {
            if (!isReady()) {
                return;
            }

            new AsyncTask<Void, Void, PathWrapper>() {

                protected PathWrapper doInBackground(Void... v) {
                    GHPoint StartPoint = new GHPoint(fromLat, fromLon);
                    GHPoint StopPoint = new GHPoint(toLat, toLon);
                    double directionPoint;
                    GHRequest req;
                    // Once a fix exists, its bearing is passed as both the start and end heading.
                    // This favours routes that leave in the direction already being driven.
                    if (CurrentGPSLocation != null) {
                        directionPoint = CurrentGPSLocation.getBearing();
                        req = new GHRequest(StartPoint, StopPoint, directionPoint, directionPoint).
                                setVehicle("car").setAlgorithm("dijkstrabi").setWeighting("fastest");
                    } else {
                        req = new GHRequest(fromLat, fromLon, toLat, toLon).
                                setVehicle("car").setAlgorithm("dijkstrabi").setWeighting("fastest");
                    }

                    // Disables contraction hierarchies for this request, asks for turn
                    // instructions, and sets "pass_through".
                    req.getHints().put("ch.disable", true);
                    req.getHints().put("instructions", "true");
                    req.getHints().put("pass_through", "true");

                    GHResponse rsp = hopper.route(req);

                    // A response with errors becomes null, which onPostExecute reports as "no
                    // route found".
                    if (!rsp.hasErrors()) {
                        return rsp.getBest();
                    }
                    return null;

                }

                protected void onPostExecute(final PathWrapper resp) {

                    if (resp != null) {
                        if (!resp.hasErrors()) {
                            if (isFirstRouteCalculated == false) {
                                // Kilometres truncated to one decimal. For example, 12345 m
                                // becomes (int)(123.45) = 123, then 12.3 km. The time assumes 25
                                // km/h: 12.3 / 25 × 3600 ≈ 1771 s, which getTimeString turns into
                                // "29 min".
                                float KMs = (int) ((resp.getDistance() / 100)) / (float) 10;
                                TotalDistant = KMs + " km";
                                TotalTime = getTimeString((int) (((KMs / 25.0) * 60) * 60));
                                labelTotalDistant.setText(TotalDistant);
                                labelTotalTime.setText(TotalTime);
                                isFirstRouteCalculated = true;
                            }
                            CurrentNavigationPath = resp;
                            // The old lines are removed before new ones are built, so reroutes
                            // never stack route layers.
                            if (mapView.map().layers().contains(pathLayer))
                                mapView.map().layers().remove(pathLayer);
                            if (mapView.map().layers().contains(pathLayer2))
                                mapView.map().layers().remove(pathLayer2);

                            pathLayer = createPathLayer(CurrentNavigationPath);
                            pathLayer2 = createPathLayer2(CurrentNavigationPath);


                            // Both are inserted at index 2. pathLayer, inserted second, pushes
                            // pathLayer2 to index 3, so the narrow line draws over the wide one.
                            mapView.map().layers().add(2, pathLayer2);
                            mapView.map().layers().add(2, pathLayer);
                            instructions = CurrentNavigationPath.getInstructions();

                            buildInstructionsListBanner();
                            // Captured in the same order as the list rows, so a row's position can
                            // pick its instruction's points in moveToInstructionPoint.
                            CurrentinstructionsPoints = new ArrayList<>();
                            for (Instruction IInstruction : instructions) {
                                PointList PInstruction = IInstruction.getPoints();
                                CurrentinstructionsPoints.add(PInstruction);
                            }

                            StartLocationRequest();
                        } else {
                            logUser("Error:" + resp.getErrors());
                        }
                        // Only cleared here; nothing in this class reads it.
                        shortestPathRunning = false;
                    } else {
                        String noRouteFoundMsg = getString(R.string.no_route_found);
                        Toast.makeText(FamekoActivity.this, noRouteFoundMsg, Toast.LENGTH_LONG).show();
                        labelNextInstruction.setText("...");
                        labelCurrentStreet.setText(noRouteFoundMsg);
                    }
                }

            }.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds one row per instruction except the last. Each row pairs the distance of instruction
     * i, rounded up, with the maneuver of instruction i + 1. So row i reads like "in 500 m" plus
     * the next turn, and tapping it jumps to where that turn happens.
     */
    private void buildInstructionsListBanner() {
        List<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();

        for (int index = 0; index < (instructions.size() - 1); index++) {
            Instruction prevInstruction = instructions.get(index);
            HashMap<String, String> hm = new HashMap<String, String>();

            Instruction nInstruction = instructions.get(index + 1);
            String direction = getDirectionDescription(nInstruction, true);

            int DirectionImgId = getDirectionSign(nInstruction);
            String InstruMsg = getString(R.string.in_str) + " " + UnitCalculator.getString(roundUpNumberByUsingMultipleValue(prevInstruction.getDistance()));
            // The FINISH sentinel is replaced with the localized end-of-navigation text for
            // display.
            direction = direction.replace(NavigationEndStatement, getString(R.string.navigation_end));
            if (index != instructions.size() - 1) {
                hm.put("listview_title", direction);
                hm.put("listview_discription", InstruMsg);
                hm.put("listview_image", Integer.toString(DirectionImgId));
                aList.add(hm);
            }
        }

        String[] from = {"listview_image", "listview_title", "listview_discription"};
        int[] to = {R.id.listview_image, R.id.listview_item_title, R.id.listview_item_short_description};
        SimpleAdapter simpleAdapter = new SimpleAdapter(getBaseContext(), aList, R.layout.navigation_instruction_list, from, to);
        listAllNavigationInstruction.setAdapter(simpleAdapter);

        listAllNavigationInstruction.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // on selecting a single ListView Item
                moveToInstructionPoint(position);
            }

        });
        // Forces a redraw so newly added route layers show immediately.
        mapView.map().updateMap(true);

    }


    /**
     * Hides the list and moves the camera to the last point of the chosen instruction, where the
     * next maneuver starts. It sets MapPositionIsDirty so the listener stops recentering until the
     * recenter button is pressed. A single blue marker replaces the route's start and stop
     * markers.
     */
    private void moveToInstructionPoint(int LineStringIndex) {
        allNavigationInstruction.setVisibility(View.GONE);
        PointList pointList = CurrentinstructionsPoints.get(LineStringIndex);
        MapPositionIsDirty = true;
        MapPosition mapPosition = mapView.map().getMapPosition();
        int index = pointList.size() - 1;
        double Lat = pointList.getLat(index),
                Lon = pointList.getLon(index);
        GeoPoint GeoPoints = new GeoPoint(Lat, Lon);
        mapPosition.setPosition(Lat, Lon);
        StartEndPointLayer.removeAllItems();

        StartEndPointLayer.addItem(createMarkerItem(GeoPoints, R.drawable.ic_marker_blue));
        mapView.map().updateMap();
        mapView.map().animator().animateTo(3000, mapPosition);
    }

    /**
     * Creates the speech engine with this activity as the init listener, naming the engine package
     * explicitly.
     */
    private void initTextToSpeech() {
        tts = new TextToSpeech(this, this, "com.google.android.tts");
    }

    /**
     * Prompts are dropped, not queued, while another is still being spoken; QUEUE_FLUSH only
     * applies when the engine is idle. When arrival is flagged, navigation is stopped 5 s later
     * and the activity finishes, passing the destination data to FamekoNavigationEnd.
     */
    private void speakInstruction(String InstructionString, final boolean shouldExitNavigationScreen) {
        try {
            if (tts == null) {
                initTextToSpeech();
            }
            if (IsVoiceMute == false) {
                if (tts.isSpeaking() == false) {
                    tts.speak(InstructionString, TextToSpeech.QUEUE_FLUSH, null);
                }
            }
            if (shouldExitNavigationScreen) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        stopNavigation();
                        Bundle bundle = new Bundle();
                        bundle.putDouble("StartLat", StartGeopoint.getLatitude());
                        bundle.putDouble("StartLon", StartGeopoint.getLongitude());
                        bundle.putDouble("DestLat", EndGeopoint.getLatitude());
                        bundle.putDouble("DestLon", EndGeopoint.getLongitude());
                        bundle.putString("DestArea", DestArea);
                        bundle.putString("DestDistrict", DestDistrict);
                        bundle.putString("DestRegion", DestRegion);
                        bundle.putString("DestStreet", DestStreet);
                        bundle.putString("TotalDistant", TotalDistant);
                        bundle.putString("TotalTime", TotalTime);
                        // A fixed text is sent as the average speed; no measured value is used.
                        String AverageSpeed = "45 KM/H";
                        bundle.putString("AverageSpeed", AverageSpeed);
                        Intent intent = new Intent(FamekoActivity.this, FamekoNavigationEnd.class);
                        intent.putExtras(bundle);
                        finish();
                        startActivity(intent);
                    }
                }, 5000);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Snaps a point to the base node of the nearest edge in the graph. Before the graph loads it
     * returns the input unchanged.
     */
    private GeoPoint findClosestStreet(GeoPoint PickupPointLatLong) {


        if (hopper == null) {
            return PickupPointLatLong;
        } else {
            QueryResult qr = hopper.getLocationIndex().
                    findClosest(PickupPointLatLong.getLatitude(), PickupPointLatLong.getLongitude(), EdgeFilter.ALL_EDGES);
            int NodeID = qr.getClosestEdge().getBaseNode();
            NodeAccess na = hopper.getGraphHopperStorage().getNodeAccess();
            return new GeoPoint(
                    na.getLat(NodeID),
                    na.getLon(NodeID)
            );
        }

    }

    /**
     * Like findClosestStreet, but it uses an approximate search with resolution 10 and returns the
     * closest node of the match instead of an edge's base node.
     */
    private GeoPoint findClosestPointOnStreet(GeoPoint PickupPointLatLong) {


        if (hopper == null) {
            return PickupPointLatLong;
        } else {
            QueryResult qr = hopper.getLocationIndex().setApproximation(true).setResolution(10).
                    findClosest(PickupPointLatLong.getLatitude(), PickupPointLatLong.getLongitude(), EdgeFilter.ALL_EDGES);
            int NodeID = qr.getClosestNode();
            NodeAccess na = hopper.getGraphHopperStorage().getNodeAccess();


            return new GeoPoint(
                    na.getLat(NodeID),
                    na.getLon(NodeID)
            );
        }

    }


    /**
     * Rounds up to the next multiple of 50, or of 10 below 80 m. Exact multiples are kept.
     * Examples: 437 becomes 450, 63 becomes 70, 450 stays 450, and 80 becomes 100.
     */
    int roundUpNumberByUsingMultipleValue(double riderDistanceDouble) {
        int multipleValue = 50;
        if (riderDistanceDouble < 80) {
            multipleValue = 10;
        }
        riderDistanceDouble = riderDistanceDouble % multipleValue != 0 ? (multipleValue * (int) ((riderDistanceDouble / multipleValue) + 1)) : riderDistanceDouble;
        return (int) riderDistanceDouble;
    }


    /**
     * Straight-line meters from the last accurate fix to the first point of the last remaining
     * instruction. It returns 0 before any route exists and needs CurrentLocationGeopoint to be
     * set.
     */
    public double getRemainingDistance() {
        if (CurrentNavigationPath == null) {
            return 0;
        }
        int lastInstructionIndex = instructions.size() - 1;
        PointList pp = instructions.get(lastInstructionIndex).getPoints();
        GeoPoint DestNode = new GeoPoint(pp.getLat(0), pp.getLon(0));
        return getPointsDistance(CurrentLocationGeopoint.getLatitude(), DestNode.getLatitude(), CurrentLocationGeopoint.getLongitude(), DestNode.getLongitude(), 0, 0);
    }

    /**
     * Seconds are ignored. Examples: 3725 s gives "1 hr 2 mins"; 180 s gives "3 min"; anything
     * under 3 minutes, such as 179 s, gives "~ 1 min".
     */
    public String getTimeString(int seconds) {
        String TimeString = "";
        int _sec = seconds % 60;
        int _min = (seconds / 60) % 60;
        int _hrs = (seconds / 60) / 60;
        if (_hrs > 0) {
            TimeString = _hrs + " hr " + _min + " mins";
        } else if (_min > 2) {
            TimeString = _min + " " + "min";
        } else {
            TimeString = "~ 1 min";
        }
        return TimeString;
    }

    /**
     * Maps an instruction's sign to a direction drawable. The public-transport signs, IGNORE and
     * any unlisted sign leave it at 0.
     */
    public int getDirectionSign(Instruction instruction) {
        int DirectionImgId = 0;
        switch (instruction.getSign()) {
            case Instruction.CONTINUE_ON_STREET:
                DirectionImgId = R.drawable.direction_continue_straight;
                break;
            case Instruction.FINISH:
                DirectionImgId = R.drawable.direction_arrive;
                break;
            case Instruction.REACHED_VIA:
                DirectionImgId = R.drawable.direction_arrive;
                break;
            case Instruction.TURN_LEFT:
                DirectionImgId = R.drawable.direction_turn_left;
                break;
            case Instruction.TURN_SHARP_LEFT:
                DirectionImgId = R.drawable.direction_turn_sharp_left;
                break;
            case Instruction.TURN_SLIGHT_LEFT:
                DirectionImgId = R.drawable.direction_turn_slight_left;
                break;
            case Instruction.TURN_RIGHT:
                DirectionImgId = R.drawable.direction_turn_right;
                break;
            case Instruction.TURN_SHARP_RIGHT:
                DirectionImgId = R.drawable.direction_turn_sharp_right;
                break;
            case Instruction.TURN_SLIGHT_RIGHT:
                DirectionImgId = R.drawable.direction_turn_slight_right;
                break;
            case Instruction.KEEP_LEFT:
                DirectionImgId = R.drawable.direction_fork_slight_left;
                break;
            case Instruction.KEEP_RIGHT:
                DirectionImgId = R.drawable.direction_fork_slight_right;
                break;
            case Instruction.U_TURN_LEFT:
                DirectionImgId = R.drawable.direction_uturn;
                break;
            case Instruction.U_TURN_UNKNOWN:
                DirectionImgId = R.drawable.direction_uturn;
                break;
            case Instruction.PT_END_TRIP:
                break;
            case Instruction.PT_START_TRIP:
                break;
            case Instruction.IGNORE:
                break;
            case Instruction.LEAVE_ROUNDABOUT:
                DirectionImgId = R.drawable.direction_roundabout_straight;
                break;
            case Instruction.USE_ROUNDABOUT:
                DirectionImgId = R.drawable.direction_roundabout;
                //USE_ROUNDABOUT sine contains extra info like "exit_number": 01 saying first exit of roundabout
                Map<String, Object> extraInfo = instruction.getExtraInfoJSON();
                if (extraInfo.containsKey("exit_number")) {
                    // Concatenating with "" turns whatever value is stored into text, so a numeric
                    // 1 compares equal to "1". Exits 1 to 4 map to right, straight, left and
                    // sharp-left images; any other exit uses the plain roundabout image.
                    String exitNumberStr = "" + extraInfo.get("exit_number");
                    if (exitNumberStr.equals("1")) {
                        DirectionImgId = R.drawable.direction_roundabout_right;
                    } else if (exitNumberStr.equals("2")) {
                        DirectionImgId = R.drawable.direction_roundabout_straight;
                    } else if (exitNumberStr.equals("3")) {
                        DirectionImgId = R.drawable.direction_roundabout_left;
                    } else if (exitNumberStr.equals("4")) {
                        DirectionImgId = R.drawable.direction_roundabout_sharp_left;
                    } else {
                        DirectionImgId = R.drawable.direction_roundabout;
                    }
                }
                break;
            case Instruction.U_TURN_RIGHT:
                DirectionImgId = R.drawable.direction_uturn;
        }
        return DirectionImgId;
    }

    /**
     * FINISH returns the sentinel before the switch, so the switch's FINISH case is never reached.
     * Continue instructions use the "on" connector and all others "onto". The street name is
     * appended only when includeOnto is true and the name is non-empty.
     */
    public String getDirectionDescription(Instruction instruction, boolean includeOnto) {

        if (instruction.getSign() == Instruction.FINISH) {
            return NavigationEndStatement;
        }
        String street = instruction.getName();
        String sign = getString(R.string.onto);
        String direction = "";
        switch (instruction.getSign()) {
            case Instruction.CONTINUE_ON_STREET:
                direction = getString(R.string.continue_str);
                sign = getString(R.string.on_str);
                break;
            case Instruction.FINISH:

                break;
            case Instruction.REACHED_VIA:
                direction = getString(R.string.reached_via);
                break;

            case Instruction.PT_START_TRIP:
                break;
            case Instruction.PT_TRANSFER:
                break;
            case Instruction.PT_END_TRIP:
                break;
            case Instruction.TURN_LEFT:
                direction = getString(R.string.turn_left);
                break;
            case Instruction.TURN_SHARP_LEFT:
                direction = getString(R.string.turn_sharp_left);
                break;
            case Instruction.TURN_SLIGHT_LEFT:
                direction = getString(R.string.turn_slight_left);
                break;
            case Instruction.TURN_RIGHT:
                direction = getString(R.string.turn_right);
                break;
            case Instruction.TURN_SHARP_RIGHT:
                direction = getString(R.string.turn_sharp_right);
                break;
            case Instruction.TURN_SLIGHT_RIGHT:
                direction = getString(R.string.turn_slight_right);
                break;
            case Instruction.KEEP_LEFT:
                direction = getString(R.string.keep_left);
                break;
            case Instruction.KEEP_RIGHT:
                direction = getString(R.string.keep_right);
                break;
            case Instruction.U_TURN_LEFT:
                direction = getString(R.string.make_left_uturn);
                break;
            case Instruction.U_TURN_UNKNOWN:
                direction = getString(R.string.make_uturn);
                break;
            case Instruction.USE_ROUNDABOUT:
                //USE_ROUNDABOUT sine contains extra info like "exit_number": 01 saying first exit of roundabout
                Map<String, Object> extraInfo = instruction.getExtraInfoJSON();
                if (extraInfo.containsKey("exit_number")) {
                    String exitNumberStr = "" + extraInfo.get("exit_number");
                    if (exitNumberStr.equals("1")) {
                        direction = getString(R.string.at_roundabout_first);
                    } else if (exitNumberStr.equals("2")) {
                        direction = getString(R.string.at_roundabout_second);
                    } else if (exitNumberStr.equals("3")) {
                        direction = getString(R.string.at_roundabout_third);
                    } else if (exitNumberStr.equals("4")) {
                        direction = getString(R.string.at_roundabout_fourth);
                    } else {
                        direction = getString(R.string.user_roundabout);
                    }
                } else {
                    direction = getString(R.string.user_roundabout);
                }
                break;
            case Instruction.LEAVE_ROUNDABOUT:
                direction = getString(R.string.leave_round_about);
                break;
            case Instruction.U_TURN_RIGHT:
                direction = getString(R.string.make_right_uturn);
                break;
            case Instruction.IGNORE:
                break;
            default:
                break;
        }
        if (includeOnto == false)
            return direction;

        if (Helper.isEmpty(street))
            return direction;
        return direction + " " + sign + " " + street;


    }

    /**
     * Finds the instruction by reference and returns the one after it. It returns the argument
     * itself when that is the last instruction or is no longer in the list.
     */
    private Instruction getNextInstruction(Instruction instruction) {
        Instruction nextInstruction = null;
        int enumerateInstructions = 0;
        while (enumerateInstructions < instructions.size()) {
            Instruction tempInstruction = instructions.get(enumerateInstructions);
            enumerateInstructions++;
            if (tempInstruction == instruction) {
                if ((enumerateInstructions) < instructions.size()) {
                    nextInstruction = instructions.get(enumerateInstructions);
                }
                break;
            }
        }
        if (nextInstruction != null) {
            return nextInstruction;
        } else {
            return instruction;
        }
    }

    /**
     * Returns the instruction before the given one by reference, or null when it is first or
     * absent.
     */
    private Instruction getPrevInstruction(Instruction instruction) {
        Instruction prevInstruction = null;
        int enumerateInstructions = 0;
        while (enumerateInstructions < instructions.size()) {
            Instruction tempInstruction = instructions.get(enumerateInstructions);
            if (enumerateInstructions > 0 && tempInstruction == instruction) {
                prevInstruction = instructions.get(enumerateInstructions - 1);
                break;
            }
            enumerateInstructions++;
        }
        return prevInstruction;
    }

    /**
     * Reference search for the instruction's position. A missing instruction reports 0, the same
     * as the first one.
     */
    private int getInstructionIndex(Instruction instruction) {
        int enumerateInstructions = 0;
        while (enumerateInstructions < instructions.size()) {
            Instruction tempInstruction = instructions.get(enumerateInstructions);
            if (tempInstruction == instruction) {
                return enumerateInstructions;
            }
            enumerateInstructions++;
        }
        return 0;
    }


    /**
     * Cancels every notification of this app, unregisters the GPS listener, stops the speech timer
     * and shuts down the speech engine. Both onDestroy and the notification exit path call it.
     */
    private void stopNavigation() {
        if (timer != null) {
            timer.cancel();
        }
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(mLocationListener);
        }
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
    }

    /**
     * Uses the static views and builder created by RunNotification and ignores empty text. Before
     * Honeycomb it re-posts the stored notification; otherwise it builds a fresh one from the
     * builder.
     */
    private void updateNotification(String data, String AllDataInfo, int DirectionDrawableID) {
        if (data.isEmpty() == false) {
            int currentapiVersion = android.os.Build.VERSION.SDK_INT;
            contentView.setImageViewResource(R.id.instruction_direction_img, DirectionDrawableID);
            contentView.setTextViewText(R.id.current_route_instruction, data);
            contentView.setTextViewText(R.id.all_route_info, AllDataInfo);
            if (currentapiVersion < android.os.Build.VERSION_CODES.HONEYCOMB) {
                notificationManager.notify(NotificationID, notification);
            } else if (currentapiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                notificationManager.notify(NotificationID, mBuilder.build());
            }

        }

    }

    /**
     * Posts the ongoing, high-priority notification under NotificationID. Its body opens this
     * activity, and its exit button reopens it with "stop_navigation".
     */
    private void RunNotification(String FirstRouteInstructionMsg, String TravelingStats, int DirectionDrawableID) {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(getApplicationContext(), "notify_001");
        contentView = new RemoteViews(getPackageName(), R.layout.fameko_notification_layout);
        Intent notificationIntent = new Intent(this, FamekoActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        PendingIntent notificationPendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent exitIntent = new Intent(this, FamekoActivity.class);
        exitIntent.putExtra("stop_navigation", true);
        exitIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A request code different from the body's 0 keeps this PendingIntent distinct. Otherwise
        // the two intents, which differ only in extras, would share one PendingIntent.
        PendingIntent exitPendingIntent = PendingIntent.getActivity(this, 1000, exitIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        contentView.setOnClickPendingIntent(R.id.exit_navigation_btn, exitPendingIntent);
        contentView.setOnClickPendingIntent(R.id.notification_area, notificationPendingIntent);

        contentView.setImageViewResource(R.id.instruction_direction_img, DirectionDrawableID);
        contentView.setTextViewText(R.id.current_route_instruction, FirstRouteInstructionMsg);

        contentView.setTextViewText(R.id.all_route_info, TravelingStats);
        mBuilder.setSmallIcon(R.drawable.famekocar4);

        mBuilder.setAutoCancel(false);
        mBuilder.setContentTitle(FirstRouteInstructionMsg);
        mBuilder.setContentText(TravelingStats);
        mBuilder.setOngoing(true);
        mBuilder.setPriority(Notification.PRIORITY_HIGH);
        mBuilder.setOnlyAlertOnce(true);
        mBuilder.setContent(contentView);
        mBuilder.setCustomBigContentView(contentView);

        int notificationImportance;
        // From Android O on, a channel must exist before notifying, so one is created and set on
        // the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationImportance = NotificationManager.IMPORTANCE_HIGH;
            String CHANNEL_ID = "channel_id";
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, "channel name", notificationImportance);
            notificationManager.createNotificationChannel(mChannel);
            mBuilder.setChannelId(CHANNEL_ID);
        }
        notification = mBuilder.build();
        notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_SHOW_LIGHTS;
        notificationManager.notify(NotificationID, notification);
    }

    /**
     * Treats each pair of consecutive route points as a segment. It uses the perpendicular
     * distance when the fix projects onto a segment and the endpoint distance otherwise. It keeps
     * the instruction whose segment is closest; ties keep the earlier one. The minimum starts at
     * the distance to the very first route point. Normalized distances are compared directly and
     * converted to meters only for the 40 m tolerance check. It requires instructions to be
     * non-empty.
     */
    public Instruction getCurrentInstruction(double CurrentLat, double CurrentLon) {
        int _closestInstruction = 0;

        // iterate over all instructions and find the closest segment
        PointList firstPointList = instructions.get(0).getPoints();
        double prevLat = firstPointList.getLatitude(0);
        double prevLon = firstPointList.getLongitude(0);
        DistanceCalc distCalc = Helper.DIST_EARTH;
        double _minDist = distCalc.calcNormalizedDist(CurrentLat, CurrentLon, prevLat, prevLon);
        for (int i = 0; i < instructions.size(); i++) {
            PointList pointList = instructions.get(i).getPoints();
            for (int pointIndex = 0; pointIndex < pointList.size(); pointIndex++) {
                double lat = pointList.getLatitude(pointIndex);
                double lon = pointList.getLongitude(pointIndex);

                // Only the route's very first point just seeds prev. The stretch from one
                // instruction's last point to the next one's first point is the earlier
                // instruction's road up to the turn, so a match there counts for that one.
                if (i != 0 || pointIndex != 0) {
                    double normedDist;
                    if (distCalc.validEdgeDistance(CurrentLat, CurrentLon, lat, lon, prevLat, prevLon)) {
                        normedDist = distCalc.calcNormalizedEdgeDistance(CurrentLat, CurrentLon, lat, lon, prevLat, prevLon);
                    } else
                        normedDist = distCalc.calcNormalizedDist(CurrentLat, CurrentLon, lat, lon);


                    if (normedDist < _minDist) {
                        _minDist = normedDist;
                        _closestInstruction = pointIndex == 0 ? i - 1 : i;
                    }
                }
                prevLat = lat;
                prevLon = lon;
            }

        }

        double DenormalisedDist = distCalc.calcDenormalizedDist(_minDist);
        if (DenormalisedDist > MIN_WAY_TOLERANCE_METER) {
            return null;
        }
        return instructions.get(_closestInstruction);
    }

    /**
     * Haversine distance in meters on a 6371 km sphere, combined with the height difference by
     * Pythagoras. For example, two points 0.001° of latitude apart give about 111 m.
     */
    public static double getPointsDistance(final double lat1, final double lat2, final double lon1,
                                           final double lon2, final double h1, final double h2) {

        // Calculate geodesic distance
        final double lat1Rad = Math.toRadians(lat1);
        final double lat2Rad = Math.toRadians(lat2);
        final double deltaLatRad = Math.toRadians(lat2 - lat1);
        final double deltaLonRad = Math.toRadians(lon2 - lon1);

        final double a = Math.sin(deltaLatRad / 2) * Math.sin(deltaLatRad / 2)
                + Math.cos(lat1Rad) * Math.cos(lat2Rad) * Math.sin(deltaLonRad / 2) * Math.sin(deltaLonRad / 2);
        final double centralAngle = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        double distance = 6371 * centralAngle * 1000;

        // Take the height difference into account
        final double dh = h1 - h2;
        distance = Math.sqrt(Math.pow(distance, 2) + Math.pow(dh, 2));

        return distance;
    }

    /**
     * Computes atan2(x, y) from the given values, converts it to degrees, and wraps it into [0,
     * 360) with (brng + 360) % 360. It then returns 360 minus that, so results lie in (0, 360],
     * with 0 reported as 360.
     */
    private double angleFromCoordinate(double lat1, double long1, double lat2, double long2) {

        lat1 = Math.toRadians(lat1);
        lat2 = Math.toRadians(lat2);
        double dLon = Math.toRadians(long2 - long1);

        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1)
                * Math.cos(lat2) * Math.cos(dLon);

        double brng = Math.atan2(x, y);

        brng = Math.toDegrees(brng);
        brng = (brng + 360) % 360;
        brng = 360 - brng;

        return brng;
    }

    /**
     * All messages are logged at info level under the "GH" tag.
     */
    private void log(String str) {
        Log.i("GH", str);
    }

    /**
     * User-facing messages are only written to the log; nothing is shown on screen.
     */
    private void logUser(String str) {
        log(str);
    }


}
