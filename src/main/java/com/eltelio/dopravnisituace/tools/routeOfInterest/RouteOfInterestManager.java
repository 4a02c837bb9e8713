/*
 * Keeps routes of interest as JSON files in the app's private files directory and caches their
 * headers in memory behind a singleton. init must run before getManager, since getManager only
 * returns the field that init sets, and each init call builds a fresh instance with an empty
 * cache. saveRouteOfInterest writes a full .roi file and a lighter .hroi header file per route id.
 * getAllRoutesOfInterestHeaders lazily reads only the headers, and fillPointToRouteOfInterests
 * later merges the full file into a header when its points are needed. The cached header list also
 * drives alarm planning through getTimeWhenWillBeNextActive and planPlannerReceiver.
 */
package com.eltelio.dopravnisituace.tools.routeOfInterest;

import android.content.Context;

import com.eltelio.dopravnisituace.model.RouteOfInterest;
import com.eltelio.dopravnisituace.utils.FirebaseHelper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class RouteOfInterestManager {

    private final static String ROUTES_DIRS = "routesOfInterest/";
    private final static String FILE_SUFIX = ".roi";
    private final static String HEADER_FILE_SUFIX = ".hroi";

    private Context _context = null;
    private Gson _gson = null;

    private static RouteOfInterestManager sInstance = null;
    private List<RouteOfInterest> _routeOfInterests = null;

    private RouteOfInterestManager() {
    }

    public static void init(Context context) {
        sInstance = new RouteOfInterestManager();
        sInstance._context = context;
        // Gson here writes and reads only fields marked with @Expose, so a field without that
        // annotation is neither saved to nor restored from the files.
        sInstance._gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    }

    public static RouteOfInterestManager getManager() {
        return sInstance;
    }

    /**
     * Only adds to the in-memory list, loading that list from disk first if needed. Nothing is
     * written, so the route outlives the instance only after saveRouteOfInterest.
     */
    public void addRouteOfInterest(RouteOfInterest routeOfInterest) {
        getAllRoutesOfInterestHeaders().add(routeOfInterest);
    }

    /**
     * Returns false if either write throws; in that case the full file may already be written when
     * the header write fails.
     */
    public boolean saveRouteOfInterest(RouteOfInterest routeOfInterest) {
        File routeOfInterestDir = new File(_context.getFilesDir(), ROUTES_DIRS);

        String routeOfInterestFileName = routeOfInterest.getRouteId() + FILE_SUFIX;
        String routeOfInterestHeaderFileName = routeOfInterest.getRouteId() + HEADER_FILE_SUFIX;
        try {
            if (!routeOfInterestDir.exists()) {
                routeOfInterestDir.mkdir();
            }

            // The full object goes to <id>.roi and the object from getHeader goes to <id>.hroi,
            // which is the file type getAllRoutesOfInterestHeaders reads.
            saveToFile(routeOfInterest, routeOfInterestFileName, routeOfInterestDir.getAbsolutePath());

            saveToFile(routeOfInterest.getHeader(), routeOfInterestHeaderFileName, routeOfInterestDir.getAbsolutePath());
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Replaces any existing file and writes Gson's compact JSON encoded in the platform default
     * charset, which the reader also uses.
     */
    private void saveToFile(RouteOfInterest routeOfInterest, String routeOfInterestFileName, String routeOfInterestDirPath) throws Exception {

        File file = new File(routeOfInterestDirPath + "/" + routeOfInterestFileName);
        if (file.exists()) {
            file.delete();
        }
        file.createNewFile();

        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(_gson.toJson(routeOfInterest).getBytes());
            fos.flush();
        }
    }

    /**
     * Linear search of the cached headers; the returned object may still lack its points until
     * fillPointToRouteOfInterests has run on it.
     */
    public RouteOfInterest getRouteOfInterestById(long routeOfInterestId) {
        for (RouteOfInterest ri : getAllRoutesOfInterestHeaders()) {
            if ((ri != null) && (ri.getRouteId() == routeOfInterestId)) {
                return ri;
            }
        }
        return null;
    }

    /**
     * Built once and then reused, so files added or removed on disk by other means are not seen
     * until init creates a new instance. Returns the live list, so callers' adds and removes
     * change the cache.
     */
    public List<RouteOfInterest> getAllRoutesOfInterestHeaders() {
        if(_routeOfInterests == null) {
            File routeOfInterestDir = new File(_context.getFilesDir(), ROUTES_DIRS);

            _routeOfInterests = new ArrayList<RouteOfInterest>();
            if(routeOfInterestDir.exists()) {
                FilenameFilter filter = new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        // Only header files are loaded here; the .roi files with full data are
                        // read on demand.
                        return name.endsWith(HEADER_FILE_SUFIX);
                    }
                };
                File[] files = routeOfInterestDir.listFiles(filter);

                if (files != null) {
                    for (File routeOfInterestFile : files) {
                        // A file that cannot be read or parsed is skipped, and a null parse
                        // result, as Gson gives for an empty file, is not added.
                        try {
                            RouteOfInterest routeOfInterest = getRouteOfInterest(routeOfInterestFile);
                            if(routeOfInterest != null){
                                _routeOfInterests.add(routeOfInterest);
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
        return _routeOfInterests;
    }

    /**
     * Returns null for a null id or when nothing matches. A matching header still marked as just a
     * header gets its full data loaded in place before it is returned.
     */
    public RouteOfInterest findRouteOfInterestByServerId(Long serverId) {
        if (serverId != null) {
            for (RouteOfInterest ri : getAllRoutesOfInterestHeaders()) {
                if (ri.getServerId() != null && ri.getServerId().equals(serverId)) {
                    if (ri.isJustHeader()) {
                        fillPointToRouteOfInterests(ri);
                    }
                    return ri;
                }
            }
        }

        return null;
    }

    /**
     * Lines are joined without separators. This keeps the JSON intact, because Gson without pretty
     * printing writes it on one line and escapes newlines inside strings.
     */
    private RouteOfInterest getRouteOfInterest(File routeOfInterestFile) throws Exception {
        FileInputStream fIn = new FileInputStream(routeOfInterestFile);
        StringBuffer sb = new StringBuffer("");
        InputStreamReader inputStreamReader = new InputStreamReader(fIn);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        String line = bufferedReader.readLine();
        while (line != null) {
            sb.append(line);
            line = bufferedReader.readLine();
        }
        inputStreamReader.close();

        return _gson.fromJson(sb.toString(), RouteOfInterest.class);
    }

    /**
     * Reads <id>.roi and merges it into the given header via fillData. A missing directory,
     * missing file or parse failure leaves the header unchanged and gives the caller no signal.
     */
    public void fillPointToRouteOfInterests(RouteOfInterest headerRouteOfInterest) {
        File routeOfInterestDir = new File(_context.getFilesDir(), ROUTES_DIRS);

        if (routeOfInterestDir.exists()) {
            String routeOfInterestFileName = headerRouteOfInterest.getRouteId() + FILE_SUFIX;
            File routeOfInterestFile = new File(routeOfInterestDir.getAbsolutePath() + "/" + routeOfInterestFileName);
            if (routeOfInterestFile.exists()) {
                try {
                    RouteOfInterest routeOfInterest = getRouteOfInterest(routeOfInterestFile);
                    headerRouteOfInterest.fillData(routeOfInterest);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Deletes both files for the route id and removes the object from the cache. List.remove
     * matches by equals, so the argument should be the cached instance or equal to it.
     */
    public void deleteRouteOfInterest(RouteOfInterest routeOfInterest) {
        File routeOfInterestDir = new File(_context.getFilesDir(), ROUTES_DIRS);

        String routeOfInterestFileName = routeOfInterest.getRouteId() + FILE_SUFIX;
        String routeOfInterestHeaderFileName = routeOfInterest.getRouteId() + HEADER_FILE_SUFIX;
        try {
            if (!routeOfInterestDir.exists()) {
                routeOfInterestDir.mkdir();
            }

            File file = new File(routeOfInterestDir.getAbsolutePath() + "/" + routeOfInterestFileName);
            if (file.exists()) {
                file.delete();
            }
            file = new File(routeOfInterestDir.getAbsolutePath() + "/" + routeOfInterestHeaderFileName);
            if (file.exists()) {
                file.delete();
            }
            _routeOfInterests.remove(routeOfInterest);

        } catch (Exception e) {
            return;
        }
    }

    /**
     * Always cancels the current planner first. A real time (neither -1 nor 1) schedules the
     * planner at that time. A value of 1 reports the start to Firebase, ignoring any failure, and
     * starts repeated asking. A value of -1 leaves everything stopped.
     */
    public void planPlannerReceiver(Context context) {
        long timeWhenWillBeNextActive = getManager().getTimeWhenWillBeNextActive();
        CallPlannerReceiver.stopPlanner(context);
        if (timeWhenWillBeNextActive != -1l && timeWhenWillBeNextActive != 1l) {
            CallPlannerReceiver.startPlanner(context, timeWhenWillBeNextActive);
        } else if (timeWhenWillBeNextActive == 1l) {
            try {
                FirebaseHelper.sendStartRouteOfInterest();
            } catch (Exception ex) {
            }
            RepeatReceiver.startRepeatAsking(context, true);
        }
    }

    /**
     * in millis - 1 means right now, -1 means never
     */
    public long getTimeWhenWillBeNextActive() {
        // Scans all headers: any route reporting 1 returns 1 at once. Otherwise the smallest
        // remaining time wins, routes reporting -1 are ignored, and -1 is returned if no route has
        // a time. Example: times 9000, -1 and 4000 give 4000; adding a route with 1 gives 1.
        long result = -1;
        List<RouteOfInterest> routesOfInterest = getAllRoutesOfInterestHeaders();

        for(RouteOfInterest rI : routesOfInterest) {
            if(rI == null) {
                continue;
            }
            long rItime = rI.getTimeWhenItWillBeActive();
            if (rItime != -1l) {
                if (rItime == 1l) {
                    return 1l;
                } else {
                    if ((result == -1l) || (result > rItime)) {
                        result = rItime;
                    }
                }
            }
        }

        return result;
    }
}
