/*
 * Holds the current theme id in one eagerly created shared instance; the id is 11 until setThemeId
 * changes it.
 */
package com.velsalin.rolo.themes;

public class ThemeSelection {

    private static ThemeSelection instance = new ThemeSelection();
    private int themeId = 11;

    public static ThemeSelection getInstance() {
        return instance;
    }

    public void setThemeId(int id) {
        this.themeId = id;
    }

    public int getThemeId() {
        return themeId;
    }
}
