/*
 * Screen that shows the highway information text for the mode last selected in preferences. init
 * first looks for already loaded data. If that data is a HighwayResponse, its text is shown at
 * once; otherwise a fetch starts and this activity, as listener, fills the view or shows an error
 * when the result arrives. The error texts are fixed Czech strings.
 */
package com.eltelio.dopravnisituace;

import android.os.Bundle;
import android.widget.TextView;

import com.eltelio.dopravnisituace.api.TraficDataApi;
import com.eltelio.dopravnisituace.dto.HighwayResponse;
import com.eltelio.dopravnisituace.dto.TraficResponse;
import com.eltelio.dopravnisituace.tools.BasicMsg;
import com.eltelio.dopravnisituace.tools.PreferenceTool;
import com.eltelio.dopravnisituace.utils.Enums;

public class HighwayInfoActivity extends BaseActivity implements TraficDataApi.TraficDataApiListener {

    TextView tvHightwayInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateTheme();
        setContentView(R.layout.activity_highway_info);
        initToolbar(R.id.toolbar, true);
        Enums.AppMode lastMode = PreferenceTool.getInstance().getLastSelectedMode();
        // Title is the highway_info string, a space, then the mode enum's toString.
        _toolbar.setTitle(getString(R.string.highway_info) + " " + lastMode.toString());
        init();
    }

    private void init() {

        // Looked up before any data path, so both the cached branch and the later callback can
        // write to it.
        tvHightwayInfo = findViewById(R.id.tvHightwayInfo);

        // Data that is missing or of another response type counts as not loaded and triggers the
        // fetch below.
        TraficResponse data = TraficDataApi.getLoadedData(PreferenceTool.getInstance().getLastSelectedMode(), null);
        if (data != null && data instanceof HighwayResponse) {
            HighwayResponse highwayResponse = (HighwayResponse) data;
            tvHightwayInfo.setText( highwayResponse.getInfo() );

        } else {
            TraficDataApi.getTraficData(false, PreferenceTool.getInstance().getLastSelectedMode(), this);
        }
    }

    @Override
    public void traficDataAvaliable(TraficResponse data) {

        // A null result or a non-highway response shows an error dialog instead of leaving the
        // text empty.
        if (data != null && data instanceof HighwayResponse) {
            HighwayResponse highwayResponse = (HighwayResponse) data;
            tvHightwayInfo.setText( highwayResponse.getInfo() );
        } else {
            showErrMsg("Chyba", "Žádné data k zobrazení");
        }
    }

    @Override
    public void onError(BasicMsg msg) {
        showErrMsg("Chyba", msg.get_msg());
    }
}
