package com.jallazo.inblue.communication.vehicle.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The scanning mode of the Smart key.
 */
public enum ScanMode implements Parcelable {
  /**
   * Parcels store the ordinal, so this order must stay fixed.
   */
  NORMAL((byte) 0x00),
  LOW_POWER((byte) 0x01);

  /**
   * Creates instances from a Parcel holding the ordinal.
   */
  public static final Parcelable.Creator<ScanMode> CREATOR =
      new Parcelable.Creator<ScanMode>() {
        @Override
        public ScanMode createFromParcel(Parcel in) {
          return fromOrdinal(in.readInt());
        }

        @Override
        public ScanMode[] newArray(int size) {
          return new ScanMode[size];
        }
      };

  private byte code;

  ScanMode(byte code) {
    this.code = code;
  }

  static ScanMode fromOrdinal(int ordinal) {
    if (ordinal >= 0 && ordinal < ScanMode.values().length) {
      return ScanMode.values()[ordinal];
    }
    return null;
  }

  /**
   * Bytes other than 0x00 and 0x01 return null.
   */
  public static ScanMode fromByte(byte mode) {
    switch (mode) {
      case 0x00:
        return NORMAL;

      case 0x01:
        return LOW_POWER;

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
