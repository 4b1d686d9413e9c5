package com.ixlalor.stubs.vendor;

import com.ixlalor.os.IParamService;

/**
 * Stand-in for the device's parameter service ("ParamService"), which keeps factory parameters
 * such as the region the device was made for. Each parameter id answers from the device profile key
 * {@code PARAM_<id>} (an integer; unset is 0). The app reads id 24, the region flag: 1 O2, 2 H2,
 * 3 IN, 4 EU, 101 TMO; e.g. {@code PARAM_24=3} for an Indian device. {@link VendorServices}
 * registers it with the ServiceManager.
 */
public class ParamService extends IParamService.Stub {
    public static final String NAME = "ParamService";

    @Override
    public int getParamIntSYNC(int id) {
        String value = DeviceProfile.get("PARAM_" + id);
        return value == null || value.isEmpty() ? 0 : Integer.parseInt(value);
    }
}
