/*
 * Holds a titled expiry choice with a start time and a unit type, exposing only the start time and
 * a unit label.
 */
package com.velsalin.rolo.ui.support;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;

public class ExpiryDuration {

    private String title;
    private String description;
    private Long startTime;
    private int unitType;

    public ExpiryDuration(String title, String description, long startTime, int unitType) {
        this.title = title;
        this.description = description;
        this.startTime = startTime;
        this.unitType = unitType;
    }

    public Long getStartTime() {
        return startTime;
    }

    /**
     * A unitType of 2 gives the days label; any other value gives months.
     */
    public String getUnitLabel() {
        return unitType == 2 ? ApplicationNekt.getAppContext().getString(R.string.ref_exp_dur_unit_days) : ApplicationNekt.getAppContext().getString(R.string.ref_exp_dur_unit_months);
    }
}
