package us.renlavex.tasker.models.hue;

/**
 * The state of a Hue light, as Alexa sends it in a PUT body and as lights report it. A body
 * without "on" (for example only a brightness) does not read as off: isOn() is then true.
 */
public class DeviceState {
    private Boolean on;
    /**
     * Unset primitives stay 0, so a missing bri cannot be told apart from 0. on, by contrast, can
     * be null.
     */
    private int bri;
    private int hue;
    private int sat;
    private int ct;
    private String effect;
    private String alert;
    private String colormode;
    private Boolean reachable;

    public DeviceState() { }

    public boolean isOn() {
        return on == null || on;
    }

    public void setOn(Boolean on) {
        this.on = on;
    }

    public int getBri() {
        return bri;
    }

    /** The brightness as a percentage of 255, rounded: the %bri_percent Tasker variable. */
    public long getBriPercent() {
        // Uses 255 as full scale, so 254 gives 100 (99.6 rounded) and 128 gives 50.
        return Math.round((bri / 255.0) * 100);
    }

    public void setBri(int bri) {
        this.bri = bri;
    }

    public int getHue() {
        return hue;
    }

    public int getSat() {
        return sat;
    }

    public int getCt() {
        return ct;
    }

    public String getEffect() {
        return effect;
    }

    public String getAlert() {
        return alert;
    }

    public String getColormode() {
        return colormode;
    }

    public void setReachable(Boolean reachable) {
        this.reachable = reachable;
    }
}
