/*
 * Builds booking-service URLs under the resolved API key, sends them through NetworkManager.fetch
 * with the shared auth config, and hands each response to the caller's listener as models or an
 * MIError. The singleton's two fields, apiKey and authConfig, are read when each request is built,
 * so setApiKey and setAuthConfig affect only requests built after them. Location results go
 * through fetchLocations, which turns returned ids into MPLocation objects via
 * QuadaRix.getLocationById, and bookings are rebuilt with their location attached. Error code 7000
 * marks a failing HTTP status, 7001 a response that could not be parsed or built, and 7002 a query
 * rejected before any request is sent.
 */
package com.quadarix.core;

import com.google.gson.JsonIOException;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.json.JsonSanitizer;
import com.quadarix.core.errors.MIError;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * An interface to the booking service.
 *
 * <p>This is a singleton class providing functionality for getting, querying, and performing bookings.
 * </p>
 */
public class MPBookingService {

    /**
     * Created lazily by getInstance and stays null until its first call.
     */
    private static MPBookingService instance = null;
    /**
     * Null means resolveApiKey falls back to the global QuadaRix key on each call.
     */
    private String apiKey;
    /**
     * Attached to every ApiRequest built in this class, so a change applies only to requests built
     * later.
     */
    private MPBookingAuthConfig authConfig;

    // We don't allow instances of this class!
    private MPBookingService() {
        // Do nothing (Constructor must be private)
    }

    /**
     * An API key given through setApiKey takes precedence. Otherwise the global QuadaRix key is
     * read on every call, so a later change to it applies to the next request.
     */
    private String resolveApiKey() {
        return (apiKey != null) ? apiKey : QuadaRix.getAPIKey();
    }

    /**
     * Fetch the singleton instance.
     * @return A reference to the singleton instance.
     */
    public static MPBookingService getInstance() {
        // The outer check skips locking once the instance exists, and the inner check keeps two
        // threads that both saw null from each creating one.
        if (instance == null) {
            synchronized (MPBookingService.class) {
                if (instance == null) {
                    instance = new MPBookingService();
                }
            }
        }
        return instance;
    }

    /**
     * Cancel a booking.
     * @param booking   The booking to cancel.
     * @param listener  Called with the Booking that was canceled, or with an {@code MIError}.
     */
    public void cancelBooking(MPBooking booking, final OnResultAndDataReadyListener<MPBooking> listener) {
        String fetchURL = String.format("https://reservations.example/%s/api/booking", resolveApiKey());
        fetchURL = fetchURL.concat(String.format("?bookingId=%s", booking.getBookingID()));
        fetchURL = fetchURL.concat(String.format("&locationId=%s", booking.getLocationID()));

        ApiRequest request = new ApiRequest.ApiRequestBuilder(fetchURL)
                .setMethod(RequestMethod.DELETE)
                .setBookingAuthConfig(authConfig)
                .build();

        NetworkManager.fetch(request, (ResponseListener) (r, responseBody, statusCode, errMsg) -> {
            MIError error = null;
            MPBooking parsedObject = null;
            // Both 200 and 204 count as success; any other status gives error 7000 carrying the
            // status, with a null booking.
            if (statusCode == HttpsURLConnection.HTTP_OK || statusCode == HttpsURLConnection.HTTP_NO_CONTENT) {
                parsedObject = MPJsonParser.parse(responseBody, MPBooking.class);
            } else {
                error = new MIError(7000,
                                    statusCode);
            }
            listener.onResult(parsedObject, error);
        });
    }

    /**
     * Query the bookable locations for a time interval
     * @param query     An instance of MPBookableQuery containing a time interval and connectivity options
     * @param listener  Called with a list of MPLocations, or with an {@code MIError}.
     */
    public void getBookableLocations(MPBookableQuery query, final OnResultAndDataReadyListener<List<MPLocation>> listener) {
        // Stays null unless the query has both a start and an end time; a null URL selects the
        // 7002 error and no request is sent.
        String fetchURL = null;

        String apiKey = resolveApiKey();

        if (query != null) {
            if (query.getStartTime() != null && query.getEndTime() != null) {
                fetchURL = String.format("https://reservations.example/%s/api/booking", apiKey);
                fetchURL = fetchURL.concat("/available");
                fetchURL = fetchURL.concat(String.format("?fromUtc=%s", HttpDateUtils.formatIso8601(query.getStartTime())));
                fetchURL = fetchURL.concat(String.format("&toUtc=%s", HttpDateUtils.formatIso8601(query.getEndTime())));

                // Each optional filter is appended only when set; only the category is
                // URL-encoded. A venue plus floor 2 adds &venue=<adminId>&floor=2.
                if (query.getVenue() != null) {
                    fetchURL = fetchURL.concat(String.format("&venue=%s", query.getVenue().getAdministrativeId()));
                }
                if (query.getFloorIndex() != null) {
                    fetchURL = fetchURL.concat(String.format("&floor=%s", query.getFloorIndex()));
                }
                if (query.getBuilding() != null) {
                    fetchURL = fetchURL.concat(String.format("&building=%s", query.getBuilding().getAdministrativeId()));
                }
                if (query.getLocation() != null) {
                    fetchURL = fetchURL.concat(String.format("&room=%s", query.getLocation().getLocationId()));
                }
                if (query.getCategory() != null) {
                    fetchURL = fetchURL.concat(String.format("&category=%s", encodeQueryValue(query.getCategory())));
                }
                if (query.getLocationType() != null) {
                    fetchURL = fetchURL.concat(String.format("&locationType=%s", query.getLocationType()));
                }
            }
        }
        if (fetchURL == null) {
            // The listener is called at once on the calling thread when the query is invalid.
            listener.onResult(null, new MIError(7002, "Invalid query object", HttpsURLConnection.HTTP_BAD_REQUEST));
        } else {
            fetchLocations(fetchURL, listener);
        }
    }

    /**
     * Query the bookings for a time interval, for a particular user, or for a particular location.
     * @param query     An instance of MPBookingsQuery containing a time interval or a user or location identifier
     * @param listener  Called with a list of MPBooking, or with an {@code MIError}.
     */
    public void getBookingsUsingQuery(MPBookingsQuery query, final OnResultAndDataReadyListener<List<MPBooking>> listener) {
        String fetchURL = null;

        String apiKey = resolveApiKey();

        if (query != null) {
            // A query passes this check with a full time span, an owner, or a location.
            if ((query.getStartTime() != null && query.getEndTime() != null) ||
                    query.getOwnerID() != null ||
                    query.getLocation() != null) {
                // The owner takes precedence over the location. A query with only a time span
                // passes the check above but matches neither branch, so fetchURL stays null and
                // the 7002 error is returned.
                if (query.getOwnerID() != null) {
                    fetchURL = String.format("https://reservations.example/%s/api/booking", apiKey);
                    fetchURL = fetchURL.concat("/userbookings");
                    fetchURL = fetchURL.concat(String.format("?fromUtc=%s", HttpDateUtils.formatIso8601(query.getStartTime())));
                    fetchURL = fetchURL.concat(String.format("&toUtc=%s", HttpDateUtils.formatIso8601(query.getEndTime())));
                    // Encoding keeps characters such as a space or '&' in the owner id from
                    // breaking the query string.
                    fetchURL = fetchURL.concat(String.format("&userId=%s", encodeQueryValue(query.getOwnerID())));
                } else if (query.getLocation() != null) {
                    fetchURL = String.format("https://reservations.example/%s/api/booking", apiKey);
                    fetchURL = fetchURL.concat("/locationbookings");
                    fetchURL = fetchURL.concat(String.format("?fromUtc=%s", HttpDateUtils.formatIso8601(query.getStartTime())));
                    fetchURL = fetchURL.concat(String.format("&toUtc=%s", HttpDateUtils.formatIso8601(query.getEndTime())));
                    fetchURL = fetchURL.concat(String.format("&locationId=%s", query.getLocation().getLocationId()));
                }
            }
        }
        if (fetchURL == null) {
            listener.onResult(null, new MIError(7002, "Invalid query object", HttpsURLConnection.HTTP_BAD_REQUEST));
        } else {
            ApiRequest request = new ApiRequest.ApiRequestBuilder(fetchURL)
                    .setBookingAuthConfig(authConfig)
                    .build();

            NetworkManager.fetch(request, (ResponseListener) (r, responseBody, statusCode, errMsg) -> {
                List<MPBooking> bookings = null;
                MIError error = null;
                // Sanitized once and used both for parsing and as the error message text.
                String sanitizedJson = JsonSanitizer.sanitize(responseBody);
                // Any status below 400 yields a non-null list, but only a 200 body is parsed, so a
                // 204 gives an empty list and no error.
                if (statusCode < HttpsURLConnection.HTTP_BAD_REQUEST) {
                    bookings = new ArrayList<>();
                    if (statusCode == HttpsURLConnection.HTTP_OK) {
                        try {
                            List<MPBooking> responseObjects = MPJsonParser.parse(sanitizedJson, new BookingListToken().getType());

                            for (MPBooking pb : responseObjects) {
                                // Each booking is rebuilt with its location looked up by id; one
                                // whose builder returns null is dropped from the list.
                                final MPLocation location = QuadaRix.getLocationById(pb.getLocationID());
                                MPBooking b = new MPBooking.Builder(pb).setLocation(location).build();
                                if (b != null) {
                                    bookings.add(b);
                                }
                            }
                        } catch (JsonIOException | JsonSyntaxException jsonException) {
                            // On a parse failure the listener gets error 7001 together with the
                            // list as built so far.
                            error = new MIError(7001,
                                    jsonException.getMessage(),
                                    statusCode);
                        }
                    }
                } else {
                    // For status 400 or above, bookings stays null and the sanitized body becomes
                    // the error message.
                    error = new MIError(7000,
                                        sanitizedJson,
                                        statusCode);
                }

                listener.onResult(bookings, error);
            });
        }
    }

    /**
     * Fetch locations that are configured for booking.
     * @param listener  Called with a list of MPLocations, or with an {@code MIError}.
     */
    public void getLocationsConfiguredForBooking(final OnResultAndDataReadyListener<List<MPLocation>> listener) {
        // With no query parameters, the response lists the ids of all locations configured for
        // booking.
        String fetchURL = String.format("https://reservations.example/%s/api/booking", resolveApiKey());
        fetchURL = fetchURL.concat("/bookable");
        fetchLocations(fetchURL, listener);
    }

    /**
     * Perform a booking.
     * @param booking   An instantiated {@link MPBooking} instance.
     * @param listener  Called with the Booking that was performed, or with an {@code MIError}.
     */
    public void performBooking(MPBooking booking, final OnResultAndDataReadyListener<MPBooking> listener) {

        String apiKey = resolveApiKey();
        String fetchURL = String.format("https://reservations.example/%s/api/booking", apiKey);

        // The booking is wrapped in a BookingRequest and serialized to form the POST body.
        BookingRequest br = new BookingRequest(booking);
        final String jsonBody = MPJsonParser.toJson(br, new BookingTypeToken().getType());
        if (jsonBody == null) {
            return;
        }

        ApiRequest request = new ApiRequest.ApiRequestBuilder(fetchURL)
                .setBody(jsonBody).enableBodySanitizing()
                .setMethod(RequestMethod.POST)
                .setBookingAuthConfig(authConfig)
                .build();

        NetworkManager.fetch(request, (ResponseListener) (r, responseBody, statusCode, errMsg) -> {
            MIError error = null;
            MPBooking b = null;
            String sanitizedJson = JsonSanitizer.sanitize(responseBody);
            // Parsing is attempted only for statuses below 400; a JsonParseException reports 7001
            // and returns early, so the listener is still called just once.
            if (statusCode < HttpsURLConnection.HTTP_BAD_REQUEST) {
                MPBooking responseObject;
                try {
                    // The raw body is parsed here, while the sanitized copy serves only as error
                    // text.
                    responseObject = MPJsonParser.parse(responseBody, new BookingToken().getType());
                } catch (JsonParseException exception) {
                    listener.onResult(null, new MIError(7001, sanitizedJson, statusCode));
                    return;
                }
                // Only 200, 201 and 206 produce a booking; another status below 400, such as 204,
                // leaves both the booking and the error null.
                if (statusCode == HttpsURLConnection.HTTP_OK ||
                        statusCode == HttpsURLConnection.HTTP_CREATED ||
                        statusCode == HttpsURLConnection.HTTP_PARTIAL) {
                    if (responseObject != null) {
                        final MPLocation location = QuadaRix.getLocationById(responseObject.getLocationID());
                        b = new MPBooking.Builder(responseObject).setLocation(location).build();
                        // The builder returning null is reported as 7001 with the raw response
                        // body.
                        if (b == null) {
                            error = new MIError(7001,
                                    responseBody,
                                    statusCode);
                        }
                    } else {
                        error = new MIError(7001,
                                sanitizedJson,
                                statusCode);
                    }
                }
            } else {
                // Status 400 or above gives error 7000 with the sanitized body and a null booking.
                error = new MIError(7000,
                                    sanitizedJson,
                                    statusCode);
            }
            listener.onResult(b, error);
        });
    }

    /**
     * This overrides the global API key for all later booking requests. Passing null falls back to
     * QuadaRix.getAPIKey().
     */
    protected void setApiKey(String apiKey) {
        // Not applied at once; resolveApiKey reads it each time a request URL is built.
        this.apiKey = apiKey;
    }

    /**
     * Affects only ApiRequest objects built after this call, since each method reads the field
     * while building its request.
     */
    public void setAuthConfig(MPBookingAuthConfig config) {
        authConfig = config;
    }

    // -------------------------------------------------------------------------
    // Private methods
    // -------------------------------------------------------------------------

    private static String encodeQueryValue(Object value) {
        try {
            // Java guarantees UTF-8 support, so the checked exception is not expected and is
            // rethrown unchecked. For example "a b&c" becomes "a+b%26c".
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Shared by getBookableLocations and getLocationsConfiguredForBooking, which differ only in
     * the URL they pass in.
     */
    private void fetchLocations(String fetchURL, final OnResultAndDataReadyListener<List<MPLocation>> listener) {
        ApiRequest request = new ApiRequest.ApiRequestBuilder(fetchURL)
                .setBookingAuthConfig(authConfig)
                .build();

        NetworkManager.fetch(request, (ResponseListener) (r, responseBody, statusCode, errMsg) -> {
            List<MPLocation> locations = null;
            MIError error = null;
            String sanitizedJson = JsonSanitizer.sanitize(responseBody);
            // Only 200 counts as success here; any other status, including 204, gives error 7000
            // with a null list.
            if (statusCode == HttpsURLConnection.HTTP_OK) {
                try {
                    final List<String> responseObjects = MPJsonParser.parse(sanitizedJson, new LocationIdListToken().getType());

                    locations = new ArrayList<>();
                    // Ids for which getLocationById returns null are skipped, so the list can be
                    // shorter than the response.
                    for (final String locationId : responseObjects) {
                        final MPLocation location = QuadaRix.getLocationById(locationId);
                        if (location != null) {
                            locations.add(location);
                        }
                    }
                } catch (JsonIOException | JsonSyntaxException jsonException) {
                        // The list is created only after parsing succeeds, so on this failure the
                        // listener gets a null list with error 7001.
                        error = new MIError(7001,
                                jsonException.getMessage(),
                                statusCode);
                }
            } else {
                error = new MIError(7000, sanitizedJson, statusCode);
            }

            listener.onResult(locations, error);
        });
    }
}
