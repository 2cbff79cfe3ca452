package com.quadarix.core;

import android.text.TextUtils;

import com.google.json.JsonSanitizer;

import java.io.File;
import java.util.HashMap;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * A basic ApiRequest.
 *
 * All ApiRequests are built using the ApiRequestBuilder class.
 */
final class ApiRequest {

    private int method = RequestMethod.GET;
    private String url, host, tag, body;
    private HashMap headers;
    private int sanitizeBody;
    private File cacheFile;

    private ApiRequest(){}

    final int getMethod() {
        return method;
    }

    /**
     * Returns host, which the builder fills with the endpoint URL.
     */
    final String getUrl() {
        return host;
    }

    final String getHost() {
        // Will also detect urls with proxy domain in them
        return "https://" + host.split( "/" )[2];
    }

    public final File getCacheFile() {
        return cacheFile;
    }

    final Request buildRequest( Gateway gateway ) {

        // Starts from host and may be rewritten to the gateway domain below.
        String url = this.host; // Set tmp var to the the request host
        Request.Builder builder = new Request.Builder();

        String _tmpBody = body == null ? "" : body;
        ContentType.getContentType( this.sanitizeBody );
        // The body is always sent as JSON; a null body becomes an empty string. This local shadows
        // the body field.
        RequestBody body = RequestBody.create( _tmpBody, MediaType.parse( "application/json" ) );

        // Configurable Endpoint && Proxy CI filter used
        if ( gateway != null ) {
            if ( host.startsWith( "https://api.venue-service.example" ) ) {
                // Only requests to this domain get the bearer token and have the domain swapped
                // for the gateway URL. replace swaps every occurrence.
                String primaryUrl = gateway.getPrimaryUrl(); // get url - either primary or proxy domain
                if ( QuadaRix.getAuthToken() != null && !QuadaRix.getAuthToken().isEmpty() ) {
                    // headers is the same map the builder filled, so entries put here stay in it
                    // for later calls.
                    this.headers.put( "Authorization", "Bearer " + QuadaRix.getAuthToken() );
                }
                // Replace the primary domain in the url with url from gateway
                url = url.replace( "https://api.venue-service.example", primaryUrl );
            }
            // The session token is added whenever the gateway has one, whatever the host.
            if ( gateway.getSessionToken() != null ) {
                this.headers.put( "X-Session-Token", gateway.getSessionToken() );
            }

        } else {
            // Set auth-token
            if ( host.startsWith( "https://api.venue-service.example" ) ) {
                if ( QuadaRix.getAuthToken() != null && !QuadaRix.getAuthToken().isEmpty() ) {
                    this.headers.put( "Authorization", "Bearer " + QuadaRix.getAuthToken() );
                }
            }
        }

        // set the request method
        switch ( IndexUtils.decrement( this.method ) ) {
            case 1:
                builder.post( body );
                break;
            case 2:
                // DELETE can be called with or without request body
                if ( this.body != null ) {
                    // The field decides, not the local RequestBody, which is never null.
                    builder.delete( body ); // with body
                } else {
                    builder.delete(); // without body
                }
                break;
            // Any value not matched above is sent as GET.
            default:
                builder.get();
                break;
        }
        if ( !MPSharedConfig.apiUrl().isEmpty() ) {
            url = url.replaceFirst( "^https?://[^/]+", MPSharedConfig.apiUrl() );
        }
        builder.url( url );
        builder.tag( tag );
        builder.headers( Headers.of( headers ) );

        return builder.build();
    }

    /**
     * A utility to help build ApiRequests
     */
    static final class ApiRequestBuilder {
        private final String url;
        private int method;
        private String body;
        private int sanitizeBody;
        private String tag = "";
        private File cacheFile = null;
        /**
         * Holds the If-Modified-Since value; build copies it into ApiRequest.url.
         */
        private String url2t = null;
        private final HashMap headers = new HashMap<>();
        private MPBookingAuthConfig bookingAuthConfig = null;

        /**
         * @param url The url to the endpoint
         */
        public ApiRequestBuilder( String url ) {
            this.url = url;
        }

        /**
         * @param cacheDir the caching directory
         * @param fileName the cache filename
         * @return the ApiRequestBuilder instance
         */
        public final ApiRequestBuilder setCacheEntry( String cacheDir, String fileName ) {
            this.cacheFile = FileUtils.getFile( cacheDir, fileName );
            return this;
        }

        /**
         * Sets the value sent in the If-Modified-Since header.
         *
         * @param timestamp the If-Modified-Since value
         * @return the ApiRequestBuilder instance
         */
        public final ApiRequestBuilder setIfModifiedSince( String timestamp ) {
            this.url2t = timestamp;
            return this;
        }

        public final ApiRequestBuilder setTag( String tag ) {
            this.tag = tag;
            return this;
        }

        public final ApiRequestBuilder setMethod( int method ) {
            this.method = method;
            return this;
        }

        /**
         * Enable body sanitizing.
         *
         * @return the ApiRequestBuilder instance
         */
        public final ApiRequestBuilder enableBodySanitizing() {
            this.sanitizeBody = 1;
            return this;
        }

        /**
         * Add Booking auth config's authToken and providerTenantId to the header.
         */
        public final ApiRequestBuilder setBookingAuthConfig(MPBookingAuthConfig bookingAuthConfig) {
            this.bookingAuthConfig = bookingAuthConfig;
            return this;
        }

        /**
         * @param body String content
         * @return the ApiRequestBuilder instance
         */
        public final ApiRequestBuilder setBody( String body ) {
            this.body = body;
            return this;
        }

        /**
         * Build the APiRequest instance
         *
         * @return ApiRequest instance
         */
        public final ApiRequest build() {
            if ( TextUtils.isEmpty( url ) ) {
                throw new IllegalStateException( "A url must be set" );
            }
            // 0 means unset and falls back to GET.
            if ( method == 0 ) {
                method = RequestMethod.GET;
            }
            if ( sanitizeBody == 0 ) {
                // sanitizeBody is 1 after build whether or not enableBodySanitizing was called, so
                // a non-null body is always sanitized.
                sanitizeBody = 1;
            }
            // Checked after defaulting, so the default method is checked too.
            if ( RequestMethod.requiresBody( this.method ) && body == null ) {
                throw new IllegalArgumentException( "The method: " + RequestMethod.nameOf( this.method ) + "requires a body, but none was set" );
            }

            headers.put( "Accept-Encoding", "gzip" );
            headers.put( "QuadaRix-SDK-Version", "Android/4.1.10" );
            if ( cacheFile != null ) {
                String ims;
                // The cache file's date is used only when it is non-empty.
                if ( !( ims = FileUtils.getLastModifiedDate( cacheFile ) ).isEmpty() ) {
                    headers.put( "If-Modified-Since", ims );
                }
            }
            if ( url2t != null ) {
                // Put after the cache date, so an explicit timestamp replaces it.
                headers.put( "If-Modified-Since", url2t );
            }

            if ( bookingAuthConfig != null ) {
                headers.put( "user-access-token", bookingAuthConfig.getAccessToken() );
                if ( bookingAuthConfig.getProviderTenantId() != null ) {
                    headers.put( "provider-tenantid", bookingAuthConfig.getProviderTenantId() );
                }
            }
            if ( sanitizeBody == 1 ) {
                if ( body != null ) {
                    // JsonSanitizer turns JSON-like input into well-formed JSON.
                    body = JsonSanitizer.sanitize( body );
                }
            }
            ApiRequest mpRequest = new ApiRequest();
            mpRequest.host = this.url;
            mpRequest.tag = this.tag;
            mpRequest.cacheFile = this.cacheFile;
            mpRequest.url = this.url2t;
            mpRequest.method = this.method;
            mpRequest.body = this.body;
            mpRequest.sanitizeBody = this.sanitizeBody;
            // The request holds the builder's own map, so calling build twice gives requests that
            // share headers.
            mpRequest.headers = this.headers;
            return mpRequest;
        }
    }
}
