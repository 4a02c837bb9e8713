/*
 * Client for the traffic server: it fetches traffic events for a whole app mode or for one saved
 * route, posts and deletes routes of interest, lists saved routes, checks the app version and
 * obtains an access token. Each request runs through HttpAsyncDownloader and reports back through
 * one of two callbacks: TraficDataApiListener for parsed traffic responses and SimpleApiListener
 * for raw JSON. Calls that need a token read it from PreferenceTool. When the token is absent, or
 * the server rejects it, autorizeUser runs first and the original call is repeated from its
 * success callback. Parsed traffic responses are kept in a static cache, one per mode or per route
 * id, and reused for five minutes, and a static flag reports whether a traffic fetch is running.
 */
package com.eltelio.dopravnisituace.api;

import android.provider.Settings;
import android.util.Log;

import com.eltelio.dopravnisituace.App;
import com.eltelio.dopravnisituace.dto.AddRouteOfInterestResponse;
import com.eltelio.dopravnisituace.dto.ApiRequest;
import com.eltelio.dopravnisituace.dto.AuthResponse;
import com.eltelio.dopravnisituace.dto.CheckVersionRequest;
import com.eltelio.dopravnisituace.dto.HighwayResponse;
import com.eltelio.dopravnisituace.dto.RouteOfInterestRequest;
import com.eltelio.dopravnisituace.dto.ServerErrMsg;
import com.eltelio.dopravnisituace.dto.TraficResponse;
import com.eltelio.dopravnisituace.model.RouteOfInterest;
import com.eltelio.dopravnisituace.tools.BasicMsg;
import com.eltelio.dopravnisituace.tools.HttpAsyncDownloader;
import com.eltelio.dopravnisituace.tools.PreferenceTool;
import com.eltelio.dopravnisituace.tools.routeOfInterest.RouteOfInterestManager;
import com.eltelio.dopravnisituace.utils.Enums;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * All members are static, so the cache and the downloading flag are shared by every caller in the
 * process.
 */
public class TraficDataApi {

    /**
     * Local code set by getServerErrMsgToUser for the server status FOREIGN_ROUTE;
     * handleErrorMsgOnRepostRoute deletes the route when it sees this code.
     */
    private static final int ERROR_CANT_CREATE_ROUTE = 2100;

    /**
     * Latest parsed response per app mode, and per route id in Custom mode. It is null until the
     * first add, and a forced download resets it to null so the next lookup misses.
     */
    private static List<TraficResponse> sTraficResponses = null;

    /**
     * Reported when a route has no server URL to read or delete from.
     */
    public static final int ERR_NO_URL_FOR_ROUTE = 10325;

    public static final String SERVER_API_VERSION = "v2";

    /**
     * Default base address. The auth, interest, check-apk and interests requests let the system
     * property dopravnisituace.api.url replace it, while route reads and deletes use the URL
     * stored on the route.
     */
    private static final String API_URL = "https://www.traffic-api.example/api/" + SERVER_API_VERSION + "/";
    private static final String AUTH_URL = "auth/";
    private static final String ADD_ROUTE_OF_INTEREST_URL = "interest/";
    private static final String CHECK_VERSION_URL = "check-apk";
    private static final String GET_ALL_ROUTES_URL = "interests/";

    /**
     * Shared by every parse and serialise call; parseFromJson turns its exceptions into null.
     */
    private static final Gson gson = new GsonBuilder().create();

    /**
     * Age in minutes past a response's update time after which shouldLoadData asks for a fresh
     * download.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private static final int NUMBER_OF_MINUTES_FOR_RELOAD = 5;

    /**
     * A single flag covers all fetches, so it tells whether some fetch is running, not which one.
     * It is set when a fetch starts and cleared on the callback path that ends it.
     */
    private static boolean sDowloadingData = false;

    /**
     * Serves the cached response for appMode while it is at most five minutes old, and downloads
     * otherwise. forceDownload clears the whole cache, not just this mode, so every mode and route
     * will refetch afterwards. On a cache hit the listener is called synchronously, before this
     * method returns; on a miss it is called later by the downloader.
     */
    @SuppressWarnings("ConstantConditions")
    public static void getTraficData(boolean forceDownload, final Enums.AppMode appMode, final TraficDataApiListener traficDataListener) {
        // Set before the cache check and cleared again right away on a hit.
        sDowloadingData = true;
        if (forceDownload) {
            sTraficResponses = null;
        }
        TraficResponse response = getTraficResponseForMode(appMode, null);
        if (response != null && !shouldLoadData(response)) {
            traficDataListener.traficDataAvaliable(response);
            sDowloadingData = false;
        } else {
            Log.d("Dopravni situce", "Downloading data");
            downloadTraficData(traficDataListener, appMode);
        }
    }

    /**
     * Same cache-or-download flow for a single route in Custom mode, where the cache entry is
     * matched by the route's id. onlyRouteData strips the query from the route URL before the GET,
     * and shouldCasheResult decides whether the fresh response goes into the cache.
     */
    public static void getTraficDataForRouteOfInterest(boolean forceDownload, final boolean onlyRouteData, final boolean shouldCasheResult, final RouteOfInterest routeOfInterest, final TraficDataApiListener traficDataListener) {
        sDowloadingData = true;
        if (forceDownload) {
            sTraficResponses = null;
        }
        TraficResponse response = getTraficResponseForMode(Enums.AppMode.Custom, routeOfInterest);
        if (response != null && !shouldLoadData(response)) {
            traficDataListener.traficDataAvaliable(response);
            sDowloadingData = false;
        } else {
            downloadTraficDataForRouteOfInterest(traficDataListener, routeOfInterest, onlyRouteData, shouldCasheResult);
        }
    }

    /**
     * Covers any running traffic fetch, including the retries that follow a sign-in or a repost.
     */
    public static boolean isDownloadingData(){
        return sDowloadingData;
    }

    /**
     * A cache lookup only, which never starts a download. It returns null when nothing is cached
     * for the mode (or for the route in Custom mode), and it ignores the age of the entry.
     */
    public static TraficResponse getLoadedData(Enums.AppMode mode, final RouteOfInterest routeOfInterest) {
        return getTraficResponseForMode(mode, routeOfInterest);
    }

    /**
     * Signs in and then repeats the route download with the same arguments. If sign-in fails, it
     * tries to read the error text as a ServerErrMsg and forward its message, and otherwise sends
     * a generic error; both paths clear the flag because the fetch ends here.
     */
    private static void reautorizeAndDownloadTraficData(final TraficDataApiListener traficDataListener, final RouteOfInterest routeOfInterest, final boolean onlyRouteData, final boolean shouldCasheResult) {
        autorizeUser(new SimpleApiListener() {
            @Override
            public void onResponse(String response) {
                downloadTraficDataForRouteOfInterest(traficDataListener, routeOfInterest, onlyRouteData, shouldCasheResult);
            }

            @Override
            public void onError(BasicMsg errMsg) {
                if (errMsg != null && errMsg.get_msg() != null) {
                    ServerErrMsg msg = parseFromJson(errMsg.get_msg(), ServerErrMsg.class);
                    if (msg != null) {
                        if (traficDataListener != null) {
                            traficDataListener.onError(new BasicMsg(1100, msg.getMessage()));
                        }
                        sDowloadingData = false;
                        return;
                    }
                }
                if (traficDataListener != null) {
                    traficDataListener.onError(new BasicMsg(1100, "Neznámá chyba"));
                }
                sDowloadingData = false;
            }
        });
    }

    /**
     * Wraps Gson so that malformed or mismatched JSON yields null instead of an exception; callers
     * treat null as a failed parse.
     */
    private static <T> T parseFromJson(String json, Class<T> classType) {
        try {
            return gson.fromJson(json, classType);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Fetches traffic for one saved route from the URL the server gave it, sending the stored
     * token as the Authorization header. A good reply is parsed as AddRouteOfInterestResponse and
     * then updates the route's server id and URL. The route's points are filled and the route is
     * saved before the listener is notified.
     */
    public static void downloadTraficDataForRouteOfInterest(final TraficDataApiListener traficDataListener, final RouteOfInterest routeOfInterest, final boolean onlyRouteData, final boolean shouldCasheResult) {
        String accessToken = PreferenceTool.getInstance().getAccessToken();
        // With no token yet, it signs in first, and the sign-in callback calls this method again.
        if (accessToken == null || accessToken.isEmpty()) {
            reautorizeAndDownloadTraficData(traficDataListener, routeOfInterest, onlyRouteData, shouldCasheResult);
            return;
        }
        String url = routeOfInterest.getServerUrl();
        // A route without a server URL cannot be fetched, so the fetch ends here with
        // ERR_NO_URL_FOR_ROUTE.
        if (url == null || url.isEmpty()) {
            traficDataListener.onError(new BasicMsg(ERR_NO_URL_FOR_ROUTE, "Chyba v datech trasy. Zkuste trasu vytvořit znovu."));
            sDowloadingData = false;
            return;
        }
        // Example: with onlyRouteData, base/interest/7?x=1 becomes base/interest/7. A URL without
        // '?' is left as it is.
        if (onlyRouteData && url.indexOf('?') >= 0) {
            // drop the query part of the route url
            url = url.substring(0, url.indexOf('?'));
        }
        HttpAsyncDownloader downloader = new HttpAsyncDownloader(url, HttpAsyncDownloader.RequestMethodType.GET);
        downloader.addRequestProperty("Authorization", accessToken);
        downloader.addRequestProperty("Content-Type", "application/json");
        downloader.setListener(new HttpAsyncDownloader.HttpDownloadListener() {
            @Override
            public void onDownloadComplet(String json) {
                // The cast holds because, in Custom mode, parseTraficResponse returns either an
                // AddRouteOfInterestResponse or null.
                AddRouteOfInterestResponse response = (AddRouteOfInterestResponse) parseTraficResponse(json, Enums.AppMode.Custom);
                if (response == null) {
                    if (traficDataListener != null) {
                        traficDataListener.onError(new BasicMsg(724, "Nepodařilo se načíst dopravní události ze serveru. Zkuste opakovat akci později."));
                    }
                    sDowloadingData = false;
                    return;
                }
                // getTraficResponseForMode matches on this mode tag, so it must be Custom before
                // the response is cached.
                response.setResponseForMode(Enums.AppMode.Custom);
                if (shouldCasheResult) {
                    addNewestTraficResponse(response, routeOfInterest);
                }
                // A server id already on the route is kept. The URL is replaced every time with
                // the one in the reply, so later reads use the server's latest address.
                if (routeOfInterest.getServerId() == null) {
                    routeOfInterest.setServerId(response.getInterest().getId());
                }
                routeOfInterest.setServerUrl(response.getInterest().getUrl());
                // Points are filled before saving so that the stored route carries them.
                RouteOfInterestManager.getManager().fillPointToRouteOfInterests(routeOfInterest);
                RouteOfInterestManager.getManager().saveRouteOfInterest(routeOfInterest);
                if (traficDataListener != null) {
                    traficDataListener.traficDataAvaliable(response);
                }
                sDowloadingData = false;
            }

            @Override
            public void onDownloadErr(final BasicMsg basicMsg) {
                // NOT_FOUND means the server no longer has the route, so it is posted again.
                // INVALID_TOKEN leads to sign-in and a retry. Any other status that has a message
                // is shown to the user, and the rest become a generic error. Only these last cases
                // clear the flag here, because the retries clear it when they finish.
                ServerErrType type = getServerErrType(basicMsg);
                if (type == ServerErrType.RouteNotFound) {
                    repostRouteOfInterestAgain(traficDataListener, routeOfInterest, shouldCasheResult);
                } else if (type == ServerErrType.TokenExpirates) {
                    reautorizeAndDownloadTraficData(traficDataListener, routeOfInterest, onlyRouteData, shouldCasheResult);
                } else {
                    if (traficDataListener != null) {
                        if (type == ServerErrType.ServerMsgShowUser) {
                            traficDataListener.onError(getServerErrMsgToUser(basicMsg));
                        } else {
                            traficDataListener.onError(new BasicMsg(1100, "Neznámá chyba."));
                        }
                    }
                    sDowloadingData = false;
                }
            }
        });
        downloader.execute();
    }

    /**
     * The server status INVALID_TOKEN marks a rejected token; msg must be non-null.
     */
    private static boolean isAuthErr(ServerErrMsg msg) {
        return "INVALID_TOKEN".equals(msg.getStatus());
    }

    /**
     * A negative code gives a generic error. ERROR_CANT_CREATE_ROUTE shows a fixed message,
     * deletes the route locally and sets App.sRoutesCountChanged. Other codes are passed on
     * unchanged. With a null listener nothing happens, and that includes no deletion.
     */
    private static void handleErrorMsgOnRepostRoute(BasicMsg errMsg, TraficDataApiListener traficDataListener, RouteOfInterest routeOfInterest) {
        if (traficDataListener != null) {
            if (errMsg.get_code() >= 0) {
                if (errMsg.get_code() == ERROR_CANT_CREATE_ROUTE) {
                    traficDataListener.onError(new BasicMsg(1100, "Trasa vede mimo Českou republiku. Nová verze tyto trasy bohužel neumožňuje. Trasa bude vymazaná."));
                    RouteOfInterestManager.getManager().deleteRouteOfInterest(routeOfInterest);
                    App.sRoutesCountChanged = true;
                } else {
                    traficDataListener.onError(errMsg);
                }
            } else {
                traficDataListener.onError(new BasicMsg(1100, "Neznámá chyba."));
            }
        }
    }

    /**
     * Recreates a route on the server after a NOT_FOUND. While the route is not yet in its
     * final-request state, each successful post stores the reply with setLastResponse and then
     * recurses, so the loop ends only once isFinalRequest returns true or a post fails. The reply
     * to the final post fills the route's URL, polyline, origin, destination, bounds and id; the
     * route is then saved, optionally cached and delivered to the listener.
     */
    private static void repostRouteOfInterestAgain(final TraficDataApiListener traficDataListener, final RouteOfInterest routeOfInterest, final boolean shouldCasheResult) {
        if (!routeOfInterest.isFinalRequest()) {
            postRouteOfInterest(routeOfInterest, new SimpleApiListener() {
                @Override
                public void onResponse(String response) {
                    routeOfInterest.setLastResponse(response);
                    repostRouteOfInterestAgain(traficDataListener, routeOfInterest, shouldCasheResult);
                }

                @Override
                public void onError(BasicMsg errMsg) {
                    handleErrorMsgOnRepostRoute(errMsg, traficDataListener, routeOfInterest);
                    sDowloadingData = false;
                }
            });
        } else {
            postRouteOfInterest(routeOfInterest, new SimpleApiListener() {
                @Override
                public void onResponse(String response) {
                    // This reply is parsed directly rather than through parseTraficResponse, so
                    // the Custom mode tag has to be set here before caching.
                    AddRouteOfInterestResponse addRouteResponse = parseFromJson(response, AddRouteOfInterestResponse.class);
                    if (addRouteResponse != null) {
                        routeOfInterest.setServerUrl(addRouteResponse.getInterest().getUrl());
                        routeOfInterest.setPolyline(addRouteResponse.getInterest().getPolyline());
                        routeOfInterest.setStartPointDesc(addRouteResponse.getInterest().getOrigin());
                        routeOfInterest.setEndPointDesc(addRouteResponse.getInterest().getDestination());
                        routeOfInterest.setBound(addRouteResponse.getInterest().getBounds());
                        routeOfInterest.setServerId(addRouteResponse.getInterest().getId());
                        addRouteResponse.setResponseForMode(Enums.AppMode.Custom);
                        if (shouldCasheResult) {
                            addNewestTraficResponse(addRouteResponse, routeOfInterest);
                        }
                        RouteOfInterestManager.getManager().saveRouteOfInterest(routeOfInterest);
                        if (traficDataListener != null) {
                            traficDataListener.traficDataAvaliable(addRouteResponse);
                        }
                    } else {
                        if (traficDataListener != null) {
                            traficDataListener.onError(new BasicMsg(1100, "Neznámá chyba."));
                        }
                    }
                    sDowloadingData = false;
                }

                @Override
                public void onError(BasicMsg errMsg) {
                    handleErrorMsgOnRepostRoute(errMsg, traficDataListener, routeOfInterest);
                    sDowloadingData = false;
                }
            });
        }
    }

    /**
     * Fetches traffic for a whole app mode from the URL that ApiRequest builds, with no token. A
     * parsed reply is tagged with the mode and cached in every case, replacing the old entry for
     * that mode. A parse failure or a download failure reports an error and clears the flag.
     */
    private static void downloadTraficData(final TraficDataApiListener traficDataListener, final Enums.AppMode appMode) {
        ApiRequest request = new ApiRequest(appMode);
        HttpAsyncDownloader downloader = new HttpAsyncDownloader(request.getUrl());
        downloader.setListener(new HttpAsyncDownloader.HttpDownloadListener() {
            @Override
            public void onDownloadComplet(String json) {
                TraficResponse response = parseTraficResponse(json, appMode);
                if (response == null) {
                    if (traficDataListener != null) {
                        traficDataListener.onError(new BasicMsg(723, "Nepodařilo se načíst dopravní události ze serveru. Zkuste opakovat akci později."));
                    }
                    sDowloadingData = false;
                    return;
                }
                response.setResponseForMode(appMode);
                addNewestTraficResponse(response, null);
                if (traficDataListener != null) {
                    traficDataListener.traficDataAvaliable(response);
                }
                sDowloadingData = false;
            }

            @Override
            public void onDownloadErr(BasicMsg errMsg) {
                if (traficDataListener != null) {
                    traficDataListener.onError(new BasicMsg(1100, "Neznámá chyba."));
                }
                sDowloadingData = false;
            }
        });
        downloader.execute();
    }

    /**
     * Puts response in the cache, replacing any entry with the same mode and, in Custom mode, the
     * same route id. For a route, the route id is copied onto the response first, because that id
     * is the only thing getTraficResponseForMode uses to tell Custom entries apart. The response
     * must already carry its mode.
     */
    public static void addNewestTraficResponse(TraficResponse response, RouteOfInterest routeOfInterest) {
        if (sTraficResponses == null) {
            sTraficResponses = new ArrayList<>();
        }
        if (routeOfInterest != null && response instanceof AddRouteOfInterestResponse) {
            ((AddRouteOfInterestResponse) response).setRouteId(routeOfInterest.getRouteId());
        }
        // Removing the old match before adding keeps at most one entry per key.
        TraficResponse traficResponse = getTraficResponseForMode(response.getResponseForMode(), routeOfInterest);
        if (traficResponse != null) {
            sTraficResponses.remove(traficResponse);
        }
        sTraficResponses.add(response);
    }

    /**
     * Drops one cached entry so that the next get call downloads. It does nothing when the cache
     * is null or has no match.
     */
    public static void removeNewestTraficResponse(Enums.AppMode mode, RouteOfInterest routeOfInterest) {
        TraficResponse tr = getTraficResponseForMode(mode, routeOfInterest);
        if (tr != null) {
            sTraficResponses.remove(tr);
        }
    }

    /**
     * True once the current time is past the update time plus NUMBER_OF_MINUTES_FOR_RELOAD.
     * Example: for a response updated at 12:00, it is false at 12:04 and at exactly 12:05, and
     * true at 12:05:01.
     */
    private static boolean shouldLoadData(TraficResponse response) {
        Calendar now = Calendar.getInstance();
        Calendar responseTime = Calendar.getInstance();
        responseTime.setTime(response.getUpdateTime().getTime());
        responseTime.add(Calendar.MINUTE, NUMBER_OF_MINUTES_FOR_RELOAD);
        return now.compareTo(responseTime) > 0;
    }

    /**
     * A linear scan that returns the first entry for appMode. In Custom mode the entry must also
     * be an AddRouteOfInterestResponse whose route id equals the given route's id, so
     * routeOfInterest is required in that mode and may be null in the others. The result is null
     * when the cache is null or nothing matches.
     */
    private static TraficResponse getTraficResponseForMode(Enums.AppMode appMode, RouteOfInterest routeOfInterest) {
        if (sTraficResponses != null) {
            for (TraficResponse tr : sTraficResponses) {
                if (tr.getResponseForMode() == appMode) {
                    if (appMode == Enums.AppMode.Custom) {
                        if (tr instanceof AddRouteOfInterestResponse) {
                            AddRouteOfInterestResponse interestResponse = (AddRouteOfInterestResponse) tr;
                            // Entries without a route id never match.
                            if (interestResponse.getRouteId() != null && interestResponse.getRouteId().longValue() == routeOfInterest.getRouteId()) {
                                return tr;
                            }
                        }
                    } else {
                        return tr;
                    }
                }
            }
        }
        return null;
    }

    /**
     * All mode parses a TraficResponse, Custom mode parses an AddRouteOfInterestResponse tagged
     * Custom, and every other mode parses a HighwayResponse. A parse failure returns null.
     */
    private static TraficResponse parseTraficResponse(String json, Enums.AppMode appMode) {
        if (appMode == Enums.AppMode.All) {
            return parseFromJson(json, TraficResponse.class);
        } else if (appMode == Enums.AppMode.Custom) {
            AddRouteOfInterestResponse addResponse = parseFromJson(json, AddRouteOfInterestResponse.class);
            if (addResponse != null) {
                addResponse.setResponseForMode(Enums.AppMode.Custom);
            }
            return addResponse;
        } else {
            return parseFromJson(json, HighwayResponse.class);
        }
    }

    /**
     * Requests a token by posting the device's ANDROID_ID in a JSON body under the key imei. On
     * success it stores the header value and the expiry from the reply in PreferenceTool, then
     * hands the raw JSON to the listener; the callers above rely on that stored token when they
     * retry their own request. The listener is called without a null check, so it must be
     * non-null. Any download failure becomes a generic message and the server text is dropped.
     */
    public static void autorizeUser(final SimpleApiListener listener) {
        String fingerPrint = Settings.Secure.getString(App.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        StringBuilder requestBody = new StringBuilder();
        requestBody.append("{\"imei\" : \"");
        requestBody.append(fingerPrint);
        requestBody.append("\"}");
        HttpAsyncDownloader downloader = new HttpAsyncDownloader(System.getProperty("dopravnisituace.api.url", API_URL) + AUTH_URL, requestBody.toString().getBytes());
        downloader.setListener(new HttpAsyncDownloader.HttpDownloadListener() {
            @Override
            public void onDownloadComplet(String json) {
                AuthResponse response = parseFromJson(json, AuthResponse.class);
                if (response == null) {
                    listener.onError(new BasicMsg(1101, "Neznámá chyba."));
                } else {
                    // Example: token_type Bearer with access_token abc stores Bearer abc, which
                    // later requests send unchanged as the Authorization value.
                    PreferenceTool.getInstance().setAccessToken(response.getToken_type() + " " + response.getAccess_token(), response.getExpires_in());
                    listener.onResponse(json);
                }
            }

            @Override
            public void onDownloadErr(BasicMsg errMsg) {
                listener.onError(new BasicMsg(1100, "Neznámá chyba."));
            }
        });
        downloader.execute();
    }

    /**
     * Signs in and then retries the delete; a sign-in failure is passed on unchanged.
     */
    private static void autorizeAndDeleteRoute(final RouteOfInterest routeOfInterest, final SimpleApiListener listener) {
        autorizeUser(new SimpleApiListener() {
            @Override
            public void onResponse(String response) {
                deleteRouteOfInterest(routeOfInterest, listener);
            }

            @Override
            public void onError(BasicMsg errMsg) {
                if (listener != null) {
                    listener.onError(errMsg);
                }
            }
        });
    }

    /**
     * The server URL up to the first '?', if it has one, is the address of the route resource for
     * DELETE. A missing token leads to a sign-in first and then this method again.
     */
    public static void deleteRouteOfInterest(final RouteOfInterest routeOfInterest, final SimpleApiListener listener) {
        String accessToken = PreferenceTool.getInstance().getAccessToken();
        if (accessToken == null || accessToken.isEmpty()) {
            autorizeAndDeleteRoute(routeOfInterest, listener);
            return;
        }
        String serverUrl = routeOfInterest.getServerUrl();
        // A missing URL is reported with ERR_NO_URL_FOR_ROUTE and an empty message.
        if (serverUrl == null || serverUrl.isEmpty()) {
            listener.onError(new BasicMsg(ERR_NO_URL_FOR_ROUTE, ""));
            return;
        }
        if (serverUrl.indexOf('?') >= 0) {
            serverUrl = serverUrl.substring(0, serverUrl.indexOf('?'));
        }
        HttpAsyncDownloader downloader = new HttpAsyncDownloader(serverUrl, HttpAsyncDownloader.RequestMethodType.DELETE);
        downloader.addRequestProperty("Authorization", accessToken);
        downloader.setListener(new HttpAsyncDownloader.HttpDownloadListener() {
            @Override
            public void onDownloadComplet(String json) {
                listener.onResponse(json);
            }

            @Override
            public void onDownloadErr(BasicMsg errMsg) {
                // An expired token leads to sign-in and a retry. RouteNotFound gets the generic
                // error here, whereas downloadTraficDataForRouteOfInterest reposts the route in
                // that case.
                ServerErrType errType = getServerErrType(errMsg);
                switch (errType) {
                    case TokenExpirates:
                        autorizeAndDeleteRoute(routeOfInterest, listener);
                        break;
                    case ServerMsgShowUser:
                        if (listener != null) {
                            listener.onError(getServerErrMsgToUser(errMsg));
                        }
                        break;
                    case RouteNotFound:
                    case UnknowErr:
                        if (listener != null) {
                            listener.onError(new BasicMsg(1100, "Neznámá chyba."));
                        }
                        break;
                }
            }
        });
        downloader.execute();
    }

    /**
     * Turns a server error body into a message for the user. FOREIGN_ROUTE maps to
     * ERROR_CANT_CREATE_ROUTE, and any other status maps to 2001 with the server's message. A body
     * that cannot be parsed gives 2001 with a generic text.
     */
    private static BasicMsg getServerErrMsgToUser(BasicMsg errMsg) {
        ServerErrMsg msg = parseFromJson(errMsg.get_msg(), ServerErrMsg.class);
        if (msg == null) {
            return new BasicMsg(2001, "Neznámá chyba.");
        }
        int code = 2001;
        if ("FOREIGN_ROUTE".equals(msg.getStatus())) {
            code = ERROR_CANT_CREATE_ROUTE;
        }
        return new BasicMsg(code, msg.getMessage());
    }

    /**
     * Classification of a failed response, produced by getServerErrType.
     */
    private enum ServerErrType {
        RouteNotFound,
        TokenExpirates,
        ServerMsgShowUser,
        UnknowErr
    }

    /**
     * Reads the error body as ServerErrMsg and checks in order for INVALID_TOKEN, then NOT_FOUND,
     * then a non-empty message. A null error, a null or unparsable body, a null status or an empty
     * message all give UnknowErr. Example: status NOT_FOUND with a message gives RouteNotFound,
     * because that test comes before the message test.
     */
    private static ServerErrType getServerErrType(BasicMsg errMsg) {
        if (errMsg != null && errMsg.get_msg() != null) {
            ServerErrMsg msg = parseFromJson(errMsg.get_msg(), ServerErrMsg.class);
            if (msg != null && msg.getStatus() != null) {
                if (isAuthErr(msg)) {
                    return ServerErrType.TokenExpirates;
                } else if (msg.getStatus().equals("NOT_FOUND")) {
                    return ServerErrType.RouteNotFound;
                } else if (msg.getMessage() != null && !msg.getMessage().isEmpty()) {
                    return ServerErrType.ServerMsgShowUser;
                }
            }
        }
        return ServerErrType.UnknowErr;
    }

    /**
     * Signs in and then retries the post; a sign-in failure is passed on unchanged.
     */
    private static void autorizeAndPostRoute(final RouteOfInterest routeOfInterest, final SimpleApiListener listener) {
        autorizeUser(new SimpleApiListener() {
            @Override
            public void onResponse(String response) {
                postRouteOfInterest(routeOfInterest, listener);
            }

            @Override
            public void onError(BasicMsg errMsg) {
                if (listener != null) {
                    listener.onError(errMsg);
                }
            }
        });
    }

    /**
     * Posts a route to the interest endpoint. The body is the route's stored final request once it
     * is in that state, and otherwise a request built from the route. The raw JSON reply goes to
     * the listener, and callers such as repostRouteOfInterestAgain parse it themselves.
     */
    public static void postRouteOfInterest(final RouteOfInterest routeOfInterest, final SimpleApiListener listener) {
        String accessToken = PreferenceTool.getInstance().getAccessToken();
        if (accessToken == null || accessToken.isEmpty()) {
            autorizeAndPostRoute(routeOfInterest, listener);
            return;
        }
        RouteOfInterestRequest request;
        if (routeOfInterest.isFinalRequest()) {
            request = routeOfInterest.getFinalRequest();
        } else {
            request = new RouteOfInterestRequest(routeOfInterest);
        }
        String requestJson = gson.toJson(request);
        Log.d("API_V2", requestJson);
        HttpAsyncDownloader downloader = new HttpAsyncDownloader(System.getProperty("dopravnisituace.api.url", API_URL) + ADD_ROUTE_OF_INTEREST_URL, requestJson.getBytes());
        downloader.addRequestProperty("Authorization", accessToken);
        downloader.setListener(new HttpAsyncDownloader.HttpDownloadListener() {
            @Override
            public void onDownloadComplet(String json) {
                listener.onResponse(json);
            }

            @Override
            public void onDownloadErr(BasicMsg errMsg) {
                // This differs from getServerErrType: any non-null message, even an empty one, is
                // shown to the user, and NOT_FOUND gets no special handling.
                ServerErrMsg msg = parseFromJson(errMsg.get_msg(), ServerErrMsg.class);
                if (msg != null) {
                    if (isAuthErr(msg)) {
                        autorizeAndPostRoute(routeOfInterest, listener);
                        return;
                    } else if (msg.getMessage() != null) {
                        if (listener != null) {
                            listener.onError(getServerErrMsgToUser(errMsg));
                            return;
                        }
                    }
                }
                if (listener != null) {
                    listener.onError(new BasicMsg(1005, "Neznámá chyba. Zkuste akci opakovat později."));
                }
            }
        });
        downloader.execute();
    }

    /**
     * Delegates directly to postRouteOfInterest, so the reply and the error handling are the same.
     */
    public static void getRouteOverview(RouteOfInterest routeOfInterest, final SimpleApiListener listener) {
        postRouteOfInterest(routeOfInterest, listener);
    }

    /**
     * Posts the given version, with the constant 1 as the second argument of CheckVersionRequest,
     * to check-apk without a token. The reply and the error are passed through as they are.
     */
    public static void checkVersion(int version, final SimpleApiListener listener) {
        CheckVersionRequest request = new CheckVersionRequest(version, 1);
        String requestJson = gson.toJson(request);
        Log.d("API_V2", requestJson);
        HttpAsyncDownloader downloader = new HttpAsyncDownloader(System.getProperty("dopravnisituace.api.url", API_URL) + CHECK_VERSION_URL, requestJson.getBytes());
        downloader.setListener(new HttpAsyncDownloader.HttpDownloadListener() {
            @Override
            public void onDownloadComplet(String json) {
                listener.onResponse(json);
            }

            @Override
            public void onDownloadErr(BasicMsg errMsg) {
                Log.d("CheckVersionErr", errMsg.get_msg());
                if (listener != null) {
                    listener.onError(errMsg);
                }
            }
        });
        downloader.execute();
    }

    /**
     * Signs in and then retries the listing; a sign-in failure is passed on unchanged.
     */
    private static void autorizeAndGetAllRoutes(final SimpleApiListener listener) {
        autorizeUser(new SimpleApiListener() {
            @Override
            public void onResponse(String response) {
                getAllRoutes(listener);
            }

            @Override
            public void onError(BasicMsg errMsg) {
                if (listener != null) {
                    listener.onError(errMsg);
                }
            }
        });
    }

    /**
     * Lists the saved routes from the interests endpoint using the stored token. Only a missing
     * token triggers sign-in; a rejected token reaches the listener like any other error.
     */
    public static void getAllRoutes(final SimpleApiListener listener) {
        String accessToken = PreferenceTool.getInstance().getAccessToken();
        if (accessToken == null || accessToken.isEmpty()) {
            autorizeAndGetAllRoutes(listener);
            return;
        }
        HttpAsyncDownloader downloader = new HttpAsyncDownloader(System.getProperty("dopravnisituace.api.url", API_URL) + GET_ALL_ROUTES_URL, HttpAsyncDownloader.RequestMethodType.GET);
        downloader.addRequestProperty("Authorization", accessToken);
        downloader.addRequestProperty("Content-Type", "application/json");
        downloader.setListener(new HttpAsyncDownloader.HttpDownloadListener() {
            @Override
            public void onDownloadComplet(String json) {
                if (listener != null) {
                    listener.onResponse(json);
                }
            }

            @Override
            public void onDownloadErr(BasicMsg errMsg) {
                if (listener != null) {
                    listener.onError(errMsg);
                }
            }
        });
        downloader.execute();
    }

    /**
     * Callback for traffic fetches. On a cache hit it is called on the caller's thread, and
     * otherwise from the downloader's callback.
     */
    public interface TraficDataApiListener {
        void traficDataAvaliable(TraficResponse data);

        void onError(BasicMsg errMsg);
    }

    /**
     * Callback for requests whose reply is passed on as unparsed JSON.
     */
    public interface SimpleApiListener {
        void onResponse(String response);

        void onError(BasicMsg errMsg);
    }
}
