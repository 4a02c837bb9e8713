/*
 * Screen that shows the route of the highway for the last selected mode: route points in a
 * ChainedTextList and a text description. It reuses already loaded data when it is a
 * HighwayResponse, and otherwise starts a fetch with itself as the listener. showDataFor is the
 * only path that fills the views, so the cached and fetched data look the same. API errors open an
 * alert.
 */
package com.eltelio.dopravnisituace;

import android.os.Bundle;
import android.widget.TextView;

import com.eltelio.dopravnisituace.api.TraficDataApi;
import com.eltelio.dopravnisituace.dto.HighwayResponse;
import com.eltelio.dopravnisituace.dto.RoutePoint;
import com.eltelio.dopravnisituace.dto.TraficResponse;
import com.eltelio.dopravnisituace.tools.BasicMsg;
import com.eltelio.dopravnisituace.tools.PreferenceTool;
import com.eltelio.dopravnisituace.ui.ChainedTextList;
import com.eltelio.dopravnisituace.utils.Enums;

import java.util.ArrayList;

public class HighwayRouteActivity extends BaseActivity implements TraficDataApi.TraficDataApiListener {

    ChainedTextList chainedTextList = null;
    TextView tvRouteDescription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateTheme();
        setContentView(R.layout.activity_highway_route);
        initToolbar(R.id.toolbar, true);
        Enums.AppMode lastMode = PreferenceTool.getInstance().getLastSelectedMode();
        _toolbar.setTitle(getString(R.string.highway_route) + " " + lastMode.toString());

        // Both views are found before init, because init may call showDataFor straight away with
        // cached data.
        chainedTextList = findViewById(R.id.chainedTextList);
        tvRouteDescription = findViewById(R.id.tvRouteDescription);
        init();
    }

    private void init() {

        // Data that is missing or not a HighwayResponse falls through to a network fetch; the
        // result comes back in traficDataAvaliable.
        TraficResponse data = TraficDataApi.getLoadedData(PreferenceTool.getInstance().getLastSelectedMode(), null);
        if (data != null && data instanceof HighwayResponse) {
            HighwayResponse highwayResponse = (HighwayResponse) data;
            showDataFor(highwayResponse);
        } else {
            TraficDataApi.getTraficData(false, PreferenceTool.getInstance().getLastSelectedMode(), this);
        }

    }

    /**
     * Fills the views with eight fixed sample points and a fixed description. In each point the
     * first number matches the previous point's third argument (0 to 3, 3 to 10, up to 23 to 26),
     * so the segments join end to end.
     */
    private void testChainedView() {

        java.util.List<RoutePoint> list = new ArrayList<>();
        list.add(new RoutePoint(0.0f, "Jesenice – přibližně v místě staré silnice II/105", 3.f,
                "Vestec", true));
        list.add(new RoutePoint(3.0f, "Vestec", 10.0f, "", false));
        list.add(new RoutePoint(10.f, "", 15.0f, "Lochkov", false));
        list.add(new RoutePoint(15.0f, "Lochkov", 16.0f, "Slivenec", true));
        list.add(new RoutePoint(16.0f, "Slivenec", 19.0f, "Ořech", false));
        list.add(new RoutePoint(19.0f, "Ořech", 21.0f, "Jinočany", false));
        list.add(new RoutePoint(21.0f, "Jinočany", 23.0f, "Třebonice", false));
        list.add(new RoutePoint(23.0f, "Třebonice", 26.0f, "", true));

        chainedTextList.setTextList(list);

        tvRouteDescription.setText("Jesenice --> Ruzyně --> Satalice --> Běchovice --> Modletice --> Jesenice\n" +
                "Celkové délka 82 km (38 km v provozu, 44 km v přípravě)");
    }

    @Override
    public void traficDataAvaliable(TraficResponse data) {

        // Results that are null or of another type are ignored without a message, so the views
        // keep whatever they showed before.
        if (data instanceof HighwayResponse) {
            HighwayResponse highwayResponse = (HighwayResponse) data;
            showDataFor(highwayResponse);
        }

    }

    private void showDataFor(HighwayResponse highwayResponse) {
        chainedTextList.setTextList(highwayResponse.getRouteDescription().getRoutePoints());
        // Turns the HTML arrow entity into a plain character, because the TextView shows the text
        // literally; "A&rarr;B" becomes "A>B".
        String text=highwayResponse.getRouteDescription().getDescription().replace("&rarr;",">");
        tvRouteDescription.setText(text);
    }

    @Override
    public void onError(BasicMsg msg) {
        // Shows the API's message under a fixed Czech title.
        showErrMsg("Chyba", msg.get_msg());
    }
}
