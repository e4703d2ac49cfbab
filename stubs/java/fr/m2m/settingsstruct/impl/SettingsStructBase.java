/*
 * Stand-in for the settings structure library (fr.m2m.settingsstruct), which is not here: the
 * device-level description of the salvoes that the PRF calculator reads.
 */
package fr.m2m.settingsstruct.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * The salvoes of a device's settings.
 */
public class SettingsStructBase {
    private final List<SalvoStructBase> salvoes = new ArrayList<>();

    public void addSalvo(SalvoStructBase salvo) {
        salvoes.add(salvo);
    }

    public int getSalvoCount() {
        return salvoes.size();
    }

    public SalvoStructBase getSalvo(int index) {
        return salvoes.get(index);
    }
}
