/*
 * Maps the kernel32 GetSystemPowerStatus call through JNA and turns the raw structure it fills
 * into readable strings and values. Callers pass a SYSTEM_POWER_STATUS to
 * INSTANCE.GetSystemPowerStatus and then read the result through its getters. Java bytes are
 * signed, so the native 255 marker reads as -1 and 128 reads as -0x80; that is why the getters
 * test for those values.
 */
package lorlaRia;

import com.sun.jna.Native;
import com.sun.jna.Structure;
import com.sun.jna.win32.StdCallLibrary;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public interface PowerSourceWindows extends StdCallLibrary {
    PowerSourceWindows INSTANCE = Native.load("Kernel32", PowerSourceWindows.class);

    void GetSystemPowerStatus(SYSTEM_POWER_STATUS result);

    public static class SYSTEM_POWER_STATUS extends Structure {
        public byte ACLineStatus;
        public byte BatteryFlag;
        public byte BatteryLifePercent;
        public byte Reserved1;
        public int BatteryLifeTime;
        public int BatteryFullLifeTime;

        /**
         * The listed order must match the native field layout, or JNA reads each value from the
         * wrong offset.
         */
        @Override
        protected List<String> getFieldOrder(){
            ArrayList<String> fields = new ArrayList<>();
            fields.add("ACLineStatus");
            fields.add("BatteryFlag");
            fields.add("BatteryLifePercent");
            fields.add("Reserved1");
            fields.add("BatteryLifeTime");
            fields.add("BatteryFullLifeTime");
            return fields;
        }

        public String getACLineStatusString() {
            // Only 0 maps to battery. A value of 1, and any other value including -1, reports ac.
            switch (ACLineStatus) {
                case(0x00) :
                    return "battery";
                case(0x01) :
                    return "ac";
                default:
                    return "ac";
            }
        }

        public String getBatteryFlagString() {
            // The value -1 has every bit set, so it is excluded before the charging bit 0x08 is
            // tested. Charging takes priority over the other bits, e.g. 0x09 gives Charging. Any
            // other combined value, such as 0x03, falls through to Unknown.
            if (BatteryFlag != -1 && (BatteryFlag & 0x08) != 0) {
                return "Charging";
            }
            switch (BatteryFlag) {
                case(0x01) :
                    return "High, more than 66 percent";
                case(0x02) :
                    return "Low, less than 33 percent";
                case(0x04) :
                    return "Critical, less than five percent";
                case(-0x80) :
                    return "No system battery";
                default:
                    return "Unknown";
            }
        }

        public String getChargeState() {
            // The percent is a fraction, so only a full 100 (1.0) counts as charged. A reading of
            // 99 gives 0.99, and the result then depends on the AC line status.
            if (getBatteryLifePercent() >= 1) {
                return "charged";
            } else if (Objects.equals(getACLineStatusString(), "ac")) {
                return "charging";
            } else {
                return "notCharging";
            }
        }

        public Boolean getHasBattery() {
            return BatteryFlag != -0x80;
        }

        public Float getBatteryLifePercent() {
            // Returns a fraction, e.g. 57 becomes 0.57, while -1 is kept as -1.
            return (BatteryLifePercent == -1) ? -1f : BatteryLifePercent / 100f;
        }

        public String getBatteryLifeTime() {
            return (BatteryLifeTime == -1) ? "Unknown" : BatteryLifeTime + " seconds";
        }

        public String getBatteryFullLifeTime() {
            return (BatteryFullLifeTime == -1) ? "Unknown" : BatteryFullLifeTime + " seconds";
        }

        public String toString() {
            return "ACLineStatus: " + this.getACLineStatusString() + "\n" +
                    "Battery Flag: " + this.getBatteryFlagString() + "\n" +
                    "Battery Life: " + this.getBatteryLifePercent() + "\n" +
                    "Battery Left: " + this.getBatteryLifeTime() + "\n" +
                    "Battery Full: " + this.getBatteryFullLifeTime() + "\n";
        }
    }
}
