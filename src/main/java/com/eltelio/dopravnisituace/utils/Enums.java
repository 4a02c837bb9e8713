/*
 * Holds two enums. AppMode lists All, the D-numbered modes, JizniSpojka and Custom, each with a
 * text id, a local id and an API id. TraficEventType maps an event-type text from JSON to a
 * constant that carries an icon drawable, a name string resource and a z-index, which
 * getZIndexLevel groups into four levels.
 */
package com.eltelio.dopravnisituace.utils;

import com.eltelio.dopravnisituace.App;
import com.eltelio.dopravnisituace.R;

public class Enums {

    /**
     * id runs 0 to 19 in declaration order, while apiId follows its own order; every apiId is
     * distinct, and Custom alone has -1.
     */
    public enum AppMode {
        All("all", 0, 0),
        D0("D0", 1, 5),
        D1("D1", 2, 6),
        D2("D2", 3, 7),
        D3("D3", 4, 1),
        D4("D4", 5, 8),
        D5("D5", 6, 2),
        D6("D6", 7, 9),
        D7("D7", 8, 10),
        D8("D8", 9, 3),
        D10("D10", 10, 11),
        D11("D11", 11, 4),
        D35("D35", 12, 12),
        D46("D46", 13, 13),
        D48("D48", 14, 14),
        D52("D52", 15, 15),
        D55("D55", 16, 18),
        D56("D56", 17, 17),
        JizniSpojka("JS", 18, 45),
        Custom("Vlastni", 19, -1);


        String _textId;
        int _id;
        int _apiId;

        AppMode(String textId, int id, int apiId) {
            _textId = textId;
            _id = id;
            _apiId = apiId;
        }

        public String getTextId() {
            return _textId;
        }

        public int getId() {
            return _id;
        }

        public int getApiId() {
            return _apiId;
        }

        /**
         * True for every D mode and for JizniSpojka; false only for All and Custom.
         */
        public boolean isHighwayMode() {
            return (this != All && this != Custom);
        }

        /**
         * All and JizniSpojka use localized strings from the app context, so App.getContext() must
         * be available. Custom returns fixed text, and every D mode returns its textId, e.g. D8
         * prints as "D8".
         */
        @Override
        public String toString() {

            if (this == All)
                return App.getContext().getString(R.string.all_republic);

            if (this == AppMode.JizniSpojka)
                return App.getContext().getString(R.string.jizni_spojka);

            if (this == Custom)
                return "Vlastni trasa zájmu";

            return _textId;
        }
    }

    /**
     * The third argument is the z-index; constants are declared from the highest, TraficSituation
     * at 50, down to the lowest, PavedRoadEdge at 8.
     */
    public static enum TraficEventType {
        TraficSituation(R.drawable.ic_trafic_situation, R.string.trafic_situation, 50),
        Closure(R.drawable.ic_closure, R.string.closure, 49),
        Semaphore(R.drawable.ic_semaphore, R.string.semaphore, 45),
        ObstacleOnRoad(R.drawable.ic_obstacle_on_road, R.string.obstacle_on_road, 44),
        TraficLaneClosed(R.drawable.ic_trafic_lane_closed, R.string.trafic_lane_closed, 40),
        TraficToOpositeDirection(R.drawable.ic_trafic_to_oposite_direction, R.string.trafic_to_opposite_direction, 39),
        OtherDanger(R.drawable.ic_other_danger, R.string.other_danger, 30),
        Action(R.drawable.ic_action, R.string.action, 29),
        OverloadCargo(R.drawable.ic_overload_cargo, R.string.overloaded_cargo, 28),
        HighwayExitClosed(R.drawable.ic_highway_exit_closed, R.string.highway_exit_closed, 26),
        Sledding(R.drawable.ic_sledding, R.string.sledding, 25),
        SlipperyRoad(R.drawable.ic_slippery_road, R.string.slippery_road, 24),
        Fog(R.drawable.ic_fog, R.string.fog, 23),
        Wind(R.drawable.ic_wind, R.string.wind, 22),
        ParkingClosed(R.drawable.ic_parking_closed, R.string.parking_closed, 21),
        BrokenVehicle(R.drawable.ic_broken_vehicle, R.string.broken_vehicle, 10),
        MaintenanceCar(R.drawable.ic_maintenance_car, R.string.maintenance_car, 9),
        PavedRoadEdge(R.drawable.ic_paved_road_edge, R.string.paved_road_edge, 8);

        int _nameResourceId;
        int _imgResourceID;
        int _zIndex;

        /**
         * Parameter order is image, name, z-index, while the fields are declared name, image,
         * z-index; constants must pass values in the parameter order.
         */
        TraficEventType(int imgResourceId, int nameResourceId, int zIndex) {
            _nameResourceId = nameResourceId;
            _imgResourceID = imgResourceId;
            _zIndex = zIndex;
        }


        public int getImgResourceID() {
            return _imgResourceID;
        }

        public int getZIndex() {
            return _zIndex;
        }

        /**
         * Buckets the z-index with strict comparisons: above 40 gives 4, above 30 gives 3, above
         * 20 gives 2, else 1. For example, TraficLaneClosed at 40 is not above 40, so it gets 3,
         * and BrokenVehicle at 10 gets 1.
         */
        public int getZIndexLevel() {
            if (getZIndex() > 40)
                return 4;

            if (getZIndex() > 30)
                return 3;

            if (getZIndex() > 20)
                return 2;

            return 1;
        }


        public int getNameResourceId() {
            return _nameResourceId;
        }

        /**
         * Matches by exact, case-sensitive equals against one label for each of the 18 constants.
         * Null or any unmatched text, including a difference only in case or spacing, falls back
         * to OtherDanger, so the result is never null.
         */
        static public TraficEventType getTraficEventType(String jsonText) {
            if (jsonText == null)
                return OtherDanger;


            if (jsonText.equals("Dopravní situace")) {
                return TraficSituation;
            } else if (jsonText.equals("Uzavírky")) {
                return Closure;
            } else if (jsonText.equals("Provoz do protisměru")) {
                return TraficToOpositeDirection;
            } else if (jsonText.equals("Pruh uzavřen")) {
                return TraficLaneClosed;
            } else if (jsonText.equals("Nadměrný náklad")) {
                return OverloadCargo;
            } else if (jsonText.equals("Jiné nebezpečí")) {
                return OtherDanger;
            } else if (jsonText.equals("Akce")) {
                return Action;
            } else if (jsonText.equals("Sjízdnost")) {
                return Sledding;
            } else if (jsonText.equals("Kluzká vozovka")) {
                return SlipperyRoad;
            } else if (jsonText.equals("Mlha")) {
                return Fog;
            } else if (jsonText.equals("Vítr")) {
                return Wind;
            } else if (jsonText.equals("Porouchané vozidlo")) {
                return BrokenVehicle;
            } else if (jsonText.equals("Vůz údržby")) {
                return MaintenanceCar;
            } else if (jsonText.equals("Zpevněná krajnice")) {
                return PavedRoadEdge;
            } else if (jsonText.equals("Pozor, předmět na vozovce")) {
                return ObstacleOnRoad;
            } else if (jsonText.equals("Provizorní světelná signalizace")) {
                return Semaphore;
            } else if (jsonText.equals("Obsazené parkoviště")) {
                return ParkingClosed;
            } else if (jsonText.equals("Uzavřený výjezd z dálnice")) {
                return HighwayExitClosed;
            }


            return OtherDanger;
        }

    }
}
