/*
 * Single-value enum of USB driver choices, with Auto the only option.
 */
package pl.pw.btool.config;

/**
 * USB-serial driver choice stored under USB_DRIVER_TYPE_ID. Auto: pick the driver from the
 * attached device.
 */
public enum UsbDriverType {
    Auto
}
