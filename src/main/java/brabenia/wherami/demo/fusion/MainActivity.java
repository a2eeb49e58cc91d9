/*
 * Shows a map and drives a localization engine from one button that toggles between start and
 * stop, using the button's label as the only record of whether the engine is running. The engine
 * reports back through a listener whose callbacks post their work to a main-looper Handler, so
 * toasts and map drawing run on the UI thread. Location results are drawn as blue points through
 * the current map controller. In debug mode each display update also reloads the map for a
 * detected area and marks candidate positions before the results are drawn. onDestroy stops and
 * then destroys the engine.
 */
package brabenia.wherami.demo.fusion;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.galvetro.geomagneticapi.lbsclientcompathnion.CalculationEngine.LocalizationEngine.LocalizationDetectionListener;
import com.galvetro.geomagneticapi.lbsclientcompathnion.CalculationEngine.LocalizationEngine.LocalizationDisplayData;
import com.galvetro.geomagneticapi.lbsclientcompathnion.CalculationEngine.LocalizationEngine.LocalizationEngine;
import com.galvetro.geomagneticapi.lbsclientcompathnion.mapview.MapController;
import com.galvetro.geomagneticapi.lbsclientcompathnion.mapview.MapLayout;
import com.galvetro.geomagneticapi.lbsclientcompathnion.utils.FileManager;
import com.galvetro.geomagneticapi.lbsclientcompathnion.utils.Position;

import java.util.List;

import wherami.oceanterminal.R;

public class MainActivity extends AppCompatActivity {

    /**
     * Created in onCreate, started and stopped only by the button, and destroyed in onDestroy; the
     * listener is registered before any start.
     */
    private LocalizationEngine mLocalizationEngine;

    /**
     * Stays false unless changed here; while false, onDisplay skips the map reload and the yellow
     * and green points and only places result positions.
     */
    private boolean usingDebugMode = false;
    private Button localizationBtn;
    private MapLayout mMapLayout;
    /**
     * Replaced whenever onDisplay reloads the map, so posted runnables read this field at run time
     * instead of keeping a copy.
     */
    private MapController mapController;   //area unit

    /**
     * Bound to the main looper so every listener callback can post its UI work there, whichever
     * thread the engine calls from.
     */
    private Handler handler;

    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_geomagnetic);

        FileManager fileManager = new FileManager(this);
        mLocalizationEngine = new LocalizationEngine(this);
        mLocalizationEngine.addLocalizationDetectionListener(new MyLocalizationDetectionListener());

        handler = new Handler(getMainLooper());
        mMapLayout = (MapLayout)findViewById(R.id.map_layout);  //map_layout.xml
        mapController = mMapLayout.getCurrentMapController();
        localizationBtn = (Button)findViewById(R.id.localization_btn);
        localizationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label is the running state: text equal to the start string means the engine
                // is stopped, so pressing it starts the engine and flips the label.
                if(localizationBtn.getText().equals(getString(R.string.start))) {

                    localizationBtn.setText(getString(R.string.end));
                    mLocalizationEngine.start();
                } else {  //end,Set localizationEngine on stop
                    localizationBtn.setText(getString(R.string.start));
                    mLocalizationEngine.stop();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stop is called whatever the button state, then destroy releases the engine; both run
        // after super.onDestroy.
        mLocalizationEngine.stop();
        mLocalizationEngine.destroy();
    }

    private class MyLocalizationDetectionListener implements LocalizationDetectionListener {

        @Override
        public void onMagPotentialPos(List<Position> list) {
        }

        @Override
        public void onException(final String errorInfo) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, errorInfo, Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void onUpdateLocation(final Position resultPos) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Reads mapController when the runnable runs, so a map reloaded by onDisplay
                    // in between gets the point.
                    mapController.updateLocationResult(resultPos, Color.BLUE);
                }
            });
        }

        @Override
        public void onDisplay(final List<LocalizationDisplayData> allDisplayData) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(usingDebugMode) {
                        // Clears what the previous update drew before the map may be swapped.
                        mapController.clearAllStuff();
                        // Each non-null area id reloads the map and fetches that map's controller,
                        // so with several ids the last one in the list is the map left shown.
                        for(LocalizationDisplayData localizationDisplayData : allDisplayData) {
                            if(localizationDisplayData.detectedAreaId != null) {
                                mMapLayout.reloadMap(localizationDisplayData.detectedAreaId);  //圖片用到的id
                                mapController = mMapLayout.getCurrentMapController();
                            }
                        }

                        // Point passes run after every reload so the points land on the controller
                        // of the final map: magnetic candidates yellow, Wi-Fi candidates green.
                        for(LocalizationDisplayData localizationDisplayData : allDisplayData) {
                            if(localizationDisplayData.magPosList != null) {
                                mapController.addFixedPoints(localizationDisplayData.magPosList, Color.YELLOW);
                            }
                        }
                        for(LocalizationDisplayData localizationDisplayData : allDisplayData) {
                            if(localizationDisplayData.wifiPosList != null) {
                                mapController.addFixedPoints(localizationDisplayData.wifiPosList, Color.GREEN);
                            }
                        }
                        // Drawn only after all points are added.
                        mapController.display();
                    }
                    // Runs in both modes, after any reload, so results always go to the newest
                    // controller.
                    for(LocalizationDisplayData localizationDisplayData : allDisplayData) {
                        if(localizationDisplayData.resultPos != null) {
                            mapController.updateLocationResult(localizationDisplayData.resultPos, Color.BLUE);
                        }
                    }
                }
            });
        }
    }
}
