/*
 * Carries the outcome a command reports to its caller: a status message with its display colour,
 * the lock position and an optional lock version. Handlers create it inside the package and fill
 * it through setters. Fields that are never set stay null, UNKNOWN and cyan.
 */
package com.jallebex.bluetoothcontroller.KeyCommand;

import android.graphics.Color;

public class KeyCommandResponse {

    /**
     * Both getValueOf lookups return UNKNOWN for anything unmatched instead of throwing.
     */
    public enum eLockPosition {
        UNKNOWN(0),
        LOCKED(1),
        UNLOCKED(2);

        private final int value;

        eLockPosition(int value) {
            this.value = value;
        }
        public int getValue() {
            return this.value;
        }

        static public int size() {
            return eLockPosition.values().length;
        }

        static public eLockPosition getValueOf(String name){
            for (eLockPosition position: values()) {
                if(position.name().equals(name)){
                    return position;
                }
            }
            return UNKNOWN;
        }

        static public eLockPosition getValueOf(int value){
            for (eLockPosition position: values()) {
                if(position.getValue() == value){
                    return position;
                }
            }
            return UNKNOWN;
        }

    }

    private String lockVersion = null;
    private eLockPosition lockPosition = eLockPosition.UNKNOWN;
    private String statusMessage = null;
    /**
     * Stays cyan when setResponseMessage is never called, as when a handler's switch matches no
     * case.
     */
    private int statusColor = Color.CYAN;

    KeyCommandResponse() {
        lockVersion = null;
    }

    public eLockPosition getLockPosition() {
        return lockPosition;
    }
    public void setLockPosition(final eLockPosition lockPosition) {
        this.lockPosition = lockPosition;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public int getStatusColor() {
        return statusColor;
    }

    /**
     * Message and colour are always set together, so neither changes without the other.
     */
    public void setResponseMessage(String message , int color) {
        this.statusMessage = message;
        this.statusColor = color;
    }

    public void setLockVersion(String version) {
        lockVersion = version;
    }
    public String getLockVersion() {
        return lockVersion;
    }
}
