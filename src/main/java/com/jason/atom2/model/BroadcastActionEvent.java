/*
 * Carries an action string plus one optional payload shape (a string, a flag, a byte, one or two
 * ints, or an int with a flag) chosen by the constructor used. Fields are assigned only in
 * constructors and have no setters, so an event does not change after it is built; a field its
 * constructor does not set keeps its Java default (null, false or 0).
 */
package com.jason.atom2.model;

/**
 * EventBus message: an action name plus the payload its poster fills in.
 */
public class BroadcastActionEvent {

    /**
     * Receivers cannot tell a payload field that was never set from one set to its default, so
     * they must know from the action which getter carries data.
     */
    private String action;
    private String extra;
    private boolean aBoolean;
    private byte aByte;
    private int anInt1;
    private int anInt2;

    public BroadcastActionEvent(String action) {
        this.action = action;
    }

    public BroadcastActionEvent(String action, boolean aBoolean) {
        this.action = action;
        this.aBoolean = aBoolean;
    }

    public BroadcastActionEvent(String action, String extra) {
        this.action = action;
        this.extra = extra;
    }

    /**
     * Key codes and alerts are read with getaByte(); the value is also kept as anInt1.
     */
    public BroadcastActionEvent(String action, byte aByte) {
        this.action = action;
        this.aByte = aByte;
        // The byte widens with its sign, so (byte) 0xF0 gives anInt1 = -16, not 240; mask with
        // 0xFF for an unsigned value.
        this.anInt1 = aByte;
    }

    public BroadcastActionEvent(String action, int anInt1) {
        this.action = action;
        this.anInt1 = anInt1;
    }

    public BroadcastActionEvent(String action, int anInt1, int anInt2) {
        this.action = action;
        this.anInt1 = anInt1;
        this.anInt2 = anInt2;
    }

    /**
     * Follow-mode push: the mode lands in anInt1, the query flag in aBoolean.
     */
    public BroadcastActionEvent(String action, int anInt1, boolean aBoolean) {
        this.action = action;
        this.anInt1 = anInt1;
        this.aBoolean = aBoolean;
    }

    public String getAction() {
        return action;
    }

    public String getExtra() {
        return extra;
    }

    public boolean isaBoolean() {
        return aBoolean;
    }

    public byte getaByte() {
        return aByte;
    }

    public int getAnInt1() {
        return anInt1;
    }

    public int getAnInt2() {
        return anInt2;
    }

    @Override
    public String toString() {
        // A null extra prints as extra='null', the same text a literal "null" string would give.
        return "BroadcastActionEvent{" +
                "action='" + action + '\'' +
                ", extra='" + extra + '\'' +
                ", aBoolean=" + aBoolean +
                ", aByte=" + aByte +
                ", anInt1=" + anInt1 +
                ", anInt2=" + anInt2 +
                '}';
    }
}
