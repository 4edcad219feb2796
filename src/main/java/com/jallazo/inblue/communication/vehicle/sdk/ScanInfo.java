package com.jallazo.inblue.communication.vehicle.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class representing the scan configuration and status notified by the Smart key.
 */
public final class ScanInfo {

  /** Standard protocol version 1. */
  public static final byte VERSION_PROTOCOL_STD_INBLUE_V1 = 0x01;
  /** Standard protocol version 2. */
  public static final byte VERSION_PROTOCOL_STD_INBLUE_V2 = 0x02;
  /** Standard protocol version 3. */
  public static final byte VERSION_PROTOCOL_STD_INBLUE_V3 = 0x03;
  /** Standard protocol version 4. */
  public static final byte VERSION_PROTOCOL_STD_INBLUE_V4 = 0x04;
  /** OEM-specific protocol variant. */
  public static final byte VERSION_PROTOCOL_DAIMLER_INBLUE = (byte) 0x83;

  private static final String LOG_TAG = "IBL/ScanInfo";

  private final byte version;
  private final AntennaId antennaId;
  private final ChannelId channelId;
  private final ScanMode mode;
  private final short resynchro;
  private final boolean locked;
  private final boolean trunkOpened;
  private final boolean trunkLocked;
  private final boolean anyDoorOpened;
  private final boolean ignitionOn;
  private final boolean customStatus1Enabled;
  private final boolean customStatus2Enabled;
  private final boolean customStatus3Enabled;
  private final byte oemId;
  private final CustomerInfo customerInfo;
  private final EngineStatus engineStatus;
  private final boolean hoodAjar;

  /**
   * Fields are read once, at build time. Later Builder calls do not affect this instance, but
   * customerInfo is shared by reference.
   */
  private ScanInfo(Builder builder) {
    version = builder.version;
    antennaId = builder.antennaId;
    channelId = builder.channelId;
    mode = builder.mode;
    resynchro = builder.resynchro;
    locked = builder.locked;
    trunkOpened = builder.trunkOpened;
    trunkLocked = builder.trunkLocked;
    anyDoorOpened = builder.anyDoorOpened;
    ignitionOn = builder.ignitionOn;
    customStatus1Enabled = builder.customStatus1;
    customStatus2Enabled = builder.customStatus2;
    customStatus3Enabled = builder.customStatus3;
    oemId = builder.oemId;
    customerInfo = builder.customerInfo;
    engineStatus = builder.engineStatus;
    hoodAjar = builder.hoodAjar;
  }

  /**
   * Get the antenna Id of the Smart key.
   *
   * @return AntennaId
   */
  public AntennaId getAntennaId() {
    return antennaId;
  }

  /**
   * Get the channel Id of the Smart key.
   *
   * @return ChannelId
   */
  public ChannelId getChannelId() {
    return channelId;
  }

  /**
   * Get the customer information of the Smart key.
   *
   * <p>See {@link CustomerInfo}.
   *
   * @return CustomerInfo
   */
  public CustomerInfo getCustomerInfo() {
    return customerInfo;
  }

  /**
   * Get the engine status.
   *
   * @return EngineStatus
   */
  public EngineStatus getEngineStatus() {
    return engineStatus;
  }

  /**
   * Get the scanning mode of the Smart key.
   *
   * @return ScanMode
   */
  public ScanMode getMode() {
    return mode;
  }

  /**
   * Getter for oemId.
   * @return object oemId
   */
  public byte getOemId() {
    return oemId;
  }

  /**
   * Get the re-synchronization counter of the Smart key.
   *
   * @return re-synchronization counter
   */
  public short getResynchro() {
    return resynchro;
  }

  /**
   * Get the scan version.
   *
   * @return version
   * @see #VERSION_PROTOCOL_DAIMLER_INBLUE
   * @see #VERSION_PROTOCOL_STD_INBLUE_V1
   */
  public byte getVersion() {
    return version;
  }

  /**
   * Indicates whether any door is ajar.
   * @return true if any door is ajar, else false
   */
  public boolean isAnyDoorOpened() {
    return anyDoorOpened;
  }

  /**
   * Indicates the state of the custom status 1.
   * @return true if custom status is enabled, otherwise returns false
   */
  public boolean isCustomStatus1Enabled() {
    return customStatus1Enabled;
  }

  /**
   * Indicates the state of the custom status 2.
   * @return true if custom status is enabled, otherwise returns false
   */
  public boolean isCustomStatus2Enabled() {
    return customStatus2Enabled;
  }

  /**
   * Indicates the state of the custom status 3.
   * @return true if custom status is enabled, otherwise returns false
   */
  public boolean isCustomStatus3Enabled() {
    return customStatus3Enabled;
  }

  /**
   * Indicates whether hood is ajar.
   * @return true if hood is ajar else false
   */
  public boolean isHoodAjar() {
    return hoodAjar;
  }

  /**
   * Indicates the ignition status of the vehicle.
   * @return true if ignition is on else false
   */
  public boolean isIgnitionON() {
    return ignitionOn;
  }

  /**
   * Indicates whether doors are locked or not.
   * @return true if door are locked, else false
   */
  public boolean isLocked() {
    return locked;
  }

  /**
   * Indicates whether the trunk is locked.
   * @return true if trunk is locked, otherwise false
   */
  public boolean isTrunkLocked() {
    return trunkLocked;
  }

  /**
   * Indicates whether trunk is open.
   * @return true if trunk is open else false
   */
  public boolean isTrunkOpened() {
    return trunkOpened;
  }

  @Override
  public String toString() {
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append("[Version: ");
    // A byte prints as a signed decimal. Version 0x83 appears as -125, and oemId behaves the same
    // way.
    stringBuilder.append(version);
    stringBuilder.append("]");
    stringBuilder.append("[Antenna ID: ");
    // name() would throw on a null enum, so null is written out explicitly. A byte-based setter
    // can leave antennaId or channelId null.
    stringBuilder.append(antennaId == null ? "null" : antennaId.name());
    stringBuilder.append("]");
    stringBuilder.append("[Channel ID: ");
    stringBuilder.append(channelId == null ? "null" : channelId.name());
    stringBuilder.append("]");
    stringBuilder.append("[Mode: ");
    // String.valueOf prints "null" for an unset mode instead of throwing.
    stringBuilder.append(String.valueOf(mode));
    stringBuilder.append("]");
    stringBuilder.append("[Resynchro: ");
    // resynchro is a signed short, so counts above 32767 print as negative.
    stringBuilder.append(resynchro);
    stringBuilder.append("]");
    stringBuilder.append("[Lock status: ");
    stringBuilder.append(locked ? "Locked" : "Unlocked");
    stringBuilder.append("]");
    stringBuilder.append("[Trunk Ajar status: ");
    stringBuilder.append(trunkOpened ? "Opened" : "Closed");
    stringBuilder.append("]");
    stringBuilder.append("[Trunk Lock status: ");
    stringBuilder.append(trunkLocked ? "Locked" : "Unlocked");
    stringBuilder.append("]");
    stringBuilder.append("[Doors Ajar status: ");
    stringBuilder.append(anyDoorOpened ? "Opened" : "Closed");
    stringBuilder.append("]");
    stringBuilder.append("[Ignition status: ");
    stringBuilder.append(ignitionOn ? "ON" : "OFF");
    stringBuilder.append("]");
    stringBuilder.append("[Custom1 status: ");
    stringBuilder.append(customStatus1Enabled ? "ON" : "OFF");
    stringBuilder.append("]");
    stringBuilder.append("[Custom2 status: ");
    stringBuilder.append(customStatus2Enabled ? "ON" : "OFF");
    stringBuilder.append("]");
    stringBuilder.append("[Custom3 status: ");
    stringBuilder.append(customStatus3Enabled ? "ON" : "OFF");
    stringBuilder.append("]");
    stringBuilder.append("[OEM ID: ");
    stringBuilder.append(oemId);
    stringBuilder.append("]");
    stringBuilder.append("[Customer info: ");
    // append(Object) prints "null" when no value was set, and otherwise uses the object's own
    // toString().
    stringBuilder.append(customerInfo);
    stringBuilder.append("]");
    stringBuilder.append("[Engine status: ");
    stringBuilder.append(engineStatus);
    stringBuilder.append("]");
    stringBuilder.append("[Hood ajar: ");
    stringBuilder.append(hoodAjar);
    stringBuilder.append("]");

    return stringBuilder.toString();
  }

  /**
   * An Id representing one of the Smart Key antennas.
   */
  public enum AntennaId implements Parcelable {
    /**
     * The declaration order is the parcel format, because writeToParcel stores ordinal(). New
     * constants belong at the end.
     */
    ANTENNA_1((byte) 0x01),
    ANTENNA_2((byte) 0x02);

    /**
     * Creates instances from a Parcel holding the ordinal.
     */
    public static final Parcelable.Creator<AntennaId> CREATOR =
        new Parcelable.Creator<AntennaId>() {
          @Override
          public AntennaId createFromParcel(Parcel in) {
            // An ordinal outside 0..1 yields null rather than an exception, so a parcel can hand
            // callers a null AntennaId.
            return fromOrdinal(in.readInt());
          }

          @Override
          public AntennaId[] newArray(int size) {
            return new AntennaId[size];
          }
        };

    private byte code;

    AntennaId(byte code) {
      this.code = code;
    }

    static AntennaId fromOrdinal(int ordinal) {
      if (ordinal >= 0 && ordinal < AntennaId.values().length) {
        return AntennaId.values()[ordinal];
      }
      return null;
    }

    /**
     * Codes here are ordinal plus one, so fromByte and fromOrdinal are not interchangeable. Any
     * byte other than 0x01 or 0x02, including 0x00, maps to null.
     */
    public static AntennaId fromByte(byte id) {
      switch (id) {
        case 0x01:
          return ANTENNA_1;

        case 0x02:
          return ANTENNA_2;

        default:
          return null;
      }
    }

    @Override
    public int describeContents() {
      // No file descriptors are written, so no content flags are reported.
      return 0;
    }

    public byte toByte() {
      // This returns the protocol code, not the parcel ordinal. For ANTENNA_2 that is 0x02 while
      // its ordinal is 1.
      return code;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      // Only the ordinal is written, not the protocol code, so reordering or inserting constants
      // changes how parcels written by another build are read back. For example, ANTENNA_1 is
      // written as 0 even though its code is 0x01.
      dest.writeInt(ordinal());
    }
  }

  /**
   * An Id representing one of the Smart Key channels.
   */
  public enum ChannelId implements Parcelable {
    /**
     * Here each code equals the ordinal, but parcels still use ordinal(). Keeping the two aligned
     * is a matter of declaration order.
     */
    CHANNEL_37((byte) 0x00),
    CHANNEL_38((byte) 0x01),
    CHANNEL_39((byte) 0x02);

    /**
     * Creates instances from a Parcel holding the ordinal.
     */
    public static final Parcelable.Creator<ChannelId> CREATOR =
        new Parcelable.Creator<ChannelId>() {
          @Override
          public ChannelId createFromParcel(Parcel in) {
            return fromOrdinal(in.readInt());
          }

          @Override
          public ChannelId[] newArray(int size) {
            return new ChannelId[size];
          }
        };

    private byte code;

    ChannelId(byte code) {
      this.code = code;
    }

    static ChannelId fromOrdinal(int ordinal) {
      if (ordinal >= 0 && ordinal < ChannelId.values().length) {
        return ChannelId.values()[ordinal];
      }
      return null;
    }

    /**
     * Bytes other than 0x00 to 0x02 return null.
     */
    public static ChannelId fromByte(byte id) {
      switch (id) {
        case 0x00:
          return CHANNEL_37;

        case 0x01:
          return CHANNEL_38;

        case 0x02:
          return CHANNEL_39;

        default:
          return null;
      }
    }

    @Override
    public int describeContents() {
      return 0;
    }

    public byte toByte() {
      return code;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeInt(ordinal());
    }
  }

  public static class Builder {
    private byte version;
    private AntennaId antennaId;
    private ScanMode mode;
    private short resynchro;
    private boolean locked;
    private boolean trunkOpened;
    private boolean trunkLocked;
    private boolean anyDoorOpened;
    private boolean ignitionOn;
    private boolean customStatus1;
    private boolean customStatus2;
    private boolean customStatus3;
    private byte oemId;
    /**
     * This stays null unless setEngineStatus is called, so getEngineStatus() may return null even
     * though fromByte itself never does.
     */
    private EngineStatus engineStatus;
    private boolean hoodAjar;
    /**
     * This is the only Builder field with a non-null enum default. Antenna, mode and engine status
     * start as null.
     */
    private ChannelId channelId = ChannelId.CHANNEL_37;
    /**
     * Every ScanInfo built from this Builder without setCustomerInfo holds this same CustomerInfo
     * instance.
     */
    private CustomerInfo customerInfo = new CustomerInfo();

    /**
     * Build scan info.
     *
     * @return ScanInfo instance
     */
    public ScanInfo build() {
      // Each call builds a new ScanInfo from the Builder's current state, so a Builder can be
      // reused after changing a few fields.
      return new ScanInfo(this);
    }

    /**
     * Set the Antenna Id.
     *
     * @param id byte representation of the Antenna Id
     * @return Builder object
     */
    public Builder setAntennaId(byte id) {
      // An unrecognised byte stores null. A value set earlier is lost.
      this.antennaId = AntennaId.fromByte(id);
      return this;
    }

    /**
     * Set the Antenna Id.
     *
     * @param id AntennaId object
     * @return Builder object
     */
    public Builder setAntennaId(AntennaId id) {
      this.antennaId = id;
      return this;
    }

    /**
     * Set the Channel Id.
     *
     * @param id byte representation of the Channel Id
     * @return Builder object
     */
    public Builder setChannelId(byte id) {
      // An unrecognised byte replaces the CHANNEL_37 default with null, so getChannelId() can
      // return null after this call.
      this.channelId = ChannelId.fromByte(id);
      return this;
    }

    /**
     * Set the Channel Id.
     *
     * @param id ChannelId object
     * @return Builder object
     */
    public Builder setChannelId(ChannelId id) {
      this.channelId = id;
      return this;
    }

    /**
     * Set custom status 1.
     *
     * @param customStatus1 indicates Custom status 1 status
     * @return Builder object
     */
    public Builder setCustomStatus1(boolean customStatus1) {
      this.customStatus1 = customStatus1;
      return this;
    }

    /**
     * Set custom status 2.
     *
     * @param customStatus2 indicates Custom status 2 status
     * @return Builder object
     */
    public Builder setCustomStatus2(boolean customStatus2) {
      this.customStatus2 = customStatus2;
      return this;
    }

    /**
     * Set custom status 3.
     *
     * @param customStatus3 indicates Custom status 3 status
     * @return Builder object
     */
    public Builder setCustomStatus3(boolean customStatus3) {
      this.customStatus3 = customStatus3;
      return this;
    }

    /**
     * Set customer information.
     *
     * @param customerInfo customer info of the Smart key.
     * @return Builder object
     */
    public Builder setCustomerInfo(CustomerInfo customerInfo) {
      this.customerInfo = customerInfo;
      return this;
    }

    /**
     * Set doors ajar status.
     *
     * @param doorsAjarStatus doors status, doors opened or closed
     * @return Builder object
     */
    public Builder setDoorsAjarStatus(boolean doorsAjarStatus) {
      this.anyDoorOpened = doorsAjarStatus;
      return this;
    }

    /**
     * Set engine status.
     *
     * @param engineStatus engine state of the vehicle
     * @return Builder object
     */
    public Builder setEngineStatus(byte engineStatus) {
      this.engineStatus = EngineStatus.fromByte(engineStatus);
      return this;
    }

    /**
     * Set hood ajar status.
     *
     * @param hoodAjar hood status, hood ajar status.
     * @return Builder object
     */
    public Builder setHoodAjar(boolean hoodAjar) {
      this.hoodAjar = hoodAjar;
      return this;
    }

    /**
     * Set the engine ignition status.
     *
     * @param ignitionStatus the engine ignition status
     * @return Builder object
     */
    public Builder setIgnitionStatus(boolean ignitionStatus) {
      this.ignitionOn = ignitionStatus;
      return this;
    }

    /**
     * Set the lock status.
     *
     * @param lockStatus the lock status
     * @return Builder object
     */
    public Builder setLockStatus(boolean lockStatus) {
      this.locked = lockStatus;
      return this;
    }

    /**
     * Set the scan mode.
     *
     * @param mode ScanMode
     * @return Builder object
     */
    public Builder setMode(ScanMode mode) {
      this.mode = mode;
      return this;
    }

    /**
     * Setter for oemId.
     * @param oemId OEM specific identifier
     * @return Builder object
     */
    public Builder setOemId(byte oemId) {
      this.oemId = oemId;
      return this;
    }

    /**
     * Set the scanning re-synchronization counter.
     *
     * @param resynchro the scanning re synchronization counter
     * @return Builder object
     */
    public Builder setResynchro(short resynchro) {
      // The value is stored as given, with no range check, and 0 is the default if this is never
      // called.
      this.resynchro = resynchro;
      return this;
    }

    /**
     * Set trunk ajar status.
     *
     * @param trunkAjarStatus the ajar status of trunk opened or closed
     * @return Builder object
     */
    public Builder setTrunkAjarStatus(boolean trunkAjarStatus) {
      this.trunkOpened = trunkAjarStatus;
      return this;
    }

    /**
     * Set trunk lock status.
     *
     * @param trunkLockStatus the trunk lock status
     * @return Builder object
     */
    public Builder setTrunkLockStatus(boolean trunkLockStatus) {
      this.trunkLocked = trunkLockStatus;
      return this;
    }

    /**
     * Set the scanning version.
     *
     * @param version scan version
     * @return Builder object
     */
    public Builder setVersion(byte version) {
      this.version = version;
      return this;
    }
  }

  /**
   * State of the vehicle engine.
   */
  public enum EngineStatus implements Parcelable {
    /**
     * Parcels store the ordinal, so this order must stay fixed. UNKNOWN is last, with ordinal 3.
     */
    STOPPED((byte) 0x00),
    CRANKING((byte) 0x01),
    RUNNING((byte) 0x02),
    /**
     * The code (byte) -1 is 0xFF on the wire. fromByte reaches UNKNOWN through its default branch,
     * not through a case for this code.
     */
    UNKNOWN((byte) -1);

    /**
     * Creates instances from a Parcel holding the ordinal.
     */
    public static final Parcelable.Creator<EngineStatus> CREATOR =
        new Parcelable.Creator<EngineStatus>() {
          @Override
          public EngineStatus createFromParcel(Parcel in) {
            return fromOrdinal(in.readInt());
          }

          @Override
          public EngineStatus[] newArray(int size) {
            return new EngineStatus[size];
          }
        };

    private byte code;

    EngineStatus(byte code) {
      this.code = code;
    }

    /**
     * This can still return null for an out-of-range ordinal, even though fromByte never does.
     */
    static EngineStatus fromOrdinal(int ordinal) {
      if (ordinal >= 0 && ordinal < EngineStatus.values().length) {
        return EngineStatus.values()[ordinal];
      }
      return null;
    }

    /**
     * Unlike AntennaId and ChannelId, this never returns null. Every unmatched byte, 0xFF among
     * them, falls to UNKNOWN.
     */
    public static EngineStatus fromByte(byte status) {
      switch (status) {
        case 0x00:
          return STOPPED;

        case 0x01:
          return CRANKING;

        case 0x02:
          return RUNNING;

        default:
          return UNKNOWN;
      }
    }

    @Override
    public int describeContents() {
      return 0;
    }

    public byte toByte() {
      return code;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeInt(ordinal());
    }
  }
}
