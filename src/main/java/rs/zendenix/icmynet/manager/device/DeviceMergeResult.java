package rs.zendenix.icmynet.manager.device;

import rs.zendenix.icmynet.model.device.Device;

/**
 * The outcome of {@link DeviceManager#mergeDevices(Device, Device)}: the stored device holding the
 * merged state.
 */
public class DeviceMergeResult {

    private final Device mergedDevice;

    public DeviceMergeResult(Device mergedDevice) {
        this.mergedDevice = mergedDevice;
    }

    public Device getMergedDevice() {
        return mergedDevice;
    }
}
