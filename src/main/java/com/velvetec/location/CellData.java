package com.velvetec.location;

import java.util.ArrayList;
import java.util.List;

/**
 * The home network of a GSM phone and the cell towers it sees.
 */
public class CellData {
    private final int mobileCountryCode;
    private final int mobileNetworkCode;
    private final String radioType;
    private final String carrier;
    private final List<CellTower> cellTowers = new ArrayList<>();

    /**
     * @param mcc       mobile country code (Integer.MAX_VALUE when unknown)
     * @param mnc       mobile network code (Integer.MAX_VALUE when unknown)
     * @param radioType e.g. "gsm"
     * @param carrier   the operator name
     */
    public CellData(int mcc, int mnc, String radioType, String carrier) {
        this.mobileCountryCode = mcc;
        this.mobileNetworkCode = mnc;
        this.radioType = radioType;
        this.carrier = carrier;
    }

    /** Adds a tower. */
    public void addCellTower(CellTower tower) {
        cellTowers.add(tower);
    }

    /** @return the towers added */
    public List<CellTower> getCellTowers() {
        return cellTowers;
    }

    /** @return the mobile country code */
    public int getMobileCountryCode() {
        return mobileCountryCode;
    }

    /** @return the mobile network code */
    public int getMobileNetworkCode() {
        return mobileNetworkCode;
    }

    /** @return the radio type */
    public String getRadioType() {
        return radioType;
    }

    /** @return the operator name */
    public String getCarrier() {
        return carrier;
    }
}
