/*
 * Mutable pair of a network SSID and its signal strength, held in public fields.
 */
package com.ralrilor.bean;

public class WifiItem
{
    public String SSID;
    public int RSSI;
}
