package com.jallazo.inblue.communication.vehicle.sdk;

/**
 * Customer information of the Smart key. A Builder shares one instance among the ScanInfo it
 * builds unless another is set.
 */
public final class CustomerInfo {

  @Override
  public String toString() {
    return "CustomerInfo{}";
  }
}
