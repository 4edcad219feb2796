/*
 * Checks ScanInfo's builder, its toString and how its enums travel through Android Parcels, run
 * under Robolectric so that Parcel works in a JVM test. The parcel helpers rewind after writing,
 * so each creator reads from the first written value.
 */
package org.apache.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Parcel;
import android.os.Parcelable;

import com.jallazo.inblue.communication.vehicle.sdk.CustomerInfo;
import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;
import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo.AntennaId;
import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo.ChannelId;
import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo.EngineStatus;
import com.jallazo.inblue.communication.vehicle.sdk.ScanMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanInfoTest {

    /**
     * The builder is reused across builds. Two builds with no setter between them share the same
     * CustomerInfo object, as assertSame checks, and only the channel has a non-null default,
     * CHANNEL_37.
     */
    @Test
    public void builderDefaultsAndByteSetters() {
        ScanInfo.Builder builder = new ScanInfo.Builder();
        ScanInfo empty = builder.build();
        assertEquals(ChannelId.CHANNEL_37, empty.getChannelId());
        assertSame(empty.getCustomerInfo(), builder.build().getCustomerInfo());
        assertNull(empty.getAntennaId());
        assertNull(empty.getMode());
        assertNull(empty.getEngineStatus());

        // Bytes with no matching constant give null for the antenna and the channel but
        // EngineStatus.UNKNOWN for the engine, here 0, 3 and 7.
        ScanInfo unknown = builder.setAntennaId((byte) 0).setChannelId((byte) 3).setEngineStatus((byte) 7).build();
        assertNull(unknown.getAntennaId());
        assertNull(unknown.getChannelId());
        assertEquals(EngineStatus.UNKNOWN, unknown.getEngineStatus());
        // Matching bytes: antenna 2 gives ANTENNA_2, channel 2 gives CHANNEL_39 and engine 1 gives
        // CRANKING.
        ScanInfo known = builder.setAntennaId((byte) 2).setChannelId((byte) 2).setEngineStatus((byte) 1).build();
        assertEquals(AntennaId.ANTENNA_2, known.getAntennaId());
        assertEquals(ChannelId.CHANNEL_39, known.getChannelId());
        assertEquals(EngineStatus.CRANKING, known.getEngineStatus());
    }

    @Test
    public void toStringWritesEveryFieldAndNulls() {
        // With nothing set, flags print their off words (Unlocked, Closed, OFF), numbers print 0
        // and unset enums print null.
        assertEquals("[Version: 0][Antenna ID: null][Channel ID: CHANNEL_37][Mode: null][Resynchro: 0]"
                + "[Lock status: Unlocked][Trunk Ajar status: Closed][Trunk Lock status: Unlocked]"
                + "[Doors Ajar status: Closed][Ignition status: OFF][Custom1 status: OFF][Custom2 status: OFF]"
                + "[Custom3 status: OFF][OEM ID: 0][Customer info: CustomerInfo{}][Engine status: null][Hood ajar: false]",
                new ScanInfo.Builder().setCustomerInfo(new CustomerInfo()).build().toString());
        // Narrow types print signed. Resynchro 40000 as a short is 40000 - 65536 = -25536, and OEM
        // ID 0x90 (144) as a byte is 144 - 256 = -112; a null customer info prints null.
        ScanInfo full = new ScanInfo.Builder().setVersion(ScanInfo.VERSION_PROTOCOL_DAIMLER_INBLUE)
                .setAntennaId(AntennaId.ANTENNA_1).setChannelId(ChannelId.CHANNEL_38).setMode(ScanMode.LOW_POWER)
                .setResynchro((short) 40000).setLockStatus(true).setTrunkAjarStatus(true).setTrunkLockStatus(true)
                .setDoorsAjarStatus(true).setIgnitionStatus(true).setCustomStatus1(true).setCustomStatus2(true)
                .setCustomStatus3(true).setOemId((byte) 0x90).setCustomerInfo(null).setEngineStatus((byte) 2)
                .setHoodAjar(true).build();
        assertEquals("[Version: -125][Antenna ID: ANTENNA_1][Channel ID: CHANNEL_38][Mode: LOW_POWER]"
                + "[Resynchro: -25536][Lock status: Locked][Trunk Ajar status: Opened][Trunk Lock status: Locked]"
                + "[Doors Ajar status: Opened][Ignition status: ON][Custom1 status: ON][Custom2 status: ON]"
                + "[Custom3 status: ON][OEM ID: -112][Customer info: null][Engine status: RUNNING][Hood ajar: true]",
                full.toString());
    }

    /**
     * Writes a bare ordinal so that creators can be fed values no constant writes.
     * setDataPosition(0) rewinds the parcel, or the read would start after the int.
     */
    private static <T> T fromParcel(Parcelable.Creator<T> creator, int ordinal) {
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(ordinal);
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    @Test
    public void enumsTravelByOrdinalInParcels() {
        assertEquals(AntennaId.ANTENNA_2, roundTrip(AntennaId.ANTENNA_2, AntennaId.CREATOR));
        assertEquals(ChannelId.CHANNEL_39, roundTrip(ChannelId.CHANNEL_39, ChannelId.CREATOR));
        assertEquals(EngineStatus.UNKNOWN, roundTrip(EngineStatus.UNKNOWN, EngineStatus.CREATOR));
        assertEquals(ScanMode.LOW_POWER, roundTrip(ScanMode.LOW_POWER, ScanMode.CREATOR));
        // Ordinal 0 gives ANTENNA_1, while unmapped ordinals, -1 included, give null rather than
        // throwing.
        assertEquals(AntennaId.ANTENNA_1, fromParcel(AntennaId.CREATOR, 0));
        assertNull(fromParcel(AntennaId.CREATOR, 2));
        assertNull(fromParcel(ChannelId.CREATOR, -1));
        assertNull(fromParcel(EngineStatus.CREATOR, 4));
        assertNull(fromParcel(ScanMode.CREATOR, 2));
    }
}
