package com.priralor.android.outlooksyncm;

/**
 * Interface for identification if current device are broken for Samsung devices.
 *
 */
public interface BrokenSamsungDevice {
    public boolean isBrokenSamsungDevice();
}
