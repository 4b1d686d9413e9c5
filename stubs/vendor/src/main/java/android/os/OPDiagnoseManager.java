package android.os;

/**
 * Stand-in for the vendor framework's diagnosis service client {@code android.os.OPDiagnoseManager}
 * (system service "opdiagnose"), which a plain Android build lacks. The real one keeps issue records
 * and logs for the vendor's diagnosis tools; this one prints each record it gets on standard output,
 * one line each, prefixed "[diagnose]". The device launcher hands an instance out as the "opdiagnose"
 * service; where none is registered the app finds the service missing and only logs.
 */
public class OPDiagnoseManager {
    /** Issue type of a failed system update. */
    public static final int ISSUE_OTA_FAIL = 7;

    public OPDiagnoseManager() {
    }

    /** Records data for an issue of the given type. */
    public void writeDiagData(int issueType, String data) {
        System.out.println("[diagnose] issue " + issueType + " data: " + data);
    }

    /** Saves the logs that go with an issue of the given type. */
    public void saveDiagLog(int issueType) {
        System.out.println("[diagnose] issue " + issueType + " save log");
    }

    /** Adds count occurrences to the counter of the given issue type. */
    public void addIssueCount(int issueType, int count) {
        System.out.println("[diagnose] issue " + issueType + " count +" + count);
    }
}
