/*
 * A directions route reduced to its list of legs, which may be null.
 */
package com.eltelio.dopravnisituace.model.googleDirection;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class Route implements Serializable {
    @Expose
    List<Leg> legs;

    public List<Leg> getLegs() {
        return legs;
    }
}
