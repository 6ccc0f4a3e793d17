package com.velsalin.rolo.contacts2;

public class ThrottleGate {
    /**
     * Created eagerly when the class loads, so getInstance() needs no locking.
     */
    private static ThrottleGate instance = new ThrottleGate();

    //hide the constructor for singleton behavior
    private ThrottleGate() {}

    public static ThrottleGate getInstance() {
        return instance;
    }

    public void refresh() {
    }
}
